/*
 * Shared helpers that build playlist items, start MusicService under Robolectric and read back the
 * posted notification. The start test prints the notification with them, and
 * MusicNotificationManagerTest reuses them for its checks.
 */
package com.obvizo.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;

import com.obvizo.v2.core.common.music.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Starts the app under Robolectric as its own screen would: MusicService with a playlist of two
 * items, playing the first. Then prints what the notification shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Index 0 plays the first item; the null art URLs keep play from starting any image fetch.
        startMusicService(0,
                item("song-1", "Morning Song", "The Band", "music", "42", null),
                item("song-2", "Evening Song", "The Band", "music", "43", null));
        Notification notification = shownNotification();
        System.out.println("Title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("Text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions) {
            System.out.println("Button: " + action.title);
        }
        // The saved intent of contentIntent is what a tap would send, so its data is the deep
        // link.
        System.out.println("Link: " + shadowOf(notification.contentIntent).getSavedIntent().getData());
    }

    /**
     * One playlist item, as the app's screens hand it to MusicService.
     */
    public static MediaMetadataCompat item(String mediaId, String title, String artist,
            String sectionId, String unformattedId, String artUrl) {
        // MusicService.play reads the section, playlist and thumbnail keys. The playlist id is the
        // same for every item, and a null art URL skips the fetch.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString("__SECTION_ID__", sectionId)
                .putString("__PLAYLIST_ID__", "playlist-1")
                .putString("__UNFORMATTED_ID__", unformattedId)
                .putString("__LARGE_THUMBNAIL__", artUrl)
                .build();
    }

    public static ServiceController<MusicService> startMusicService(int index,
            MediaMetadataCompat... playlist) {
        Intent intent = new Intent()
                .putParcelableArrayListExtra(MusicService.EXTRA_PLAYLIST,
                        new ArrayList<>(Arrays.asList(playlist)))
                .putExtra(MusicService.EXTRA_INDEX, index);
        ServiceController<MusicService> service =
                Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1);
        // Runs what the start posted to the main looper, so the notification is already posted on
        // return.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * The player notification as posted, or null when none is.
     */
    public static Notification shownNotification() {
        NotificationManager manager = (NotificationManager) GBApplication.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 103 is also the id the tests expect the service's foreground notification to use.
        return shadowOf(manager).getNotification(103);
    }
}
