/*
 * Robolectric tests that drive PlayerService the way the app would. Each test starts the service
 * with an intent carrying a three-track queue and runs the main looper. It then fires the
 * notification buttons' PendingIntents and reads back the broadcasts, the foreground notification
 * and the static MediaPlayer. The helper start creates the service on its first call in a test and
 * restarts the same instance on later calls. press looks up the PendingIntent the service
 * registered, and lastBroadcast and notificationView read what the service produced.
 * PreviewActivity is exercised both through the notification's content intent and through a
 * binding to the started service.
 */
package com.obrerix.musicstreaming.mp3play.music.mexico.calibre50;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null at the start of every test, because JUnit makes a new test instance per test method;
     * start uses that to choose between creating and restarting the service.
     */
    private ServiceController<PlayerService> controller;

    @Before
    public void freshProcess() {
        // durt is static on PlayerService, so its value would carry over from an earlier test in
        // the same JVM. Zeroing it before each test gives every test the same start.
        PlayerService.durt = 0;
    }

    /**
     * Starts the service as the host does, on three 60 s tracks "Track 0" to "Track 2", and lets it prepare;
     * a second call starts the same running service again.
     */
    private PlayerService start(String activity, int selected) {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The space lets the tests tell the modes apart. Online modes are expected to play the
            // URL with the space encoded as %20 (track 1 becomes track%201.mp3), while offline
            // mode plays it unchanged. Media info is therefore registered under whichever form the
            // service will request, with a 60000 ms length and no preparation delay.
            String url = "http://music.test/track " + i + ".mp3";
            songs.add(new ItemListTrack("id" + i, "Track " + i, url, "Lyrics " + i));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.equals("offline") ? url : url.replace(" ", "%20")),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        Intent intent = new Intent(app, PlayerService.class)
                .putExtra("SONGS", songs).putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
        // The first call builds the service and runs onCreate and onStartCommand with start id 1.
        // Later calls send the new intent to the same instance with start id 2, which is how
        // picking another song reaches a service that is already running.
        controller = controller == null ? Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1)
                : controller.withIntent(intent).startCommand(0, 2);
        // Runs everything the start posted to the main looper, so preparation finishes and the
        // start broadcast is sent before the caller asserts.
        shadowOf(getMainLooper()).idle();
        // The host hands the service's binder to bound clients.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), controller.get().onBind(intent));
        return controller.get();
    }

    /** Sends the PendingIntent that the service put on the notification button for this action. */
    private void press(String action) throws Exception {
        Intent button = new Intent(action).setPackage(app.getPackageName());
        // FLAG_NO_CREATE returns only a PendingIntent the service already made with request code 0
        // and an equal action and package. If there is none it returns null and send() throws, so
        // a missing button fails the test. Matching ignores extras, so the sent intent keeps the
        // extras the service put in, including any CONTROL value.
        PendingIntent.getBroadcast(app, 0, button, PendingIntent.FLAG_NO_CREATE).send();
        shadowOf(getMainLooper()).idle();
    }

    private View notificationView() {
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // Inflates the latest foreground notification's RemoteViews into a fresh FrameLayout, so
        // the visibility and text of its views can be read like a normal layout.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks backwards so the newest broadcast with this action wins; broadcasts for earlier
        // tracks stay in the list.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    private void assertPlaying(String url) {
        // Reads the static player the service currently holds, so it checks the player made for
        // the latest track, not an older released one.
        assertEquals(DataSource.toDataSource(url), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void startPlaysSelectedTrackAndShowsNotification() throws Exception {
        PlayerService service = start("online", 1);

        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Track 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertPlaying("http://music.test/track%201.mp3");
        // 60000 is the length registered for each track in start.
        assertEquals(60000, service.maxDurations());
        // A phone streams the URL only with this permission.
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.INTERNET));

        // Picking another song starts the running service again: the old player is released
        // and a button acts once.
        MediaPlayer first = PlayerService.mediaPlayer;
        // The second start is offline with index 0, so the expected source is the raw URL with its
        // space.
        start("offline", 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertPlaying("http://music.test/track 0.mp3");
        // One press from index 0 must give 1. If a receiver left over from the first start also
        // acted, the index would move past 1 to 2.
        press(PlayerService.NOTIFY_NEXT);
        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
    }

    @Test
    public void pauseAndPlayButtonsToggleAndResumeWherePaused() throws Exception {
        PlayerService service = start("online", 1);
        // Advances playback by 20 s, so pausing right after leaves the position at 20000 ms, which
        // play must keep.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));

        press(PlayerService.NOTIFY_PAUSE);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.player_play).getVisibility());
        assertEquals(View.GONE, notificationView().findViewById(R.id.player_pause).getVisibility());

        press(PlayerService.NOTIFY_PLAY);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(20000, service.currentPositions());
        assertEquals(View.GONE, notificationView().findViewById(R.id.player_play).getVisibility());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.player_pause).getVisibility());

        // Without this instance's token nothing happens.
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_PAUSE).setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_PAUSE).setPackage(app.getPackageName()).putExtra("CONTROL", "other"));
        shadowOf(getMainLooper()).idle();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void nextAndPreviousWrapAroundTheQueue() throws Exception {
        start("online", 2);

        // From the last index, 2, next wraps to 0. The change broadcast carries track 0's id and
        // lyrics.
        press(PlayerService.NOTIFY_NEXT);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("Lyrics 0", change.getStringExtra("LYRICS"));
        assertPlaying("http://music.test/track%200.mp3");
        assertEquals("Track 0", ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString());

        // From index 0, previous wraps back to 2.
        press(PlayerService.NOTIFY_PREVIOUS);
        assertEquals("id2", lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getStringExtra("TRACKID"));
        assertPlaying("http://music.test/track%202.mp3");
        assertEquals("Track 2", ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString());
    }

    @Test
    public void mainModeChangeNamesTheTrackPlayed() throws Exception {
        start("main", 0);
        // Ten presses over three tracks wrap the queue several times. Each change must name the
        // same index in SELECT and TRACKID, whatever order main mode plays in.
        for (int i = 0; i < 10; i++) {
            press(PlayerService.NOTIFY_NEXT);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            assertEquals("id" + change.getIntExtra("SELECT", -1), change.getStringExtra("TRACKID"));
        }
    }

    @Test
    public void endOfTrackPlaysTheNextWrappingAround() {
        start("online", 2);
        // 61 s passes the 60 s length set in start, so the player completes once; from index 2 the
        // next track wraps to 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));

        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertPlaying("http://music.test/track%200.mp3");
    }

    @Test
    public void destroyReleasesPlayerAndStopsControls() throws Exception {
        start("online", 0);
        MediaPlayer player = PlayerService.mediaPlayer;

        // destroy runs onDestroy, which must release the player (shadow state END) and clear the
        // static field.
        controller.destroy();
        assertNull(PlayerService.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // The PendingIntent still exists and is sent, but the service no longer reacts, so no new
        // player appears.
        press(PlayerService.NOTIFY_NEXT);
        assertNull(PlayerService.mediaPlayer);
    }

    @Test
    public void notificationTapOpensPreviewOfTheTrack() {
        PlayerService service = start("online", 1);

        // getSavedIntent gives the intent inside the notification's content PendingIntent, that
        // is, what a tap would open.
        Intent opened = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("SELECT", -1));
        assertEquals("notification", opened.getStringExtra("NOTI"));

        // The activity is built from that same intent, so the lyrics it shows come from the LYRICS
        // extra the service put there.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, opened).setup().get();
        assertEquals("Track 1", ((TextView) preview.findViewById(R.id.preview_track_name)).getText().toString());
        assertEquals("Lyrics 1", ((TextView) preview.findViewById(R.id.preview_lyrics)).getText().toString());
    }

    @Test
    public void previewButtonPausesAndResumesThroughTheBoundService() {
        start("online", 0);
        // setup runs onCreate, which binds without auto-create to the service started above. The
        // idle delivers onServiceConnected, so playerService is set before the first click.
        Robolectric.buildActivity(PreviewActivity.class, new Intent().putExtra("SELECT", 0)).setup();
        shadowOf(getMainLooper()).idle();

        // Each click calls pauseTrack, which toggles playback; the icons checked are the ones
        // PlayerService sets on the static button.
        PreviewActivity.playPauseButton.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());

        PreviewActivity.playPauseButton.performClick();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.pausse, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void boundSeekMovesPositionAndResumes() {
        // onBind(null) returns the binder that bound clients get, and getService hands back the
        // running instance.
        PlayerService service = ((PlayerService.PlayerBinder) start("online", 0).onBind(null)).getService();
        service.pauseTrack();

        // Seeks while paused; once the looper runs, the position is 30000 ms and playback has
        // resumed.
        service.seekPosition(30000);
        shadowOf(getMainLooper()).idle();
        assertEquals(30000, service.currentPositions());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }
}
