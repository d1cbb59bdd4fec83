/*
 * Shows the name of the queued track at the SELECT index, read from PlayerService's static queue,
 * and the lyrics passed in the intent. It then binds to the PlayerService that is already running.
 * The service becomes usable only after onServiceConnected stores it; until then, and after a
 * disconnect, clicks on the play/pause button do nothing. The binding made in onCreate is released
 * in onDestroy.
 */
package com.obrerix.musicstreaming.mp3play.music.mexico.calibre50;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The screen that a tap on PlayerService's notification opens: the track at SELECT, the LYRICS
 * it was opened with, and a button that pauses and resumes the running service.
 */
public class PreviewActivity extends Activity {
    /**
     * Static so PlayerService.pauseTrack can set its icon.
     */
    public static ImageButton playPauseButton;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect. The click listener
     * checks it because the service may not be running or may not have connected yet.
     */
    PlayerService playerService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the binder is the service's own PlayerBinder, handed over
            // within the same process.
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        // SELECT defaults to 0. A started PlayerService must already hold the queue, because the
        // name is read from its static songArray.
        int select = getIntent().getIntExtra("SELECT", 0);
        ((TextView) findViewById(R.id.preview_track_name)).setText(PlayerService.songArray.get(select).getTrackName());
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));

        // Each onCreate overwrites the static field, so the service updates the button of the most
        // recently created preview.
        playPauseButton = findViewById(R.id.preview_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) {
                    playerService.pauseTrack();
                }
            }
        });

        // Flags 0: joins the running service and does not create one.
        bindService(new Intent(this, PlayerService.class), connection, 0);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService in onCreate; without it the connection would leak when the
        // activity is destroyed.
        unbindService(connection);
        super.onDestroy();
    }
}
