/*
 * Sets up the process-wide state the app runs on, once per process. init is synchronized on the
 * class and guarded by initialized. It writes feature switches and limits into static fields of
 * several holders, binds every screen, service and receiver role to a concrete class, and installs
 * cookie handling. It then calls registerServices and initProviders to put implementations behind
 * ServiceLocator keys and provider fields. After that it applies a saved locale, fills the
 * recent-items list, initializes the DownloadManager singleton and starts a StartupTask thread.
 * Because initialized is set only as the very last step, an exception that escapes midway leaves
 * it false, and the next call runs everything again.
 */
package app.init;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieSyncManager;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.tdmpro.main.TDMBlockerManagerActivity;
import com.soltevo.android.tdmpro.main.TDMBookmarksActivity;
import com.soltevo.android.tdmpro.main.TDMBrowserSettingsActivity;
import com.soltevo.android.tdmpro.main.TDMDirectoryFileManagerActivity;
import com.soltevo.android.tdmpro.main.TDMDownloadPromptActivity;
import com.soltevo.android.tdmpro.main.TDMGUFileManagerActivity;
import com.soltevo.android.tdmpro.main.TDMHistoryActivity;
import com.soltevo.android.tdmpro.main.TDMImageViewerActivity;
import com.soltevo.android.tdmpro.main.TDMMediaLibraryActivity;
import com.soltevo.android.tdmpro.main.TDMMediaPlayerActivity;
import com.soltevo.android.tdmpro.main.TDMQueueActivity;
import com.soltevo.android.tdmpro.main.TDMSettingsActivity;
import com.soltevo.android.tdmpro.main.TDMSettingsMainActivity;
import com.soltevo.android.tdmpro.main.TDMWebBrowserActivity;
import com.soltevo.android.tdmpro.main.TDMWebHistoryActivity;
import com.soltevo.android.tdmpro.receiver.TDMServiceAlarmReceiver;
import com.soltevo.android.tdmpro.service.TDMDownloadService;

import app.ads.AdState;
import app.config.AppConfig;
import app.init2.BasicInitializer;
import app.init2.DelayedInitializer;
import app.init2.DeferredInitializer;

import app.fileops.FileActions;
import app.callback.NetworkCallbackStub;
import app.download.DownloadDatabase;
import app.download.ui.ServiceCommandSender;
import app.date.DateFormatterAdapter;
import app.file.FileFactory;
import app.fileops.StorageFileFactory;
import app.mapping.ResultConverter;
import app.network.WebCookieStore;
import app.network2.AdapterSelector;
import app.parse.LinkExtractor;
import app.receiver.BootReceiver;
import app.receiver.ScreenInteractiveChecker;
import app.text.StringTransformer;
import app.thumbnail.ImageLoader;
import app.video.StartupTask;
import app.settings.Settings2;
import download.DownloadCommands;
import download.notification.DownloadNotifierFactory;
import download2.SqliteDownloadStore;
import app.util2.DownloadManager;
import di.ServiceLocator;
import lifecycle.Lifecycle2;
import logging.LogExecutor;
import mimetype.MimeTypes;
import app.connectivity.NetworkStateChecker;
import app.notification.NotificationCanceller;
import app.notification.NotificationHelper;
import options.BrowserOptions;
import platform.PlatformServices;
import platform.ReceiverService;
import platform.ScreenState;
import app.prefs.PreferenceReader;
import receivers.AlarmScheduler;
import registry.ActivityRegistry;
import app.settings2.PreferenceStore;
import app.time.Transform;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Locale;

import androidx.preference.PreferenceManager;

import app.locale.LocaleManager;

import kotlinx.coroutines.e0_2;

public final class AppInitializer
{
	/**
	 * Written only by init, as its last step.
	 */
	public static boolean initialized;
	public static BasicInitializer database;
	public static DelayedInitializer cookieStore;
	public static DeferredInitializer settings;

