/*
 * Builds the personal "me" screen: it inflates the layout, binds the name, avatar, settings icon
 * and thirteen entry rows, and routes every click to onClick, where only the project row opens an
 * activity and twelve rows show a not-enabled toast. While the view is created, those twelve icons
 * are set to gray images and a permission request is started whose codes are saved to
 * MyApplication as one comma-joined string. Each onResume reads the current user again, filling
 * the name and avatar or opening the login page when there is none.
 */
package com.m5173.android.zxl.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.LoginActivity;
import com.m5173.android.zxl.activity.ProjectActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallback;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ImageUtils;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 我的
 */
public class MeFragment1 extends BaseFragment implements View.OnClickListener{

    /**
     * 用户名字
     */
    public TextView userNameText;
    /**
     * 头像
     */
    private ImageView headImg;
    /**
     * 设置
     */
    private ImageView settingImg;

    /**
     * 项目管理
     */
    private ImageView projectImg, regimeImg, pointsImg,propertyImg,meetingImg, examImg, competingGoodsImg,
            interviewImg, voucherImg, contractImg, goldIdeaImg, reimburseImg, businessCardImg;
    /**
     * 项目管理入口
     */
    private LinearLayout projectLayout, regimeLayout, pointsLayout,propertyLayout, meetingLayout, examLayout,
            competingGoodsLayout,interviewLayout, voucherLayout, contractLayout, goldIdeaLayout, reimburseLayout,
            businessCardLayout;

