/*
 * Wraps the Android MediaPlayer to stream one audio URL at a time, and reads battery level and
 * charging state. PlayAudio releases any earlier player, builds a new one with this object as
 * every listener and prepares it asynchronously; onPrepared then starts playback, and onCompletion
 * releases the player and clears it. onError records codes and a readable message in static
 * fields, which PlayerErrorMsg and the code getters report later. The player and the error state
 * are static, so every instance shares them. Pause, resume, stop and the duration queries act on
 * whichever player is current, and do nothing or return 0 when there is none.
 */
package com.pridetra.audiokit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD) 
public class PhAudioKit implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {
	private static String LOGTAG    = "PhAudioKit";
	private Context context;
	/**
	 * Non-null from a successful PlayAudio setup until completion (including completion after an
	 * error) or StopAndCleanAudio.
	 */
	public  static MediaPlayer curMediaPlayer = null;
	/**
	 * Cleared at the start of each PlayAudio, so it describes only the latest attempt.
	 */
	public  static String mediaPlayerErrorMsg = null;
	/**
	 * Unlike the message, these codes are not reset by PlayAudio and keep the values of the last
	 * error.
	 */
	public  static int mediaPlayerErrorMainCode = 0;
	public  static int mediaPlayerErrorSubCode = 0;
	
    public PhAudioKit(Context context) {
        this.context = context;
    }
    
	public float GetBatteryPct() {
		// Using battery API
		Log.i(LOGTAG, "Android: GetBatteryPct");
		
		Intent batteryStatus = GetBatteryStatusIntent();
		
	    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

	    // Gives a fraction, not a percent: a level of 45 on a scale of 100 gives 0.45.
	    float batteryPct = level / (float)scale;
	    
	    return batteryPct;
	}

	/**
	 * Returns true even when setup throws; callers learn of a failure through PlayerErrorMsg.
	 */
	public boolean PlayAudio(String mediaUrl) {
		Log.i(LOGTAG, "Android: PlayAudioStream");
		mediaPlayerErrorMsg = null;
		MediaPlayer mediaPlayer = null;
		
		try {
			// Stops and releases any previous player first, so only one stream plays at a time.
			if (curMediaPlayer != null) {
	            curMediaPlayer.stop(); 
	            curMediaPlayer.release();
	            curMediaPlayer = null;
	        }
			
			mediaPlayer = new MediaPlayer(); // initialize it here
	        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        mediaPlayer.setDataSource(mediaUrl);
	        mediaPlayer.setOnPreparedListener(this);
	        mediaPlayer.setOnCompletionListener(this);
	        mediaPlayer.setOnErrorListener(this); 
	        mediaPlayer.setOnInfoListener(this); 
	        // Returns at once; playback starts later in onPrepared, and preparation failures
	        // arrive through onError.
	        mediaPlayer.prepareAsync();

	        // Assigned only after every setup call succeeds, so after an exception curMediaPlayer
	        // stays null and PlayerErrorMsg reports the stored message.
	        curMediaPlayer = mediaPlayer;
		} catch (Exception e) {
			// Frees a partly configured player that never became current.
			if (mediaPlayer != null)
				mediaPlayer.release();
			mediaPlayerErrorMsg = "Failed to start";
			Log.i(LOGTAG, "MediaPlayer onException"+mediaPlayerErrorMsg);
		}

		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Log.i(LOGTAG, "MediaPlayer onPrepared");
		mediaPlayer.start();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i(LOGTAG, "MediaPlayer onInfo"+PlaybackMsgString(what)+" : "+PlaybackMsgString(extra));
		// Returning false marks the info as unhandled; it is only logged.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Log.i(LOGTAG, "MediaPlayer onCompletion()");
		
		// Nulling the shared reference afterwards lets the pause, resume and duration methods
		// treat playback as finished.
		mediaPlayer.stop(); 		
		mediaPlayer.release();	
		curMediaPlayer = null;	
	}

