/*
 * Lets the user request a cash withdrawal by entering an amount, a payout account and a real name.
 * Once the views exist it fetches withdraw info to fill in the rate and balance texts. The submit
 * button checks that none of the three fields is blank before calling CommonHttpUtil.applyCashOut.
 * On success it shows a toast, dismisses, and runs the optional Runnable set through
 * setOnWithdrawSuccessListener; on error it shows the server message as a toast.
 */
package com.obrilia.app.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.obrilia.app.R;
import com.pelbelia.common.bean.WithdrawInfoBean;
import com.pelbelia.common.dialog.AbsDialogFragment;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;

/**
 * 提现弹窗：输入金额、支付宝账号、姓名
 */
public class WithdrawDialogFragment extends AbsDialogFragment {

    /**
     * Runs after a successful submission, once the dialog has been dismissed.
     */
    private Runnable mOnWithdrawSuccessListener;
    /**
     * Kept as fields because loadWithdrawInfo fills them in asynchronously after onActivityCreated
     * returns.
     */
    private TextView mTvRate;
    private TextView mTvMaxWithdraw;

    public void setOnWithdrawSuccessListener(Runnable listener) {
        mOnWithdrawSuccessListener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_withdraw;
    }

    @Override
    protected boolean canCancel() {
        return true;
    }

    @Override
    protected int getDialogStyle() {
        return R.style.DialogTransparent;
    }

    @Override
    protected void setWindowAttributes(Window window) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final EditText etAmount = findViewById(R.id.et_amount);
        final EditText etAccount = findViewById(R.id.et_alipay_account);
        final EditText etName = findViewById(R.id.et_alipay_name);
        mTvRate = findViewById(R.id.tv_rate);
        mTvMaxWithdraw = findViewById(R.id.tv_max_withdrawable);

        // The fetch starts before the listeners are attached, but its callback only touches the
        // two text fields assigned just above.
        loadWithdrawInfo();

        findViewById(R.id.iv_close).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dismiss();
            }
        });

        findViewById(R.id.btn_submit).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (!canClick()) {
                    return;
                }
                // Fields are trimmed, so input made only of spaces counts as empty. The amount is
                // sent as text, with no numeric check here.
                String amount = etAmount.getText().toString().trim();
                String account = etAccount.getText().toString().trim();
                String name = etName.getText().toString().trim();
                // Fields are checked in order (amount, then account, then name), and only the
                // first blank one is reported.
                if (amount.isEmpty()) {
                    Toast.makeText(mContext, "请输入提取金额", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (account.isEmpty()) {
                    Toast.makeText(mContext, "请输入支付宝账号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (name.isEmpty()) {
                    Toast.makeText(mContext, "请输入支付宝实名姓名", Toast.LENGTH_SHORT).show();
                    return;
                }
                CommonHttpUtil.applyCashOut(amount, account, name, new ApiCallback() {
                    @Override
                    public void onSuccess(int code, String msg, String info) {
                        Toast.makeText(mContext, "提交成功", Toast.LENGTH_SHORT).show();
                        dismiss();
                        if (mOnWithdrawSuccessListener != null) {
                            mOnWithdrawSuccessListener.run();
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        // Falls back to a generic failure text when the server message is null;
                        // the dialog stays open so the user can retry.
                        Toast.makeText(mContext, msg != null ? msg : "提交失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void loadWithdrawInfo() {
        CommonHttpUtil.getWithdrawInfo(new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (!isAdded()) {
                    return;
                }
                // A null bean, for example from an empty reply, leaves both texts as they are in
                // the layout.
                WithdrawInfoBean bean = JSON.parseObject(info, WithdrawInfoBean.class);
                if (bean == null) {
                    return;
                }
                double rate = bean.getRate();
                double balance = bean.getBalance();
                if (mTvRate != null) {
                    // Whole rates print without a decimal part, so 5.0 shows as "5" and 0.5 shows
                    // as "0.5".
                    mTvRate.setText(rate == (int) rate ? String.valueOf((int) rate) : String.valueOf(rate));
                }
                if (mTvMaxWithdraw != null) {
                    // The balance is formatted to two decimals using the default locale, so 12.5
                    // becomes "12.50". The text starts with a percent sign rather than a number.
                    mTvMaxWithdraw.setText("%，可提取" + String.format("%.2f", balance) + "元");
                }
            }
        });
    }
}
