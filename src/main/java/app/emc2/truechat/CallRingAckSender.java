package app.emc2.truechat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * CallRingAckSender - POSTs /calls/{id}/ringing to the TrueChat API from Java,
 * so the caller learns that the callee's device is ringing.
 *
 * The request runs on a plain background thread.
 *
 * Auth/base-URL come from the SharedPreferences that CallPlugin.setAuth()
 * writes; without stored auth nothing is sent.
 */
final class CallRingAckSender {

  // User-Agent sent with every native API request.
  private static final String APP_USER_AGENT =
    "TrueChatApp/1 (key YOUR_APP_KEY)";

  private CallRingAckSender() {}

  static void send(Context ctx, String callId, String callerId) {
    // A missing or empty call id sends nothing and starts no thread.
    if (callId == null || callId.isEmpty()) return;
    final Context appContext = ctx.getApplicationContext();
    new Thread(() -> {
      HttpURLConnection conn = null;
      try {
        SharedPreferences sp = appContext.getSharedPreferences(CallPlugin.PREFS, Context.MODE_PRIVATE);
        String token   = sp.getString(CallPlugin.KEY_TOKEN, "");
        String apiBase = sp.getString(CallPlugin.KEY_API, "");
        // No stored token or base URL means setAuth() has not supplied auth; nothing is sent.
        if (token.isEmpty() || apiBase.isEmpty()) return;

        // Drop a trailing slash so the path does not get a double slash.
        if (apiBase.endsWith("/")) apiBase = apiBase.substring(0, apiBase.length() - 1);
        // Example: a base of ".../api/" becomes ".../api", giving ".../api/calls/42/ringing".
        URL url = new URL(apiBase + "/calls/" + callId + "/ringing");
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", APP_USER_AGENT);
        conn.setDoOutput(true);
        conn.setConnectTimeout(8000);
        // Connect and read each give up after 8000 ms.
        conn.setReadTimeout(8000);

        // Strip quotes from the id so it cannot break out of the JSON string.
        String safeCaller = callerId == null ? "" : callerId.replace("\"", "");
        String body = "{\"caller_id\":\"" + safeCaller + "\"}";
        try (OutputStream os = conn.getOutputStream()) {
          os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request; a rejected ack is only logged and never
        // retried.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
          Log.w("CallRingAckSender", "ringing ack POST rejected: HTTP " + code + (code == 401 ? " - stored token is stale" : ""));
        }
      } catch (Exception e) {
        Log.w("CallRingAckSender", "ringing POST failed: " + e.getMessage());
      } finally {
        // conn is still null if the method returned before opening the connection.
        if (conn != null) conn.disconnect();
      }
    }).start();
  }
}
