package app.store;

/** A store of the app's settings; PreferenceReader is the one the app uses. */
public interface PrefStore
{
}
