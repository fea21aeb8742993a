/*
 * Checks how call pushes become a ringing foreground service with a CallStyle notification, a
 * ringtone and vibration, and how cancel pushes and the TTL end it. It also checks how the
 * full-screen IncomingCallActivity shows the call and acts on it, and that other pushes reach the
 * PushNotifications plugin. The @Before sets a ring volume and makes every MediaPlayer have a
 * known length and be recorded in players. Time is moved with idleFor, which advances the main
 * looper's clock and then lets Device deliver the service commands and stops that followed.
 */
package app.emc2.truechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 5, 7, 8 and 9: call pushes ring, cancel and reach the full-screen screen; others go on. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final Vibrator vibrator = app.getSystemService(Vibrator.class);
    /**
     * Every MediaPlayer created during a test, in order, so players.get(0) is the first ringtone.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final Device device = new Device();

    @Before
    public void phoneWithRingtone() {
        // A ring volume of 5 keeps the sound path in use; the vibrate-only test lowers it to 0.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Any source gets a 30 000 ms duration and no preparation delay, so the ringtone player
        // can prepare and play without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private Notification ringNotification() {
        return shadowOf(device.service(IncomingCallService.class)).getLastForegroundNotification();
    }

    /**
     * Advances the main looper's clock by millis so delayed work such as the TTL stop runs, then
     * lets Device process the commands that result.
     */
    private void idleFor(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        device.run();
    }

    @Test
    public void incomingCallPushRingsInTheForegroundUntilItsTtl() throws Exception {
        // ttl_ms 20000 sets how long the call rings, and call_type video changes the notification
        // text.
        device.push("type", "incoming_call", "call_id", "c1", "caller_id", "u1", "caller_name", "Alice",
                "call_type", "video", "ttl_ms", "20000");

        IncomingCallService service = device.service(IncomingCallService.class);
        // The ringing service is a short-service foreground service.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE, service.getForegroundServiceType());
        Notification n = ringNotification();
        assertEquals(IncomingCallService.CHANNEL_ID, n.getChannelId());
        // The template extra names Notification$CallStyle, showing that the notification is a
        // call-style one.
        assertEquals("android.app.Notification$CallStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Alice", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Incoming video call", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(IncomingCallActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // One ringtone player, playing and looping, plus a vibration pattern repeating from index
        // 0.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());
        assertArrayEquals(new long[]{0, 1000, 1000}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());

        // At 19 999 ms the ringtone still plays; one more millisecond reaches the 20 000 ms TTL,
        // which stops the service and the vibration.
        idleFor(19_999);
        assertTrue(players.get(0).isPlaying());
        idleFor(1);
        assertNull(device.service(IncomingCallService.class));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void notificationAndScreenReadAlike() throws Exception {
        // Blank fields exercise the fallbacks. A one-to-one call with nothing set reads "Incoming
        // call" twice. A group call uses the room name as title and puts the host name before the
        // call text, joined by a middle dot. With everything blank, a group call reads "Group
        // call".
        String[][] cases = {
            // kind of push, peer name, room name, call type -> title, subtitle
            {"incoming_call", "", "", "", "Incoming call", "Incoming call"},
            {"incoming_group_call", "Bob", "Team", "video", "Team", "Bob \u00b7 Incoming video call"},
            {"incoming_group_call", "", "", "", "Group call", "Incoming call"},
        };
        for (String[] c : cases) {
            // The call_id is built from the expected title, so each row is a separate call with
            // its own id.
            device.push("type", c[0], "call_id", "c-" + c[4], "host_name", c[1], "room_name", c[2], "call_type", c[3]);
            Notification n = ringNotification();
            assertEquals(c[4], n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(c[5], n.extras.getString(Notification.EXTRA_TEXT));
            // The screen is built from the notification's own full-screen intent, so both must
            // show the same title and subtitle.
            IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class,
                    shadowOf(n.fullScreenIntent).getSavedIntent()).setup().get();
            assertEquals(c[4], ((TextView) screen.findViewById(R.id.call_title)).getText().toString());
            assertEquals(c[5], ((TextView) screen.findViewById(R.id.call_subtitle)).getText().toString());
        }
    }

    @Test
    public void cancelPushEndsTheRing() throws Exception {
        device.push("type", "incoming_call", "call_id", "c1", "caller_name", "Alice");
        // The cancel carries the ringing call's id, so it ends that ring.
        device.push("type", "call_cancel", "call_id", "c1");

        assertNull(device.service(IncomingCallService.class));
        assertFalse(players.get(0).isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        // Ending the ring also abandons audio focus, removes every posted notification and
        // broadcasts ACTION_HANDLED.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> CallActionReceiver.ACTION_HANDLED.equals(i.getAction())));
    }

    @Test
    public void onlyAStopForTheRingingCallOrForNoCallEndsIt() throws Exception {
        device.push("type", "incoming_call", "call_id", "c2");
        // A cancel for another call id leaves c2 ringing; the next cancel, with no call id, stops
        // the ring.
        device.push("type", "call_cancel", "call_id", "c1");
        assertTrue(players.get(0).isPlaying());
        device.push("type", "call_cancel");
        assertNull(device.service(IncomingCallService.class));
    }

    @Test
    public void invalidTtlRingsFor35Seconds() throws Exception {
        // A ttl_ms that is not a number falls back to 35 000 ms: at 34 999 ms the service still
        // runs, and one more millisecond stops it.
        device.push("type", "incoming_call", "call_id", "c1", "ttl_ms", "soon");
        idleFor(34_999);
        assertNotNull(device.service(IncomingCallService.class));
        idleFor(1);
        assertNull(device.service(IncomingCallService.class));
    }

    @Test
    public void ringerNotNormalOrRingVolumeZeroOnlyVibrates() throws Exception {
        // Vibrate ringer mode and, on the second push, ring volume 0 each skip the ringtone but
        // still vibrate, so players stays empty across both pushes.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        device.push("type", "incoming_call", "call_id", "c1");
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        device.push("type", "incoming_call", "call_id", "c2");

        assertTrue(players.isEmpty());
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void otherPushesReachThePushNotificationsPlugin() throws Exception {
        WebPage page = new WebPage(WebPage.launch().get());
        String listener = page.listen("PushNotifications", "pushNotificationReceived");
        // A message push is not a call, so no ringing service starts, and the page listener gets
        // the push with its keys under data.data.
        device.push("type", "message", "chat_id", "42");

        JSONObject received = page.answer(listener).getJSONObject("data");
        assertEquals("message", received.getJSONObject("data").getString("type"));
        assertEquals("42", received.getJSONObject("data").getString("chat_id"));
        assertNull(device.service(IncomingCallService.class));
    }

    @Test
    public void fullScreenScreenActsOnTheLatestCallAndClosesWhenHandled() throws Exception {
        device.push("type", "incoming_call", "call_id", "c1", "caller_id", "u1", "caller_name", "Alice");
        Intent first = shadowOf(ringNotification().fullScreenIntent).getSavedIntent();
        ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(IncomingCallActivity.class, first).setup();
        assertEquals("Alice", ((TextView) screen.get().findViewById(R.id.call_title)).getText().toString());

        // A second call comes in while the screen is open; handing it the new full-screen intent
        // switches the screen to Bob.
        device.push("type", "incoming_call", "call_id", "c2", "caller_id", "u2", "caller_name", "Bob");
        screen.newIntent(shadowOf(ringNotification().fullScreenIntent).getSavedIntent());
        assertEquals("Bob", ((TextView) screen.get().findViewById(R.id.call_title)).getText().toString());

        // Decline on the screen sends ACTION_DECLINE straight to CallActionReceiver for the latest
        // call c2 and finishes the screen. The ring is gone once device.run has handled the
        // resulting commands.
        screen.get().findViewById(R.id.btn_decline).performClick();
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(CallActionReceiver.ACTION_DECLINE, sent.getAction());
        assertEquals(CallActionReceiver.class.getName(), sent.getComponent().getClassName());
        assertEquals("c2", sent.getStringExtra("call_id"));
        assertTrue(screen.get().isFinishing());
        device.run();
        assertNull(device.service(IncomingCallService.class));

        device.push("type", "incoming_call", "call_id", "c3");
        IncomingCallActivity next = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(ringNotification().fullScreenIntent).getSavedIntent()).setup().get();
        // A cancel for the call an open screen shows also finishes that screen.
        device.push("type", "call_cancel", "call_id", "c3");
        assertTrue(next.isFinishing());
    }
}
