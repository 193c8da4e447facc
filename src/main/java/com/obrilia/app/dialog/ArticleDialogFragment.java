/*
 * Shows an article such as the user agreement or a privacy policy in a centered dialog, and can
 * turn an agreement phrase in a TextView into links that open such dialogs. A caller picks the
 * article by type through newInstance or showArticle, and the type and optional title travel in
 * the fragment arguments. When the activity is created, the dialog resolves its title, prepares a
 * WebView with JavaScript off, clears it and requests the article from CommonHttpUtil. The
 * callback parses the JSON response and loads its content field wrapped in styled HTML.
 * bindAgreementClick replaces a TextView's text with the fixed phrase and adds one clickable span
 * per article, each of which calls showArticle.
 */
package com.obrilia.app.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obrilia.app.R;
import com.pelbelia.common.dialog.AbsDialogFragment;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;

/**
 * 文章内容弹窗 - 显示用户协议、隐私协议等文章
 */
public class ArticleDialogFragment extends AbsDialogFragment {
    /**
     * Article types are sent as-is to getArticleInfo and form part of the fragment tag; any other
     * string is still requested but gets the user agreement title.
     */
    public static final String TYPE_USER_AGREEMENT = "user_agreement";
    public static final String TYPE_PRIVACY_POLICY = "privacy_policy";
    public static final String TYPE_CHILDREN_PRIVACY_POLICY = "children_privacy_policy";

    public static final String ARG_TYPE = "type";
    public static final String ARG_TITLE = "title";
    /** 个人信息语 中「用户协议 / 隐私协议 / 儿童隐私协议」整段链接 */
    public static final String AGREEMENT_LINK_TEXT = "《用户协议》、《隐私协议》和《儿童隐私协议》";

    private TextView mTvTitle;
    private WebView mWebContent;
    private View mLoading;
    private String mType;

    public static ArticleDialogFragment newInstance(String type) {
        return newInstance(type, null);
    }

