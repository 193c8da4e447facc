/*
 * Runs a settings screen whose side menu lists sections, each backed by a fragment shown in one
 * content frame. buildMenuItems fills five parallel lists from fixed definitions, filtered by
 * review mode and module visibility. initMenu turns those lists into rows. selectMenu and
 * switchFragment then swap fragments with show/hide, while restoreFragmentsAfterRecreate
 * reconciles existing fragments after recreation or a menu rebuild. Selection is kept both as a
 * list index and as a stable menu id, because indices shift when entries are filtered out. A top
 * bar slot hosts the History or Favorite toolbar, and an optional mode finishes the screen once
 * the user is logged in.
 */
package com.obrilia.app.activity;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obrilia.app.R;
import com.obrilia.app.fragment.AboutFragment;
import com.obrilia.app.fragment.CustomerServiceFragment;
import com.obrilia.app.fragment.FavoriteFragment;
import com.obrilia.app.fragment.HistoryFragment;
import com.obrilia.app.fragment.MemberFragment;
import com.obrilia.app.fragment.PromoteFragment;
import com.obrilia.app.fragment.ShareFragment;
import com.obrilia.app.fragment.TvInstallFragment;
import com.obrilia.app.tvinstall.TvMenuState;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.ReviewModeManager;
import com.pelbelia.common.activity.AbsActivity;
import com.pelbelia.common.event.LoginChangeEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设置页面 Activity
 */
public class SettingsActivity extends AbsActivity {
    /**
     * Intent extra naming the menu to open first; resolveInitialMenuIndex only recognizes
     * MENU_TARGET_CUSTOMER_SERVICE, and any other value opens index 0.
     */
    public static final String EXTRA_MENU_TARGET = "menu_target";
    public static final String MENU_TARGET_CUSTOMER_SERVICE = "customer_service";
    /**
     * When true, the activity finishes with RESULT_OK as soon as it sees a logged-in session,
     * either on resume or on a LoginChangeEvent.
     */
    public static final String EXTRA_RETURN_TO_HOME_REDEEM = "return_to_home_redeem";

    private FrameLayout mTopControls;
    private LinearLayout mMenuContainer;
    /**
     * Index of the selected entry in the parallel lists; -1 means none, so the same-index guard in
     * selectMenu lets the next selection through.
     */
    private int mCurrentMenu = -1;
    /**
     * Stable id of the selected entry, used across recreation and rebuilds; for example, if
     * "history" is hidden, favorite moves from index 2 to 1 but keeps its id.
     */
    private String mCurrentMenuId;
    /**
     * The five lists are parallel: index i in each one describes the same menu entry, and
     * buildMenuItems rebuilds them together.
     */
    private List<String> mMenuLabels;
    private List<String> mMenuIds;
    private List<Integer> mMenuIcons;
    private List<Integer> mMenuIconsActive;
    private List<Class<? extends Fragment>> mFragmentClasses;

