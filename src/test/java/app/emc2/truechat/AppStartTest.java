/*
 * Checks what the app sets up as its process and launcher activity start under Robolectric: the
 * messages notification channel, the bridge with its plugins, the capture permission request,
 * stored auth and the WebView's capture grants. Each test gets the application from
 * RuntimeEnvironment. The activity tests launch MainActivity through WebPage and drive CallPlugin
 * from the page side with WebPage.call. Auth written by setAuth is read back from the
 * CallPlugin.PREFS preferences using CallPlugin's own key constants.
 */
package app.emc2.truechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 4: the process and MainActivity starting, and what the page sets up first. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Nothing in this test creates the channel, so it must already exist once the application has
     * started, before any test code runs.
     */
    @Test
    public void processStartCreatesTheMessagesChannel() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationChannel ch = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(TrueChatApp.CHANNEL_MESSAGES);
        assertEquals("Messages", ch.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
        // The importance and the exact vibration array are both compared, so a change to any of
        // the four pattern values in the app breaks this test.
        assertArrayEquals(new long[]{0, 220, 120, 220}, ch.getVibrationPattern());
    }

    @Test
    public void existingMessagesChannelIsLeftAsItIs() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Deleting the channel made at start lets the test put in one with a different name and
        // importance under the same id.
        nm.deleteNotificationChannel(TrueChatApp.CHANNEL_MESSAGES);
        nm.createNotificationChannel(new NotificationChannel(TrueChatApp.CHANNEL_MESSAGES, "Chats",
                NotificationManager.IMPORTANCE_LOW));
        // Running onCreate a second time must leave that channel as it is: the name stays "Chats"
        // and the importance LOW, not "Messages" and HIGH.
        app.onCreate();
        NotificationChannel ch = nm.getNotificationChannel(TrueChatApp.CHANNEL_MESSAGES);
        assertEquals("Chats", ch.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, ch.getImportance());
    }

    @Test
    public void launcherStartsTheBridgeWithCallPluginAndAsksForCapture() throws Exception {
        // launch returns the controller after setup, so the bridge and its plugins are already
        // registered when they are looked up.
        MainActivity activity = WebPage.launch().get();
        assertNotNull(activity.getBridge().getPlugin("CallPlugin"));
        assertNotNull(activity.getBridge().getPlugin("PushNotifications"));
        // Camera and microphone are asked for in one request in this order; the whole array is
        // compared, so the order counts.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // setAuth takes a JSON object with token and apiBase; here the base is only stored and
        // compared as a string.
        new WebPage(activity).call("CallPlugin", "setAuth", "{\"token\":\"t0k\",\"apiBase\":\"http://127.0.0.1:1/api\"}");
        SharedPreferences sp = activity.getSharedPreferences(CallPlugin.PREFS, Context.MODE_PRIVATE);
        assertEquals("t0k", sp.getString(CallPlugin.KEY_TOKEN, null));
        assertEquals("http://127.0.0.1:1/api", sp.getString(CallPlugin.KEY_API, null));
    }

    @Test
    public void setAuthStoresMissingValuesAsEmpty() throws Exception {
        MainActivity activity = WebPage.launch().get();
        // An empty object must store both keys as empty strings; the null default passed to
        // getString would show if they were left unset.
        new WebPage(activity).call("CallPlugin", "setAuth", "{}");
        SharedPreferences sp = activity.getSharedPreferences(CallPlugin.PREFS, Context.MODE_PRIVATE);
        assertEquals("", sp.getString(CallPlugin.KEY_TOKEN, null));
        assertEquals("", sp.getString(CallPlugin.KEY_API, null));
    }

    /** A capture request as the WebView hands it to the chrome client. */
    private static final class CaptureRequest extends PermissionRequest {
        final Uri origin;
        String[] granted;
        boolean denied;

        CaptureRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override public Uri getOrigin() { return origin; }
        /**
         * It asks for MIDI sysex as well as video and audio, so the grant check also shows whether
         * the whole requested set is passed back.
         */
        @Override public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE, RESOURCE_MIDI_SYSEX};
        }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void webViewCaptureIsGrantedToTheAppsOriginOnly() {
        MainActivity activity = WebPage.launch().get();
        WebChromeClient chrome = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
        // The own origin is the bridge's local URL plus "/"; the other is a different host and
        // port, so only the first matches the app's origin.
        CaptureRequest own = new CaptureRequest(activity.getBridge().getLocalUrl() + "/");
        CaptureRequest other = new CaptureRequest("https://localhost:8443/");
        chrome.onPermissionRequest(own);
        chrome.onPermissionRequest(other);
        // The app's origin gets exactly the array it asked for. The other gets no grant and an
        // explicit deny, so a handler that merely ignored it would fail the denied check.
        assertArrayEquals(own.getResources(), own.granted);
        assertNull(other.granted);
        assertTrue(other.denied);
    }
}
