/*
 * Downloads a package file from the URL passed in the start intent, shows its progress in a
 * status-bar notification and then opens the system installer. onStartCommand picks the target
 * file, posts a starting notification and runs UpdateRunnable on a new thread. That thread streams
 * the file through downloadUpdateFile, which refreshes a progress notification as it goes, then
 * sends one message to updateHandler. The handler runs on the thread that created the service; on
 * success it shows an install notification, starts getInstallIntent, and stops the service either
 * way. All notifications share UPDATE_NOTIFY_ID, so each one replaces the previous.
 */
package com.m5173.android.zxl.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.RemoteViews;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.MainActivity;
import com.m5173.android.zxl.util.GlobalValueConstants;
import com.m5173.android.zxl.util.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {
    /**
     * Shared ID for every notification posted here, so the start, progress, done and fail states
     * all overwrite the same entry.
     */
    public static int UPDATE_NOTIFY_ID = 0;
    private File updateDir = null;
    private File updateFile = null;
    private Notification updateNotification = null;
    private Intent updateIntent = null;
    private PendingIntent updatePendingIntent = null;

    /**
     * Message codes the download thread sends to updateHandler.
     */
    private static final int DOWNLOAD_COMPLETE = 0;
    private static final int DOWNLOAD_FAIL = 1;

    private String downloadURL;

    private NotificationManager updateNotificationManager;

    /**
     * Custom progress layout built in onStartCommand and updated by downloadUpdateFile; it is null
     * until a non-null intent arrives.
     */
    RemoteViews view = null;

    public int onStartCommand(Intent intent, int flags, int startId) {
        VdsAgent.onServiceStartCommand(this, intent, flags, startId);
        // A null intent, as on a system restart, skips all work, so no download starts.
        if (intent != null) {
            view = new RemoteViews(getPackageName(), R.layout.downnoti);
            downloadURL = intent.getStringExtra("downloadURL");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From N the installer reads the package through the FileProvider, so it stays in the
                // app's own storage, where no other app can replace it before the install.
                updateDir = new File(getFilesDir(), "apks");
                // The file name is the text after the last slash of the URL, e.g. "a/b/c.apk"
                // gives "c.apk"; a URL with no slash keeps the whole string.
                updateFile = new File(updateDir, downloadURL.substring(downloadURL.lastIndexOf("/") + 1));
            } else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // Before N, external storage is used when it is mounted.
                updateDir = new File(Environment.getExternalStorageDirectory(), "/apks");
                updateFile = new File(Environment.getExternalStorageDirectory(), "/apks/" + downloadURL.substring(downloadURL.lastIndexOf("/") + 1));
            } else {
                // Fallback when external storage is not mounted.
                updateDir = new File("/data/apks/");
                updateFile = new File(updateDir.getPath(), downloadURL.substring(downloadURL.lastIndexOf("/") + 1));
            }

            updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            updateIntent = new Intent(this, MainActivity.class);
            VdsAgent.onPendingIntentGetActivityShortBefore(this, 0, updateIntent, 0);
            // Until the download ends, tapping the notification opens MainActivity.
            PendingIntent startPendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
            VdsAgent.onPendingIntentGetActivityShortAfter(this, 0, updateIntent, 0, startPendingIntent);
            updatePendingIntent = startPendingIntent;
            updateNotification = getNotification("执行力", "0%", "开始下载", updatePendingIntent, null, true, true, false);
            updateNotificationManager.notify(UPDATE_NOTIFY_ID, updateNotification);
            VdsAgent.onNotify(updateNotificationManager, UPDATE_NOTIFY_ID, updateNotification);

            // Network work must stay off the main thread; the result comes back through
            // updateHandler.
            new Thread(new UpdateRunnable()).start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A Handler built with no Looper binds to the creating thread's Looper, so handleMessage runs
     * on the main thread and may touch the notification and start activities.
     */
    @SuppressLint("HandlerLeak")
    private Handler updateHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_COMPLETE:
                    Intent installIntent = getInstallIntent();
                    VdsAgent.onPendingIntentGetActivityShortBefore(UpdateService.this, 0, installIntent, 0);
                    PendingIntent installPendingIntent = PendingIntent.getActivity(UpdateService.this, 0, installIntent, 0);
                    VdsAgent.onPendingIntentGetActivityShortAfter(UpdateService.this, 0, installIntent, 0, installPendingIntent);
                    // Swapping the tap action means the finished notification launches the
                    // installer instead of MainActivity.
                    updatePendingIntent = installPendingIntent;
                    updateNotification = getNotification("执行力", "下载完成,点击安装", null, updatePendingIntent, null, true, true, true);
                    updateNotificationManager.notify(UPDATE_NOTIFY_ID, updateNotification);
                    VdsAgent.onNotify(updateNotificationManager, UPDATE_NOTIFY_ID, updateNotification);
                    // The installer is also opened at once; the notification stays so it can be
                    // reopened later.
                    startActivity(installIntent);
                    stopSelf();
                    break;
                case DOWNLOAD_FAIL:
                    // Failure keeps the MainActivity tap action set in onStartCommand.
                    updateNotification = getNotification("执行力", "下载失败,点击进入", null, updatePendingIntent, null, true, true, true);
                    updateNotificationManager.notify(UPDATE_NOTIFY_ID, updateNotification);
                    VdsAgent.onNotify(updateNotificationManager, UPDATE_NOTIFY_ID, updateNotification);
                    stopSelf();
                    break;
                default:
                    stopSelf();
                    break;
            }
        }

    };

    /**
     * Builders and channel are created once and reused; every call resets all fields it sets, so
     * no content from an earlier notification survives.
     */
    NotificationCompat.Builder mBuilder;
    Notification.Builder mBuilder26;
    NotificationChannel mChannel;
    private final static String CHANNEL_ID = "m5173_channel_update";
    private final static String CHANNEL_NAME = "m5173_update";

    /**
     * Builds a notification for either API path; a non-null view replaces the standard title and
     * text layout.
     */
    private Notification getNotification(String title, String content, String tickerText, PendingIntent intent, RemoteViews view, boolean ifsound, boolean ifvibrate, boolean ifAutoCancel) {
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mChannel == null) {
                // On O and later the channel's default importance decides sound and vibration, so
                // ifsound and ifvibrate are not applied on this path.
                mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                updateNotificationManager.createNotificationChannel(mChannel);
            }
            if (mBuilder26 == null) {
                mBuilder26 = new Notification.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.download_icon);
            }
            mBuilder26.setContentTitle(title);
            mBuilder26.setContentText(content);
            mBuilder26.setTicker(tickerText);
            mBuilder26.setContentIntent(intent);
            mBuilder26.setCustomContentView(view);
            mBuilder26.setAutoCancel(ifAutoCancel);
            // Keeps progress updates from alerting again on each refresh.
            mBuilder26.setOnlyAlertOnce(true);
            notification = mBuilder26.build();
        } else {
            if (mBuilder == null) {
                mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.download_icon);
            }
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(content);
            mBuilder.setTicker(tickerText);
            mBuilder.setContentIntent(intent);
            mBuilder.setCustomContentView(view);
            mBuilder.setAutoCancel(ifAutoCancel);
            // Before O, sound and vibration are set per call; progress updates pass false so they
            // stay silent.
            if (ifsound) {
                Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder.setSound(ringUri);
            } else {
                mBuilder.setSound(null);
            }
            if (ifvibrate) {
                // Pattern is wait 0 ms, vibrate 180, pause 80, vibrate 120.
                long[] vibratePattern = {0, 180, 80, 120};
                mBuilder.setVibrate(vibratePattern);
            } else {
                mBuilder.setVibrate(null);
            }
            notification = mBuilder.build();
        }
        return notification;
    }

    class UpdateRunnable implements Runnable {
        /**
         * Obtained when the runnable is constructed, on the starting thread; run reuses it for the
         * single result message.
         */
        Message message = updateHandler.obtainMessage();

        public void run() {
            // Assumes success; both failure paths overwrite what before sending.
            message.what = DOWNLOAD_COMPLETE;
            try {
                if (!updateDir.exists()) {
                    updateDir.mkdirs();
                }
                if (!updateFile.exists()) {
                    updateFile.createNewFile();
                }
                // Any exception from creating the file or downloading lands in the catch and
                // reports failure.
                long downloadSize = downloadUpdateFile(downloadURL, updateFile);
                // A download that read zero bytes counts as a failure.
                if (downloadSize > 0) {
                    updateHandler.sendMessage(message);
                } else {
                    message.what = DOWNLOAD_FAIL;
                    updateHandler.sendMessage(message);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                message.what = DOWNLOAD_FAIL;
                updateHandler.sendMessage(message);
            }
        }
    }

    /**
     * Streams the response body into saveFile and returns the number of bytes written; exceptions
     * from the connection or stream propagate to the caller after the finally block closes
     * resources.
     */
    public long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {
        long totalSize = 0;
        int updateTotalSize = 0;
        int percent = 0;
        int lastNotifiedPercent = 0;

        HttpURLConnection httpConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        Log.i("tag_update", "开始下载文件");
        try {
            // The URL is passed through HttpUtils.toBackend before connecting.
            URL url = new URL(HttpUtils.toBackend(downloadUrl));
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(20000);
            // getContentLength is -1 when the server sends no length, which keeps percent at 0 and
            // suppresses progress updates.
            updateTotalSize = httpConnection.getContentLength();
            // A response matching the not-exist status is turned into an exception, so the caller
            // reports failure.
            if (httpConnection.getResponseCode() == GlobalValueConstants.HTTP_STATUS_NOT_EXIST) {
                throw new Exception("fail!");
            }
            is = httpConnection.getInputStream();
            // Opened without append, so any earlier file contents are replaced.
            fos = new FileOutputStream(saveFile, false);
            byte buffer[] = new byte[4096];
            int readsize = 0;


            while ((readsize = is.read(buffer)) > 0) {
                fos.write(buffer, 0, readsize);
                totalSize += readsize;
                // The product uses long so totalSize * 100 cannot overflow int; e.g. 250,000 of
                // 2,000,000 bytes gives 12.
                percent = updateTotalSize > 0 ? (int) (totalSize * 100 / updateTotalSize) : 0;
                // Refreshes only when progress has risen by more than 10 points since the last
                // refresh, e.g. 0 then 11 then 22.
                if (percent - lastNotifiedPercent > 10) {  //每完成10%修改一下notification
                    view.setProgressBar(R.id.pb, 100, percent, false);
                    view.setTextViewText(R.id.tv, "正在下载    执行力     " + percent + "%");
                    // Null title and text with the custom view; sound and vibration are off so the
                    // refresh is quiet.
                    updateNotification = getNotification(null, null, null, updatePendingIntent, view, false, false, false);
                    updateNotificationManager.notify(UPDATE_NOTIFY_ID, updateNotification);
                    VdsAgent.onNotify(updateNotificationManager, UPDATE_NOTIFY_ID, updateNotification);
                    lastNotifiedPercent = percent;
                }
            }
        } finally {
            // Runs on success and failure so the connection and both streams are released before
            // the result is reported.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return totalSize;
    }

    /**
     * Builds the intent that hands the downloaded file to the package installer; if building the
     * URI throws, the intent is returned without data.
     */
    private Intent getInstallIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri fromFile;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is the package name plus ".fileprovider", which must match a
                // provider declared for this app.
                fromFile = FileProvider.getUriForFile(UpdateService.this, UpdateService.this.getPackageName() + ".fileprovider", updateFile);
                intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                // The read grant lets the installer open the content URI; NEW_TASK is needed
                // because the intent is started from a service.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
                Log.i("tag_update", "版本更新7.0以上");
            } else {
                // Before N a plain file URI is passed.
                fromFile = Uri.fromFile(updateFile);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Log.i("tag_update", "版本更新7.0以下");
            }
            intent.setDataAndType(fromFile, "application/vnd.android.package-archive");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return intent;
    }

    /**
     * Started only, never bound.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

}
