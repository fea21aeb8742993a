/*
 * Rings for one incoming call at a time from inside a started foreground service. A show intent
 * carries the call extras: onStartCommand records the call id, tears down any earlier ring, posts
 * the call notification whose actions and full-screen intent copy those extras, then starts
 * ringtone, vibration and a timeout, and for a 1:1 call sends a delivery ack. ACTION_STOP, a null
 * intent, the timeout and onDestroy all end in stopRinging, which releases media and focus,
 * broadcasts CALL_HANDLED so IncomingCallActivity closes, removes the notification and stops the
 * service. Service callbacks and the timeout handler both run on the main thread, so the fields
 * are only touched there.
 */
package app.emc2.truechat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

/**
 * Native incoming-call ringing.
 *
 * Runs as a foreground service showing a CallStyle incoming-call notification with a full-screen
 * intent into {@link IncomingCallActivity}, plays the ringtone and vibrates until the call is
 * handled, a stop arrives for the same call, or the ring times out.
 */
public class IncomingCallService extends Service {

    private static final String TAG = "IncomingCallService";

    /**
     * ACTION_SHOW is never compared; every intent that is neither null nor ACTION_STOP starts a
     * ring.
     */
    public static final String ACTION_SHOW = "app.emc2.truechat.RING_SHOW";
    public static final String ACTION_STOP = "app.emc2.truechat.RING_STOP";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_CALL_ID = "call_id";
    public static final String EXTRA_PEER_ID = "peer_id";
    public static final String EXTRA_PEER_NAME = "peer_name";
    public static final String EXTRA_ROOM_ID = "room_id";
    public static final String EXTRA_ROOM_NAME = "room_name";
    public static final String EXTRA_CALL_TYPE = "call_type";
    public static final String EXTRA_KIND = "kind";
    /**
     * Read as a long in milliseconds; a zero or negative value falls back to RING_TIMEOUT_MS in
     * scheduleTimeout.
     */
    public static final String EXTRA_TTL = "ttl_ms";

    /** Heads-up channel for incoming-call notifications. */
    public static final String CHANNEL_ID = "truechat_incoming_calls";

    /**
     * One fixed id, so each new call's startForeground replaces the previous call's notification
     * instead of adding another.
     */
    private static final int NOTIF_ID = 4711;

    // Ring length used when the intent carries no (positive) TTL.
    private static final long RING_TIMEOUT_MS = 35_000;

