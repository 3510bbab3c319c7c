/*
 * Walks one login as a person would: it starts the manifest's launcher screen, fills in a seed
 * user's name and password, saves a picture, taps submit, builds the screen the login started and
 * saves a second picture three seconds later.
 */
package com.m5173.android.zxl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.m5173.android.zxl.application.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): opens the app through the manifest's launcher activity against the
 * backend stand-in, logs in as a seed user and saves pictures of the screens to target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants phone-state and storage permissions up front, so the app finds them already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the package manager's launch intent, so this follows whichever
        // activity the manifest marks as launcher.
        Activity login = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        ((EditText) login.findViewById(R.id.etName)).setText("王五");
        ((EditText) login.findViewById(R.id.etPwd)).setText("123456");
        save(login, "target/screen-login.png");
        click(login.findViewById(R.id.submitTv));
        waitFor(MyApplication::isLogin);
        // The activity the login screen started next is built as the main screen.
        Intent next = shadowOf(login).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // Polls until three seconds of wall-clock time have passed, giving the main screen time to
        // load.
        long until = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > until);
        save(main, "target/screen-main.png");
    }

    private static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must exist already, or the stream cannot open.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}
