/*
 * Image viewer screen. It records which activity opened it and reopens that activity on back. It
 * shares one ImageLoader through NavHelper and releases the viewer panel's loader when destroyed.
 */
package com.soltevo.android.tdmpro;

import android.content.Intent;
import android.os.Bundle;

import app.common.core.files.ImageLoader;
import app.common.core.ui.helpers.NavHelper;
import app.common.core.ui.prefs.UiPrefs;

import viewer.BaseImageViewerActivity;

public class TDMProOkyImageViewerActivity extends BaseImageViewerActivity
{

	/**
	 * Set only from a non-launcher intent whose refererActivity extra names a class other than
	 * this one, so back never reopens the viewer itself.
	 */
	public Class<?> refererClass;

	@SuppressWarnings("rawtypes")
	public final void handleIntent(Intent intent)
    {
		if (intent!=null && (intent.getCategories()==null || !intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)))
		{
			Class<?> refClass=(Class) intent.getSerializableExtra("refererActivity");
			if (refClass!=TDMProOkyImageViewerActivity.class && refClass!=null)
			{
				refererClass=refClass;
			}
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The referrer is read before the base onCreate, so it is set before the base setup runs.
		handleIntent(getIntent());
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void onNewIntent(Intent intent) 
	{
		handleIntent(intent);
		super.onNewIntent(intent);
	}
	
	@Override
	public ImageLoader createImageLoader()
	{
		// The loader is created on first use and then reused by later viewers; it keeps the
		// activity that created it as its context.
		if (NavHelper.sharedImageLoader==null)
		{
			NavHelper.sharedImageLoader= new ImageLoader(TDMProOkyImageViewerActivity.this, R.drawable.blank_file);
		}
		return NavHelper.sharedImageLoader;
	}

	@Override
	public void onBackPressed() {
		if (refererClass!=null)
		{
			NavHelper.openActivity(this,refererClass);
		}
		mOnBackPressedDispatcher.onBackPressed();
	}

	
	@Override
	public void onDestroy() {
		// The panel's loader is released before the base onDestroy, and only when both the panel
		// and its loader exist.
		if (viewerPanel!=null && viewerPanel.loader!=null)
		{
			viewerPanel.loader.release();
		}
		super.onDestroy();
	}
	
	

    @Override
    public boolean useViewerOption()
    {
    	// The preference is read on every call, so a change takes effect without restarting the
    	// viewer.
    	return UiPrefs.isViewerOptionEnabled(TDMProOkyImageViewerActivity.this);
    }

}
