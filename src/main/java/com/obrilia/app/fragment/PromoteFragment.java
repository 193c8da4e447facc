/*
 * Drives the promotion tab: it shows either a content layout with balance and income figures plus
 * withdraw and record buttons, or an empty layout when nobody is logged in. On each resume, and
 * each time the tab is unhidden while resumed, refresh picks the layout from the login state. When
 * logged in, it refetches the figures over HTTP and formats them into the five text views. The
 * three buttons open dialogs through PromoteDialogHelper with fixed tags, and refresh looks for
 * those same tags in the child fragment manager before it calls PromoteDialogHelper.reset.
 */
package com.obrilia.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSON;
import com.obrilia.app.R;
import com.obrilia.app.dialog.IncomeRecordDialogFragment;
import com.obrilia.app.dialog.WithdrawDialogFragment;
import com.obrilia.app.dialog.WithdrawRecordDialogFragment;
import com.obrilia.app.util.PromoteDialogHelper;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.bean.BalanceStatBean;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;

/**
 * 首页底栏「推广」Tab：未登录 / 已登录提现与收益
 */
public class PromoteFragment extends Fragment {

    /**
     * Shown when logged in; refresh always sets it opposite to mEmptyLayout, so exactly one of the
     * two is visible afterwards.
     */
    private View mContentLayout;
    private View mEmptyLayout;
    /**
     * The five figure views are looked up only in onViewCreated and written only by bindBalance.
     */
    private TextView mTvBalance;
    private TextView mTvTodayIncome;
    private TextView mTvYesterdayIncome;
    private TextView mTvMonthIncome;
    private TextView mTvBalanceGet;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_promote, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContentLayout = view.findViewById(R.id.ll_promote_content);
        mEmptyLayout = view.findViewById(R.id.ll_promote_empty);
        mTvBalance = view.findViewById(R.id.tv_balance);
        mTvTodayIncome = view.findViewById(R.id.tv_today_income);
        mTvYesterdayIncome = view.findViewById(R.id.tv_yesterday_income);
        mTvMonthIncome = view.findViewById(R.id.tv_month_income);
        mTvBalanceGet = view.findViewById(R.id.tv_balance_get);

        view.findViewById(R.id.btn_withdraw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog is created per click; its success callback reloads the figures,
                // so the balance reflects the withdrawal without waiting for the next resume.
                WithdrawDialogFragment dialog = new WithdrawDialogFragment();
                dialog.setOnWithdrawSuccessListener(new Runnable() {
                    @Override
                    public void run() {
                        loadBalanceStat();
                    }
                });
                PromoteDialogHelper.show(PromoteFragment.this, dialog, PromoteDialogHelper.TAG_WITHDRAW);
            }
        });

        view.findViewById(R.id.btn_withdraw_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PromoteDialogHelper.show(PromoteFragment.this, new WithdrawRecordDialogFragment(),
                        PromoteDialogHelper.TAG_WITHDRAW_RECORD);
            }
        });

        view.findViewById(R.id.btn_income_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PromoteDialogHelper.show(PromoteFragment.this, new IncomeRecordDialogFragment(),
                        PromoteDialogHelper.TAG_INCOME_RECORD);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // SettingsActivity switches tabs with show/hide, which does not resume this fragment.
        if (!hidden && isResumed()) {
            refresh();
        }
    }

    private void refresh() {
        // Reset is skipped while any of the three tagged dialogs is still present in the child
        // fragment manager, for example when one stays open across a tab switch.
        if (!isAnyPromoteDialogShowing()) {
            PromoteDialogHelper.reset();
        }
        // Login is checked on every resume and each time the tab is shown again, so logging in or
        // out elsewhere switches the layout here. Figures are refetched each time too.
        if (CommonAppConfig.getInstance().isLogin()) {
            mContentLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            loadBalanceStat();
        } else {
            mContentLayout.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /** 任一推广类弹窗正在显示时返回 true */
    private boolean isAnyPromoteDialogShowing() {
        // Uses the same tags the buttons pass to PromoteDialogHelper.show, so adding a new promote
        // dialog means adding its tag here too.
        FragmentManager fm = getChildFragmentManager();
        return fm.findFragmentByTag(PromoteDialogHelper.TAG_WITHDRAW) != null
                || fm.findFragmentByTag(PromoteDialogHelper.TAG_WITHDRAW_RECORD) != null
                || fm.findFragmentByTag(PromoteDialogHelper.TAG_INCOME_RECORD) != null;
    }

    private void loadBalanceStat() {
        CommonHttpUtil.getBalanceStat(new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                // The request can finish after the fragment is detached; returning here keeps it
                // from writing into views of a torn-down layout.
                if (!isAdded()) {
                    return;
                }
                BalanceStatBean bean = JSON.parseObject(info, BalanceStatBean.class);
                // A null parse result leaves the figures shown before unchanged.
                if (bean == null) {
                    return;
                }
                bindBalance(bean);
            }
        });
    }

    private void bindBalance(BalanceStatBean bean) {
        // Each value is rendered with two decimals using the default locale, e.g. 3.5 becomes 3.50
        // and 0 becomes 0.00.
        mTvBalance.setText(String.format("%.2f", bean.getBalance()));
        mTvTodayIncome.setText(String.format("%.2f", bean.getTodayIncome()));
        mTvYesterdayIncome.setText(String.format("%.2f", bean.getYesterdayIncome()));
        mTvMonthIncome.setText(String.format("%.2f", bean.getMonthIncome()));
        mTvBalanceGet.setText(String.format("%.2f", bean.getBalanceGet()));
    }
}
