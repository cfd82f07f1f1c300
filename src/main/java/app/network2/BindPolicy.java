package app.network2;

/**
 * Defines how networks should be bound.
 */
public enum BindPolicy {
    /**
     * Constant order gives each ordinal, so reordering changes ordinal() values.
     */
    WifiOnly,
    AnyNetwork,
    AllMultiple,
    UserDefined
}
