/*
 * Shows the logged-in user's favorite videos in a four-column grid and lets them select and delete
 * entries in an edit mode. Each resume or un-hide first sizes the cells from the RecyclerView
 * height so a set number of rows fills the view, then fetches one page of favorites. The fragment,
 * the adapter and the click listeners all read and write one set of selected adapter positions,
 * and every change to the item list clears it. Deletion goes through a confirm dialog and sends
 * the selected collect ids as one comma-separated string. The toolbar is handed to the host on
 * view creation and taken back on view destruction, so the host must be a SettingsActivity or the
 * casts throw.
 */
package com.obrilia.app.fragment;

import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.obrilia.app.R;
import com.obrilia.app.activity.SettingsActivity;
import com.obrilia.app.dialog.DeleteConfirmDialogFragment;
import com.obrilia.app.util.VideoPlayLauncher;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.ReviewModeManager;
import com.pelbelia.common.bean.VideoHistoryItemBean;
import com.pelbelia.common.bean.VideoHistoryListBean;
import com.pelbelia.common.glide.ImgLoader;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavoriteFragment extends Fragment {

    /**
     * loadData asks only for page 1 with this limit; nothing here requests later pages.
     */
    private static final int PAGE_LIMIT = 20;

    private RecyclerView      mRecyclerView;
    private LinearLayout      mEmptyView;
    private FavoriteAdapter   mAdapter;
    private LinearLayout      mToolbar;
    private TextView          mBtnEdit;
    private TextView          mBtnDelete;
    private TextView          mBtnDone;
    private TextView          mBtnSelectAll;

    /** 网格实际单元格高度（px），由 RecyclerView 高度计算得来 */
    private int mItemHeight = 0;

    /** 编辑模式标志 */
    private boolean mEditMode = false;

    /** 已选中项的 position（在 mItems 中的索引） */
    private Set<Integer> mSelectedPositions = new HashSet<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_favorite, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolbar      = view.findViewById(R.id.ll_toolbar);
        mBtnEdit      = view.findViewById(R.id.btn_edit);
        mBtnDelete    = view.findViewById(R.id.btn_delete);
        mBtnSelectAll = view.findViewById(R.id.btn_select_all);
        mBtnDone      = view.findViewById(R.id.btn_done);
        mEmptyView    = view.findViewById(R.id.ll_empty);
        mRecyclerView = view.findViewById(R.id.rv_favorite);

        // refresh reads the same dimension again; both must agree so the cell height math matches
        // the gaps the decoration adds.
        final int spacing     = getResources().getDimensionPixelSize(R.dimen.grid_spacing);
        final int spanCount   = 4;

        mRecyclerView.setLayoutManager(new GridLayoutManager(requireContext(), spanCount));
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing));
        // With no animator, the notifyItemChanged calls that toggle a selection redraw the row at
        // once, with no change animation.
        mRecyclerView.setItemAnimator(null);

        mAdapter = new FavoriteAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // 编辑按钮
        mBtnEdit.setOnClickListener(v -> enterEditMode());

        // 删除按钮
        mBtnDelete.setOnClickListener(v -> deleteSelected());

        // 全选按钮
        mBtnSelectAll.setOnClickListener(v -> {
            // If every item is already selected, this clears the selection; otherwise it adds
            // every index from 0 to count-1. For example, 4 items with 2 selected end with 4
            // selected, and the button reads "取消全选".
            if (mSelectedPositions.size() == mAdapter.getItemCount()) {
                mSelectedPositions.clear();
            } else {
                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    mSelectedPositions.add(i);
                }
            }
            updateSelectAllText();
            mAdapter.notifyDataSetChanged();
        });

        // 完成按钮
        mBtnDone.setOnClickListener(v -> exitEditMode());

        // 将 toolbar 交给 SettingsActivity 显示
        ((SettingsActivity) requireActivity()).showListToolbar(FavoriteFragment.class, mToolbar);
    }

    /**
     * Returns null until onViewCreated has run.
     */
    public View getTopToolbar() {
        return mToolbar;
    }

    /**
     * Takes the toolbar back from the host before the view is torn down, undoing the hand-over in
     * onViewCreated.
     */
    @Override
    public void onDestroyView() {
        ((SettingsActivity) requireActivity()).clearListToolbar(mToolbar);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so a login state that changed elsewhere shows up when the user
        // returns.
        refresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // SettingsActivity switches tabs with show/hide, which does not resume this fragment, so
        // a login or logout on another tab is picked up here.
        if (!hidden && isResumed()) {
            refresh();
        }
    }

    private void refresh() {
        VideoPlayLauncher.resetOpening();
        // A logged-out user gets an empty list and the empty view, and no request is sent.
        if (!CommonAppConfig.getInstance().isLogin()) {
            mAdapter.setData(new ArrayList<>());
            updateEmptyState();
        } else {
            // Posting defers the size math until the RecyclerView has been laid out, so getHeight
            // can return its real height.
            mRecyclerView.post(() -> {
                int totalHeight = mRecyclerView.getHeight();
                int spacing = getResources().getDimensionPixelSize(R.dimen.grid_spacing);
                int rowsPerPage = getResources().getInteger(R.integer.category_rows_per_screen);
                // A non-positive row count in resources falls back to 3 rows, which also keeps the
                // division below away from zero.
                if (rowsPerPage <= 0) {
                    rowsPerPage = 3;
                }
                // Only the gaps between rows are subtracted, matching the decoration, which puts
                // top spacing on every row but the first. For example, height 1000, spacing 10 and
                // 3 rows give 20 of spacing and cells of (1000-20)/3 = 326 px after integer
                // division.
                int spacingTotal = spacing * (rowsPerPage - 1);
                if (totalHeight > 0) {
                    mItemHeight = (totalHeight - spacingTotal) / rowsPerPage;
                } else {
                    // A height of 0 means no layout has happened yet, so the screen height stands
                    // in for it.
                    int screenHeight = getResources().getDisplayMetrics().heightPixels;
                    mItemHeight = (screenHeight - spacingTotal) / rowsPerPage;
                }
                loadData();
            });
        }
    }

    // ── 编辑模式 ───────────────────────────────────────────────────────────

    private void enterEditMode() {
        // Clears any earlier selection, swaps the toolbar buttons and rebinds every row, so check
        // overlays appear and row clicks toggle selection.
        mEditMode = true;
        mSelectedPositions.clear();
        mBtnEdit.setVisibility(View.GONE);
        mBtnDelete.setVisibility(View.VISIBLE);
        mBtnSelectAll.setVisibility(View.VISIBLE);
        mBtnDone.setVisibility(View.VISIBLE);
        updateSelectAllText();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rebinding every row hides the overlays and puts back the click handlers that open the video.
     */
    private void exitEditMode() {
        mEditMode = false;
        mSelectedPositions.clear();
        mBtnEdit.setVisibility(View.VISIBLE);
        mBtnDelete.setVisibility(View.GONE);
        mBtnSelectAll.setVisibility(View.GONE);
        mBtnDone.setVisibility(View.GONE);
        // 重置按钮文本
        mBtnSelectAll.setText("全选");
        mAdapter.notifyDataSetChanged();
    }

    private void updateSelectAllText() {
        if (mAdapter != null && mSelectedPositions.size() == mAdapter.getItemCount()) {
            mBtnSelectAll.setText("取消全选");
        } else {
            mBtnSelectAll.setText("全选");
        }
    }

    private void deleteSelected() {
        // An empty selection only shows a toast and opens no dialog.
        if (mSelectedPositions.isEmpty()) {
            Toast.makeText(requireContext(), "请先选择要删除的内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // When the selection covers the whole list, the "clear all" wording is used instead of the
        // delete wording.
        boolean isAll = mSelectedPositions.size() == mAdapter.getItemCount();
        String message = isAll
                ? "全部清空后将无法恢复，\n确认清空吗？"
                : "删除后将无法恢复，\n确认删除吗？";
        String confirmText = isAll ? "仍要清空" : "仍要删除";

        DeleteConfirmDialogFragment dialog = DeleteConfirmDialogFragment.newInstance(
                message, confirmText);
        dialog.setOnConfirmListener(() -> {
            // 收集选中的 collectIds（逗号分隔）
            List<Integer> sortedPositions = new ArrayList<>(mSelectedPositions);
            Collections.sort(sortedPositions);
            StringBuilder collectIds = new StringBuilder();
            for (int i = 0; i < sortedPositions.size(); i++) {
                if (i > 0) collectIds.append(",");
                VideoHistoryItemBean item = mAdapter.getItem(sortedPositions.get(i));
                if (item != null) {
                    collectIds.append(item.getCollectId());
                }
            }
            String ids = collectIds.toString();
            // No request is sent when no ids were collected.
            if (ids.isEmpty()) return;

            // 调用 API 删除收藏
            CommonHttpUtil.deleteVideoFavorite(ids, new ApiCallback() {
                @Override
                public void onSuccess(int code, String msg, String response) {
                    // The response can arrive after the fragment has been detached, when
                    // requireContext and view updates would fail.
                    if (!isAdded()) return;
                    // Removes the entries whose ids were sent, since the selection may have
                    // changed meanwhile; from the end, so lower indices keep their items.
                    List<String> sentIds = Arrays.asList(ids.split(","));
                    for (int pos = mAdapter.getItemCount() - 1; pos >= 0; pos--) {
                        // getItem cannot return null here because pos is always in range. Ids are
                        // matched as strings: sent "12,40" removes every item whose collectId
                        // prints as 12 or 40.
                        if (sentIds.contains(String.valueOf(mAdapter.getItem(pos).getCollectId()))) {
                            mAdapter.removeItem(pos);
                        }
                    }
                    // Positions have shifted after the removals, so the old selection no longer
                    // points at the right rows.
                    mSelectedPositions.clear();
                    updateSelectAllText();
                    mAdapter.notifyDataSetChanged();
                    updateEmptyState();
                }

                @Override
                public void onError() {
                    if (!isAdded()) return;
                    Toast.makeText(requireContext(), "删除失败", Toast.LENGTH_SHORT).show();
                }
            });
        });
        // The child fragment manager ties the dialog to this fragment, not to the activity.
        dialog.show(getChildFragmentManager(), "delete_confirm");
    }

    private void updateEmptyState() {
        // The toolbar is hidden along with the list, so edit mode cannot be started on an empty
        // list.
        boolean isEmpty = mAdapter == null || mAdapter.getItemCount() == 0;
        mEmptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        mRecyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        mToolbar.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Every outcome, whether success, null bean, null data or error, ends with setData and
     * updateEmptyState, so the empty view always matches the adapter.
     */
    private void loadData() {
        CommonHttpUtil.getVideoFavorite(1, PAGE_LIMIT, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String response) {
                if (!isAdded()) return;
                // A response that is not valid JSON for the bean makes fastjson throw here, not
                // return null.
                VideoHistoryListBean listBean = JSON.parseObject(response, VideoHistoryListBean.class);
                if (listBean != null && listBean.getData() != null) {
                    List<VideoHistoryItemBean> items = listBean.getData();
                    if (items.isEmpty()) {
                        mAdapter.setData(new ArrayList<>());
                    } else {
                        mAdapter.setData(items);
                    }
                    updateEmptyState();
                } else {
                    mAdapter.setData(new ArrayList<>());
                    updateEmptyState();
                }
            }

            @Override
            public void onError() {
                if (!isAdded()) return;
                mAdapter.setData(new ArrayList<>());
                updateEmptyState();
            }
        });
    }

    /**
     * Joins a relative cover path to the host with exactly one slash: host "H" and cover
     * "/img/a.jpg" give "H/img/a.jpg". Absolute http or https URLs pass through unchanged; an
     * empty host returns the cover as is. An empty cover returns "", which makes onBindViewHolder
     * show the placeholder.
     */
    private String buildCoverUrl(String cover) {
        if (TextUtils.isEmpty(cover)) return "";
        if (cover.startsWith("http://") || cover.startsWith("https://")) return cover;
        String host = CommonAppConfig.HOST;
        if (!TextUtils.isEmpty(host)) {
            if (!host.endsWith("/")) host = host + "/";
            if (cover.startsWith("/")) cover = cover.substring(1);
            return host + cover;
        }
        return cover;
    }

    /**
     * Only wired to rows bound outside edit mode.
     */
    private void handleItemClick(VideoHistoryItemBean item) {
        VideoPlayLauncher.openFavorite(this, item);
    }

    /**
     * 只给容器加顶部圆角 clip。
     */
    private void applyTopRoundedClip(View container) {
        // The outline reaches radiusPx past the bottom edge, so only the top corners fall inside
        // the view and get rounded. The radius is 8 dp rounded to nearest: density 2.0 gives 16
        // px.
        container.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int total    = view.getHeight();
                int radiusPx = (int) (8 * view.getResources().getDisplayMetrics().density + 0.5f);
                outline.setRoundRect(0, 0, view.getWidth(), total + radiusPx, radiusPx);
            }
        });
        container.setClipToOutline(true);
    }

    // ── Adapter ────────────────────────────────────────────────────────────

    private class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {

        /**
         * Owned by the adapter; setData copies entries into it, so later changes to the caller's
         * list do not reach it.
         */
        private List<VideoHistoryItemBean> mItems = new ArrayList<>();

        /**
         * A null list leaves the adapter empty.
         */
        void setData(List<VideoHistoryItemBean> data) {
            mItems.clear();
            if (data != null) mItems.addAll(data);
            // Selected positions belong to the old list, so a new list starts unselected.
            mSelectedPositions.clear();
            updateSelectAllText();
            notifyDataSetChanged();
        }

        /**
         * Returns null out of range, which the id loop in deleteSelected checks for.
         */
        VideoHistoryItemBean getItem(int position) {
            if (position >= 0 && position < mItems.size()) {
                return mItems.get(position);
            }
            return null;
        }

        /**
         * Out-of-range positions are ignored. No notify is sent, so callers must notify after
         * removing.
         */
        void removeItem(int position) {
            if (position >= 0 && position < mItems.size()) {
                mItems.remove(position);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recent_watch, parent, false);
            ViewHolder holder = new ViewHolder(v);
            // 在图片区域右下角创建勾选叠加图标
            FrameLayout thumbContainer = (FrameLayout) holder.thumbnail.getParent();
            ImageView overlay = new ImageView(parent.getContext());
            // A 15 dp icon with a 5 dp margin, truncated to whole pixels. It is added once per
            // holder, so recycling never stacks overlays, and it starts hidden until a bind in
            // edit mode shows it.
            int sizePx = (int) (15 * parent.getContext().getResources().getDisplayMetrics().density);
            int marginPx = (int) (5 * parent.getContext().getResources().getDisplayMetrics().density);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sizePx, sizePx);
            lp.gravity = Gravity.BOTTOM | Gravity.END;
            lp.setMargins(0, 0, marginPx, marginPx);
            overlay.setLayoutParams(lp);
            overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
            overlay.setVisibility(View.GONE);
            thumbContainer.addView(overlay);
            holder.checkView = overlay;
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Every row gets the measured cell height so the set number of rows fills the view.
            if (mItemHeight > 0) {
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                lp.height = mItemHeight;
                holder.itemView.setLayoutParams(lp);
            }

            VideoHistoryItemBean item = mItems.get(position);

            String coverUrl = buildCoverUrl(item.getCollectCover());
            if (TextUtils.isEmpty(coverUrl)) {
                // The same placeholder appears for an empty URL and, through displayWithError,
                // when loading fails.
                holder.thumbnail.setImageResource(R.drawable.demo1);
            } else {
                ImgLoader.displayWithError(holder.itemView.getContext(), coverUrl,
                        holder.thumbnail, R.drawable.demo1);
            }

            holder.title.setText(item.getCollectName() != null ? item.getCollectName() : "");

            String episodeText = item.getEpisodeText();
            if (!TextUtils.isEmpty(episodeText)) {
                holder.episode.setText(episodeText);
                holder.episode.setVisibility(View.VISIBLE);
            } else {
                holder.episode.setVisibility(View.GONE);
            }

            // The VIP badge shows only for VIP items, and only when the "vip_video" module is not
            // in the hidden set.
            holder.badgeLeft.setVisibility(
                    (item.isVip() && !ReviewModeManager.getInstance()
                            .getHiddenModules().contains("vip_video"))
                            ? View.VISIBLE : View.GONE);

            // For example, a videoCount of 12 shows "12集".
            holder.badgeRight.setText(item.getVideoCount() + "集");
            holder.badgeRight.setVisibility(View.VISIBLE);
            holder.badgeRight.setBackgroundResource(R.drawable.bg_badge_episode);
            holder.badgeRight.setTextColor(0xFF333333);

            if (mEditMode) {
                holder.checkView.setVisibility(View.VISIBLE);
                if (mSelectedPositions.contains(position)) {
                    holder.checkView.setImageResource(R.drawable.ic_check_circle_checked);
                } else {
                    holder.checkView.setImageResource(R.drawable.ic_check_circle_empty);
                }
                holder.itemView.setOnClickListener(v -> {
                    // Reads the position at click time, because the position captured at bind can
                    // be out of date after other rows change.
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    if (mSelectedPositions.contains(pos)) {
                        // pos is boxed, so Set.remove(Object) removes that value; a Set has no
                        // remove-by-index.
                        mSelectedPositions.remove(pos);
                    } else {
                        mSelectedPositions.add(pos);
                    }
                    updateSelectAllText();
                    // Only the clicked row is rebound to switch its check icon.
                    notifyItemChanged(pos);
                });
            } else {
                holder.checkView.setVisibility(View.GONE);
                // Captures the item bound to this row; a rebind replaces the listener when the row
                // shows another item.
                holder.itemView.setOnClickListener(v -> handleItemClick(item));
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * checkView is not set here; onCreateViewHolder assigns it right after construction.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            TextView title;
            TextView episode;
            ImageView badgeLeft;
            TextView badgeRight;
            ImageView checkView;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                View container = itemView.findViewById(R.id.fl_thumb_container);
                // The rounded clip is set once per holder and is kept when the holder is recycled.
                applyTopRoundedClip(container);
                thumbnail  = itemView.findViewById(R.id.iv_thumbnail);
                title      = itemView.findViewById(R.id.tv_title);
                episode    = itemView.findViewById(R.id.tv_episode);
                badgeLeft  = itemView.findViewById(R.id.iv_vip_badge);
                badgeRight = itemView.findViewById(R.id.tv_badge_right);
            }
        }
    }

    // ── ItemDecoration ─────────────────────────────────────────────────────

    private static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int spanCount;
        private final int spacing;

        GridSpacingItemDecoration(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing   = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Splits the spacing so every cell loses the same width and each gap between
            // neighbours equals spacing. With 4 columns and spacing 12, left/right are 0/9, 3/6,
            // 6/3 and 9/0, and each neighbouring pair sums to 9+3 = 12.
            int column   = position % spanCount;
            outRect.left  = spacing * column / spanCount;
            outRect.right = spacing * (spanCount - 1 - column) / spanCount;
            // The first row gets no top offset, so the list starts flush with the top; the cell
            // height formula in refresh counts on this.
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }

}
