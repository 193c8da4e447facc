/*
 * Displays the customer-service phone number from a string resource and copies it to the clipboard
 * when the copy button is tapped. The label text and the click listener use the same phone
 * variable, so the copied text always matches what is shown.
 */
package com.obrilia.app.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obrilia.app.R;
import com.pelbelia.common.utils.ToastUtil;

/**
 * 在线客服页面 Fragment
 * 展示客服电话，支持一键复制。
 */
public class CustomerServiceFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_service, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvPhone = view.findViewById(R.id.tv_customer_service_phone);
        String phone = getString(R.string.customer_service_phone);
        tvPhone.setText(phone);

        view.findViewById(R.id.btn_copy_phone).setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) requireActivity()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            // getSystemService can return null, in which case nothing is copied and no toast
            // appears. The clip label only describes the clip; the phone string is the copied
            // content.
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("customer_service_phone", phone);
                clipboard.setPrimaryClip(clip);
                ToastUtil.show("已复制");
            }
        });
    }
}
