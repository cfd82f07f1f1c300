package kotlinx.coroutines;

/**
 * Contract for something that can report whether it is active and expose an n1_2.
 */
public interface z0_2 {
    n1_2 e();
    boolean isActive();
}
