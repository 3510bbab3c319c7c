/*
 * Sends HTTP requests asynchronously through OkHttp and routes every result through two shared
 * handlers. The handlers show toasts, send the user back to login on certain server codes and then
 * call the caller's MyCallback. Each request method adds the current user's token header when one
 * is set. Two lazily built static clients, a short-timeout one for most calls and a long-timeout
 * one for uploadFileByOkHttp, both run toBackend as an interceptor, so any outgoing URL can be
 * redirected by a system property. The same rewrite is public, so URLs loaded outside these
 * clients can be redirected the same way.
 */
package com.m5173.android.zxl.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.LoginActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallback;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.view.dialog.TipDialog;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtils {

    /**
     * Built during class initialisation, while the field is still null, so getOkHttpClient always
     * creates the instance here; later calls to the getter return this same client.
     */
    private static OkHttpClient okHttpClient = getOkHttpClient();

    /**
     * Created on first use by getOkHttpClientLong; only uploadFileByOkHttp sends through it.
     */
    private static OkHttpClient okHttpClientLong;// 长超时,专用于上传
    /**
     * Holds the most recent netError dialog, so the next call can dismiss it before showing a new
     * one.
     */
    private static TipDialog dialog;

    /**
     * 获取短连接超时对象
     *
     * @return OkHttpClient
     */
    private static OkHttpClient getOkHttpClient() {
        // Keeps at most 2 idle connections, each for up to 30 seconds, and fails a connect or read
        // that waits longer than 10 seconds; the interceptor rewrites each request URL before it
        // is sent.
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectionPool(new ConnectionPool(2, 30, TimeUnit.SECONDS))
                    .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
                    .addInterceptor(HttpUtils::toBackend).build();
        }
        return okHttpClient;
    }

    /**
     * 获取长连接超时对象
     *
     * @return OkHttpClient
     */
    private static OkHttpClient getOkHttpClientLong() {
        // Built on the first upload with 1 idle connection kept for 30 seconds, a 20-second
        // connect timeout and 60-second read and write timeouts, plus the same URL-rewriting
        // interceptor as the short client.
        if (okHttpClientLong == null) {
            okHttpClientLong = new OkHttpClient.Builder()
                    .connectionPool(new ConnectionPool(1, 30, TimeUnit.SECONDS))
                    .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS).addInterceptor(HttpUtils::toBackend).build();
        }
        return okHttpClientLong;
    }

    /**
     * The system property "zxl.backend" (unset by default), e.g. "http://127.0.0.1:8080", points
     * every host under .example at that server, keeping the path; a ws:// URL goes to the same
     * host at the next port. Unset, every URL is used as written.
     */
    public static String toBackend(String url) {
        // The property is read on every call, so setting or clearing it at runtime takes effect on
        // the next request.
        String backend = System.getProperty("zxl.backend");
        if (TextUtils.isEmpty(backend) || url == null) {
            return url;
        }
        Matcher m = Pattern.compile("^(https?|ws)://[^/]*\\.example(:\\d+)?").matcher(url);
        if (!m.find()) {
            return url;
        }
        HttpUrl base = HttpUrl.parse(backend);
        String target = "ws".equals(m.group(1))
                ? "ws://" + base.host() + ":" + (base.port() + 1) : backend.replaceAll("/+$", "");
        return target + url.substring(m.end());
    }

    /**
     * Interceptor form of the rewrite: only the URL of the outgoing request is replaced, and
     * method, headers and body pass down the chain unchanged.
     */
    private static Response toBackend(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(request.newBuilder().url(toBackend(request.url().toString())).build());
    }

    /**
     * 判断网络是否可用
     *
     * @return boolean
     */
    public static boolean isAccessNetwork(Context context) {
        // A null context counts as no network; otherwise the result is true only when an active
        // network exists and reports itself available.
        if (context == null) {
            return false;
        } else {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isAvailable();
        }
    }

    /**
     * OkHttpClient网络请求,post请求参数为JSON
     *
     * @param context  context
     * @param url      url
     * @param json     json
     * @param callback callback
     */
    public static void commonPostOfJson(final Context context, final String url, String json,
                                        final MyCallback callback) {
        okHttpClient = getOkHttpClient();
        Request.Builder builder = new Request.Builder();
        // The token header is added only for a logged-in user with a non-empty token; otherwise
        // the request goes out without it. Every request method repeats this check.
        User user = MyApplication.getCurrentUser();
        if (user != null && !TextUtils.isEmpty(user.getToken())) {
            builder.addHeader("token", user.getToken());
        }
        // A null json sends an empty JSON-typed body instead of failing.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"),
                json == null ? "" : json);
        builder.post(requestBody);
        Request request = builder.url(url).build();
        Call call = okHttpClient.newCall(request);
        // Enqueued, so both callbacks run on an OkHttp background thread, not the caller's thread;
        // every outcome goes through the shared handlers below.
        call.enqueue(new Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handleIOException(context, url, e, callback);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                handleHttpResponse(context, response, callback);
            }
        });
    }

    /**
     * Handles transport failures such as timeouts or refused connections. For URLs containing the
     * app-log or version-check paths the failure is dropped silently: no toast, and the callback
     * is never called, so callers must not wait on it for those URLs.
     */
    private static void handleIOException(Context context, String url, IOException e, MyCallback callback) {
        if (!url.contains("/app-log/add") && !url.contains("/system/config/get-version")) {
            ToastUtil.showDefaultToast(context, "当前网络不稳定，请检查网络");

            if (callback != null)
                callback.onFail(e.getMessage());
        }
    }

    private static void handleHttpResponse(Context context, Response response, MyCallback callback) throws IOException {
        // Only an HTTP status of exactly 200 counts as success. Any other status, 204 included,
        // shows a toast with the code, closes the response and reaches the callback's onFail.
        if (response.code() == HTTP_SUCCESS_CODE) {
            ResponseBody body = response.body();
            // body.string() reads the whole body into memory and closes the response; a missing
            // body becomes an empty string, which is still parsed below.
            String result = body == null ? "" : body.string();
            BaseModel baseModel = GsonUtils.fromJson(result, BaseModel.class);
            // Server codes "02" and "16" clear the stored user and open LoginActivity, and
            // FLAG_ACTIVITY_NEW_TASK lets that start from a non-Activity context. The return then
            // skips both onSuccess and onFail. If the context is already a LoginActivity, the
            // result falls through to onSuccess instead.
            if (baseModel != null && ("02".equals(baseModel.getCode()) || "16".equals(baseModel.getCode()))) {
                MyApplication.clearUserInfo();
                if (!(context instanceof LoginActivity)) {
                    context.startActivity(new Intent(context, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                }
            }
            // Every other server code, error codes in the body included, reaches onSuccess as the
            // raw response text; checking it is left to the callback.
            if (callback != null)
                callback.onSuccess(result);
        } else {
            ToastUtil.showDefaultToast(context, "网络错误，错误码：" + response.code());
            // Closed here because the body is never read on this path; response.code() still works
            // after closing.
            response.close();
            if (callback != null)
                callback.onFail("网络错误，错误码：" + response.code());
        }
    }

    /**
     * OkHttpClient网络请求,post请求参数为Form
     *
     * @param context  context
     * @param url      url
     * @param params   params
     * @param callback callback
     */
    public static void commonPostOfForm(final Context context, final String url,
                                        Map<String, Object> params, final MyCallback callback) {
        okHttpClient = getOkHttpClient();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Each entry becomes its own form-data part. Null values are sent as empty strings and
        // other values through toString(). With null or empty params no part is added, and the
        // request goes out with an empty body, since OkHttp cannot build a multipart body with no
        // parts.
        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {
                String valueStr = params.get(key) == null ? "" : params.get(key).toString();
                builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""),
                        RequestBody.create(
                                MediaType.parse("text/plain;charset=ISO-8859-1"),
                                valueStr));
            }
        }
        RequestBody body = params != null && params.size() > 0 ? builder.build() : RequestBody.create(null, new byte[0]);
        Request.Builder requestBuilder = new Request.Builder();
        User user = MyApplication.getCurrentUser();
        if (user != null && !TextUtils.isEmpty(user.getToken())) {
            requestBuilder.addHeader("token", user.getToken());
        }
        Request request = requestBuilder.post(body).url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handleIOException(context, url, e, callback);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                handleHttpResponse(context, response, callback);
            }
        });
    }

    /**
     * OkHttpClient网络请求,get请求
     *
     * @param context  context
     * @param url      url
     * @param callback callback
     */
    public static void commonGet(final Context context, final String url,
                                 final MyCallback callback) {
        okHttpClient = getOkHttpClient();
        Request.Builder builder = new Request.Builder();
        User user = MyApplication.getCurrentUser();
        if (user != null && !TextUtils.isEmpty(user.getToken())) {
            builder.addHeader("token", user.getToken());
        }
        Request request = builder.url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handleIOException(context, url, e, callback);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                handleHttpResponse(context, response, callback);
            }
        });
    }

    /**
     * 图片上传功能
     *
     * @param context  context
     * @param url      url
     * @param filename filename
     * @param bytes    bytes
     * @param callback callback
     */
    public static void uploadImgFileByOkHttp(final Context context, final String url,
                                             final String filename, byte[] bytes,
                                             final MyCallback callback) {
        okHttpClient = getOkHttpClient();
        // Sends a single part named "File" carrying the raw bytes as application/octet-stream
        // under the given filename. Unlike uploadFileByOkHttp it goes through the short client, so
        // the upload is bound by that client's 10-second connect and read timeouts.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        RequestBody fileBody = RequestBody.create(
                MediaType.parse("application/octet-stream"), bytes);
        MultipartBody body = builder.addPart(
                Headers.of("Content-Disposition", "form-data;name=\"File\"; filename=\""
                        + filename + "\""), fileBody).build();
        Request.Builder requestBuilder = new Request.Builder();
        User user = MyApplication.getCurrentUser();
        if (user != null && !TextUtils.isEmpty(user.getToken())) {
            requestBuilder.addHeader("token", user.getToken());
        }
        Request request = requestBuilder.post(body).url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handleIOException(context, url, e, callback);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                handleHttpResponse(context, response, callback);
            }
        });
    }

    /**
     * 上传功能
     *
     * @param context  context
     * @param url      url
     * @param fileName fileName
     * @param data     data
     * @param callback callback
     */
    public static void uploadFileByOkHttp(final Context context, final String url, final String fileName,
                                          byte[] data, final MyCallback callback) {
        // Uses the long-timeout client, the only method that does, so the body may take up to 60
        // seconds to write and the reply up to 60 seconds to read.
        okHttpClientLong = getOkHttpClientLong();
        Request.Builder builder = new Request.Builder();
        User user = MyApplication.getCurrentUser();
        if (user != null && !TextUtils.isEmpty(user.getToken())) {
            builder.addHeader("token", user.getToken());
        }
        RequestBody body = RequestBody.create(
                MediaType.parse("application/x-www-form-urlencoded;charset=utf-8"),
                data);
        // The data goes into one form-data part named "file" with fileName as its filename; the
        // part's own content type is the form-urlencoded type set above.
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, body).build();
        builder.post(requestBody);
        Request request = builder.url(url).build();
        Call call = okHttpClientLong.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handleIOException(context, url, e, callback);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                handleHttpResponse(context, response, callback);
            }
        });
    }

    private static void dealHttps() {
        try {
            okHttpClient = new OkHttpClient.Builder().sslSocketFactory(getSSLSocketFactory(), new MyX509TrustManager()).build();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    private static SSLSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new MyX509TrustManager()}, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * Synchronized, so concurrent calls replace the shared dialog one at a time. A dialog from an
     * earlier call that is still showing is dismissed first, so at most one of these dialogs stays
     * visible. Title, message and button text come from string resources, and the show is also
     * reported to VdsAgent. As with any Android dialog, it must be shown on the main thread with
     * an Activity context.
     */
    public static synchronized void netError(Context context) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new TipDialog(context);
        dialog.setTipTitleStr(context
                .getResources().getString(R.string.tip_friend));
        dialog.setTipContentStr(context
                .getResources().getString(R.string.tip_noNet));
        dialog.setTipBtnStr(context
                .getResources().getString(R.string.tip_ok));
        dialog.show();
        VdsAgent.showDialog(dialog);
    }

    /**
     * Checks TLS peers. Any client chain is accepted. A server chain must be non-empty, use
     * ECDHE_RSA, pass every platform default trust manager, and have a leaf certificate whose
     * public key hex, subject DN and issuer DN equal the fixed strings below.
     */
    private static class MyX509TrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            if (chain == null) {
                throw new CertificateException("checkServerTrusted: X509Certificate array is null");
            }

            if (chain.length < 1) {
                throw new CertificateException("checkServerTrusted: X509Certificate is empty");
            }

            // Rejects any handshake whose auth type is not exactly ECDHE_RSA, a null one included,
            // before any certificate is inspected.
            if (!(null != authType && authType.equals("ECDHE_RSA"))) {
                throw new CertificateException("checkServerTrusted: AuthType is not ECDHE_RSA");
            }

            // Perform customary SSL/TLS checks
            try {
                // A null KeyStore loads the platform's default trusted roots, and each resulting
                // manager must accept the chain; a CertificateException from any of them
                // propagates. If the factory cannot be created or initialised, the error is only
                // printed and the checks below still run.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                tmf.init((KeyStore) null);

                for (TrustManager trustManager : tmf.getTrustManagers()) {
                    ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }

            // check server fingerprint key
            X509Certificate cert = chain[0];
            // Now, we want to ensure the client with this presented certificate has the correct public key
            PublicKey publicKey = cert.getPublicKey();
            // Hex form of the encoded key with the sign forced positive. BigInteger drops leading
            // zero bytes, so the expected string must be written the same way to compare equal.
            String serverPublicKeyStr = new BigInteger(1, publicKey.getEncoded()).toString(16);
            String clientPublicKeyStr = "";//setup your client's PublicKey here
            if (!clientPublicKeyStr.equals(serverPublicKeyStr)) {
                throw new CertificateException("server's PublicKey is not equals to client's PublicKey");
            }

            // We also want to check the subjectDN and issuerDN match what we expect
            String clientSubjectDNStr = "";//setup your client's subjectDN here
            // getName() is compared exactly as the provider formats the distinguished name, so
            // spacing and attribute order in the expected string must match.
            Principal subjectDN = cert.getSubjectDN();
            String subjectDNName = subjectDN.getName();
            if (!clientSubjectDNStr.equals(subjectDNName)) {
                throw new CertificateException("server's subject is not equals to client's subject");
            }

            String clientIssuerDNStr = "";//setup your client's IssuerDN here
            Principal issuerDN = cert.getIssuerDN();
            String issuerDNName = issuerDN.getName();
            if (!clientIssuerDNStr.equals(issuerDNName)) {
                throw new CertificateException("server's issuser is not equals to client's issuser");
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array means no client certificate authorities are advertised to the peer.
            return new X509Certificate[0];
        }
    }

    /**
     * The only HTTP status handleHttpResponse treats as success.
     */
    public final static int HTTP_SUCCESS_CODE = 200;// 请求成功
    public final static String SUCCESS_CODE = "00";// 数据响应成功信息
}
