/*
 * Non-instantiable singleton holding fixed version strings and a commit hash for the bundled
 * components.
 */
package mozilla.components;

public final class Build {
    public static final Build INSTANCE = new Build();

    public static final String applicationServicesVersion = "61.0.2";
    public static final String gitHash = "88694edfb";
    public static final String gleanSdkVersion = "31.1.1";
    public static final String version = "47.0.0";

    private Build() {}
}
