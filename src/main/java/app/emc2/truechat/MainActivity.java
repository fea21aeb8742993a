/*
 * Hosts the web app in a Capacitor bridge and adds the native call pieces around it. onCreate
 * registers CallPlugin, grants the WebView camera and microphone only for the app's own origin,
 * and asks for the runtime permissions those need. An accept tap from the ring notification, on
 * cold start or through onNewIntent, stops IncomingCallService, stores the call in
 * CallStore.pendingAccept and signals CallPlugin. Picture-in-picture is driven by the static
 * pipEligible flag: setPipEligible arms it, onUserLeaveHint or the system on Android 12+ enters
 * PiP, and mode changes are reported back to CallPlugin.
 */
package app.emc2.truechat;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.Map;

public class MainActivity extends BridgeActivity {

    // Picture-in-Picture: while a call is marked eligible, leaving the app shrinks it into a PiP
    // window instead of backgrounding it.
    private static final boolean PIP_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; // 26
    /**
     * PIP_W and PIP_H only form the 192:170 aspect ratio built in pipParams; they are not used as
     * sizes.
     */
    private static final int PIP_W = 192;
    private static final int PIP_H = 170;
    /** When true, leaving the app enters PiP. */
    static volatile boolean pipEligible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register CallPlugin before super.onCreate so the bridge picks it up.
        registerPlugin(CallPlugin.class);
        // A recreated activity gets back the intent whose accept it already handled; drop the
        // action before BridgeActivity hands that intent to onNewIntent and the check below.
        if (savedInstanceState != null) getIntent().removeExtra("cap_call_action");
        super.onCreate(savedInstanceState);

        // Grant the WebView's permission requests (camera/mic for calls) to pages of the app's own
        // origin. Extends the bridge's own WebChromeClient to keep its remaining behaviour intact.
        getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Both the grant and the deny are posted to the UI thread.
                if (isAppOrigin(request.getOrigin())) {
                    // Grants every resource the page asked for, not only camera and microphone.
                    runOnUiThread(() -> request.grant(request.getResources()));
                } else {
                    runOnUiThread(request::deny);
                }
            }
        });

        // The WebView can only capture camera/mic once the app holds the runtime permissions;
        // request any that are missing in a single request.
        final String[] captureGrants = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
        };
        boolean needsRequest = false;
        // One missing permission is enough to request both in one dialog; the result is not
        // handled in this class.
        for (final String p : captureGrants) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                needsRequest = true;
                break;
            }
        }
        if (needsRequest) {
            ActivityCompat.requestPermissions(this, captureGrants, 0);
        }

        // Cold start from the notification's accept action; warm starts arrive via onNewIntent.
        handleCallAccept(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleCallAccept(intent);
    }

    /**
     * Handles the accept action from the incoming-call notification: stops the ring, stores the call
     * as pending accept and notifies the plugin.
     */
    private void handleCallAccept(Intent intent) {
        // Any other intent, including a normal launch, is ignored, as is an old one relaunched
        // from recents.
        if (intent == null || !"accept".equals(intent.getStringExtra("cap_call_action"))
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;

        Intent s = new Intent(this, IncomingCallService.class);
        // The stop carries no call id, so the service's id filter lets it stop whatever is
        // ringing.
        s.setAction(IncomingCallService.ACTION_STOP);
        try { startService(s); } catch (Exception ignored) {}

        // Keep the accepted call's extras as pending so the web side can pick it up once ready.
        Map<String, String> extras = CallActionReceiver.extrasToMap(intent);
        String cid = extras.get("call_id");
        // Stored only when a call id is present; notifyAccepted runs either way.
        if (cid != null && !cid.isEmpty()) CallStore.pendingAccept = extras;
        // And notify an already-live bridge.
        CallPlugin.notifyAccepted();
    }

    private boolean isAppOrigin(Uri origin) {
        if (origin == null || origin.getScheme() == null || origin.getHost() == null) return false;
        // Either the bridge's local URL or its app URL may match; a null one is skipped.
        for (String url : new String[]{ getBridge().getLocalUrl(), getBridge().getAppUrl() }) {
            if (url == null) continue;
            Uri app = Uri.parse(url);
            if (origin.getScheme().equalsIgnoreCase(app.getScheme())
                    && origin.getHost().equalsIgnoreCase(app.getHost())
                    && origin.getPort() == app.getPort()) {
                return true;
            }
        }
        return false;
    }

    static boolean isPipSupported() {
        return PIP_SUPPORTED;
    }

    private PictureInPictureParams.Builder pipParams() {
        return new PictureInPictureParams.Builder().setAspectRatio(new Rational(PIP_W, PIP_H));
    }

    /** Manually enter PiP. True if it entered. */
    boolean enterPip() {
        // Returns false below API 26 or when already in PiP.
        if (!PIP_SUPPORTED || isInPictureInPictureMode()) return false;
        try {
            return enterPictureInPictureMode(pipParams().build());
        } catch (Exception e) {
            return false;
        }
    }

    /** Arm/disarm auto-PiP. On Android 12+ the system enters PiP itself when the user leaves. */
    void setPipEligible(final boolean eligible) {
        // The flag is set even without PiP support; enterPip then simply returns false.
        pipEligible = eligible;
        if (!PIP_SUPPORTED) return;
        runOnUiThread(() -> {
            // Below Android 12 auto-enter does not exist, so onUserLeaveHint does the entering.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
            try {
                setPictureInPictureParams(pipParams().setAutoEnterEnabled(eligible).build());
            } catch (Exception ignored) {}
        });
    }

    /** Leaving the app while eligible → shrink to PiP instead of backgrounding. */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (pipEligible) enterPip();
    }

    @Override
    public void onDestroy() {
        // When the activity is finishing, disarm PiP and stop the call foreground service.
        if (isFinishing()) {
            pipEligible = false;
            try {
                Intent fgs = new Intent(this, CallForegroundService.class);
                fgs.setAction(CallForegroundService.ACTION_STOP);
                startService(fgs);
            } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    @Override
    public void onPictureInPictureModeChanged(final boolean inPip, final Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        // Let the web page relayout into / out of PiP.
        CallPlugin.notifyPipChanged(inPip);
    }
}
