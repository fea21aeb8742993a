/*
 * Checks the CallPlugin methods the page uses during a call: the ongoing-call foreground service,
 * picture-in-picture and audio routing. Each test has its own Device and a launched MainActivity,
 * and calls from the page go through WebPage against that activity. main is kept as a controller
 * so the test can drive lifecycle steps such as userLeaving and destroy. Service starts asked for
 * by the page take effect only once device.run delivers them.
 */
package app.emc2.truechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.util.Arrays;
import java.util.List;

/** Jobs 13, 14 and 15: what the page runs during a call. */
@RunWith(RobolectricTestRunner.class)
public class CallSessionTest {

    private final Device device = new Device();
    private final ActivityController<MainActivity> main = WebPage.launch();
    private final WebPage page = new WebPage(main.get());

    private Notification ongoingNotification() {
        return shadowOf(device.service(CallForegroundService.class)).getLastForegroundNotification();
    }

    @Test
    public void callServiceRunsInTheForegroundUntilStopped() throws Exception {
        // With a title, the service runs as a microphone-type foreground service on channel
        // truechat_ongoing_call, and the title becomes the notification title.
        page.call("CallPlugin", "startCallService", "{\"title\":\"Call with Bob\"}");
        device.run();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                device.service(CallForegroundService.class).getForegroundServiceType());
        assertEquals("truechat_ongoing_call", ongoingNotification().getChannelId());
        assertEquals("Call with Bob", ongoingNotification().extras.getString(Notification.EXTRA_TITLE));

        // stopCallService ends the service once its stop is processed by device.run.
        page.call("CallPlugin", "stopCallService", "{}");
        device.run();
        assertNull(device.service(CallForegroundService.class));

        // Without a title, the notification falls back to "Call in progress".
        page.call("CallPlugin", "startCallService", "{}");
        device.run();
        assertEquals("Call in progress", ongoingNotification().extras.getString(Notification.EXTRA_TITLE));
        // Finishing and destroying the activity must stop the call service without any
        // stopCallService call from the page.
        main.get().finish();
        main.pause().stop().destroy();
        device.run();
        assertNull(device.service(CallForegroundService.class));
    }

    @Test
    public void pageEntersPictureInPictureAndHearsOfIt() throws Exception {
        assertTrue(page.call("CallPlugin", "pipSupported", "{}").getBoolean("supported"));
        String changed = page.listen("CallPlugin", "pipChanged");
        // enterPip puts the activity into picture-in-picture at once. The page event comes only
        // when the mode change is reported, which the test calls by hand on the next line.
        assertTrue(page.call("CallPlugin", "enterPip", "{}").getBoolean("entered"));
        assertTrue(main.get().isInPictureInPictureMode());
        main.get().onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(page.answer(changed).getJSONObject("data").getBoolean("inPip"));
    }

    @Test
    public void leavingTheAppEntersPictureInPictureOnlyWhileEligible() throws Exception {
        // setPipEligible controls the automatic picture-in-picture on user leave: with false the
        // activity stays out, with true it goes in.
        page.call("CallPlugin", "setPipEligible", "{\"eligible\":false}");
        main.userLeaving();
        assertFalse(main.get().isInPictureInPictureMode());
        page.call("CallPlugin", "setPipEligible", "{\"eligible\":true}");
        main.userLeaving();
        assertTrue(main.get().isInPictureInPictureMode());
    }

    @Test
    public void audioRouteClaimsTheCallModeOnceAndReleasesIt() throws Exception {
        AudioManager audio = main.get().getSystemService(AudioManager.class);
        List<AudioDeviceInfo> devices = Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build());
        // The output and communication device lists both hold a speaker and an earpiece, so the
        // earpiece can be chosen.
        shadowOf(audio).setOutputDevices(devices);
        shadowOf(audio).setAvailableCommunicationDevices(devices);

        JSONObject info = page.call("CallPlugin", "audioRouteInfo", "{}");
        assertTrue(info.getBoolean("hasEarpiece"));
        // Before any route is set, the route reads speaker.
        assertEquals("speaker", info.getString("route"));
        assertEquals("earpiece", page.call("CallPlugin", "setAudioRoute", "{\"route\":\"earpiece\"}").getString("route"));
        // Choosing the earpiece also puts the audio manager in MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // An unknown route name such as "loud" gives speaker rather than an error.
        assertEquals("speaker", page.call("CallPlugin", "setAudioRoute", "{\"route\":\"loud\"}").getString("route"));

        // Release returns the mode to MODE_NORMAL and clears the communication device.
        page.call("CallPlugin", "releaseAudioRoute", "{}");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
        // With another mode set by someone else, a second release leaves that mode alone, so
        // release undoes only the call mode the plugin set.
        audio.setMode(AudioManager.MODE_RINGTONE);
        page.call("CallPlugin", "releaseAudioRoute", "{}");
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
    }
}
