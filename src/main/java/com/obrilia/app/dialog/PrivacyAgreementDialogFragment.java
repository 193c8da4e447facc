/*
 * Shows a privacy consent dialog whose body text carries three tappable agreement titles. Tapping
 * a title asks the server for that article's info, takes a URL out of the JSON reply and opens it
 * in an outside app. Agreeing stores true in SpUtil under SP_KEY_PRIVACY_ACCEPTED and closes the
 * dialog, while rejecting calls finishAffinity on the host activity and closes it. Layout, style
 * and window size come from the AbsDialogFragment hooks, and the views are wired in
 * onActivityCreated once the layout exists.
 */
package com.obrilia.app.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obrilia.app.R;
import com.pelbelia.common.dialog.AbsDialogFragment;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;
import com.pelbelia.common.utils.SpUtil;

public class PrivacyAgreementDialogFragment extends AbsDialogFragment {

    public static final String TAG = "PrivacyAgreementDialog";
    /**
     * Preference key that the agree button sets to true; nothing in this class writes false to it.
     */
    public static final String SP_KEY_PRIVACY_ACCEPTED = "privacy_agreement_accepted";

    /**
     * Share of the screen height left empty both above and below the dialog.
     */
    private static final float VERTICAL_MARGIN_RATIO = 0.12f;

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_privacy_agreement;
    }

    @Override
    protected boolean canCancel() {
        return false;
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
        // Width is a fixed 340 dp converted to pixels, and height is the screen height minus two
        // margins. For example, with density 3 and a 2400 px screen, the width is 1020, the margin
        // is 288 and the height is 2400 - 576 = 1824.
        DisplayMetrics dm = window.getContext().getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (340 * dm.density);
        int margin = (int) (dm.heightPixels * VERTICAL_MARGIN_RATIO);
        lp.height = dm.heightPixels - margin * 2;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView tvContent = findViewById(R.id.tv_privacy_content);
        View btnReject = findViewById(R.id.btn_reject);
        View btnAgree = findViewById(R.id.btn_agree);
        // Each view is null-checked, so a layout without one of them still opens without a crash.
        if (tvContent != null) {
            bindAgreementText(tvContent);
        }
        if (btnReject != null) {
            btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!canClick()) {
                        return;
                    }
                    // finishAffinity finishes this activity together with the activities below it
                    // in the task that share its affinity. The dismiss then allows state loss
                    // because the activity may already be finishing.
                    if (getActivity() != null) {
                        getActivity().finishAffinity();
                    }
                    dismissAllowingStateLoss();
                }
            });
        }
        if (btnAgree != null) {
            btnAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!canClick()) {
                        return;
                    }
                    // The flag is written before dismissing, so it is already stored by the time
                    // the dialog goes away.
                    SpUtil.getInstance().setBooleanValue(SP_KEY_PRIVACY_ACCEPTED, true);
                    dismissAllowingStateLoss();
                }
            });
        }
    }

    private void bindAgreementText(TextView textView) {
        // Each link title below has to appear exactly in this text; otherwise applyClickableSpans
        // finds no match and that title stays plain.
        final String fullText =
                "请你务必审慎阅读、充分理解\u201C隐私政策\u201D各条款，包括但不限于：为了更好地向你提供服务，我们需要收集你的设备标识、操作日志等信息用于分析、优化应用性能，比如极光推送SDK读取MAC地址。你可阅读《隐私协议》、《用户协议》和《儿童隐私协议》了解详细信息。如果你同意，请点击下面按钮开始接受我们的服务。";
        final String privacyLink = "《隐私协议》";
        final String userLink = "《用户协议》";
        final String childrenLink = "《儿童隐私协议》";

        SpannableString span = new SpannableString(fullText);
        applyClickableSpans(span, fullText, privacyLink, ArticleDialogFragment.TYPE_PRIVACY_POLICY);
        applyClickableSpans(span, fullText, userLink, ArticleDialogFragment.TYPE_USER_AGREEMENT);
        applyClickableSpans(span, fullText, childrenLink, ArticleDialogFragment.TYPE_CHILDREN_PRIVACY_POLICY);

        textView.setText(span);
        // A transparent highlight stops the tapped span from flashing a colored box, and
        // LinkMovementMethod is what routes touches to the ClickableSpans at all.
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Marks every occurrence of linkText in text with its own span that opens articleType. Text
     * and span must hold the same characters, or the offsets will not line up.
     */
    private void applyClickableSpans(SpannableString span, String text, String linkText, final String articleType) {
        int start = text.indexOf(linkText);
        // The search restarts at end, so overlapping matches are skipped. For example, a
        // six-character title found at index 40 covers 40 to 46, and the next search begins at 46.
        while (start >= 0) {
            int end = start + linkText.length();
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openArticleInBrowser(articleType);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Link style is opaque orange, fake bold and not underlined.
                    ds.setColor(0xFFFF9000);
                    ds.setUnderlineText(false);
                    ds.setFakeBoldText(true);
                    ds.bgColor = Color.TRANSPARENT;
                }
            };
            span.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = text.indexOf(linkText, end);
        }
    }

    private void openArticleInBrowser(String articleType) {
        CommonHttpUtil.getArticleInfo(articleType, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                // The reply can arrive after the dialog has been detached, and requireContext
                // would throw in that case.
                if (!isAdded()) {
                    return;
                }
                String url = parseArticleUrl(info);
                // A null, empty or whitespace-only URL is reported with a toast instead of being
                // opened.
                if (url == null || url.trim().isEmpty()) {
                    Toast.makeText(requireContext(), "协议链接无效", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Checking resolveActivity first avoids ActivityNotFoundException when no app can
                // handle the URL.
                if (intent.resolveActivity(requireContext().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(requireContext(), "无法打开浏览器", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError() {
                if (isAdded()) {
                    Toast.makeText(requireContext(), "获取协议链接失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns the first non-blank value among the candidate keys, in array order, so web_url wins
     * over url when both are present. Malformed JSON, a null parse result or a reply that is not
     * an object all give null, because any exception is swallowed.
     */
    private String parseArticleUrl(String info) {
        try {
            JSONObject object = JSON.parseObject(info);
            if (object == null) {
                return null;
            }
            String[] keys = new String[]{"web_url", "url", "link", "h5_url"};
            for (int i = 0; i < keys.length; i++) {
                String value = object.getString(keys[i]);
                if (value != null && !value.trim().isEmpty()) {
                    return value;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
