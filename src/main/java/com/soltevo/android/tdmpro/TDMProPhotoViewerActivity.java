/*
 * A photo viewer activity that remembers which activity started it. The referer is read from each
 * creating or new intent, and pressing back relaunches it through PhotoViewerCache before the
 * default back handling. The thumbnail loader is created lazily and kept in PhotoViewerCache, so
 * viewer instances share it.
 */
package com.soltevo.android.tdmpro;

import android.content.Intent;
import android.os.Bundle;

import com.soltevo.android.td.core.DownloadUtils;
import com.soltevo.android.td.lib.PhotoViewerCache;
import com.soltevo.android.utils.ThumbnailLoader;

public class TDMProPhotoViewerActivity extends PhotoViewer.BaseViewerActivity {
	
    public Class<?> refererClass;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	captureReferer(getIntent());
    	super.onCreate(savedInstanceState);
    }

    
    @Override
    public void onNewIntent(Intent intent) {
		captureReferer(intent);
		super.onNewIntent(intent);
	}




	private void captureReferer(Intent i) { // remembers the activity that started this one; launcher starts are ignored
				if (i==null) return;

				if (i.getCategories()!=null && i.getCategories().contains("android.intent.category.LAUNCHER")) {
				} else {
			    	// The extra must hold a Class; any other serializable value makes this cast
			    	// throw.
			    	Class<?> i1=(Class<?>) i.getSerializableExtra("refererActivity");

			    	// A null extra, or one naming this class itself, keeps the referer remembered
			    	// earlier.
			    	if (i1!=getClass() && i1!= null) {
			    		refererClass=i1;
			    	}
				}
    }

    
    @Override
    public final ThumbnailLoader getThumbnailLoader() {
    	// Created once, on the first call, then reused by every later viewer.
    	if (PhotoViewerCache.thumbnailLoader==null) PhotoViewerCache.thumbnailLoader=new ThumbnailLoader(this,R.drawable.blank_file);
    	return PhotoViewerCache.thumbnailLoader;
    }

	@Override
	public final boolean isEnabled() {
        return DownloadUtils.isViewerEnabled(this);
    }
    
    @Override
    public void onBackPressed() {
        if (refererClass!=null)  PhotoViewerCache.launchActivity(this, refererClass);
        super.onBackPressed();
    }



}
