/*
 * Collects a six-digit SMS login code for the phone number passed in the starting intent and
 * submits it, together with the SMS key, to log in. An EditText receives the typing, and its
 * watcher keeps mCode as a filtered copy of the field. updateCodeDisplay then paints the six slot
 * views and the login button from mCode. While the activity is started and RECEIVE_SMS is granted,
 * a broadcast receiver scans incoming messages sent near the last send time and offers a
 * tap-to-fill suggestion. A 60-second countdown gates the resend link, and a successful resend
 * replaces the key and the send time that the receiver's window check uses.
 */
package com.obrilia.app.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obrilia.app.AppContext;
import com.obrilia.app.R;
import com.obrilia.app.dialog.ArticleDialogFragment;
import com.obrilia.app.jpush.NotificationPermissionHelper;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.activity.AbsActivity;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;
import com.pelbelia.common.utils.L;
import com.pelbelia.common.utils.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 验证码输入页面
 */
public class VerifyCodeActivity extends AbsActivity {

    /**
     * main indexes CODE_VIEW_IDS and LINE_VIEW_IDS from 0 to CODE_LENGTH - 1, so both arrays need
     * at least this many ids; SIX_DIGIT_CODE and the "(60s)" label hard-code their own numbers
     * separately.
     */
    private static final int CODE_LENGTH = 6;

    private static final long COUNTDOWN_MILLIS = 60 * 1000L;
    /**
     * The receiver drops every message once more than ten minutes (600000 ms) have passed since
     * mSmsSentAt.
     */
    private static final long SMS_VALID_MILLIS = 10 * 60 * 1000L;
    private static final int RECEIVE_SMS_REQUEST = 1301;
    /**
     * The lookbehind and lookahead require the six digits to stand alone, so "1234567" gives no
     * match while "123456，" does.
     */
    private static final Pattern SIX_DIGIT_CODE = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");
    private static final int[] CODE_VIEW_IDS = {
            R.id.tv_code_0, R.id.tv_code_1, R.id.tv_code_2,
            R.id.tv_code_3, R.id.tv_code_4, R.id.tv_code_5
    };
    private static final int[] LINE_VIEW_IDS = {
            R.id.line_0, R.id.line_1, R.id.line_2,
            R.id.line_3, R.id.line_4, R.id.line_5
    };

    private TextView mSendHint, mResend, mBtnLogin;
    private TextView mSmsSuggestion;
    private TextView[] mCodeViews;
    private View[] mLineViews;
    private EditText mCodeInput;
    /**
     * Single source of truth for the slots, the button style and the login request; it is replaced
     * wholesale rather than edited in place.
     */
    private StringBuilder mCode = new StringBuilder();
    private String mPhoneNumber, mSmsKey;
    private String mSuggestedCode;
    private CountDownTimer mCountDownTimer;
    /**
     * Time of the last send, taken from the intent or set by resendCode; both the receiver's lower
     * bound and its ten-minute expiry are measured from it.
     */
    private long mSmsSentAt;
    /**
     * Set around every programmatic setText so the TextWatcher ignores the echo and does not
     * rebuild mCode a second time.
     */
    private boolean mSyncingCodeInput;
    /**
     * Lets onStop unregister only a receiver that was actually registered, and keeps onStart from
     * registering it twice.
     */
    private boolean mSmsReceiverRegistered;
    /**
     * Limits the permission prompt to one per activity instance, so a denial does not re-prompt on
     * every onResume.
     */
    private boolean mSmsPermissionRequested;

