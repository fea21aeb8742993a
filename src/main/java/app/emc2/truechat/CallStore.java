package app.emc2.truechat;

import java.util.Map;

/**
 * CallStore - in-memory handoff between native layers and CallPlugin.
 *
 * Not persisted: the value lives until CallPlugin.getPendingCall() reads and
 * clears it, or until the process dies.
 */
public final class CallStore {

  private CallStore() {}

  // Extras of an accepted call, set by CallActionReceiver (ACCEPT) and
  // read once by CallPlugin.getPendingCall().
  public static volatile Map<String, String> pendingAccept;

}
