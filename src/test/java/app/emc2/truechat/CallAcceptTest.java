/*
 * Follows an incoming call from push to acceptance and checks that the page learns of it exactly
 * once. Device delivers the push and runs the services the app starts. CallStore.pendingAccept is
 * the static where an accepted call waits for the page. Accepts come from the notification's
 * answer action, from the full-screen IncomingCallActivity, and as replays through recreation or a
 * launch from recents.
 */
package app.emc2.truechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 10 and 11: an accepted call reaches the web page, once. */
@RunWith(RobolectricTestRunner.class)
public class CallAcceptTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device();

    @Before
    public void noPendingCall() {
        // pendingAccept is static and outlives a test, so it is reset before each one to keep an
        // earlier test's call out.
        CallStore.pendingAccept = null;
    }

    /**
     * Pushes a one-to-one call from u1 named Alice and returns the notification the ringing
     * service put in the foreground. The callers take the answer action or the full-screen intent
     * from it.
     */
    private Notification ringing(String callId) throws Exception {
        device.push("type", "incoming_call", "call_id", callId, "caller_id", "u1", "caller_name", "Alice");
        return shadowOf(device.service(IncomingCallService.class)).getLastForegroundNotification();
    }

    @Test
    public void acceptFromTheNotificationReachesTheRunningPageOnce() throws Exception {
        ActivityController<MainActivity> main = WebPage.launch();
        WebPage page = new WebPage(main.get());
        String accepted = page.listen("CallPlugin", "callAccepted");

        // Sending the answer PendingIntent only records an activity start, so the test hands that
        // intent to the already running MainActivity with newIntent.
        ringing("c1").extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class).send();
        main.newIntent(shadowOf(app).getNextStartedActivity());
        // device.run delivers the service commands the accept caused, after which the ringing
        // service must be gone.
        device.run();

        assertNull(device.service(IncomingCallService.class));
        assertTrue(page.answer(accepted).getJSONObject("data").has("ts"));
        JSONObject call = page.call("CallPlugin", "getPendingCall", "{}");
        assertTrue(call.getBoolean("hasCall"));
        assertEquals("c1", call.getString("call_id"));
        assertEquals("u1", call.getString("peer_id"));
        assertEquals("Alice", call.getString("peer_name"));
        // A second getPendingCall reports no call, so the first read consumes the pending accept.
        assertFalse(page.call("CallPlugin", "getPendingCall", "{}").getBoolean("hasCall"));
    }

    @Test
    public void acceptOnTheScreenStartsTheAppWithThePendingCall() throws Exception {
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(ringing("c2").fullScreenIntent).getSavedIntent()).setup().get();
        screen.findViewById(R.id.btn_accept).performClick();
        device.run();
        assertNull(device.service(IncomingCallService.class));
        // Accepting on the screen stores the call in pendingAccept and starts MainActivity with
        // cap_call_action "accept".
        assertEquals("c2", CallStore.pendingAccept.get("call_id"));

        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("accept", start.getStringExtra("cap_call_action"));
        // The static is cleared before the launch, so getPendingCall can only rebuild c2 and Alice
        // from the start intent's extras.
        CallStore.pendingAccept = null;
        WebPage page = new WebPage(WebPage.launch(start).get());
        JSONObject call = page.call("CallPlugin", "getPendingCall", "{}");
        assertEquals("c2", call.getString("call_id"));
        assertEquals("Alice", call.getString("peer_name"));
    }

    @Test
    public void anAcceptIsNotTakenAgainOnRecreateOrFromRecents() throws Exception {
        // An accept intent that carries only a call id. The copy passed to launch keeps the flag
        // added to accept further down out of the first launch.
        Intent accept = new Intent(app, MainActivity.class)
                .putExtra("cap_call_action", "accept").putExtra("call_id", "c3");
        ActivityController<MainActivity> main = WebPage.launch(new Intent(accept));
        device.run();
        // The first launch's accept is dropped and c4 starts ringing, so an accept taken again
        // below would show up both in pendingAccept and as a stopped ring.
        CallStore.pendingAccept = null;
        ringing("c4");

        // Recreation hands the activity the same intent again, and that replay must not count as a
        // new accept.
        main.recreate();
        device.run();
        assertNull(CallStore.pendingAccept);
        assertNotNull(device.service(IncomingCallService.class));

        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks a launch from recents; that accept is ignored
        // too, and c4 keeps ringing.
        WebPage.launch(accept.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        device.run();
        assertNull(CallStore.pendingAccept);
        assertNotNull(device.service(IncomingCallService.class));
    }
}
