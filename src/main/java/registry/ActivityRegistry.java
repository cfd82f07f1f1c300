/*
 * Static, mutable slots that other code reads to learn which activity, service and receiver
 * classes to start and which features to offer. The class fields stay null and the unassigned int
 * and boolean fields keep their Java defaults until something assigns them.
 */
package registry;

/**
 * The screens, service and receivers of this build, and the features it offers. AppInitializer
 * fills the classes; the flags that nothing sets are the full (pro) build's.
 */
public class ActivityRegistry
{
	/**
	 * After start-up the tests expect this to hold TDMQueueActivity, the screen launched from the
	 * launcher intent.
	 */
	public static Class<?> mainActivity;
	public static Class<?> queueActivity;
	public static Class<?> webBrowserActivity;
	public static Class<?> fileManagerActivity;
	public static Class<?> directoryFileManagerActivity;
	public static Class<?> downloadPromptActivity;
	public static Class<?> imageViewerActivity;
	public static Class<?> mediaPlayerActivity;
	/**
	 * QueueScreenTest matches started-service intents against this class's name and builds the
	 * service from it, so it must name a DownloadService subclass.
	 */
	public static Class<?> downloadService;
	public static Class<?> alarmReceiver;
	public static Class<?> settingsActivity;
	public static Class<?> settingsMainActivity;
	public static Class<?> historyActivity;
	public static Class<?> mediaLibraryActivity;
	public static Class<?> helpActivity;
	public static Class<?> batteryOptimizationActivity;

	/**
	 * Resource ids; they stay 0 until assigned.
	 */
	public static int notificationIcon;
	public static int largeNotificationIcon;

	/**
	 * These start false, so any feature here stays off unless something switches it on.
	 */
	public static boolean alarmEnabled, browserEnabled, completionNotificationsEnabled,
			downloadNotificationsEnabled, downloadUpdatesEnabled, errorNotificationsEnabled,
			generalNotificationsEnabled, historyEnabled, largeIconEnabled, lightEnabled,
			mediaScanEnabled, ongoingNotificationEnabled, progressUpdatesEnabled, queueEnabled,
			resumeEnabled, retryEnabled, scheduleEnabled, soundEnabled, vibrationEnabled,
			webViewEnabled;

	/**
	 * Unlike the list above, these flags start with explicit values and keep them unless code
	 * changes them.
	 */
	public static boolean webBrowserEnabled = true;
	public static boolean defaultMulti = false;
	public static boolean showRemoteViews = true, thumbnailsEnabled = true, downloadThumbnails = true,
			videoThumbnails = true, fileThumbnails = true;
	public static boolean allowDeleteFromDisk = true, allowHashCheck = true, allowMultiSelect = true,
			allowMusicLibrary = true, allowShare = true, allowStreaming = true, allowUpdateUrl = true,
			allowWebPageGrab = true, canCheckMd5 = true, canDeleteFromDisk = true, canShare = true,
			canShowProperties = true, canUpdateUrl = true, largeIcons = true, multiSelect = true,
			musicLibraryEnabled = true, showProperties = true, showThumbnails = true,
			showVideoThumbnails = true, threadSettingsEnabled = true, htmlCheckEnabled = true,
			useConnectivityNetworks = true;
}
