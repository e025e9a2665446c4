/*
 * Creates a low-importance notification channel and puts the given service in the foreground with
 * an ongoing recording notification.
 */
package wishverify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;

/**
 * 将录制 Service 置于前台，通知 id 为 8191（EvidenceService 停止时取消的同一个 id）。
 */
public class ServiceStarter {
    public static final int NOTIFICATION_ID = 8191;
    private static final String CHANNEL_ID = "wishEvidence";

    public static void start(Service service) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Calling this again with the same id keeps the existing channel, so every start can make
        // this call.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "录制", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(service, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("正在录制")
                .setOngoing(true)
                .build();
        // From Android Q the foreground service type is given as media projection; earlier
        // versions use the call that takes no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            service.startForeground(NOTIFICATION_ID, notification);
        }
    }
}
