/*
 * Serves as a manual harness rather than an assertion test. It copies the script named by the
 * entrypoint property to files/app/mobile_service.py, calls ServiceRunner.start with the argument
 * property, and has Robolectric deliver the start intent to a created service. It then prints the
 * notification's title and text, waits for the Python thread, and prints whether the service
 * stopped itself.
 */
package vn.elverix.ttctoolnative;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does Android's part for the app, which starts ServiceRunner. Run it with
 * mvn -q test -Dtest=ServiceRunnerHost -Dentrypoint=path/to/script.py -Dargument=text
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRunnerHost {
    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        File app = new File(application.getFilesDir(), "app");
        app.mkdirs();
        // REPLACE_EXISTING lets repeated runs overwrite the script; without the entrypoint
        // property, Paths.get receives null and throws.
        Files.copy(Paths.get(System.getProperty("entrypoint")), new File(app, "mobile_service.py").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        ServiceRunner.start(application, System.getProperty("argument", ""));
        ServiceRunner service = Robolectric.buildService(ServiceRunner.class,
            shadowOf(application).getNextStartedService()).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
            + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        // The worker thread is found by the name "runner". If none matches, nothing is joined, and
        // the result may print before the script ends.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("runner")) thread.join();
        }
        System.out.println("stopped itself: " + shadowOf(service).isStoppedBySelf());
    }
}
