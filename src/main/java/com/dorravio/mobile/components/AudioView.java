/*
 * Records voice audio into one file path and plays it back, inside an inflated layout with record,
 * discard and play buttons and two time labels. The button handlers built in init read the
 * mRecording and mPlaying flags to choose between start, stop, play, stopPlay and deleteAudio, and
 * ask for confirmation before a non-empty file is overwritten or deleted. start and play each
 * begin a DurationTicker chain that rewrites the elapsed label once a second until both flags are
 * false. stop then copies that elapsed text into the total label. The output path and maximum
 * duration are read when recording starts, so the three-argument constructor or the setters must
 * supply them first.
 */
package com.dorravio.mobile.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorravio.mobile.R;
import com.dorravio.mobile.util.UtilHelper;

import java.io.File;
import java.util.Date;

public class AudioView extends LinearLayout {

    private LinearLayout audioBody;
    private ImageButton stopBtn;
    private ImageButton playBtn;
    /**
     * Path shared by the recorder, the player and the button handlers. Each handler builds a new
     * File from it on every press, so a path passed to setOutputFile takes effect on the next
     * press.
     */
    private String outputFile = null;
    private Context context;
    private MediaRecorder myRecorder;
    private MediaPlayer myPlayer;
    private ImageButton startBtn;

    /**
     * mDuration shows the running time of the current recording or playback. mTotal shows " / "
     * plus the length of the last recording and is hidden while recording.
     */
    TextView mDuration,mTotal;
    /**
     * The button handlers check these flags before acting: recording starts only when both are
     * false, and playback only when mRecording is false. DurationTicker stops rescheduling itself
     * once both are false.
     */
    private boolean mRecording;
    private boolean mPlaying;
    private long mTickStart;
    Runnable mTickUpdate;
    /**
     * Passed to MediaRecorder.setMaxDuration, which counts milliseconds, so 60000 caps a take at
     * one minute. It stays null unless the three-argument constructor or setDuration sets it.
     */
    private Integer duration;

