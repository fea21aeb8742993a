package app.emc2.truechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 4: the process and MainActivity starting, and what the page sets up first. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void processStartCreatesTheMessagesChannel() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationChannel ch = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(TrueChatApp.CHANNEL_MESSAGES);
        assertEquals("Messages", ch.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
        assertArrayEquals(new long[]{0, 220, 120, 220}, ch.getVibrationPattern());
    }

    @Test
    public void launcherStartsTheBridgeWithCallPluginAndAsksForCapture() throws Exception {
        MainActivity activity = WebPage.launch().get();
        assertNotNull(activity.getBridge().getPlugin("CallPlugin"));
        assertNotNull(activity.getBridge().getPlugin("PushNotifications"));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        new WebPage(activity).call("CallPlugin", "setAuth", "{\"token\":\"t0k\",\"apiBase\":\"http://127.0.0.1:1/api\"}");
        SharedPreferences sp = activity.getSharedPreferences(CallPlugin.PREFS, Context.MODE_PRIVATE);
        assertEquals("t0k", sp.getString(CallPlugin.KEY_TOKEN, null));
        assertEquals("http://127.0.0.1:1/api", sp.getString(CallPlugin.KEY_API, null));
    }
}
