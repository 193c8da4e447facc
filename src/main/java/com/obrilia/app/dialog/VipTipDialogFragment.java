package com.obrilia.app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obrilia.app.activity.SettingsActivity;

/**
 * Tells the user that the content needs a membership, with the message it was given; "开通会员"
 * opens the settings screen, whose first page is the membership page.
 */
public class VipTipDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    public static VipTipDialogFragment newInstance(String message) {
        VipTipDialogFragment fragment = new VipTipDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments() == null ? null : getArguments().getString(ARG_MESSAGE);
        return new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton("开通会员", (dialog, which) ->
                        startActivity(new Intent(requireContext(), SettingsActivity.class)))
                .setNegativeButton("关闭", null)
                .create();
    }
}
