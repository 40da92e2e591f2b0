/*
 * Keeps media sessions inside the test process. createSession wraps the session's callback stub in
 * a SessionRecord, whose delegating proxies serve as both ISession and ISessionController.
 * Controller commands go straight to the session's callback, and metadata goes straight to the
 * registered controller callbacks.
 */
package mediasession;

import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's media session service, which Robolectric does not run: there a session
 * talks to an empty proxy, so its controllers never see its metadata and their transport controls
 * never reach it. This service keeps each session in-process: the session's metadata and release
 * reach its controllers' callbacks, and the controllers' transport controls reach the session's
 * callback, through the framework's own MediaSession and MediaController code.
 */
@Implements(MediaSessionManager.class)
public class ShadowMediaSessionService extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub session, String tag, Bundle info) {
        return ReflectionHelpers.createDelegatingProxy(ISession.class, new SessionRecord(session));
    }

    /**
     * Lets the real MediaController talk to the session through this service, in place of
     * Robolectric's own shadow, which answers from values set by tests.
     */
    @Implements(MediaController.class)
    public static class RealMediaController {
    }

    /**
     * One session: the methods of ISession and ISessionController that the app uses. The others
     * do nothing.
     */
    public static class SessionRecord {
        private final ISessionCallback mSession;
        private final ISessionController mController;
        private final List<ISessionControllerCallback> mControllerCallbacks = new ArrayList<>();
        private final IBinder mBinder = new Binder();
        private final int mPid = Process.myPid();
        private final int mUid = Process.myUid();
        private MediaMetadata mMetadata;

        SessionRecord(ISessionCallback session) {
            mSession = session;
            mController = ReflectionHelpers.createDelegatingProxy(ISessionController.class, this);
        }

        public IBinder asBinder() {
            return mBinder;
        }

        public ISessionController getController() {
            return mController;
        }

        /**
         * Only the metadata is stored here and the duration and description arguments are ignored,
         * while Android's session service keeps both with the session.
         */
        public void setMetadata(MediaMetadata metadata, long duration, String description)
                throws RemoteException {
            mMetadata = metadata;
            for (ISessionControllerCallback callback : mControllerCallbacks) {
                callback.onMetadataChanged(metadata);
            }
        }

        public void destroySession() throws RemoteException {
            for (ISessionControllerCallback callback : mControllerCallbacks) {
                callback.onSessionDestroyed();
            }
            mControllerCallbacks.clear();
        }

        public MediaMetadata getMetadata() {
            return mMetadata;
        }

        public void registerCallback(String packageName, ISessionControllerCallback callback) {
            mControllerCallbacks.add(callback);
        }

        public void unregisterCallback(ISessionControllerCallback callback) {
            mControllerCallbacks.remove(callback);
        }

        public void play(String packageName) throws RemoteException {
            mSession.onPlay(packageName, mPid, mUid);
        }

        public void playFromMediaId(String packageName, String mediaId, Bundle extras)
                throws RemoteException {
            mSession.onPlayFromMediaId(packageName, mPid, mUid, mediaId, extras);
        }

        public void pause(String packageName) throws RemoteException {
            mSession.onPause(packageName, mPid, mUid);
        }

        public void stop(String packageName) throws RemoteException {
            mSession.onStop(packageName, mPid, mUid);
        }

        public void next(String packageName) throws RemoteException {
            mSession.onNext(packageName, mPid, mUid);
        }

        public void previous(String packageName) throws RemoteException {
            mSession.onPrevious(packageName, mPid, mUid);
        }

        public void sendCustomAction(String packageName, String action, Bundle args)
                throws RemoteException {
            mSession.onCustomAction(packageName, mPid, mUid, action, args);
        }
    }
}
