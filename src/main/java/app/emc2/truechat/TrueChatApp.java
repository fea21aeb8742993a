/*
 * Creates the "Messages" notification channel at process start so it exists before any message
 * notification is posted. Creation is skipped below API 26, when no NotificationManager is
 * available, or when the channel already exists.
 */
package app.emc2.truechat;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

/**
 * Application entry. Pre-creates the high-importance "Messages" notification channel with sound
 * and vibration.
 */
public class TrueChatApp extends Application {

    public static final String CHANNEL_MESSAGES = "truechat_messages";

    @Override
    public void onCreate() {
        super.onCreate();
        createMessageChannel();
    }

    private void createMessageChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // An existing channel is left as it is; the settings below only take effect the first time
        // the channel is created.
        if (nm.getNotificationChannel(CHANNEL_MESSAGES) != null) return;

        NotificationChannel ch = new NotificationChannel(CHANNEL_MESSAGES, "Messages",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("New messages and mentions");
        ch.enableVibration(true);
        // Starts at once, vibrates 220 ms, pauses 120 ms and vibrates 220 ms, played once per
        // notification.
        ch.setVibrationPattern(new long[]{0, 220, 120, 220});
        ch.setShowBadge(true);
        // Private visibility shows only a redacted version of the notification on a secure
        // lockscreen.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ch.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
        );
        nm.createNotificationChannel(ch);
    }
}
