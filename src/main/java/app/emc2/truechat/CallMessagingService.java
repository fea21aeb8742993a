package app.emc2.truechat;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Call-aware FCM service.
 *
 * Extends Capacitor's MessagingService so regular push messages are handled
 * exactly as before; only call pushes are intercepted here:
 *
 *  - incoming_call / incoming_group_call start the ring in IncomingCallService.
 *  - call_cancel stops the ring.
 */
public class CallMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data != null ? data.get("type") : null;

        // Call pushes return early and never reach Capacitor's handling.
        if ("incoming_call".equals(type) || "incoming_group_call".equals(type)) {
            startRing(data);
            return;
        }

        if ("call_cancel".equals(type)) {
            stopRing(data.get("call_id"));
            return;
        }

        // Any other message type - hand it off to Capacitor's own handling untouched.
        super.onMessageReceived(remoteMessage);
    }

    private void startRing(Map<String, String> data) {
        Intent i = new Intent(this, IncomingCallService.class);
        i.setAction(IncomingCallService.ACTION_SHOW);
        i.putExtra("type",      data.get("type"));
        i.putExtra("call_id",   orEmpty(data.get("call_id")));
        // The peer is the caller when caller_id is present, otherwise the host; the name at the
        // next line is picked the same way.
        i.putExtra("peer_id",   orEmpty(data.get(data.get("caller_id") == null ? "host_id" : "caller_id")));
        i.putExtra("peer_name", orEmpty(data.get(data.get("caller_name") == null ? "host_name" : "caller_name")));
        i.putExtra("room_id",   orEmpty(data.get("room_id")));
        i.putExtra("room_name", orEmpty(data.get("room_name")));
        i.putExtra("call_type", orEmpty(data.get("call_type")));
        // CallActionReceiver skips the server-side decline when kind is "group".
        i.putExtra("kind",      "incoming_group_call".equals(data.get("type")) ? "group" : "1to1");
        // Ring lifetime from the push payload, 35 s when missing or invalid.
        i.putExtra("ttl_ms", parseLong(data.get("ttl_ms"), 35000L));

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a service started from the background must go through
                // startForegroundService, and IncomingCallService then has to call startForeground
                // promptly.
                startForegroundService(i);
            } else {
                startService(i);
            }
        } catch (Exception e) {
            Log.w("CallMessagingService", "start ring failed: " + e.getMessage());
        }
    }

    private void stopRing(String callId) {
        Intent i = new Intent(this, IncomingCallService.class);
        i.setAction(IncomingCallService.ACTION_STOP);
        // With no call_id the stop request carries no id.
        if (callId != null) i.putExtra("call_id", callId);
        try { startService(i); } catch (Exception ignored) {}
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static long parseLong(String s, long def) {
        try { return s != null ? Long.parseLong(s.trim()) : def; }
        catch (NumberFormatException e) { return def; }
    }
}