	// Builds the notice text for the open source parts used by the app.
	public static void initLicenseText(Context context)
	{
		// Any failure reading the two raw license resources is rethrown unchecked; because init
		// calls this before initialized is set, the failure aborts that run.
		try {
			// The MPL and MIT license bodies come from raw resources and are spliced in after
			// their headings; the whole text is stored once in e0_2.l.
			e0_2.l = "This software contains parts from open source licensed software:\n"
							+ "\n"
							+ "mozilla android components https://github.com/mozilla-mobile/android-components\n"
							+ FileActions.readRawResource(context, R.raw.mpl_license_20)
							+ "\n"
							+ "\n"
							+ "Domino Farm by Pixel Kitchen (Public Domain) - Website: <https://www.fontspace.com/domino-farm-font-f31361>\n"
							+ "\n"
							+ "Forced Square fonts\n"
							+ "License: https://creativecommons.org/licenses/by-nd/3.0/nl/\n"
							+ "https://drawperfect.com/free-download-forced-square-techno-font\n"
							+ "\n"
							+ "Material Icons by Google: <https://fonts.google.com/icons>\n"
							+ "\n"
							+ "Icons by Public Domain Vectors - Website: <https://publicdomainvectors.com/>\n"
							+ "\n"
							+ "Other Icons by teambox - Website: <http://teambox.com/>\n"
							+ "- Copyright: (cc) 2009 Teambox Technologies\n"
							+ "- License: MIT License\n"
							+   FileActions.readRawResource(context, R.raw.mit)
							+ "\n" ;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
	
	// Touches these classes so that their static state is loaded.
	public static void preloadClasses()
	{
		boolean enabled = BrowserOptions.enabled;
		boolean configured = core.AppConfig.configured;
		Class<?> webActivity = ActivityRegistry.queueActivity;
		// Constructing an instance, rather than reading a field, is what makes LogExecutor
		// initialize here; the object itself is not kept.
		new LogExecutor();
		Class<?> bookmarksActivity = AppConfig.bookmarksActivity;
	}
	
    /**
     * The class lock makes concurrent callers run one at a time, so a second caller waits and then
     * sees initialized already true.
     */
    public synchronized static void init(Context context)
    {
        if (initialized) {
            return;
        }		
		// The app's private files directory is stored as a path string in e0_2.E before any other
		// setup.
		e0_2.E = context.getFilesDir().toString() ;  
				
		core.AppConfig.useFilesDir = true ;
		core.AppConfig.useInternalStorage = true ;		
		// Runs only on API 28 and above; any exception from the call is swallowed so init carries
		// on.
		if (Build.VERSION.SDK_INT >= 28) {
			try {
		    	androidx.core.view.b_2.l() ;	
			}catch(Exception ex) {
			}
		}
		core.AppConfig.cookiesEnabled = true ;			
		e0_2.y =  true ;
		
		// First use of WebCookieStore.getInstance(), ahead of the CookieSyncManager and
		// CookieHandler setup; ImageLoader and LinkExtractor later receive getInstance() results
		// too.
		WebCookieStore.getInstance() ;
		try {
			// CookieSyncManager is deprecated from API 21; an exception while creating it is
			// ignored.
			CookieSyncManager.createInstance(context);
		} catch (Exception i) {
		}	
		// The flag was set just above, so this installs a new java.net.CookieManager as the
		// process default CookieHandler, which HttpURLConnection consults for cookies.
		if(e0_2.y ) {
			CookieHandler.setDefault(new CookieManager());
		}		
		
		Class<?> queueActivity =  ActivityRegistry.queueActivity ;
		e0_2.D = true ; 
		
		core.AppConfig.backgroundDownloads = true ;
		e0_2.C =  true ;		

		preloadClasses() ;
		
		core.AppConfig.proEnabled = true ;
		ActivityRegistry.webViewEnabled = true;

		BrowserOptions.historyEnabled = true ;
		ActivityRegistry.browserEnabled = true ;
		ActivityRegistry.webBrowserActivity = TDMWebBrowserActivity.class ;

		core.AppConfig.linkExtractionEnabled = true ;
		ImageLoader.urlResolver = WebCookieStore.getInstance();
		LinkExtractor.cookieStore = WebCookieStore.getInstance();
		LinkExtractor.sharedState = new androidx.constraintlayout.core.state.b_2(8);
		Class<?> bookmarks =  AppConfig.bookmarksActivity ;

		e0_2.u = true ; 
		e0_2.x = true ; 

		initLicenseText(context) ;	
		e0_2.v = true ;  
		e0_2.A = true ;  
		
		AdState.pending = true;
		AdState.enabled = true ; 
		AdState.adUnitId = "ca-app-pub-0000000000000000/0000000000" ;
		AdState.retryCount = 1 ;			
		
		// More than four available processors selects 600 instead of 1000 for
		// core.AppConfig.refreshInterval: an 8-core device gets 600, a 4-core one gets 1000.
		boolean addMoreThreadpool = false ;
		int cnt = Runtime.getRuntime().availableProcessors() ;
		if(cnt > 4) {
			addMoreThreadpool = true ;
		}
		if(addMoreThreadpool) {
			core.AppConfig.refreshInterval = 600 ;
		}else {
			core.AppConfig.refreshInterval = 1000 ;
		}

		e0_2.t = "TDMFirst2" ;
		core.AppConfig.configured = true ;
		// From here each role looked up through ActivityRegistry or app.config.AppConfig is bound
		// to a concrete activity, service or receiver class. Until this runs, those role fields
		// hold whatever they were declared with, such as null for
		// app.config.AppConfig.bookmarksActivity.
		ActivityRegistry.queueActivity = TDMQueueActivity.class  ;
		ActivityRegistry.mainActivity = TDMQueueActivity.class  ;
		ActivityRegistry.imageViewerActivity = TDMImageViewerActivity.class  ;
		ActivityRegistry.mediaPlayerActivity = TDMMediaPlayerActivity.class  ;
	
		ActivityRegistry.downloadService = TDMDownloadService.class  ;
		ActivityRegistry.downloadPromptActivity = TDMDownloadPromptActivity.class  ;	
		ActivityRegistry.settingsMainActivity = TDMSettingsMainActivity.class  ;
		// Both app.config.AppConfig and core.AppConfig are written in this method; the bare name
		// AppConfig in this file means app.config.AppConfig through its import.
		app.config.AppConfig.browserSettingsActivity = TDMBrowserSettingsActivity.class  ;
		ActivityRegistry.settingsActivity = TDMSettingsActivity.class  ;
		ActivityRegistry.directoryFileManagerActivity = TDMDirectoryFileManagerActivity.class  ;
		ActivityRegistry.alarmReceiver = TDMServiceAlarmReceiver.class  ;
		ActivityRegistry.fileManagerActivity = TDMGUFileManagerActivity.class  ;
		ActivityRegistry.historyActivity = TDMHistoryActivity.class  ;
		app.config.AppConfig.bookmarksActivity = TDMBookmarksActivity.class  ;
		app.config.AppConfig.blockerActivity = TDMBlockerManagerActivity.class ;
		app.config.AppConfig.webHistoryActivity = TDMWebHistoryActivity.class ;
		ActivityRegistry.mediaLibraryActivity = TDMMediaLibraryActivity.class  ;

		core.AppConfig.queueEnabled = true ;
	
		e0_2.w = true ;
		ActivityRegistry.queueEnabled = true ;
		ActivityRegistry.downloadUpdatesEnabled = true ;
		ActivityRegistry.progressUpdatesEnabled = true ;
		
		e0_2.z = true ;		
		
		BrowserOptions.javascriptEnabled = true ;
		BrowserOptions.cookiesEnabled = true ;
		BrowserOptions.desktopModeEnabled = true ;
		
		BrowserOptions.videoDetectionEnabled = true ;
		BrowserOptions.imageDetectionEnabled = true ;		
		
		ActivityRegistry.resumeEnabled = true ; 
		ActivityRegistry.retryEnabled = true ;
		ActivityRegistry.scheduleEnabled = true ;  
		ActivityRegistry.mediaScanEnabled = true ;
		ActivityRegistry.downloadNotificationsEnabled = true ;

		core.AppConfig.multiThreaded = true ;			
		ActivityRegistry.completionNotificationsEnabled = true ; 		    

		core.AppConfig.speedLimitEnabled = true ;
		core.AppConfig.resumeSupported = true ;
		ActivityRegistry.historyEnabled = true ;
		app.config.AppConfig.hasDownloads = true ;
		BrowserOptions.privateModeEnabled = true ;		
		core.AppConfig.autoRetry = true ;		

		
		core.AppConfig.wifiOnlySupported = true ;
	
		
		ActivityRegistry.generalNotificationsEnabled = true ;
				
		ActivityRegistry.soundEnabled = true ; 		
		core.AppConfig.notificationsEnabled = true ;	
		ActivityRegistry.vibrationEnabled = true ; 
		ActivityRegistry.lightEnabled = true ; 		
		ActivityRegistry.errorNotificationsEnabled = true ; 
		ActivityRegistry.ongoingNotificationEnabled = true ; 		

		ActivityRegistry.alarmEnabled = true ; 		
		ActivityRegistry.largeIconEnabled = true ;
		ActivityRegistry.notificationIcon = R.drawable.tdm_notification ;
		ActivityRegistry.largeNotificationIcon = R.drawable.tdm_notif_large ;	

		
		
		core.AppConfig.maxRetries = 3 ;
		core.AppConfig.maxConcurrent = 2 ;

		// Services are registered and providers set up only after all the flags and role classes
		// above are in place.
		registerServices();
		initProviders();
		// A language chosen before the app last stopped applies again to every screen.
		String savedLocale = PreferenceManager.getDefaultSharedPreferences(context).getString("locale", null);
		// The stored string is used whole as the language, e.g. "es" gives new Locale("es"); with
		// no "locale" key, LocaleManager.currentLocale is left as it was.
		if (savedLocale != null) {
			LocaleManager.currentLocale = new Locale(savedLocale);
		}
		
		BrowserOptions.popupBlockingEnabled = true ; 			
		BrowserOptions.enabled = true ;
		BrowserOptions.adBlockEnabled = true ;
		
		e0_2.k = "Turbo Download Manager";
		e0_2.j = "TDM";
		
		// The package name reaches DownloadManager before its getInstance().initialize() call
		// below.
		DownloadManager.setPackageName(context.getPackageName()) ;		

		e0_2.o = "https://support.example/tdm-for-android-faq.html" ;
		e0_2.p = "https://support.example/tdm-para-android-faq-es.html" ;
		e0_2.q = "https://support.example/tdm-pour-android-faq-fr.html" ;
		e0_2.r = "https://support.example/tdm-per-android-faq-it.html" ; 
		e0_2.s = "https://support.example/tdm-para-android-faq-pt.html" ;		
		
		// A new list replaces any earlier one and is seeded from defaultExtensions, which is
		// empty, so recent items start out empty.
		app.config.AppConfig.recentItems = new ArrayList<String>();
		for(String str:app.config.AppConfig.defaultExtensions) {			
			app.config.AppConfig.recentItems.add(str);
		}
		DownloadManager.getInstance().initialize() ;

		
		// StartupTask runs on its own thread, so init does not wait for it; it may still be
		// running after initialized becomes true.
		Runnable ini = new StartupTask(context, 3, false);  
		new Thread(ini).start();	
		
		initialized = true;
	}  

	/**
	 * One PreferenceReader serves as both Settings2.settings and PreferenceStore.prefs, so both
	 * read through the same object.
	 */
	public static void initProviders() {
		PreferenceReader reader = new PreferenceReader();
		Settings2.settings = reader;
		PreferenceStore.prefs = reader;
		PlatformServices.downloadManager = new DownloadManager();
		NetworkCallbackStub networkCallback = new NetworkCallbackStub();
		// MimeTypes.host is filled only while it is still null; on a second call the first value
		// stays and a message goes to standard error.
		if (MimeTypes.host != null) {
			System.err.println("Can init only once");
		} else {
			MimeTypes.host = networkCallback;
		}
	}

	/**
	 * Binds one implementation to each of eleven interface keys; SqliteDownloadStore and
	 * AlarmScheduler are passed as getInstance() results, the others as new objects.
	 */
	public static void registerServices(){
		ServiceLocator.getInstance().register(new ScreenInteractiveChecker(), ScreenState.class);
		ServiceLocator.getInstance().register(new DateFormatterAdapter(), Transform.class);
		ServiceLocator.getInstance().register(new BootReceiver(), ReceiverService.class);
		ServiceLocator.getInstance().register(new NotificationHelper(), NotificationCanceller.class);
		ServiceLocator.getInstance().register(new ServiceCommandSender(), DownloadCommands.class);
		ServiceLocator.getInstance().register(SqliteDownloadStore.getInstance(), DownloadDatabase.class);
		ServiceLocator.getInstance().register(new StorageFileFactory(), FileFactory.class);
		ServiceLocator.getInstance().register(new DownloadNotifierFactory(), ResultConverter.class);
		ServiceLocator.getInstance().register(new NetworkStateChecker(), AdapterSelector.class);
		ServiceLocator.getInstance().register(new WebCookieStore(), StringTransformer.class);
		ServiceLocator.getInstance().register(AlarmScheduler.getInstance(), Lifecycle2.class);
	}
}
