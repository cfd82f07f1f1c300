package config;

/** The same configuration, read under this name. */
public class FeatureFlags extends app.config.AppConfig
{
}
