/*
 * Exercises the me tab and the screens it leads to. Each test starts from a real login and a
 * MainActivity built with the phone-state and storage permissions granted. Navigation is followed
 * hop by hop: follow takes the intent the current activity started and builds the target from that
 * same intent. Toasts, dialogs, Glide requests read by reflection, notifications, alarms and the
 * server's config, files and users check each step. mainController is kept so a test can pause and
 * resume the main screen to rerun its resume-time work, and the static AlarmUtil.alarmMap is
 * emptied before every test.
 */
package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.google.gson.JsonObject;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.m5173.android.zxl.activity.AlarmActivity;
import com.m5173.android.zxl.activity.HeadActivity;
import com.m5173.android.zxl.activity.LoginActivity;
import com.m5173.android.zxl.activity.MainActivity;
import com.m5173.android.zxl.activity.MusicActivity;
import com.m5173.android.zxl.activity.ProjectActivity;
import com.m5173.android.zxl.activity.SetPwdStepActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.enums.PermissionEnum;
import com.m5173.android.zxl.enums.TaskReportStatus;
import com.m5173.android.zxl.enums.TaskStatus;
import com.m5173.android.zxl.fragment.MeFragment;
import com.m5173.android.zxl.fragment.MeFragment1;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.service.TaskService;
import com.m5173.android.zxl.service.UpdateService;
import com.m5173.android.zxl.util.AlarmUtil;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ImageUtils;
import com.m5173.android.zxl.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** The me tab, settings, password, avatar, version check and logout, through the screens as the app opens them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeAccountTest extends AppTestBase {

    /**
     * Me-tab entries for modules that are not enabled; each click must give exactly one toast and
     * start nothing, which the toast counting in the first test relies on.
     */
    private static final int[] OTHER_MODULES = {R.id.regimeLayout, R.id.pointsLayout, R.id.propertyLayout,
            R.id.meetingLayout, R.id.examLayout, R.id.competingGoodsLayout, R.id.interviewLayout, R.id.voucherLayout,
            R.id.contractLayout, R.id.goldIdeaLayout, R.id.reimburseLayout, R.id.businessCardLayout};

    /**
     * Set only by openMeTab, so tests that pause and resume the main screen must call openMeTab
     * first.
     */
    private ActivityController<MainActivity> mainController;

    @Before
    public void resetAlarms() {
        // alarmMap is static and outlives a test; clearing it keeps the logout test's emptiness
        // check from seeing alarms left by earlier tests.
        AlarmUtil.alarmMap.clear();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in, opens the main screen (permissions granted) and taps the me tab. */
    private MainActivity openMeTab(String name) throws Exception {
        login(name, "123456");
        // Permissions are granted before setup so the main screen's permission checks pass while
        // it is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // Tapping meLLay attaches MeFragment1, which meTab later finds among the fragments.
        click(view(main, R.id.meLLay));
        return main;
    }

    private static View meTab(MainActivity main) {
        // Searches the fragment manager's current fragments instead of keeping a reference, so
        // whichever MeFragment1 instance is attached is found; if the tab was never opened an
        // AssertionError is thrown.
        for (Object f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeFragment1) {
                return ((MeFragment1) f).getView();
            }
        }
        throw new AssertionError("me tab not shown");
    }

    /** Asserts the activity asked to open cls and opens it with that intent. */
    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so a later follow or
        // assertOpens on the same activity sees the next one started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private static void assertOpens(Activity from, Class<?> cls) {
        // Only the target class is checked; unlike follow, nothing is built.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
    }

    private MeFragment openSettings(MainActivity main) {
        // Settings are a separate activity started from the me tab, which is why follow can build
        // them from the intent.
        click(meTab(main).findViewById(R.id.settingImg));
        return follow(main, MeFragment.class);
    }

    /** Waits for the latest dialog to carry the title, and returns it. */
    private static Dialog waitForDialog(String title) {
        // Waits until the latest dialog is showing and its titleText matches, so an earlier dialog
        // with another title is not taken for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(text(ShadowDialog.getLatestDialog().findViewById(R.id.titleText))));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The model of the image request Glide runs into the view (the full request, not the placeholder). */
    private static Request glideRequest(ImageView view) throws Exception {
        Object request = view.getTag();
        // The private fields are read by name through reflection, so Glide field names other than
        // full and model make these helpers throw NoSuchFieldException.
        Field full = request.getClass().getDeclaredField("full");
        full.setAccessible(true);
        return (Request) full.get(request);
    }

    private static Object model(Request request) throws Exception {
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }

    /** The avatar address the app builds, as it reaches the stand-in. */
    private static String avatar(long userId, boolean small) {
        // The ImageUtils address goes through HttpUtils.toBackend so it matches what Glide is
        // asked to load; small picks the variant the me tab uses, while the avatar screen uses the
        // full one.
        return HttpUtils.toBackend(ImageUtils.getHeadImgStr(app(), userId, small));
    }

    @Test
    public void meTabShowsUserStoresPermissionsAndOpensItsEntries() throws Exception {
        MainActivity main = openMeTab("李四");
        View me = meTab(main);
        assertEquals("李四", text(me.findViewById(R.id.userNameText)));
        // The user logged in here has id 2, so the me tab must load the small avatar for id 2.
        assertEquals(avatar(2L, true), model(glideRequest(me.findViewById(R.id.headImg))));
        // Permissions arrive after the screen is built, so one is awaited before the full list is
        // compared; the exact two-code list also means no team permission is granted.
        waitFor(() -> MyApplication.validatePermission(PermissionEnum.PROJECT_ADD));
        assertEquals(Arrays.asList("app-project:add", "app-project:accept"), MyApplication.getPermission());
        assertFalse(MyApplication.validatePermission(PermissionEnum.TEAM_ADD));

        click(me.findViewById(R.id.projectLayout));
        assertOpens(main, ProjectActivity.class);
        // Counting first means the wait ends only once each of the OTHER_MODULES clicks has added
        // one toast; all share one text, checked on the latest.
        int toasts = ShadowToast.shownToastCount();
        for (int id : OTHER_MODULES) {
            click(me.findViewById(id));
        }
        waitFor(() -> ShadowToast.shownToastCount() == toasts + OTHER_MODULES.length);
        assertEquals("该功能未开通", latestToast());
        // None of those clicks may start an activity; the project intent was already taken by
        // assertOpens.
        assertNull(shadowOf(main).getNextStartedActivity());
        click(me.findViewById(R.id.settingImg));
        assertOpens(main, MeFragment.class);
    }

    @Test
    public void settingsShowVersionToggleLoopAlarmAndOpenEntries() throws Exception {
        MeFragment settings = openSettings(openMeTab("王五"));
        assertEquals("王五", text(view(settings, R.id.userNameText)));
        assertEquals("当前版本号 1.0.0 2026-12-16 发布", text(view(settings, R.id.tv_version_num)));

        // The title doubles as the alarm_loop switch: each click flips the boolean in the common
        // preferences, grey while on and black while off.
        TextView title = view(settings, R.id.tv_user_name);
        assertEquals(app().getColor(R.color.Black), title.getCurrentTextColor());
        click(title);
        assertTrue(MyApplication.getSharedPreCommon().getBoolean("alarm_loop", false));
        assertEquals(app().getColor(R.color.bg_999999), title.getCurrentTextColor());
        click(title);
        // The default passed is the opposite of the expected value, so a missing key fails the
        // check.
        assertFalse(MyApplication.getSharedPreCommon().getBoolean("alarm_loop", true));
        assertEquals(app().getColor(R.color.Black), title.getCurrentTextColor());

        // The help address comes from server config loaded in the background, so the click is
        // repeated inside waitFor until a VIEW intent carrying that address is started.
        waitFor(() -> {
            click(view(settings, R.id.helpLLay));
            Intent help = shadowOf(settings).getNextStartedActivity();
            return help != null && Intent.ACTION_VIEW.equals(help.getAction())
                    && "https://app.example/help.html".equals(help.getDataString());
        });
        click(view(settings, R.id.pwdLLay));
        assertOpens(settings, SetPwdStepActivity.class);
        click(view(settings, R.id.headLLay));
        assertOpens(settings, HeadActivity.class);
        click(view(settings, R.id.musicLLay));
        assertOpens(settings, MusicActivity.class);
        click(view(settings, R.id.alarmLLay));
        assertOpens(settings, AlarmActivity.class);
        click(view(settings, R.id.backImg));
        assertTrue(settings.isFinishing());

        // Without a configured help address the screen says so.
        server.config.remove("help_url_android");
        // A new settings activity is built after the key is removed, because the one above already
        // holds the address; its click must toast and start nothing.
        MeFragment bare = Robolectric.buildActivity(MeFragment.class, new Intent(app(), MeFragment.class)).setup().get();
        click(view(bare, R.id.helpLLay));
        waitForToast("未配置使用帮助地址");
        assertNull(shadowOf(bare).getNextStartedActivity());
    }

    @Test
    public void passwordChangeRefusesBadInputThenStoresTheNewPassword() throws Exception {
        MeFragment settings = openSettings(openMeTab("王五"));
        click(view(settings, R.id.pwdLLay));
        SetPwdStepActivity pwd = follow(settings, SetPwdStepActivity.class);
        EditText oldPwd = view(pwd, R.id.etOldPwd);
        EditText newPwd = view(pwd, R.id.etNewPwd);
        EditText checkPwd = view(pwd, R.id.etCheckPwd);
        View submit = view(pwd, R.id.pwdSubmitText);
        assertEquals("修改密码", text(view(pwd, R.id.titleTv)));

        // Checks run in field order, a toast each for a missing old, new and confirm password;
        // with all three filled, the old password's length is checked before new and confirm are
        // compared.
        click(submit);
        waitForToast("请输入旧密码");
        oldPwd.setText("123456");
        // The button stays disabled until all three fields are filled, yet the click helper still
        // reaches the handler, which repeats the same checks.
        assertFalse(submit.isEnabled());
        // Behind the disabled button the same checks still hold.
        click(submit);
        waitForToast("请输入新密码");
        newPwd.setText("abcdef");
        click(submit);
        waitForToast("请确认密码");
        checkPwd.setText("abcdeg");
        assertTrue(submit.isEnabled());
        oldPwd.setText("12345");
        click(submit);
        waitForToast("请输入6-16位的密码");
        oldPwd.setText("123456");
        click(submit);
        waitForToast("确认密码不正确");

        // A wrong old password with matching new ones reaches the server, and its refusal message
        // is toasted.
        oldPwd.setText("654321");
        checkPwd.setText("abcdef");
        click(submit);
        waitForToast("原密码错误");

        oldPwd.setText("123456");
        click(submit);
        // Success is signalled by MainActivity being started from the reply; peek leaves the
        // intent queued for assertOpens to take.
        waitFor(() -> shadowOf(pwd).peekNextStartedActivity() != null);
        assertOpens(pwd, MainActivity.class);
        JsonObject wang = server.userByName("王五");
        // The stored token must equal the one the server now holds and must still be accepted,
        // while the old password is refused and the new one logs in.
        assertEquals(wang.get("token").getAsString(), MyApplication.getCurrentUser().getToken());
        assertEquals("王五", MyApplication.getCurrentUser().getUserName());
        assertTrue(post("/api/user/userPermission", "{}", MyApplication.getCurrentUser().getToken()).contains("\"00\""));
        assertTrue(post("/api/user/login", "{\"userName\":\"王五\",\"password\":\"123456\"}", null).contains("用户名或密码错误"));
        assertTrue(post("/api/user/login", "{\"userName\":\"王五\",\"password\":\"abcdef\"}", null).contains("\"00\""));
    }

    /** The device's gallery as the picker queries it: one picture. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the avatar test before the provider is registered; it is static because
         * Robolectric creates the provider instance itself.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE});
            // Only image queries get the row, typed PNG; other queries return the same columns
            // with no rows, so the picker lists exactly one picture.
            if (uri.getPath().contains("images")) {
                cursor.addRow(new Object[]{path, "image/png"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static boolean red(int argb) {
        // The thresholds are loose because JPEG compression and scaling shift pure red slightly.
        return Color.red(argb) > 200 && Color.green(argb) < 60 && Color.blue(argb) < 60;
    }

    @Test
    public void avatarIsCroppedSquareUploadedAndShownOnTheMeTab() throws Exception {
        MainActivity main = openMeTab("李四");
        ImageView meHead = meTab(main).findViewById(R.id.headImg);
        MeFragment settings = openSettings(main);
        click(view(settings, R.id.headLLay));
        HeadActivity head = follow(settings, HeadActivity.class);
        // The avatar screen loads the full-size variant for the same id.
        assertEquals(avatar(2L, false), model(glideRequest(view(head, R.id.headImg))));
        // Ids of four digits and more are written plainly, as the avatars are stored.
        assertEquals("https://oss.example/avatar-bucket/avatar-1234.jpg", ImageUtils.getHeadImgStr(app(), 1234L, false));

        // A 1200x800 photo: a red square in the middle, blue bands left and right.
        Bitmap photo = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // Red spans x 200 to 1000, an 800-wide band centred in the 1200-wide photo, so an 800x800
        // centre crop is all red, while any off-centre crop pulls blue into the pixels checked
        // below.
        new Canvas(photo).drawRect(200, 0, 1000, 800, paint);
        File file = new File(app().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = file.getPath();
        // Gallery is registered under the MediaStore authority before the picker is opened, since
        // the picker queries it during setup.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        click(view(head, R.id.changeText));
        ShadowActivity.IntentForResult pick = shadowOf(head).getNextStartedActivityForResult();
        // 188 is the request code the avatar screen starts the picker with; receiveResult routes
        // the picker's result back through that same intent.
        assertEquals(188, pick.requestCode);
        PictureSelectorActivity picker = Robolectric.buildActivity(PictureSelectorActivity.class, pick.intent).setup().get();
        // The picture list is the second child of the content view's root; clicking item 0 picks
        // the single Gallery row, and the picker finishes with that result.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        shadowOf(list).performItemClick(0);
        assertTrue(picker.isFinishing());
        Intent picked = shadowOf(picker).getResultIntent();
        shadowOf(head).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        waitForToast("更换用户头像成功");
        // After the upload the source photo is still there and the cropped file is deleted.
        assertTrue(file.exists());
        assertFalse(new File(PictureSelector.obtainMultipleResult(picked).get(0).getCutPath()).exists());

        // 800x800 shows the 1200x800 photo was cropped to its shorter side, and red at (5,5) and
        // (795,400) shows the crop is centred.
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(server.files.get("/avatar-bucket/avatar-2.jpg")));
        assertEquals(800, stored.getWidth());
        assertEquals(800, stored.getHeight());
        assertTrue(red(stored.getRGB(5, 5)) && red(stored.getRGB(795, 400)));
        assertEquals(avatar(2L, false), model(glideRequest(view(head, R.id.headImg))));

        // Back on the me tab the avatar is loaded again from the same address: the new picture.
        mainController.pause().resume();
        // Resuming makes the me tab load the avatar again; once Glide's request into meHead
        // completes, a red centre pixel shows the new picture was fetched from the unchanged
        // address.
        waitFor(() -> {
            try {
                return glideRequest(meHead).isComplete();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(avatar(2L, true), model(glideRequest(meHead)));
        Bitmap shown = ((BitmapDrawable) meHead.getDrawable()).getBitmap();
        assertTrue(red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
    }

    @Test
    public void versionCheckSaysLatestOrOffersTheUpdateAndDownloadsIt() throws Exception {
        // Mounted external storage and a default-importance notification setting are in place
        // before any update check runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        MainActivity main = openMeTab("王五");
        MeFragment settings = openSettings(main);
        // A latest version equal to the installed one gives the tip dialog saying the app is
        // current.
        server.config.put("latest_version", "20261216");
        click(view(settings, R.id.versionLLay));
        Dialog tip = waitForDialog("友情提示");
        assertEquals("您当前的版本为最新版！", text(tip.findViewById(R.id.txtTipContent)));
        click(tip.findViewById(R.id.btn_submit));

        // A version sent without a description is offered all the same.
        server.config.put("latest_version", "20261217");
        server.config.remove("version_description");
        // Resuming the main screen reruns its version check, which raises the update dialog;
        // without a description the text ends in a bare newline.
        mainController.pause().resume();
        Dialog bare = waitForDialog("更新提示");
        assertEquals("执行力有新版本啦，快去下载更新吧！\n", text(bare.findViewById(R.id.contentText)));
        click(bare.findViewById(R.id.leftBtn));

        // The stored description holds a literal backslash-n pair, which the dialog turns into a
        // line break.
        server.config.put("version_description", "修复已知问题\\n优化使用体验");
        mainController.pause().resume();
        Dialog update = waitForDialog("更新提示");
        assertEquals("执行力有新版本啦，快去下载更新吧！\n修复已知问题\n优化使用体验", text(update.findViewById(R.id.contentText)));
        assertEquals("下次再说", text(update.findViewById(R.id.leftBtn)));
        assertEquals("立即升级", text(update.findViewById(R.id.rightBtn)));
        click(update.findViewById(R.id.rightBtn));
        Intent start;
        // The upgrade click can start other services too, so intents are taken off the queue until
        // UpdateService's appears.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!UpdateService.class.getName().equals(start.getComponent().getClassName()));

        // The service is created and onStartCommand is called by hand, since Robolectric does not
        // run a started service on its own.
        UpdateService service = Robolectric.buildService(UpdateService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        // The progress view comes from the download thread before the main looper hears it is done.
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(nm).getNotification(0).contentView == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        FrameLayout parent = new FrameLayout(app());
        // The RemoteViews is inflated into a throwaway parent to read the progress bar and label,
        // both of which must report 100 percent.
        View progress = shadowOf(nm).getNotification(0).contentView.apply(app(), parent);
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.pb)).getProgress());
        assertEquals("正在下载    执行力     100%", text(progress.findViewById(R.id.tv)));

        // When completion is handled, notification 0 is replaced by the install prompt.
        waitFor(() -> "下载完成,点击安装".equals(String.valueOf(shadowOf(shadowOf(nm).getNotification(0)).getContentText())));
        // Kept in the app's own storage, where no other app can swap the package before the install.
        File apk = new File(app().getFilesDir(), "apks/zxl-20261217.apk");
        assertTrue(Arrays.equals(server.files.get("/apk/zxl-20261217.apk"), Files.readAllBytes(apk.toPath())));
        // The install intent is started from the application context, carries the FileProvider uri
        // for the apk and the package-archive MIME type.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.m5173.android.zxl.fileprovider/apks/zxl-20261217.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void logoutClearsTheAccountAndReturnsToLogin() throws Exception {
        MainActivity main = openMeTab("李四");
        waitFor(() -> MyApplication.validatePermission(PermissionEnum.PROJECT_ADD));
        // A task for user 2 starting in one hour, unapproved and not yet executed, gives AlarmUtil
        // one alarm to schedule, so logout has something to cancel.
        Task task = new Task();
        task.setId(7L);
        task.setExecutorId(2L);
        task.setStatus(TaskStatus.UNAPPROVED.getCode());
        task.setReportStatus(TaskReportStatus.NOT_EXECUTE.getCode());
        task.setStartTime(System.currentTimeMillis() + 3600000L);
        AlarmUtil.setAlarm(main, task, true);
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        MeFragment settings = openSettings(main);

        // The confirm dialog has only a title and no body; its right button confirms.
        click(view(settings, R.id.logoutLLay));
        Dialog ask = waitForDialog("是否确定退出登录？");
        assertEquals(View.GONE, ask.findViewById(R.id.contentText).getVisibility());
        assertEquals("点错了", text(ask.findViewById(R.id.leftBtn)));
        click(ask.findViewById(R.id.rightBtn));
        waitFor(main::isFinishing);
        // Logout clears the login, the stored permission string, every alarm in alarmMap and in
        // AlarmManager, stops TaskService, finishes both screens and opens login.
        assertFalse(MyApplication.isLogin());
        assertEquals("", MyApplication.getSharedPreUserInfo().getString("permission", ""));
        assertTrue(AlarmUtil.alarmMap.isEmpty());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertEquals(TaskService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertOpens(settings, LoginActivity.class);
    }

    @Test
    public void requestAnsweredWithCode02LogsOutToo() throws Exception {
        MainActivity main = openMeTab("李四");
        MeFragment settings = openSettings(main);
        click(view(settings, R.id.pwdLLay));
        SetPwdStepActivity pwd = follow(settings, SetPwdStepActivity.class);
        // The account logs in on another device: the token stored here is no longer valid.
        post("/api/user/login", "{\"userName\":\"李四\",\"password\":\"123456\"}", null);
        ((EditText) view(pwd, R.id.etOldPwd)).setText("123456");
        ((EditText) view(pwd, R.id.etNewPwd)).setText("abcdef");
        ((EditText) view(pwd, R.id.etCheckPwd)).setText("abcdef");
        // The fresh API login above gave the account a new token, so this request, sent with the
        // old one, is answered with code 02.
        click(view(pwd, R.id.pwdSubmitText));
        // The logout broadcast finishes the main screen before the reply's thread opens the login.
        waitFor(() -> main.isFinishing() && shadowOf(pwd).peekNextStartedActivity() != null);
        assertFalse(MyApplication.isLogin());
        Intent login = shadowOf(pwd).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Login is started from the password screen with FLAG_ACTIVITY_NEW_TASK, and the server
        // still holds the old password because the change was refused.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("123456", server.userByName("李四").get("password").getAsString());
    }

    @Test
    public void upgradeNeedsAPlainNumberAboveTheVersionCode() throws Exception {
        // isUpgrade is private, so it is reached by reflection; only a plain number above the
        // installed version code returns true, and equal, lower, empty, null, dotted or prefixed
        // strings all return false.
        Method isUpgrade = Utils.class.getDeclaredMethod("isUpgrade", Context.class, String.class);
        isUpgrade.setAccessible(true);
        assertEquals(true, isUpgrade.invoke(null, app(), "20261217"));
        for (String version : new String[]{"20261216", "20200101", "", null, "2026.12.17", "v20261217"}) {
            // The version is passed as the assertion message so a failure names the input that
            // caused it.
            assertEquals(version, false, isUpgrade.invoke(null, app(), version));
        }
    }

    @Test
    public void handleBaseModelAcceptsOnly00AndToastsTheReason() {
        // A null model, as from a body that is not JSON, toasts the raw body after a fixed prefix;
        // a refused code toasts its message, or the raw body when there is no message.
        assertFalse(Utils.handleBaseModel(app(), null, "<html>"));
        waitForToast("请求失败, 返回数据格式不对：<html>");
        String refused = "{\"code\":\"01\",\"message\":\"原密码错误\"}";
        assertFalse(Utils.handleBaseModel(app(), GsonUtils.fromJson(refused, BaseModel.class), refused));
        waitForToast("原密码错误");
        String bare = "{\"code\":\"05\"}";
        assertFalse(Utils.handleBaseModel(app(), GsonUtils.fromJson(bare, BaseModel.class), bare));
        waitForToast(bare);
        int toasts = ShadowToast.shownToastCount();
        // Code 00 returns true; idling the main looper runs any posted toast, so an unchanged
        // count proves none was shown.
        assertTrue(Utils.handleBaseModel(app(), GsonUtils.fromJson("{\"code\":\"00\"}", BaseModel.class), ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void saveTokenNeedsAStoredUserAndPermissionsMatchWholeCodes() throws Exception {
        // Before any login, saving a token alone does not make isLogin true.
        MyApplication.saveToken("t1");
        assertFalse(MyApplication.isLogin());
        login("李四", "123456");
        // With a user stored, saveToken replaces only the token and keeps the id and name.
        MyApplication.saveToken("t2");
        User user = MyApplication.getCurrentUser();
        assertEquals("t2", user.getToken());
        assertEquals(Long.valueOf(2L), user.getId());
        assertEquals("李四", user.getUserName());

        assertFalse(MyApplication.validatePermission(PermissionEnum.PROJECT_ADD));
        // Permissions are stored as one comma-separated string and matched as whole codes, so a
        // stored code that only begins with the checked one, as at the end, grants nothing.
        MyApplication.savePermission("app-project:add,app-team:edit");
        assertTrue(MyApplication.validatePermission(PermissionEnum.PROJECT_ADD));
        assertTrue(MyApplication.validatePermission(PermissionEnum.TEAM_EDIT));
        assertFalse(MyApplication.validatePermission(PermissionEnum.PROJECT_EDIT));
        // A new token, as after a password change, keeps the stored permissions.
        MyApplication.saveToken("t3");
        assertTrue(MyApplication.validatePermission(PermissionEnum.TEAM_EDIT));
        MyApplication.savePermission("app-project:added");
        assertFalse(MyApplication.validatePermission(PermissionEnum.PROJECT_ADD));
    }
}
