/*
 * Shows the member screen in two states: a logged-out panel with one-click login, or a logged-in
 * profile loaded from the server. Login state lives in the global config. onResume, the
 * login-invalid event, login, logout and account cancellation all set mIsLoggedIn and then call
 * updateLoginState. That method toggles the panels and, when logged in, fetches user info whose
 * binding finally resizes the banner, benefits card and action buttons. Each server callback
 * checks isAdded before touching views, because replies can arrive after the fragment is detached.
 */
package com.obrilia.app.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.LoginSettings;
import cn.jiguang.verifysdk.api.PreLoginListener;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.obrilia.app.AppContext;
import com.obrilia.app.R;
import com.obrilia.app.activity.LoginActivity;
import com.obrilia.app.dialog.ArticleDialogFragment;
import com.obrilia.app.jpush.NotificationPermissionHelper;
import com.obrilia.app.member.MemberActions;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.ReviewModeManager;
import com.pelbelia.common.bean.UserInfoBean;
import com.pelbelia.common.event.LoginInvalidEvent;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;
import com.pelbelia.common.utils.L;
import com.pelbelia.common.utils.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Holds view references looked up in onViewCreated. They are only valid between that call and view
 * destruction, so every async callback guards with isAdded.
 */
public class MemberFragment extends Fragment {
    /**
     * mNotLoggedIn and mLoggedIn are the two root panels; updateLoginState keeps exactly one of
     * them visible.
     */
    private View mNotLoggedIn;
    private View mLoggedIn;

    private TextView mTvMemberType;
    private TextView mTvInviteCode;
    private TextView mTvBenefitsTitle;
    private ImageView mMemberBadge;
    private ImageView mGuestStudent;
    private ImageView mMemberStudent;
    private View mProfileBanner;
    private View mBenefitsCard;
    private View mInviteRow;
    private View mCopyButton;
    private View mActions;
    private View mRedeemButton;
    private View mConsultButton;
    private TextView btn_login;
    private TextView mTvExpireDate;
    private TextView mTvMemberPhone;
    private View mBtnCancelAccount;

    /**
     * Last user info parsed from the server. It is null before the first successful load and after
     * logout, cancellation or login invalidation; the copy handler then copies an empty string.
     */
    private UserInfoBean mUserInfo;
    /**
     * Local copy of the login flag. onResume refreshes it from the global config; the login,
     * logout and cancel paths set it directly before calling updateLoginState.
     */
    private boolean mIsLoggedIn = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_member, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNotLoggedIn = view.findViewById(R.id.ll_not_logged_in);
        mLoggedIn = view.findViewById(R.id.rl_logged_in);
        mTvMemberType = view.findViewById(R.id.tv_member_type);
        mTvMemberPhone = view.findViewById(R.id.tv_member_phone);
        mTvInviteCode = view.findViewById(R.id.tv_invite_code);
        mTvExpireDate = view.findViewById(R.id.tv_expire_date);
        mTvBenefitsTitle = view.findViewById(R.id.tv_member_benefits_title);
        mMemberBadge = view.findViewById(R.id.member_badge);
        mGuestStudent = view.findViewById(R.id.guest_student);
        mMemberStudent = view.findViewById(R.id.member_student);
        mProfileBanner = view.findViewById(R.id.member_profile_banner);
        mBenefitsCard = view.findViewById(R.id.member_benefits_card);
        mInviteRow = view.findViewById(R.id.member_invite_row);
        mCopyButton = view.findViewById(R.id.iv_copy_code);
        mActions = view.findViewById(R.id.member_actions);
        // Posted so it runs after the first layout pass; updateMemberLayout returns early while
        // the panel width is still 0.
        mLoggedIn.post(this::updateMemberLayout);

        btn_login = view.findViewById(R.id.btn_login);
        mBtnCancelAccount = view.findViewById(R.id.btn_cancel_account);
        CheckBox cbAgreement = view.findViewById(R.id.cb_agreement);

