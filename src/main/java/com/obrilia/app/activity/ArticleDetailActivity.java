package com.obrilia.app.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obrilia.app.R;
import com.pelbelia.common.activity.AbsActivity;

/**
 * 文章详情（审核模式的文章列表进入）：标题 + 网页。Extras "title" 和 "url"。
 */
public class ArticleDetailActivity extends AbsActivity {

    private WebView mWebView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_article_detail;
    }

    @Override
    protected void main() {
        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");
        ((TextView) findViewById(R.id.tv_article_title)).setText(title != null ? title : "");
        findViewById(R.id.btn_article_back).setOnClickListener(v -> finish());
        mWebView = findViewById(R.id.wv_article);
        // Links inside the article stay in this page instead of leaving for a browser.
        mWebView.setWebViewClient(new WebViewClient());
        if (url != null) mWebView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) mWebView.destroy();
        super.onDestroy();
    }
}
