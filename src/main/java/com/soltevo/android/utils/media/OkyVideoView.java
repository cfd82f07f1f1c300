/*
 * Surface view that owns a MediaPlayer, feeds it a network URL or a local file descriptor, and
 * sizes itself to the video's aspect ratio inside its parent. prepareSource resets or creates the
 * player, registers this view for the six player callbacks it implements, and prepares it.
 * onPrepared then seeks to the stored start position, marks the state prepared, fits the layout
 * and starts playback if play() asked for it. The state, pendingPlay and seeking fields are shared
 * by the control methods and those callbacks, so play() either resumes the current player or goes
 * through preparation first.
 */
package com.soltevo.android.utils.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;

import app.fileops.StorageFile;
import app.thread.MainThread;
import toast.ToastHelper;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import playback.PlaybackInfo;
import playback.PlaybackResumer;

public class OkyVideoView extends SurfaceView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, SurfaceHolder.Callback {
	public final float leftVolume = 1, rightVolume = 1;
	public MediaPlayer player;

	/**
	 * Where playback starts once the player is prepared.
	 */
	public PlaybackInfo startInfo = null;
	public String dataSource;
	// 1 idle, 2 completed, 3 preparing, 4 prepared
	public int state = 1, duration = -1;
	public boolean seeking = false;
	public AudioManager audioManager = null;
	/**
	 * Last non-zero position read while playing, returned whenever the player cannot be read.
	 */
	public int lastPosition = 0;
	/**
	 * Set when play() must prepare first; onPrepared and onSeekComplete then call play(null) to
	 * start the prepared player.
	 */
	public boolean pendingPlay = false;

	public OkyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public int getVideoDuration() {
		// The player is queried only in the listed states; otherwise, or if the call throws, the
		// cached value is returned, which is -1 before any success.
		if (player != null && (state==4 || state==5 ||state==2 ||state==3))
			try {
				duration = player.getDuration(); // in milli seconds
			} catch (Exception e) {
			}
		return duration;
	}

	public final void play(PlaybackInfo pbStart) {
		pendingPlay = false;
		// Completed players (state 2) and a missing player both go through preparation again,
		// using the stored dataSource and the given start point; preparation errors are swallowed,
		// leaving pendingPlay set.
		if (player != null && state != 2) {
			player.start();
		} else {
			pendingPlay = true;
			try {
				prepareSource(dataSource, pbStart);
			} catch (Exception e) {
			}
		}
	}

	public final void pause() {
		if (player != null)
			player.pause();

	}

	public AudioManager getAm() {
		if (audioManager == null)
		audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		return audioManager;
	}

	// return the current position of the queried bookmark in the current video
	public int getCurrentPosition() {
		// Reads are skipped while paused or seeking, and zero readings are dropped. For example,
		// after pausing at 42000 ms it keeps returning 42000, and it returns 0 before anything has
		// played.
		if (player != null && player.isPlaying() && !seeking)
		{	int position = player.getCurrentPosition();
			if (position != 0)
				lastPosition = position;
		}
		return lastPosition;
	}

	/**
	 * Reads the device-wide music stream volume, not the player's own volume; returns 0 on
	 * failure.
	 */
	public int getVolume() {
	 	try {
	    return getAm().getStreamVolume(AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			return 0;
		}
	}

	public void setVolume(int volume) {
		try {
			// Flag 0 changes the volume without showing the system volume UI.
			getAm().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		} catch (Exception e) {
		}
	}

	@Override
	public final void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		// Marking completion makes the next play() prepare the source again instead of calling
		// start().
		state = 2;
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		// Recovery runs on a new thread through PlaybackResumer; returning true reports the error
		// as handled, so the player does not go on to call onCompletion.
		new Thread(new PlaybackResumer(this)).start();
		return true;
	}