        // 一键登录按钮
        view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is refused until the agreement box is ticked; the one-click flow starts
                // only after that.
                if (!cbAgreement.isChecked()) {
                    ToastUtil.show("请先阅读并同意相关协议");
                    return;
                }
                doOneClickLogin();
            }
        });

        // 其他方式登录
        view.findViewById(R.id.tv_other_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(requireActivity(), LoginActivity.class));
            }
        });

        // 复制邀请码
        view.findViewById(R.id.iv_copy_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to an empty string when user info has not loaded yet, so the
                // clipboard gets "" rather than a null text.
                String code = mUserInfo != null ? mUserInfo.getInvitationCode() : "";
                ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("invite_code", code);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(requireActivity(), "邀请码已复制", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 用户协议和隐私政策点击
        ArticleDialogFragment.bindAgreementClick(
                view.findViewById(R.id.tv_agreement), getFragmentManager());

        // Kept in fields as well as locals because updateMemberLayout later reads their visibility
        // and rewrites their widths.
        View redeemButton = view.findViewById(R.id.btn_redeem);
        View consultButton = view.findViewById(R.id.btn_consult);
        mRedeemButton = redeemButton;
        mConsultButton = consultButton;

        consultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemberActions.showConsult(requireActivity(), getChildFragmentManager());
            }
        });

        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a successful redeem the profile is reloaded, so new level and expiry
                // values appear. The isAdded guard skips this when the dialog outlives the
                // fragment.
                MemberActions.showRedeem(requireActivity(), getChildFragmentManager(), () -> {
                    if (isAdded()) {
                        loadUserInfo();
                    }
                });
            }
        });

        // Review-mode switches are read once here. Buttons hidden now stay hidden until the view
        // is recreated, since no other method in this class touches their visibility.
        ReviewModeManager reviewModeManager = ReviewModeManager.getInstance();
        boolean hideRedeemProfile = reviewModeManager.isModuleHidden("redeem_code");
        boolean hideRedeemAction = reviewModeManager.isModuleHidden("redeem_code");
        if (hideRedeemAction) {
            redeemButton.setVisibility(View.GONE);
        }
        if (reviewModeManager.isModuleHidden("member_consult")) {
            consultButton.setVisibility(View.GONE);
        }
        // The invite row and its copy button share one switch, so the code cannot be shown without
        // a way to copy it.
        mInviteRow.setVisibility(hideRedeemProfile ? View.GONE : View.VISIBLE);
        mCopyButton.setVisibility(hideRedeemProfile ? View.GONE : View.VISIBLE);
        // The whole action bar collapses only when both buttons are gone; one visible button keeps
        // it shown.
        mActions.setVisibility(redeemButton.getVisibility() == View.GONE
                && consultButton.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);
        // Posted again because the visibility changes above affect the button widths and the info
        // count that updateMemberLayout computes.
        mLoggedIn.post(this::updateMemberLayout);

        // 退出登录
        view.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonHttpUtil.logout(new ApiCallback() {
                    @Override
                    public void onSuccess(int code, String msg, String info) {
                        // On success all local login state is cleared and the push alias removed
                        // before the UI is switched to logged out; the UI only while the fragment
                        // is still added. On error, state stays as it was.
                        CommonAppConfig.getInstance().clearLoginInfo();
                        L.e("JPush", "[STEP 5] 退出登录, 调用 deleteAlias");
                        // Uses the application context taken from the clicked view, which remains
                        // usable even when the fragment is no longer added. That is why this call
                        // comes before the isAdded check.
                        JPushInterface.deleteAlias(v.getContext().getApplicationContext(), 2);
                        // Views and fields are touched only while attached; a late reply still
                        // clears the stored login.
                        if (!isAdded()) return;
                        mUserInfo = null;
                        mIsLoggedIn = false;
                        Toast.makeText(requireActivity(), "已退出登录", Toast.LENGTH_SHORT).show();
                        updateLoginState();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        super.onError(code, msg);
                    }
                });
            }
        });

        // Null-checked because the layout may not contain this button; every other use goes
        // through updateCancelAccountButton, which checks it too.
        if (mBtnCancelAccount != null) {
            mBtnCancelAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-checks the global login flag at click time, so a session that expired
                    // while the button was still shown cannot open the dialog.
                    if (!isAdded() || !CommonAppConfig.getInstance().isLogin()) {
                        return;
                    }
                    new AlertDialog.Builder(requireContext())
                            .setTitle("注销账号")
                            .setMessage("注销后将清空账号相关信息，且可能无法恢复。确定要注销账号吗？")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确定注销", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doCancelAccount();
                                }
                            })
                            .show();
                }
            });
        }

        // Sets the initial panel state from mIsLoggedIn. onResume follows right after and re-reads
        // the real flag.
        updateLoginState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so a login completed in LoginActivity shows up when the user
        // comes back here.
        mIsLoggedIn = CommonAppConfig.getInstance().isLogin();
        updateLoginState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered between onStart and onStop only. Invalidation events sent while stopped are
        // missed, and the onResume re-read covers that gap.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginInvalidEvent(LoginInvalidEvent e) {
        // Events delivered after detach are ignored; the next onResume re-syncs from the global
        // config.
        if (!isAdded()) {
            return;
        }
        mUserInfo = null;
        mIsLoggedIn = false;
        updateLoginState();
    }

    /**
     * Single place that maps mIsLoggedIn to panel visibility. Each call in the logged-in state
     * also issues a new user-info request, so it runs on every resume and every login.
     */
    private void updateLoginState() {
        if (mIsLoggedIn) {
            mNotLoggedIn.setVisibility(View.GONE);
            mLoggedIn.setVisibility(View.VISIBLE);
            mGuestStudent.setVisibility(View.GONE);
            // The fetch is asynchronous; bindUserInfo fills the labels and re-runs the layout once
            // the reply arrives.
            loadUserInfo();
        } else {
            mNotLoggedIn.setVisibility(View.VISIBLE);
            mLoggedIn.setVisibility(View.GONE);
            mGuestStudent.setVisibility(View.VISIBLE);
        }
        // Called in both branches so the cancel button follows every login change.
        updateCancelAccountButton();
    }

    /**
     * 审核模式下仅「已登录」时显示注销账号，并跟随登录态/审核模式开关变化
     */
    private void updateCancelAccountButton() {
        if (mBtnCancelAccount == null) {
            return;
        }
        // Example: logged in but review mode off gives false, so the button is GONE.
        boolean show = mIsLoggedIn && ReviewModeManager.getInstance().isReviewMode();
        mBtnCancelAccount.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void doCancelAccount() {
        // The dialog's positive button is the only caller, and it is reached only after the login
        // check in the click handler.
        CommonHttpUtil.cancelAccount(new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                // Unlike logout, nothing is cleared when the fragment is detached; the account is
                // cancelled on the server but local login info stays until the next invalidation.
                if (!isAdded()) {
                    return;
                }
                CommonAppConfig.getInstance().clearLoginInfo();
                L.e("Account", "cancel_account success, deleteAlias");
                // requireContext is safe here only because of the isAdded check above.
                JPushInterface.deleteAlias(requireContext(), 2);
                mUserInfo = null;
                mIsLoggedIn = false;
                Toast.makeText(requireActivity(), "账号已注销", Toast.LENGTH_SHORT).show();
                updateLoginState();
            }

            @Override
            public void onError(int code, String msg) {
                super.onError(code, msg);
                if (isAdded()) {
                    // Prefers the server message and falls back to a generic text when it is empty
                    // or null.
                    ToastUtil.show(TextUtils.isEmpty(msg) ? "注销失败，请稍后重试" : msg);
                }
            }

            @Override
            public void onError() {
                super.onError();
                if (isAdded()) {
                    ToastUtil.show("注销失败，请稍后重试");
                }
            }
        });
    }

    private void preLogin() {
        // 极光SDK未初始化则跳过一键登录预登录
        if (!JVerificationInterface.isInitSuccess()) {
            return;
        }
        // 检测当前网络环境是否支持一键登录
        if (!JVerificationInterface.checkVerifyEnable(requireContext())) {
            ToastUtil.show("当前网络环境不支持一键登录");
            return;
        }
        JVerificationInterface.preLogin(requireContext(), 5000, new PreLoginListener() {
            @Override
            public void onResult(int code, String message, JSONObject info) {
                L.e("Jverification", "code=" + code + ", msg=" + message + ", info=" + (info != null ? info.toString() : "null"));
                if (code == 7000) {
                    btn_login.setEnabled(true);
                }
            }
        });
    }

    private void doOneClickLogin() {
        // Auto-finish closes the SDK authorization page on success, so no page is left stacked
        // above this activity.
        LoginSettings settings = new LoginSettings();
        settings.setAutoFinish(true);  // 登录成功后自动关闭授权页
        // Authorization timeout in milliseconds, 15 seconds.
        settings.setTimeout(15000);

        // Only result 6000 carries a login token in content; every other code just shows a toast.
        JVerificationInterface.loginAuth(requireActivity(), settings, new VerifyListener() {
            @Override
            public void onResult(int code, String content, String operator, JSONObject operatorReturn) {
                // loginToken 属于凭据，不写入日志
                L.e("Jverification", "code=" + code + ", content=" + (content != null ? "(hidden)" : "null")
                        + ", operator=" + operator
                        + ", operatorReturn=" + (operatorReturn != null ? operatorReturn.toString() : "null"));

                // The listener's thread is not controlled here, so all toasts and view updates are
                // moved to the UI thread. requireActivity throws if the fragment has already been
                // detached.
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The token and operator go to the app server, which returns the session;
                        // the client never treats the SDK token itself as a login.
                        if (code == 6000) {
                            // loginToken 获取成功，发给自己后端验证
                            CommonHttpUtil.loginByOneClick(content, operator, new ApiCallback() {
                                @Override
                                public void onSuccess(int code, String msg, String data) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // The reply data must be a JSON object with token and
                                    // member_id; both are stored as the new login before any push
                                    // setup.
                                    com.alibaba.fastjson.JSONObject json = JSON.parseObject(data);
                                    String token = json.getString("token");
                                    String memberId = json.getString("member_id");
                                    // Login info is saved before push init and alias binding, so
                                    // those steps run against a logged-in config.
                                    CommonAppConfig.getInstance().setLoginInfo(memberId, token);

                                    // 登录成功后初始化极光推送
                                    if (getActivity() != null && getActivity().getApplication() instanceof AppContext) {
                                        ((AppContext) getActivity().getApplication()).initJPushAfterLogin();
                                    }

                                    // Read only for logging; an empty registration ID is reported,
                                    // but setAlias is still attempted.
                                    String jpushRegId = JPushInterface.getRegistrationID(requireContext());
                                    boolean jpushConnected = JPushInterface.getConnectionState(requireContext());
                                    L.e("JPush", "[STEP 5] 一键登录成功, 准备 setAlias: memberId=" + memberId
                                            + ", RegistrationID=" + (jpushRegId != null && !jpushRegId.isEmpty() ? jpushRegId : "(空)")
                                            + ", connected=" + jpushConnected);
                                    if (jpushRegId == null || jpushRegId.isEmpty()) {
                                        L.e("JPush", "[STEP 5] *** 警告: RegistrationID 为空, setAlias 可能失败! ***");
                                    }
                                    // Binds the push alias to the member id; logout and
                                    // cancellation remove it with deleteAlias.
                                    JPushInterface.setAlias(requireContext(), 1, memberId);

                                    ToastUtil.show("登录成功");
                                    // The flag is set locally and updateLoginState then loads the
                                    // profile for the new session.
                                    mIsLoggedIn = true;
                                    updateLoginState();
                                    // Marks the notification request as pending and tries it right
                                    // away; getActivity may be null, and the helper receives it as
                                    // is.
                                    NotificationPermissionHelper.markPendingAfterLogin();
                                    NotificationPermissionHelper.tryRequestPending(getActivity());
                                }

                                @Override
                                public void onError() {
                                    if (isAdded()) {
                                        ToastUtil.show("登录失败，请重试");
                                    }
                                }
                            });
                        } else if (code == 6001) {
                            ToastUtil.show("用户取消");
                        } else if (code == 6002) {
                            ToastUtil.show("授权超时");
                        } else if (code == 6004) {
                            ToastUtil.show("预取号失败，请重试");
                        } else if (code == 6005) {
                            ToastUtil.show("运营商维护中");
                        } else {
                            ToastUtil.show("一键登录失败");
                        }
                    }
                });
            }
        });
    }

    private void showLoginDebugDialog(String stage, String message) {
        if (!isAdded() || getContext() == null) {
            return;
        }
        String content = "阶段：" + stage + "\n时间：" + System.currentTimeMillis() + "\n\n" + message;
        L.e("OneClickLoginDebug", content);
        new AlertDialog.Builder(requireContext())
                .setTitle("一键登录调试")
                .setMessage(content)
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Only success is handled here. On failure the previous mUserInfo and labels stay on screen.
     */
    private void loadUserInfo() {
        CommonHttpUtil.getUserInfo(new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String data) {
                if (!isAdded()) {
                    return;
                }
                // A null parse result, for example from empty data, leaves the old fields
                // untouched and skips binding.
                mUserInfo = JSON.parseObject(data, UserInfoBean.class);
                if (mUserInfo == null) return;
                bindUserInfo();
            }
        });
    }

    /**
     * Requires mUserInfo to be non-null; loadUserInfo guarantees this before calling.
     */
    private void bindUserInfo() {
        // 会员类型映射表
        String[] memberTypes = {"注册用户", "普通会员", "高级会员", "我的会员"};
        int level = mUserInfo.getLevel();
        // Levels 0 to 3 use the local table; any other value, for example 7 or -1, uses the
        // server-supplied level name.
        mTvMemberType.setText(level >= 0 && level < memberTypes.length ? memberTypes[level] : mUserInfo.getLevelName());
        // The type label is filled but kept hidden; the badge image is set to the same drawable
        // for every level.
        mTvMemberType.setVisibility(View.GONE);
        mMemberBadge.setImageResource(R.drawable.sp_member_login_avatar_hires);

        String maskedPhone = mUserInfo.getMaskedMobile();
        mTvMemberPhone.setText(maskedPhone);
        // The phone row is hidden when the masked number is null or empty, and that changes the
        // info count in updateMemberLayout.
        mTvMemberPhone.setVisibility(TextUtils.isEmpty(maskedPhone) ? View.GONE : View.VISIBLE);
        String invCode = mUserInfo.getInvitationCode();
        mTvInviteCode.setText(invCode != null ? invCode : "");
        mTvBenefitsTitle.setText("会员权益");

        // expiredAt is in seconds and is multiplied by 1000 for Date. For example, 1700000000
        // becomes 1700000000000 ms before formatting as yyyy-MM-dd in the default time zone.
        if (mUserInfo.getExpiredAt() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String date = sdf.format(new Date(mUserInfo.getExpiredAt() * 1000L));
            mTvExpireDate.setText("到期时间：" + date);
            mTvExpireDate.setVisibility(View.VISIBLE);
        } else if (level == 3) {
            // Level 3 without an expiry timestamp shows a fixed far-future date instead of hiding
            // the row.
            mTvExpireDate.setText("到期时间：2999-12-31");
            mTvExpireDate.setVisibility(View.VISIBLE);
        } else {
            mTvExpireDate.setVisibility(View.GONE);
        }
        // Runs last because the banner height depends on which info rows this method just made
        // visible.
        updateMemberLayout();
    }

    /**
     * Sizes the banner, benefits card and action buttons from the logged-in panel width. It
     * returns early until that width is known and while detached, which is why it is also posted
     * after view creation.
     */
    private void updateMemberLayout() {
        // A hidden or not-yet-laid-out panel has width 0; the posted call or the next bind
        // retries.
        if (!isAdded() || mLoggedIn.getWidth() <= 0) {
            return;
        }
        // Worked example at density 2 with a 720 px panel: contentWidth is 720 - 80 = 640. Banner
        // is min(760, 640 - 48) = 592. Benefits is min(840, 640 - 32) = 608.
        int contentWidth = mLoggedIn.getWidth() - dp(40);
        int bannerWidth = Math.min(dp(380), contentWidth - dp(24));
        int benefitsWidth = Math.min(dp(420), contentWidth - dp(16));
        if (bannerWidth <= 0 || benefitsWidth <= 0) {
            return;
        }
        // Counts the visible info rows among phone, invite and expiry; all three visible makes the
        // banner taller, 98 dp instead of 88 dp.
        int visibleInfoCount = (mTvMemberPhone.getVisibility() == View.VISIBLE ? 1 : 0)
                + (mInviteRow.getVisibility() == View.VISIBLE ? 1 : 0)
                + (mTvExpireDate.getVisibility() == View.VISIBLE ? 1 : 0);
        ViewGroup.LayoutParams bannerParams = mProfileBanner.getLayoutParams();
        bannerParams.width = bannerWidth;
        bannerParams.height = dp(visibleInfoCount == 3 ? 98 : 88);
        mProfileBanner.setLayoutParams(bannerParams);

        ViewGroup.LayoutParams benefitsParams = mBenefitsCard.getLayoutParams();
        benefitsParams.width = benefitsWidth;
        mBenefitsCard.setLayoutParams(benefitsParams);

        // The side illustration appears only when content is at least 620 dp wide; in the 640 px
        // example at density 2 that threshold is 1240 px, so it stays hidden.
        mMemberStudent.setVisibility(contentWidth >= dp(620) ? View.VISIBLE : View.GONE);

        boolean redeemVisible = mRedeemButton != null && mRedeemButton.getVisibility() == View.VISIBLE;
        boolean consultVisible = mConsultButton != null && mConsultButton.getVisibility() == View.VISIBLE;
        // Continuing the example: innerWidth is 608 - 72 = 536. With both buttons, each is
        // min(268, (536 - 24) / 2) = 256. With one, it is min(560, 536) = 536.
        int innerWidth = Math.max(0, benefitsWidth - dp(36));
        int buttonWidth = redeemVisible && consultVisible
                ? Math.min(dp(134), (innerWidth - dp(12)) / 2)
                : Math.min(dp(280), innerWidth);
        if (mRedeemButton != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRedeemButton.getLayoutParams();
            params.width = buttonWidth;
            mRedeemButton.setLayoutParams(params);
        }
        if (mConsultButton != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mConsultButton.getLayoutParams();
            params.width = buttonWidth;
            // The 12 dp gap is applied only when both buttons show, matching the 12 dp subtracted
            // in the width formula.
            params.leftMargin = redeemVisible && consultVisible ? dp(12) : 0;
            mConsultButton.setLayoutParams(params);
        }

        LinearLayout.LayoutParams actionsParams = (LinearLayout.LayoutParams) mActions.getLayoutParams();
        // Short panels of 356 dp or less get a 20 dp top margin, others 34 dp. The layout params
        // are cast to LinearLayout, so the parent must be a LinearLayout.
        actionsParams.topMargin = dp(mLoggedIn.getHeight() <= dp(356) ? 20 : 34);
        mActions.setLayoutParams(actionsParams);
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.625, dp(12) is 31.5, which
     * rounds to 32 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
