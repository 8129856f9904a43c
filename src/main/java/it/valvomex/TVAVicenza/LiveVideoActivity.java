/*
 * Plays the live stream full screen. onCreate shows a blocking buffering dialog and downloads
 * stream info through TDDataParser.loadAsync. On success the "link_flusso" value goes to
 * useNative, which adds a VideoView to the layout and starts it. The dialog closes once the player
 * is prepared or reports a video size. A failed download or a player error shows an alert whose
 * button finishes the activity, and onStop finishes it too, so the screen never stays alive in the
 * background.
 */
package it.valvomex.TVAVicenza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import it.valvomex.tlib.core.TCInstallation;
import it.valvomex.tlib.core.TCUtils;
import it.valvomex.tlib.data.TDDataParser;

import java.net.MalformedURLException;

public class LiveVideoActivity extends Activity  {
    private static final String TAG = LiveVideoActivity.class.getSimpleName();
    private VideoView mVideoViewNative;
    private ProgressDialog progress;

    public TDDataParser flussoDataDataSource;

    /**
     * Set from the "link_flusso" field of the downloaded data just before playback starts.
     */
    public String liveUrl;
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature is requested before setContentView, as Android requires for
        // requestFeature.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        
        setContentView(R.layout.live_layout);
        
        // The dialog cannot be cancelled with back, so "Annulla" is the only way to leave while
        // waiting; it finishes the activity.
        progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setTitle("Attendere");
        progress.setMessage("Buffering...");
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_POSITIVE, "Annulla", new DialogInterface.OnClickListener() {
        	
      	  @Override
      	  public void onClick(DialogInterface dialog, int which) {
      		  finish();      		  
      	  }
        });
        progress.show();
       
        Log.d("***url",TCUtils.encodeWhitespaces(TVAVicenzaApp.TVA_LINK_FLUSSO + "?model=" + Build.MODEL + "&api_level=" + Build.VERSION.SDK_INT));
        try {
        	// Device model and API level go into the query string before
        	// TCUtils.encodeWhitespaces, e.g. model "SM A505" on SDK 30 gives "?model=SM
        	// A505&api_level=30".
        	TDDataParser.loadAsync(TCUtils.encodeWhitespaces(TVAVicenzaApp.TVA_LINK_FLUSSO + "?model=" + Build.MODEL + "&api_level=" + Build.VERSION.SDK_INT), "9645d134d7a55c94f23ad33a3dc5b2", this, new TDDataParser.OnDataReceivedListener() {
        		private boolean usePlugin;
        		
				@Override
				public void receivedData(TDDataParser data) {
					// The comparison ignores case, so "TRUE" or "True" also count as true, and any
					// other value gives false.
					usePlugin = "true".equals(data.getSimpleDataContent("use_plugin").toLowerCase());
					liveUrl = data.getSimpleDataContent("link_flusso");
					useNative(liveUrl);
				}
				
				@Override
				public void errorDownloading() {
					// A screen already closed, from "Annulla", shows no error.
					if (isFinishing() || isDestroyed())
						return;
		            AlertDialog.Builder alert = new AlertDialog.Builder(LiveVideoActivity.this);
		            alert.create();
		            alert.setCancelable(true);
		            alert.setTitle("Errore");
		            alert.setMessage("Non è stato possibile trovare i dati. Assicurarsi di essere connessi ad internet.");
		            alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
		            	
		          	  @Override
		          	  public void onClick(DialogInterface dialog, int which) {
		          		  finish();      		  
		          	  }
		            });
		            alert.show();
		            
				}
			});
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
        
        // Runs right after the download starts, so the "live" visit is counted whether or not the
        // stream info arrives.
        TVAVicenzaApp.submitStatistics(this, "live");
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	// Finishing here means leaving the screen ends playback, and the user must reopen it from
    	// the main screen.
    	finish();
    }
    
    private void useNative(String streamUrl) {
        // Init native player
        mVideoViewNative = new VideoView(this);
        // The player is built in code and fills the contentView FrameLayout, centred.
        mVideoViewNative.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        FrameLayout contentLayout = (FrameLayout) findViewById(R.id.contentView);
        contentLayout.addView(mVideoViewNative);
        
        mVideoViewNative.setVideoPath(streamUrl);
        mVideoViewNative.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The first reported video size also closes the buffering dialog; the isShowing
				// check makes repeat calls harmless.
				mp.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
					
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				        if (progress != null && progress.isShowing())
				        	progress.dismiss();						
					}
				});
				// Whichever branch below runs, the dialog is closed here once playback starts.
				mp.start();
				if(TCInstallation.compareVersion(Build.VERSION_CODES.HONEYCOMB) < 0 && progress != null && progress.isShowing())
					progress.dismiss();
		        if (progress != null && progress.isShowing())
		        	progress.dismiss();
			}
		});
        mVideoViewNative.setOnErrorListener(new OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own and the alert below is the only message.
				mp.stop();
				AlertDialog.Builder alert = new AlertDialog.Builder(LiveVideoActivity.this);
	            alert.setCancelable(true);
	            alert.setTitle("Errore");
	            alert.setMessage("Problemi di connessione.");
	            alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
	            	
	          	  @Override
	          	  public void onClick(DialogInterface dialog, int which) {
	          		  finish();      		  
	          	  }
	            });
	            alert.show();
				return true;
			}
		});
        mVideoViewNative.setMediaController(new MediaController(this));
        mVideoViewNative.requestFocus();
        // Starting before preparation only asks VideoView to play; actual playback begins once
        // onPrepared calls mp.start().
        mVideoViewNative.start();
    }
    
}
