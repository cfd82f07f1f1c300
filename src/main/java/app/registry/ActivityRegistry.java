package app.registry;

/** The same registry, read under this package name. */
public class ActivityRegistry extends registry.ActivityRegistry
{
}
