package com.brinedor.weather.widget.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Puts the attached service in the foreground under a shared notification id, takes the same id
 * itself and stops, so the attached service stays in the foreground without a visible
 * notification of its own.
 */
public class ForegroundService extends Service {
    private static final int NOTIFICATION_ID = 2;
    /**
     * Static, so it holds the service until onStartCommand clears it. attach must run before this
     * service is started.
     */
    private static Service attached;

    public static void attach(Service service) {
        attached = service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (attached != null) {
            Notification notification = new Notification();
            // Both take the same id and notification, so when this service stops, the shared
            // notification goes while the attached service stays in the foreground.
            attached.startForeground(NOTIFICATION_ID, notification);
            startForeground(NOTIFICATION_ID, notification);
            // Cleared so that a later start without a new attach does nothing.
            attached = null;
        }
        stopSelf();
        // It stops straight away, so it should not be restarted if killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
