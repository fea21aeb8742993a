package app.emc2.truechat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * CallDeclineSender - POSTs /calls/{id}/decline to the TrueChat API from Java.
 *
 * Used from CallActionReceiver on DECLINE, so the call is declined server-side
 * even when there is no JS running. The request runs on a plain background
 * thread.
 *
 * Auth and base URL come from the SharedPreferences that CallPlugin.setAuth()
 * writes. Without a stored token or base URL nothing is sent.
 */
final class CallDeclineSender {

  // User-Agent sent with every native API request.
  private static final String APP_USER_AGENT =
    "TrueChatApp/1 (key YOUR_APP_KEY)";

  private CallDeclineSender() {}

  static void send(Context ctx, String callId, String callerId) {
    // A missing or empty call id sends nothing and starts no thread.
    if (callId == null || callId.isEmpty()) return;
    // Only the application context is kept by the background thread.
    final Context appContext = ctx.getApplicationContext();
    new Thread(() -> {
      HttpURLConnection conn = null;
      try {
        SharedPreferences sp = appContext.getSharedPreferences(CallPlugin.PREFS, Context.MODE_PRIVATE);
        String token   = sp.getString(CallPlugin.KEY_TOKEN, "");
        String apiBase = sp.getString(CallPlugin.KEY_API, "");
        // Empty defaults mean setAuth() never ran; storing empty values through setAuth() also
        // turns sending off.
        if (token.isEmpty() || apiBase.isEmpty()) return;

        // Only one trailing slash is removed: ".../api/" becomes ".../api", giving
        // ".../api/calls/42/decline".
        if (apiBase.endsWith("/")) apiBase = apiBase.substring(0, apiBase.length() - 1);
        URL url = new URL(apiBase + "/calls/" + callId + "/decline");
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", APP_USER_AGENT);
        conn.setDoOutput(true);
        // Connect and read each give up after 8000 ms.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);

        // Strip quotes from the id so it cannot break out of the JSON string.
        String safeCaller = callerId == null ? "" : callerId.replace("\"", "");
        String body = "{\"caller_id\":\"" + safeCaller + "\"}";

        try (OutputStream os = conn.getOutputStream()) {
          os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request; a non-2xx result is only logged and
        // never retried.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
          Log.w("CallDeclineSender", "decline POST rejected: HTTP " + code + (code == 401 ? " - stored token is stale" : ""));
        }
      } catch (Exception e) {
        Log.w("CallDeclineSender", "decline POST failed: " + e.getMessage());
      } finally {
        // Runs on every path; conn is still null if the method returned before opening the
        // connection.
        if (conn != null) conn.disconnect();
      }
    }).start();
  }
}
