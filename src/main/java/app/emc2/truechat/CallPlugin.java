package app.emc2.truechat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

/**
 * CallPlugin - native bridge exposed to JavaScript.
 *
 * JS interacts with this plugin via:
 *  - CallPlugin.setAuth({ token, apiBase })     store auth for native API POSTs
 *  - CallPlugin.getPendingCall()               consume an accepted incoming call
 *  - CallPlugin.startCallService({title})      start the call foreground service
 *  - CallPlugin.stopCallService()
 *  - Picture-in-Picture and audio routing methods
 *  - listeners: "callAccepted", "pipChanged"
 */
@CapacitorPlugin(name = "CallPlugin")
public class CallPlugin extends Plugin {

  /**
   * These keys are also read by CallDeclineSender and CallRingAckSender; renaming one silently
   * stops the native POSTs.
   */
  static final String PREFS = "truechat_call_prefs";
  static final String KEY_TOKEN = "auth_token";
  static final String KEY_API = "api_base";

  // Process-wide handle so native code can notify JS of events.
  private static CallPlugin instance;

  @Override
  public void load() {
    // The most recently loaded instance receives every static notify call.
    instance = this;
  }

  // --- Auth (for native API POSTs) ---

  @PluginMethod
  public void setAuth(PluginCall call) {
    // Missing values are stored as empty strings, which turns the native POSTs off.
    String token = call.getString("token", "");
    String apiBase = call.getString("apiBase", "");
    SharedPreferences sp = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // apply() returns before the write reaches disk; readers in this process see the new values at
    // once.
    sp.edit().putString(KEY_TOKEN, token).putString(KEY_API, apiBase).apply();
    call.resolve();
  }

  // --- Pending accepted call, consumed once ---

  @PluginMethod
  public void getPendingCall(PluginCall call) {
    // CallStore.pendingAccept is set by CallActionReceiver (ACCEPT action)
    // and cleared here when read.
    Map<String, String> pending = CallStore.pendingAccept;
    // Read and then cleared, so each accepted call reaches JS once and a second call returns
    // hasCall false.
    CallStore.pendingAccept = null;

    JSObject ret = new JSObject();
    if (pending == null) {
      ret.put("hasCall", false);
    } else {
      ret.put("hasCall", true);
      for (Map.Entry<String, String> e : pending.entrySet()) {
        // Call extras sit at the top level next to hasCall.
        ret.put(e.getKey(), e.getValue());
      }
    }
    call.resolve(ret);
  }

  // --- Foreground service lifecycle ---

  @PluginMethod
  public void startCallService(PluginCall call) {
    String title = call.getString("title", "Call in progress");
    Intent i = new Intent(getContext(), CallForegroundService.class);
    i.setAction(CallForegroundService.ACTION_START);
    i.putExtra(CallForegroundService.EXTRA_TITLE, title);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getContext().startForegroundService(i);
      } else {
        getContext().startService(i);
      }
    } catch (Exception ignored) {}
    call.resolve();
  }

  @PluginMethod
  public void stopCallService(PluginCall call) {
    Intent i = new Intent(getContext(), CallForegroundService.class);
    i.setAction(CallForegroundService.ACTION_STOP);
    try {
      // Goes through startService so the running service gets ACTION_STOP in onStartCommand.
      getContext().startService(i);
    } catch (Exception ignored) {}
    call.resolve();
  }

  // --- Native -> JS event push ---

  // Tells JS that the user accepted a call natively.
  static void notifyAccepted() {
    CallPlugin p = instance;
    if (p != null) {
      // ts is wall-clock time in milliseconds.
      p.notifyListeners("callAccepted", new JSObject().put("ts", System.currentTimeMillis()));
    }
  }

  // --- Picture-in-Picture ---

  @PluginMethod
  public void pipSupported(PluginCall call) {
    call.resolve(new JSObject().put("supported", MainActivity.isPipSupported()));
  }

  @PluginMethod
  public void setPipEligible(PluginCall call) {
    // A missing or null "eligible" means false.
    boolean eligible = Boolean.TRUE.equals(call.getBoolean("eligible", false));
    if (getActivity() instanceof MainActivity) {
      ((MainActivity) getActivity()).setPipEligible(eligible);
    } else {
      // With no MainActivity attached, the static flag is written directly.
      MainActivity.pipEligible = eligible;
    }
    call.resolve();
  }

  @PluginMethod
  public void enterPip(PluginCall call) {
    boolean ok = false;
    if (getActivity() instanceof MainActivity) {
      // Without a MainActivity, entered stays false.
      ok = ((MainActivity) getActivity()).enterPip();
    }
    call.resolve(new JSObject().put("entered", ok));
  }

  // Tells JS when Picture-in-Picture mode is entered or left.
  static void notifyPipChanged(boolean inPip) {
    CallPlugin p = instance;
    if (p != null) {
      p.notifyListeners("pipChanged", new JSObject().put("inPip", inPip));
    }
  }

  // --- Audio output routing (earpiece vs loudspeaker), see AudioRouter ---

  @PluginMethod
  public void audioRouteInfo(PluginCall call) {
    call.resolve(new JSObject()
      .put("supported", true)
      .put("hasEarpiece", AudioRouter.hasEarpiece(getContext()))
      .put("route", AudioRouter.current(getContext())));
  }

  @PluginMethod
  public void setAudioRoute(PluginCall call) {
    String want = call.getString("route", AudioRouter.SPEAKER);
    // begin() rather than apply(), so the first route change also claims the communication audio
    // mode.
    String got = AudioRouter.begin(getContext(), want);
    call.resolve(new JSObject().put("route", got));
  }

  @PluginMethod
  public void releaseAudioRoute(PluginCall call) {
    AudioRouter.release(getContext());
    call.resolve();
  }
}
