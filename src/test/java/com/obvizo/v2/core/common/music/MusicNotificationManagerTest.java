/*
 * Checks the player notification end to end under Robolectric. Each test starts MusicService
 * through StartApp's helpers and drives it through a MediaControllerCompat or by sending the
 * notification's button PendingIntents. It then runs the main looper and reads the posted
 * notification, the service's foreground state and the session's playback state. The playback
 * state is read through a fresh controller each time, so it reflects the session rather than the
 * notification.
 */
package com.obvizo.v2.core.common.music;

import static com.obvizo.v2.StartApp.item;
import static com.obvizo.v2.StartApp.shownNotification;
import static com.obvizo.v2.StartApp.startMusicService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.seniorfree.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {
    /**
     * Both items are in section music and have no art, so neither starts a fetch.
     */
    private final MediaMetadataCompat mSong1 = item("song-1", "Morning Song", "The Band", "music", "42", null);
    private final MediaMetadataCompat mSong2 = item("song-2", "Evening Song", "The Band", "music", "43", null);

    @Test
    public void playingPostsNotificationInForeground() {
        MusicService service = startMusicService(0, mSong1, mSong2).get();
        Notification notification = shownNotification();
        assertEquals("media_channel", notification.getChannelId());
        // The channel must exist with an importance other than NONE, or Android would not show its
        // notifications.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, service.getSystemService(
                NotificationManager.class).getNotificationChannel("media_channel").getImportance());
        assertEquals("Morning Song", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("The Band", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The foreground id matches the id shownNotification looks up, so the shown and foreground
        // notifications are the same one.
        assertEquals(103, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(notification, shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void sessionChangesRepostNotification() {
        MusicService service = startMusicService(0, mSong1, mSong2).get();
        MediaControllerCompat.TransportControls controls =
                new MediaControllerCompat(service, service.getSessionToken()).getTransportControls();
        // The pause command reaches onPause through the session; idle lets the notification be
        // reposted before it is read.
        controls.pause();
        idle();
        // Paused at index 0 of 2: the toggle reads Play, and since setState offers no previous at
        // index 0, only Next joins it.
        assertEquals(Arrays.asList("Play", "Next"), labels());
        assertFalse(isOngoing());

        // Goes through onPlayFromMediaId, which finds index 0 and calls play.
        controls.playFromMediaId("song-1", null);
        idle();
        assertEquals(Arrays.asList("Pause", "Next"), labels());
        assertTrue(isOngoing());
        assertTrue(shownNotification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

        // After stop the notification keeps the last title but the service leaves foreground.
        controls.stop();
        idle();
        assertEquals("Morning Song", title());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void buttonsControlPlayback() {
        MusicService service = startMusicService(0, mSong1, mSong2).get();
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service));
        assertEquals(Arrays.asList("Play", "Next"), labels());
        press("Play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
        assertEquals(Arrays.asList("Pause", "Next"), labels());
        // Next and Previous call play with index 1 and then 0, each reposting with that item's
        // title.
        press("Next");
        assertEquals("Evening Song", title());
        press("Previous");
        assertEquals("Morning Song", title());
    }

    @Test
    public void tappingOpensSplashWithLink() throws Exception {
        // The second item has no unformatted id, which the end of this test relies on.
        startMusicService(0, mSong1, item("song-3", "Untitled", "The Band", "music", null, null));
        // Sends the tap intent as the system would.
        shownNotification().contentIntent.send();
        idle();
        Intent opened = shadowOf(application()).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), opened.getComponent().getClassName());
        // Expects the media id song-1 after section and the unformatted id 42 after item.
        assertEquals(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=song-1&item=42",
                opened.getDataString());

        press("Next");
        // Once the item without an unformatted id plays, the link data is expected to be empty.
        assertEquals("", shadowOf(shownNotification().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void destroyingServiceRemovesNotificationOnce() {
        ServiceController<MusicService> service = startMusicService(0, mSong1, mSong2);
        // destroy runs onDestroy, which stops the notification and releases the session.
        service.destroy();
        assertNull(shownNotification());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // No receiver may stay registered, including any that received the button broadcasts.
        assertTrue(shadowOf(application()).getRegisteredReceivers().isEmpty());
        // A second destroy must neither throw nor bring the notification back.
        service.destroy();
        assertNull(shownNotification());
    }

    @Test
    public void sectionWithPlayerDisabledPostsNothing() {
        ServiceController<MusicService> service =
                startMusicService(0, item("tip-1", "Tip", "Quiet", "quiet", "7", null));
        assertNull(shownNotification());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        service.destroy();
    }

    @Test
    public void liveStopResetsOrStopsBySectionSetting() {
        MusicService service = startMusicService(0,
                item("radio-1", "Radio", "Live", "radio", "1", null),
                item("news-1", "News", "Live", "news", "2", null)).get();
        // While a radio item plays, the toggle keeps its Pause label but shows the stop icon.
        assertEquals(R.drawable.ic_stop_white_24dp, action("Pause").getIcon().getResId());
        press("Pause");
        // MusicService sets STATE_NONE only for the ACTION_RESET custom action, so Pause on this
        // item must send that action.
        assertEquals(PlaybackStateCompat.STATE_NONE, state(service));
        assertEquals("Radio", title());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Next plays news-1, whose notification is expected to show no chronometer.
        press("Next");
        assertFalse(shownNotification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        press("Pause");
        // STATE_STOPPED comes only from onStop, so Pause on news-1 must send stop, not the reset
        // action.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service));
        assertEquals("News", title());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void neighboursDecideSkipButtonsAndCompactIndex() {
        // Starting at index 1 of 3, setState offers both skips, since 1 > 0 and 1 < 2.
        startMusicService(1, mSong1, mSong2, item("song-3", "Night Song", "The Band", "music", "44", null));
        assertEquals(Arrays.asList("Previous", "Pause", "Next"), labels());
        // The compact index 1 points at Pause, the middle of the three buttons.
        assertArrayEquals(new int[] {1}, compactActions());
        press("Next");
        // At index 2 the check mIndex < size-1 fails, so Next is gone.
        assertEquals(Arrays.asList("Previous", "Pause"), labels());
        press("Previous");
        press("Previous");
        assertEquals(Arrays.asList("Pause", "Next"), labels());
        // At index 0 Pause is the first button, so the compact index becomes 0.
        assertArrayEquals(new int[] {0}, compactActions());
    }

    @Test
    public void largeIconIsCachedArtThenTrackIconThenAppIcon() throws Exception {
        // Writes an 8x8 magenta PNG to a temp file, so AlbumArtCache can open its file URI like
        // any URL.
        File art = File.createTempFile("art", ".png");
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(art)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String artUrl = art.toURI().toString();
        startMusicService(0, item("song-4", "Art Song", "The Band", "music", "45", artUrl), mSong2);
        // Right after start the art is not yet cached, so the icon is the audiotrack drawable.
        assertTrue(largeIcon().sameAs(decode(R.drawable.ic_audiotrack_white_24dp)));

        // Polls at most 200 times 10 ms. idle is needed each round because the cache is filled
        // only by a runnable posted to the main looper.
        for (int i = 0; i < 200 && AlbumArtCache.getInstance().getBigImage(artUrl) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // Runs what the art listener's setMetadata posted, so the notification is rebuilt with the
        // cached art.
        idle();
        assertEquals(Color.MAGENTA, largeIcon().getPixel(4, 4));

        press("Next");
        // The second item has no art URL, so the icon falls back to the app icon.
        assertTrue(largeIcon().sameAs(decode(R.drawable.icon)));
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int state(MusicService service) {
        // A new controller for each read, so the state comes from the session itself.
        return new MediaControllerCompat(service, service.getSessionToken()).getPlaybackState().getState();
    }

    private static String title() {
        return shownNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static boolean isOngoing() {
        return (shownNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    private static int[] compactActions() {
        return shownNotification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS);
    }

    private static Bitmap largeIcon() {
        return shownNotification().getLargeIcon().getBitmap();
    }

    private static Bitmap decode(int drawable) {
        return BitmapFactory.decodeResource(application().getResources(), drawable);
    }

    private static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (Notification.Action action : shownNotification().actions) {
            labels.add(action.title.toString());
        }
        return labels;
    }

    private static Notification.Action action(String label) {
        for (Notification.Action action : shownNotification().actions) {
            if (label.equals(action.title.toString())) {
                return action;
            }
        }
        // Lists the actual labels, so a failing test shows which buttons were present.
        throw new AssertionError("No button " + label + " in " + labels());
    }

    /**
     * Presses a button of the notification: sends its broadcast, as the system does.
     */
    private static void press(String label) {
        try {
            action(label).actionIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // Delivers the broadcast and the session callback it causes before the caller reads
        // anything.
        idle();
    }
}
