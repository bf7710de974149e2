package com.talrilio.sharehelperc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talrilio.sharehelperc.common.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the backend stand-in (reached through the JVM's HTTP proxy setting)
 * and destroys the activities it started, so that no subscriber outlives its test.
 */
public abstract class AppTestCase {
    /**
     * One server is shared by every test in the JVM and started lazily on first use.
     */
    protected static BackendServer backend;
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<Throwable> workerCrashes = Collections.synchronizedList(new ArrayList<Throwable>());
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void startBackend() {
        if (backend == null) {
            // Port 0 lets the OS pick a free port.
            backend = BackendServer.start(0);
            // A loopback proxy catches the app's HTTP calls whatever host they name. An empty
            // nonProxyHosts sends local hosts through it as well.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.nonProxyHosts", "");
        }
        // Set again on every test, because serveAll or proxyTo in an earlier test may have moved
        // it.
        proxyTo(backend.port());
        // The static flag would otherwise carry over from the previous test in the same JVM.
        ApiClient.versionChecked = false;
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Worker-thread crashes are recorded rather than lost, and reported after the test.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                workerCrashes.add(e);
            }
        });
    }

    /** A test fails when one of the app's worker threads crashed during it. */
    @After
    public void noWorkerCrashed() {
        // Restored before failing, so a failing test does not leave this handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        if (!workerCrashes.isEmpty()) {
            throw new AssertionError("a worker thread crashed", workerCrashes.get(0));
        }
    }

    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : controllers) {
            try {
                // Pause, stop and destroy run onDestroy, which unregisters receivers and
                // subscribers.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the test
            }
        }
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume, up to visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, null);
    }

    /** Leaves a launched activity: pauses, stops and destroys it. */
    protected void destroy(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                // The controller stays in the list, so teardown destroys it again; that second
                // call is caught there.
                controller.pause().stop().destroy();
            }
        }
    }

    /** Sends the app's HTTP calls through the proxy on this port (the backend's unless a test says otherwise). */
    protected static void proxyTo(int port) {
        // Applies to connections opened after this call.
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** A server that answers every call with this body after a pause; the app's calls go to it until proxyTo. */
    protected static HttpServer serveAll(final byte[] body, final long pauseMillis) throws IOException {
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // The pause lets a test observe in-flight state before the answer arrives.
                    Thread.sleep(pauseMillis);
                } catch (InterruptedException ignored) {
                    // answer at once
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // Redirects the app here at once. The caller stops the server, and the next test points
        // back at the backend.
        proxyTo(server.getAddress().getPort());
        return server;
    }

    /** Installs another app (the share helper, WeChat, QQ, a browser) under that package name. */
    protected static void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Makes isAppInstalled return true for this name.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The newest dialog still showing that holds a view with this id, or null. */
    protected static Dialog shownDialogWith(int viewId) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches newest first and skips dialogs that are dismissed but still in the shown list.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** Calls the page's JavaScript interface as the page would. */
    protected static void js(WebView web, String name, String method, String... args) throws Exception {
        // Finds the bridge by its JavaScript name. All arguments are strings, so the method must
        // take only String parameters.
        Object bridge = shadowOf(web).getJavascriptInterface(name);
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // Lets the call reach a method whose class is not public.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    /** The share helper answers the version request with version 3 (no update). */
    protected static void answerVersion(Activity activity) {
        // Takes the version request the app started for a result; it fails unless that request was
        // the next one started.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.sharehelp.action1", ask.getAction());
        assertEquals("1", ask.getStringExtra("get_version"));
        // version_code is passed as the string "3", not as an int.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("version_code", "3"));
    }

    /** Waits for a dialog that holds a view with this id and returns it. */
    protected static Dialog awaitDialogWith(final int viewId) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownDialogWith(viewId) != null;
            }
        });
        // Looked up again, because the wait condition only reports a boolean.
        return shownDialogWith(viewId);
    }

    /** Runs the main looper for this many rounds of waitFor. */
    protected static void waitRounds(final int rounds) {
        waitFor(new Callable<Boolean>() {
            int round;

            @Override
            public Boolean call() {
                // The first call counts as round 1, so a value of 1 returns after a single idle.
                return ++round >= rounds;
            }
        });
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected static void waitFor(Callable<Boolean> condition) {
        try {
            // 500 rounds with 20 ms sleeps give about 10 seconds, plus idle time.
            for (int i = 0; i < 500; i++) {
                // Idling runs tasks posted to the main thread, including EventBus deliveries.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition, or an interrupt, becomes a test failure.
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }
}
