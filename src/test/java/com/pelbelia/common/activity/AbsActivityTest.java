package com.pelbelia.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obrilia.app.R;
import com.pelbelia.common.dialog.AbsDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AbsActivityTest {

    public static class Probe extends AbsActivity {
        View labelAtMain;
        Bundle stateAtMain;

        @Override
        protected int getLayoutId() {
            return R.layout.item_header_tab;
        }

        @Override
        protected void main(Bundle savedInstanceState) {
            stateAtMain = savedInstanceState;
            super.main(savedInstanceState);
        }

        @Override
        protected void main() {
            labelAtMain = findViewById(R.id.tv_tab_label);
        }
    }

    public static class ProbeDialog extends AbsDialogFragment {
        @Override
        protected int getLayoutId() {
            return R.layout.item_header_tab;
        }

        @Override
        protected int getDialogStyle() {
            return R.style.DialogTransparent;
        }

        @Override
        protected boolean canCancel() {
            return false;
        }

        @Override
        protected void setWindowAttributes(Window window) {
        }
    }

    @Test
    public void layoutIsSetBeforeMainRunsWithTheSavedState() {
        Bundle saved = new Bundle();
        Probe activity = Robolectric.buildActivity(Probe.class).create(saved).get();
        assertNotNull(activity.labelAtMain);
        assertTrue(activity.labelAtMain instanceof TextView);
        assertEquals(saved, activity.stateAtMain);
        assertTrue(activity.canClick());
        assertFalse(activity.canClick());
    }

    @Test
    public void dialogHideFiresOnceTheFragmentIsNoLongerAdded() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = controller.get();
        ProbeDialog dialog = new ProbeDialog();
        List<String> events = new ArrayList<>();
        dialog.setLifeCycleListener(new AbsDialogFragment.LifeCycleListener() {
            @Override
            public void onDialogFragmentShow(AbsDialogFragment fragment) {
                events.add("show");
            }

            @Override
            public void onDialogFragmentHide(AbsDialogFragment fragment) {
                events.add("hide added=" + fragment.isAdded());
            }
        });
        dialog.show(host.getSupportFragmentManager(), "probe");
        host.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(dialog.getDialog());
        assertTrue(dialog.getDialog().findViewById(R.id.tv_tab_label) instanceof TextView);
        assertFalse(dialog.isCancelable());

        dialog.dismiss();
        host.getSupportFragmentManager().executePendingTransactions();
        assertEquals(List.of("show", "hide added=false"), events);
    }
}