    private static final String STATE_CURRENT_MENU_ID = "state_current_menu_id";
    /**
     * A fragment's tag is this prefix plus its menu id, so finding a fragment does not depend on
     * its current menu index.
     */
    private static final String FRAGMENT_TAG_PREFIX = "settings_fragment_";
    private static final String MENU_ID_MEMBER = "member";
    private static final String MENU_ID_HISTORY = "history";
    private static final String MENU_ID_FAVORITE = "favorite";
    private static final String MENU_ID_SHARE = "share";
    private static final String MENU_ID_PROMOTE = "promote";
    private static final String MENU_ID_TV = "tv";
    private static final String MENU_ID_ABOUT = "about";
    private static final String MENU_ID_CUSTOMER_SERVICE = "customer_service";
    /**
     * Set in onDestroy so that a late review-mode callback skips the rebuild.
     */
    private boolean mDestroyed;
    /**
     * Marks a refresh that arrived after state was saved; onPostResume runs it later.
     */
    private boolean mPendingMenuRefresh;
    private boolean mReturnToHomeRedeem;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void main(Bundle savedInstanceState) {
        // The saved id is read before the menu is built so the restore path can resolve it against
        // the new lists.
        mReturnToHomeRedeem = getIntent() != null && getIntent().getBooleanExtra(EXTRA_RETURN_TO_HOME_REDEEM, false);
        if (savedInstanceState != null) {
            mCurrentMenuId = savedInstanceState.getString(STATE_CURRENT_MENU_ID);
        }
        // The lists must exist before initMenu inflates the rows and before any selection is made.
        buildMenuItems();
        mTopControls = findViewById(R.id.fl_settings_top_controls);
        initBack();
        initMenu();
        // On a fresh start the selection comes from the intent; after recreation the fragment
        // manager already holds the old fragments, so they are reconciled rather than created
        // again.
        if (savedInstanceState == null) {
            selectMenu(resolveInitialMenuIndex());
        } else {
            restoreFragmentsAfterRecreate();
        }
        // Once the review state is known, the menu is rebuilt, but requestMenuRefresh redraws only
        // if the menu ids changed.
        ReviewModeManager.getInstance().whenReady(new Runnable() {
            @Override
            public void run() {
                requestMenuRefresh();
            }
        });
    }

    private int resolveInitialMenuIndex() {
        if (getIntent() == null) {
            return 0;
        }
        String menuTarget = getIntent().getStringExtra(EXTRA_MENU_TARGET);
        if (MENU_TARGET_CUSTOMER_SERVICE.equals(menuTarget)) {
            // Customer service exists only in review mode; otherwise findMenuIndexByClass falls
            // back to 0.
            return findMenuIndexByClass(CustomerServiceFragment.class);
        }
        return 0;
    }

    /**
     * Linear search by fragment class; returns 0 when the class is absent, so the first entry is
     * the fallback.
     */
    private int findMenuIndexByClass(Class<? extends Fragment> fragmentClass) {
        for (int i = 0; i < mFragmentClasses.size(); i++) {
            if (fragmentClass.equals(mFragmentClasses.get(i))) {
                return i;
            }
        }
        return 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the id rather than the index, since the index may point elsewhere after the menu
        // is rebuilt.
        outState.putString(STATE_CURRENT_MENU_ID, mCurrentMenuId);
        super.onSaveInstanceState(outState);
    }

