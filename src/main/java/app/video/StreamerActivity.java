/*
 * Plays one entry of a static playlist, audio or video, in a video view, with a web view beside it
 * that can be fed from the opened file. Creation reads the intent extras to pick the source and
 * index, binds and wires the views, then hands UI work to PlayerUiTask objects posted with numeric
 * codes. startPlayback either pauses, resumes the current VideoBuffer or replaces it, streaming on
 * its own thread or playing the file directly. Saved positions are kept per playlist index in
 * positions, and shown controls hide again after four seconds through a Timer.
 */
package app.video;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.fileops.FileActions;
import app.fileops.StorageFile;
import playback.PlaybackInfo;
import app.menu.BaseActivity;
import app.thread.MainThread;
import app.time.TimeFormat;

import com.google.android.material.slider.Slider;
import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.media.OkyVideoView;
import com.soltevo.android.utils.view.SegmentedDownloadProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class StreamerActivity extends app.menu.BaseActivity implements
		 MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

	public OkyVideoView videoView;
	public WebView webView;

	public final Object lock = new Object();

	public StorageFile reader = null;

	/**
	 * Static and not filled here, so it must be set before the activity reads its extras;
	 * readExtras ignores the start index when this is null or empty.
	 */
	public static String[] playlist;
	/**
	 * One slot per playlist entry, indexed by currentIndex; rebuilt by readExtras with only the
	 * current slot filled.
	 */
	public PlaybackInfo[] positions = null;


	public boolean paused;
	public Slider seekBar;
	public LinearLayout controllerLayout;
	public LinearLayout infoLayout;
	public TextView infoText;


	public TextView fileNameView;
	public TextView currentTimeView;
	public TextView durationView;


	public ImageButton playButton;

	public String mimeType;

	public boolean surfaceCreated = false;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public int layoutMode = 4;

	public String sourceUrl = null;
	public boolean streamMode = false;
	public boolean downloadToo = false;

	public int currentIndex = 0;

	public SegmentedDownloadProgressBar downloadProgress;

	public ImageView audioLogo;


	public VideoBuffer playback = null;

	public Timer hideTimer;

	// touch gesture state (GestureTouchListener): where the drag started, the volume and
	// brightness at its start, and what it does: 1 seek, 2 volume, 3 brightness, 4 undecided
	public int touchStartX;
	public int touchStartY;
	public int startVolume;
	public int startBrightness;
	public int state;

	/** Player settings read by PlayerUiTask. */
	public static final class Config {
		public int value;
	}

	public static final Config config = new Config();

	///////////////////
	// Activity controlling
	///////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Extras are read before bindViews so sourceUrl is known when updateVisibility runs.
		Bundle extras = getIntent().getExtras();
		readExtras(extras);

		bindViews();

		updateVisibility();

		// Points an existing buffer at this activity's newly bound button and video view so it
		// drives the current views.
		if (playback != null) {
			playback.activity = this;
			playback.playButton = playButton;
			playback.videoView = videoView;
		}

		MainThread.post2(new PlayerUiTask(this, 1));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sets the play/pause icon from the player's real state, then clears paused so
		// updateProgress keeps rescheduling itself.
		if (videoView != null) {
			if (videoView.player != null && videoView.player.isPlaying()) {
				playButton.setImageResource(R.drawable.pause_button_selector);
			} else {
				playButton.setImageResource(R.drawable.play_button_selector);
			}
			paused = false;

			updateProgress();

		}

		updateVisibility();
	}

	/**
	 * Only a non-audio source switches to full-screen video: controls and time labels are hidden
	 * and a code-2 task follows after 100 ms; an audio or null source leaves the views as they
	 * are.
	 */
	public final void updateVisibility() {
		if (sourceUrl != null && !FileActions.isAudioFile(this,sourceUrl)) {

			controlsHidden = true;

			if (controllerLayout != null) {
				controllerLayout.setVisibility(View.GONE);
			}

			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.GONE);
			}
			if (durationView != null) {
				durationView.setVisibility(View.GONE);
			}

			if (videoView != null) {
				videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
			MainThread.postDelayed2(new PlayerUiTask(this, 2),100);

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (videoView != null) {
			videoView.pause();
			paused = true;
		}
	}

	@Override
	public void onDestroy() {
		// Starts as true, so when videoView is null the pause call throws and the catch absorbs
		// it.
		boolean isPlaying = true;
		try {
			if (videoView != null) {
				MediaPlayer mp = (videoView == null ? null : videoView.player);
				isPlaying = (mp == null ? false : mp.isPlaying());
			}

			if (isPlaying) {
				videoView.pause();
			}

		} catch (Exception e) {
		}

		paused = true;

		// Stops and releases the player, each step in its own try so one failure doesn't skip the
		// other, then drops the reference.
		if (videoView != null) {
			final MediaPlayer player = videoView.player;
			if (player != null) {
				try {
					player.stop();
				} catch (Exception e) {
				}
				try {
					player.release();
				} catch (Exception e) {
				}
				videoView.player = null;
			}
		}

		super.onDestroy();
	}


	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);


		// The new intent passed in is read.
		Bundle extras = intent.getExtras();
		readExtras(extras);

		startPlayback(false);
	}

	/**
	 * Example: a playlist of 3 entries and start 1 sets sourceUrl to playlist[1] and a new 3-slot
	 * positions array holding a PlaybackInfo only at index 1; an out-of-range start leaves
	 * sourceUrl and positions unchanged.
	 */
	public final void readExtras(Bundle extras) {

		if (extras != null) {
			streamMode = extras.getBoolean("stream");
			downloadToo = extras.getBoolean("streamDownload");
			this.currentIndex = extras.getInt("start");

			if (playlist != null && playlist.length != 0 && this.currentIndex >= 0 && this.currentIndex < playlist.length) {
				sourceUrl = playlist[this.currentIndex];

				positions = new PlaybackInfo[playlist.length];
				positions[this.currentIndex] = new PlaybackInfo();
			}
		}
	}

	@Override
	public  boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every preparation, so clearing first avoids duplicate items; ids
		// 21 and 22 must match onOptionsItemSelected.
		menu.clear();

		menu.add(0, 21, 0, "Back").setIcon(
				R.drawable.ic_menu_back);

		menu.add(0, 22, 0, "Help/About").setIcon(
				android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		if (id == 22) {
			openHelp();
		}
		else if (id == 21) {
			finish();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Same stop sequence as startPlayback uses before replacing a buffer: disable the button,
		// flag a pause request, pause the view.
		if (playback != null) {
			playback.playButton.setEnabled(false);
			playback.pauseRequested = true;
			if (playback.videoView != null) {
				playback.videoView.pause();
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Repeats the delayed code-2 task used by updateVisibility once the new configuration is
		// laid out.
		MainThread.postDelayed2(new PlayerUiTask(this, 2), 100);
	}



	////////////////////
	// UI Creation
	////////////////////
	@SuppressLint("ClickableViewAccessibility")
	public void bindViews() {
		setContentView(R.layout.main_streamer);


		LayoutInflater inflater = LayoutInflater.from(this);


		audioLogo = (ImageView) findViewById(R.id.audio_image_logo);


		LinearLayout vLayout = (LinearLayout) findViewById(R.id.controller_layout);

		View mainView = inflater.inflate(R.layout.controller, vLayout, false);
		vLayout.addView(mainView);
		controllerLayout = (LinearLayout) mainView;

		infoText = (TextView) findViewById(androidx.media.R.id.info);

		infoLayout = (LinearLayout) findViewById(R.id.info_layout);

		fileNameView = (TextView) controllerLayout.findViewById(R.id.multimedia_file_name);

		playButton = (ImageButton) controllerLayout.findViewById(R.id.play);


		ImageButton forwardButton = (ImageButton) controllerLayout.findViewById(R.id.forward);

		ImageButton backwardButton = (ImageButton) controllerLayout.findViewById(R.id.backward);

		seekBar = (Slider) controllerLayout.findViewById(R.id.seek_bar);

		videoView = (OkyVideoView) findViewById(R.id.video_view);
		webView = (WebView) findViewById(R.id.web_view);

		downloadProgress = (SegmentedDownloadProgressBar) controllerLayout.findViewById(R.id.FILE_PROGRESS);


		// Zoom gestures work without on-screen zoom buttons, the page is fitted to the view width,
		// and network images are not loaded.
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setBlockNetworkImage(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		final StreamerActivity that = this;
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

				// A null response lets the WebView load the request itself, which is what happens
				// while currentStream is null.
				WebResourceResponse firstValue = null;
				FileInputStream requestStream = null;
				synchronized(that) {
					// only answers once a stream is open; it is reopened from the start for each request
					if (currentStream != null) {
						try {
							currentStream.close();
						}
						catch (IOException e) {
						}

						try {
							// Each request gets its own stream, opened inside the lock held by the
							// outer block; a failed reopen hands no data to the response.
							synchronized(that) {
								requestStream = (FileInputStream) reader.openInputStream();
							}
						}
						catch (Exception ex) {
						}

						// The MIME type is left null; the body is the stream from reader, or null
						// if reopening failed.
						firstValue = new WebResourceResponse(null, "UTF-8", requestStream);
					}
				}
				return firstValue;
			}

		});


		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.video_view_layout);

		currentTimeView = (TextView) controllerLayout.findViewById(R.id.curr_time);
		durationView = (TextView) controllerLayout.findViewById(R.id.duration_time);


		// Surface callbacks arrive here so playback setup waits for surfaceCreated.
		videoView.getHolder().addCallback(this);


		final GestureDetector detector =  new GestureDetector(this.hostActivity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent event) {
				return true;
			}
			@Override
			public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
				return true;
			}
			@Override
			public void onLongPress(MotionEvent event) {
				super.onLongPress(event);
			}
			@Override
			public boolean onDoubleTap(MotionEvent event) {
				// A double tap toggles playback through startPlayback with fromButton false, which
				// pauses while playing.
				startPlayback(false);
				return true;
			}
			@Override
			public boolean onDoubleTapEvent(MotionEvent event) {
				return true;
			}
			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				// A tap shows hidden controls (restarting the hide timer); on visible controls it
				// runs a code-9 task.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (controlsHidden) {
						showControls();
					}
					else {
						runOnUiThread(new PlayerUiTask(that, 9));
					}
				}
				return true;
			}
		});

		mainLayout.setOnTouchListener(new GestureTouchListener(that, detector));
		vLayout.setOnTouchListener(new TouchHandler(that, 0));


		// Codes 0, 1 and 2 tell PlaybackClickListener which of backward, forward and play was
		// pressed.
		backwardButton.setOnClickListener(new PlaybackClickListener(that, 0));
		forwardButton.setOnClickListener(new PlaybackClickListener(that, 1));
		playButton.setOnClickListener(new PlaybackClickListener(that, 2));
		seekBar.addOnChangeListener(new SeekChangeListener(that));
		seekBar.setLabelFormatter(new androidx.constraintlayout.core.state.a_2(that));
	}


	public boolean controlsHidden = false;

	public final class HideControlsTask extends TimerTask {
		public static final int TYPE = 0;

		/**
		 * Runs on the Timer thread, so the view work is passed to the UI thread; cancelling ends
		 * the one-shot timer.
		 */
		@Override
		public final void run() {
			hideTimer.cancel();
			runOnUiThread(new PlayerUiTask(StreamerActivity.this, 11));
		}
	}

	public int hideCalls;
	public int showCalls;

	/**
	 * Any pending hide is cancelled first, so repeated taps push the hide back to 4000 ms after
	 * the latest show.
	 */
	public final void showControls() {
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer.purge();
		}
		hideTimer = new Timer();
		HideControlsTask ht = new HideControlsTask();
		hideTimer.schedule(ht, 4000);

		runOnUiThread(new PlayerUiTask(this,10));
	}
	/////////////////////////
	// Video streaming
	/////////////////////////
	public FileInputStream currentStream = null;

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		playButton.setImageResource(R.drawable.play_button_selector);
	}

	@Override
	public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
		// The flag makes the code-3 task run on asyncRunner only on the first surface creation,
		// not on later recreations.
		if (!surfaceCreated) {
			asyncRunner.execute(new PlayerUiTask(this, 3));
		}
		surfaceCreated = true;


	}

	@Override
	public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int i, int i1, int i2) {
	}

	@Override
	public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
	}

	/**
	 * Any exception, such as a missing player or positions array, is swallowed and the stored
	 * position stays as it was.
	 */
	public final void savePosition() {
		try {
			if (playlist == null || playlist.length == 0) {
				return;
			}

			PlaybackInfo pli = this.positions[this.currentIndex];

			if (pli == null) {
				pli = new PlaybackInfo();
				pli.position = videoView.player.getCurrentPosition();
				positions[this.currentIndex] = pli;
			}
			else {
				pli.position = videoView.player.getCurrentPosition();
			}

		}
		catch (Exception ex) {

		}
	}

	/**
	 * Example: position 30000 ms of a 120000 ms clip gives 0.25 on the slider; a zero duration
	 * yields a value outside 0..1, so the slider is left alone. The slider also isn't moved while
	 * the buffer reports seeking.
	 */
	public void updateProgress() {
		int duration = videoView.getCurrentPosition();
		// Outside stream mode the player's own position replaces the view's value.
		if (!this.streamMode && videoView.player != null) {
			try {
				duration = videoView.player.getCurrentPosition();
			}
			catch (Exception ex) {
			}
		}
		float progress = ((float) (duration))/ ((float) videoView.duration);

		if (playback != null && !playback.seeking) {
			if (progress >= 0 && progress <= 1) {
				try {
					seekBar.setValue(progress);
				}
				catch (Exception ex) {
				}
			}
		}

		durationView.setText( TimeFormat.formatClock(videoView.duration) );
		currentTimeView.setText( TimeFormat.formatClock(duration) );

		// A code-0 task is posted one second later unless paused, so updates stop once onPause
		// sets paused.
		PlayerUiTask runnable = new PlayerUiTask(this, 0);
		if (!paused) {
			MainThread.postDelayed2(runnable, 1000);
		}

	}

	public final void startPlayback(boolean fromButton) {


		if (sourceUrl == null) {
			return;
		}
		// Opening the source first checks that it can be read; if it can't, nothing else happens.
		// The handle is closed at once, keeping only getName's result.
		try {
			this.reader = new StorageFile(this.sourceUrl, "r");
			this.mimeType = this.reader.getName();
		}
		catch (Exception ex) {
			return;
		}
		this.reader.close();

		if (FileActions.isAudioFile(this,this.sourceUrl)) {
			MainThread.post2(new PlayerUiTask(this, 4));
		}
		else {
			MainThread.post2(new PlayerUiTask(this, 5));
		}

		// Played from a gesture while playing, this acts as pause: the view pauses, a code-6 task
		// is posted and the method returns.
		if ((videoView.player == null ? false : videoView.player.isPlaying())) {
			if (!fromButton) {
				videoView.pause();

				MainThread.post2(new PlayerUiTask(this, 6));

				return;
			}
		}


		// With a buffer already set up, a non-button start resumes from the current index's saved
		// position instead of building a new buffer.
		if (playback != null && !fromButton) {
			videoView.play(positions[this.currentIndex]);
			MainThread.post2(new PlayerUiTask(this, 8));
			return;
		}
		try {



				// The old buffer is stopped before it is replaced so two buffers don't drive the
				// same view.
				if (playback != null) {
					playback.playButton.setEnabled(false);
					playback.pauseRequested = true;
					if (playback.videoView != null) {
						playback.videoView.pause();
					}
				}

				playback = new VideoBuffer(this, sourceUrl, playButton, videoView,  streamMode, positions[this.currentIndex]);

				// Stream mode resets the size counter and runs the loading on a new thread;
				// otherwise the file plays directly, with downloadToo also pointing bufferFile at
				// the source path.
				if (streamMode) {
					playback.totalKb = 0;
					new Thread(new androidx.browser.trusted.d_2(playback, sourceUrl, 9)).start();
				}
				else {

					if (downloadToo) {
						playback.bufferFile = new File(sourceUrl);
					}
					playback.tryPlay(fromButton);
				}

				if (videoView != null) {

					MediaPlayer mp = ((videoView == null)? null:videoView.player);

					// Registered after the buffer starts so completion resets the play icon; with
					// no player yet, nothing is registered.
					if (mp != null) {
						mp.setOnCompletionListener(this);
					}
				}

		}
		catch (Exception e) {
		}
		// Posted even when setup threw, because the catch above swallows the exception.
		MainThread.post2(new PlayerUiTask(this, 7));
	}

}