    private final BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
                return;
            }
            // A long SMS arrives as several parts, so the bodies are joined in order and sendAt
            // keeps the newest part's timestamp.
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messages == null || messages.length == 0) {
                return;
            }
            StringBuilder body = new StringBuilder();
            long sendAt = 0L;
            for (SmsMessage sms : messages) {
                if (sms == null) {
                    continue;
                }
                if (sms.getMessageBody() != null) {
                    body.append(sms.getMessageBody());
                }
                sendAt = Math.max(sendAt, sms.getTimestampMillis());
            }
            // Accepts a message stamped no more than 10 s before the send time and only within ten
            // minutes of it. With mSmsSentAt = 100000, sendAt 89999 is rejected and 90000
            // accepted; at a current time of 700001 the 600001 ms gap exceeds 600000, so it is
            // rejected.
            if (sendAt < mSmsSentAt - 10 * 1000L || System.currentTimeMillis() - mSmsSentAt > SMS_VALID_MILLIS) {
                return;
            }
            // registerReceiver is called without a handler, so onReceive runs on the main thread
            // and may touch views directly.
            String code = findSmsCode(body.toString());
            if (code != null) {
                showSmsSuggestion(code);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_verify_code;
    }

    @Override
    protected void main() {
        // Missing extras become empty strings, so the hint text and the first login request get ""
        // instead of null.
        mPhoneNumber = getIntent().getStringExtra("phone");
        if (mPhoneNumber == null) {
            mPhoneNumber = "";
        }
        mSmsKey = getIntent().getStringExtra("sms_key");
        if (mSmsKey == null) {
            mSmsKey = "";
        }
        // Falls back to the moment main runs when the caller gives no send time.
        mSmsSentAt = getIntent().getLongExtra("sms_sent_at", System.currentTimeMillis());

        mSendHint = findViewById(R.id.tv_send_hint);
        mResend = findViewById(R.id.tv_resend);
        mBtnLogin = findViewById(R.id.btn_login);
        mSmsSuggestion = findViewById(R.id.tv_sms_suggestion);

        mSmsSuggestion.setOnClickListener(view -> {
            if (mSuggestedCode == null) {
                return;
            }
            // mCode is set first and then pushed into the field under the sync flag, so the
            // watcher does not rebuild it before the slots are redrawn.
            mCode = new StringBuilder(mSuggestedCode);
            syncCodeInputFromCode();
            updateCodeDisplay();
            clearSmsSuggestion();
        });

        KeyboardScrollHelper.keepActionVisible(
                findViewById(R.id.verify_scroll_view),
                mBtnLogin
        );

        // These arrays must be filled before updateCodeDisplay runs at the end of main, or it
        // would dereference null slots.
        mCodeViews = new TextView[CODE_LENGTH];
        mLineViews = new View[CODE_LENGTH];
        for (int i = 0; i < CODE_LENGTH; i++) {
            mCodeViews[i] = findViewById(CODE_VIEW_IDS[i]);
            mLineViews[i] = findViewById(LINE_VIEW_IDS[i]);
        }

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canClick()) {
                    finish();
                }
            }
        });
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is only restyled, never disabled, so this length check is what
                // actually blocks a short code.
                if (canClick() && mCode.length() == CODE_LENGTH) {
                    doLogin();
                }
            }
        });
        ArticleDialogFragment.bindAgreementClick(findViewById(R.id.tv_agreement), getSupportFragmentManager());

        initCodeInput();

        startCountdown();
        updateCodeDisplay();
    }

    /**
     * Returns a code only when the body contains the keyword "验证码" and exactly one stand-alone
     * six-digit run. For "验证码123456" it returns "123456"; a body with both 123456 and 654321 is
     * ambiguous and returns null, and so does a body without the keyword.
     */
    private static String findSmsCode(String body) {
        if (body == null || !body.contains("验证码")) {
            return null;
        }
        Matcher matcher = SIX_DIGIT_CODE.matcher(body);
        if (!matcher.find()) {
            return null;
        }
        String candidate = matcher.group();
        if (matcher.find()) {
            return null;
        }
        return candidate;
    }

    private void showSmsSuggestion(String code) {
        // No suggestion is shown once all six digits are entered, so a finished entry is never
        // offered a replacement.
        if (isFinishing() || mSmsSuggestion == null || mCode.length() == CODE_LENGTH) {
            return;
        }
        mSuggestedCode = code;
        mSmsSuggestion.setText("收到验证码 " + code + "，点击填入");
        mSmsSuggestion.setVisibility(View.VISIBLE);
    }

    private void clearSmsSuggestion() {
        mSuggestedCode = null;
        if (mSmsSuggestion != null) {
            mSmsSuggestion.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onStart and again after a granted permission result, because the grant can
     * arrive after onStart has already returned.
     */
    private void registerSmsReceiverIfAllowed() {
        if (mSmsReceiverRegistered
                || checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        registerReceiver(mSmsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        mSmsReceiverRegistered = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerSmsReceiverIfAllowed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asking here rather than in main means the request is made with the activity in front;
        // the result path registers the receiver.
        if (!mSmsPermissionRequested
                && checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            mSmsPermissionRequested = true;
            requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, RECEIVE_SMS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RECEIVE_SMS_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            registerSmsReceiverIfAllowed();
        }
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop limits listening to the started period, so an SMS that
        // arrives while the activity is stopped is not seen.
        if (mSmsReceiverRegistered) {
            unregisterReceiver(mSmsReceiver);
            mSmsReceiverRegistered = false;
        }
        super.onStop();
    }

    /**
     * 初始化验证码输入框，过滤非数字字符并限制长度
     */
    private void initCodeInput() {
        mCodeInput = findViewById(R.id.et_code_input);
        // Both the surrounding frame and the field open the keyboard, so tapping anywhere in the
        // code area works.
        View.OnClickListener openKeyboard = view -> showCodeKeyboard();
        findViewById(R.id.fl_code_input).setOnClickListener(openKeyboard);
        mCodeInput.setOnClickListener(openKeyboard);
        mCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips the callback caused by this watcher's own setText and by
                // syncCodeInputFromCode.
                if (mSyncingCodeInput) {
                    return;
                }
                String oldContent = s.toString();
                String digits = oldContent.replaceAll("[^0-9]", "");
                // Text with non-digits or more than CODE_LENGTH digits is rewritten to its first
                // six digits, and mCode then takes those digits below.
                if (!digits.equals(oldContent) || digits.length() > CODE_LENGTH) {
                    if (digits.length() > CODE_LENGTH) {
                        digits = digits.substring(0, CODE_LENGTH);
                    }
                    mSyncingCodeInput = true;
                    mCodeInput.setText(digits);
                    mCodeInput.setSelection(digits.length());
                    mSyncingCodeInput = false;
                }
                // mCode always holds the 0 to 6 digits now in the field.
                mCode = new StringBuilder(digits);
                updateCodeDisplay();
                // A complete code hides any pending suggestion, matching the check in
                // showSmsSuggestion.
                if (mCode.length() == CODE_LENGTH) {
                    clearSmsSuggestion();
                }
            }
        });
        mCodeInput.setShowSoftInputOnFocus(true);
        mCodeInput.requestFocus();
        // Deferred with post so the keyboard request runs after the current message, once the view
        // is attached.
        mCodeInput.post(this::showCodeKeyboard);
    }

    private void showCodeKeyboard() {
        if (mCodeInput == null) {
            return;
        }
        mCodeInput.requestFocus();
        mCodeInput.setSelection(mCodeInput.length());
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mCodeInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The window token check skips the request while the field is not attached to a window.
        if (hasFocus && mCodeInput != null && mCodeInput.getWindowToken() != null) {
            mCodeInput.post(this::showCodeKeyboard);
        }
    }

    private void syncCodeInputFromCode() {
        if (mCodeInput == null) {
            return;
        }
        String code = mCode.toString();
        // Returns early when the field already matches, which avoids an extra setText and a cursor
        // reset.
        if (code.equals(mCodeInput.getText().toString())) {
            return;
        }
        mSyncingCodeInput = true;
        mCodeInput.setText(code);
        mCodeInput.setSelection(code.length());
        mSyncingCodeInput = false;
    }

    /**
     * 使用验证码登录
     */
    private void doLogin() {
        // On onSuccess with code 1, it parses token and member_id from info, stores them, starts
        // push after login and sets the push alias to the member id. Any onSuccess, even with
        // another code, shows msg and finishes; onError only shows msg and keeps the page open.
        CommonHttpUtil.loginBySms(mPhoneNumber, mCode.toString(), mSmsKey, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (code == 1) {
                    JSONObject obj = JSON.parseObject(info);
                    String token = obj.getString("token");
                    String memberId = obj.getString("member_id");
                    CommonAppConfig.getInstance().setLoginInfo(memberId, token);
                    if (getApplication() instanceof AppContext) {
                        ((AppContext) getApplication()).initJPushAfterLogin();
                    }
                    String jpushId = JPushInterface.getRegistrationID(VerifyCodeActivity.this);
                    boolean jpushConnected = JPushInterface.getConnectionState(VerifyCodeActivity.this);
                    L.e("JPush", "[STEP 5] 验证码登录成功, 准备 setAlias: memberId=" + memberId
                            + ", RegistrationID=" + (jpushId != null && !jpushId.isEmpty() ? jpushId : "(空)")
                            + ", connected=" + jpushConnected);
                    if (jpushId == null || jpushId.isEmpty()) {
                        L.e("JPush", "[STEP 5] *** 警告: RegistrationID 为空, setAlias 可能失败! ***");
                    }
                    // The second argument is the sequence number the push library passes back with
                    // the alias result.
                    JPushInterface.setAlias(VerifyCodeActivity.this, 1, memberId);
                    ToastUtil.show("登录成功");
                    NotificationPermissionHelper.markPendingAfterLogin();
                } else {
                    ToastUtil.show(msg);
                }
                finish();
            }

            @Override
            public void onError(int code, String msg) {
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * Slots below mCode.length() show a digit with a highlighted underline; the rest are blanked.
     * The button switches to its active style only at exactly six digits.
     */
    private void updateCodeDisplay() {
        for (int i = 0; i < CODE_LENGTH; i++) {
            if (i < mCode.length()) {
                mCodeViews[i].setText(String.valueOf(mCode.charAt(i)));
                mLineViews[i].setBackgroundColor(getResources().getColor(R.color.color_FF6B35));
            } else {
                mCodeViews[i].setText("");
                mLineViews[i].setBackgroundColor(getResources().getColor(R.color.color_D8D8D8));
            }
        }
        if (mCode.length() == CODE_LENGTH) {
            mBtnLogin.setBackgroundResource(R.drawable.bg_login_button);
            mBtnLogin.setTextColor(getResources().getColor(R.color.color_FFFFFF));
        } else {
            mBtnLogin.setBackgroundResource(R.drawable.bg_button_disabled);
            mBtnLogin.setTextColor(getResources().getColor(R.color.color_333333));
        }
    }

    private void startCountdown() {
        // The resend listener is removed for the whole countdown and is attached again only in
        // onFinish.
        mResend.setOnClickListener(null);
        mResend.setTextColor(getResources().getColor(R.color.color_666666));
        // Cancelling a previous timer stops two timers from writing the resend label at once after
        // a resend.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mSendHint.setText("已发送至" + mPhoneNumber + "，");
        mResend.setText("重新发送(60s)");
        mCountDownTimer = new CountDownTimer(COUNTDOWN_MILLIS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59999 ms remaining shows as 59s.
                int seconds = (int) (millisUntilFinished / 1000);
                mResend.setText("重新发送(" + seconds + "s)");
            }

            @Override
            public void onFinish() {
                mResend.setText("重新发送");
                mResend.setTextColor(0xFFFF4700);
                mResend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resendCode();
                    }
                });
            }
        };
        mCountDownTimer.start();
    }

    /**
     * On success it stores the new key and send time, clears any stale suggestion and restarts the
     * countdown. On error the listener from onFinish stays, so the link can be tapped again.
     */
    private void resendCode() {
        if (!canClick()) {
            return;
        }
        CommonHttpUtil.sendMobileCode("login", mPhoneNumber, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                JSONObject obj = JSON.parseObject(info);
                // A null parse result leaves the key as "" instead of throwing.
                mSmsKey = obj != null ? obj.getString("key") : "";
                mSmsSentAt = System.currentTimeMillis();
                clearSmsSuggestion();
                ToastUtil.show("验证码已发送");
                startCountdown();
            }

            @Override
            public void onError() {
                ToastUtil.show("验证码发送失败，请稍后重试");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks from updating views after the activity is destroyed.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }
}
