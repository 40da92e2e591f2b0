/*
 * Keeps playback state for a playlist. onStartCommand takes the list and an index, and play()
 * picks an item, publishes its metadata and a PLAYING state, and passes the item's section and
 * playlist ids to MusicNotificationManager. Session callbacks move mIndex or change only the
 * state. setState works out which skip actions to offer from mIndex and the playlist size.
 * mPlaylist and mIndex are shared by play, setState and the album-art callback, so any change to
 * the index must go through play to keep the metadata, state and notification consistent.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist through its media session and shows the player notification. It is started
 * with {@link #EXTRA_PLAYLIST}, a list of {@link MediaMetadataCompat}, and {@link #EXTRA_INDEX},
 * the item to play.
 */
public class MusicService extends Service {
    public static final String EXTRA_PLAYLIST = "playlist";
    public static final String EXTRA_INDEX = "index";

    private MediaSessionCompat mSession;
    private MusicNotificationManager mNotificationManager;
    /**
     * Starts empty, so every play() call before onStartCommand fails its range check and does
     * nothing.
     */
    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    private int mIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                for (int i = 0; i < mPlaylist.size(); i++) {
                    // Matches on the media id; an id not in the playlist leaves state and
                    // notification unchanged.
                    if (mPlaylist.get(i).getDescription().getMediaId().equals(mediaId)) {
                        play(i);
                        return;
                    }
                }
            }

            @Override
            public void onPause() {
                setState(PlaybackStateCompat.STATE_PAUSED);
            }

            @Override
            public void onStop() {
                setState(PlaybackStateCompat.STATE_STOPPED);
            }

            /**
             * ACTION_RESET stops with nothing buffered, so the session has no state.
             */
            @Override
            public void onCustomAction(String action, Bundle extras) {
                if ("ACTION_RESET".equals(action)) {
                    setState(PlaybackStateCompat.STATE_NONE);
                }
            }

            @Override
            public void onSkipToNext() {
                // Past the last item the range check in play ignores the call: with 2 items at
                // index 1, play(2) returns at once.
                play(mIndex + 1);
            }

            @Override
            public void onSkipToPrevious() {
                play(mIndex - 1);
            }
        });
        mSession.setActive(true);
        // The manager's constructor may throw RemoteException; turning it unchecked makes onCreate
        // fail instead of leaving mNotificationManager null for later calls.
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without a playlist leaves the current list and index untouched; an index extra
        // alone is ignored.
        if (intent != null && intent.hasExtra(EXTRA_PLAYLIST)) {
            mPlaylist = intent.getParcelableArrayListExtra(EXTRA_PLAYLIST);
            // A missing index defaults to 0, the first item.
            play(intent.getIntExtra(EXTRA_INDEX, 0));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The notification is stopped while the session still exists, before release.
        mNotificationManager.stopNotification();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing binds to this service; controllers reach it through getSessionToken instead.
        return null;
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mSession.getSessionToken();
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /**
     * Plays the playlist item at index; an index outside the playlist does nothing. When the
     * item's art is not cached yet, it is fetched and the metadata set again once it arrives.
     */
    private void play(int index) {
        if (index < 0 || index >= mPlaylist.size()) {
            return;
        }
        // mIndex must change before setState, which reads it to choose the skip actions for the
        // new item.
        mIndex = index;
        MediaMetadataCompat item = mPlaylist.get(index);
        mSession.setMetadata(item);
        setState(PlaybackStateCompat.STATE_PLAYING);
        mNotificationManager.startNotification(item.getString("__SECTION_ID__"),
                item.getString("__PLAYLIST_ID__"));

        String artUrl = item.getString("__LARGE_THUMBNAIL__");
        // A fetch starts only for a non-empty URL not yet cached, so replaying an item whose art
        // is cached costs nothing.
        if (artUrl != null && !artUrl.isEmpty()
                && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
            AlbumArtCache.getInstance().fetch(artUrl, (url, bigImage) -> {
                // Identity check: if the user skipped, or a new playlist came in, while the image
                // downloaded, the late result is dropped instead of overwriting the current item's
                // metadata.
                if (mPlaylist.get(mIndex) == item) {
                    // Setting the same metadata again makes the session report it once more, so
                    // readers of the art see it now in AlbumArtCache.
                    mSession.setMetadata(item);
                }
            });
        }
    }

    /**
     * Previous and next are offered only where the playlist has a neighbour.
     */
    private void setState(int state) {
        // Play/pause and stop are always offered, whatever the index.
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP;
        if (mIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        // With 3 items: index 1 offers both skips, index 2 only previous. With an empty playlist
        // size-1 is -1, so next is never offered.
        if (mIndex < mPlaylist.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        // The position is always 0 and the speed 1, whatever the state.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, 0, 1f)
                .build());
    }
}
