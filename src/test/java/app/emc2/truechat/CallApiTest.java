/*
 * Checks the HTTP requests the app sends to its API for a ringing call and for a decline. They go
 * to an ApiPeer on loopback that records each request as one string. Before each test the page is
 * launched and setAuth gets a token and the peer's base URL, and the peer is stopped after each
 * test. A request that must not happen is checked by polling for 500 ms and getting null.
 */
package app.emc2.truechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6 and 12: the ringing ack and the decline that the app POSTs to its API. */
@RunWith(RobolectricTestRunner.class)
public class CallApiTest {

    private final Device device = new Device();
    private ApiPeer api;
    private WebPage page;

    @Before
    public void pageGivesAuth() throws Exception {
        api = new ApiPeer();
        page = new WebPage(WebPage.launch().get());
        setAuth("tok", api.apiBase());
    }

    @After
    public void closeApi() {
        api.close();
    }

    /**
     * JSONObject.put with a null value removes the key, so setAuth(null, null) sends an object
     * with neither key, which drops the auth.
     */
    private void setAuth(String token, String apiBase) throws Exception {
        page.call("CallPlugin", "setAuth", new JSONObject().put("token", token).put("apiBase", apiBase).toString());
    }

    /**
     * Sends the decline action of the current ringing notification, then runs the commands it
     * causes; it needs a running IncomingCallService.
     */
    private void tapDecline() throws Exception {
        Notification n = shadowOf(device.service(IncomingCallService.class)).getLastForegroundNotification();
        n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        device.run();
    }

    @Test
    public void ringingOneToOneCallAcksToTheApi() throws Exception {
        device.push("type", "incoming_call", "call_id", "c1", "caller_id", "u1");
        // The path is the API base plus /calls/<call_id>/ringing, the header is "Bearer " plus the
        // token, and the body holds only caller_id.
        assertEquals("POST /api/calls/c1/ringing | Bearer tok | {\"caller_id\":\"u1\"}", api.next(5000));
    }

    @Test
    public void noAckForAGroupCallNorWithoutAuthOrCallId() throws Exception {
        // Three pushes, none of which may reach the API: a group call, a call with no call_id, and
        // a call after the auth was cleared.
        device.push("type", "incoming_group_call", "call_id", "g1", "host_id", "h1");
        device.push("type", "incoming_call", "caller_id", "u1");
        setAuth(null, null);
        device.push("type", "incoming_call", "call_id", "c2", "caller_id", "u1");
        assertNull(api.next(500));
    }

    @Test
    public void declineFromTheNotificationPostsTheDecline() throws Exception {
        // A base ending in "/" must still give /api/calls/c1/ringing, and with the quote in the
        // caller id the body still reads u1.
        setAuth("tok", api.apiBase() + "/");
        device.push("type", "incoming_call", "call_id", "c1", "caller_id", "u\"1");
        assertEquals("POST /api/calls/c1/ringing | Bearer tok | {\"caller_id\":\"u1\"}", api.next(5000));

        tapDecline();
        assertNull(device.service(IncomingCallService.class));
        // The decline goes to /calls/c1/decline with the same header and body as the ring ack.
        assertEquals("POST /api/calls/c1/decline | Bearer tok | {\"caller_id\":\"u1\"}", api.next(5000));
    }

    @Test
    public void declineOfAGroupCallOrOfACallWithoutIdPostsNothing() throws Exception {
        device.push("type", "incoming_group_call", "call_id", "g1", "host_id", "h1");
        tapDecline();
        device.push("type", "incoming_call", "caller_id", "u1");
        tapDecline();
        assertNull(api.next(500));
    }

    @Test
    public void rejectedPostIsOnlyLogged() throws Exception {
        // Every request gets 401, but the ring continues and the decline is still posted. The
        // final poll returns null, so neither post is sent again.
        api.status = 401;
        device.push("type", "incoming_call", "call_id", "c1", "caller_id", "u1");
        assertNotNull(api.next(5000));
        assertNotNull(device.service(IncomingCallService.class));
        tapDecline();
        assertEquals("POST /api/calls/c1/decline | Bearer tok | {\"caller_id\":\"u1\"}", api.next(5000));
        assertNull(api.next(500));
    }
}
