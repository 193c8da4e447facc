/*
 * Shows a full-screen panel that slides down from the top and lists a fixed home tag followed by
 * category tags, letting the user jump to a category or choose which categories are hidden.
 * Categories and hidden ids travel through the fragment arguments, as JSON and a HeaderTabStore
 * string, and are restored into mCategories and mHiddenIds in onActivityCreated. The action button
 * switches browse mode to edit mode, and on its next press saves and dismisses. Each change to the
 * hidden set is saved with HeaderTabStore.saveHiddenIds, reported to the listener, and followed by
 * a full rebuild of the tags in renderTags.
 */
package com.obrilia.app.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.obrilia.app.R;
import com.obrilia.app.util.HeaderTabStore;
import com.obrilia.app.view.FlowLayout;
import com.pelbelia.common.bean.CategoryBean;
import com.pelbelia.common.dialog.AbsDialogFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HeaderEditPanelDialog extends AbsDialogFragment {

    /**
     * Callbacks receive mHiddenIds itself, not a copy, so edits made later in the panel also
     * change any set a listener kept.
     */
    public interface OnHeaderEditListener {
        void onHeaderTagsChanged(Set<Integer> hiddenIds);

        void onHeaderCategoryClick(int categoryId);

        void onHeaderEditFinish(Set<Integer> hiddenIds);
    }

    public static final String TAG = "HeaderEditPanelDialog";
    /**
     * Sent to onHeaderCategoryClick when the home tag is tapped; the home tag is never hidden and
     * never counted among the categories.
     */
    public static final int HOME_TAB_ID = -1;

    private static final String ARG_CATEGORIES_JSON = "categories_json";
    private static final String ARG_HIDDEN_JSON = "hidden_json";

    private final List<CategoryBean> mCategories = new ArrayList<>();
    private final Set<Integer> mHiddenIds = new HashSet<>();

    private FlowLayout mTagContainer;
    private ScrollView mScrollTags;
    private TextView mBtnAction;
    private View mPanel;
    private View mShade;

    /**
     * False until the action button is first pressed; no path sets it back to false while the
     * panel is open.
     */
    private boolean mEditMode;
    /**
     * Set by the first animated dismiss, so any later call skips the animation and closes at once.
     */
    private boolean mClosing;
    private OnHeaderEditListener mListener;

    public static HeaderEditPanelDialog newInstance(List<CategoryBean> categories, Set<Integer> hiddenIds) {
        HeaderEditPanelDialog dialog = new HeaderEditPanelDialog();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORIES_JSON, JSON.toJSONString(categories));
        // A null hidden set is stored as an empty one.
        args.putString(ARG_HIDDEN_JSON, HeaderTabStore.idsToString(hiddenIds == null ? new HashSet<>() : hiddenIds));
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnHeaderEditListener(OnHeaderEditListener listener) {
        mListener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_header_edit;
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
        // Fullscreen, with the activity's system UI flags copied so the bars look the same as
        // underneath. Window dim is zero, so the only backdrop change is the shade view fading in.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getActivity() != null) {
            window.getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP;
        params.y = 0;
        params.dimAmount = 0f;
        window.setAttributes(params);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments both collections stay empty and the panel shows only the home tag.
        if (args != null) {
            List<CategoryBean> categories = JSON.parseArray(args.getString(ARG_CATEGORIES_JSON), CategoryBean.class);
            if (categories != null) {
                mCategories.addAll(categories);
            }
            mHiddenIds.addAll(HeaderTabStore.idsFromString(args.getString(ARG_HIDDEN_JSON)));
        }

        mTagContainer = findViewById(R.id.fl_tags);
        mScrollTags = findViewById(R.id.scroll_tags);
        mBtnAction = findViewById(R.id.btn_edit_action);
        mPanel = findViewById(R.id.header_panel_content);
        mShade = findViewById(R.id.header_panel_shade);

        mShade.setOnClickListener(v -> dismiss());

        // Posted so the panel is already laid out and getHeight() is real. The panel starts one
        // full height above its place and slides to 0 over 300 ms while the shade fades in.
        mPanel.post(() -> {
            if (mPanel == null || !isAdded()) {
                return;
            }
            mPanel.setTranslationY(-mPanel.getHeight());
            mShade.setAlpha(0f);
            mPanel.animate().translationY(0f).setDuration(300).start();
            mShade.animate().alpha(1f).setDuration(300).start();
        });

        findViewById(R.id.btn_collapse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mBtnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canClick()) {
                    return;
                }
                // The second press saves again, though each toggle was already saved, and reports
                // the final set before closing.
                if (mEditMode) {
                    HeaderTabStore.saveHiddenIds(mHiddenIds);
                    if (mListener != null) {
                        mListener.onHeaderEditFinish(mHiddenIds);
                    }
                    dismiss();
                } else {
                    mEditMode = true;
                    renderAction();
                    renderTags();
                }
            }
        });

        renderAction();
        renderTags();

        // Cap the tag list height at half of the screen.
        mScrollTags.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || mTagContainer == null) {
                    return;
                }
                // For a 2400px-tall screen the cap is 1200px. The scroll view gets a fixed height
                // only when the tag container is taller than the cap; otherwise it keeps its
                // layout height. This check runs once after the first layout, not after later
                // renderTags calls.
                int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.5f);
                if (mTagContainer.getHeight() > maxHeight) {
                    ViewGroup.LayoutParams lp = mScrollTags.getLayoutParams();
                    lp.height = maxHeight;
                    mScrollTags.setLayoutParams(lp);
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // Falls back to the base dismiss when already closing, before the views are bound, or when
        // detached. Otherwise it slides the panel up by its height and fades the shade, and the
        // real close happens in the end action.
        if (mClosing || mPanel == null || !isAdded()) {
            super.dismiss();
            return;
        }
        mClosing = true;
        mShade.animate().alpha(0f).setDuration(300).start();
        mPanel.animate().translationY(-mPanel.getHeight()).setDuration(300).withEndAction(() -> super.dismiss()).start();
    }

    private void renderAction() {
        if (mBtnAction == null) {
            return;
        }
        if (mEditMode) {
            mBtnAction.setText(R.string.header_edit_done);
            mBtnAction.setBackgroundResource(R.drawable.bg_edit_done_pill);
            mBtnAction.setTextColor(Color.rgb(0x44, 0x44, 0x44));
        } else {
            mBtnAction.setText(R.string.header_edit_action);
            mBtnAction.setBackgroundResource(R.drawable.bg_edit_action_pill);
            mBtnAction.setTextColor(Color.rgb(0x44, 0x44, 0x44));
        }
    }

    private void renderTags() {
        if (mTagContainer == null) {
            return;
        }
        // Every tag view is rebuilt from scratch, so bindTag always sees the current mode and
        // hidden set.
        mTagContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mContext);

        View homeView = inflater.inflate(R.layout.item_edit_tag, mTagContainer, false);
        // The home tag is always drawn visible and not editable, so it never gets a badge; in edit
        // mode its click does nothing.
        bindTag(homeView, getString(R.string.header_home_tab), true, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canClick()) {
                    return;
                }
                if (!mEditMode) {
                    if (mListener != null) {
                        mListener.onHeaderCategoryClick(HOME_TAB_ID);
                    }
                    dismiss();
                }
            }
        });
        mTagContainer.addView(homeView);

        for (CategoryBean cb : mCategories) {
            View v = inflater.inflate(R.layout.item_edit_tag, mTagContainer, false);
            // Hidden categories stay in the list, drawn in the removed style, so they can be
            // restored.
            boolean visible = !mHiddenIds.contains(cb.getId());
            bindTag(v, cb.getName(), visible, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!canClick()) {
                        return;
                    }
                    handleCategoryClick(cb.getId());
                }
            });
            mTagContainer.addView(v);
        }
    }

    private void handleCategoryClick(int id) {
        // Edit mode toggles the tag. Browse mode opens a visible category, but restores a hidden
        // one and keeps the panel open.
        boolean visible = !mHiddenIds.contains(id);
        if (mEditMode) {
            if (visible) {
                // At least one category must stay visible. With categories 3 and 7 where 7 is
                // already hidden, tapping 3 counts 1 visible, shows the toast and changes nothing.
                if (visibleCount() <= 1) {
                    Toast.makeText(mContext, R.string.header_edit_keep_one, Toast.LENGTH_SHORT).show();
                    return;
                }
                mHiddenIds.add(id);
            } else {
                mHiddenIds.remove(id);
            }
            HeaderTabStore.saveHiddenIds(mHiddenIds);
            if (mListener != null) {
                mListener.onHeaderTagsChanged(mHiddenIds);
            }
            renderTags();
        } else {
            if (visible) {
                if (mListener != null) {
                    mListener.onHeaderCategoryClick(id);
                }
                dismiss();
            } else {
                mHiddenIds.remove(id);
                HeaderTabStore.saveHiddenIds(mHiddenIds);
                if (mListener != null) {
                    mListener.onHeaderTagsChanged(mHiddenIds);
                }
                renderTags();
            }
        }
    }

    /**
     * Counts only entries of mCategories, so the home tag is left out and hidden ids with no
     * matching category are ignored.
     */
    private int visibleCount() {
        int count = 0;
        for (CategoryBean cb : mCategories) {
            if (!mHiddenIds.contains(cb.getId())) {
                count++;
            }
        }
        return count;
    }

    private void bindTag(View view, String text, boolean visible, boolean editable, View.OnClickListener clickListener) {
        TextView tvTag = view.findViewById(R.id.tv_tag);
        TextView tvBadge = view.findViewById(R.id.tv_badge);
        tvTag.setText(text);

        tvTag.setOnClickListener(clickListener);

        if (visible) {
            tvTag.setBackgroundResource(R.drawable.bg_edit_tag_removable);
            tvTag.setTextColor(Color.rgb(0x48, 0x3A, 0x2D));
        } else {
            tvTag.setBackgroundResource(R.drawable.bg_edit_tag_removed);
            tvTag.setTextColor(getResources().getColor(R.color.color_999999));
        }

        // Only editable tags in edit mode get a badge: "-" on visible tags to hide them, "+" on
        // hidden tags to restore them.
        if (mEditMode && editable) {
            tvBadge.setVisibility(View.VISIBLE);
            if (visible) {
                tvBadge.setText("-");
                tvBadge.setBackgroundResource(R.drawable.bg_edit_badge_minus);
                tvBadge.setTextColor(Color.WHITE);
            } else {
                tvBadge.setText("+");
                tvBadge.setBackgroundResource(R.drawable.bg_edit_badge_plus);
                tvBadge.setTextColor(Color.rgb(0x48, 0x3A, 0x2D));
            }
        } else {
            tvBadge.setVisibility(View.GONE);
        }
    }
}
