/*
 * Shows the signed-in user's watch history as a four-column grid inside SettingsActivity, with an
 * edit mode for deleting entries in bulk. Each resume, and each time the tab is shown again while
 * resumed, refresh() sizes the cells to the visible area and then fetches the list; a signed-out
 * user gets the empty state with no request. The fragment and its inner HistoryAdapter share
 * mEditMode, mSelectedPositions and mItemHeight, which are read on every bind, so each change to
 * them is followed by a notify call. A deletion is confirmed in a dialog, sent to the server as
 * comma-joined ids, and applied to the local list only after the server reports success.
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

/**
 * 观看历史列表Fragment
 * <p>
 * 布局结构：
 * - 顶部：编辑工具栏（列表为空时隐藏），支持进入编辑模式批量删除
 * - 中间：4列网格列表，按每屏行数动态计算 item 高度
 */
public class HistoryFragment extends Fragment {

    /**
     * Page size for the history request; loadData() only ever asks for page 1, so no further pages
     * are fetched by this class.
     */
    private static final int PAGE_LIMIT = 20;

    // 控件
    private LinearLayout mToolbar;      // ll_toolbar（编辑模式切换栏）
    /**
     * Edit is visible outside edit mode, while Delete, Select all and Done are visible only inside
     * it; enterEditMode() and exitEditMode() switch all four together.
     */
    private TextView mBtnEdit;          // "编辑"按钮
    private TextView mBtnDelete;        // "删除"按钮
    private TextView mBtnSelectAll;     // "全选"按钮
    private TextView mBtnDone;          // "完成"按钮
    /**
     * The empty view and the grid are never visible together; updateEmptyState() flips them along
     * with the toolbar.
     */
    private LinearLayout mEmptyView;
    private RecyclerView mRecyclerView;

    // 适配器
    private HistoryAdapter mAdapter;

    // 动态计算的 item 高度
    private int mItemHeight = 0;

    // 编辑模式状态
    private boolean mEditMode = false;
    /**
     * Holds adapter positions. It is cleared when entering or leaving edit mode, when a new list
     * is set and after a successful delete.
     */
    private Set<Integer> mSelectedPositions = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is not attached to the container here because the fragment manager attaches it
        // itself.
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbar = view.findViewById(R.id.ll_toolbar);
        mBtnEdit = view.findViewById(R.id.btn_edit);
        mBtnDelete = view.findViewById(R.id.btn_delete);
        mBtnSelectAll = view.findViewById(R.id.btn_select_all);
        mBtnDone = view.findViewById(R.id.btn_done);
        mEmptyView = view.findViewById(R.id.ll_empty);
        mRecyclerView = view.findViewById(R.id.rv_history);

        // refresh() reads the same dimension when sizing rows, so the vertical gaps the decoration
        // adds match what the height calculation subtracts.
        final int spacing = getResources().getDimensionPixelSize(R.dimen.grid_spacing);

