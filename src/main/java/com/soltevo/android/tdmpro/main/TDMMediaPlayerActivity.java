/*
 * A media player built on StreamerActivity that uses its own audio logo and progress color. It
 * checks drawer item 3 on resume. After each progress update, it hands a task to asyncRunner when
 * a playlist is loaded.
 */
package com.soltevo.android.tdmpro.main;

import android.graphics.Color;
import android.os.Bundle;

import com.soltevo.android.tdmpro.R;

import app.download.ui.DownloadUi;

import registry.ActivityRegistry;

import app.video.StreamerActivity;

public class TDMMediaPlayerActivity extends StreamerActivity {

	public final static int initialMode = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public final void onResume() {
		super.onResume();

		DownloadUi.setNavigationItemChecked(this, 3);
	}

	@Override
	public final void bindViews() {
		super.bindViews();
	
		audioLogo.setImageResource(R.drawable.tdm_logo_64);

		Class<?> mainActivityClass = ActivityRegistry.mainActivity;
		downloadProgress.paint.setColor(Color.parseColor("#536DFE"));
	}


	@Override
	public final void updateProgress() {
	
		super.updateProgress();
		
		// This is skipped when playlist is null or has no entries, so the extra task runs only
		// while something is queued.
		if (playlist != null && playlist.length > 0) {
			asyncRunner.execute(new androidx.activity.a_2(this, 9));
		}
	}

}