    /**
     * A main-looper handler runs the timeout on the same thread as onStartCommand, so the two
     * never overlap.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Vibrator vibrator;
    private AudioManager audioManager;
    /**
     * True only while a granted focus request has not been abandoned; it blocks a second request
     * and lets abandonFocus return early when nothing was granted.
     */
    private boolean holdsFocus;
    private AudioFocusRequest focusRequest; // kept for release on API 26+
    private Runnable timeoutTask;
    /**
     * Id of the ringing call, set on each show and cleared by stopRinging; a show without an id
     * stores "".
     */
    private String currentCallId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_STOP.equals(action) || intent == null) {
            // Only stop the ring for the SAME call it was started for. A stop carrying a DIFFERENT
            // call_id is ignored so it cannot silence a newer call's ring.
            String stopId = intent != null ? intent.getStringExtra(EXTRA_CALL_ID) : null;
            // For example, while "B" rings a stop for "A" is ignored, but a stop with no or an
            // empty id, or one arriving when no call is recorded, always stops. If the ringing
            // call was shown without an id (stored as ""), any stop naming an id is ignored.
            if (stopId != null && !stopId.isEmpty() && currentCallId != null
                    && !stopId.equals(currentCallId)) {
                return START_NOT_STICKY;
            }
            stopRinging();
            return START_NOT_STICKY;
        }

        String callId = str(intent, EXTRA_CALL_ID);
        // Recorded before the ring starts, so from here on a stop for the previous call is already
        // filtered out.
        currentCallId = callId;

        String peer = str(intent, EXTRA_PEER_NAME);
        String room = str(intent, EXTRA_ROOM_NAME);
        String kind = str(intent, EXTRA_KIND);
        String callType = str(intent, EXTRA_CALL_TYPE);
        // The default applies only when the extra is absent; a present zero or negative value is
        // handled in scheduleTimeout.
        long ttl = intent.getLongExtra(EXTRA_TTL, RING_TIMEOUT_MS);

        // Same title and subtitle rules as IncomingCallActivity.bind, so the notification and the
        // full-screen screen read alike.
        boolean group = "group".equals(kind);
        String title = group ? (room.isEmpty() ? "Group call" : room)
                : (peer.isEmpty() ? "Incoming call" : peer);
        boolean video = "video".equals(callType);
        String subtitle = (group && !peer.isEmpty() ? peer + " \u00b7 " : "")
                + (video ? "Incoming video call" : "Incoming call");

        // Replace any ring left over from a previous (un-stopped) call.
        resetMedia();
        // The channel must exist before the notification is posted on API 26 and up.
        createChannel();
        Notification notif = buildNotification(intent, title, subtitle);
        // A failed startForeground is only logged; ringing still starts, without foreground
        // status.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // API 34 and up needs an explicit foreground service type here; the short-service
                // type is used.
                startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else {
                startForeground(NOTIF_ID, notif);
            }
        } catch (Exception e) {
            Log.w(TAG, "startForeground failed: " + e.getMessage());
        }
        startRingtone();
        startVibration();
        // The timeout is armed last, with the ttl read above.
        scheduleTimeout(ttl);

        // Delivery ACK back to the caller of a 1:1 call.
        if (!group) {
            // A missing peer id is passed as ""; group calls send no ack.
            CallRingAckSender.send(this, callId, str(intent, EXTRA_PEER_ID));
        }

        // With NOT_STICKY, a killed process does not get this service restarted to ring again.
        return START_NOT_STICKY;
    }

    private Notification buildNotification(Intent src, String title, String text) {
        // CallStyle requires a Person; the display name is the caller for a 1:1 and the room name
        // for a group call (same line as the notification's title).
        Person caller = new Person.Builder().setName(title).build();
        // Request codes 1, 2 and 3 keep the three PendingIntents apart; each show reuses them, and
        // FLAG_UPDATE_CURRENT swaps in the new call's extras.
        PendingIntent answerPI = acceptActivityIntent(src);
        PendingIntent declinePI = actionIntent(src, CallActionReceiver.ACTION_DECLINE, 2);
        PendingIntent fullScreenPI = fullScreenIntent(src);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(fullScreenPI)
                .setFullScreenIntent(fullScreenPI, true)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePI, answerPI))
                .build();
    }

    /**
     * Full-screen intent → {@link IncomingCallActivity} (the ringing UI). FLAG_ACTIVITY_NEW_TASK
     * because the activity is launched from outside any task.
     */
    private PendingIntent fullScreenIntent(Intent src) {
        Intent a = new Intent(this, IncomingCallActivity.class);
        a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        copyExtras(src, a);
        return PendingIntent.getActivity(this, 3, a, piFlags());
    }

    private PendingIntent actionIntent(Intent src, String action, int reqCode) {
        Intent a = new Intent(this, CallActionReceiver.class);
        a.setAction(action);
        copyExtras(src, a);
        return PendingIntent.getBroadcast(this, reqCode, a, piFlags());
    }

    // Accept opens MainActivity with the call extras; decline is a bare broadcast.
    private PendingIntent acceptActivityIntent(Intent src) {
        Intent a = new Intent(this, MainActivity.class);
        a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This marker is what MainActivity.handleCallAccept checks before stopping the ring and
        // storing the call.
        a.putExtra("cap_call_action", "accept");
        copyExtras(src, a);
        return PendingIntent.getActivity(this, 1, a, piFlags());
    }

    /**
     * Only these eight keys are copied, each as a string; absent ones arrive as "" rather than
     * missing, and EXTRA_TTL is never copied.
     */
    private void copyExtras(Intent from, Intent to) {
        to.putExtra(EXTRA_TYPE, str(from, EXTRA_TYPE));
        to.putExtra(EXTRA_CALL_ID, str(from, EXTRA_CALL_ID));
        to.putExtra(EXTRA_PEER_ID, str(from, EXTRA_PEER_ID));
        to.putExtra(EXTRA_PEER_NAME, str(from, EXTRA_PEER_NAME));
        to.putExtra(EXTRA_ROOM_ID, str(from, EXTRA_ROOM_ID));
        to.putExtra(EXTRA_ROOM_NAME, str(from, EXTRA_ROOM_NAME));
        to.putExtra(EXTRA_CALL_TYPE, str(from, EXTRA_CALL_TYPE));
        to.putExtra(EXTRA_KIND, str(from, EXTRA_KIND));
    }

    private int piFlags() {
        // UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
        // code; IMMUTABLE is added from API 23 so the receiving side cannot change the intent.
        int f = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) f |= PendingIntent.FLAG_IMMUTABLE;
        return f;
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // A channel is created only once; after that its importance, sound and vibration cannot be
        // changed by the app, so edits below do not reach an existing channel.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Incoming calls",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Ringing for incoming voice and video calls");
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Sound and vibration are driven by this service, NOT the channel.
        ch.enableVibration(false);
        // A silent channel keeps the system from sounding the notification itself on top of the
        // MediaPlayer ringtone.
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }

    /**
     * Plays the ringtone only when the ringer is in normal mode with a non-zero ring volume; otherwise
     * the call rings by vibration alone. Tries the user's ringtone, then the default ringtone, then
     * the default notification sound.
     */
    private void startRingtone() {
        // If the AudioManager is missing, the mode checks are skipped and the ringtone is tried
        // anyway; requestFocus then does nothing.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int mode = audioManager.getRingerMode();
            int vol = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            Log.i(TAG, "ring: ringerMode=" + mode + " (0=silent 1=vibrate 2=normal) ringVolume=" + vol);
            if (mode != AudioManager.RINGER_MODE_NORMAL) {
                Log.i(TAG, "ring: phone is not in normal mode - vibration only, by design");
                return;
            }
            if (vol == 0) {
                Log.i(TAG, "ring: ring volume is 0 - vibration only");
                return;
            }
        }
        requestFocus();
        // The user's ringtone URI can be null, for example when set to none; null entries are
        // skipped and the next source is tried.
        Uri[] chain = {
                RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
        };
        for (int i = 0; i < chain.length; i++) {
            if (chain[i] != null && tryPlay(chain[i])) {
                Log.i(TAG, "ring: playing (source " + i + ") " + chain[i]);
                return;
            }
        }
        Log.w(TAG, "ring: every ringtone source failed - vibration only");
        // No source played, so the focus taken above is given back.
        abandonFocus();
    }

    private boolean tryPlay(Uri uri) {
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            AudioAttributes.Builder attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            // The legacy ring stream type ties loudness to the ring volume checked in
            // startRingtone.
            attrs.setLegacyStreamType(AudioManager.STREAM_RING);
            mp.setAudioAttributes(attrs.build());
            mp.setDataSource(this, uri);
            mp.setLooping(true);
            // Returning true marks the error as handled, so the player does not also report
            // completion.
            mp.setOnErrorListener((m, what, extra) -> {
                Log.w(TAG, "ring: player error what=" + what + " extra=" + extra);
                return true;
            });
            // prepare is synchronous, so an unreadable source fails here as an exception and the
            // caller moves on to the next URI.
            mp.prepare();
            mp.start();
            // Stored only after start succeeds, so player never holds a half-set-up instance.
            player = mp;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "ring: source unplayable (" + uri + "): " + e.getMessage());
            if (mp != null) {
                // A failed player is released here because it was never stored in player.
                try { mp.release(); } catch (Exception ignored) {}
            }
            return false;
        }
    }

    private void requestFocus() {
        if (audioManager == null || holdsFocus) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Exclusive transient focus asks other audio to pause rather than duck while
                // ringing.
                AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build())
                        .build();
                focusRequest = req;
                // A delayed or failed result leaves holdsFocus false, so abandonFocus will not try
                // to release it.
                holdsFocus = audioManager.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            } else {
                holdsFocus = audioManager.requestAudioFocus(null, AudioManager.STREAM_RING,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
            Log.i(TAG, "ring: audio focus granted=" + holdsFocus);
        } catch (Exception e) {
            Log.w(TAG, "ring: audio focus request failed: " + e.getMessage());
        }
    }

    private void abandonFocus() {
        if (audioManager == null || !holdsFocus) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
                // The return still runs the finally block, so both paths clear the focus state.
                return;
            }
            // The pre-26 path releases the request made with a null listener.
            audioManager.abandonAudioFocus(null);
        } catch (Exception ignored) {
        } finally {
            holdsFocus = false;
            focusRequest = null;
        }
    }

    private void startVibration() {
        try {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // Starts at once, vibrates 1000 ms and pauses 1000 ms; repeat index 0 loops the whole
            // pattern until vibrator.cancel in resetMedia.
            long[] pattern = {0, 1000, 1000};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        } catch (Exception e) {
            Log.w(TAG, "vibration failed: " + e.getMessage());
        }
    }

    private void scheduleTimeout(long ttl) {
        // Any pending timeout is cancelled first, so at most one is ever posted.
        cancelTimeout();
        timeoutTask = this::stopRinging;
        // For example, ttl 20000 stops the ring after 20 s, while ttl 0 or an absent extra gives
        // 35 s.
        handler.postDelayed(timeoutTask, ttl > 0 ? ttl : RING_TIMEOUT_MS);
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    /**
     * Each release has its own try, with the field nulled in finally, so one failing step never
     * leaves the others running or keeps a stale reference.
     */
    private void resetMedia() {
        cancelTimeout();
        try {
            if (player != null) {
                player.stop();
                player.release();
            }
        } catch (Exception ignored) {
        } finally {
            player = null;
        }
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Exception ignored) {
        } finally {
            vibrator = null;
        }
        abandonFocus();
    }

    private void stopRinging() {
        // Cleared first, so any later stop passes the id filter and just repeats the teardown.
        currentCallId = null;
        resetMedia();
        // Lets IncomingCallActivity close itself.
        try {
            // setPackage limits delivery to this app, which matches the activity's not-exported
            // receiver.
            sendBroadcast(new Intent(CallActionReceiver.ACTION_HANDLED).setPackage(getPackageName()));
        } catch (Exception ignored) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Removes the notification together with the foreground state.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        // stopSelf leads to onDestroy, which runs stopRinging once more; by then its steps find
        // nothing left to release.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    private static String str(Intent intent, String key) {
        String v = intent != null ? intent.getStringExtra(key) : null;
        // A null intent and a missing key both become "", so callers never handle null.
        return v == null ? "" : v;
    }

    @Override
    public void onDestroy() {
        // Also covers the system destroying the service while it still rings.
        stopRinging();
        super.onDestroy();
    }
}
