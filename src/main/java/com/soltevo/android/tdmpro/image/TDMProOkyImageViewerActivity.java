/*
 * Viewer screen that adds app-specific choices to the shared image viewer base. The photo strip
 * follows a stored preference, and a single blank placeholder image is built lazily and kept in a
 * static holder. Each incoming intent passes through checkReferer before the base class handles
 * it, both at creation and on re-delivery.
 */
package com.soltevo.android.tdmpro.image;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.soltevo.android.tdmpro.R;

import i2.ImageViewerBaseActivity;

import f0.AppCacheHolder;

import g1.CacheCleaner;

public class TDMProOkyImageViewerActivity extends ImageViewerBaseActivity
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
	public void onNewIntent(Intent intent)
	{
		checkReferer(intent);
		super.onNewIntent( intent );
		return;
	}

	@Override
	public boolean isPhotoStripEnabled() 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		// Reads the default preferences on every call, so a changed setting takes effect on the
		// next call. A missing key counts as disabled.
		return prefs.getBoolean( "enablePhotoStripPref", false );
	}

	@Override
	public CacheCleaner getBlankImage() 
	{
		// Created only on the first call. Every later caller gets the same instance.
		if (null == AppCacheHolder.blankImage) 
			AppCacheHolder.blankImage = new CacheCleaner( R.drawable.blank_file );
		
		return AppCacheHolder.blankImage;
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

	
	
}
