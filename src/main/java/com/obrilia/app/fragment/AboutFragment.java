/*
 * Shows an about screen with the installed version name, a cooperation email loaded from the
 * business-config endpoint, a check-update button and three legal-article links. Each network
 * action goes through CommonHttpUtil with an ApiCallback whose success path first checks
 * isAdded(), because a reply can arrive after the fragment is detached. Update and article replies
 * are parsed with fastjson into a URL, which is opened with an ACTION_VIEW intent. Toasts report
 * most outcomes, but a failed config request stays silent.
 */
package com.obrilia.app.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obrilia.app.R;
import com.obrilia.app.dialog.ArticleDialogFragment;
import com.pelbelia.common.bean.BusinessConfigBean;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;

/**
 * 关于我们页面 Fragment
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 版本号
        TextView tvVersion = view.findViewById(R.id.tv_version);
        // The version name is read once and used for both the label and the update request, so the
        // two always carry the same value.
        String versionName = getAppVersionName();
        tvVersion.setText("版本号 " + versionName);

        // 检查更新按钮
        view.findViewById(R.id.btn_check_update).setOnClickListener(v -> {
            doCheckUpdate(versionName);
        });

        // 合作邮箱（从业务配置接口获取）
        TextView tvCooperationEmail = view.findViewById(R.id.tv_cooperation_email);
        // The email row keeps its layout visibility unless a non-empty cooperation email arrives.
        // A null config, a missing field or a parse exception all leave it untouched.
        CommonHttpUtil.getBusinessConfig(new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (!isAdded()) return;
                try {
                    BusinessConfigBean config = JSON.parseObject(info, BusinessConfigBean.class);
                    String email = config != null ? config.getCooperationEmail() : null;
                    if (email != null && !email.isEmpty()) {
                        tvCooperationEmail.setText("合作邮箱：" + email);
                        tvCooperationEmail.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onError() {
            }
        });

        // 隐私政策
        View tvPrivacyPolicy = view.findViewById(R.id.tv_privacy_policy);
        // findViewById may return null here, so each listener is attached only when its view
        // exists. All three links go through openArticleInBrowser, each with a different article
        // type.
        if (tvPrivacyPolicy != null) {
            tvPrivacyPolicy.setOnClickListener(v -> openArticleInBrowser(ArticleDialogFragment.TYPE_PRIVACY_POLICY));
        }

        // 用户协议
        View tvUserAgreement = view.findViewById(R.id.tv_user_agreement);
        if (tvUserAgreement != null) {
            tvUserAgreement.setOnClickListener(v -> openArticleInBrowser(ArticleDialogFragment.TYPE_USER_AGREEMENT));
        }

        // 儿童隐私保护政策
        View tvChildrenPrivacyPolicy = view.findViewById(R.id.tv_children_privacy_policy);
        if (tvChildrenPrivacyPolicy != null) {
            tvChildrenPrivacyPolicy.setOnClickListener(v -> openArticleInBrowser(ArticleDialogFragment.TYPE_CHILDREN_PRIVACY_POLICY));
        }
    }

    /**
     * Sends the current version to the update endpoint and treats an empty reply as already up to
     * date. Otherwise any non-empty message is toasted whatever has_update says. Then, if
     * has_update is true and version_url is non-empty, that URL is opened. A missing has_update
     * reads as false through getBooleanValue.
     */
    private void doCheckUpdate(String currentVersion) {
        CommonHttpUtil.checkVersion(currentVersion, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (!isAdded()) return;
                if (info == null || info.isEmpty()) {
                    Toast.makeText(requireContext(), "已是最新版本", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // A reply that is not a JSON object, or any other exception while reading
                    // fields, lands in the catch and shows the parse-failure toast.
                    JSONObject o = JSON.parseObject(info);
                    boolean hasUpdate = o.getBooleanValue("has_update");
                    String message = o.getString("message");
                    if (message != null && !message.isEmpty()) {
                        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                    }

                    if (hasUpdate) {
                        String versionUrl = o.getString("version_url");
                        if (versionUrl != null && !versionUrl.isEmpty()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(versionUrl));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // resolveActivity returns null when no installed app can handle the
                            // URL. In that case a toast is shown instead of calling startActivity,
                            // which would throw ActivityNotFoundException.
                            if (intent.resolveActivity(requireContext().getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                Toast.makeText(requireContext(), "无法打开浏览器", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(requireContext(), "解析失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError() {
                if (isAdded()) {
                    Toast.makeText(requireContext(), "检查更新失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fetches the article record for the given type and opens its URL in an external app. A blank
     * URL, a missing handler and a failed request each end in their own toast.
     */
    private void openArticleInBrowser(String articleType) {
        CommonHttpUtil.getArticleInfo(articleType, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (!isAdded()) return;
                String url = parseArticleUrl(info);
                if (url == null || url.trim().isEmpty()) {
                    Toast.makeText(requireContext(), "协议链接无效", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
     * Tries web_url, url, link and h5_url in that order and returns the first value that is
     * non-blank after trimming, untrimmed. For example, a record with an empty web_url and a
     * filled link yields the link. A null parse result or any exception yields null, which the
     * caller reports as an invalid link.
     */
    private String parseArticleUrl(@Nullable String raw) {
        try {
            JSONObject o = JSON.parseObject(raw);
            if (o == null) return null;
            String[] keys = {"web_url", "url", "link", "h5_url"};
            for (String k : keys) {
                String v = o.getString(k);
                if (v != null && !v.trim().isEmpty()) return v;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Looks up this app's own package. The fallback string is returned only when that lookup
     * throws NameNotFoundException, and requireContext means this must run while the fragment is
     * attached.
     */
    private String getAppVersionName() {
        try {
            PackageInfo pInfo = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0.0";
        }
    }
}
