/*
 * Tests DeviceUtils' calls into hidden system services, each played by a HostServices proxy. The
 * activity manager is handed over through a Robolectric shadow of
 * ActivityManagerNative.getDefault, and the power and window managers are registered in
 * ShadowServiceManager. The proxies record or answer calls by method name. sendRequest is tested
 * against a one-shot loopback server and against a closed port.
 */
package com.zalrezo.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.os.IPowerManager;
import android.view.IWindowManager;

import com.zalrezo.mobileanjian.ipc.ClientService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemServicesTest.ShadowActivityManagerNative.class)
public class SystemServicesTest {
    /** Hands DeviceUtils the activity manager that the test plays. */
    @Implements(ActivityManagerNative.class)
    public static class ShadowActivityManagerNative {
        /**
         * Static and shared by every test; each test that uses the activity manager stores its own
         * proxy here before calling DeviceUtils.
         */
        static IActivityManager activityManager;

        @Implementation
        protected static IActivityManager getDefault() {
            // Returns whichever proxy the running test stored last.
            return activityManager;
        }
    }

    /**
     * Builds a process record with pid 1 and the given packages. Importance and process state are
     * set on the fields afterwards because this constructor does not take them.
     */
    private static RunningAppProcessInfo process(String name, int importance, int processState, String... packages) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1, packages);
        info.importance = importance;
        info.processState = processState;
        return info;
    }

    @Test
    public void activityManagerJobs() {
        // Kept mutable so that the second foreground check can remove the top process. The
        // client's own worker is cached like com.example.cached, but only the latter's packages
        // are expected to be killed.
        List<RunningAppProcessInfo> processes = new ArrayList<>(Arrays.asList(
                process("com.example.top", 100, 2, "com.example.top"),
                process("com.example.visible", 200, 4, "com.example.visible"),
                process("com.example.cached", 400, 16, "com.example.cached", "com.example.shared"),
                process(ClientService.packageName + ":worker", 400, 16, ClientService.packageName)));
        List<String> killed = new ArrayList<>();
        List<String> stopped = new ArrayList<>();
        // Calls that are only recorded return null, which HostServices passes back unchanged for
        // void methods.
        ShadowActivityManagerNative.activityManager = HostServices.play(IActivityManager.class, (proxy, method, args) -> {
            if (method.getName().equals("getRunningAppProcesses")) {
                return processes;
            } else if (method.getName().equals("killBackgroundProcesses")) {
                killed.add((String) args[0]);
            } else if (method.getName().equals("forceStopPackage")) {
                stopped.add((String) args[0]);
            }
            return null;
        });

        DeviceUtils.killBackgroundApps();
        // Both packages of the one cached process are expected, in their declared order. The top,
        // visible and client processes are expected to be left alone.
        assertEquals(Arrays.asList("com.example.cached", "com.example.shared"), killed);

        assertEquals("com.example.top", DeviceUtils.getForegroundPackage());
        processes.remove(0);
        // With the importance 100 process gone, only visible and cached processes remain, and the
        // expected answer is the string Refused!.
        assertEquals("Refused!", DeviceUtils.getForegroundPackage());

        DeviceUtils.forceStopPackage("com.example.visible");
        // The package name is expected as the first argument to forceStopPackage.
        assertEquals(Arrays.asList("com.example.visible"), stopped);
    }

    @Test
    public void clearAppDataWaitsForTheReport() {
        AtomicBoolean reported = new AtomicBoolean();
        // Only the four-argument clearApplicationUserData is answered, so its observer is at index
        // 2. The call returns true at once, and the report arrives 200 ms later from another
        // thread.
        ShadowActivityManagerNative.activityManager = HostServices.play(IActivityManager.class, (proxy, method, args) -> {
            if (method.getName().equals("clearApplicationUserData")) {
                IPackageDataObserver observer = (IPackageDataObserver) args[2];
                new Thread(() -> {
                    try {
                        Thread.sleep(200);
                        // The flag is set before the callback, so it is already true by the time
                        // clearAppData can see the report. If clearAppData returned without
                        // waiting, the flag would still be false.
                        reported.set(true);
                        observer.onRemoveCompleted((String) args[0], true);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }).start();
                return true;
            }
            return null;
        });

        DeviceUtils.clearAppData("com.example.cached");

        assertTrue(reported.get());
    }

    @Test
    public void screenAndRotationComeFromTheirServices() {
        // An array, so that the lambda reads the value the test changes later.
        boolean[] interactive = {true};
        ShadowServiceManager.addBinderService(Context.POWER_SERVICE, IPowerManager.class, HostServices.play(IPowerManager.class,
                (proxy, method, args) -> method.getName().equals("isInteractive") ? interactive[0] : null));
        // Any other call, getRotation included, gets 0 from HostServices, so the expected 3 can
        // only come from getDefaultDisplayRotation.
        ShadowServiceManager.addBinderService(Context.WINDOW_SERVICE, IWindowManager.class, HostServices.play(IWindowManager.class,
                (proxy, method, args) -> method.getName().equals("getDefaultDisplayRotation") ? 3 : null));

        assertTrue(DeviceUtils.isScreenInteractive());
        interactive[0] = false;
        assertFalse(DeviceUtils.isScreenInteractive());
        assertEquals(3, DeviceUtils.getRotation());
    }

    @Test
    public void sendRequestJoinsTheReplyLines() throws Exception {
        // Port 0 takes any free port, with a backlog of 1, bound to loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The server runs on another thread so that sendRequest can connect and wait for the
            // reply on the test thread.
            CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
                try (Socket client = server.accept()) {
                    // Reads a single line, so the request must end with a line break to be seen as
                    // "dump".
                    String received = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                    PrintWriter out = new PrintWriter(client.getOutputStream());
                    // The reply is split over two lines. Closing the socket ends the stream, and
                    // the lines are expected to be joined with no separator.
                    out.print("{\"views\":\n[]}\n");
                    out.flush();
                    return received;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            assertEquals("{\"views\":[]}", DeviceUtils.sendRequest(server.getLocalPort(), "dump"));
            // A bounded wait, so a server that never receives the request fails the test instead
            // of hanging it.
            assertEquals("dump", request.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void sendRequestToAClosedPortGivesEmpty() throws Exception {
        // The server is closed as soon as its port is known, so nothing listens there when
        // sendRequest connects.
        int port;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = server.getLocalPort();
        }
        assertEquals("", DeviceUtils.sendRequest(port, "dump"));
    }
}