    // 构建菜单项，按 moduleVisibility 过滤隐藏项
    private void buildMenuItems() {
        // Each call starts new lists, so a rebuild replaces entries rather than appending to them.
        ReviewModeManager reviewMgr = ReviewModeManager.getInstance();
        // 全量菜单定义（保持原顺序）
        int[] allIcons = {
                R.drawable.sp_cut_menu_profile, R.drawable.sp_cut_menu_history,
                R.drawable.sp_cut_menu_about, R.drawable.share,
                R.drawable.sp_cut_menu_promote, R.drawable.sp_cut_menu_tv,
                R.drawable.ic_menu_info_highres
        };
        String[] allLabels = {"会员", "历史", "收藏", "分享", "推广", "电视", "关于"};
        Class<?>[] allClasses = {
                MemberFragment.class, HistoryFragment.class, FavoriteFragment.class,
                ShareFragment.class, PromoteFragment.class, TvInstallFragment.class, AboutFragment.class
        };
        // 对应的模块可见性键，null 表示不可隐藏
        String[] visibilityKeys = {null, "history", "favorite", "share", "promotion", null, null};
        // Must stay aligned index by index with allIcons, allLabels, allClasses and
        // visibilityKeys, because the loop reads all five with the same i.
        String[] menuIds = {
                MENU_ID_MEMBER, MENU_ID_HISTORY, MENU_ID_FAVORITE, MENU_ID_SHARE,
                MENU_ID_PROMOTE, MENU_ID_TV, MENU_ID_ABOUT
        };

        mMenuIcons = new ArrayList<Integer>();
        mMenuIconsActive = new ArrayList<Integer>();
        mMenuLabels = new ArrayList<String>();
        mFragmentClasses = new ArrayList<Class<? extends Fragment>>();
        mMenuIds = new ArrayList<String>();

        // Worked example in review mode with nothing hidden: member and history are kept, favorite
        // is dropped, share is always skipped, promote is kept, tv is dropped and about is kept;
        // customer service is then appended, giving 5 entries.
        for (int i = 0; i < allIcons.length; i++) {
            // 分享菜单始终不显示
            if (MENU_ID_SHARE.equals(visibilityKeys[i])) continue;
            // Review mode removes the tv and favorite entries, whatever their visibility key says.
            if (reviewMgr.isReviewMode()
                    && (MENU_ID_TV.equals(menuIds[i]) || MENU_ID_FAVORITE.equals(menuIds[i]))) {
                continue;
            }
            // A null key marks an entry that module visibility never hides.
            if (visibilityKeys[i] != null && reviewMgr.isModuleHidden(visibilityKeys[i])) continue;
            mMenuIcons.add(allIcons[i]);
            // Active and normal icons are the same for these entries; only customer service has a
            // separate active drawable.
            mMenuIconsActive.add(allIcons[i]);
            mMenuLabels.add(allLabels[i]);
            mFragmentClasses.add((Class<? extends Fragment>) allClasses[i]);
            mMenuIds.add(menuIds[i]);
        }
        // 审核模式下追加"客服"菜单
        if (reviewMgr.isReviewMode()) {
            // Appended after the loop, so it is always last and never shifts the other entries'
            // indices.
            mMenuIcons.add(R.drawable.ic_settings_customer_service);
            mMenuIconsActive.add(R.drawable.ic_settings_customer_service_active);
            mMenuLabels.add(getString(R.string.settings_menu_customer_service));
            mFragmentClasses.add(CustomerServiceFragment.class);
            mMenuIds.add(MENU_ID_CUSTOMER_SERVICE);
        }
    }

