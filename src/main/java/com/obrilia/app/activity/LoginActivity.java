package com.obrilia.app.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obrilia.app.R;
import com.obrilia.app.dialog.ArticleDialogFragment;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.activity.AbsActivity;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;
import com.pelbelia.common.utils.ToastUtil;

/**
 * 手机号登录页：输入手机号，发送验证码后进入 VerifyCodeActivity。
 * VerifyCodeActivity only finishes itself after logging in, so this page closes itself on the
 * next resume once a login exists, and the stack unwinds to whoever opened it.
 */
public class LoginActivity extends AbsActivity {

    private EditText mEtPhone;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void main() {
        mEtPhone = findViewById(R.id.et_phone);
        TextView btnGetCode = findViewById(R.id.btn_get_code);
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            if (canClick()) {
                finish();
            }
        });
        btnGetCode.setOnClickListener(v -> {
            if (canClick()) {
                sendCode();
            }
        });
        ArticleDialogFragment.bindAgreementClick(findViewById(R.id.tv_agreement), getSupportFragmentManager());
        KeyboardScrollHelper.keepActionVisible(findViewById(R.id.login_scroll_view), btnGetCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CommonAppConfig.getInstance().isLogin()) {
            finish();
        }
    }

    private void sendCode() {
        final String phone = mEtPhone.getText().toString().trim();
        if (!phone.matches("1\\d{10}")) {
            ToastUtil.show("请输入正确的手机号");
            return;
        }
        CommonHttpUtil.sendMobileCode("login", phone, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (isFinishing()) {
                    return;
                }
                JSONObject obj = TextUtils.isEmpty(info) ? null : JSON.parseObject(info);
                Intent intent = new Intent(LoginActivity.this, VerifyCodeActivity.class);
                intent.putExtra("phone", phone);
                intent.putExtra("sms_key", obj != null ? obj.getString("key") : "");
                // The SMS auto-read window of VerifyCodeActivity starts at this send.
                intent.putExtra("sms_sent_at", System.currentTimeMillis());
                ToastUtil.show("验证码已发送");
                startActivity(intent);
            }

            @Override
            public void onError(int code, String msg) {
                ToastUtil.show(TextUtils.isEmpty(msg) ? "验证码发送失败，请稍后重试" : msg);
            }

            @Override
            public void onError() {
                ToastUtil.show("验证码发送失败，请稍后重试");
            }
        });
    }
}
