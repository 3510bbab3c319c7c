package com.m5173.android.zxl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import backend.BackendServer;

import com.google.gson.JsonObject;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.fragment.TaskFragment;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.Utils;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

/**
 * Points the app at the backend stand-in before its Application starts (one per test class, with
 * fresh seed data for each test) and offers the waits tests need.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static BackendServer running;
    protected BackendServer server;

    @BeforeClass
    public static void startBackendForTheClass() throws Exception {
        running = BackendServer.start();
        System.setProperty("zxl.backend", running.url());
    }

    @AfterClass
    public static void stopBackendOfTheClass() {
        System.clearProperty("zxl.backend");
        running.stop();
    }

    @Before
    public void startBackend() throws Exception {
        server = running.fresh();
        // Static caches of the app outlive Robolectric's per-test application.
        MyApplication.SharedPreUserInfo = null;
        MyApplication.SharedPreCommon = null;
        resetClicks();
    }

    @After
    public void stopBackend() throws Exception {
        // A reply still under way would reach a screen whose Timer is stopped, in the next test.
        waitFor(() -> httpIdle() && shadowOf(Looper.getMainLooper()).isIdle());
        stopTimelineTimers();
    }

    /** The home tab's day pages tick a Timer until their view is destroyed; stop them so no tick reaches the next test. */
    private static void stopTimelineTimers() throws Exception {
        Field timer = TaskFragment.class.getDeclaredField("mTimer");
        timer.setAccessible(true);
        for (Stage stage : Stage.values()) {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (!(activity instanceof FragmentActivity)) {
                    continue;
                }
                List<Fragment> fragments = new ArrayList<>(((FragmentActivity) activity).getSupportFragmentManager().getFragments());
                for (int i = 0; i < fragments.size(); i++) {
                    fragments.addAll(fragments.get(i).getChildFragmentManager().getFragments());
                    // A page whose view was never made has no Timer.
                    if (fragments.get(i) instanceof TaskFragment && timer.get(fragments.get(i)) != null) {
                        ((Timer) timer.get(fragments.get(i))).cancel();
                    }
                }
            }
        }
    }

    /** Logs a seed user in on the stand-in and stores it as LoginActivity does. */
    protected User login(String name, String password) throws Exception {
        String body = post("/api/user/login", "{\"userName\":\"" + name + "\",\"password\":\"" + password + "\"}", null);
        JsonObject reply = GsonUtils.fromJson(body, JsonObject.class);
        User user = GsonUtils.fromJson(reply.get("data").toString(), User.class);
        MyApplication.saveUserInfo(user);
        return user;
    }

    /** Calls the stand-in directly, outside the app, as another client would. */
    protected String post(String path, String json, String token) throws Exception {
        Request.Builder builder = new Request.Builder().url(server.url() + path)
                .post(RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), json.getBytes(StandardCharsets.UTF_8)));
        if (token != null) {
            builder.header("token", token);
        }
        return new OkHttpClient().newCall(builder.build()).execute().body().string();
    }

    /** Runs the main looper until the condition holds (replies arrive on OkHttp's threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** True while none of the app's HTTP calls runs: their callbacks change app state on OkHttp's threads. */
    protected static boolean httpIdle() {
        try {
            for (String name : new String[]{"okHttpClient", "okHttpClientLong"}) {
                Field field = HttpUtils.class.getDeclaredField(name);
                field.setAccessible(true);
                OkHttpClient client = (OkHttpClient) field.get(null);
                if (client != null && client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() > 0) {
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static OkHttpClient unheld;

    /**
     * Holds the app's calls to the path whose body contains the given text until the returned latch
     * is counted down, so that their replies come after those of later calls.
     */
    protected static CountDownLatch hold(String path, String bodyPart) throws ReflectiveOperationException {
        Field field = HttpUtils.class.getDeclaredField("okHttpClient");
        field.setAccessible(true);
        if (unheld == null) {
            unheld = (OkHttpClient) field.get(null);
        }
        CountDownLatch gate = new CountDownLatch(1);
        field.set(null, unheld.newBuilder().addInterceptor(chain -> {
            Buffer body = new Buffer();
            if (chain.request().body() != null) {
                chain.request().body().writeTo(body);
            }
            if (chain.request().url().encodedPath().equals(path) && body.readUtf8().contains(bodyPart)) {
                try {
                    gate.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            return chain.proceed(chain.request());
        }).build());
        return gate;
    }

    @After
    public void releaseHeldCalls() throws ReflectiveOperationException {
        if (unheld != null) {
            Field field = HttpUtils.class.getDeclaredField("okHttpClient");
            field.setAccessible(true);
            field.set(null, unheld);
            unheld = null;
        }
    }

    /** Taps a view the way a person would, past the app-wide repeat-click filter. */
    protected static void click(View view) {
        resetClicks();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void resetClicks() {
        try {
            Field f = Utils.class.getDeclaredField("lastClickTime");
            f.setAccessible(true);
            f.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the latest toast: the app's custom toast view, or a plain system toast. */
    protected static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() != null) {
            TextView text = toast.getView().findViewById(R.id.toastMsg);
            return text == null ? null : text.getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the latest toast says the given text. */
    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(latestToast()));
    }

    protected static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
