/*
 * Media player screen. It records which activity opened it and builds the player UI from shared
 * media layouts and ids. It wires the touch, gesture, seek bar and web view listeners to this
 * activity. Back reopens the recorded referrer, if there is one, then releases playback and passes
 * the event to the back dispatcher.
 */
package com.soltevo.android.tdmpro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.common.core.media.BackwardTouchListener;
import app.common.core.media.BaseMediaPlayerActivity;
import app.common.core.media.ControllerTouchListener;
import app.common.core.media.ForwardTouchListener;
import app.common.core.media.MediaIds;
import app.common.core.media.MediaLayouts;
import app.common.core.media.PlayTouchListener;
import app.common.core.media.PlayerGestureListener;
import app.common.core.media.PlayerWebViewClient;
import app.common.core.media.SeekBarListener;
import app.common.core.media.VideoTouchListener;
import app.common.core.ui.helpers.NavHelper;

import com.soltevo.android.utils.OkyVideoView;

public class TDMProMediaPlayerActivity extends BaseMediaPlayerActivity
{
	/**
	 * Set only from a non-launcher intent whose refererActivity extra names a class other than
	 * this one. A later intent without that extra leaves the earlier value in place.
	 */
	public Class<?> refererClass;
	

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
	public void onResume() 
	{
		super.onResume();
		NavHelper.selectDrawerItem(this,3);
	}

	@SuppressWarnings({ "rawtypes" })
	public final void handleIntent(Intent intent)
	{
		if (intent!=null && (intent.getCategories()==null || !intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)))
		{
			Class<?> refClass=(Class) intent.getSerializableExtra("refererActivity");
			// A referrer equal to this class is ignored, so back never reopens the player itself.
			if (refClass!=TDMProMediaPlayerActivity.class && refClass!=null)
			{
				refererClass=refClass;
			}
		}
	}

	@SuppressLint({ "ClickableViewAccessibility", "InflateParams", "SetJavaScriptEnabled", "ObsoleteSdkInt" })
	@Override
	public void initViews()
	{
		setContentView(MediaLayouts.main_streamer);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		logoImage= (ImageView) findViewById(MediaIds.audio_image_logo);

		controllerLayout=(LinearLayout) findViewById(MediaIds.controller_layout);

		// The controller is inflated without attaching, so the parent's layout params apply, and
		// is then added to controllerLayout explicitly.
		controllerView=(LinearLayout) inflater.inflate(MediaLayouts.controller, controllerLayout, false);
		controllerLayout.addView(controllerView);

		infoText= (TextView) findViewById(MediaIds.info);
		infoLayout= (LinearLayout) findViewById(MediaIds.info_layout);
		fileNameText= (TextView) controllerView.findViewById(MediaIds.multimedia_file_name);

		playButton= (ImageButton) controllerView.findViewById(MediaIds.play);
		forwardButton= (ImageButton) controllerView.findViewById(MediaIds.forward);
		backwardButton= (ImageButton) controllerView.findViewById(MediaIds.backward);
		seekBar= (SeekBar) controllerView.findViewById(MediaIds.seek_bar);

		videoView= (OkyVideoView) findViewById(MediaIds.video_view);
		webView= (WebView) findViewById(MediaIds.web_view);
		
		// Pinch zoom stays on, but from API 11 (Honeycomb) up the on-screen zoom buttons are
		// hidden; setDisplayZoomControls is not available below that level.
		webView.getSettings().setBuiltInZoomControls(true);
		int version= android.os.Build.VERSION.SDK_INT;
		if (version>=Build.VERSION_CODES.HONEYCOMB)
		{
			webView.getSettings().setDisplayZoomControls(false);
		}
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportMultipleWindows(true);
		// Images are not fetched over the network in this web view.
		webView.getSettings().setBlockNetworkImage(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new PlayerWebViewClient(this));
		
		videoLayout= (RelativeLayout) findViewById(MediaIds.video_view_layout);

		currentTimeText= (TextView) controllerView.findViewById(MediaIds.curr_time);
		durationText= (TextView) controllerView.findViewById(MediaIds.duration_time);

		// This activity is registered as the SurfaceHolder callback, so it is notified when the
		// video surface is created, changed or destroyed.
		videoView.getHolder().addCallback(this);

		// Gestures on the video area go through a GestureDetector into PlayerGestureListener,
		// using the base class's context.
		GestureDetector gestureDetector= new GestureDetector(context, new PlayerGestureListener(this));
		videoLayout.setOnTouchListener(new VideoTouchListener(this, gestureDetector));

		controllerLayout.setOnTouchListener(new ControllerTouchListener(this));
		backwardButton.setOnTouchListener(new BackwardTouchListener(this));
		forwardButton.setOnTouchListener(new ForwardTouchListener(this));
		playButton.setOnTouchListener(new PlayTouchListener(this));
		seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

		logoImage.setImageResource(R.drawable.tdm_logo_64);
	}

	@Override
	public void onBackPressed() {
		// The referrer opens first, then playback is released, then the normal back handling runs.
		if (refererClass!=null)
		{
			NavHelper.openActivity(this,refererClass);
		}
		if (playback!=null)
		{
			playback.release();
		}
		mOnBackPressedDispatcher.onBackPressed();
	};

}
