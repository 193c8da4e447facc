/*
 * Opens member-related dialogs from a FragmentActivity. One is a consult QR dialog built from the
 * business config fetched over HTTP. The other is a redeem dialog that, once redemption succeeds,
 * runs the caller's callback and then fetches the config again to show a second QR dialog. Each
 * dialog is shown under a fixed tag, and only if canShow passes and no fragment with that tag
 * exists, so repeated taps or late callbacks neither stack duplicates nor show on a finished or
 * saved-state activity.
 */
package com.obrilia.app.member;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSON;
import com.obrilia.app.dialog.ConsultQrDialogFragment;
import com.obrilia.app.dialog.ExchangeDialogFragment;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.bean.BusinessConfigBean;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;
import com.pelbelia.common.utils.ToastUtil;

public final class MemberActions {

    private MemberActions() {
    }

    /**
     * canShow is checked inside the callback because the activity may finish or save state while
     * the request is in flight. A missing QR code and any exception while parsing both show the
     * same toast.
     */
    public static void showConsult(final FragmentActivity host, final FragmentManager manager) {
        CommonHttpUtil.getBusinessConfig(new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (!MemberActions.canShow(host, manager)) return;
                try {
                    BusinessConfigBean config = JSON.parseObject(info, BusinessConfigBean.class);
                    String qrCode = config == null ? null : config.getBusinessWechatQrcode();
                    if (TextUtils.isEmpty(qrCode)) {
                        ToastUtil.show("暂无咨询二维码");
                        return;
                    }
                    if (manager.findFragmentByTag("consult_qr") == null) {
                        ConsultQrDialogFragment.newInstance(qrUrl(qrCode))
                                .show(manager, "consult_qr");
                    }
                } catch (Exception e) {
                    ToastUtil.show("暂无咨询二维码");
                }
            }

            @Override
            public void onError() {
                if (MemberActions.canShow(host, manager)) {
                    ToastUtil.show("获取咨询信息失败，请稍后重试");
                }
            }
        });
    }

    public static void showRedeem(final FragmentActivity activity,
                                  final FragmentManager manager,
                                  final Runnable onSuccess) {
        // Checked before the dialog is created, so a second tap while the exchange dialog is open
        // does nothing.
        if (!canShow(activity, manager) || manager.findFragmentByTag("exchange") != null) return;
        ExchangeDialogFragment dialog = new ExchangeDialogFragment();
        // The caller's callback runs first, then the QR fetch starts, so the QR dialog appears
        // only after that request returns.
        dialog.setOnRedeemSuccessListener(() -> {
            if (onSuccess != null) onSuccess.run();
            showRedeemQr(activity, manager);
        });
        dialog.show(manager, "exchange");
    }

    private static void showRedeemQr(final FragmentActivity host, final FragmentManager manager) {
        CommonHttpUtil.getBusinessConfig(new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                // Unlike showConsult, a missing QR code or a parse failure shows nothing to the
                // user here.
                if (!MemberActions.canShow(host, manager)) return;
                try {
                    BusinessConfigBean config = JSON.parseObject(info, BusinessConfigBean.class);
                    String qrCode = config == null ? null : config.getWecomQrcode();
                    if (!TextUtils.isEmpty(qrCode) && manager.findFragmentByTag("redeem_qr") == null) {
                        ConsultQrDialogFragment dialog = ConsultQrDialogFragment.newInstance(qrUrl(qrCode),
                                "尊敬的前排同学VIP会员",
                                "请添加【售后伴学老师】\n方便后续服务",
                                "截图保存此二维码 > 微信扫一扫 > 添加微信");
                        // Only this redeem QR dialog enables the close confirmation; the consult
                        // dialog in showConsult does not set it.
                        dialog.setShowCloseConfirm(true);
                        dialog.show(manager, "redeem_qr");
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * isStateSaved guards against DialogFragment.show committing after onSaveInstanceState, which
     * would throw IllegalStateException.
     */
    private static boolean canShow(FragmentActivity activity, FragmentManager manager) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed()
                && manager != null && !manager.isStateSaved();
    }

    /**
     * Absolute http and https URLs pass through; other paths are joined to CommonAppConfig.HOST,
     * with a slash added only when missing, e.g. "qr/a.png" and "/qr/a.png" both become HOST +
     * "/qr/a.png".
     */
    private static String qrUrl(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        return CommonAppConfig.HOST + (path.startsWith("/") ? path : "/" + path);
    }
}
