package lifecycle;

/**
 * The interval auto-retry alarm, as registered in the ServiceLocator.
 */
public interface Lifecycle2 {

    /**
     * Arms the auto-retry alarm; cancelAlarm removes the same alarm.
     */
    void scheduleAlarm();

    void cancelAlarm();

    void reset();
}
