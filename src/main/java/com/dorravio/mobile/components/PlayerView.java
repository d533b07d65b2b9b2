/*
 * Plays one audio file inside a compound view that has a play button, a stop button, a seek bar
 * and a time label. Pressing play calls play, which builds a MediaPlayer from the stored Uri and
 * sizes the seek bar to the clip length in milliseconds. It then starts a background thread that
 * moves the seek bar every 300 ms and an updater that rewrites the label with the remaining time
 * every second. Completion, the stop button and a failure inside play all lead to stopPlay, which
 * releases the player and returns the seek bar, label and button to their idle state. The
 * mediaPlayer field is shared state: the thread, the updater and seekChange each stop acting once
 * it is null.
 */
package com.dorravio.mobile.components;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorravio.mobile.R;
import com.dorravio.mobile.util.UtilHelper;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class PlayerView extends LinearLayout{
	/**
	 * Formatted clip length taken from setUri; stopPlay puts the label back to this text, and
	 * hides the label when it is null.
	 */
	private String time;
	private MediaPlayer mediaPlayer;
	private String outputFile = null;
	private SeekBar seekBar;
	private TextView duration;
	private ImageButton playBtn = null;
	private ImageButton stopBtn;
	/**
	 * Kept so stopPlay can remove the pending updater callbacks from both the seek bar and the
	 * label.
	 */
	private Runnable durationHandler = null;
	private int durationTime = 0;
	/**
	 * Set just before play runs and cleared by stopPlay; the stop button acts only while it is
	 * true.
	 */
	private boolean isPlaying;
	private Uri uri;
	private LinearLayout playerBody;
	private Thread soundThread;
	private Context context;

	public PlayerView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public PlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * Sets only the path; uri stays unset until setUri runs, and play builds its player from uri.
	 */
	public  PlayerView(Context context, String outputFile){
		super(context);
		this.context = context;
		this.outputFile = outputFile;
		init();
	}
	
	public void play(){
		try{
			// The thread is created here but started only after mediaPlayer exists, because its
			// run reads mediaPlayer.getDuration straight away.
			soundThread = new Thread( 
				new Runnable() {			
	
					@Override
					public void run() {
						 int currentPosition= 0;
						 int total =  mediaPlayer.getDuration();
						 // Polls the position until it reaches the clip length; stopPlay nulls
						 // mediaPlayer, which ends the loop at the next check.
						 while (mediaPlayer!=null && currentPosition<total) {
							try {
							    Thread.sleep(300);
							    // The player can be released during the sleep, so the position is
							    // read only if the player still exists.
							    if(mediaPlayer != null)
							    	currentPosition=mediaPlayer.getCurrentPosition();
							   } catch (Exception e) {
								   e.printStackTrace();
								   return;
							}
						seekBar.setProgress(currentPosition);
						}
					}});
			
			duration.setVisibility(View.VISIBLE);
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				seekChange(seekBar,progress,fromUser);	
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}});
						  		
			mediaPlayer = MediaPlayer.create(context, uri); 
			
			// Returning false lets touches reach the seek bar so the user can drag it while
			// playing; the idle listeners return true, which consumes touches and blocks seeking.
			seekBar.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
				
				}
		});
			playBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_gallery_play_video));
			
			// The length in milliseconds is also the seek bar max, so progress maps straight to
			// seekTo positions; a 95000 ms clip gives max 95000.
			durationTime = mediaPlayer.getDuration();
			seekBar.setMax(durationTime);
			
			soundThread.start();
			int seconds = durationTime/1000;
			int durationv = seconds%60;
			Log.d("playerview", "testing "+durationv);
			
			// The label starts at the full length, so 95000 ms shows 00:01:35 before the first
			// countdown tick.
			duration.setText(getTimeString(durationTime));
			mediaPlayer.start();
			
			// The first update runs one second after playback starts, and after that the updater
			// reposts itself.
			durationHandler = new updater(seekBar, duration, durationTime);
			seekBar.postDelayed(
					durationHandler, 1000);
			
			mediaPlayer.setOnCompletionListener(	new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						
						// Touches are blocked again before stopPlay resets the bar, so the
						// finished clip cannot be dragged.
						seekBar.setOnTouchListener(new OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								return true;
								
								}
						});
						stopPlay();
					}
				});
		}catch(Exception e){
			// Undone whether or not create returned a player, so the view is idle again and
			// play can be pressed once more; stopPlay skips the release when there is none.
			seekBar.setProgress(0);
			seekBar.setMax(0);
			seekBar.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
				
				}
			});
			
			stopPlay();
		}
	}
	
	/**
	 * Runs with or without a player: the release is skipped when mediaPlayer is null, while the
	 * button, seek bar and label are reset either way.
	 */
	public void stopPlay(){
	    	
    	
    	isPlaying = false;
    	
    	
    	
    	playBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_sndrec_play));
    	try{
	    	// The stop, reset and release steps run first, then the field is nulled so that the
	    	// thread, the updater and the play button all see that no player exists.
	    	if(mediaPlayer != null){
	    		mediaPlayer.stop();
	            mediaPlayer.reset();
	            mediaPlayer.release();
	            mediaPlayer = null;
	    	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	try{
    		soundThread = null;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	seekBar.setProgress(0);
    	seekBar.setMax(0);
    	
        // After setUri the label returns to the clip length; with no length known it is hidden
        // again.
        if(time != null)
            duration.setText(time);
        else
        	duration.setVisibility(INVISIBLE);
    
        // The pending countdown is cancelled, so a play right after this starts the only one.
        seekBar.removeCallbacks(durationHandler);
        duration.removeCallbacks(durationHandler);
        durationHandler = null;
		seekBar.postDelayed(
				durationHandler, 0);
        
      
    }
	
	/**
	 * Inflates the layout and finds the child views, then starts idle: hidden label, and a seek
	 * bar of max 0 whose touches are consumed.
	 */
	public void init() {
	    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
	      Context.LAYOUT_INFLATER_SERVICE);
	    layoutInflater.inflate(R.layout.player_layout, this);
	    
	    isPlaying = false;
	    
	    
	    duration = (TextView) findViewById(R.id.duration);
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
	    playBtn = (ImageButton) findViewById(R.id.play);
	    stopBtn = (ImageButton) findViewById(R.id.stop);
	    playerBody = (LinearLayout) findViewById(R.id.audio_player);
	    
	    
	    	
	    duration.setVisibility(INVISIBLE);
	    
	   
	    seekBar.setOnTouchListener(new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
			
			}
	});
	    seekBar.setMax(0);
	   
	    stopBtn.setOnClickListener(new OnClickListener() {
	        @Override 
	        public void onClick(View v) {
	        	
	        	// A press does nothing unless a player exists and isPlaying is set.
	        	if(mediaPlayer != null){
		        	if(isPlaying){
		        		isPlaying = false;
		        		
		        		seekBar.setOnTouchListener(new OnTouchListener() {
		    				
		    				@Override
		    				public boolean onTouch(View v, MotionEvent event) {
		    					return true;
		    					}
		    			});
		        		
			        	playBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_sndrec_play));
			        	stopPlay();
		        	}
	        	}
	        }
	      });
	    
	    playBtn.setOnClickListener(new OnClickListener() {

	        @Override
	        public void onClick(View v) {
	        	File f = new File(outputFile); 
	        	// Play starts only from the idle state; a press while a player exists shows a
	        	// toast instead of creating a second player.
	        	if(mediaPlayer == null && !isPlaying){
	        		isPlaying= true;
	        		play();
	        	}else{
	        		durationHandler = null;	        		
	        		Toast.makeText(context, "Audio Already Playing", Toast.LENGTH_LONG).show();
	        	}
	        	
	        }
	   });
	}
	
	@Override
	protected void onFinishInflate() {
	  super.onFinishInflate();
	}
	
	@Override
	public void setBackgroundColor(int color) {
	  // The argument is a color resource id, resolved through ContextCompat and applied to the
	  // inner body rather than to this view.
	  playerBody.setBackgroundColor(ContextCompat.getColor(context, color));
	}
	
	/**
	 * Only user drags move playback; progress set by the polling thread or by stopPlay arrives
	 * with fromUser false and is ignored here.
	 */
	private void seekChange(SeekBar seekBar, int progress, boolean fromUser){
		if(mediaPlayer != null){
			if(fromUser){
				mediaPlayer.seekTo(progress);
				seekBar.setProgress(progress);
			}
		}
	}
	
	/**
	 * Shows the time left, durationTime minus the current position, as hh:mm:ss and reposts itself
	 * on the label every second until mediaPlayer is null. For example, at a 95000 ms total and
	 * position 30000, 65000 ms remain, which shows as 00:01:05.
	 */
	public class updater implements Runnable {

		SeekBar seekBar;
		TextView duration;
		int durationTime;
		
		updater(SeekBar seekbarv, TextView durationv, int durationTimev){
			seekBar = seekbarv;
			duration = durationv;
			durationTime = durationTimev;
		}
		
		@Override
		public void run() {
			if(mediaPlayer != null){
				
				double newDuration = durationTime-mediaPlayer.getCurrentPosition();
		        duration.setText(String.format("%02d:%02d:%02d", 
		            TimeUnit.MILLISECONDS.toHours((long) newDuration),
		            TimeUnit.MILLISECONDS.toMinutes((long) newDuration)
		            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) newDuration)),
		            TimeUnit.MILLISECONDS.toSeconds((long) newDuration) 
		            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) newDuration))
		        ));
			
				this.duration.postDelayed(updater.this, 1000);
			}
		}
	}
	
	/**
	 * Splits milliseconds into whole hours, minutes within the hour and seconds within the minute,
	 * each padded to two digits. For example, 3725000 ms is 3725 s, which gives hours 1, minutes
	 * 62 % 60 = 2 and seconds 3725 - 3720 = 5, shown as 01:02:05. Fractions of a second are
	 * dropped by integer division.
	 */
	public static String getTimeString(long millis) {
	    StringBuilder buf = new StringBuilder();

	    int hours = (int)( (millis/1000) / 3600 );
	    
	    // whole minutes, then the seconds left over
	    double dbMin = (millis/1000)/60;
	    int seconds = (int) Math.floor((millis/1000)-(60*((int) Math.floor(dbMin))));
	    int minutes = ((int) Math.floor(dbMin)) % 60;

	    buf
	        .append(String.format("%02d", hours))
	        .append(":")
	        .append(String.format("%02d", minutes))
	        .append(":")
	        .append(String.format("%02d", seconds));

	    return buf.toString();
	}
	
	public String getUri() {
		return outputFile;
	}

	/**
	 * Stores the path, builds the file Uri that play uses, and shows the length that
	 * UtilHelper.fixDuration gives; stopPlay later restores the label to this text.
	 */
	public void setUri(String path) {
		
		this.outputFile = path;
		this.uri = Uri.fromFile(new File(outputFile));
		time = UtilHelper.fixDuration(path);
		duration.setText(time);
		duration.setVisibility(VISIBLE);
		
	}

 }
