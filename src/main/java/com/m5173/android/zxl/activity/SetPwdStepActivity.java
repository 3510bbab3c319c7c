/*
 * Runs the change-password screen: three inputs for the old password, the new one and its
 * confirmation, plus a submit control that text watchers light up only while all three hold text.
 * Tapping submit hides the keyboard, validates locally, then posts the old and new password as
 * JSON to the server. A reply code of "00" stores the returned data as the login token and opens
 * MainActivity, and any other code shows the server's message in a toast. initView must look up
 * every view before checkSetPwdBtnIsOk runs, since each watcher reads the other two inputs and the
 * submit view.
 */
package com.m5173.android.zxl.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SetPwdStepActivity extends BaseActivity implements View.OnClickListener {

    EditText etOldPwd;
    EditText etNewPwd;
    EditText etCheckPwd;
    TextView backText;
    TextView submitText;
    TextView titleText;

    /**
     * Set to this activity in initView and passed to the network helpers; gson parses the server
     * reply in modifyPass.
     */
    private Context mContext;
    private Gson gson;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pwd);
        initView();
    }

    private void initView() {
        mContext = this;
        gson = new Gson();

        etOldPwd = findViewById(R.id.etOldPwd);
        etNewPwd = findViewById(R.id.etNewPwd);
        etCheckPwd = findViewById(R.id.etCheckPwd);
        submitText = findViewById(R.id.pwdSubmitText);
        backText = findViewById(R.id.backTv);
        titleText = findViewById(R.id.titleTv);
        titleText.setText("修改密码");

        //设置字体
        etOldPwd.setTypeface(Typeface.DEFAULT);    //设置字体
        etNewPwd.setTypeface(Typeface.DEFAULT);    //设置字体
        etCheckPwd.setTypeface(Typeface.DEFAULT);    //设置字体
        //原本的密码显示为点，加上这句代码，就显示为明文
        etOldPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        etNewPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        etCheckPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        backText.setOnClickListener(this);
        submitText.setOnClickListener(this);

        // Runs last because it dereferences the submit view and all three inputs found above.
        checkSetPwdBtnIsOk();
    }


    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only the back and submit views have this listener, so other ids fall through to default.
        switch (v.getId()) {
            case R.id.backTv:
                finish();
                break;
            case R.id.pwdSubmitText:
                checkUserPwd();
                break;

            default:
                break;
        }

    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: empty old, empty
     * new, empty confirmation, length, mismatch, then network. For example old "abc123", new
     * "abcdef1" and confirm "abcdef2" pass the emptiness and length checks (6 and 7 characters)
     * and stop at the mismatch toast.
     */
    private void checkUserPwd() {
        Utils.hideKeyboard(mActivity);
        String oldPwd = etOldPwd.getText().toString();
        String newPwd = etNewPwd.getText().toString();
        String checkPwd = etCheckPwd.getText().toString();

        if (TextUtils.isEmpty(oldPwd)) {
            ToastUtil.showDefaultToast(this, "请输入旧密码");
            return;
        }
        if (TextUtils.isEmpty(newPwd)) {
            ToastUtil.showDefaultToast(this, "请输入新密码");
            return;
        }
        if (TextUtils.isEmpty(checkPwd)) {
            ToastUtil.showDefaultToast(this, "请确认密码");
            return;
        }
        // The 6 to 16 range, both ends inclusive, is applied to the old and new password; the
        // confirmation falls under it through the equality check that follows. A 5-character old
        // password fails here even when the new one is valid.
        if (oldPwd.length() < 6 || oldPwd.length() > 16 || newPwd.length() < 6 || newPwd.length() > 16) {
            ToastUtil.showDefaultToast(this, "请输入6-16位的密码");
            return;
        }
        if (!newPwd.equals(checkPwd)) {
            ToastUtil.showDefaultToast(this, "确认密码不正确");
            return;
        }
        //有网络才给请求,没有网络给出提示
        if (!HttpUtils.isAccessNetwork(mContext)) {
            HttpUtils.netError(mContext);
            return;
        }
        modifyPass(oldPwd, newPwd);
    }

    /**
     * Only onSuccess is overridden, so any failure handling is whatever MyCallbackAdapter does by
     * default.
     */
    private void modifyPass(String oldPwd, String newPwd) {
        Map map = new HashMap(2);
        // The JSON body carries exactly these two keys, oldPassWord and newPassWord, serialized
        // with fastjson.
        map.put("oldPassWord", oldPwd);
        map.put("newPassWord", newPwd);
        String jsonString = JSON.toJSONString(map);
        HttpUtils.commonPostOfJson(mContext, "https://app.example/api/user/modify-pass", jsonString, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String response) {
                Log.i("tag_dev", "修改密码返回数据");
                BaseModel baseModel = gson.fromJson(response, BaseModel.class);
                modifyPassDeal(baseModel);
            }
        });

    }

    private void modifyPassDeal(BaseModel baseModel) {
        // 修改密码返回的code
        String code = baseModel.getCode();
        // Code "00" is the only success case; every other value is treated as an error and
        // surfaced as the server's message text.
        switch (code) {
            case "00":
                Log.i("tag_dev", "修改密码成功");
                // 本地保存token
                MyApplication.saveToken(baseModel.getData().toString());
                Intent intent = new Intent(mContext, MainActivity.class);
                startActivity(intent);
                break;

            default:
                ToastUtil.showDefaultToast(this, baseModel.getMessage());
                break;
        }
    }

    /**
     * 修改密码按钮是否可用
     */
    private void checkSetPwdBtnIsOk() {
        // The background starts dimmed at alpha 50 of 255; the watchers switch it between 50 and
        // 255 together with the enabled state.
        submitText.getBackground().setAlpha(50);
        etOldPwd.setHintTextColor(getResources().getColor(R.color.common_et));
        etNewPwd.setHintTextColor(getResources().getColor(R.color.common_et));
        etCheckPwd.setHintTextColor(getResources().getColor(R.color.common_et));

        /**
         * 监听密码一
         */
        etOldPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() > 0 && etNewPwd.getText().toString().length() > 0 && etCheckPwd.getText().toString().length() > 0) {
                    submitText.setEnabled(true);
                    submitText.getBackground().setAlpha(255);
                } else {
                    submitText.setEnabled(false);
                    submitText.getBackground().setAlpha(50);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        /**
         * 监听密码二
         */
        etNewPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same rule as the old-password watcher, with s now the new-password text.
                if (s.length() > 0 && etOldPwd.getText().toString().length() > 0 && etCheckPwd.getText().toString().length() > 0) {
                    submitText.setEnabled(true);
                    submitText.getBackground().setAlpha(255);
                } else {
                    submitText.setEnabled(false);
                    submitText.getBackground().setAlpha(50);
                }
            }


            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        /**
         * 监听密码三
         */
        etCheckPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 && etNewPwd.getText().toString().length() > 0 && etOldPwd.getText().toString().length() > 0) {
                    submitText.setEnabled(true);
                    submitText.getBackground().setAlpha(255);
                } else {
                    submitText.setEnabled(false);
                    submitText.getBackground().setAlpha(50);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

}
