/*
 * Runs an embedded Python entrypoint from an Android service. onStartCommand reads every setting
 * from the start intent's extras, optionally posts a notification and enters the foreground, then
 * hands the settings to nativeStart on a new thread. When the entrypoint returns, that thread
 * calls stopSelf, and onDestroy then ends the whole process. Subclasses supply the notification
 * id, the intent used after a system restart, and the value onStartCommand returns.
 */
package org.obdanix.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

/** Runs the app's Python entrypoint on a thread of its own, as a foreground service when asked. */
public abstract class PythonService extends Service {
    static {
        // The static initializer runs once, on first use of the class, so the library is loaded
        // before any nativeStart call.
        System.loadLibrary("main");
    }

    /**
     * This is the id passed to startForeground, which Android refuses when it is zero.
     */
    public abstract int getServiceId();

    /** The intent that a restart by the system runs with, since it hands onStartCommand none. */
    public abstract Intent getThisDefaultIntent(Context context, String startType);

    /**
     * The value is returned unchanged from onStartCommand, so START_STICKY lets the system restart
     * the service with a null intent, which getThisDefaultIntent then covers.
     */
    public abstract int startType();

    /** Runs the entrypoint in the app's native Python runtime and returns when it ends. */
    private static native void nativeStart(
        String androidPrivate,
        String androidArgument,
        String serviceEntrypoint,
        String pythonName,
        String pythonHome,
        String pythonPath,
        String pythonServiceArgument
    );

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The earlier argument is gone with the process that the system restarts.
        Bundle extras = (intent != null ? intent : getThisDefaultIntent(this, "")).getExtras();
        // Only the exact string "true" turns on foreground mode; a missing extra leaves the
        // service in the background.
        if ("true".equals(extras.getString("serviceStartAsForeground"))) {
            String title = extras.getString("serviceTitle");
            // The title serves as both the channel id and its name, and creating a channel that
            // already exists is allowed, so repeated starts reuse it.
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(title, title, NotificationManager.IMPORTANCE_DEFAULT)
            );
            // getIdentifier returns 0 when no drawable has that name, so the builder falls back to
            // the app's own icon.
            int icon = getResources().getIdentifier(extras.getString("smallIconName"), "drawable", getPackageName());
            Notification notification = new Notification.Builder(this, title)
                .setContentTitle(extras.getString("contentTitle"))
                .setContentText(extras.getString("contentText"))
                .setSmallIcon(icon != 0 ? icon : getApplicationInfo().icon)
                .build();
            startForeground(getServiceId(), notification);
        }
        // The native call blocks until the script ends, so it runs off the main thread, and the
        // thread takes its name from the pythonName extra.
        new Thread(() -> {
            nativeStart(
                extras.getString("androidPrivate"),
                extras.getString("androidArgument"),
                extras.getString("serviceEntrypoint"),
                extras.getString("pythonName"),
                extras.getString("pythonHome"),
                extras.getString("pythonPath"),
                extras.getString("pythonServiceArgument")
            );
            // This runs only after the entrypoint returns, so the service lasts exactly as long as
            // the script.
            stopSelf();
        }, extras.getString("pythonName")).start();
        return startType();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An embedded interpreter can't be stopped from Java: the service's own process ends it.
        Process.killProcess(Process.myPid());
    }
}
