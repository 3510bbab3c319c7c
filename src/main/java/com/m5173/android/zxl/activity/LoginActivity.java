/*
 * Collects a user name and password, checks them locally, posts them as JSON to a login endpoint
 * and, on a success code, stores the returned user and opens MainActivity. The network callback
 * hands its parsed result to a Handler created with the activity, so normalLoginDeal runs on that
 * Handler's looper rather than inside the callback. If MyApplication already reports a logged-in
 * user, initView goes straight to MainActivity and finishes. Two text watchers enable the submit
 * button and make it fully opaque only while the field contents pass their checks, and an eye area
 * toggles whether the password is masked.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message code the handler acts on; any other what value is ignored.
     */
    private final static int LOGIN_SUCCESS = 1001;
    private EditText etName;//姓名
    private EditText etPwd;//密码
    private TextView submitTv;//登录按钮
    /**
     * The parity of this count decides the password mode: odd shows it, even masks it.
     */
    private int countClick = 0; //记录点击“眼睛”的次数
    private ImageView eyesPw;//眼睛图片
    private RelativeLayout eyesPwRLay;//控制可见密码的区域

    private Context mContext;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == LOGIN_SUCCESS) {
                // Unchecked cast; the only sender of LOGIN_SUCCESS is normalLogin, and it always
                // attaches a BaseModel<User>.
                BaseModel<User> loginResult = (BaseModel<User>) msg.obj;
                normalLoginDeal(loginResult);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 活动是被带到前台的，则销毁它自己
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        initView();
    }

    private void initView() {
        mContext = this;
        etName = findViewById(R.id.etName);
        etPwd = findViewById(R.id.etPwd);
        eyesPwRLay = findViewById(R.id.eyesPwRLay);
        eyesPw = findViewById(R.id.eyesPw);
        submitTv = findViewById(R.id.submitTv);

        // Keeps the password field in the default font rather than one a password input type may
        // apply.
        etPwd.setTypeface(Typeface.DEFAULT); //密码输入框使用默认字体

        eyesPwRLay.setOnClickListener(this);
        submitTv.setOnClickListener(this);

        // Already logged in: jump to MainActivity; the setup after this still runs on the
        // finishing activity.
        if (MyApplication.isLogin()) {
            startActivity(new Intent(mActivity, MainActivity.class));
            finish();
        }
        checkLoginBtnIsOk();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);

        // The eye toggle skips the repeat-click guard so quick taps still flip visibility; every
        // other click is dropped when Utils.isRepeatClick reports a repeat.
        if (v.getId() != R.id.eyesPwRLay && Utils.isRepeatClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.eyesPwRLay: //可见与不可见密码切换
                countClick++;  //记录点击的次数
                // Example: the first tap makes countClick 1, which is odd, so the password shows;
                // the second makes it 2 and masks it again.
                if (countClick % 2 == 0) { //由此判断可以看出对密码是否可见进行了相应的图片处理和限制显示
                    eyesPw.setBackgroundResource(R.mipmap.eye); //eye 闭眼
                    etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance()); //将密码隐藏
                } else {
                    eyesPw.setBackgroundResource(R.mipmap.eyeshow); //睁眼
                    etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance()); //密码可见
                }
                break;
            case R.id.submitTv:
                checkToLogin();
                break;
        }
    }

    /**
     * 验证登录信息
     */
    private void checkToLogin() {
        Utils.hideKeyboard(mActivity);
        String userName = etName.getText().toString();
        String pwd = etPwd.getText().toString();
        // Checks run in order and stop at the first failure with a toast: name, password, password
        // length, then network.
        if (TextUtils.isEmpty(userName)) {
            ToastUtil.showDefaultToast(this, "姓名不能为空");
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.showDefaultToast(this, "密码不能为空");
            return;
        }
        // Length must be 6 to 16 inclusive; "abc12" (5 characters) or any 17-character password is
        // rejected.
        if (pwd.length() < 6 || pwd.length() > 16) {
            ToastUtil.showDefaultToast(this, "请输入6-16位的密码");
            return;
        }
        // When offline the request is never sent.
        if (!HttpUtils.isAccessNetwork(mContext)) {
            HttpUtils.netError(mContext);
            return;
        }
        normalLogin(userName, pwd);
    }

    /**
     * 手动登录
     *
     * @param userName 用户名
     * @param pwd      密码
     */
    private void normalLogin(String userName, String pwd) {
        // Capacity 2 for the two fields; fastjson turns this map into an object with userName and
        // password keys.
        Map<String, String> params = new HashMap<>(2);
        params.put("userName", userName);
        params.put("password", pwd);
        String json = JSON.toJSONString(params);
        HttpUtils.commonPostOfJson(mContext, "https://login.example/api/user/login", json,
                new MyCallbackAdapter() {
                    @Override
                    public void onSuccess(String value) {
                        Log.i("tag_dev", "登录返回数据:" + value);
                        // The anonymous TypeToken subclass keeps the generic User argument, which
                        // Gson needs to build the data field.
                        Type type = new TypeToken<BaseModel<User>>() {
                        }.getType();
                        BaseModel<User> baseModel = GsonUtils.fromJson(value, type);
                        // When Utils.handleBaseModel returns false the result is dropped here and
                        // nothing reaches the handler.
                        boolean isSuccess = Utils.handleBaseModel(mActivity, baseModel, value);
                        if (!isSuccess) {
                            return;
                        }
                        // Hands the parsed model to the handler instead of touching views from the
                        // callback.
                        handler.sendMessage(handler.obtainMessage(LOGIN_SUCCESS, baseModel));

                    }
                });
    }

    /**
     * 登录结果处理
     */
    private void normalLoginDeal(BaseModel<User> loginResult) {
        // A null result or an empty code both end in the generic failure toast.
        if (loginResult == null) {
            ToastUtil.showDefaultToast(this, "登录失败,请稍后重试");
            return;
        }
        String code = loginResult.getCode();
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showDefaultToast(this, "登录失败,请稍后重试");
            return;
        }

        switch (code) {
            // Code "00" with user data stores the user and replaces this screen with MainActivity;
            // without data it shows the failure toast.
            case "00"://登录成功
                User loginUserModel = loginResult.getData();
                if (loginUserModel != null) {
                    //存储用户信息
                    Log.i("tag_dev", loginResult.getData().getUserName() + ",登录成功");
                    MyApplication.saveUserInfo(loginResult.getData());
                    startActivity(new Intent(mActivity, MainActivity.class));
                    finish();
                } else {
                    ToastUtil.showDefaultToast(this, "登录失败,请稍后重试");
                }

                break;
            // Code "16" shows a toast asking for the account to be opened and clears any saved
            // user info.
            case "16":// 未开通账户
                ToastUtil.showDefaultToast(this, "请联系管理员开通帐户");
                MyApplication.clearUserInfo();
                break;
            // Any other code shows the server's own message.
            default:
                ToastUtil.showDefaultToast(this, loginResult.getMessage());
                break;
        }
    }

    private void checkLoginBtnIsOk() {
        // The button starts dimmed to alpha 50 of 255; the watchers raise it to 255 whenever they
        // enable it.
        submitTv.getBackground().setAlpha(50);

        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Name watcher: needs a non-empty name and a non-empty password.
                if (s.length() > 0 && etPwd.getText().toString().length() > 0) {
                    submitTv.setEnabled(true);
                    submitTv.getBackground().setAlpha(255);
                } else {
                    submitTv.setEnabled(false);
                    submitTv.getBackground().setAlpha(50);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Password watcher: needs more than 5 characters plus a non-empty name, e.g.
                // "12345" keeps the button disabled and "123456" enables it.
                if (s.length() > 5 && etName.getText().toString().length() > 0) {
                    submitTv.setEnabled(true);
                    submitTv.getBackground().setAlpha(255);
                } else {
                    submitTv.setEnabled(false);
                    submitTv.getBackground().setAlpha(50);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

}
