/*
 * SurfaceView that owns a MediaPlayer and plays a URL or a local file on its surface.
 * prepareSource is the entry point: it resets or creates the player, registers this view for every
 * player callback, picks a data source from the URL prefix and prepares. onPrepared then seeks to
 * any start position, sets the state to Playing, fits the view to the video and starts playback
 * when playWhenReady is set. The SurfaceHolder callbacks attach and detach the player's display as
 * the surface comes and goes. When PlayerConfig.reloadInsteadOfSeek is set, seeking and error
 * recovery reload the source instead of seeking. The state, playWhenReady and seeking fields are
 * shared across these callbacks.
 */
package com.soltevo.android.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import lib.common.core.media.PlayerConfig;
import lib.common.core.utils.DataSourceProvider;
import lib.common.core.utils.FileAccessor;
import lib.common.core.utils.LibStrings;
import lib.common.core.utils.Messages;
import lib.common.core.utils.PlayOptions;
import lib.common.core.utils.SurfaceChangedTask;

import java.io.FileDescriptor;
import java.io.IOException;

public class OkyVideoView extends SurfaceView
		implements MediaPlayer.OnCompletionListener,
				   MediaPlayer.OnPreparedListener,
				   MediaPlayer.OnErrorListener,
				   MediaPlayer.OnInfoListener,
				   MediaPlayer.OnBufferingUpdateListener,
				   MediaPlayer.OnSeekCompleteListener,
                   SurfaceHolder.Callback 
{

    public static final String TAG = "OkyVideoView";
    public Context context;
    
    /**
     * Retrieving is the starting value; prepareSource sets Preparing, onPrepared sets Playing and
     * onCompletion sets Stopped.
     */
    enum PlaybackState 
    {
    	Retrieving,
    	Stopped,
    	Preparing,
    	Playing,
    	Paused
    }

    public OkyVideoView(Context context, AttributeSet attributeSet,int defStyle)
    {
    	super(context, attributeSet, defStyle);
    	this.context = context;
    	// Surface callbacks drive setDisplay on the player, so each constructor registers them.
    	getHolder().addCallback(this);
    	if (Build.VERSION.SDK_INT < 11)
    	{
    		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    	}
    }

    public OkyVideoView(Context context, AttributeSet attributeSet)
    {
    	super(context, attributeSet);
    	this.context = context;
    	getHolder().addCallback(this);
    	if (Build.VERSION.SDK_INT < 11)
    	{
    		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    	}
    }

    public OkyVideoView(Context context)
    {
    	super(context);
    	this.context = context;
    	getHolder().addCallback(this);
    	if (Build.VERSION.SDK_INT < 11)
    	{
    		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);        	
    	}
    }

    /**
     * Used only for local files on API 23 and later; when it is null, files are opened through
     * FileAccessor.
     */
    public DataSourceProvider dataSourceProvider;
    public void setDataSourceProvider(DataSourceProvider provider) { this.dataSourceProvider = provider; }

    public String sourceUrl;
    public PlayOptions playOptions;

    public MediaPlayer player;
    public void setPlayer(MediaPlayer value) { this.player = value; }

    /**
     * duration stays -1 until getDuration reads a value; position stays 0 until a non-zero
     * position is read while playing.
     */
    public PlaybackState state = PlaybackState.Retrieving;
    public int duration = -1;
    public int position = 0;

	/**
	 * Set before a reload so that onPrepared or onSeekComplete starts playback; play clears it
	 * first.
	 */
	public boolean playWhenReady = false;

    @Override
    public void onCompletion(MediaPlayer arg0) 
    {
        // With the state Stopped, a later play() re-prepares the source instead of calling
        // start().
        this.state = PlaybackState.Stopped;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) 
    {
        String error = String.valueOf(what) + " : " + String.valueOf(extra);
        
        // Recovery happens only in reload mode. The method returns true in every case, so
        // MediaPlayer treats the error as handled and does not call onCompletion for it.
        if (PlayerConfig.reloadInsteadOfSeek)
        {
	        if (player != null)
	        {
	        	// Stop is issued only in these two states; in any other state the player is left
	        	// untouched before the reload.
	        	if ( (state == PlaybackState.Playing) || (state == PlaybackState.Paused) )
	        	{
	        		player.stop();
	        	}
	        }
	
            // Refreshes the cached position if the player is still playing. The reload reuses
            // sourceUrl and playOptions, so playback restarts at playOptions.startPosition, not at
            // this position. Reload failures are swallowed.
            getCurrentPosition();
            try
            {
            	playWhenReady = true;
            	this.prepareSource(sourceUrl, playOptions);
            }
            catch (Exception e) 
            {
            }
        }

        return true;
    }


    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) 
    {
        switch (what) 
        {
	        case 701:
	            break;
	        case 702:
	        	{
	                int pos0 = getCurrentPosition();
	                try { Thread.sleep( 3000 ); } catch (InterruptedException e) { e.printStackTrace(); }
	                int pos1 = getCurrentPosition();
	                
	                if (    (pos1 == pos0)
	                		 && (  (pos0 != 0) && (isPlaying())  ) )
	                {
	                }
	        	}
	            break;
            default:
		        break;
        }
        // Every info code is reported as handled.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) 
    {
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) 
    {
    	// Starts any pending playback after the seek issued in onPrepared. Clearing seeking lets
    	// getCurrentPosition read the player again.
    	if (playWhenReady)
    	{
    		play(null);
    	}
        this.seeking = false;
    }

    public void release() 
    {
        if (this.player != null) 
	    {
            // Errors are ignored so the field is always nulled; the next prepareSource then
            // creates a new MediaPlayer.
            try {this.player.stop();} catch (Exception e) {}
            try {this.player.release();} catch (Exception e) {}

    		player = null;
        }
    }

    public void pause()
    {
        if (this.player != null)
        {
            // The state is not changed, so it stays Playing and a later play() resumes with
            // start().
            this.player.pause();
        }
    }

    public boolean seeking = false;

    public void play(PlayOptions Options)
    {
        this.playWhenReady = false;
    	// Calls start() directly when a player exists and is not Stopped. Otherwise it re-prepares
    	// sourceUrl with the given options, and playWhenReady makes onPrepared start it. A null
    	// sourceUrl throws inside prepareSource; the exception is caught and printed.
    	if ( (this.player != null) && (this.state != PlaybackState.Stopped) )
    	{
            this.player.start();
        }
        else
        {
	        try 
	        {
	            playWhenReady = true;
	            prepareSource(sourceUrl, Options);
	        } 
	        catch (Exception e) {e.printStackTrace();}
        }    	

    }

    public boolean isPlaying() 
    {
    	if (this.player == null)
    	{
    		return false;
    	}
    	else
    	{
            return this.player.isPlaying();
    	}    	
    }

    public synchronized void seekTo(int position) 
    {
    	// Reload mode ignores the position argument: playback restarts from
    	// playOptions.startPosition, and only when Playing or Paused. In the other mode, a seek is
    	// issued only in those two states and is otherwise dropped.
    	if (PlayerConfig.reloadInsteadOfSeek)
	    {
	        if (this.player != null)
	        {
	        	if ((state == PlaybackState.Playing) || (state == PlaybackState.Paused))
	        	{
	        		player.stop();
		            try 
		            {
		            	playWhenReady = true;
		            	this.prepareSource(sourceUrl, playOptions);
		            }
		            catch (Exception e) 
		            {
		            }
	        	}
	        }
	    }
    	else
	    {	
	    	if ( (this.player != null )  && ( (this.state == PlaybackState.Playing) || (this.state == PlaybackState.Paused) ) )
	    	{
		    	try { player.seekTo(position); } catch (Exception e) { e.printStackTrace(); }
	    	}	
	    }
    }

    public int getCurrentPosition() 
    {
        if (player != null) 
        {
            // The cached value is updated only while playing and not seeking, and a reading of 0
            // is ignored. For example, a cached 5000 stays 5000 if the player reports 0.
            if ( (player.isPlaying()) && (!this.seeking) )
            {
            	int w = this.player.getCurrentPosition();
            	if (w != 0)
            	{
            		this.position = w;
            	}
            }
        }
        
        return this.position;
    }

    public int getDuration() 
    {
        if (this.player != null) 
        {
	        // Refreshed in every state except Retrieving. A failed read keeps the previous value,
	        // which is -1 before the first success.
	        if (    (this.state == PlaybackState.Playing)
	        	 || (state == PlaybackState.Paused)
	        	 || (state == PlaybackState.Stopped)
                 || (state == PlaybackState.Preparing) )
	        {
	        	try
	    		{
	                this.duration = this.player.getDuration();
	    		}
	    		catch (Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	        }
        }
        return this.duration;
    }

    public void setFileDataSource(String fileName) throws IOException
    {
        FileDescriptor fd = null;
        // The player must already exist, since prepareSource creates it before calling this. A
        // MediaDataSource needs API 23, so older devices and a missing provider use a file
        // descriptor opened read-only.
        if (   (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            && (this.dataSourceProvider != null) )
        {
            DataSourceProvider dataSourceProvider = this.dataSourceProvider;
            MediaDataSource mds = dataSourceProvider.createDataSource(fileName, context);
            this.player.setDataSource(mds);            
        }
        else
        {
            FileAccessor provider = new FileAccessor(fileName, "r", context);
            fd = provider.getFileDescriptor();
            this.player.setDataSource(fd);
        }
    }

    public void prepareSource(String url, PlayOptions playOptions) throws IOException 
    {
        if (this.player != null)
        {
        	// An existing player is stopped, then reset to idle so that a new data source can be
        	// set. A new player is created only the first time or after release.
        	this.player.stop();
            this.player.reset();
        }
        else
        {
            this.setPlayer(new MediaPlayer());
        }
        
    	this.player.setOnCompletionListener(this);
	    this.player.setOnPreparedListener(this);
	    this.player.setOnErrorListener(this);
	    this.player.setOnInfoListener(this);
	    this.player.setOnSeekCompleteListener(this);
	    this.player.setOnBufferingUpdateListener(this);
        // The state, URL and options are stored before the data source is set, so a failure below
        // still leaves them for a later reload.
        this.state = PlaybackState.Preparing;
		this.sourceUrl = url;
		this.playOptions = playOptions;

        // rtsp and http(s) URLs are passed straight to the player; anything else is treated as a
        // local file name. A null url throws NullPointerException here.
        if (url.startsWith("rtsp://")) 
        {
            this.player.setDataSource(url);
        }
        else if (url.startsWith("http://") || url.startsWith("https://")) 
        {
            this.player.setDataSource(url);
        }
        else
        {
            setFileDataSource(url);
        }

        // Each new source gets the stored channel gains, 1f each by default.
        this.player.setVolume(this.leftVolume, this.rightVolume);

        // prepare() runs synchronously, so onPrepared may fire before this method returns; seeking
        // is set before that callback, and only when onPrepared will issue a seek.
        this.seeking = (playOptions != null) && (playOptions.startPosition > 0);
        // Blocks until preparation finishes or throws IOException or IllegalStateException to the
        // caller.
        this.player.prepare();
    }

    public int getMaxVolume()
    {
    	try
    	{
	        // The volume methods work on the system music stream, not on the player, and return 0
	        // on any failure.
	        final AudioManager audioManager = getAm();
	        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return 0;
    }

    public int getVolume()
    {
    	try
    	{
	    	final AudioManager audioManager = getAm();
	    	return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return 0;

    }

    public void setVolume(int value)
    {
    	try
    	{
	    	final AudioManager audioManager = getAm();
	    	// Flags 0 changes the stream volume without showing the system volume UI.
	    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    public int getVideoWidthActual()
    {
    	int width = 0;
    	try
    	{
    		// Returns 0 when there is no player or the player throws; getVideoHeightActual works
    		// the same way.
    		if ( (player != null) )
    		{
    			width = player.getVideoWidth();
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return width;    	
    }   

    public int getVideoHeightActual()
    {
    	int height = 0;
    	try
    	{
    		if ( (player != null) )
    		{
    			height = player.getVideoHeight();
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return height;
    }

    /**
     * Per-channel gains are applied only in prepareSource, so changing them has no effect until
     * the next source is prepared.
     */
    public float leftVolume = 1f;
    public float rightVolume = 1f;

    public AudioManager audioManager = null;

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) 
    {
        // The state is still Preparing here, so getDuration reads the player's value.
        this.duration = getDuration();
        
        if (playOptions != null)
        {
	        try 
	    	{
		        if (playOptions.startPosition > 0)
		        {
		        	// prepareSource set seeking for this case, so getCurrentPosition holds its
		        	// cached value until onSeekComplete.
		        	this.player.seekTo(playOptions.startPosition);
		        }	
	    	} 
	    	catch (Exception e) { e.printStackTrace(); }
        }
        
    	// Only a callback from the current player changes the state.
    	if (mediaPlayer.equals(this.player)) 
	    {
		    this.state = PlaybackState.Playing;
		    try { resizeToVideo(); } catch (Exception e) { e.printStackTrace();  }
		    
		    if (playWhenReady)
            {
		    	// play clears playWhenReady before starting, so the later onSeekComplete does not
		    	// start playback a second time.
		    	play(null);
            }
        }
    }
    
    @Override
    public void onMeasure(int w, int h)
    {
    	super.onMeasure(w, h);
    }
    
    public AudioManager getAm() 
    {
        // Created on first use from the view's context and cached after that.
        if (audioManager == null)
        {
            audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }
    
    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
    {
		if (player != null )
		{
			try
			{
				player.setDisplay(holder);
			}
			catch (Exception e)
			{
                Context context = this.context;
				// A failure to attach the display is shown to the user instead of being thrown.
				Messages.showError(context, context.getString(LibStrings.couldNotSetDisplay) );
			}
		}

		Handler uiHandler = new Handler(Looper.getMainLooper());
		// Posts SurfaceChangedTask to the main thread 100 ms later, even when there is no player.
		uiHandler.postDelayed(new SurfaceChangedTask(this), 100);
	}

    public void resizeToVideo() 
    {
    	
    	if (this.player == null)
    	{
    		return;
    	}

    	// Requires the view's context to be an Activity and its parent to be a RelativeLayout;
    	// otherwise the casts throw ClassCastException.
    	final Activity activity = (Activity) this.getContext();
        
        final RelativeLayout parent = (RelativeLayout) this.getParent();
        int uiOptions = this.getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;

        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        
        if (parentHeight == 0)
        {
        	// parent not measured yet
        	return;
        	
        }

        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        float videoProportion = (float) videoWidth / (float) videoHeight;
        float parentProportion = (float)  parentWidth / (float) parentHeight;
        
        // Example: a 1080x1920 parent (0.5625) is narrower than a 1920x1080 video (about 1.778),
        // so the width is 1080 and the height is 1080 / 1.778, or 607. A 1920x1080 parent with a
        // 640x480 video (1.333) takes the else branch: height 1080, width 1440.
        if (parentProportion < videoProportion)
        {
            layoutParams.width = parentWidth;
            layoutParams.height = (int) (layoutParams.width / videoProportion);
        }
        else if (parentProportion >= videoProportion) 
        {
            layoutParams.height = parentHeight;
            layoutParams.width = (int) (layoutParams.height * videoProportion);
        } 

        // keep the view one pixel smaller than its parent
    	if (layoutParams.width >= parentWidth)
    	{
    		layoutParams.width = parentWidth - 1;
    	}        	
        if (layoutParams.height >= parentHeight)
        {
            layoutParams.height = parentHeight - 1;
        }

		this.setLayoutParams(layoutParams);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) 
    {
        if (player != null )
        {
            // Unlike surfaceChanged, a failure here is not caught. The view is resized once the
            // surface exists.
            player.setDisplay(holder);
        }

        resizeToVideo();
    }
	
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
        // Detaches the display so the player stops drawing to the destroyed surface; errors are
        // ignored.
        if (player != null )
        {
        	try
        	{
	            player.setDisplay(null);
        	}
        	catch (Exception e)
        	{
        	}
        }
    }
}
