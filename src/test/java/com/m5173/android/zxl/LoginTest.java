/*
 * Drives the login screen through Robolectric. Each test launches the activity the package's
 * launch intent names and fills the name and password fields through submit. It then checks the
 * toasts, the login state kept in MyApplication and which activity is started next. The inherited
 * login, waitFor and waitForToast helpers do the polling and the direct logins; the account used
 * is the seeded one with the password 123456.
 */
package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.m5173.android.zxl.activity.LoginActivity;
import com.m5173.android.zxl.activity.MainActivity;
import com.m5173.android.zxl.application.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {

    /**
     * Resolves the launcher intent from the package manager and first asserts that it targets
     * LoginActivity, so a change of launcher activity fails here instead of testing a screen the
     * app does not open first; setup() then takes the activity through create, start and resume.
     */
    private LoginActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    /**
     * Both fields are set before the click, so each call replaces whatever an earlier submit left
     * in them on the same activity.
     */
    private void submit(LoginActivity activity, String name, String password) {
        ((EditText) view(activity, R.id.etName)).setText(name);
        ((EditText) view(activity, R.id.etPwd)).setText(password);
        click(view(activity, R.id.submitTv));
    }

    @Test
    public void appStartsOnTheLoginScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        LoginActivity activity = launch();
        assertNotNull(view(activity, R.id.etName));
        assertNotNull(view(activity, R.id.etPwd));
        assertNotNull(view(activity, R.id.submitTv));
    }

    @Test
    public void localChecksRefuseBeforeAnyRequest() {
        LoginActivity activity = launch();
        // The three submits run in order on one activity: an empty name, an empty password, then a
        // five-character password, below the 6-16 length the third toast names; none of them may
        // set the login flag.
        submit(activity, "", "123456");
        waitForToast("姓名不能为空");
        submit(activity, "王五", "");
        waitForToast("密码不能为空");
        submit(activity, "王五", "12345");
        waitForToast("请输入6-16位的密码");
        assertFalse(MyApplication.isLogin());
    }

    @Test
    public void eyeTogglesThePassword() {
        LoginActivity activity = launch();
        EditText pwd = view(activity, R.id.etPwd);
        // The field starts masked; each tap on the eye container flips the transformation method,
        // so two taps bring the mask back.
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(view(activity, R.id.eyesPwRLay));
        assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(view(activity, R.id.eyesPwRLay));
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void seedUserLogsInAndReachesTheMainScreen() {
        LoginActivity activity = launch();
        submit(activity, "王五", "123456");
        // Login finishes asynchronously, so isLogin is polled before the stored user, the started
        // MainActivity and the finishing login screen are checked.
        waitFor(MyApplication::isLogin);
        assertEquals("王五", MyApplication.getCurrentUser().getUserName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity activity = launch();
        // 654321 is not the seeded password; the toast text is the server's reply, and the screen
        // must stay open with nothing started.
        submit(activity, "王五", "654321");
        waitForToast("用户名或密码错误");
        assertFalse(MyApplication.isLogin());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storedUserGoesStraightToTheMainScreen() throws Exception {
        // Logging in before launch leaves a stored user, so the login screen forwards to
        // MainActivity and finishes during setup, with no input.
        login("王五", "123456");
        LoginActivity activity = launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
