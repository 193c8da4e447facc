/*
 * Shows one category's content in a four-column grid with pull-to-refresh and an empty view. The
 * category ID travels in the arguments set by newInstance and is read in loadData, which picks one
 * of two sources. When ReviewModeManager reports isReviewMode, it fetches article items for
 * ARTICLE_TYPE_APPSTORE; otherwise it fetches RecommendBean collections for the category. Both
 * replies feed the single CategoryAdapter, whose mode flag decides which list is bound and which
 * click handler runs. Item height is measured once after the first layout, just before the first
 * load, so rows can fill a fixed count per screen.
 */
package com.obrilia.app.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.obrilia.app.R;
import com.obrilia.app.activity.ArticleDetailActivity;
import com.obrilia.app.util.VideoPlayLauncher;
import com.pelbelia.common.ReviewModeManager;
import com.pelbelia.common.bean.RecommendBean;
import com.pelbelia.common.glide.ImgLoader;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类列表页（4列网格布局，展示某个分类下的内容）
 */
public class CategoryListFragment extends Fragment {

    /** 分类ID参数key */
    private static final String ARG_CATE_ID = "cate_id";

    /**
     * 创建新实例
     *
     * @param cateId 分类ID
     */
    public static CategoryListFragment newInstance(int cateId) {
        // The ID goes into the arguments Bundle, which the framework restores when the fragment is
        // recreated. loadData reads it back with a default of 0.
        CategoryListFragment fragment = new CategoryListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATE_ID, cateId);
        fragment.setArguments(args);
        return fragment;
    }

    private SwipeRefreshLayout mSwipeRefresh;
    private RecyclerView mRecyclerView;
    private CategoryAdapter mAdapter;
    private View mEmptyView;
    /**
     * Zero means not measured. onBindViewHolder overrides an item's height only when this is
     * positive.
     */
    private int mItemHeight = 0;

    private static final String ARTICLE_TYPE_APPSTORE = "appstore_article";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 返回时重置打开标志，允许再次跳转
        VideoPlayLauncher.resetOpening();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefresh = view.findViewById(R.id.swipe_refresh);
        mRecyclerView = view.findViewById(R.id.rv_category_list);
        mEmptyView = view.findViewById(R.id.ll_empty);

        // 下拉刷新
        mSwipeRefresh.setColorSchemeResources(R.color.color_FF6B35);
        mSwipeRefresh.setOnRefreshListener(this::loadData);

        // 4列网格布局
        int spacing = getResources().getDimensionPixelSize(R.dimen.grid_spacing);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        // The decoration's span count must match the layout manager's, because offsets are
        // computed from position modulo that count.
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(4, spacing));
        mAdapter = new CategoryAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // View 尺寸就绪后测量，再加载数据
        mRecyclerView.post(() -> {
            measureItemHeight();
            loadData();
        });
    }

    /**
     * Shows the spinner before reloading so an external refresh looks like a pull. mSwipeRefresh
     * is null until onViewCreated, hence the check.
     */
    public void refreshData() {
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(true);
        }
        loadData();
    }

    /**
     * 根据 RecyclerView 可用高度和每屏可见行数，动态设置item高度
     */
    private void measureItemHeight() {
        // Splits the usable height into rows with spacing between them. For example, 1000 px
        // usable, 8 px spacing and 2 rows give (1000 - 8) / 2 = 496 px per item. A non-positive
        // rows resource falls back to 2, and a non-positive height leaves mItemHeight as it was.
        int recyclerHeight = mRecyclerView.getHeight()
                - mRecyclerView.getPaddingTop()
                - mRecyclerView.getPaddingBottom();
        if (recyclerHeight <= 0) return;

        int spacing = getResources().getDimensionPixelSize(R.dimen.grid_spacing);
        int rows = getResources().getInteger(R.integer.category_rows_per_screen);
        if (rows <= 0) rows = 2;
        mItemHeight = (recyclerHeight - spacing * (rows - 1)) / rows;
    }

    /**
     * 加载分类列表数据
     */
    private void loadData() {
        Bundle args = getArguments();
        // This branch runs whether or not arguments exist, sending category 0 when they are
        // missing, and it returns before the category branch.
        if (ReviewModeManager.getInstance().isReviewMode()) {
            int cateId = args != null ? args.getInt(ARG_CATE_ID, 0) : 0;
            CommonHttpUtil.getArticleList(ARTICLE_TYPE_APPSTORE, cateId, new ApiCallback() {
                @Override
                public void onSuccess(int code, String msg, String info) {
                    if (!isAdded()) return;
                    mSwipeRefresh.setRefreshing(false);
                    // Accepts two reply shapes. One is a bare JSON array, detected by its first
                    // non-space character; the other is an object whose data field holds the
                    // array. Any parse exception leaves list null, which shows the empty view.
                    String raw = info != null ? info.trim() : "";
                    List<ArticleItem> list = null;
                    try {
                        if (raw.startsWith("[")) {
                            list = JSON.parseArray(info, ArticleItem.class);
                        } else {
                            JSONObject o = JSON.parseObject(info);
                            String dataStr = o != null ? o.getString("data") : null;
                            if (dataStr != null && !dataStr.isEmpty()) {
                                list = JSON.parseArray(dataStr, ArticleItem.class);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // Each result swaps visibility between the refresh layout and the empty view,
                    // so a later non-empty load brings the grid back.
                    if (list == null || list.isEmpty()) {
                        mSwipeRefresh.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        mSwipeRefresh.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);
                        mAdapter.setArticleData(list);
                    }
                }
            });
            return;
        }

        if (args == null) return;

        int cateId = args.getInt(ARG_CATE_ID, 0);
        // Outside review mode, nothing is requested without a positive category ID, and a
        // refresh spinner is turned off.
        if (cateId <= 0) {
            if (mSwipeRefresh != null) mSwipeRefresh.setRefreshing(false);
            return;
        }

        // 调用分类下合集接口，拿到的是 RecommendBean 列表
        CommonHttpUtil.getCollectByCate(cateId, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (!isAdded()) return;
                mSwipeRefresh.setRefreshing(false);
                // Here the reply is parsed directly as a RecommendBean array, with no object
                // wrapper.
                List<RecommendBean> list = JSON.parseArray(info, RecommendBean.class);
                if (list == null || list.isEmpty()) {
                    mSwipeRefresh.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mSwipeRefresh.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                    mAdapter.setVideoData(list);
                }
            }
        });
    }

    /**
     * 网格间距装饰
     * 最后一列右侧间距为0，第一列左侧间距为0
     */
    private static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int spanCount;
        private final int spacing;

        GridSpacingItemDecoration(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Each column gets spacing*column/spanCount on the left and
            // spacing*(spanCount-1-column)/spanCount on the right, so every cell gives up equal
            // width and each gap sums to spacing. With 4 columns and 8 px, the left/right offsets
            // are 0/6, 2/4, 4/2 and 6/0. The gap between the first two columns is 6 + 2 = 8. Rows
            // after the first also get spacing on top.
            int position = parent.getChildAdapterPosition(view);
            int column = position % spanCount;

            // 均匀分摊左右间距，最后一列右侧为0，第一列左侧为0
            outRect.left = spacing * column / spanCount;
            outRect.right = spacing * (spanCount - 1 - column) / spanCount;
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }

    /**
     * 给指定 View 设置顶部圆角裁剪
     */
    private void applyTopRoundedClip(View view) {
        // The outline is computed from the view's current size each time it is requested, so it
        // follows size changes. At density 3 the radius is (int)(24 + 0.5) = 24 px. Clipping
        // happens only because setClipToOutline is set below.
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                float density = v.getResources().getDisplayMetrics().density;
                // 圆角半径 8dp
                int radius = (int) (8 * density + 0.5f);
                int w = v.getWidth();
                int h = v.getHeight();
                // 底部向下延伸一个 radius，底部圆角被裁切掉，只保留顶部圆角
                outline.setRoundRect(0, 0, w, h + radius, radius);
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * 处理Item点击
     */
    private void handleItemClick(RecommendBean item) {
        VideoPlayLauncher.openRecommend(this, item);
    }

    /**
     * Fastjson target for article replies: the annotation maps web_url to webUrl, and title maps
     * by field name.
     */
    private static class ArticleItem {
        @JSONField(name = "web_url")
        public String webUrl;
        public String title;
    }

    /**
     * Holds both data kinds but shows one. Each setter switches mArticleMode, clears both lists
     * and fills only its own, and getItemCount follows the flag, so positions always index the
     * active list. notifyDataSetChanged then rebinds every row.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
        private final List<RecommendBean> mVideoItems = new ArrayList<>();
        private final List<ArticleItem> mArticleItems = new ArrayList<>();
        private boolean mArticleMode;

        void setVideoData(List<RecommendBean> items) {
            mArticleMode = false;
            mArticleItems.clear();
            mVideoItems.clear();
            if (items != null) mVideoItems.addAll(items);
            notifyDataSetChanged();
        }

        void setArticleData(List<ArticleItem> items) {
            mArticleMode = true;
            mVideoItems.clear();
            mArticleItems.clear();
            if (items != null) mArticleItems.addAll(items);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recent_watch, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // 动态设置item高度
            if (mItemHeight > 0) {
                // The measured height is applied on every bind when known; when mItemHeight is 0,
                // the item keeps the height from its layout.
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                params.height = mItemHeight;
                holder.itemView.setLayoutParams(params);
            }

            if (mArticleMode) {
                holder.title.setGravity(Gravity.CENTER);
                ArticleItem item = mArticleItems.get(position);
                // Article rows use a fixed logo, hide both badges and open ArticleDetailActivity
                // on click via handleArticleClick.
                holder.thumbnail.setImageResource(R.mipmap.qianpai_logo);
                holder.title.setText(item.title);
                holder.badgeLeft.setVisibility(View.GONE);
                holder.badgeRight.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(v -> handleArticleClick(item));
            } else {
                holder.title.setGravity(Gravity.CENTER);
                RecommendBean item = mVideoItems.get(position);
                // 图片左上角VIP角标：按屏幕宽度等比缩放大小和位置
                sizeAnimationVipBadge(holder.badgeLeft);
                ImgLoader.display(holder.itemView.getContext(), item.getCover(), holder.thumbnail);
                holder.title.setText(item.getName());
                holder.itemView.setOnClickListener(v -> handleItemClick(item));
                // item_recent_watch 复用时，需要每次都显式重置角标可见性
                boolean vipShow = item.isVip()
                        && !ReviewModeManager.getInstance().getHiddenModules().contains("vip_video");
                holder.badgeLeft.setVisibility(vipShow ? View.VISIBLE : View.GONE);
                // The right badge shows the episode count plus a suffix, and applyBadgeRightStyle
                // receives the same string to pick its style.
                holder.badgeRight.setText(item.getVideoCount() + "集");
                holder.badgeRight.setVisibility(View.VISIBLE);
                applyBadgeRightStyle(holder.badgeRight, item.getVideoCount() + "集");
            }
        }

        @Override
        public int getItemCount() {
            return mArticleMode ? mArticleItems.size() : mVideoItems.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            TextView title;
            ImageView badgeLeft;
            TextView badgeRight;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                // 封面区域顶部圆角裁剪
                View thumbContainer = itemView.findViewById(R.id.fl_thumb_container);
                applyTopRoundedClip(thumbContainer);
                thumbnail = itemView.findViewById(R.id.iv_thumbnail);
                title = itemView.findViewById(R.id.tv_title);
                badgeLeft = itemView.findViewById(R.id.iv_vip_badge);
                badgeRight = itemView.findViewById(R.id.tv_badge_right);
            }
        }
    }

    /**
     * 处理文章点击
     */
    private void handleArticleClick(ArticleItem item) {
        // A null item or empty webUrl stops with a toast. Otherwise the title, or an empty string
        // when it is null, and the url go as extras to ArticleDetailActivity.
        if (item == null || item.webUrl == null || item.webUrl.isEmpty()) {
            Toast.makeText(requireContext(), "链接无效", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(requireContext(), ArticleDetailActivity.class);
        intent.putExtra("title", item.title != null ? item.title : "");
        intent.putExtra("url", item.webUrl);
        startActivity(intent);
    }

    private void applyBadgeRightStyle(TextView view, String text) {
        // Picks the background and text color by exact text match. That literal gets the history
        // drawable with white text; any other text gets the episode drawable with 0xFF333333 text.
        if ("历史".equals(text)) {
            view.setBackgroundResource(R.drawable.bg_badge_history);
            view.setTextColor(getResources().getColor(R.color.color_FFFFFF));
        } else {
            view.setBackgroundResource(R.drawable.bg_badge_episode);
            view.setTextColor(0xFF333333);
        }
    }

    /**
     * 按 RecyclerView 宽度等比缩放左上角VIP角标的大小和边距
     * 大屏（smallestScreenWidthDp >= 600）：以 750dp 为基准，20dp 角标、4dp 边距，缩放系数不小于 0.5；
     * 其他屏幕：以 932dp 为基准，25dp 角标、5dp 边距，缩放系数限制在 0.8 ~ 1 之间。
     */
    private void sizeAnimationVipBadge(ImageView badgeView) {
        // Sizes follow the RecyclerView's width in dp. On a phone, 1080 px at density 3 is 360 dp,
        // and 360/932 ≈ 0.39 clamps to 0.8, giving a 20 dp (60 px) badge with 4 dp (12 px)
        // margins. On a large screen, 1600 px at density 2 is 800 dp, so the scale is ≈ 1.07, the
        // badge ≈ 21.3 dp (43 px) and the margin ≈ 4.27 dp (9 px).
        float density = getResources().getDisplayMetrics().density;

        int listWidth = mRecyclerView.getWidth();
        float listWidthInDp = listWidth / density;

        float scale;
        float badgeSize;
        float badgeMarginBase;

        Configuration config = getResources().getConfiguration();
        boolean isLargeScreen = config.smallestScreenWidthDp >= 600;

        if (isLargeScreen) {
            scale = Math.max(0.5F, listWidthInDp / 750F);
            badgeSize = 20F * scale;
            badgeMarginBase = 4F;
        } else {
            scale = Math.min(1F, Math.max(0.8F, listWidthInDp / 932F));
            badgeSize = 25F * scale;
            badgeMarginBase = 5F;
        }
        float badgeMargin = scale * badgeMarginBase;

        // The cast requires the badge's parent to be a FrameLayout. Params are reassigned only
        // when a value differs, so binds with unchanged sizes don't trigger a new layout request.
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) badgeView.getLayoutParams();
        int px = Math.round(badgeSize * density);
        int margin = Math.round(badgeMargin * density);

        if (params.width != px || params.height != px || params.leftMargin != margin || params.topMargin != margin) {
            params.width = px;
            params.height = px;
            params.setMargins(margin, margin, margin, margin);
            badgeView.setLayoutParams(params);
        }
    }
}
