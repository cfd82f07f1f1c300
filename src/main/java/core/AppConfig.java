package core;

/** The same configuration, written under this package name by AppInitializer. */
public class AppConfig extends app.config.AppConfig
{
}