        // The span count of 4 must match the count given to the decoration, which derives each
        // cell's column from its adapter position.
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 4);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(4, spacing));
        // 禁用 RecyclerView 默认动画
        mRecyclerView.setItemAnimator(null);

        mAdapter = new HistoryAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // "编辑"按钮：进入编辑模式
        mBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterEditMode();
            }
        });

        // "删除"按钮：批量删除
        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });

        // "全选"按钮：切换全选/取消全选
        mBtnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The set only ever holds positions from 0 to count-1, so equal sizes mean every
                // cell is selected; with 5 items and 3 selected, the loop adds 0 to 4 and the set
                // ignores the duplicates.
                if (mSelectedPositions.size() == mAdapter.getItemCount()) {
                    // 当前全部选中 → 取消全选
                    mSelectedPositions.clear();
                } else {
                    // 当前非全部选中 → 全选
                    for (int i = 0; i < mAdapter.getItemCount(); i++) {
                        mSelectedPositions.add(i);
                    }
                }
                updateSelectAllText();
                // A full rebind is needed because every visible check icon may change.
                mAdapter.notifyDataSetChanged();
            }
        });

        // "完成"按钮：退出编辑模式
        mBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitEditMode();
            }
        });

        // 通知 SettingsActivity 显示并绑定列表 toolbar
        ((SettingsActivity) requireActivity()).showListToolbar(HistoryFragment.class, mToolbar);
    }

    /**
     * 返回当前 Fragment 的 toolbar View。
     */
    public View getTopToolbar() {
        // Null until onViewCreated() has run.
        return mToolbar;
    }

    @Override
    public void onDestroyView() {
        // 解除 Activity 对 toolbar 的绑定
        ((SettingsActivity) requireActivity()).clearListToolbar(mToolbar);
        // The cast means this fragment can only be hosted by SettingsActivity, and
        // requireActivity() throws if no activity is attached.
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // History is reloaded each time the fragment comes back to the foreground.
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
        if (!CommonAppConfig.getInstance().isLogin()) {
            // Signed out: the list is cleared without a network request, and setData() also clears
            // any selection.
            mAdapter.setData(new ArrayList<VideoHistoryItemBean>());
            updateEmptyState();
        } else {
            // 先按每屏行数动态计算 item 高度，再加载数据
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // This runs in a posted Runnable, after the pending layout pass, when the
                    // RecyclerView normally has its real height.
                    int availableHeight = mRecyclerView.getHeight();
                    int spacing = getResources().getDimensionPixelSize(R.dimen.grid_spacing);
                    int visibleRows = getResources().getInteger(R.integer.category_rows_per_screen);
                    if (visibleRows <= 0) {
                        // A non-positive resource value falls back to 3 rows, which also keeps the
                        // division below from dividing by zero.
                        visibleRows = 3;
                    }
                    int totalSpacing = spacing * (visibleRows - 1);
                    if (availableHeight > 0) {
                        // For example, a height of 1000px, spacing of 10px and 3 rows give a total
                        // spacing of 20 and cells (1000 - 20) / 3 = 326px tall.
                        mItemHeight = (availableHeight - totalSpacing) / visibleRows;
                    } else {
                        // 首次布局可能尚未完成，回退使用屏幕高度计算
                        int screenHeight = getResources().getDisplayMetrics().heightPixels;
                        mItemHeight = (screenHeight - totalSpacing) / visibleRows;
                    }
                    // Data is loaded only after mItemHeight is set, so the first bind already uses
                    // the computed height.
                    loadData();
                }
            });
        }
    }

    // ==================== 编辑模式逻辑 ====================

    private void enterEditMode() {
        mEditMode = true;
        // Selection starts empty, and the full rebind below swaps every cell's click listener to
        // selection toggling and shows the check icons.
        mSelectedPositions.clear();
        mBtnEdit.setVisibility(View.GONE);
        mBtnDelete.setVisibility(View.VISIBLE);
        mBtnSelectAll.setVisibility(View.VISIBLE);
        mBtnDone.setVisibility(View.VISIBLE);
        updateSelectAllText();
        mAdapter.notifyDataSetChanged();
    }

    private void exitEditMode() {
        mEditMode = false;
        mSelectedPositions.clear();
        mBtnEdit.setVisibility(View.VISIBLE);
        mBtnDelete.setVisibility(View.GONE);
        mBtnSelectAll.setVisibility(View.GONE);
        mBtnDone.setVisibility(View.GONE);
        // The text is set directly because the selection was just cleared.
        mBtnSelectAll.setText("全选");
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 根据当前选中数量更新"全选"/"取消全选"按钮文字
     */
    private void updateSelectAllText() {
        // The null check matters only before the adapter has been created.
        if (mAdapter != null && mSelectedPositions.size() == mAdapter.getItemCount()) {
            mBtnSelectAll.setText("取消全选");
        } else {
            mBtnSelectAll.setText("全选");
        }
    }

    private void deleteSelected() {
        // An empty selection shows a hint and opens no dialog.
        if (mSelectedPositions.isEmpty()) {
            Toast.makeText(requireContext(), "请先选择要删除的内容", Toast.LENGTH_SHORT).show();
            return;
        }

        // Deleting everything only changes the dialog wording; the request still sends each
        // selected id.
        final boolean isDeleteAll = (mSelectedPositions.size() == mAdapter.getItemCount());

        DeleteConfirmDialogFragment dialog = DeleteConfirmDialogFragment.newInstance(
                isDeleteAll ? "全部清空后将无法恢复，\n确认清空吗？" : "删除后将无法恢复，\n确认删除吗？",
                isDeleteAll ? "仍要清空" : "仍要删除"
        );
        dialog.setOnConfirmListener(new DeleteConfirmDialogFragment.OnConfirmListener() {
            @Override
            public void onConfirmDelete() {
                // 按位置排序后收集对应的 collectId，用逗号拼接
                List<Integer> sortedPositions = new ArrayList<>(mSelectedPositions);
                // Sorting sends the ids in list order; a selection of {3, 0} with id 101 at
                // position 0 and 204 at position 3 gives "101,204".
                Collections.sort(sortedPositions);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < sortedPositions.size(); i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    VideoHistoryItemBean item = mAdapter.getItem(sortedPositions.get(i));
                    if (item != null) {
                        sb.append(item.getCollectId());
                    }
                }
                String collectIds = sb.toString();
                // When no id was collected, the dialog closes without a request.
                if (collectIds.isEmpty()) {
                    return;
                }

                CommonHttpUtil.deleteVideoHistory(collectIds, new ApiCallback() {
                    @Override
                    public void onSuccess(int code, String msg, String info) {
                        // The response can arrive after the fragment has been detached, where
                        // requireContext() would throw, so late callbacks are dropped.
                        if (!isAdded()) {
                            return;
                        }
                        // 服务器删除成功，再移除本地数据: the entries whose ids were sent, since the
                        // selection may have changed while the request was in flight. Walking
                        // from the end keeps the lower positions valid.
                        List<String> sentIds = Arrays.asList(collectIds.split(","));
                        for (int pos = mAdapter.getItemCount() - 1; pos >= 0; pos--) {
                            // Ids are compared in string form so they match the split text
                            // whatever numeric type getCollectId() returns; getItem() cannot
                            // return null here because pos stays in range.
                            if (sentIds.contains(String.valueOf(mAdapter.getItem(pos).getCollectId()))) {
                                mAdapter.removeItem(pos);
                            }
                        }
                        // Removals shifted the remaining positions, so the old selection no longer
                        // points at the right items; edit mode itself stays on until Done is
                        // pressed.
                        mSelectedPositions.clear();
                        updateSelectAllText();
                        mAdapter.notifyDataSetChanged();
                        // Deleting every entry hides the grid and the toolbar.
                        updateEmptyState();
                    }

                    @Override
                    public void onError() {
                        if (!isAdded()) {
                            return;
                        }
                        // On failure the local list and the selection are left unchanged, so the
                        // user can retry.
                        Toast.makeText(requireContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // The child fragment manager ties the dialog to this fragment's lifecycle.
        dialog.show(getChildFragmentManager(), "delete_confirm");
    }

    private void updateEmptyState() {
        boolean empty = (mAdapter == null || mAdapter.getItemCount() == 0);
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        // toolbar 跟随 empty 状态：空时隐藏，非空时显示
        mToolbar.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    // ==================== 数据加载 ====================

    private void loadData() {
        // Only page 1 is requested, with PAGE_LIMIT entries.
        CommonHttpUtil.getVideoHistory(1, PAGE_LIMIT, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (!isAdded()) {
                    return;
                }
                // fastjson maps the info string onto the list bean.
                VideoHistoryListBean bean = JSON.parseObject(info, VideoHistoryListBean.class);
                // A missing bean or missing data falls back to an empty list.
                if (bean != null && bean.getData() != null) {
                    List<VideoHistoryItemBean> list = bean.getData();
                    // Both branches go through setData(), which copies the entries into the
                    // adapter's own list and clears the selection.
                    if (list.isEmpty()) {
                        mAdapter.setData(new ArrayList<VideoHistoryItemBean>());
                    } else {
                        mAdapter.setData(list);
                    }
                    updateEmptyState();
                } else {
                    mAdapter.setData(new ArrayList<VideoHistoryItemBean>());
                    updateEmptyState();
                }
            }

            @Override
            public void onError() {
                if (!isAdded()) {
                    return;
                }
                // A failed request shows the same empty state as an account with no history.
                mAdapter.setData(new ArrayList<VideoHistoryItemBean>());
                updateEmptyState();
            }
        });
    }

    // ==================== 辅助方法 ====================

    /**
     * 拼接相对路径封面为完整 URL
     */
    private String buildCoverUrl(String cover) {
        // An empty result makes onBindViewHolder() show the placeholder drawable.
        if (TextUtils.isEmpty(cover)) {
            return "";
        }
        // Absolute URLs are returned unchanged.
        if (cover.startsWith("http://") || cover.startsWith("https://")) {
            return cover;
        }
        String host = CommonAppConfig.HOST;
        if (TextUtils.isEmpty(host)) {
            // With no host configured, the relative path is returned as it stands.
            return cover;
        }
        String base = host.endsWith("/") ? host : host + "/";
        String path = cover.startsWith("/") ? cover.substring(1) : cover;
        // Exactly one slash joins the parts: a host ending in "/" and the cover "/img/a.jpg" give
        // the host followed by "img/a.jpg".
        return base + path;
    }

    /**
     * 处理卡片点击：跳转到视频播放页
     */
    private void handleItemClick(VideoHistoryItemBean item) {
        // The item is the one captured when the cell was bound.
        VideoPlayLauncher.openHistory(this, item);
    }

    /**
     * 为目标 View 应用上部圆角裁切（下部保持直角），圆角值 8dp。
     */
    private void applyTopRoundedClip(View container) {
        container.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Rounds to the nearest pixel. At a density of 2.75, 8dp is 22 + 0.5, which
                // truncates to 22px.
                int radius = (int) (8 * view.getResources().getDisplayMetrics().density + 0.5f);
                int w = view.getWidth();
                int h = view.getHeight();
                // 裁切区域向下多延伸一个 radius，使底部圆角落在视野外，仅保留上部圆角
                outline.setRoundRect(0, 0, w, h + radius, radius);
            }
        });
        // Without clipping to the outline, the rounded shape would not cut the children's drawing.
        container.setClipToOutline(true);
    }

    // ==================== 内部类 ====================

    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

        /**
         * The adapter owns this list; setData() copies the entries into it rather than keeping the
         * caller's list.
         */
        private List<VideoHistoryItemBean> mItems = new ArrayList<>();

        void setData(List<VideoHistoryItemBean> data) {
            // A null argument leaves the list empty.
            mItems.clear();
            if (data != null) {
                mItems.addAll(data);
            }
            // Selected positions belong to the old list, so a new list starts unselected.
            mSelectedPositions.clear();
            updateSelectAllText();
            notifyDataSetChanged();
        }

        VideoHistoryItemBean getItem(int position) {
            // Out-of-range positions return null, which the delete loop checks for.
            if (position < 0 || position >= mItems.size()) {
                return null;
            }
            return mItems.get(position);
        }

        void removeItem(int position) {
            // Out-of-range positions are ignored, and nothing is notified here; callers notify
            // once after all their removals.
            if (position >= 0 && position < mItems.size()) {
                mItems.remove(position);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 使用 item_recent_watch 布局
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recent_watch, parent, false);
            ViewHolder holder = new ViewHolder(view);

            // 为 FrameLayout 添加右下角选中标记 ImageView（仅编辑模式可见）
            FrameLayout thumbContainer = (FrameLayout) holder.thumbnail.getParent();
            ImageView checkView = new ImageView(parent.getContext());
            // These sizes truncate instead of rounding: at a density of 2.75, 15dp is 41.25, so
            // the icon is 41px.
            int checkSize = (int) (15 * parent.getContext().getResources().getDisplayMetrics().density); // 15dp
            int checkMargin = (int) (5 * parent.getContext().getResources().getDisplayMetrics().density); // 5dp
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(checkSize, checkSize);
            lp.gravity = Gravity.BOTTOM | Gravity.END;
            lp.rightMargin = checkMargin;
            lp.bottomMargin = checkMargin;
            checkView.setLayoutParams(lp);
            checkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            checkView.setVisibility(View.GONE);
            thumbContainer.addView(checkView);
            holder.checkView = checkView;

            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // 动态设置 item 高度，确保一屏只显示指定行数的完整内容
            if (mItemHeight > 0) {
                // The height is applied only once it has been computed; until then the layout's
                // own height stays. Recycled holders get it again on every bind.
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                lp.height = mItemHeight;
                holder.itemView.setLayoutParams(lp);
            }

            // Positions handed in by RecyclerView are in range, so the list is read directly.
            final VideoHistoryItemBean item = mItems.get(position);

            // 缩略图：相对路径拼接 HOST
            String coverUrl = buildCoverUrl(item.getCollectCover());
            if (TextUtils.isEmpty(coverUrl)) {
                // An empty URL shows the placeholder, and a failed load shows the same drawable.
                holder.thumbnail.setImageResource(R.drawable.demo1);
            } else {
                ImgLoader.displayWithError(holder.itemView.getContext(), coverUrl,
                        holder.thumbnail, R.drawable.demo1);
            }

            // 标题
            holder.title.setText(item.getCollectName() != null ? item.getCollectName() : "");

            // VIP 标记（依赖 vip_video 模块开关）
            boolean showLeftBadge = item.isVip()
                    && !ReviewModeManager.getInstance().getHiddenModules().contains("vip_video");
            // The VIP badge also stays hidden when the hidden-module list contains vip_video.
            holder.badgeLeft.setVisibility(showLeftBadge ? View.VISIBLE : View.GONE);

            // 集数角标：使用 item_recent_watch 的 tv_badge_right
            holder.badgeRight.setText(item.getVideoCount() + "集");
            // Visibility and style are set on every bind because holders are recycled.
            holder.badgeRight.setVisibility(View.VISIBLE);
            holder.badgeRight.setBackgroundResource(R.drawable.bg_badge_episode);
            holder.badgeRight.setTextColor(0xFF333333);

            // 编辑模式：右下角显示空心/实心圆圈图标
            if (mEditMode) {
                holder.checkView.setVisibility(View.VISIBLE);
                // The icon reflects the position this cell was bound at.
                if (mSelectedPositions.contains(position)) {
                    holder.checkView.setImageResource(R.drawable.ic_check_circle_checked);
                } else {
                    holder.checkView.setImageResource(R.drawable.ic_check_circle_empty);
                }

                // 编辑模式下点击切换选中状态
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time because the bound position can be out
                        // of date. NO_POSITION means the cell currently has no adapter position,
                        // and the click is then ignored.
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) {
                            return;
                        }
                        if (mSelectedPositions.contains(pos)) {
                            mSelectedPositions.remove(pos);
                        } else {
                            mSelectedPositions.add(pos);
                        }
                        updateSelectAllText();
                        // Only this cell is rebound. The select-all text is updated because the
                        // selected count may now equal the item count.
                        notifyItemChanged(pos);
                    }
                });
            } else {
                holder.checkView.setVisibility(View.GONE);
                // The listener is replaced on every bind so that a recycled holder does not keep
                // the click behaviour of the other mode.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleItemClick(item);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            TextView title;
            // VIP 标记（item_recent_watch 自带）
            ImageView badgeLeft;
            // 集数角标（item_recent_watch 的 tv_badge_right）
            TextView badgeRight;
            // 右下角：编辑模式选中标记
            ImageView checkView;

            ViewHolder(View view) {
                super(view);
                // 缩略图容器做上部圆角裁切
                applyTopRoundedClip(view.findViewById(R.id.fl_thumb_container));
                // The clip is set once per holder, in the constructor, because the container view
                // is reused for every item the holder shows.
                thumbnail = view.findViewById(R.id.iv_thumbnail);
                title = view.findViewById(R.id.tv_title);
                badgeLeft = view.findViewById(R.id.iv_vip_badge);
                badgeRight = view.findViewById(R.id.tv_badge_right);
            }
        }
    }

    /**
     * GridLayoutManager item 间距装饰：
     * 每个 item 左右各占 spacing/spanCount，保证等分等宽；上方占 spacing（第一行除外）。
     */
    private static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int spanCount;
        private final int spacing;

        GridSpacingItemDecoration(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // With spanCount 4 and a spacing of 12, the left/right offsets for columns 0 to 3 are
            // 0/9, 3/6, 6/3 and 9/0, so each cell gives up 9px and all columns are equally wide.
            int column = position % spanCount;
            outRect.left = spacing * column / spanCount;
            outRect.right = spacing * (spanCount - 1 - column) / spanCount;
            // 上方间距：非第一行才需要
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