    public void start(){

        // Any earlier recording at the path is removed before a new one is made; a failed delete
        // only prints false.
        try {
            File myFile = new File(outputFile);
            if(myFile.exists()){
                boolean success = myFile.delete();
                System.out.println(success);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            // MediaRecorder needs this order: audio source, then output format, then encoder,
            // output file and limit, then prepare, then start. Any other order throws
            // IllegalStateException, which the catch below handles.
            myRecorder = new MediaRecorder();
            myRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            myRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            myRecorder.setOutputFile(outputFile);
            myRecorder.setMaxDuration(duration);
            // The flag is set before prepare, so if prepare or start throws, the catch's call to
            // stop clears it again and restores the record button.
            mRecording=true;
            mTotal.setVisibility(INVISIBLE);
            myRecorder.prepare();
            myRecorder.start();
            // When the recorder hits its duration or file-size limit, the take ends through the
            // same stop the button uses, so the total label is still filled in.
            myRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stop();
                    }
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        stop();
                        Toast.makeText(context, "Maximum File Size Reached", Toast.LENGTH_LONG).show();
                    }
                }
            });
            startBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_gallery_play_sound));
            mTotal.setText(" / 0:00:00");
            StartDurationTrack();


        }catch (Exception e){
            e.printStackTrace();
            // Whatever the recorder already wrote to the path is removed, so the play and discard
            // buttons treat the take as absent.
            try {
                File myFile = new File(outputFile);
                if(myFile.exists()){
                    boolean success = myFile.delete();
                    System.out.println(success);
                }

            }catch (Exception e1){
                e1.printStackTrace();
            }
            Toast.makeText(context, "Unable To Capture Audio", Toast.LENGTH_LONG).show();
            stop();
        }
    }

    /**
     * Ends a recording and moves the elapsed time into the total label. The flag and button are
     * reset before the recorder calls, because those calls can throw. MediaRecorder.stop throws
     * when no data was captured, and an idle null recorder throws NullPointerException. Both are
     * RuntimeExceptions and are caught; a recorder that fails to stop is still reset and released.
     */
    public void stop(){

        try {
            mRecording=false;
            startBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_sndrec_rec));
            try {
                myRecorder.stop();
            } finally {
                myRecorder.reset();
                myRecorder.release();
                myRecorder = null;
            }
            // This is the text the ticker last wrote, so it lags real time by under a second.
            // Stopping 12.7 s in gives " 0:00:12". Stopping before the first tick gives the
            // "0:00:00" set by StartDurationTrack.
            String elapsed = mDuration.getText().toString();
            mTotal.setVisibility(VISIBLE);
            mTotal.setText(" / "+elapsed);
            mDuration.setText("0:00:00");

        }catch (IllegalStateException e){
            e.printStackTrace();
        }catch (RuntimeException e){
            e.printStackTrace();
        }

    }
    public AudioView(Context context) {
        super(context);
        this.context=context;
        init();
    }
    public AudioView(Context context,int duration, String mPath){
        super(context);
        this.context=context;
        this.duration = duration;
        this.outputFile = mPath;
        init();
    }
    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init();
    }

    public AudioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        init();
    }
    /**
     * Ends any recording or playback first so the file is no longer in use, then deletes it and
     * hides the total label. stop and stopPlay catch their own errors, so both run even when only
     * one was active.
     */
    public void deleteAudio(){

        if(mPlaying || mRecording) {
            try{
                stop();
            }catch (Exception e){

            }
            try {
                stopPlay();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        try {
            File myFile = new File(outputFile);
            if(myFile.exists()){
                boolean success = myFile.delete();
                System.out.println(success);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        mTotal.setVisibility(INVISIBLE);
        mTotal.setText(" / 0:00:00");
    }

    /**
     * Plays outputFile from the start with a new MediaPlayer; setDataSource, prepare and start
     * must run in that order. mPlaying is set first so the ticker started at the end keeps
     * running. The completion listener ends playback through stopPlay, whose cleared flag also
     * halts the ticker on its next run.
     */
    public void play(){
        try {
            mPlaying = true;
            myPlayer = new MediaPlayer();
            myPlayer.setDataSource(outputFile);
            myPlayer.prepare();
            myPlayer.start();
            playBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_gallery_play_video));

            myPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlay();
                }
            });
            StartDurationTrack();
        }catch (Exception e){
            e.printStackTrace();
            // A file that can't be played leaves nothing playing, so the player is let go.
            mPlaying = false;
            myPlayer.release();
            myPlayer = null;
        }
        }


    /**
     * The flag is cleared before the null check, so the ticker stops and the play handler returns
     * to idle even when no player exists.
     */
    public void stopPlay(){
        try {
            mPlaying =false;
            if(null != myPlayer) {
                myPlayer.stop();
                myPlayer.release();
                myPlayer = null;
                mPlaying = false;
                playBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_sndrec_play));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Stores the start time and shows 0:00:00 at once. The first tick comes one second later, and
     * each DurationTicker run posts the next.
     */
    private void StartDurationTrack() {
        mTickStart = new Date().getTime();
        mDuration.setVisibility(VISIBLE);
        mDuration.postDelayed(mTickUpdate, 1000);
        mDuration.setText("0:00:00");
    }



    /**
     * Turns the whole seconds since mTickStart into hours:minutes:seconds, with hours space-padded
     * to width two. For example, 3725 s is 1 h, 2 min, 5 s, shown as " 1:02:05". Hours are not
     * wrapped, so 360000 s shows "100:00:00".
     */
    class DurationTicker implements Runnable {
        public void run() {
            if (!mRecording && !mPlaying) {
                // nothing is recording or playing any more
                mDuration.setText("0:00:00");
                return;
            }
            long time = new Date().getTime();

            long duration = (time - mTickStart)/1000;
            int seconds = (int) (duration % 60);
            int minutes = (int) ((duration / 60) % 60);
            int hours = (int) (duration / 3600);


            mDuration.setText(String.format("%2d:%02d:%02d", hours, minutes, seconds));
            mDuration.postDelayed(mTickUpdate, 1000);
        }
    }
    private void StartDurationTrack(String mOutputFile) {
        mTickStart = new Date().getTime();
        mDuration.setVisibility(VISIBLE);
        mDuration.postDelayed(mTickUpdate, 1000);
        mDuration.setText("0:00:00");
    }

    /**
     * Runs from every constructor. It inflates audio_layout into this view, looks up its labels
     * and buttons by id and wires the three buttons, so the setters can use these fields straight
     * away.
     */
    public void init() {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.audio_layout, this, true);
        mTickUpdate   = new DurationTicker();
        mRecording = false;
        mPlaying = false;
        mDuration = (TextView) findViewById(R.id.duration);
        mTotal = (TextView) findViewById(R.id.dura);

        audioBody = (LinearLayout) findViewById(R.id.audio_body);

        startBtn = (ImageButton) findViewById(R.id.start);
        startBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While idle, a press records, asking first if a non-empty file would be
                // overwritten. While playing, it refuses with a toast. While recording, the final
                // else stops, so one button toggles recording.
                if(!mRecording && ! mPlaying) {
                    File fileOutput = new File(outputFile);
                    if(fileOutput.exists() && fileOutput.length() > 0) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                        // set title
                        alertDialogBuilder.setTitle("Overwrite Recording?");
                        alertDialogBuilder.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_caution));

                        // set dialog message
                        alertDialogBuilder
                                .setMessage("The Audio Collected Will Be Lost. Do You Wish To Continue?")
                                .setNegativeButton("No", null)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        start();
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();

                        // show it
                        alertDialog.show();
                    } else {
                        start();
                    }
                } else if(!mRecording && mPlaying){
                    Toast.makeText(context, "Cannot Record When Playing Audio", Toast.LENGTH_LONG).show();

                }else{
                    stop();
                }
            }
        });

        stopBtn = (ImageButton) findViewById(R.id.stop);
        stopBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks before discarding only when the file has content. A missing or empty file
                // goes straight to deleteAudio.
                File fileOutput = new File(outputFile);
                if(fileOutput.exists() && fileOutput.length() > 0) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                    // set title
                    alertDialogBuilder.setTitle("Discard Recording?");
                    alertDialogBuilder.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_caution));

                    // set dialog message
                    alertDialogBuilder
                            .setMessage("The Audio Collected Will Be Lost. Do You Wish To Continue?")
                            .setNegativeButton("No", null)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    deleteAudio();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                } else {
                    deleteAudio();
                }
            }
        });

        playBtn = (ImageButton) findViewById(R.id.play);
        playBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                File fileOutput = new File(outputFile);
                // When idle with a non-empty file, this plays it. While recording it warns. With
                // no file or an empty one it reports nothing recorded. While playing, a press stops playback.
                if (!mPlaying && !mRecording && (fileOutput.length() > 0  && fileOutput.exists())) {
                    play();

                } else if (!mPlaying && mRecording) {
                    Toast.makeText(context, "Cannot Play Audio While Recording", Toast.LENGTH_LONG).show();
                }  else if (!mPlaying && (fileOutput.length() == 0  || !fileOutput.exists())) {
                    Toast.makeText(context, "No Recording Collected", Toast.LENGTH_LONG).show();
                }else{
                    stopPlay();
                }
            }
        });
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }
    public String getOutputFile() {
        return outputFile;
    }

    /**
     * Shows the total label with the text UtilHelper.fixDuration builds from the new path.
     */
    public void setOutputFile(final String outputFile) {
        this.outputFile = outputFile;
        mTotal.setText(UtilHelper.fixDuration(outputFile));
        mTotal.setVisibility(VISIBLE);
    }

    /**
     * Unboxes the stored Integer, so it throws NullPointerException if no duration was ever set.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Takes a color resource id, not an ARGB value. The id is resolved through
     * ContextCompat.getColor and paints only audio_body, not this layout.
     */
    @Override
    public void setBackgroundColor(int color) {
        audioBody.setBackgroundColor(ContextCompat.getColor(context,color));
    }

    /**
     * Disables all three buttons and swaps the body background. It does not end a recording or
     * playback already running.
     */
    public void disableView() {
        startBtn.setEnabled(false);
        playBtn.setEnabled(false);
        stopBtn.setEnabled(false);
        audioBody.setBackground(ContextCompat.getDrawable(context,R.drawable.buttonselect));
    }

    /**
     * Stops recording and then playback. Each call catches its own failure, so it can be made with
     * nothing active; stop then just prints a caught exception.
     */
    public void stopAllPlayers() {
        stop();
        stopPlay();
    }
}