	@Override
	public final boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			// Captured before the delayed check, which compares it with the position three seconds
			// later.
			final int currentPosition = this.getCurrentPosition();
			// Compares positions before and after 3 seconds without blocking the calling thread.
			MainThread.postDelayed2(() -> {
				int newPosition = getCurrentPosition();
				if (newPosition == currentPosition && newPosition != 0) {
					if (player != null && player.isPlaying()) {
					}
				}
			}, 3000);
			break;
		default:
			break;
		}
		// Returning true reports every info event as handled.
		return true;
	}

	@Override
	public final void onMeasure(int widthMeasureSpec,
                                   int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		// With startInfo.position 5000, the player seeks to 5000 ms, and seeking stays true until
		// onSeekComplete.
		duration= getVideoDuration();
		if (startInfo!=null)
			try {
				if (startInfo.position>0)
					player.seekTo(startInfo.position);
			} catch (Exception ignored) {
			}
		// A callback from a player other than the current one leaves the state and layout
		// untouched.
		if (mp.equals(player)) {
			this.state = 4;
			try {
				adjustLayout();
			} catch (Exception e) {
			}
			if (pendingPlay)
				play(null);
		}
	}

	@Override
	public final void onSeekComplete(MediaPlayer mp){
		if (pendingPlay)
			play(null);
		// this is to enable getCurrentPosition to work
		seeking=false;
	}


	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height) {
		// Rebinds the player to the resized surface, telling the user with a toast if that fails;
		// the layout is refitted 100 ms later on the main thread rather than at once.
		if (player != null) {
			try {
				player.setDisplay(holder);
			} catch (Exception e) {
				ToastHelper.showCenterLong(getContext(),
						getContext().getString(R.string.couldNotSetDisplay));
			}
		}
		MainThread.postDelayed2(() -> adjustLayout(), 100);
	}

	/**
	 * When the holder is created, sets the player's display.
	 * 
	 * @param holder
	 *            The SurfaceHolder
	 */
	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		if (player != null) {
			player.setDisplay(holder);
		}
		adjustLayout();
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		if (player != null)
			try {
				// Detaches the display so the player no longer renders to the surface being
				// destroyed.
				player.setDisplay(null);
			} catch (Exception e) {
			}
	}

	public void setPlayer(MediaPlayer player) {
		// Only replaces the reference; listeners are attached to the player in prepareSource.
		this.player = player;
	}

	public final void prepareSource(String dataSource, PlaybackInfo pbStart) throws IOException {
		// Reuses an existing player through stop and reset, so listeners are registered again on
		// every call.
		if (player != null) {
			player.stop();
			player.reset();
		} else
			setPlayer(new MediaPlayer());
		player.setOnCompletionListener(this);
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
		player.setOnInfoListener(this);
		player.setOnSeekCompleteListener(this);
		player.setOnBufferingUpdateListener(this);

		this.state = 3;
		this.dataSource=dataSource;
		this.startInfo = pbStart; // once player is prepared, it will seek to start position
		if (dataSource.startsWith("rtsp://") || dataSource.startsWith("http://") || dataSource.startsWith("https://"))
			player.setDataSource(dataSource);
		else
			setFileDataSource(dataSource);
		// Both channels are set to 1, the player's full volume, so the music stream volume alone
		// sets loudness.
		player.setVolume(leftVolume, rightVolume);
		// Synchronous prepare: it blocks the caller and throws IOException if the source cannot be
		// opened.
		player.prepare();
		// Marks seeking, when a start position will be sought, so getCurrentPosition keeps
		// returning lastPosition until onSeekComplete clears it.
		this.seeking = pbStart != null && pbStart.position > 0;
	}

	// hands the descriptor of a local file or document to the player
	public void setFileDataSource(String dataSource) throws IOException
	{		StorageFile videoDF=new StorageFile(dataSource,"r");
			FileDescriptor inFD = null;
			// A document is opened through the content resolver in the StorageFile's mode, reusing
			// a descriptor it already holds; a plain file is opened as a FileInputStream. Either
			// way, the open object is kept in the StorageFile fields.
			if (videoDF.documentFile != null) {
                if (videoDF.parcelDescriptor == null)
                    videoDF.parcelDescriptor  = OkyApplication.instance.getContentResolver().openFileDescriptor(videoDF.documentFile.getUri(), videoDF.mode);
                inFD = videoDF.parcelDescriptor.getFileDescriptor();
            }
			else if (videoDF.file != null) {
				videoDF.inputStream = new FileInputStream(videoDF.file);
				inFD = videoDF.inputStream.getFD();
			}
			player.setDataSource(inFD);
	}

	public final void adjustLayout() {
		if (player==null) return;
		// The parent is cast to RelativeLayout, so this view must sit directly inside one.
		RelativeLayout parent = (RelativeLayout) getParent();
		int vidWidth = player.getVideoWidth(), vidHeight =player.getVideoHeight();
 		int w = parent.getWidth(), h = parent.getHeight();
 		// Returns early before the parent is laid out, since zero height would give an infinite
 		// ratio.
 		if (h==0) return;
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		float ratio1 = ((float) vidWidth) / ((float) vidHeight);
		float ratio2 = ((float) w) / ((float) h);
		// For a 1920x1080 video in a 1000x1000 parent, 1.0 < 1.778, giving width 1000 and height
		// 562, then 999x562 after the clamp. A 640x480 video in 1920x1080 gives 1440x1080, then
		// 1440x1079.
		if (ratio2 < ratio1) {
			lp.width = w; // Scale vertically
			lp.height = (int) (w / ratio1);
		} else if (ratio2 >= ratio1) {
			lp.height = h; // Scale horizontally
			lp.width = (int) (h * ratio1);
		}
		// keeps the view one pixel smaller than its parent
		if (lp.width >= w)
			lp.width = w - 1;
		if (lp.height >= h)
			lp.height = h - 1;
		this.setLayoutParams(lp);
	}

	public int getVideoHeightActual() {
		// Returns 0 when there is no player or the query throws.
		int height = 0;
		try {
			if (player != null) {
				height = player.getVideoHeight();
			}
		} catch (Exception ignored) {
		}
		return height;
	}

	public int getVideoWidthActual() {
		// Returns 0 when there is no player or the query throws.
		int width = 0;
		try {
			if (player != null) {
				width = player.getVideoWidth();
			}
		} catch (Exception ignored) {
		}
		return width;
	}

	public int getMaxVolume() {
		// Upper bound for setVolume on the music stream; returns 0 on failure.
		try {
			AudioManager am = getAm();
			return am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		} catch (Exception ignored) {

		}
    return 0;
  }
  
}
