package app.emc2.truechat;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/**
 * Native audio output routing for WebView calls.
 *
 * While a call is active the native layer takes the
 * {@link AudioManager#MODE_IN_COMMUNICATION} audio session and routes call
 * audio between the loudspeaker and the earpiece. JS drives it through
 * CallPlugin (audioRouteInfo / setAudioRoute / releaseAudioRoute).
 *
 * All methods tolerate a null Context.
 */
final class AudioRouter {

    /**
     * Log tag shared by every warning in this class.
     */
    private static final String TAG = "AudioRouter";

    /** 'speaker' | 'earpiece' as understood by CallPlugin.setAudioRoute(). */
    static final String SPEAKER  = "speaker";
    static final String EARPIECE = "earpiece";

    // Audio mode captured when MODE_IN_COMMUNICATION was first claimed,
    // so release() can restore it.
    private static boolean owned = false;
    /**
     * Meaningful only while owned is true; release() resets it to MODE_NORMAL once the mode has
     * been restored.
     */
    private static int previousMode = AudioManager.MODE_NORMAL;

    private AudioRouter() {}

    private static AudioManager audioManager(Context ctx) {
        if (ctx == null) return null;
        // Looked up through the application context, so any Context, including an Activity, may be
        // passed in.
        return (AudioManager) ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /** Does this device have a real earpiece to move audio onto? */
    static boolean hasEarpiece(Context ctx) {
        final AudioManager am = audioManager(ctx);
        if (am == null) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // No device enumeration before API 23; assume an earpiece exists.
            return true;
        }
        try {
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return true;
            }
            return false;
        } catch (Exception e) {
            Log.w(TAG, "earpiece probe failed: " + e.getMessage());
            return true; // optimistic: the toggle then still does something sensible
        }
    }

    /**
     * Claim the call audio session (MODE_IN_COMMUNICATION) and apply a route.
     * Idempotent — safe to call again. Returns the route actually in effect.
     */
    static String begin(Context ctx, String want) {
        final AudioManager am = audioManager(ctx);
        if (am == null) return SPEAKER;
        // Capture the prior mode only on the first claim, so a repeated begin() never records
        // MODE_IN_COMMUNICATION as the mode to restore. If setMode throws, owned stays false: the
        // next begin() tries again and release() does nothing.
        if (!owned) {
            try {
                previousMode = am.getMode();
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                owned = true;
            } catch (Exception e) {
                Log.w(TAG, "setMode failed: " + e.getMessage());
            }
        }
        // The route is applied even when claiming the mode failed.
        return apply(ctx, want);
    }

    /** Re-target call audio output mid-call (speaker toggle). */
    static String apply(Context ctx, String want) {
        final AudioManager am = audioManager(ctx);
        if (am == null) return SPEAKER;
        // Anything other than exactly "earpiece", including null or an unknown value, selects the
        // speaker.
        final boolean wantSpeaker = !EARPIECE.equals(want);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final int wantType = wantSpeaker
                ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            try {
                // If the wanted device is not offered, nothing is changed and the previous route
                // stays in effect.
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    if (d.getType() == wantType) {
                        am.setCommunicationDevice(d);
                        break;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "setCommunicationDevice failed: " + e.getMessage());
            }
        } else {
            try {
                am.setSpeakerphoneOn(wantSpeaker);
            } catch (Exception e) {
                Log.w(TAG, "setSpeakerphoneOn failed: " + e.getMessage());
            }
        }
        // Reports the route read back from the system, not the one requested, so callers can see a
        // switch that did not take.
        return current(ctx);
    }

    /** The route currently in effect: 'speaker' | 'earpiece' | 'other'. */
    static String current(Context ctx) {
        final AudioManager am = audioManager(ctx);
        if (am == null) return SPEAKER;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                final AudioDeviceInfo d = am.getCommunicationDevice();
                if (d != null) {
                    if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return EARPIECE;
                    if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return SPEAKER;
                    // any other device, e.g. wired headset or Bluetooth
                    return "other";
                }
            } catch (Exception e) {
                Log.w(TAG, "getCommunicationDevice failed: " + e.getMessage());
            }
            // No communication device set, or a failed read, is reported as speaker.
            return SPEAKER;
        }
        try {
            return am.isSpeakerphoneOn() ? SPEAKER : EARPIECE;
        } catch (Exception e) {
            return SPEAKER;
        }
    }

    /** Hand the audio session back with the mode it had before. Idempotent. */
    static void release(Context ctx) {
        if (!owned) return;
        // Ownership is dropped first, so a second release() returns at once.
        owned = false;
        final AudioManager am = audioManager(ctx);
        if (am == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try { am.clearCommunicationDevice(); } catch (Exception ignored) {}
        } else {
            try { am.setSpeakerphoneOn(false); } catch (Exception ignored) {}
        }
        // The mode is restored last, after the route has been cleared.
        try { am.setMode(previousMode); } catch (Exception ignored) {}
        previousMode = AudioManager.MODE_NORMAL;
    }
}
