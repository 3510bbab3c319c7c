/*
 * Static helpers for an Android app, grouped by concern: logging, HMAC signing, device and process
 * queries, unit conversion, window and keyboard handling, click throttling, version lookup, view
 * enabling, server config and media upload. Most methods are independent and stateless; the
 * exceptions are the shared click timestamp read and written by isRepeatClick, the shared thread
 * pool used by uploadImage, and the global ImagePicker singleton that initImagePicker
 * reconfigures. Network work is delegated to HttpUtils, and results return through MyCallback
 * objects rather than return values.
 */
package com.m5173.android.zxl.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.iceteck.silicompressorr.SiliCompressor;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.view.CropImageView;
import com.m5173.android.zxl.activity.MainActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallback;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Dict;
import com.m5173.android.zxl.view.MyImageLoader;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用工具集合
 */
public class Utils {

    /**
     * Private constructor so the class is used only through its static members.
     */
    private Utils(){}

    /**
     * 记录日志
     *
     * @param priority
     * @param tag
     * @param msg
     * @param tr
     */
    public static void log(int priority, String tag, String msg, Throwable tr) {
        // Priorities are android.util.Log constants, so only INFO, WARN, ERROR and ASSERT reach
        // Logger.
        if (priority >= Log.INFO) {//debug及以下级别不记录，其它的均记录
            Logger.log(priority, tag, msg, tr);
        }
    }

    /**
     * 判断app是否在前台，在前台为true
     *
     * @param context
     * @return
     */
    public static boolean isAppForeground(Context context) {
        // Walks every running process and accepts a match only when both the app's uid and
        // foreground importance agree.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo pi : am.getRunningAppProcesses()) {
            // Matching by uid rather than process name means any process running under this app's
            // uid counts as the app.
            if (pi.uid == context.getApplicationInfo().uid && pi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * 生成HMacSHA1签名
     *
     * @param data
     * @param key
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public static String macSignature(String data, String key) throws InvalidKeyException, NoSuchAlgorithmException {
        // Key and data are both encoded as UTF-8, so the server side must sign the same bytes to
        // get an equal value.
        Charset utf8 = Charset.forName("UTF-8");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(utf8), "HmacSHA1"));
        // HmacSHA1 always yields 20 bytes, which NO_WRAP Base64 turns into a single 28-character
        // line ending in one '=' pad.
        byte[] bt = mac.doFinal(data.getBytes(utf8));
        return new String(Base64.encode(bt, Base64.NO_WRAP), utf8);
    }

