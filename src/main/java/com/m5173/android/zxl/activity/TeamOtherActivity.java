/*
 * Shows another user's team statistics. It takes parentId and userName from the Intent set by
 * actionStart and passes them as arguments to a new TeamStatisticsFragment. That fragment is
 * placed in R.id.frameLayout with a single replace transaction.
 */
package com.m5173.android.zxl.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.fragment.TeamStatisticsFragment;

/**
 * 他人团队页面
 */
public class TeamOtherActivity extends BaseFragmentActivity {

    public static void actionStart(Context context, long parentId, String userName) {
        context.startActivity(new Intent(context, TeamOtherActivity.class).putExtra("parentId", parentId).putExtra("userName", userName));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_team);
        initView();
    }

    private void initView() {
        // A missing parentId extra gives -1, which is forwarded to the fragment as it is.
        long parentId = getIntent().getLongExtra("parentId", -1);
        String parentName = getIntent().getStringExtra("userName");
        TeamStatisticsFragment teamFragment = new TeamStatisticsFragment();
        Bundle args = new Bundle();
        args.putLong("parentId", parentId);
        args.putString("userName", parentName);
        teamFragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The replace call runs while building the arguments to VdsAgent's hook, so it is added to
        // the transaction once, before commit.
        VdsAgent.onFragmentTransactionReplace(transaction, R.id.frameLayout, teamFragment,
                transaction.replace(R.id.frameLayout, teamFragment));
        transaction.commit();
    }
}
