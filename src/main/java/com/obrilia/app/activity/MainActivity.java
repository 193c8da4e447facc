/*
 * Builds and drives the main screen: a header that switches between a home layout (two text tabs,
 * a banner, a notice bell and two member buttons) and a category layout (scrolling category tabs),
 * above a ViewPager2 of category pages. The pager has a home page at position 0 only when review
 * mode is off, and each page-to-category mapping goes through hasHomePageInPager. Categories are
 * fetched once ReviewModeManager is ready and again whenever the review mode flips. Startup work
 * such as push handling, the redeem guide and JPush setup waits until the privacy agreement is
 * accepted. A one-time redeem guide overlay is shown over the home member buttons only when many
 * on-screen conditions hold together.
 */
package com.obrilia.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obrilia.app.AppContext;
import com.obrilia.app.R;
import com.obrilia.app.dialog.HeaderEditPanelDialog;
import com.obrilia.app.dialog.NoticeDialogFragment;
import com.obrilia.app.dialog.PrivacyAgreementDialogFragment;
import com.obrilia.app.fragment.CategoryListFragment;
import com.obrilia.app.fragment.HomeFragment;
import com.obrilia.app.jpush.NotificationPermissionHelper;
import com.obrilia.app.member.MemberActions;
import com.obrilia.app.player.listening.ListeningMiniPlayerController;
import com.obrilia.app.player.listening.VideoPlaybackService;
import com.obrilia.app.util.HeaderTabStore;
import com.obrilia.app.view.HomeRedeemGuideView;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.ReviewModeManager;
import com.pelbelia.common.activity.AbsActivity;
import com.pelbelia.common.bean.CategoryBean;
import com.pelbelia.common.dialog.AbsDialogFragment;
import com.pelbelia.common.event.LoginInvalidEvent;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;
import com.pelbelia.common.utils.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity's state is mainly mHomeMode, mSelectedCategory and the two category lists, and each
 * mode switch reruns applyHeaderMode so the header and pager agree with that state.
 */
public class MainActivity extends AbsActivity {

    public static final String EXTRA_NOTICE_ID = "notice_id";
    public static final String EXTRA_OPEN_NOTICE = "open_notice";
    public static final String EXTRA_FROM_LISTENING_MINIMIZE = "from_listening_minimize";
    /**
     * Saved into the activity's own intent while a login started from the redeem button is
     * pending, so main can restore mPendingHomeRedeem if the activity is recreated.
     */
    private static final String EXTRA_PENDING_HOME_REDEEM = "pending_home_redeem";
    /**
     * Request code that onActivityResult matches to finish the redeem flow after the login screen
     * returns.
     */
    private static final int REQUEST_HOME_REDEEM_LOGIN = 731;
    private static final String REDEEM_GUIDE_PREF = "portal_member_guide";
    /**
     * Key set to true once the redeem guide is dismissed for good; maybeShowRedeemGuide never
     * shows the guide again after that.
     */
    private static final String REDEEM_GUIDE_DISMISSED = "sp.portal.redeemGuideDismissed.v1";

    private ViewPager2 mCategoryPager;
    private View mRedDot;
    private View mHeaderExpandView;
    private View mBackToHomeView;

    private CategoryPagerAdapter mPagerAdapter;
    private LinearLayout mTabContainer;
    private HorizontalScrollView mTabScroll;
    private View mHomeTextTabsView;
    private View mHeaderBannerView;
    private View mBannerSpacer;
    private View mBannerSpacerEnd;
    private TextView mTabWatchAll;
    private TextView mTabHotRecommend;
    private View mMemberEntry;
    private View mHomeConsultHost;
    private View mHomeRedeemHost;
    private ListeningMiniPlayerController mListeningMiniPlayer;

    /**
     * True while the header shows the home layout; in review mode loadCategories forces it false.
     */
    private boolean mHomeMode = true;
    /**
     * Index into mCategories, not into the pager; -1 means no category is selected.
     */
    private int mSelectedCategory = -1;
    /**
     * The review mode seen last, compared in onResume to detect a flip that needs the categories
     * reloaded.
     */
    private boolean mLastReviewMode;

    /**
     * Set in onResume and cleared in onPause; the redeem guide is shown only while this is true.
     */
    private boolean mInForeground;
    /**
     * The guide overlay currently attached to the content root, or null; a non-null value stops a
     * second guide from being added.
     */
    private HomeRedeemGuideView mRedeemGuide;
    /**
     * True from the moment a redeem tap sends the user to log in until the login screen returns;
     * while true the guide stays hidden.
     */
    private boolean mPendingHomeRedeem;
    /**
     * Makes handlePostAgreementStartupOnce run its body at most once per activity instance.
     */
    private boolean mPostAgreementStartupHandled;