    /**
     * 获取设备号
     *
     * @param context
     * @return
     */
    public static String getPhoneId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the telephony device id when the manager returns one, otherwise falls back to
        // Settings.Secure.ANDROID_ID.
        return tm.getDeviceId() == null ? Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) : tm.getDeviceId();
    }

    /**
     * ImagePicker is a process-wide singleton, so each call overwrites the settings left by the
     * previous caller; call it right before opening the picker.
     */
    public static void initImagePicker(boolean showCamera, int selectLimit, boolean crop) {
        ImagePicker imagePicker = ImagePicker.getInstance();
        // The image loader is installed only once and then reused by later calls.
        if (imagePicker.getImageLoader() == null) {
            imagePicker.setImageLoader(new MyImageLoader());   //设置图片加载器
        }
        imagePicker.setShowCamera(showCamera);                  //显示拍照按钮
        // A limit of 1 switches to single mode and leaves any earlier select limit on the
        // singleton unchanged.
        if (selectLimit == 1) {
            imagePicker.setMultiMode(false);                               //单选
        } else {
            imagePicker.setMultiMode(true);                                //多选
            imagePicker.setSelectLimit(selectLimit);        //最大选择图片数量
        }
        imagePicker.setCrop(crop);                            //裁剪开关
        imagePicker.setSaveRectangle(true);                   //是否按矩形区域保存
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);          //裁剪框的形状
        imagePicker.setFocusWidth(800);                       //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
        imagePicker.setFocusHeight(800);                      //裁剪框的高度。单位像素（圆形自动取宽高最小值）
        imagePicker.setOutPutX(1000);                         //保存文件的宽度。单位像素
        imagePicker.setOutPutY(1000);                         //保存文件的高度。单位像素
    }

    /**
     * Treats null and an empty collection alike, so callers need no separate null check.
     */
    public static boolean isEmpty(final Collection coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * The star allows zero digits, so an empty string matches; callers must reject empty input
     * first, as isUpgrade does.
     */
    private static final Pattern PATTERN_IS_NUMERIC = Pattern.compile("[0-9]*");

    private static boolean isNumeric(String str) {
        return PATTERN_IS_NUMERIC.matcher(str).matches();
    }

    /**
     * 根据手机的分辨率从dip 的单位转成为px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 10dp at density 2.75 gives 27.5 + 0.5
        // = 28px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从px (像素)的单位转成为dip
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in reverse: 100px at density 2.75 gives 36.36 + 0.5 = 36.86, cast to 36dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 设置是否全屏
     *
     * @param activity
     * @param fullScreen 是否全屏
     */
    public static void setFullScreen(Activity activity, boolean fullScreen) {
        // Android requires requestWindowFeature before setContentView, so this must run early in
        // onCreate.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The fullscreen window flag is added whatever fullScreen is; only the immersive system UI
        // flags depend on it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (fullScreen) {
            activity.getWindow().getDecorView().setSystemUiVisibility(getSystemUiVisibility());
        }
    }

    /**
     * 全屏时使用的系统UI标志（隐藏状态栏和导航栏）
     */
    private static int getSystemUiVisibility() {
        int flags;
        // KITKAT is where IMMERSIVE_STICKY first exists. Without it, the hidden
        // navigation bar comes back on the first touch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        return flags;
    }

    /**
     * 弹出输入法
     *
     * @param editText
     */
    public static void showSoftInputFromWindow(EditText editText) {
        // The view must be focusable and hold focus, otherwise showSoftInput has no target to
        // attach the keyboard to.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // Places the cursor after the existing text so typing appends.
        editText.setSelection(editText.getText().length());
        InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }

    /**
     * 回首页
     *
     * @param context
     * @param fragmentRank 首页要显示的Fragment
     */
    public static void toHome(Context context, int fragmentRank) {
        // MainActivity reads the "fragmentRank" extra to pick the page shown on arrival.
        context.startActivity(new Intent(context, MainActivity.class).putExtra("fragmentRank", fragmentRank));
    }

    //根据两次点击事件间隔来判断最后一次点击是否合法
    private final static int REPEAT_CLICK_TIME_INTERVAL = 1000;
    /**
     * Time of the last accepted click, shared by every caller of isRepeatClick across the whole
     * app.
     */
    private static long lastClickTime = 0;

    public static boolean isRepeatClick() {
        long curTime = System.currentTimeMillis();
        long timeInterval = curTime - lastClickTime;
        // A rejected click does not move lastClickTime, so the window runs from the last accepted
        // click: accepted at 0ms, 500ms rejected, 1000ms accepted. An interval of 0 counts as a
        // new click.
        if (0 < timeInterval && timeInterval < REPEAT_CLICK_TIME_INTERVAL) {
            return true;
        }
        lastClickTime = curTime;
        return false;
    }

    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(Activity activity) {
        // Without a focused view there is no window token to close the keyboard with, so nothing
        // is done.
        View view = activity.getCurrentFocus();
        if (view != null) {
            // Clearing focus from the decor view stops the previously focused field from keeping
            // the cursor.
            activity.getWindow().getDecorView().clearFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    //---------应用版本------------begin---------------//

    /**
     * 比较版本
     * @param currentContext
     * @param updateversiontext 网络获取版本号
     * @return true需要更新 false不需要更新
     */
    static boolean isUpgrade(Context currentContext,String updateversiontext){
        // Empty or non-numeric remote versions such as "1.2" never trigger an upgrade.
        if(Utils.isEmpty(updateversiontext))//版本号为空
            return false;
        if(!Utils.isNumeric(updateversiontext))//版本号不是数字
            return false;
        Log.i("updateversion","当前版本号:"+Utils.getCurrentVersion(currentContext)+" 网络版本号:"+updateversiontext);
        // The remote string is compared as an integer versionCode, not as a versionName.
        return Utils.getCurrentVersion(currentContext) < Integer.parseInt(updateversiontext);
    }

    /**
     * 获取当前应用版本号  | 对应app/build.gradle中的versionCode
     * @param context
     * @return
     */
    public static int getCurrentVersion(Context context){
        // Returns 0 when the package lookup fails, which makes any positive remote version look
        // newer.
        int currentVersionCode=0;
        try {
            PackageInfo info=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersionCode=info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getCurrentVersion","获取到当前版本号:"+ ExceptionUtil.getStackTrace(e));
        }
        return currentVersionCode;
    }


    /**
     * 获取当前应用版本名称  | 对应app/build.gradle中的versionName
     * @param context
     * @return
     */
    public static String getCurrentVersionName(Context context){
        // Stays the empty string if the package lookup fails.
        String currentVersionName = "";
        try {
            PackageInfo info=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getCurrentVersionName","获取到当前版本名称:"+ ExceptionUtil.getStackTrace(e));
        }
        return currentVersionName;
    }

    /**
     * 获取当前应用版本发布日期  | 对应app/build.gradle中的versionCode
     * <p>
     * 例如：versionCode=20160908 则返回2016-09-08
     * @param context
     * @return
     */
    public static String getCurrentVersionDate(Context context){
        String currentVersionDate="";
        try {
            PackageInfo info=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersionDate=String.valueOf(info.versionCode);
            // Only the first eight digits of versionCode are used, split as 4, 2 and 2 characters
            // for year, month and day.
            currentVersionDate=currentVersionDate.substring(0, 4)+"-"+currentVersionDate.substring(4, 6)+"-"+currentVersionDate.substring(6, 8);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getCurrentVersionDate","获取到当前版本发布日期:"+ ExceptionUtil.getStackTrace(e));
        }
        return currentVersionDate;
    }

    //---------应用版本-----------end---------------//

    /**
     * 判断指定的Activity是否在前台
     *
     * @param context 上下文
     * @param cls     指定的Activity的Class
     * @return
     */
    public static boolean isOpen(Context context, Class cls) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the topmost task is requested, so just its top activity is checked.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);

        ActivityManager.RunningTaskInfo info = runningTaskInfos.get(0);
        ComponentName topActivity = info.topActivity;
        String topActivityClassName = topActivity.getClassName();
        // A substring match on the simple name: a top activity named MyMainActivity also matches a
        // class named MainActivity.
        if (topActivityClassName.contains(cls.getSimpleName())) {
            return true;
        }
        return false;
    }

    /**
     * 判断Service是否存在
     *
     * @param context
     * @param className
     * @return
     */

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most 400 running services; one beyond that limit is not seen.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(400);
        if (services.size() <= 0) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            // Both the package and the fully qualified class name must match, so className must be
            // the full name.
            if (info.service.getPackageName().equals(context.getPackageName())
                    && info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cached pool shared by all uploadImage calls; each media item runs on its own pooled thread,
     * in parallel.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Matches any character outside ASCII letters, digits and the CJK range U+4E00 to U+9FA5.
     */
    private static final String REG_STRING = "[^a-zA-Z0-9\\u4E00-\\u9FA5]";

    /**
     * 过滤特殊字符
     *
     * @param value
     * @return
     */
    public static String stringFilter(String value) {
        Pattern p = Pattern.compile(REG_STRING);
        Matcher m = p.matcher(value);
        // Removes every matched character, spaces and punctuation included: "a b-c中!" becomes
        // "abc中".
        String result = m.replaceAll("");
        return result.trim();
    }

    /**
     * 请求返回的状态判断, 返回是否成功
     *
     * @param context
     * @param baseModel
     * @param errorMsg
     * @return
     */
    public static boolean handleBaseModel(Context context, BaseModel baseModel, String errorMsg) {
        // A null model means the response could not be parsed, so the caller's errorMsg is shown
        // after a fixed prefix.
        if(baseModel == null) {
            ToastUtil.showDefaultToast(context,"请求失败, 返回数据格式不对："+errorMsg);
            return false;
        }
        // Calling equals on the constant treats a null code as failure, and the server message is
        // preferred over errorMsg when present.
        if(!HttpUtils.SUCCESS_CODE.equals(baseModel.getCode())) {
            ToastUtil.showDefaultToast(context, !TextUtils.isEmpty(baseModel.getMessage()) ? baseModel.getMessage() : errorMsg);
            return false;
        }
        return true;
    }

    /**
     * 设置View是否可用
     * @param view
     * @param enabled
     */
    public static void setViewEnabled(View view, boolean enabled)
    {
        //本View是否有监听器 || 本View是否是输入框 监听器或输入框才需要锁定
        if (view.hasOnClickListeners() || view instanceof EditText) {
            // Clickable and enabled are both set so the view neither responds nor looks active
            // while locked.
            view.setClickable(enabled);
            view.setEnabled(enabled);
        }
        // Recurses through the whole subtree; a container is itself changed only when it has a
        // click listener.
        if (view instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++)
            {
                setViewEnabled(viewGroup.getChildAt(i), enabled);
            }
        }
    }

    /**
     * activity 是否可用
     * @param activity
     * @return
     */
    public static boolean isActivityRunning(Activity activity){
        // A null or finishing activity is never treated as running.
        if(activity == null || activity.isFinishing()){
            return false;
        }
        // isDestroyed only exists from API 17, so older devices rely on the isFinishing check
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            if (!activity.isDestroyed()){
                return true;
            }else{
                return false;
            }
        }
        return true;
    }

    /**
     * 写app日志到服务器，用于测试跟踪接口请求。
     * @param context
     * @param remark 备注
     * @param info 日志内容
     */
    public static void writeLog2Server(Context context, String remark, String info){
        // Nothing is sent unless the global isAppLog switch is on.
        if(MyApplication.isAppLog) {
            try {
                JSONObject json = new JSONObject();
                json.put("userId", MyApplication.getCurrentUserId());
                json.put("deviceType", "android");
                // Logs an empty user name when no user is signed in rather than failing.
                json.put("userName", MyApplication.getCurrentUser() == null ? "" : MyApplication.getCurrentUser().getUserName());
                json.put("brand", SystemUtil.getDeviceBrand());
                json.put("model", SystemUtil.getSystemModel());
                json.put("version", SystemUtil.getSystemVersion());
                json.put("clientTime", System.currentTimeMillis());
                json.put("content", info);
                json.put("remark", remark);
                // Passes a null callback, so the result of the log upload is ignored.
                HttpUtils.commonPostOfJson(context, "https://app.example/api/app-log/add", json.toString(), null);
            } catch (JSONException e) {
                // A JSON build failure is printed and the log entry is dropped.
                e.printStackTrace();
            }
        }
    }

    /**
     * 资源图片转Uri
     * @param context
     * @return Uri
     */
    public static Uri resource2Uri(Context context, int resId){
        Resources resources = context.getResources();
        return Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + resources.getResourcePackageName(resId) + '/'
                + resources.getResourceTypeName(resId) + '/'
                + resources.getResourceEntryName(resId)
        );
    }

    /**
     * 获取系统配置
     * @param configKey 配置KEY
     * @param callback result=null失败
     */
    public static void getSystemConfig(Context context,  String configKey, final  MyCallback callback){
        // configKey is appended without URL encoding, so it should be a plain key.
        String url = "https://app.example/api/system/config/get-config?key=" + configKey;
        HttpUtils.commonGet(context, url, new MyCallbackAdapter(){
            @Override
            public void onSuccess(String result) {
                BaseModel<Dict> model=GsonUtils.fromJson(result, new TypeToken<BaseModel<Dict>>(){}.getType());
                if(model != null && model.getData() != null) {
                    // Delivers only the configValue field of the returned Dict.
                    callback.onSuccess(model.getData().getConfigValue());
                }else{
                    // An unparseable body or missing data yields onSuccess(null).
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFail(String msg) {
                // Failures are reported through onSuccess(null), never onFail, so callers treat a
                // null result as failure.
                callback.onSuccess(null);
            }

        });
    }


    /**
     * 上传图片,视频(含压缩)
     * @param context
     * @param paths  待上传的图片/视频
     * @param uploadByHttp true--通过文件上传接口上传，false--Base64编码后上传到自身服务器
     * @param compressValue 压缩比例
     * @param callback  上传结果回调
     */
    public static void uploadImage(final Context context, List<LocalMedia> paths, final boolean uploadByHttp, final int compressValue, final MyCallback callback){
        // Each item is submitted separately, so the callback may fire once per item and in any
        // order.
        for(final LocalMedia media:paths) {
            executor.execute(()->{
                // Items that are neither images nor videos are skipped without any callback.
                int pictureType = PictureMimeType.isPictureType(media.getPictureType());
                if (pictureType == PictureConfig.TYPE_IMAGE || pictureType == PictureConfig.TYPE_VIDEO) {
                    String picPath = media.getPath();
                    // Files in the picker's camera folder were shot by the app and are deleted
                    // after upload.
                    boolean isCameraFolder = picPath.contains("/PictureSelector/CameraImage/");
                    // The uploaded name comes from the original path even when a compressed or
                    // cropped file supplies the data.
                    String filename = FileUtil.getFileName(picPath);
                    if (pictureType == PictureConfig.TYPE_IMAGE) {
                        String compressPath = picPath;
                        // Picks the data source in order: compressed file, then cropped file, then
                        // original.
                        if (media.isCompressed()) {        //是否压缩 true,原图false
                            compressPath = media.getCompressPath();
                        }else if(media.isCut()){           //是否裁剪 true,原图false
                            compressPath = media.getCutPath();
                        }
                        // Decodes the chosen file and recompresses it with compressValue before
                        // either upload route.
                        byte[] data = FileUtil.compressImage(BitmapFactory.decodeFile(compressPath),compressValue);
                        if (uploadByHttp) {
                            //通过文件上传接口上传
                            HttpUtils.uploadFileByOkHttp(context, "https://app.example/api/oss/uploadFile", filename, data, callback);
                        } else {
                            //自身服务器上传
                            String imgHex = Base64.encodeToString(data, Base64.DEFAULT);
                            JsonObject json = new JsonObject();
                            json.addProperty("imageFile", imgHex);
                            HttpUtils.commonPostOfJson(context, "https://app.example/api/task/upload-image-byte", json.toString(), callback);
                        }
                        //删除上传的压缩图片
                        if(!compressPath.equals(picPath)){
                            // Removes the temporary compressed or cropped copy, never the user's
                            // original.
                            FileUtil.delFolder(context,compressPath);
                        }
                        //删除相机拍摄的原图
                        if(isCameraFolder){
                            FileUtil.delFolder(context,picPath);
                            //发送更新相册广播----删除原图后生效
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(picPath))));
                        }
                    } else if (pictureType == PictureConfig.TYPE_VIDEO) {
                        //压缩视频后上传
                        File outputDir = new File(Environment.getExternalStorageDirectory(), "zxl-video");
                        if (!outputDir.exists()) {
                            outputDir.mkdir();
                        }
                        try {
                            String outPath = SiliCompressor.with(context).compressVideo(picPath, outputDir.getAbsolutePath(), 0, 0, 0);
                            // An empty output path means compression failed; the item is reported
                            // through onFail and its task ends.
                            if(TextUtils.isEmpty(outPath)){
                                ToastUtil.showDefaultToast(context, "视频压缩失败");
                                callback.onFail(null);
                                return;
                            }
                            // The compressed video is read into memory and always sent through the
                            // file upload endpoint, whatever uploadByHttp says.
                            HttpUtils.uploadFileByOkHttp(context, "https://app.example/api/oss/uploadFile", filename, FileUtil.readFile(outPath), callback);
                            //删除相机拍摄的原视频
                            if(isCameraFolder) {
                                FileUtil.delFolder(context, picPath);
                                //发送更新相册广播----删除原图后生效
                                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(picPath))));
                            }
                            //删除压缩后的视频
                            FileUtil.delFolder(context,outPath);
                        } catch (URISyntaxException use) {
                            // A URISyntaxException from the compressor is reported like any other
                            // compression failure.
                            ToastUtil.showDefaultToast(context, "视频压缩失败");
                            callback.onFail(null);
                        }
                    }
                }

            });
        }
    }
}