    private MyCallback callback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the view is returned unattached and the fragment host adds it
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_me1,container,false);
        // Binding happens before the view is returned, so userNameText and headImg are already set
        // when onResume later reads them.
        initView(view);
        return view;
    }

    private void initView(View view) {
        //个人信息
        userNameText = view.findViewById(R.id.userNameText);
        headImg = view.findViewById(R.id.headImg);
        settingImg = view.findViewById(R.id.settingImg);

        //项目管理
        projectImg=view.findViewById(R.id.projectImg);
        regimeImg=view.findViewById(R.id.regimeImg);
        pointsImg=view.findViewById(R.id.pointsImg);
        propertyImg=view.findViewById(R.id.propertyImg);
        meetingImg=view.findViewById(R.id.meetingImg);
        examImg=view.findViewById(R.id.examImg);
        competingGoodsImg=view.findViewById(R.id.competingGoodsImg);
        interviewImg=view.findViewById(R.id.interviewImg);
        voucherImg=view.findViewById(R.id.voucherImg);
        contractImg=view.findViewById(R.id.contractImg);
        goldIdeaImg=view.findViewById(R.id.goldIdeaImg);
        reimburseImg=view.findViewById(R.id.reimburseImg);
        businessCardImg=view.findViewById(R.id.businessCardImg);
        projectLayout=view.findViewById(R.id.projectLayout);
        regimeLayout=view.findViewById(R.id.regimeLayout);
        pointsLayout=view.findViewById(R.id.pointsLayout);
        propertyLayout=view.findViewById(R.id.propertyLayout);
        meetingLayout=view.findViewById(R.id.meetingLayout);
        examLayout=view.findViewById(R.id.examLayout);
        competingGoodsLayout=view.findViewById(R.id.competingGoodsLayout);
        interviewLayout=view.findViewById(R.id.interviewLayout);
        voucherLayout=view.findViewById(R.id.voucherLayout);
        contractLayout=view.findViewById(R.id.contractLayout);
        goldIdeaLayout=view.findViewById(R.id.goldIdeaLayout);
        reimburseLayout=view.findViewById(R.id.reimburseLayout);
        businessCardLayout=view.findViewById(R.id.businessCardLayout);

        // The settings icon and all thirteen rows share this fragment as their one listener;
        // onClick tells them apart by view id.
        settingImg.setOnClickListener(this);
        projectLayout.setOnClickListener(this);
        regimeLayout.setOnClickListener(this);
        pointsLayout.setOnClickListener(this);
        propertyLayout.setOnClickListener(this);
        meetingLayout.setOnClickListener(this);
        examLayout.setOnClickListener(this);
        competingGoodsLayout.setOnClickListener(this);
        interviewLayout.setOnClickListener(this);
        voucherLayout.setOnClickListener(this);
        contractLayout.setOnClickListener(this);
        goldIdeaLayout.setOnClickListener(this);
        reimburseLayout.setOnClickListener(this);
        businessCardLayout.setOnClickListener(this);

        // This must come after the findViewById calls above, since initModuleManagement
        // dereferences the image fields and would hit null otherwise.
        initModuleManagement();

        // The request is asynchronous, so initView returns at once and the saved permissions
        // change only when the response arrives.
        getPermissionList();
    }


    @Override
    @Instrumented
    public void onClick(View view) {
        // The analytics agent is told about the click before the repeat check, so taps that are
        // then dropped are still reported.
        VdsAgent.onClick(this, view);
        // A click flagged as a repeat returns here before the switch, so no activity or toast
        // follows from it.
        if (Utils.isRepeatClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.projectLayout://项目管理
                startActivity(new Intent(mActivity, ProjectActivity.class));
                break;
            // These twelve ids fall through to one shared toast; giving one of them its own action
            // needs a separate case with its own break.
            case R.id.regimeLayout://新规则
            case R.id.pointsLayout://加扣分管理
            case R.id.propertyLayout://本地资产
            case R.id.meetingLayout://会议管理
            case R.id.examLayout://考试管理
            case R.id.competingGoodsLayout://竞品管理
            case R.id.interviewLayout://面试管理
            case R.id.voucherLayout://证书管理
            case R.id.contractLayout://合同管理
            case R.id.goldIdeaLayout://金点子管理
            case R.id.reimburseLayout://报销管理
            case R.id.businessCardLayout://工牌管理
                ToastUtil.showDefaultToast(mActivity,"该功能未开通");
                break;
            case R.id.settingImg://设置
                startActivity(new Intent(mActivity, MeFragment.class));
                break;
            default:
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user is read on every resume rather than once, so a login finished on another screen
        // shows here on return.
        User user = MyApplication.getCurrentUser();
        if (user!=null){
            userNameText.setText(user.getUserName());
            //用户头像
            String imgURL = ImageUtils.getHeadImgStr(mActivity, user.getId(),true);
            // default_head stands in while the image loads; the transforms apply CenterCrop and
            // then 6 dp rounded corners converted to pixels, so at density 2.0 the radius is about
            // 12 px.
            ImageUtils.loadImage(mActivity, imgURL,R.mipmap.default_head,headImg,
                    new CenterCrop(),new RoundedCorners(Utils.dip2px(mActivity,6.0F)));
        }else {
            //去登录页面
            startActivity(new Intent(mActivity,LoginActivity.class));
        }
    }

    /**
     * 初始化模块管理
     */
    public void initModuleManagement(){
        // The project icon is left out on purpose; only the twelve rows that answer with the
        // not-enabled toast are grayed.
        regimeImg.setImageResource(R.mipmap.rules_gray);
        pointsImg.setImageResource(R.mipmap.deduction_gray);
        propertyImg.setImageResource(R.mipmap.assets_gray);
        meetingImg.setImageResource(R.mipmap.meeting_gray);
        examImg.setImageResource(R.mipmap.exam_gray);
        competingGoodsImg.setImageResource(R.mipmap.competing_product_gray);
        interviewImg.setImageResource(R.mipmap.interview_gray);
        voucherImg.setImageResource(R.mipmap.certificates_gray);
        contractImg.setImageResource(R.mipmap.contract_gray);
        goldIdeaImg.setImageResource(R.mipmap.golden_idea_gray);
        reimburseImg.setImageResource(R.mipmap.reimbursement_gray);
        businessCardImg.setImageResource(R.mipmap.business_card_gray);
    }

    /**
     * 获取权限列表
     */
    private void getPermissionList() {
        String permissionUrl = "https://app.example/api/user/userPermission";
        // The adapter overrides only onSuccess, so a failed request leaves the saved permissions
        // as they were.
        HttpUtils.commonGet(mActivity, permissionUrl, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                // The anonymous TypeToken subclass keeps the generic type BaseModel<User>, letting
                // Gson build a User for the data field instead of a plain map.
                BaseModel<User> baseModel = GsonUtils.fromJson(result, new TypeToken<BaseModel<User>>() {
                }.getType());
                // A null parse result or a missing data field skips saving, so earlier permissions
                // stay in place.
                if (baseModel!=null&&baseModel.getData()!=null){
                    User user = baseModel.getData();
                    // CollectionUtils.isEmpty is true for null as well as for an empty list, so
                    // either case returns without overwriting a previously saved permission
                    // string.
                    if (CollectionUtils.isEmpty(user.getPermissionCodeList())){
                        return;
                    }
                    List<String> permissionCodeList = user.getPermissionCodeList();
                    Log.e("tag_user", "获取到用户权限列表:"+ StringUtils.join(permissionCodeList, ","));
                    // The codes are saved as one comma-joined string, so a list such as ["a","b"]
                    // is stored as "a,b" and readers must split on commas.
                    MyApplication.savePermission((StringUtils.join(permissionCodeList, ",")));
                }
            }
        });
    }
}
