/*
 * Builds and maintains the foreground media notification for a music service, and turns taps on
 * its buttons into media-session transport commands. A MediaControllerCompat bound to the
 * service's session token supplies metadata and playback state, and its callback rebuilds and
 * reposts the notification on each change, or drops foreground when playback stops.
 * startNotification must run before button broadcasts can arrive, because it registers both the
 * controller callback and this receiver; stopNotification undoes both. Section id, playlist id and
 * the live-stream flag are refreshed from metadata on every build and then read by the receiver
 * and the start logic.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.seniorfree.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

public class MusicNotificationManager extends BroadcastReceiver {
    /**
     * Broadcast actions carried by the notification buttons; each intent is limited to the app's
     * own package, and onReceive dispatches on these strings.
     */
    private static final String ACTION_PAUSE = "com.obvizo.seniorfree.pause";
    private static final String ACTION_PLAY = "com.obvizo.seniorfree.play";
    private static final String ACTION_STOP = "com.obvizo.seniorfree.stop";
    private static final String ACTION_PREV = "com.obvizo.seniorfree.prev";
    private static final String ACTION_NEXT = "com.obvizo.seniorfree.next";

    /**
     * One fixed id is shared by notify, cancel and the foreground call, so each post replaces the
     * previous notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 103;

    private MusicService mMusicService;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;
    private MediaMetadataCompat mMetadata;
    private PlaybackStateCompat mPlaybackState;
    private MediaSessionCompat.Token mSessionToken;

    private NotificationManagerCompat mNotificationManager;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;
    private final int mNotificationColor;

    /**
     * Derived from the section type in createNotification; it makes the playing-state button stop
     * instead of pause and suppresses the chronometer.
     */
    private boolean mIsLiveStream;
    private String mSectionId;
    private String mPlaylistId;

    /**
     * True after a successful start or setStarted; it decides whether a fresh controller gets the
     * callback and whether setNotificationPlaybackState keeps the service in foreground.
     */
    private boolean mNotificationDisplayed;

    /**
     * Receives session changes only while registered, that is between startNotification and
     * stopNotification, or after updateSessionToken re-registers it on a new controller.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            // NONE or STOPPED drops foreground but keeps the notification (false); any other state
            // rebuilds it, and nothing is posted while metadata or state is still null.
            if (state.getState() == PlaybackStateCompat.STATE_NONE ||
                    state.getState() == PlaybackStateCompat.STATE_STOPPED) {
                mMusicService.stopForegroundForMusicService(false);
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Stored before building because createNotification reads ids, description and art URL
            // from this field.
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // A destroyed session may leave the service with a new token; a RemoteException
                // keeps the old controller in place.
                updateSessionToken();
            } catch (RemoteException e) {
                // Do nothing.
            }
        }
    };

    public MusicNotificationManager(MusicService service)
            throws RemoteException {
        mMusicService = service;
        // Must run first, since it creates mController and mTransportControls, which
        // startNotification and onReceive use; the flag is still false here, so no callback is
        // registered yet.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;
        mNotificationManager = NotificationManagerCompat.from(service);
        String pkg = mMusicService.getPackageName();
        // All five broadcasts share request code 100 but stay distinct because their actions
        // differ; FLAG_CANCEL_CURRENT replaces any earlier intent with the same action.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PAUSE).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PLAY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_STOP).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PREV).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_NEXT).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        // Clears notifications this app left posted earlier.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(String sectionId, String playlistId) {
        // When this per-section setting is true nothing is shown and neither the callback nor the
        // receiver is registered.
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
            return;

        // Snapshot of the current session state, so the first build does not have to wait for a
        // callback.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        // Building first refreshes mPlaylistId and mIsLiveStream from the metadata, so the check
        // below compares the argument with the current metadata's playlist and the filter uses the
        // current live flag.
        Notification notification = createNotification();
        if (!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) {
            if (notification != null) {
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);
                // Only one of stop and pause is accepted, matching the button addPlayPauseAction
                // shows for this stream type.
                filter.addAction(mIsLiveStream ? ACTION_STOP : ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREV);
                mMusicService.registerReceiver(this, filter);
            }
        }
        if (notification != null) {
            // Set only when a notification was built; with missing metadata or state nothing is
            // shown and the flag keeps its old value.
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        // Acts once per displayed notification; later calls do nothing until the flag is set
        // again.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            // True removes the notification together with the foreground state.
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    public void setStarted(boolean started) {
        // Sets the flag without registering or posting anything, which still changes what
        // updateSessionToken and setNotificationPlaybackState do.
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Broadcasts without an action are ignored, and unknown actions fall through the switch.
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            case ACTION_PLAY:
                // Play restarts from the current metadata's media id rather than resuming; the
                // receiver is registered only after a non-null build, so mMetadata is set by then.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case ACTION_STOP:
                // The section setting chooses between a custom "ACTION_RESET" session action and a
                // plain stop.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                else
                    mTransportControls.stop();
                break;
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
        }
    }

    /**
     * Update the state based on a change on the session token. Called either when
     * we are running for the first time or when the media session owner has destroyed the session
     * (see {@link android.media.session.MediaController.Callback#onSessionDestroyed()})
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // Acts only when the token changed: null to non-null, or non-null to a different or null
        // value. If the new token is null, the old callback is removed but the old controller
        // fields stay.
        if (mSessionToken == null && freshToken != null ||
                mSessionToken != null && !mSessionToken.equals(freshToken)) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // Re-registers on the new controller only while a notification is showing, so
                // updates continue after a session replacement.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking a new copy.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));

        return PendingIntent.getActivity(mMusicService, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private String createInternalLink(MediaDescriptionCompat description) {
        String mediaId = description.getMediaId();
        String unformattedId = mMetadata.getString("__UNFORMATTED_ID__");
        // Example: media id "s1" and unformatted id "42" give the scheme followed by
        // "#!section=s1&item=42"; if either is empty the URI is the empty string.
        return TextUtils.isEmpty(mediaId) || TextUtils.isEmpty(unformattedId) ?
                "" :
                String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", mediaId,
                        unformattedId);
    }

    private Notification createNotification() {
        // A null result tells every caller to skip posting.
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a null section id into "null", so the settings lookup always
        // receives a string.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        // Channels exist only from Android O; creating one with an existing id again does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("media_channel","gb_media_channel");
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mMusicService, "media_channel");

        MediaDescriptionCompat description = mMetadata.getDescription();
        String fetchArtUrl = mMetadata.getString("__LARGE_THUMBNAIL__");

        Bitmap art = null;

        // Cached large image when there is a URL, the track icon if it is not cached yet, and the
        // app icon when there is no URL at all.
        if (fetchArtUrl != null && !fetchArtUrl.isEmpty()){
            art = AlbumArtCache.getInstance().getBigImage(fetchArtUrl);
            if (art == null) {
                art = BitmapFactory.decodeResource(mMusicService.getResources(),
                        R.drawable.ic_audiotrack_white_24dp);
            }
        }else{
            art = BitmapFactory.decodeResource(mMusicService.getResources(),
                    R.drawable.icon);
        }

        // Index of the play/pause action, shown in the compact view
        int playPauseIndex;

        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            // Previous occupies slot 0, pushing play/pause to slot 1; the compact view shows only
            // that one slot.
            playPauseIndex = 1;
        } else {
            playPauseIndex = 0;
        }

        addPlayPauseAction(builder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        builder.setColorized(true);

        MediaStyle style = new MediaStyle();
        style.setShowActionsInCompactView(playPauseIndex);

        // Links the notification to the session so system media controls drive the same player.
        style.setMediaSession(mSessionToken);
        style.setShowCancelButton(true);
        // The cancel button sends a media-button broadcast to this package carrying a key-down
        // event with the media stop key code.
        style.setCancelButtonIntent(createActionIntent());

        builder.setStyle(style)
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);

        // The chronometer counts from the time set in setNotificationPlaybackState, which may turn
        // it off again when not playing.
        if (!mIsLiveStream)
            builder.setUsesChronometer(true);

        // Runs last because it overrides the chronometer and sets when and ongoing.
        setNotificationPlaybackState(builder);

        return builder.build();
    }

    private PendingIntent createActionIntent(){
        Intent keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        keyIntent.setPackage(mMusicService.getPackageName());
        KeyEvent keyEvent = new KeyEvent( KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MEDIA_STOP);
        keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);

        // Uses request code 0 and no flags, unlike the action intents above.
        return PendingIntent.getBroadcast(
                mMusicService,
                0,
                keyIntent,
                0);
    }

    private void addPlayPauseAction (NotificationCompat.Builder builder){
        String label;
        int icon;
        PendingIntent intent;
        // While playing, the label is always pause, but live streams get the stop icon and stop
        // intent; in every other state the button plays.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }

        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // With the flag still false, as in the first build inside startNotification, foreground is
        // dropped and the builder keeps its defaults for when and ongoing.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Backdating when by the position makes the chronometer show elapsed track time; for
            // example, a position of 30000 ms sets when to 30 seconds ago, so it reads 0:30.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);
            if (!mIsLiveStream)
                builder.setUsesChronometer(true);
        } else {
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }

        // Ongoing only while playing, so a paused or buffering notification can be swiped away.
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    private String createNotificationChannel(String channelId, String channelName){
        // Low importance posts without sound, and the lock screen hides private content.
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        // Uses the application context's platform manager, since channels are created through the
        // platform API.
        NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(channel);
        return channelId;
    }
}
