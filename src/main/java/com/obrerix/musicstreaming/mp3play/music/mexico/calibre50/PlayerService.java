/*
 * Runs audio playback for a list of tracks as a bound and started Android service, and shows a
 * foreground notification with transport buttons. onStartCommand takes the track list and start
 * index from the intent, builds the notification, then creates a MediaPlayer that prepares
 * asynchronously and starts itself. Next, previous, completion and notification clicks all pick a
 * new index, rebuild the URL, broadcast the choice and replace the player. The player, list, index
 * and duration are static, so activities read them directly, and bound clients reach the instance
 * through PlayerBinder.
 */
package com.obrerix.musicstreaming.mp3play.music.mexico.calibre50;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

/**
 * Registered as the completion listener of every MediaPlayer it creates, so the end of a track
 * drives the advance in onCompletion.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Shared with other classes and swapped for a fresh instance on every track change, so a
     * reference held elsewhere can point at a released player.
     */
    public static MediaPlayer mediaPlayer = null;
    public static String track_url_start;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    /**
     * Index into songArray; the next and previous wraps keep it within 0 to size minus one.
     */
    public static int currentSelected;
    public static String currentActivity;
    /**
     * Duration in milliseconds of the last prepared track; stays at the old value until the new
     * player finishes preparing.
     */
    public static int durt = 0;
    public static String trackID;
    public static final String INTENT_BASE_NAME = "com.obrerix.musicstreaming.mp3play.music.mexico.calibre50.PlayerService";
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    /**
     * These two actions are bare strings, unlike ACTION_PLAY_COMPLETED, so receivers must match
     * these exact values.
     */
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String ACTION_PLAY_START = "PLAY_START";
    final IBinder mBinder = new PlayerBinder();
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "musicplayer.play";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "musicplayer.pause";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "musicplayer.close";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "musicplayer.next";
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "musicplayer.previous";

    RemoteViews contentView;
    NotificationCompat.Builder not;
    /**
     * Regenerated for each service instance and attached to every notification button intent;
     * playerReceiver ignores broadcasts that do not carry this value.
     */
    private final String controlToken = UUID.randomUUID().toString();


    /**
     * Returned from onBind; a bound client calls getService to reach this instance and its seek
     * and position methods.
     */
    public class PlayerBinder extends Binder {

        PlayerService getService() {

            return PlayerService.this;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();

        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }


    /**
     * Requires the SONGS, SELECTED and ACTIVITY extras; a missing list, an out-of-range index or a
     * null ACTIVITY throws here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        stopForeground(true);

        // Spaces become %20 so the string works as a URL, for example "my song.mp3" becomes
        // "my%20song.mp3".
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");

        // Offline tracks are local paths, so the raw value replaces the encoded one.
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }

        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);

        // The notification is built before the player exists, so its buttons can fire while
        // preparation is still running.
        noti(songArray, currentSelected);


        // Stops and frees any player left from a previous start command before the new one is
        // made.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);

        if (!mediaPlayer.isPlaying()) {
            try {

                // Any failure in setting the source or preparing is swallowed, which leaves a
                // player that never starts and durt unchanged.
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();

                    }
                });
            } catch (Exception ignored) {

            }
        }


        // The system will not recreate the service after killing it, so the static state is only
        // refilled by a new start command.
        return START_NOT_STICKY;
    }


    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Drops broadcasts that have no action or lack the matching control token.
            if (intent.getAction() == null || !controlToken.equals(intent.getStringExtra("CONTROL"))) {
                return;
            }

            // PLAY and PAUSE both call pauseTrack, which toggles on the player's actual state; the
            // two branches differ only in which notification button they show.
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                // Reusing id 5 replaces the existing notification instead of adding a second one.
                startForeground(5, not.build());

            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());

            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                // Wraps to the start, for example with 5 tracks index 4 goes to 0.
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    ++currentSelected;
                }

                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {

                // Ends the whole process at once, so onDestroy and the player release do not run.
                System.exit(0);

            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {

                // Wraps to the end, for example with 5 tracks index 0 goes to 4.
                if (currentSelected == 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    --currentSelected;
                }

                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());

                startForeground(5, not.build());


            }
        }
    };


    /**
     * Toggles playback through mPausePlay and sets the in-app button to the image that matches the
     * new state; does nothing when no player exists.
     */
    public void pauseTrack() {

        if (mediaPlayer != null) {
            Drawable drawable;
            if (mPausePlay(currentSelected)) {

                Resources res = this.getResources();


                // The theme overload exists only from Lollipop onward, so older devices use the
                // single-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.pausse);
                }

                // The activity's static button is only updated while it is set.
                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
            } else {
                Resources res = this.getResources();


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.playys);
                }

                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Moves playback to the given index and tells listeners about it; on the main list the index
     * argument is replaced by a random pick, so the track played can differ from the one
     * requested.
     */
    public void changeTrack(int index) {

        currentSelected = index;
        // the main list plays its tracks in random order
        if (currentActivity.equals("main")) {
            Random r = new Random();
            // nextInt returns 0 to size minus one, for example 0 to 9 for 10 tracks.
            currentSelected = r.nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }


        // Carries the chosen index, track id and lyrics so screens can follow the change.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);

        // The old player is stopped and released before a new one is made, so two tracks never
        // play at once.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;


        }


        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();

                        durt = mediaPlayer.getDuration();


                    }
                });
            } catch (Exception ignored) {

            }
        }
        // Skipped when no notification has been built yet, so that startForeground has a
        // notification to use.
        if (not != null) {
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }
    }

    /**
     * Returns true when this call started playback and false when it paused it; throws if no
     * player exists.
     */
    public boolean mPausePlay(int index) {

        boolean started;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            started = false;
        } else {
            mediaPlayer.start();
            started = true;

        }
        return started;
    }

    /**
     * Starts playback after seeking, so seeking also resumes a paused track.
     */
    public void seekPosition(int pos) {
        mediaPlayer.seekTo(pos);
        mediaPlayer.start();
    }

    /**
     * Returns 0 until the first track has been prepared.
     */
    public int maxDurations() {

        return durt;
    }

    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }


    /**
     * Advances with wrap-around, for example the last of 3 tracks (index 2) goes to 0, then the
     * main list overrides that with a random index.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            ++currentSelected;
        }
        if(currentActivity.equals("main")) {
            Random r = new Random();
            currentSelected = r.nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        // Unlike the change broadcast, this one carries no lyrics extra.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);


        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();

                    }
                });
            } catch (Exception e) {

            }
        }
    }


    /**
     * stop is only called while playing; release runs in every case and the field is cleared so
     * later null checks see no player.
     */
    private void release() {


        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;

        }


    }

    @Override
    public void onDestroy() {


        // Releases the player and unregisters the receiver registered in onCreate.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }


        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
        }

        super.onDestroy();
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Matches the five actions that the notification buttons send.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);

        registerReceiver(playerReceiver, intentFilter);
    }

    /**
     * Builds a new notification for the track at position, whose tap opens PreviewActivity with
     * the index, the lyrics and a NOTI marker, and puts the service in the foreground.
     */
    public void noti(ArrayList<ItemListTrack> searchArray, int position) {


        Intent previewIntent = new Intent(this, PreviewActivity.class);
        previewIntent.putExtra("SELECT", position);
        previewIntent.putExtra("LYRICS", searchArray.get(position).getTrackLyrics());
        previewIntent.putExtra("NOTI", "notification");


        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and overwrites its
        // extras, so a tap always opens the latest track.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                0, previewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The layout gets a new RemoteViews on each call, and the button listeners are attached to
        // it again below.
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);

        not = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(position).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent)
                .setCustomContentView(contentView);
        not.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(position).getTrackName());


        setListeners(contentView);

        // Same id 5 as the receiver's updates, so every path edits one notification.
        startForeground(5, not.build());

    }

    /**
     * Wires the five notification buttons to package-scoped broadcasts that carry the control
     * token and are handled by playerReceiver.
     */
    public void setListeners(RemoteViews view) {

        try {
            Intent previousIntent = new Intent(NOTIFY_PREVIOUS);
            previousIntent.setPackage(getPackageName());
            previousIntent.putExtra("CONTROL", controlToken);
            // All five share request code 0 but differ in action, so each gets its own
            // PendingIntent; FLAG_UPDATE_CURRENT replaces the old token with the current one.
            PendingIntent pendingPreviousIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pendingPreviousIntent);

            Intent closeIntent = new Intent(NOTIFY_CLOSE);
            closeIntent.setPackage(getPackageName());
            closeIntent.putExtra("CONTROL", controlToken);
            PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pendingCloseIntent);

            Intent pauseIntent = new Intent(NOTIFY_PAUSE);
            pauseIntent.setPackage(getPackageName());
            pauseIntent.putExtra("CONTROL", controlToken);
            PendingIntent pendingPauseIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pendingPauseIntent);

            Intent nextIntent = new Intent(NOTIFY_NEXT);
            nextIntent.setPackage(getPackageName());
            nextIntent.putExtra("CONTROL", controlToken);
            PendingIntent pendingNextIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pendingNextIntent);

            Intent playIntent = new Intent(NOTIFY_PLAY);
            playIntent.setPackage(getPackageName());
            playIntent.putExtra("CONTROL", controlToken);
            PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pendingPlayIntent);


        } catch (Exception e) {
            // A failure is printed to the log and leaves any buttons not yet wired without a click
            // action.
            e.printStackTrace();
        }
    }


}
