/*
 * Reads app options from the default SharedPreferences, each getter falling back to its own
 * default when the key is unset. Numeric options are stored as strings and parsed on every call.
 * As an activity, it sets result 1001 as soon as it is created and shows a notice about restarting
 * downloads.
 */
package com.soltevo.android.tdmpro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Settings activity
 */
public class SettingsManager extends PreferenceActivity 
{
    
	//**** STATIC UTILITY STUFF ****//
	
	public static void setLastDir(Activity context, String lastDir)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lastDir", lastDir);
		// commit writes the value synchronously before returning.
		editor.commit();
	}
	
	public static boolean isScreenOn(Activity context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("screenOnPref", false);
	}
	
	public static boolean isAdsDisabled(Activity context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("disableAdsPref", false);
	}
	
	public static boolean isMultiNotif(Activity context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("multiNotifPref", false);
	}
	
	public static boolean isPromptEnabled(Activity context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("promptPref", false);
	}
	
	public static boolean isBackgroundEnabled(Activity context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("backgroundPref", true);
	}
	
	
	public static int chunkCount(Activity context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The value is kept as a string; a stored value that is not a number makes parseInt throw
		// NumberFormatException.
		String p = prefs.getString("numChunkPref", "1");
		return Integer.parseInt(p);
	}
	
	public static int downloadCount(Activity context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String p = prefs.getString("numDownPref", "1");
		return Integer.parseInt(p);
	}
	
	public static int overwriteMode(Activity context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String p = prefs.getString("overwritePref", "1");
		return Integer.parseInt(p);
	}
	
	public static int downloadMode(Activity context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String p = prefs.getString("modePref", "1");
		return Integer.parseInt(p);
	}
	
	public static int exitAction(Activity context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// With no stored value, the exit action is 3.
		String p = prefs.getString("exitPref", "3");
		return Integer.parseInt(p);
	}
	
	public static String getLastDir(Activity context)
	{
		//default is external storage dir at first
		String defaultDir = Environment.getExternalStorageDirectory().getPath()+"/"+"downloads";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String lastDir = prefs.getString("lastDir", defaultDir);
		return lastDir;
	}
	
	//**** INSTANCE STUFF ****//
	   
	/**
	 * Hook for applying optimization settings; does nothing here.
	 */
	public void applyOptimization()
	{

	}	
	
	@Override
	   protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		
		// The result is set before the user changes anything, so the caller gets 1001 however the
		// screen is closed.
		this.setResult(1001, new Intent());	        
	    //apply optimization settings
		applyOptimization();		
		// The notice is shown every time the settings screen opens.
		Toast t = Toast.makeText(getApplicationContext(),"Restart your downloads if you change Speed Optimization settings",Toast.LENGTH_SHORT);
	    t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP,0,0);
	    t.show();
	    
	         
	}
	
}
