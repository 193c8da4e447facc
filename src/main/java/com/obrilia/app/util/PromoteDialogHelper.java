/*
 * Shows one promote dialog at a time in a fragment's child FragmentManager. A static sOpening flag
 * blocks new opens from the moment show starts until the dialog reaches ON_DESTROY or reset() is
 * called. A tag lookup also refuses while any dialog with one of the three known tags is attached.
 */
package com.obrilia.app.util;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.pelbelia.common.utils.ClickUtil;

/**
 * Shared open guard and FragmentManager helper for promote dialogs.
 */
public final class PromoteDialogHelper {

    public static final String TAG_WITHDRAW = "withdraw";
    public static final String TAG_WITHDRAW_RECORD = "withdraw_record";
    public static final String TAG_INCOME_RECORD = "income_record";

    private static final String[] ALL_TAGS = {TAG_WITHDRAW, TAG_WITHDRAW_RECORD, TAG_INCOME_RECORD};
    private static boolean sOpening;

    private PromoteDialogHelper() {
    }

    public static void reset() {
        sOpening = false;
    }

    /**
     * Returns true only when the dialog was actually shown; a detached fragment, a throttled
     * click, an open in progress or an attached known dialog each return false.
     */
    public static boolean show(Fragment promoteFragment,
                               DialogFragment dialog,
                               String tag) {
        if (promoteFragment == null || !promoteFragment.isAdded()) return false;
        if (dialog == null || !ClickUtil.canClick() || sOpening) return false;

        FragmentManager fm = promoteFragment.getChildFragmentManager();
        if (findShowingDialog(fm) != null) return false;

        sOpening = true;
        dialog.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    sOpening = false;
                }
            }
        });
        dialog.show(fm, tag);
        // Runs the show transaction at once, so a following call finds the dialog by tag.
        fm.executePendingTransactions();
        return true;
    }

    private static Fragment findShowingDialog(FragmentManager fm) {
        for (String tag : ALL_TAGS) {
            Fragment f = fm.findFragmentByTag(tag);
            if (f != null) return f;
        }
        return null;
    }
}
