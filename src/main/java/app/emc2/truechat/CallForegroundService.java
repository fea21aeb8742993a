/*
 * Keeps the app running during a call by holding an ongoing foreground notification. Each start
 * intent builds a low-priority notification that reopens MainActivity and promotes the service to
 * the foreground with it, while a stop action or a null intent removes the notification and ends
 * the service. On API 26+, createChannel runs before the notification is built, so the channel it
 * names exists.
 */
package app.emc2.truechat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * CallForegroundService - runs as a foreground service with an ongoing
 * notification while a call is active, so the app keeps running when it is
 * in the background or the screen is off.
 */
public class CallForegroundService extends Service {

  private static final String CHANNEL_ID = "truechat_ongoing_call";
  private static final int NOTIF_ID = 4712;

  public static final String ACTION_START = "app.emc2.truechat.CALL_FGS_START";
  public static final String ACTION_STOP = "app.emc2.truechat.CALL_FGS_STOP";
  public static final String EXTRA_TITLE = "title";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent arrives when the system restarts this sticky service after killing it, so that
    // case stops the service instead of showing a notification with no title.
    if (intent == null || ACTION_STOP.equals(intent.getAction())) {
      stopSelfSafe();
      return Service.START_NOT_STICKY;
    }

    String title = intent.getStringExtra(EXTRA_TITLE);
    if (title == null || title.isEmpty()) title = "Call in progress";

    createChannel();

    Intent open = new Intent(this, MainActivity.class);
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 0 with FLAG_UPDATE_CURRENT means repeated starts reuse one PendingIntent, and
    // FLAG_IMMUTABLE exists only from API 23.
    int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) piFlags |= PendingIntent.FLAG_IMMUTABLE;
    PendingIntent contentPI = PendingIntent.getActivity(this, 0, open, piFlags);

    Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.sym_action_call)
      .setContentTitle(title)
      .setContentText("Tap to return to the call")
      .setOngoing(true)
      .setContentIntent(contentPI)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .build();

    // Failures are only logged, so the method still returns START_STICKY.
    try {
      // Declare the microphone foreground service type on API 29+.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      } else {
        startForeground(NOTIF_ID, n);
      }
    } catch (Exception e) {
      Log.w("CallForegroundService", "startForeground failed: " + e.getMessage());
    }
    // If the system kills the service, START_STICKY asks it to restart the service with a null
    // intent, which the first branch turns into a stop.
    return Service.START_STICKY;
  }

  // Remove the notification and stop, using the flag-based stopForeground on API 24+.
  private void stopSelfSafe() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      stopForeground(STOP_FOREGROUND_REMOVE);
    } else {
      stopForeground(true);
    }
    stopSelf();
  }

  private void createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // An existing channel is left untouched, so the low importance and silent sound below apply
    // only when it is first created.
    if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel ch = new NotificationChannel(
      CHANNEL_ID,
      "Ongoing call",
      NotificationManager.IMPORTANCE_LOW
    );
    ch.setDescription("Shown while a call is active in the background");
    ch.setSound(null, null);
    nm.createNotificationChannel(ch);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The service is only ever started, never bound.
    return null;
  }
}
