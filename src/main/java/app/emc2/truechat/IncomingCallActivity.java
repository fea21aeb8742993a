/*
 * Shows the full-screen incoming-call screen over the lockscreen and turns the user's choice into
 * a broadcast. onCreate wakes the window, fills the title and subtitle from the launching intent's
 * extras, and registers for the CALL_HANDLED broadcast that IncomingCallService sends when ringing
 * ends. Accept or Decline sends CALL_ACCEPT or CALL_DECLINE to CallActionReceiver with the current
 * intent's extras and closes the screen, as does a CALL_HANDLED broadcast. A newer intent replaces
 * the current one, so the buttons always act on the latest call.
 */
package app.emc2.truechat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Full-screen incoming-call UI - launched via the ring service's fullScreenIntent, wakes the
 * screen and shows over the lockscreen. Accept / Decline broadcast CallActionReceiver.
 */
public class IncomingCallActivity extends Activity {

    // Closes this screen once the ring service reports the call as handled (stopped or timed out).
    private final BroadcastReceiver handled = new BroadcastReceiver() {
        // Any CALL_HANDLED broadcast closes the screen; its extras are not checked against the
        // call shown.
        @Override public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showOverLockscreen();
        setContentView(R.layout.activity_incoming_call);
        // bind runs after setContentView because it looks its views up by id; called earlier,
        // findViewById would return null and the casts would throw.
        bind(getIntent());

        IntentFilter f = new IntentFilter(CallActionReceiver.ACTION_HANDLED);
        // Receivers registered on API 33 and up take an export flag; NOT_EXPORTED keeps broadcasts
        // from other apps out, and the service's broadcast still arrives because it is addressed
        // to this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(handled, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(handled, f);
        }
    }

    /**
     * A later intent for this screen re-binds onto the same instance instead of leaving it showing
     * the stale call.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        // setIntent matters because act() copies extras from getIntent(); without it Accept would
        // carry the previous call's ids.
        setIntent(intent);
        bind(intent);
    }

    private void bind(Intent src) {
        String kind = strExtra(src, IncomingCallService.EXTRA_KIND);
        String peer = strExtra(src, IncomingCallService.EXTRA_PEER_NAME);
        String room = strExtra(src, IncomingCallService.EXTRA_ROOM_NAME);
        String callType = strExtra(src, IncomingCallService.EXTRA_CALL_TYPE);
        boolean group = "group".equals(kind);
        // A group call shows the room name, else "Group call"; a 1:1 call shows the peer name,
        // else "Incoming call".
        String title = group ? (room.isEmpty() ? "Group call" : room)
                : (peer.isEmpty() ? "Incoming call" : peer);
        boolean video = "video".equals(callType);
        // Only a group call with a known caller prefixes the subtitle; for example kind "group",
        // peer "P" and call_type "video" give "P · Incoming video call", while a 1:1 video call
        // gives just "Incoming video call".
        String subtitle = (group && !peer.isEmpty() ? peer + " \u00b7 " : "")
                + (video ? "Incoming video call" : "Incoming call");

        ((TextView) findViewById(R.id.call_title)).setText(title);
        ((TextView) findViewById(R.id.call_subtitle)).setText(subtitle);

        // Listeners are set again on every bind; they read getIntent() when clicked, not the
        // intent bound here.
        findViewById(R.id.btn_accept).setOnClickListener(v -> act(CallActionReceiver.ACTION_ACCEPT));
        findViewById(R.id.btn_decline).setOnClickListener(v -> act(CallActionReceiver.ACTION_DECLINE));
    }

    private void act(String action) {
        // Hands the choice to CallActionReceiver together with this call's extras.
        Intent i = new Intent(this, CallActionReceiver.class);
        i.setAction(action);
        i.replaceExtras(getIntent());
        sendBroadcast(i);
        // The screen closes right after sending; the broadcast does not close it.
        finish();
    }

    private void showOverLockscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // From API 27 these activity methods are used; the window flags below are added on
            // every version, so older versions rely on them alone.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        //noinspection deprecation
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static String strExtra(Intent intent, String key) {
        String v = intent != null ? intent.getStringExtra(key) : null;
        // A missing extra and a null intent both become "", which the title rules treat as
        // unknown.
        return v == null ? "" : v;
    }

    @Override protected void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, for example when onCreate
        // failed before registering; that exception is ignored.
        try { unregisterReceiver(handled); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
