/*
 * Runs ServiceRunner end to end under Robolectric. Before each test, a script is written as
 * files/app/mobile_service.py that writes PYTHON_SERVICE_ARGUMENT and PYTHONPATH to a file named
 * out. Each test starts the service, delivers the captured intent to a built service, and checks
 * the foreground notification. It then waits for the service to stop itself before reading out.
 */
package vn.elverix.ttctoolnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Process;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ServiceRunnerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final File app = new File(application.getFilesDir(), "app");

    @Before
    public void writeEntrypoint() throws Exception {
        app.mkdirs();
        Files.writeString(new File(app, "mobile_service.py").toPath(), "import os\nopen('out', 'w').write("
            + "os.environ['PYTHON_SERVICE_ARGUMENT'] + ' ' + os.environ['PYTHONPATH'])\n");
    }

    private ServiceController<ServiceRunner> deliverStarted() {
        // This takes the intent recorded by the last ServiceRunner.start, so each start is
        // delivered once.
        Intent intent = shadowOf(application).getNextStartedService();
        return Robolectric.buildService(ServiceRunner.class, intent).create().startCommand(0, 1);
    }

    private String awaitRun(Service service) throws Exception {
        // Polls for at most 200 × 50 ms = 10 s, because reading out before stopSelf could find no
        // file.
        for (int wait = 0; wait < 200 && !shadowOf(service).isStoppedBySelf(); wait++) Thread.sleep(50);
        assertTrue("the service stops itself when Python ends", shadowOf(service).isStoppedBySelf());
        return Files.readString(new File(app, "out").toPath());
    }

    private static void assertShows(Service service, String title, String text) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void startRunsTheEntrypointWithItsArgumentUnderAForegroundNotification() throws Exception {
        ServiceRunner.start(application, "hello");
        ServiceRunner service = deliverStarted().get();
        assertShows(service, "SAMPLESHOP.EXAMPLE TTC TOOL", "Runner");
        int icon = shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId();
        assertNotEquals(0, icon);
        assertEquals(application.getApplicationInfo().icon, icon);
        // The expected PYTHONPATH is the app directory, then its lib subdirectory, joined by a
        // colon.
        assertEquals("hello " + app + ":" + app + "/lib", awaitRun(service));
    }

    @Test
    public void startWithIconTitleAndTextShowsThem() throws Exception {
        // An unknown icon name still yields a notification with the given title and text.
        ServiceRunner.start(application, "unknown_icon", "Title", "Text", "");
        ServiceRunner service = deliverStarted().get();
        assertShows(service, "Title", "Text");
        awaitRun(service);
    }

    @Test
    public void stopDestroysTheServiceAndEndsItsProcess() throws Exception {
        ServiceRunner.start(application, "");
        ServiceController<ServiceRunner> controller = deliverStarted();
        awaitRun(controller.get());
        ServiceRunner.stop(application);
        assertEquals(ServiceRunner.class.getName(),
            shadowOf(application).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        // ShadowProcess records the kill from onDestroy instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void stickyRestartRunsTheEntrypointAgainWithAnEmptyArgument() throws Exception {
        // No start intent is given, so calling onStartCommand with null takes the restart path
        // through getThisDefaultIntent.
        ServiceRunner service = Robolectric.buildService(ServiceRunner.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 2));
        // Even with an empty title and text, a foreground notification is shown, so the default
        // intent turns foreground on.
        assertShows(service, "", "");
        // The default intent carries an empty argument, so the output starts with a space.
        assertEquals(" " + app + ":" + app + "/lib", awaitRun(service));
    }
}
