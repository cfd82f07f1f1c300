package config;

/** The same configuration, read under this package name. */
public class AppConfig extends app.config.AppConfig
{
}