    private void initBack() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canClick gates the tap before the screen closes.
                if (!canClick()) return;
                finish();
            }
        });
    }

    /**
     * Rows are added in list order, so child i of the container matches list index i; updateMenuUi
     * relies on this.
     */
    private void initMenu() {
        mMenuContainer = findViewById(R.id.ll_settings_menu);
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < mMenuIcons.size(); i++) {
            View item = inflater.inflate(R.layout.item_settings_menu, mMenuContainer, false);
            ImageView ivIcon = item.findViewById(R.id.iv_menu_icon);
            TextView tvLabel = item.findViewById(R.id.tv_menu_label);

            ivIcon.setImageResource(mMenuIcons.get(i));
            tvLabel.setText(mMenuLabels.get(i));

            // The index is captured when the row is inflated; after a rebuild the rows are
            // re-inflated, so captured indices match the new lists.
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!canClick()) return;
                    selectMenu(index);
                }
            });

            mMenuContainer.addView(item);
        }
    }

    private void requestMenuRefresh() {
        if (mDestroyed || mMenuContainer == null) return;
        // Fragment work is deferred while state is saved; onPostResume retries through
        // mPendingMenuRefresh.
        if (getSupportFragmentManager().isStateSaved()) {
            mPendingMenuRefresh = true;
            return;
        }
        mPendingMenuRefresh = false;
        // The old ids are copied before buildMenuItems replaces mMenuIds, so the two lists can be
        // compared.
        List<String> oldMenuIds = mMenuIds != null ? new ArrayList<String>(mMenuIds) : new ArrayList<String>();
        String currentMenuId = mCurrentMenuId;
        buildMenuItems();
        if (!TvMenuState.needsRefresh(oldMenuIds, mMenuIds)) {
            return;
        }
        mMenuContainer.removeAllViews();
        // Resetting to -1 drops the stale index; restoreFragmentsAfterRecreate then derives it
        // again from the id.
        mCurrentMenu = -1;
        mCurrentMenuId = currentMenuId;
        initMenu();
        // Removes fragments for vanished entries and re-selects by id in the new lists.
        restoreFragmentsAfterRecreate();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Finishes a refresh that was skipped while state was saved.
        if (mPendingMenuRefresh) {
            requestMenuRefresh();
        }
        // Catches a login that happened while the activity was not subscribed, since it subscribes
        // only between onStart and onStop.
        finishForHomeRedeemIfLoggedIn();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration and unregistration use the same flag, which is set only in main, so the two
        // calls stay paired.
        if (mReturnToHomeRedeem) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        if (mReturnToHomeRedeem) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSessionChanged(LoginChangeEvent event) {
        finishForHomeRedeemIfLoggedIn();
    }

    private void finishForHomeRedeemIfLoggedIn() {
        // The isFinishing check stops a second finish when both the event and the resume path
        // fire.
        if (mReturnToHomeRedeem && !isFinishing() && CommonAppConfig.getInstance().isLogin()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
    }

    private void selectMenu(int index) {
        if (mMenuContainer == null) return;
        // Out-of-range indices and re-selecting the current entry are ignored; the top bar is
        // cleared so only the new fragment's toolbar can appear.
        if (index < 0 || index >= mMenuIcons.size()) return;
        if (index == mCurrentMenu) return;

        mCurrentMenu = index;
        mCurrentMenuId = mMenuIds.get(index);
        mTopControls.removeAllViews();

        updateMenuUi(index);
        switchFragment(index);
    }

    private void updateMenuUi(int selectedIndex) {
        // The selected row gets the active background, active icon, #333333 text and a white tint;
        // the other rows get no background, the normal icon, #777777 text and a #999999 tint.
        for (int i = 0; i < mMenuContainer.getChildCount(); i++) {
            View item = mMenuContainer.getChildAt(i);
            ImageView ivIcon = item.findViewById(R.id.iv_menu_icon);
            TextView tvLabel = item.findViewById(R.id.tv_menu_label);

            if (i == selectedIndex) {
                item.setBackgroundResource(R.drawable.bg_settings_menu_active);
                ivIcon.setImageResource(mMenuIconsActive.get(i));
                tvLabel.setTextColor(getResources().getColor(R.color.color_333333));
            } else {
                item.setBackground(null);
                ivIcon.setImageResource(mMenuIcons.get(i));
                tvLabel.setTextColor(getResources().getColor(R.color.color_777777));
            }

            ivIcon.setImageTintList(ColorStateList.valueOf(
                    getResources().getColor(i == selectedIndex ? R.color.color_FFFFFF : R.color.color_999999)));
        }
    }

    private String fragmentTag(int index) {
        return FRAGMENT_TAG_PREFIX + mMenuIds.get(index);
    }

    private Fragment createFragment(int index) {
        try {
            // Instantiates the class through reflection, which needs a public no-argument
            // constructor; any failure is rethrown as a RuntimeException naming the index.
            return mFragmentClasses.get(index).getConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create fragment for index " + index, e);
        }
    }

    private Fragment getOrCreateFragment(int index) {
        // Reuses a fragment already registered under its tag, such as a restored one; otherwise
        // returns a new instance that is not yet added.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag(index));
        return fragment != null ? fragment : createFragment(index);
    }

    private void restoreFragmentsAfterRecreate() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setReorderingAllowed(true);

        // Removes added fragments whose tag TvMenuState.shouldKeepFragmentTag rejects for the
        // current ids, such as a favorite fragment after favorite left the menu.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment == null || !fragment.isAdded()) continue;
            String tag = fragment.getTag();
            if (!TvMenuState.shouldKeepFragmentTag(mMenuIds, FRAGMENT_TAG_PREFIX, tag)) {
                ft.remove(fragment);
            }
        }

        // Resolves the saved id to an index in the new lists, passing member as the fallback id.
        mCurrentMenu = TvMenuState.resolveIndex(mMenuIds, mCurrentMenuId, MENU_ID_MEMBER);
        // Normalizes the id to the entry actually selected.
        mCurrentMenuId = mMenuIds.get(mCurrentMenu);

        for (int i = 0; i < mMenuIcons.size(); i++) {
            Fragment fragment = fm.findFragmentByTag(fragmentTag(i));
            if (fragment == null || !fragment.isAdded()) continue;
            if (i == mCurrentMenu) {
                ft.show(fragment);
            } else {
                ft.hide(fragment);
            }
        }

        // The selected fragment is added if missing, so the content frame is never left empty
        // after a restore.
        Fragment target = getOrCreateFragment(mCurrentMenu);
        if (!target.isAdded()) {
            ft.add(R.id.fl_settings_content, target, fragmentTag(mCurrentMenu));
            ft.show(target);
        }
        // Commits synchronously, so the target is attached before its toolbar is requested below.
        ft.commitNowAllowingStateLoss();
        updateMenuUi(mCurrentMenu);
        mTopControls.removeAllViews();
        showSelectedListToolbar(target);
    }

    /**
     * Called by fragments to offer a toolbar. The view is first detached from any old parent,
     * since a view can have only one, and it is placed only if the caller's class is the current
     * menu's class, so a hidden fragment cannot take the bar.
     */
    public void showListToolbar(Class<? extends Fragment> fragmentClass, View toolbar) {
        if (toolbar == null || mTopControls == null) return;
        if (toolbar.getParent() instanceof ViewGroup) {
            ((ViewGroup) toolbar.getParent()).removeView(toolbar);
        }
        if (mCurrentMenu >= 0 && mCurrentMenu < mFragmentClasses.size()
                && mFragmentClasses.get(mCurrentMenu).equals(fragmentClass)) {
            mTopControls.removeAllViews();
            mTopControls.addView(toolbar, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL));
        }
    }

    public void clearListToolbar(View toolbar) {
        if (mTopControls == null || toolbar == null) return;
        // Removes the toolbar only if it still sits in the bar, so a toolbar that has already been
        // replaced is left alone.
        if (toolbar.getParent() == mTopControls) {
            mTopControls.removeView(toolbar);
        }
    }

    private void showSelectedListToolbar(Fragment fragment) {
        // Only History and Favorite supply a toolbar; for other fragments, or for null, the bar
        // stays empty.
        if (fragment instanceof HistoryFragment) {
            showListToolbar(HistoryFragment.class, ((HistoryFragment) fragment).getTopToolbar());
        } else if (fragment instanceof FavoriteFragment) {
            showListToolbar(FavoriteFragment.class, ((FavoriteFragment) fragment).getTopToolbar());
        }
    }

    // 用 show/hide 切换显示，仅选中且未添加的 Fragment 才 add
    private void switchFragment(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setReorderingAllowed(true);
        Fragment target = null;

        // getOrCreateFragment runs for every index, so unadded fragments for unselected entries
        // are created here, never added and then dropped.
        for (int i = 0; i < mMenuIcons.size(); i++) {
            Fragment fragment = getOrCreateFragment(i);
            if (i == index) {
                if (!fragment.isAdded()) {
                    ft.add(R.id.fl_settings_content, fragment, fragmentTag(i));
                }
                ft.show(fragment);
                target = fragment;
            } else if (fragment.isAdded()) {
                ft.hide(fragment);
            }
        }

        // The toolbar is requested before the commit, which runs asynchronously, so the target may
        // not be attached yet.
        mTopControls.removeAllViews();
        showSelectedListToolbar(target);
        // After state is saved, a plain commit would throw IllegalStateException;
        // commitAllowingStateLoss accepts that this change may not be restored.
        if (fm.isStateSaved()) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
    }
}