     /** Called when there has been an error streaming/playing result. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
    	mediaPlayerErrorMainCode = what;
    	mediaPlayerErrorSubCode = extra;
    	// The message stays until the next PlayAudio clears it, so it can still be read after
    	// onCompletion has released the player.
    	mediaPlayerErrorMsg = "Playback Error: "+PlaybackMsgString(what)+" : "+PlaybackMsgString(extra);
    	Log.i(LOGTAG, "MediaPlayer onError"+mediaPlayerErrorMsg);
        
        return false; //will trigger onCompletion
    }
    
    public int PlayerErrorMsgMainCode() {
    	return mediaPlayerErrorMainCode;
    }
    
    public static int PlayerErrorMsgSubCode() {
    	return mediaPlayerErrorSubCode;
    }

    /**
     * Turns MediaPlayer error and info codes into text; any code not listed, such as a
     * vendor-specific extra value, gives "Unknown".
     */
    public static String PlaybackMsgString(int infoCode) {
		String returnMsg;
		switch (infoCode) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED: returnMsg = "Media server died"; break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN: returnMsg = "Unspecified media player error."; break;
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: returnMsg = "The player just pushed the very first video frame for rendering."; break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING: returnMsg = "The video is too complex for the decoder: it can't decode frames fast enough"; break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT: returnMsg = "Some operation takes too long to complete, usually more than 3-5 seconds."; break;
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: returnMsg = "Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature."; break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED: returnMsg = "Bitstream is not conforming to the related coding standard or file spec"; break;
			case MediaPlayer.MEDIA_ERROR_IO: returnMsg = "File or network related operation errors"; break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START: returnMsg = "MediaPlayer is temporarily pausing playback internally in order to buffer more data."; break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END: returnMsg = "MediaPlayer is resuming playback after filling buffers"; break;
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING: returnMsg = "Bad interleaving means that a media has been improperly interleaved or not interleaved at all, e.g has all the video samples first then all the audio ones."; break;
		   	case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE: returnMsg = "The media cannot be seeked"; break;
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE: returnMsg = "A new set of metadata is available."; break;
           	case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE: returnMsg = "Subtitle track was not supported by the media framework."; break;
           	case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT: returnMsg = "Reading the subtitle track takes too long."; break;
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: returnMsg = "The video is streamed and its container is not valid for progressive playback i.e the video's index (e.g moov atom) is not at the start of the file."; break;
			case MediaPlayer.MEDIA_INFO_STARTED_AS_NEXT : returnMsg = "The player just started as the next player."; break;
			default : returnMsg = "Unknown"; break;
		}
  	   
    	return returnMsg;
    }

    public void PauseAudio() {
    	Log.i(LOGTAG, "PauseAudio");
    	if (curMediaPlayer != null)
    		curMediaPlayer.pause();   	
    }

    public void ResumeAudio() {
    	Log.i(LOGTAG, "ResumeAudio");
		if (curMediaPlayer != null)
			curMediaPlayer.start();	
    }
    
    public String PlayerErrorMsg() {
    	String returnMsg;
    	
    	// With no current player and no stored message, a generic failure text is returned; while
    	// a player exists the result may be null.
    	if (curMediaPlayer == null)
    		returnMsg = mediaPlayerErrorMsg == null ? "Unable to play media": mediaPlayerErrorMsg;
    	else
    		returnMsg = mediaPlayerErrorMsg;
    	
    	return returnMsg;
    }
    
    double PlayedDuration() {
    	// Converts milliseconds to seconds: a position of 90500 ms gives 90.5.
    	return curMediaPlayer == null ? 0: curMediaPlayer.getCurrentPosition()/1000.0;
    }
   
    double PendingDuration() {
    	// A duration of 180000 ms at position 90500 ms leaves (180000 - 90500) / 1000.0 = 89.5
    	// seconds.
    	return curMediaPlayer == null ? 0: (curMediaPlayer.getDuration()-curMediaPlayer.getCurrentPosition())/1000.0;
    }
    
    double TotalDuration() {
    	return curMediaPlayer == null ? 0: curMediaPlayer.getDuration()/1000.0;
    }
   
    void StopAndCleanAudio() {
    	Log.i(LOGTAG, "StopAndCleanAudio");
    	// Does nothing when no player is current, so repeated calls are harmless.
    	if (curMediaPlayer != null) {
    		curMediaPlayer.stop(); 		
			curMediaPlayer.release();	
			curMediaPlayer = null;	
    	}	
    }
    
    public boolean IsBatteryCharging() {
    	Intent batteryStatusIntent = GetBatteryStatusIntent();
    	int status = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    	// A full battery on the charger counts as charging.
    	boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    	return isCharging;
    }

    private Intent GetBatteryStatusIntent() {
    	IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    	// With a null receiver nothing is registered; the call only returns the last sticky
    	// battery broadcast.
    	Intent batteryStatus = context.registerReceiver(null, ifilter);
    	
    	return batteryStatus;
    }
}
