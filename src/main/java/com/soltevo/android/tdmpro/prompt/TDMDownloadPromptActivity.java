/*
 * Download prompt screen whose stored setting and target belong to this app. The prompt is
 * initialised and themed before base creation, and the intent it hands back opens the configured
 * target class.
 */
package com.soltevo.android.tdmpro.prompt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import l0.PromptBaseActivity;

import l.PromptTargets;

import s0.ThemeApplier;

public class TDMDownloadPromptActivity extends PromptBaseActivity 
{			
    @Override
	public void setPromptEnabled(boolean b)
	{
    	SharedPreferences.Editor promptPrefEditor = PreferenceManager.getDefaultSharedPreferences( activity ).edit();

		// Stored inverted: setPromptEnabled(true) writes false and setPromptEnabled(false) writes
		// true. apply() saves asynchronously.
		promptPrefEditor.putBoolean( "promptPref", ! b );
		promptPrefEditor.apply();
		
		return;		
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		initPrompt();

		ThemeApplier.apply( activity );
		
		super.onCreate( savedInstanceState );
		
		return;
	}
	
 	@Override
 	public Intent getTargetIntent()
 	{
		return new Intent( getBaseContext(),  PromptTargets.TARGET );
 	}
}
