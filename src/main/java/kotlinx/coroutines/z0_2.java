package kotlinx.coroutines;

/**
 * Contract for something that can report whether it is active and expose a NodeList.
 */
public interface z0_2 {
    NodeList e();
    boolean isActive();
}
