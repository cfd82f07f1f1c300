package platform;

/** A broadcast receiver the app registers as a service. */
public interface ReceiverService
{
}
