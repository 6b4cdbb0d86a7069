/*
 * Runs as a foreground service whose one notification shows the current track's label and whether
 * it is playing or paused. It listens to the shared Player, rebuilds that notification on every
 * track or state change, and stops itself once Player has no current track.
 */
package org.welrodor.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.welrodor.R;
import org.welrodor.model.Track;

/** Foreground-сервис воспроизведения: уведомление с текущим треком. */
public class PlayerService extends Service {
    private static final String CHANNEL = "player";
    /**
     * startForeground and notify share this id, so each update replaces the foreground
     * notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 1;

    private final Player.Listener listener = new Player.Listener() {
        @Override public void onTrackChanged(Track t) { refresh(); }
        @Override public void onPlayStateChanged() { refresh(); }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist from API 26 on; the low importance keeps updates silent.
        if (Build.VERSION.SDK_INT >= 26)
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Музыка", NotificationManager.IMPORTANCE_LOW));
        Player.get().addListener(listener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires startForeground right away, even when nothing plays.
        startForeground(NOTIFICATION_ID, build());
        if (Player.get().current() == null) stopSelf();
        // Not sticky: after the process is killed the system does not recreate the service with an
        // empty intent.
        return START_NOT_STICKY;
    }

    /** Keeps the notification on the current track; stops once the queue has ended. */
    private void refresh() {
        if (Player.get().current() == null) { stopSelf(); return; }
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, build());
    }

    private Notification build() {
        Player p = Player.get();
        Track t = p.current();
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_music)
                .setContentTitle(t != null ? t.label() : "Ничего не играет")
                .setContentText(p.isPlaying() ? "Играет" : "Пауза")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // Unregistering stops refresh from calling stopSelf or notify once the service is
        // destroyed.
        Player.get().removeListener(listener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
