/*
 * Starts and stops a foreground service that runs a Python entry point, packing its settings into
 * Intent extras for the PythonService base class. Both start overloads build the Intent with
 * getDefaultIntent and hand it to startForegroundService. getThisDefaultIntent lets the base class
 * rebuild the same Intent with empty notification text.
 */
package vn.elverix.ttctoolnative;

import android.content.Context;
import android.content.Intent;

import org.obdanix.android.PythonService;

public class ServiceRunner extends PythonService {

    /**
     * Uses an empty icon name and a fixed title and text.
     */
    public static void start(Context context, String startType) {
        _start(context, "", "SAMPLESHOP.EXAMPLE TTC TOOL", "Runner", startType);
    }

    public static void start(Context context, String smallIconName, String contentTitle, String contentText, String startType) {
        _start(context, smallIconName, contentTitle, contentText, startType);
    }

    private static void _start(Context context, String smallIconName, String contentTitle, String contentText, String startType) {
        Intent intent = getDefaultIntent(context, smallIconName, contentTitle, contentText, startType);
        // Android expects a service started this way to enter the foreground promptly, or the
        // system stops it.
        context.startForegroundService(intent);
    }

    /**
     * With a files directory of /d/files, the Python home is /d/files/app and the path is
     * "/d/files/app:/d/files/app/lib", which is colon-separated.
     */
    public static Intent getDefaultIntent(Context context, String smallIconName, String contentTitle, String contentText, String startType) {
        Intent intent = new Intent(context, ServiceRunner.class);
        // The service entry point and Python home live under filesDir/app.
        String argument = context.getFilesDir().getAbsolutePath() + "/app";
        String filesDir = context.getFilesDir().getAbsolutePath();

        intent.putExtra("androidPrivate", filesDir);
        intent.putExtra("androidArgument", argument);
        // This title is fixed; the contentTitle argument only fills the separate "contentTitle"
        // extra.
        intent.putExtra("serviceTitle", "SAMPLESHOP.EXAMPLE TTC TOOL");
        intent.putExtra("serviceEntrypoint", "mobile_service.py");
        intent.putExtra("pythonName", "runner");
        // Stored as the String "true", not as a boolean extra.
        intent.putExtra("serviceStartAsForeground", "true");
        intent.putExtra("pythonHome", argument);
        intent.putExtra("pythonPath", argument + ":" + argument + "/lib");
        intent.putExtra("pythonServiceArgument", startType);

        intent.putExtra("smallIconName", smallIconName);
        intent.putExtra("contentTitle", contentTitle);
        intent.putExtra("contentText", contentText);
        return intent;
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, ServiceRunner.class));
    }

    @Override
    public int getServiceId() {
        return 1;
    }

    @Override
    public Intent getThisDefaultIntent(Context context, String startType) {
        return getDefaultIntent(context, "", "", "", startType);
    }

    /**
     * START_STICKY asks Android to recreate the service after it is killed, in which case the
     * service may receive a null Intent.
     */
    @Override
    public int startType() {
        return START_STICKY;
    }
}