    public static ArticleDialogFragment newInstance(String type, String title) {
        ArticleDialogFragment fragment = new ArticleDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        // A null or empty title is left out of the arguments, so onActivityCreated falls back to
        // the title chosen by type.
        if (title != null && !title.isEmpty()) {
            args.putString(ARG_TITLE, title);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /** 显示以 ArticleDialog_type 为 tag 的文章弹窗 */
    public static void showArticle(FragmentManager fragmentManager, String type) {
        showArticle(fragmentManager, type, null);
    }

    public static void showArticle(FragmentManager fragmentManager, String type, String title) {
        // The tag joins the prefix and the type, for example ArticleDialog_privacy_policy, so each
        // article type gets its own tag.
        ArticleDialogFragment.newInstance(type, title).show(fragmentManager, "ArticleDialog_" + type);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_article;
    }

    @Override
    protected int getDialogStyle() {
        return R.style.DialogTransparent;
    }

    @Override
    protected boolean canCancel() {
        return true;
    }

    @Override
    protected void setWindowAttributes(Window window) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        // Width is a fixed 380dp in pixels, and height is the screen height minus a 33dp margin
        // above and below. For example, at density 2 on a 1920px-tall screen the width is 760px,
        // the margin is 66px and the height is 1920 - 132 = 1788px.
        params.width = (int) (380 * window.getContext().getResources().getDisplayMetrics().density);
        int margin = (int) (33 * window.getContext().getResources().getDisplayMetrics().density);
        params.height = window.getContext().getResources().getDisplayMetrics().heightPixels - margin * 2;
        params.gravity = android.view.Gravity.CENTER;
        window.setAttributes(params);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Missing arguments or a missing type both fall back to the user agreement, so mType is
        // never null from here on.
        mType = args != null ? args.getString(ARG_TYPE, TYPE_USER_AGREEMENT) : TYPE_USER_AGREEMENT;

        mTvTitle = findViewById(R.id.tv_article_title);
        mWebContent = findViewById(R.id.web_article_content);
        mLoading = findViewById(R.id.v_article_loading);

        // An explicit title wins. Otherwise the title follows the type, and every type other than
        // the two privacy types gets the user agreement title.
        String title = args != null ? args.getString(ARG_TITLE) : null;
        if (title != null && !title.isEmpty()) {
            mTvTitle.setText(title);
        } else {
            if (TYPE_CHILDREN_PRIVACY_POLICY.equals(mType)) {
                mTvTitle.setText("儿童隐私协议");
            } else if (TYPE_PRIVACY_POLICY.equals(mType)) {
                mTvTitle.setText("隐私协议");
            } else {
                mTvTitle.setText("用户协议");
            }
        }

        findViewById(R.id.iv_close).setOnClickListener(v -> dismiss());

        // The settings are applied before loadContent, so the fetched HTML renders with JavaScript
        // off and UTF-8 as the default encoding.
        setupWebView();
        loadContent();
    }

    private void setupWebView() {
        WebSettings settings = mWebContent.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setDefaultTextEncodingName("UTF-8");
        mWebContent.setBackgroundColor(Color.TRANSPARENT);
    }

    private void loadContent() {
        if (mLoading != null) {
            mLoading.setVisibility(View.VISIBLE);
        }

        // 先加载空内容
        mWebContent.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);

        // The request uses mType. Both callbacks first check that the dialog exists and is
        // showing, so a response that arrives after dismissal touches no views.
        CommonHttpUtil.getArticleInfo(mType, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String data) {
                if (getDialog() == null || !getDialog().isShowing()) {
                    return;
                }
                if (mLoading != null) {
                    mLoading.setVisibility(View.GONE);
                }
                // Only a non-empty response is parsed, and its content field is wrapped and
                // loaded. An empty response, a missing content field or a parse exception leaves
                // the blank page loaded earlier, with the loading view already hidden.
                if (data != null && !data.isEmpty()) {
                    try {
                        JSONObject obj = JSON.parseObject(data);
                        String content = obj.getString("content");
                        if (content != null) {
                            String html = wrapHtml(content);
                            mWebContent.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                        }
                    } catch (Exception e) {
                        // 解析失败显示空
                    }
                }
            }

            @Override
            public void onError() {
                if (getDialog() == null || !getDialog().isShowing()) {
                    return;
                }
                if (mLoading != null) {
                    mLoading.setVisibility(View.GONE);
                }
            }
        });
    }

    /** 为文章内容包一层带样式的 HTML */
    private String wrapHtml(String content) {
        // The article HTML goes into the body unchanged, under a fixed style of 14px text,
        // line-height 1.6, and no body margin or padding.
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
                + "<style>"
                + "body{ font-size:14px; color:#333; line-height:1.6; padding:0; margin:0; }"
                + "</style></head><body>"
                + content
                + "</body></html>";
    }

    /**
     * 为「《用户协议》、《隐私协议》和《儿童隐私协议》」设置点击，点击时弹出对应文章弹窗
     *
     * @param tvContent 个人信息语所在的 TextView
     * @param fragmentManager 用于 show 弹窗，为 null 时不处理
     */
    public static void bindAgreementClick(TextView tvContent, FragmentManager fragmentManager) {
        // The TextView's whole text is replaced by AGREEMENT_LINK_TEXT, so any other text in it is
        // lost. A null fragmentManager leaves the TextView untouched.
        if (fragmentManager == null) return;
        SpannableString spannable = new SpannableString(AGREEMENT_LINK_TEXT);
        int colorLink = 0xFFFF4700;

        String fullText = AGREEMENT_LINK_TEXT;
        // Each call finds its bracketed name in the phrase: 《用户协议》 covers characters 0 to 6,
        // 《隐私协议》 covers 7 to 13 and 《儿童隐私协议》 covers 14 to 22, with the end exclusive. The user
        // agreement passes a null title, so its dialog uses the type-based title.
        applyAgreementLink(spannable, fullText, fragmentManager, "《用户协议》", TYPE_USER_AGREEMENT, null, colorLink);
        applyAgreementLink(spannable, fullText, fragmentManager, "《隐私协议》", TYPE_PRIVACY_POLICY, "隐私协议", colorLink);
        applyAgreementLink(spannable, fullText, fragmentManager, "《儿童隐私协议》", TYPE_CHILDREN_PRIVACY_POLICY, "儿童隐私协议", colorLink);

        tvContent.setText(spannable);
        // A transparent highlight hides the press tint, and LinkMovementMethod is what lets the
        // spans receive clicks.
        tvContent.setHighlightColor(Color.TRANSPARENT);
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void applyAgreementLink(SpannableString spannable, String fullText,
            FragmentManager fragmentManager, String linkText, final String type,
            final String title, final int linkColor) {
        // Only the first occurrence is linked, and no span is added if linkText is absent.
        int start = fullText.indexOf(linkText);
        if (start < 0) return;
        int end = start + linkText.length();
        // The span keeps the FragmentManager and opens a new article dialog on every click.
        // updateDrawState replaces the default link look with the given color, an underline, fake
        // bold and no background.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showArticle(fragmentManager, type, title);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(linkColor);
                ds.setUnderlineText(true);
                ds.setFakeBoldText(true);
                ds.bgColor = Color.TRANSPARENT;
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
