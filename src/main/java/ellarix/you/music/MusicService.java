/*
 * Provides the service that keeps playback in the foreground, started and stopped by
 * MediaNotificationManager through the two static helpers. On each start it promotes itself with
 * the notification that the manager currently holds.
 */
package ellarix.you.music;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class MusicService extends Service {
    public static void startForegroundNotification() {
        Intent intent = new Intent(MyApplication.get(), MusicService.class);
        MyApplication.get().startService(intent);
    }

    /**
     * Stopping the service also ends its foreground status.
     */
    public static void stopForegroundNotification() {
        Intent intent = new Intent(MyApplication.get(), MusicService.class);
        MyApplication.get().stopService(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = MyApplication.getMediaNotificationManager()
                .getForegroundNotification();
        // Null when the service is started outside a playing state. The service then runs without
        // foreground status until the next start.
        if (notification != null) {
            startForeground(MediaNotificationManager.NOTIFICATION_ID, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
