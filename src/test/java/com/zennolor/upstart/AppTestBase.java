/*
 * Base for Robolectric tests. Each test gets its own BackendServer, on the port in the
 * backend.port property, plus freshly cleared app singletons. setUpBackend clears the singletons,
 * copies System.out into a buffer, then starts the server; tearDownBackend stops the server and
 * restores System.out. The helpers log in, pump the main looper until a condition holds, open
 * activities, and read started intents and view texts.
 */
package com.zennolor.upstart;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.zennolor.upstart.net.AccountApi;
import com.zennolor.upstart.net.AppApi;
import com.zennolor.upstart.net.CircleApi;
import com.zennolor.upstart.net.ClubApi;
import com.zennolor.upstart.net.CourseApi;
import com.zennolor.upstart.net.EventApi;
import com.zennolor.upstart.net.ReservationApi;
import com.zennolor.upstart.net.UserApi;
import com.zennolor.upstart.net.api.ApiAliyun;
import com.zennolor.upstart.net.api.ApiClient;
import com.zennolor.upstart.pay.WXPayHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh backend stand-in (reached through the JVM's proxy settings) and
 * fresh app singletons, and keeps what the server prints so the verify codes can be read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String MOBILE = "13800000001";

    protected Application app;
    protected BackendServer server;
    private PrintStream stdout;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUpBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each listed class's static fields whose type is that same class are set to null, which
        // drops its singleton instance. No instance, with an earlier test's state, survives into
        // the next test; other statics are left alone.
        for (Class<?> type : new Class<?>[]{ApiClient.class, ApiAliyun.class, WXPayHelper.class, EventBus.class,
                Glide.class, DiskLruCacheWrapper.class,
                AccountApi.class, AppApi.class, CircleApi.class, ClubApi.class, CourseApi.class, EventApi.class,
                ReservationApi.class, UserApi.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    // setAccessible allows writing these fields whatever their visibility.
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        stdout = System.out;
        // Each byte goes both to the real stdout and into printed. The lock is needed because
        // writes and verifyCode's reads can come from different threads; autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stdout.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
        // The port is read from the backend.port system property.
        server = BackendServer.start(Integer.getInteger("backend.port"));
    }

    @After
    public void tearDownBackend() {
        // The server stops before stdout is restored, so anything it prints while stopping is
        // still captured.
        server.stop();
        System.setOut(stdout);
    }

    /** The last verify code that the stand-in printed for this number. */
    protected String verifyCode(String mobile) {
        String code = null;
        synchronized (printed) {
            // Scans all captured output and keeps the last six-digit match, so a code sent later
            // for the same number wins. It returns null if none was printed.
            Matcher m = Pattern.compile("Verify code for " + mobile + ": (\\d{6})").matcher(printed.toString());
            while (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    /** Logs in through AccountApi, as LoginActivity does. */
    protected void login(String mobile) throws Exception {
        // The code is read from captured output right after sending, so the server must print it
        // before sendLoginVerifyCode returns.
        AccountApi.getInstance(app).sendLoginVerifyCode(mobile);
        AccountApi.getInstance(app).login(mobile, verifyCode(mobile));
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each round idles the main looper so posted results run, checks the condition, and then
        // sleeps 10 ms for background threads. After 15 seconds the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    protected static <T extends Activity> T open(Class<T> type) {
        // setup() moves the activity from create through resume to visible, so its views exist and
        // are laid out.
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** The activity that the given one started last. */
    protected static Intent started(Activity activity) {
        // getNextStartedActivity consumes the intent it returns, while peekNextStartedActivity
        // leaves it in place.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String text(View root, int id) {
        // Casts the found view, so the id must belong to a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
