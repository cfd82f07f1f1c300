/*
 * Media player screen on the shared media base. It checks each incoming intent before the base
 * handles it and re-selects its navigation entry on resume. It also recolours the theme with app
 * branding. After the base permission request, it runs UI setup on the background executor when a
 * permission list is present.
 */
package com.soltevo.android.tdmpro.media;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import i.MediaBaseActivity;

import h0.NavigationHelper;

public class TDMProMediaPlayerActivity extends MediaBaseActivity
{			
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent = getIntent();
		checkReferer(intent);
		
		super.onCreate( savedInstanceState );
		
		return;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		NavigationHelper.select( this, 3 );
		return; 
	}
	@Override
	public void onNewIntent(Intent intent)
	{
		checkReferer(intent);
		super.onNewIntent( intent );
	}
	
	public void checkReferer(Intent intent)
	{
		if (null == intent)
			return;
		
		if ((null == intent.getCategories()) ||
			(!intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)))
		{
			Class<?> cls = (Class<?>) (intent.getSerializableExtra( "refererActivity" ));
		}
		return;
	}
	
	@Override
	public void applyTheme()
	{
		super.applyTheme();
		// Applied after the base theme, so the logo and the progress paint colour override
		// whatever the base set.
		logo.setImageResource( com.soltevo.android.tdmpro.R.drawable.tdm_logo_64 );	
		progressBar.paint.setColor( Color.parseColor( "#536DFE" ) );
	}
	
	@Override
	public void requestMissingPermissions()
	{
		super.requestMissingPermissions();
		if (null != PERMISSIONS)
		{
			// A null or empty list skips the setupUI task entirely.
			if (0 < PERMISSIONS.length)
			{
        		executor.execute( new Runnable() 
    			{	
    				public void run() 
    				{
    					activity.setupUI();
    				}
    			} );
			}
		}
		
		return;
	}
	
}
