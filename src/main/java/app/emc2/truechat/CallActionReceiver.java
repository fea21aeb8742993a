package app.emc2.truechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * CallActionReceiver - Handles the Accept / Decline buttons on the incoming
 * call notification.
 *
 * It always stops the ringing in IncomingCallService first and broadcasts
 * CALL_HANDLED, then routes the tap:
 *
 *  ACCEPT
 *   Stores the call extras in CallStore for CallPlugin.getPendingCall() and
 *   launches MainActivity with cap_call_action=accept. FLAG_ACTIVITY_NEW_TASK
 *   is required because the activity is started from a receiver context.
 *
 *  DECLINE
 *   For non-group calls, POSTs /calls/{id}/decline on a background thread
 *   via CallDeclineSender.
 */
public class CallActionReceiver extends BroadcastReceiver {

  public static final String ACTION_ACCEPT  = "app.emc2.truechat.CALL_ACCEPT";
  public static final String ACTION_DECLINE = "app.emc2.truechat.CALL_DECLINE";

  // Broadcast (within this package) telling listeners that the incoming call
  // was handled by a notification action or that its ring ended.
  public static final String ACTION_HANDLED = "app.emc2.truechat.CALL_HANDLED";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    // Always end the ring when either action button is tapped.
    Intent ring = new Intent(context, IncomingCallService.class);
    ring.setAction(IncomingCallService.ACTION_STOP);
    try { context.startService(ring); } catch (Exception ignored) {}

    // setPackage limits delivery to this app's own receivers.
    try { context.sendBroadcast(new Intent(ACTION_HANDLED).setPackage(context.getPackageName())); } catch (Exception ignored) {}

    if (ACTION_ACCEPT.equals(action)) {
      // Hand the call to CallPlugin.getPendingCall() through memory.
      CallStore.pendingAccept = extrasToMap(intent);

      // Bring the UI up explicitly so the user sees the call.
      Intent mainIntent = new Intent(context, MainActivity.class);
      // SINGLE_TOP lets a MainActivity already on top take this as a new intent instead of
      // stacking a second one.
      mainIntent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
      );
      // All original extras are carried over, then cap_call_action is added.
      mainIntent.putExtras(intent);
      mainIntent.putExtra("cap_call_action", "accept");
      try { context.startActivity(mainIntent); } catch (Exception ignored) {}

    } else if (ACTION_DECLINE.equals(action)) {
      // Group calls are not declined server-side from here.
      if ("group".equals(intent.getStringExtra("kind"))) return;
      // Decline server-side on a background thread.
      CallDeclineSender.send(
        context,
        intent.getStringExtra("call_id"),
        intent.getStringExtra("peer_id")
      );
    }
  }

  // Copy the notification extras that are present into a map.
  static Map<String, String> extrasToMap(Intent i) {
    // Absent extras are left out rather than stored as null, so JS only sees keys that were sent.
    Map<String, String> m = new HashMap<>();
    put(m, i, "type"); put(m, i, "call_id"); put(m, i, "peer_id");
    put(m, i, "peer_name"); put(m, i, "room_id"); put(m, i, "room_name");
    put(m, i, "call_type"); put(m, i, "kind");
    return m;
  }

  private static void put(Map<String, String> m, Intent i, String key) {
    String v = i.getStringExtra(key);
    if (v != null) m.put(key, v);
  }

}