    /**
     * Registered in onResume and unregistered in onPause, so local "notice refresh" broadcasts
     * only update the red dot while the activity is resumed.
     */
    private final BroadcastReceiver mNoticeRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkUnreadNotice();
        }
    };

    /**
     * The visible categories: mAllCategories minus the ids hidden in HeaderTabStore, and the list
     * that the tabs, the pager and mSelectedCategory index into.
     */
    private List<CategoryBean> mCategories = new ArrayList<>();
    /**
     * The full category list from the last successful fetch, kept so hidden categories can be
     * shown again without another request.
     */
    private List<CategoryBean> mAllCategories = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void main() {
        if (getIntent() != null) {
            // Restores a pending redeem login saved in the intent, which keeps the guide
            // suppressed until onActivityResult clears it.
            mPendingHomeRedeem = getIntent().getBooleanExtra(EXTRA_PENDING_HOME_REDEEM, false);
        }
        mListeningMiniPlayer = new ListeningMiniPlayerController(
                this, findViewById(R.id.listening_mini_host));
        mCategoryPager = findViewById(R.id.fl_category_container);
        mRedDot = findViewById(R.id.v_red_dot);
        mHeaderExpandView = findViewById(R.id.iv_header_expand);
        mBackToHomeView = findViewById(R.id.btn_back_to_home);
        mHomeTextTabsView = findViewById(R.id.ll_home_text_tabs);
        mHeaderBannerView = findViewById(R.id.fl_header_banner);
        mHomeConsultHost = findViewById(R.id.home_member_consult_host);
        mHomeRedeemHost = findViewById(R.id.home_member_redeem_host);
        mTabWatchAll = findViewById(R.id.tab_watch_all);
        mTabHotRecommend = findViewById(R.id.tab_hot_recommend);
        mMemberEntry = findViewById(R.id.iv_member_entry);

        // Gives the header a first size from the screen metrics; alignHomeHeaderToContent can
        // later replace it with sizes taken from the laid-out content.
        alignHomeTabsWithContent();
        // Records the starting mode so onResume only reloads categories after a real change.
        mLastReviewMode = ReviewModeManager.getInstance().isReviewMode();
        initBell();
        initMemberActions();
        initTabs();
        initHeaderExpand();
        initHomeTextTabs();
        initMemberEntry();
        // Runs before categories exist, so the pager is still empty and only the header visibility
        // is set here.
        applyHeaderMode();
        handleListeningReturn(getIntent());
        // The dialog is shown first, and the startup step right after it returns early until the
        // agreement is accepted.
        maybeShowPrivacyAgreementDialog();
        handlePostAgreementStartupOnce();
    }

    private boolean hasAcceptedPrivacyAgreement() {
        return AppContext.hasAcceptedPrivacyAgreement();
    }

    /** 首页标题按较短手机屏缩小；横向位置最终由文字右边贴住资讯控件 */
    private void alignHomeTabsWithContent() {
        // Derives one pixel scale from the screen, bounded by both width and height. For example,
        // with density 2 on a 2000 × 800 px screen, scaleX = 2000 / 1824 ≈ 1.096 and scaleY = 800
        // / 820 ≈ 0.976, so scale = min(1.15, 0.976) × 2 ≈ 1.95 px per layout unit.
        if (mHomeTextTabsView == null) return;
        float density = getResources().getDisplayMetrics().density;
        float scaleX = getResources().getDisplayMetrics().widthPixels / (912f * density);
        float scaleY = getResources().getDisplayMetrics().heightPixels / (410f * density);
        float scale = Math.min(1.15f, Math.min(scaleX, scaleY)) * density;
        applyHomeHeaderScale(scale);
    }

    /** 让文字区和右侧控件贴住内容区与banner，避免按屏幕边按比例散开 */
    public void alignHomeHeaderToContent(View imageView, View bannerView) {
        // Returns until both views are laid out, since zero widths would give a zero scale and
        // collapse the header.
        if (!mHomeMode || imageView == null || bannerView == null
                || imageView.getWidth() <= 0 || bannerView.getWidth() <= 0) {
            return;
        }
        View header = findViewById(R.id.ll_main_header);
        int[] headerLocation = new int[2];
        int[] imageLocation = new int[2];
        int[] bannerLocation = new int[2];
        header.getLocationInWindow(headerLocation);
        imageView.getLocationInWindow(imageLocation);
        bannerView.getLocationInWindow(bannerLocation);

        // The image width sets the scale: an image 962 px wide gives scale 2, so each layout unit
        // below becomes 2 px.
        float scale = imageView.getWidth() / 481f;
        // All positions are turned into offsets from the header's left edge, because the margins
        // set below are relative to the header.
        int tabLeft = imageLocation[0] - headerLocation[0];
        int notificationRight = bannerLocation[0] - headerLocation[0] + bannerView.getWidth();
        // The sizes are applied before the margins, since the notification width used below
        // depends on the same scale.
        applyHomeHeaderScale(scale);

        LinearLayout.LayoutParams tabParams = (LinearLayout.LayoutParams) mHomeTextTabsView.getLayoutParams();
        // Margins are only reassigned when they change, which avoids requesting a layout pass
        // every time this method runs.
        if (tabParams.leftMargin != tabLeft) {
            tabParams.leftMargin = tabLeft;
            mHomeTextTabsView.setLayoutParams(tabParams);
        }

        View notificationView = findViewById(R.id.home_notification_container);
        LinearLayout.LayoutParams notificationParams =
                (LinearLayout.LayoutParams) notificationView.getLayoutParams();
        // The right margin keeps the notification control's right edge near the banner's right
        // edge. With header width 2000, notificationRight 1900 and scale 2, notificationWidth is
        // 48 and rightMargin = 2000 − 1900 + 48 = 148; negative results are clamped to 0.
        int notificationWidth = Math.round(24 * scale);
        int rightMargin = Math.max(0, header.getWidth() - notificationRight + notificationWidth);
        if (notificationParams.rightMargin != rightMargin) {
            notificationParams.rightMargin = rightMargin;
            notificationView.setLayoutParams(notificationParams);
        }

        // Posted so the tab view's new right edge is known after the margin change has been laid
        // out.
        mHomeTextTabsView.post(() -> {
            if (isFinishing() || mHomeTextTabsView.getWidth() <= 0) return;
            View spacer = findViewById(R.id.header_banner_spacer);
            LinearLayout.LayoutParams spacerParams =
                    (LinearLayout.LayoutParams) spacer.getLayoutParams();
            // The spacer fills the gap from the tabs' right edge to a point 250 units right of
            // tabLeft. With tabLeft 100, scale 2 and the tabs ending at 400, spacerWidth = 100 +
            // 500 − 400 = 200; the weight is forced to 0 so the fixed width is what counts.
            int bannerWidth = Math.round(250 * scale);
            int spacerWidth = Math.max(0, tabLeft + bannerWidth - mHomeTextTabsView.getRight());
            if (spacerParams.width != spacerWidth || spacerParams.weight != 0f) {
                spacerParams.width = spacerWidth;
                spacerParams.weight = 0f;
                spacer.setLayoutParams(spacerParams);
            }
        });
    }

    /**
     * Sets every home header size as a count of layout units times scale pixels; with scale 2 the
     * banner becomes 680 × 156 px and the tab text 44 px. Called from both sizing paths, so the
     * two always share these proportions.
     */
    private void applyHomeHeaderScale(float scale) {
        int bannerWidth = Math.round(340 * scale);
        int bannerHeight = Math.round(78 * scale);
        View banner = findViewById(R.id.iv_header_artwork);
        FrameLayout.LayoutParams bannerParams = (FrameLayout.LayoutParams) banner.getLayoutParams();
        bannerParams.width = bannerWidth;
        bannerParams.height = bannerHeight;
        banner.setLayoutParams(bannerParams);

        LinearLayout.LayoutParams bannerFrameParams =
                (LinearLayout.LayoutParams) mHeaderBannerView.getLayoutParams();
        bannerFrameParams.width = bannerWidth;
        bannerFrameParams.height = bannerHeight;
        mHeaderBannerView.setLayoutParams(bannerFrameParams);

        LinearLayout.LayoutParams tabsParams =
                (LinearLayout.LayoutParams) mHomeTextTabsView.getLayoutParams();
        tabsParams.height = Math.round(44 * scale);
        mHomeTextTabsView.setLayoutParams(tabsParams);
        // The tabs, the notification control and both member buttons all shift down by the same 10
        // units, which keeps them lined up with one another.
        mHomeTextTabsView.setTranslationY(10 * scale);

        mTabWatchAll.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * scale);
        mTabHotRecommend.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * scale);
        Typeface tabsTypeface = Typeface.create("sans-serif-black", Typeface.BOLD);
        mTabWatchAll.setTypeface(tabsTypeface);
        mTabHotRecommend.setTypeface(tabsTypeface);
        LinearLayout.LayoutParams hotTabParams =
                (LinearLayout.LayoutParams) mTabHotRecommend.getLayoutParams();
        hotTabParams.leftMargin = Math.round(12 * scale);
        mTabHotRecommend.setLayoutParams(hotTabParams);

        View notificationView = findViewById(R.id.home_notification_container);
        LinearLayout.LayoutParams notificationParams =
                (LinearLayout.LayoutParams) notificationView.getLayoutParams();
        notificationParams.width = Math.round(60 * scale);
        notificationParams.height = notificationParams.width;
        notificationView.setLayoutParams(notificationParams);
        notificationView.setTranslationY(10 * scale);

        View bell = findViewById(R.id.iv_bell);
        FrameLayout.LayoutParams bellParams = (FrameLayout.LayoutParams) bell.getLayoutParams();
        bellParams.width = Math.round(40 * scale);
        bellParams.height = bellParams.width;
        bell.setLayoutParams(bellParams);

        // The consult button gets an 18-unit left margin and the redeem button an 8-unit one, each
        // with its own fill colour.
        sizeHomeMemberAction(mHomeConsultHost, R.id.home_member_consult, 18, scale,
                Color.rgb(255, 202, 53));
        sizeHomeMemberAction(mHomeRedeemHost, R.id.home_member_redeem, 8, scale,
                Color.rgb(255, 240, 189));
    }

    private void sizeHomeMemberAction(View host, int textId, float leftDp, float scale,
                                      int fillColor) {
        // The host is the touch target, and the text button inside it is the visible pill.
        if (host == null) return;
        int width = Math.round(88 * scale);
        int textHeight = Math.round(44 * scale);
        // The host stays at least 44 dp tall even when the scaled pill is shorter. With scale 0.8
        // and density 2, textHeight is 35 px but viewHeight is 88 px, so the tap area does not
        // shrink with the text.
        int viewHeight = Math.max(textHeight, Math.round(44 * getResources().getDisplayMetrics().density));
        LinearLayout.LayoutParams hostParams = (LinearLayout.LayoutParams) host.getLayoutParams();
        hostParams.width = width;
        hostParams.height = viewHeight;
        hostParams.leftMargin = Math.round(leftDp * scale);
        host.setLayoutParams(hostParams);
        host.setTranslationY(10 * scale);

        TextView button = host.findViewById(textId);
        FrameLayout.LayoutParams buttonParams =
                (FrameLayout.LayoutParams) button.getLayoutParams();
        buttonParams.width = width;
        buttonParams.height = textHeight;
        button.setLayoutParams(buttonParams);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * scale);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // A new drawable is built on each call, so the corner radius of half the 44-unit height
        // follows the current scale.
        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);
        background.setCornerRadius(22f * scale);
        button.setBackground(background);
    }

    private void initMemberActions() {
        mHomeConsultHost.setOnClickListener(v -> {
            // Both buttons check the hidden-module list again when clicked, since review mode
            // settings can change after the buttons were shown.
            if (!canClick() || !memberActionAllowed("member_consult")) return;
            MemberActions.showConsult(this, getSupportFragmentManager());
        });
        mHomeRedeemHost.setOnClickListener(v -> {
            if (!canClick()) return;
            openHomeRedeem();
        });
    }

    /**
     * When the user is logged in, the redeem dialog opens directly; otherwise the user is sent to
     * log in first and the dialog opens only when the login screen returns with RESULT_OK.
     */
    private void openHomeRedeem() {
        if (!mHomeMode || !memberActionAllowed("redeem_code")) return;
        // Tapping redeem counts as seeing the guide, so it is dismissed for good.
        dismissRedeemGuide(true);
        if (CommonAppConfig.getInstance().isLogin()) {
            MemberActions.showRedeem(this, getSupportFragmentManager(), null);
            return;
        }

        // Marked both in the field and in the intent, so the state survives the activity being
        // recreated while the login screen is open.
        mPendingHomeRedeem = true;
        getIntent().putExtra(EXTRA_PENDING_HOME_REDEEM, true);
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra(SettingsActivity.EXTRA_RETURN_TO_HOME_REDEEM, true);
        startActivityForResult(intent, REQUEST_HOME_REDEEM_LOGIN);
    }

    /**
     * A module shows only when neither the whole "member" group nor the action's own module is in
     * the hidden list from ReviewModeManager.
     */
    private boolean memberActionAllowed(String actionModule) {
        List<String> hidden = ReviewModeManager.getInstance().getHiddenModules();
        return !hidden.contains("member") && !hidden.contains(actionModule);
    }

    private void updateHomeMemberActions(boolean visible) {
        boolean consultVisible = visible && memberActionAllowed("member_consult");
        boolean redeemVisible = visible && memberActionAllowed("redeem_code");
        // Outside home mode both buttons are GONE; in home mode a hidden module is INVISIBLE, so
        // it keeps its space and the other button does not move.
        mHomeConsultHost.setVisibility(!visible ? View.GONE : (consultVisible ? View.VISIBLE : View.INVISIBLE));
        mHomeRedeemHost.setVisibility(!visible ? View.GONE : (redeemVisible ? View.VISIBLE : View.INVISIBLE));
        // The guide needs both buttons on screen, and it is removed without being recorded when
        // either one is missing.
        if (consultVisible && redeemVisible) {
            maybeShowRedeemGuide();
        } else {
            dismissRedeemGuide(false);
        }
    }

    private void maybeShowRedeemGuide() {
        // Each check blocks the guide: one already exists, the activity is paused or unfocused,
        // the header is not in home mode, review mode is not yet decided, the agreement is not
        // accepted or its dialog is open, a redeem login is pending, or a button is not VISIBLE.
        if (mRedeemGuide != null || !mInForeground || !hasWindowFocus() || !mHomeMode
                || !ReviewModeManager.getInstance().isChecked() || !hasAcceptedPrivacyAgreement()
                || isPrivacyAgreementDialogShowing() || mPendingHomeRedeem
                || mHomeConsultHost.getVisibility() != View.VISIBLE
                || mHomeRedeemHost.getVisibility() != View.VISIBLE) {
            return;
        }
        if (getSharedPreferences(REDEEM_GUIDE_PREF, MODE_PRIVATE).getBoolean(REDEEM_GUIDE_DISMISSED, false)) {
            return;
        }
        // Any visible dialog, such as the notice or redeem dialog, stops the guide from stacking
        // on top of it.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogFragment && fragment.isVisible()) return;
        }
        View view = findViewById(R.id.home_member_redeem);
        FrameLayout root = findViewById(android.R.id.content);
        // A zero width means layout has not run yet; the callers that post this method will try
        // again later.
        if (view.getWidth() == 0 || root.getWidth() == 0) return;
        HomeRedeemGuideView guide = new HomeRedeemGuideView(this);
        mRedeemGuide = guide;
        // The guide covers the whole content root, so it sits above every view of the activity.
        root.addView(guide, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // showAround runs after a layout pass, and only if this guide is still the current one and
        // the redeem button is still visible, since a dismiss may have run in between.
        guide.post(() -> {
            if (mRedeemGuide != guide || mHomeRedeemHost.getVisibility() != View.VISIBLE) return;
            // Closing the guide dismisses it for good; tapping through it opens redeem, which also
            // dismisses it for good.
            guide.showAround(view,
                    () -> dismissRedeemGuide(true),
                    this::openHomeRedeem);
        });
    }

    private void dismissRedeemGuide(boolean permanently) {
        // Only dismissals by the user are saved; dismissals from onPause, onDestroy or a hidden
        // button leave the guide free to show later.
        if (permanently) {
            getSharedPreferences(REDEEM_GUIDE_PREF, MODE_PRIVATE)
                    .edit().putBoolean(REDEEM_GUIDE_DISMISSED, true).apply();
        }
        HomeRedeemGuideView guide = mRedeemGuide;
        if (guide != null) {
            // The field is cleared before the view is removed, so any posted showAround sees the
            // guide is no longer current.
            mRedeemGuide = null;
            if (guide.getParent() instanceof FrameLayout) {
                ((FrameLayout) guide.getParent()).removeView(guide);
            }
        }
    }

    private void maybeShowPrivacyAgreementDialog() {
        // Does nothing once the agreement is accepted, or when a dialog with the same tag already
        // exists, so onResume and the hide callback never stack two dialogs.
        if (hasAcceptedPrivacyAgreement() || isFinishing()) return;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment existing = fragmentManager.findFragmentByTag(PrivacyAgreementDialogFragment.TAG);
        if (existing != null) return;
        PrivacyAgreementDialogFragment dialog = new PrivacyAgreementDialogFragment();
        dialog.setLifeCycleListener(new AbsDialogFragment.LifeCycleListener() {
            @Override
            public void onDialogFragmentShow(AbsDialogFragment fragment) {
            }

            @Override
            public void onDialogFragmentHide(AbsDialogFragment fragment) {
                // On each hide the dialog is shown again if the agreement is still not accepted,
                // and startup runs once it has been.
                if (!isFinishing()) {
                    maybeShowPrivacyAgreementDialog();
                    handlePostAgreementStartupOnce();
                }
            }
        });
        dialog.show(fragmentManager, PrivacyAgreementDialogFragment.TAG);
    }

    private void handlePostAgreementStartupOnce() {
        // Runs only after acceptance and once the dialog is gone, so push initialisation and push
        // intents never run before consent.
        if (mPostAgreementStartupHandled || !hasAcceptedPrivacyAgreement()) return;
        if (isPrivacyAgreementDialogShowing()) return;
        mPostAgreementStartupHandled = true;

        if (getApplication() instanceof AppContext) {
            ((AppContext) getApplication()).initJiguangAfterPrivacyAgreed();
        }
        // A push intent that arrived before consent is handled here, from the intent the activity
        // still holds.
        handlePushIntent(getIntent());
        if (mHomeRedeemHost != null) mHomeRedeemHost.post(this::maybeShowRedeemGuide);
    }

    private boolean isPrivacyAgreementDialogShowing() {
        Fragment existing = getSupportFragmentManager().findFragmentByTag(PrivacyAgreementDialogFragment.TAG);
        // Counts the dialog as showing while its fragment is added, which covers the moment before
        // its window appears.
        return existing != null && existing.isAdded();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == NotificationPermissionHelper.REQUEST_CODE) {
            // Only the first result is checked, which matches a request for the single
            // notification permission; an empty result, as on a cancelled request, counts as
            // denied.
            boolean notifEnabled = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            L.e("JPush", "[通知权限] 用户" + (notifEnabled ? "已授权" : "拒绝") + " POST_NOTIFICATIONS");

            if (!notifEnabled) {
                Toast.makeText(this, "通知权限未开启，将无法接收消息推送", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void initBell() {
        View notificationContainer = findViewById(R.id.home_notification_container);
        notificationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canClick()) return;
                // A new notice dialog is made per tap, and closing it rechecks the unread state so
                // the red dot clears after the notices are read.
                NoticeDialogFragment dialog = new NoticeDialogFragment();
                dialog.setLifeCycleListener(new AbsDialogFragment.LifeCycleListener() {
                    @Override
                    public void onDialogFragmentShow(AbsDialogFragment fragment) {
                    }

                    @Override
                    public void onDialogFragmentHide(AbsDialogFragment fragment) {
                        checkUnreadNotice();
                    }
                });
                dialog.show(getSupportFragmentManager(), "NoticeDialog");
            }
        });
    }

    private void initMemberEntry() {
        if (mMemberEntry == null) return;
        mMemberEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canClick()) return;
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
    }

    private void initHomeTextTabs() {
        // The "watch all" tab starts selected, full opacity marks the selected tab, and 0.7 marks
        // the other.
        mTabWatchAll.setSelected(true);
        mTabHotRecommend.setSelected(false);
        mTabWatchAll.setAlpha(1f);
        mTabHotRecommend.setAlpha(0.7f);
        mTabWatchAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canClick()) return;
                selectHomeTextTab(true);
            }
        });
        mTabHotRecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canClick()) return;
                selectHomeTextTab(false);
            }
        });
    }

    /**
     * Tells the home page which data set to show; nothing is switched if the home fragment has not
     * been created yet.
     */
    private void selectHomeTextTab(boolean all) {
        mTabWatchAll.setSelected(all);
        mTabHotRecommend.setSelected(!all);
        mTabWatchAll.setAlpha(all ? 1f : 0.7f);
        mTabHotRecommend.setAlpha(all ? 0.7f : 1f);
        Fragment fragment = findHomeFragment();
        if (fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).switchData(all);
        }
    }

    /** 按首页/分类模式和审核模式切换头部各控件的显示与布局。 */
    private void applyHeaderMode() {
        // The home layout shows only in home mode with review mode off, since the pager has no
        // home page in review mode.
        boolean reviewMode = ReviewModeManager.getInstance().isReviewMode();
        boolean showHome = mHomeMode && !reviewMode;
        View headerBar = findViewById(R.id.ll_main_header);
        LinearLayout.LayoutParams headerParams =
                (LinearLayout.LayoutParams) headerBar.getLayoutParams();
        float density = getResources().getDisplayMetrics().density;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // A full home header is given room only on screens larger than these sizes. With density 2
        // the minimums are 2098 × 991 px, so on a 2400 × 1200 px screen the header is pushed down
        // by (1200 − 991) / 2 = 104 px; smaller home screens use 0 and the category layout uses a
        // fixed 14 dp.
        int minimumFullHeaderWidth = Math.round(1048.7999f * density);
        int minimumFullHeaderHeight = Math.round(495.65f * density);
        int verticalOffset;
        if (!showHome) {
            verticalOffset = Math.round(14 * density);
        } else if (screenWidth > minimumFullHeaderWidth
                && screenHeight > minimumFullHeaderHeight) {
            verticalOffset = (screenHeight - minimumFullHeaderHeight) / 2;
        } else {
            verticalOffset = 0;
        }
        headerParams.topMargin = verticalOffset;
        headerBar.setLayoutParams(headerParams);
        mHomeTextTabsView.setVisibility(showHome ? View.VISIBLE : View.GONE);
        mHeaderBannerView.setVisibility(showHome ? View.VISIBLE : View.GONE);
        // The spacers are looked up on first use and may be absent from the layout, hence the null
        // checks.
        if (mBannerSpacer == null) {
            mBannerSpacer = findViewById(R.id.header_banner_spacer);
        }
        if (mBannerSpacer != null) {
            mBannerSpacer.setVisibility(showHome ? View.VISIBLE : View.GONE);
        }
        if (mBannerSpacerEnd == null) {
            mBannerSpacerEnd = findViewById(R.id.header_banner_spacer_end);
        }
        if (mBannerSpacerEnd != null) {
            mBannerSpacerEnd.setVisibility(showHome ? View.VISIBLE : View.GONE);
        }
        // Back-to-home and the category edit button are only offered in category mode outside
        // review mode; in review mode the member entry replaces them.
        mBackToHomeView.setVisibility(!showHome && !reviewMode ? View.VISIBLE : View.GONE);
        mTabScroll.setVisibility(showHome ? View.GONE : View.VISIBLE);
        mHeaderExpandView.setVisibility(!showHome && !reviewMode ? View.VISIBLE : View.GONE);
        if (mMemberEntry != null) {
            mMemberEntry.setVisibility(reviewMode ? View.VISIBLE : View.GONE);
        }
        findViewById(R.id.home_notification_container).setVisibility(showHome ? View.VISIBLE : View.GONE);
        // Keeps the member buttons and the guide in step with the header every time the mode
        // changes.
        updateHomeMemberActions(showHome);
        if (mCategoryPager != null) {
            // Swiping is off on the home page so the home page cannot be swiped into the
            // categories; in category mode a swipe to page 0 returns home through the scroll-state
            // callback.
            mCategoryPager.setUserInputEnabled(!showHome);
            if (showHome && hasHomePageInPager()) {
                mCategoryPager.setCurrentItem(0, false);
            }
        }
    }

    private void switchToHomeMode() {
        // Returns early when already home, so repeated back presses or taps do not refresh the
        // home page again.
        if (mHomeMode) return;
        mHomeMode = true;
        // Clearing the selection means a later tab click on any index counts as a change.
        mSelectedCategory = -1;
        applyHeaderMode();
        refreshHomePage();
    }

    private void switchToCategoryMode(int index) {
        // The mode is set before applyHeaderMode runs, so the header switches to the category
        // layout first and then the page moves to the target. An index out of range falls back to
        // 0; with no categories selectCategory does nothing.
        mHomeMode = false;
        int target = (index >= 0 && index < mCategories.size()) ? index : 0;
        applyHeaderMode();
        selectCategory(target);
    }

    private void initHeaderExpand() {
        mBackToHomeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canClick()) return;
                switchToHomeMode();
            }
        });
        mHeaderExpandView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canClick() || isFinishing()) return;
                showHeaderEditPanel();
            }
        });
    }

    private void showHeaderEditPanel() {
        // Receives the full list and the stored hidden ids, and the panel reports changes by id.
        HeaderEditPanelDialog dialog = HeaderEditPanelDialog.newInstance(mAllCategories, HeaderTabStore.getHiddenIds());
        dialog.setOnHeaderEditListener(new HeaderEditPanelDialog.OnHeaderEditListener() {
            @Override
            public void onHeaderTagsChanged(Set<Integer> hiddenIds) {
                // Both callbacks reread the hidden ids from HeaderTabStore rather than using the
                // set passed in.
                applyVisibleCategories();
            }

            @Override
            public void onHeaderEditFinish(Set<Integer> hiddenIds) {
                applyVisibleCategories();
            }

            @Override
            public void onHeaderCategoryClick(int typeId) {
                // -1 stands for the home entry
                if (typeId == HeaderEditPanelDialog.HOME_TAB_ID) {
                    switchToHomeMode();
                    return;
                }
                // The click maps an id to its index in the visible list; an id that is hidden or
                // unknown changes nothing.
                for (int i = 0; i < mCategories.size(); i++) {
                    if (mCategories.get(i).getId() == typeId) {
                        switchToCategoryMode(i);
                        break;
                    }
                }
            }
        });
        dialog.show(getSupportFragmentManager(), HeaderEditPanelDialog.TAG);
    }

    private void applyVisibleCategories() {
        // The selection is kept by id, not index, because hiding a tab shifts the index of every
        // tab after it.
        int preservedId = -1;
        if (mSelectedCategory >= 0 && mSelectedCategory < mCategories.size()) {
            preservedId = mCategories.get(mSelectedCategory).getId();
        }
        mCategories.clear();
        Set<Integer> hidden = HeaderTabStore.getHiddenIds();
        for (CategoryBean category : mAllCategories) {
            if (!hidden.contains(category.getId())) {
                mCategories.add(category);
            }
        }
        // When every category is hidden, all of them are shown, so the tabs and pager never end up
        // empty while categories exist.
        if (mCategories.isEmpty()) {
            mCategories.addAll(mAllCategories);
        }
        rebuildCategoryTabs();
        // Review mode always counts as category mode here, since it has no home page to fall back
        // to.
        boolean categoryMode = !mHomeMode || ReviewModeManager.getInstance().isReviewMode();
        if (categoryMode && !mCategories.isEmpty()) {
            // Only a positive id is restored; when the old category is now hidden, or its id is
            // not positive, the first visible category is selected.
            if (preservedId > 0) {
                for (int i = 0; i < mCategories.size(); i++) {
                    if (mCategories.get(i).getId() == preservedId) {
                        selectCategory(i);
                        return;
                    }
                }
            }
            selectCategory(0);
        }
    }

    private void rebuildCategoryTabs() {
        if (mTabContainer == null) return;
        mTabContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < mCategories.size(); i++) {
            View tab = inflater.inflate(R.layout.item_header_tab, mTabContainer, false);
            TextView label = tab.findViewById(R.id.tv_tab_label);
            label.setText(mCategories.get(i).getName());
            final int index = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the current tab does nothing; another tab is selected and its page
                    // is asked to reload, which only works if that page fragment already exists.
                    if (!canClick() || index == mSelectedCategory) return;
                    selectCategory(index);
                    refreshCategoryPage(index);
                }
            });
            mTabContainer.addView(tab);
        }
        // The adapter is only replaced once ensureCategoryPager has made the first one; before
        // that the pager has no adapter.
        if (mPagerAdapter != null) {
            // A fresh adapter: FragmentStateAdapter keeps the page of an unchanged item id (the
            // position), so after hiding or showing a category a page would keep its old category.
            mPagerAdapter = new CategoryPagerAdapter(this);
            mCategoryPager.setAdapter(mPagerAdapter);
        }
        // Runs after the rebuild, so the new tab views take the selected state.
        updateCategorySelectedState(mSelectedCategory);
    }

    private void initTabs() {
        mTabContainer = findViewById(R.id.ll_tabs);
        mTabScroll = findViewById(R.id.hs_tabs);
        // The header and categories depend on review mode, so they wait until ReviewModeManager
        // reports it is ready, and the callback is skipped if the activity is finishing by then.
        ReviewModeManager.getInstance().whenReady(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                mLastReviewMode = ReviewModeManager.getInstance().isReviewMode();
                applyHeaderMode();
                loadCategories();
                // Posted so the guide check runs after the header change above has been laid out.
                mHomeRedeemHost.post(() -> maybeShowRedeemGuide());
            }
        });
    }

    /**
     * Empties both lists and the selection before a fetch, so a page built in the meantime cannot
     * index stale categories.
     */
    private void clearCategoryTabs() {
        if (mTabContainer == null) return;
        mTabContainer.removeAllViews();
        mCategories.clear();
        mAllCategories.clear();
        mSelectedCategory = -1;
        if (mPagerAdapter != null) {
            // A fresh adapter, as in rebuildCategoryTabs: after a review-mode flip page 0 would
            // otherwise keep the old mode's page.
            mPagerAdapter = new CategoryPagerAdapter(this);
            mCategoryPager.setAdapter(mPagerAdapter);
        }
    }

    /**
     * The list is cleared before the request, so the tabs stay empty if the request fails or
     * returns no categories.
     */
    private void loadCategories() {
        clearCategoryTabs();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (isFinishing()) return;
                // Null or empty data returns early and keeps the cleared state; the previous
                // categories are not restored.
                List<CategoryBean> categories = JSON.parseArray(info, CategoryBean.class);
                if (categories == null || categories.isEmpty()) return;
                mAllCategories.clear();
                mAllCategories.addAll(categories);
                // Review mode has no home page, so a category must be shown.
                if (ReviewModeManager.getInstance().isReviewMode()) {
                    mHomeMode = false;
                }
                // The order matters: categories are filtered and the tabs built first, the first
                // adapter is created next, and the header applied last so its jump to page 0 finds
                // pages to move between.
                applyVisibleCategories();
                ensureCategoryPager();
                applyHeaderMode();
            }
        };
        // Review mode loads article categories and normal mode loads video categories, both
        // through the same callback.
        if (ReviewModeManager.getInstance().isReviewMode()) {
            CommonHttpUtil.getArticleCategories(callback);
        } else {
            CommonHttpUtil.getVideoCategories(callback);
        }
    }

    private void ensureCategoryPager() {
        // Runs once; later refreshes swap the adapter through setAdapter, and the page callback
        // registered here stays on the pager.
        if (mCategoryPager == null || mCategoryPager.getAdapter() != null) return;
        mPagerAdapter = new CategoryPagerAdapter(this);
        mCategoryPager.setAdapter(mPagerAdapter);
        mCategoryPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Without a home page, pager positions equal category indices.
                if (!hasHomePageInPager()) {
                    if (position != mSelectedCategory) {
                        mSelectedCategory = position;
                        updateCategorySelectedState(position);
                        scrollToTab(position);
                    }
                    return;
                }
                // With a home page, position 0 is home and position p is category p − 1; for
                // example, page 3 selects category 2. Selecting page 0 leaves the selection to the
                // scroll-state callback.
                if (position <= 0) return;
                int catIndex = position - 1;
                if (catIndex != mSelectedCategory) {
                    mSelectedCategory = catIndex;
                    updateCategorySelectedState(catIndex);
                    scrollToTab(catIndex);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Switching home waits until the scroll is idle, so a drag that passes over page 0
                // does not switch modes part-way.
                if (state != ViewPager2.SCROLL_STATE_IDLE || !hasHomePageInPager()) return;
                if (!mHomeMode && mCategoryPager.getCurrentItem() == 0) {
                    switchToHomeMode();
                }
            }
        });
    }

    /**
     * The pager has a home page exactly when review mode is off, and every mapping between pages
     * and categories depends on it.
     */
    private boolean hasHomePageInPager() {
        return !ReviewModeManager.getInstance().isReviewMode();
    }

    private int categoryToPagerPosition(int catIndex) {
        // Category 2 is page 3 when the home page exists and page 2 when it does not.
        return hasHomePageInPager() ? catIndex + 1 : catIndex;
    }

    /**
     * Tab views are created in category order, so child index i is category i.
     */
    private void updateCategorySelectedState(int selectedIndex) {
        if (mTabContainer == null) return;
        for (int i = 0; i < mTabContainer.getChildCount(); i++) {
            mTabContainer.getChildAt(i).setSelected(i == selectedIndex);
        }
    }

    private void selectCategory(int index) {
        // Out-of-range indices are ignored, which covers an empty list and a selection that has
        // gone stale.
        if (index < 0 || index >= mCategories.size()) return;
        mSelectedCategory = index;
        updateCategorySelectedState(index);
        scrollToTab(index);
        if (mCategoryPager != null) {
            // The pager jump is made without animation so the tab and the page change together.
            mCategoryPager.setCurrentItem(categoryToPagerPosition(index), false);
        }
    }

    /**
     * Public entry for other screens; does nothing until categories have loaded.
     */
    public void openFirstCategory() {
        if (mCategories == null || mCategories.isEmpty()) return;
        switchToCategoryMode(0);
    }

    private void refreshHomePage() {
        Fragment fragment = findHomeFragment();
        if (fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).refreshData();
        }
    }

    private Fragment findHomeFragment() {
        if (mCategoryPager == null || !hasHomePageInPager()) {
            return null;
        }
        // FragmentStateAdapter tags its fragments "f" plus the item id, and by default the item id
        // is the position, so the home page is "f0".
        return getSupportFragmentManager().findFragmentByTag("f0");
    }

    private void refreshCategoryPage(int catIndex) {
        if (mCategoryPager == null) return;
        int position = categoryToPagerPosition(catIndex);
        // Finds the page by the same tag scheme; a page that has not been created yet is simply
        // not refreshed.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + position);
        if (fragment instanceof CategoryListFragment) {
            ((CategoryListFragment) fragment).refreshData();
        }
    }

    private void scrollToTab(int index) {
        // The first two tabs never scroll the strip.
        if (mTabScroll == null || mTabContainer == null || index <= 1) return;
        int childCount = mTabContainer.getChildCount();
        if (index < 0 || index >= childCount) return;
        View tab = mTabContainer.getChildAt(index);
        if (tab == null) return;
        int tabLeft = tab.getLeft();
        int totalOffset = 0;
        // Scrolls so that the width of the first three tabs stays to the left of the target. With
        // 100 px tabs and index 5 at left 500, the offset is 300 and the strip scrolls to 200;
        // negative values are clamped to 0.
        int visibleCount = Math.min(3, childCount);
        for (int i = 0; i < visibleCount; i++) {
            totalOffset += mTabContainer.getChildAt(i).getWidth();
        }
        int scrollX = tabLeft - totalOffset;
        if (scrollX < 0) scrollX = 0;
        mTabScroll.smoothScrollTo(scrollX, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one, so later reads of getIntent, such as the
        // pending-redeem extra, see it.
        setIntent(intent);
        handleListeningReturn(intent);
        // Handled straight away here, even when the agreement is not yet accepted.
        handlePushIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInForeground = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(mNoticeRefreshReceiver,
                new IntentFilter("action.notice.refresh"));
        // Checked on every resume, so the red dot picks up notices that arrived while the activity
        // was in the background.
        checkUnreadNotice();
        boolean reviewMode = ReviewModeManager.getInstance().isReviewMode();
        // Categories are reloaded only after review mode is decided and has changed since the last
        // load, because the source and the presence of the home page both depend on it.
        if (ReviewModeManager.getInstance().isChecked() && reviewMode != mLastReviewMode) {
            mLastReviewMode = reviewMode;
            loadCategories();
        }

        maybeShowPrivacyAgreementDialog();
        if (hasAcceptedPrivacyAgreement()) {
            handlePostAgreementStartupOnce();
            // JPush login setup runs on each resume while logged in, after consent.
            if (CommonAppConfig.getInstance().isLogin()
                    && getApplication() instanceof AppContext) {
                ((AppContext) getApplication()).initJPushAfterLogin();
            }

            NotificationPermissionHelper.tryRequestPending(this);
        }
        // Before review mode is decided, the member buttons keep their state from the layout.
        if (ReviewModeManager.getInstance().isChecked()) {
            updateHomeMemberActions(mHomeMode && !ReviewModeManager.getInstance().isReviewMode());
        }
        // Posted so the guide check sees the views after the changes above have been laid out.
        mHomeRedeemHost.post(() -> maybeShowRedeemGuide());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Window focus is one of the guide's conditions, so regaining it, for example after a
        // dialog closes, tries again.
        if (hasFocus && mHomeRedeemHost != null) {
            mHomeRedeemHost.post(() -> maybeShowRedeemGuide());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_HOME_REDEEM_LOGIN) return;
        // The pending flag and the intent extra are cleared before any check, so every return from
        // the login screen ends the pending state.
        boolean wasPending = mPendingHomeRedeem;
        mPendingHomeRedeem = false;
        getIntent().removeExtra(EXTRA_PENDING_HOME_REDEEM);
        // Redeem only opens when this activity started the login, the login succeeded and the user
        // is still logged in, and the redeem button is still showing on the home header.
        if (!wasPending || resultCode != RESULT_OK
                || !CommonAppConfig.getInstance().isLogin()
                || !mHomeMode || mHomeRedeemHost.getVisibility() != View.VISIBLE) return;
        mHomeRedeemHost.post(() -> MemberActions.showRedeem(this, getSupportFragmentManager(), null));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The mini player and the EventBus subscription live from onStart to onStop, matching the
        // calls in onStop.
        if (mListeningMiniPlayer != null) mListeningMiniPlayer.start();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        if (mListeningMiniPlayer != null) mListeningMiniPlayer.stop();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void handleListeningReturn(Intent intent) {
        // The extra is removed after use, so the same intent does not force the home page again.
        if (intent.getBooleanExtra(EXTRA_FROM_LISTENING_MINIMIZE, false)) {
            switchToHomeMode();
            intent.removeExtra(EXTRA_FROM_LISTENING_MINIMIZE);
        }
    }

    @Override
    public void onBackPressed() {
        // In category mode outside review mode, back returns to the home page instead of leaving.
        if (!mHomeMode && !ReviewModeManager.getInstance().isReviewMode()) {
            switchToHomeMode();
            return;
        }
        // Leaving the screen by back also closes the listening playback.
        VideoPlaybackService.closeListeningForNewVideo();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Not a permanent dismissal, so the guide can still show in a later instance.
        dismissRedeemGuide(false);
        if (mListeningMiniPlayer != null) {
            mListeningMiniPlayer.destroy();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginInvalidEvent(LoginInvalidEvent e) {
        if (isFinishing()) {
            return;
        }
        // An invalid login removes the JPush alias.
        JPushInterface.deleteAlias(this, 2);
    }

    @Override
    protected void onPause() {
        mInForeground = false;
        // The guide is removed on every pause without being recorded, and shown again on resume if
        // the conditions still hold.
        dismissRedeemGuide(false);
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNoticeRefreshReceiver);
    }

    private void handlePushIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // The extra is removed before the dialog opens, so a second call with the same intent,
        // from onNewIntent or the startup step, does not open it twice.
        boolean openNotice = intent.getBooleanExtra(EXTRA_OPEN_NOTICE, false);
        if (openNotice) {
            intent.removeExtra(EXTRA_OPEN_NOTICE);
            NoticeDialogFragment dialog = new NoticeDialogFragment();
            dialog.setLifeCycleListener(new AbsDialogFragment.LifeCycleListener() {
                @Override
                public void onDialogFragmentShow(AbsDialogFragment fragment) {
                }

                @Override
                public void onDialogFragmentHide(AbsDialogFragment fragment) {
                    checkUnreadNotice();
                }
            });
            dialog.show(getSupportFragmentManager(), "NoticeDialog");
        }
    }

    private void checkUnreadNotice() {
        // Logged-out users have no notices, so the dot is hidden without a request.
        if (!CommonAppConfig.getInstance().isLogin()) {
            if (mRedDot != null) {
                mRedDot.setVisibility(View.GONE);
            }
            return;
        }
        CommonHttpUtil.hasUnreadNotice(new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (isFinishing() || mRedDot == null) {
                    return;
                }
                JSONObject obj = JSON.parseObject(info);
                // The dot shows only when the response parses to an object whose has_unread is
                // true; a missing field or unparsable object hides it.
                boolean hasUnread = obj != null && obj.getBooleanValue("has_unread");
                mRedDot.setVisibility(hasUnread ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError() {
                // A failed request hides the dot rather than leaving an old state on screen.
                if (mRedDot != null) {
                    mRedDot.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds pages from the activity's current mCategories, which is why the activity replaces the
     * adapter whenever that list changes.
     */
    private class CategoryPagerAdapter extends FragmentStateAdapter {

        CategoryPagerAdapter(@androidx.annotation.NonNull FragmentActivity activity) {
            super(activity);
        }

        @androidx.annotation.NonNull
        @Override
        public Fragment createFragment(int position) {
            // Page 0 is the home page when one exists, and every other position maps to a
            // category, shifted by one when home is present.
            boolean hasHome = hasHomePageInPager();
            if (hasHome && position == 0) {
                return new HomeFragment();
            }
            int catIndex = hasHome ? position - 1 : position;
            // An index out of range falls back to the first category instead of throwing.
            if (catIndex < 0 || catIndex >= mCategories.size()) catIndex = 0;
            CategoryBean category = mCategories.get(catIndex);
            return CategoryListFragment.newInstance(category.getId());
        }

        @Override
        public int getItemCount() {
            // One page per visible category, plus one for home outside review mode.
            return mCategories.size() + (hasHomePageInPager() ? 1 : 0);
        }
    }
}
