/*
 * Shows a dialog with a paged list of notices beside a detail pane, filled from
 * CommonHttpUtil.getNoticeList and getNoticeDetail. The scroll listener calls loadMore, while
 * pull-to-refresh and the retry button call refreshData; both lead to loadData, which reads the
 * shared page counter, mIsLoading and mHasMore flags. Tapping a row calls openDetail. It shows the
 * content already in the list at once, then replaces it with the fetched full content only if that
 * notice is still selected. Each network callback returns early when the dialog is gone or hidden,
 * so a response that arrives after dismissal leaves the views untouched.
 */
package com.obrilia.app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obrilia.app.R;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.dialog.AbsDialogFragment;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 消息通知弹窗
 */
public class NoticeDialogFragment extends AbsDialogFragment {

    /**
     * Page size sent with every list request; a full page is 10 rows.
     */
    private static final int PAGE_LIMIT = 10;

    private TextView mDialogTitle;
    private TextView mDetailTitle;
    private TextView mDetailDate;
    private TextView mDetailContent;
    private TextView mDetailLink;
    private View mDetailScroll;
    private View mDetailLoading;
    private RecyclerView mRecyclerView;
    private TextView mListEmpty;
    private SwipeRefreshLayout mSwipeRefresh;
    private View mDetailView;
    private View mEmptyContainer;
    private TextView mEmptyText;
    private TextView mRetry;

    private NoticeAdapter mAdapter;
    /**
     * One-based page number of the last page requested. loadMore advances it before the call, and
     * a failed load-more steps it back.
     */
    private int mCurrentPage = 1;
    /**
     * Set before each list request and cleared in both callbacks. The scroll listener and
     * refreshData read it, so only one list request runs at a time.
     */
    private boolean mIsLoading = false;
    /**
     * Recomputed from last_page after each successful page. Once it is false, scrolling stops
     * loading pages and the end footer is added.
     */
    private boolean mHasMore = true;
    /**
     * Id of the notice in the detail pane, or -1 when the empty state shows. Responses compare
     * against it to drop stale results, and the adapter uses it to pick the selected row
     * background.
     */
    private int mSelectedNoticeId = -1;

    @Override
    protected boolean canCancel() {
        return true;
    }

    @Override
    protected int getDialogStyle() {
        return R.style.DialogTransparent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_notice;
    }

    @Override
    protected void setWindowAttributes(Window window) {
        if (window == null) return;
        android.view.WindowManager.LayoutParams wlp = window.getAttributes();
        float density = window.getContext().getResources().getDisplayMetrics().density;
        int screenWidth = window.getContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = window.getContext().getResources().getDisplayMetrics().heightPixels;
        // Width is 560dp capped at 90% of the screen. For example, at density 2 on a 1080px-wide
        // screen, 1120 is capped to 972.
        int width = Math.round(560 * density);
        int maxWidth = Math.round(screenWidth * 0.9f);
        width = Math.min(width, maxWidth);
        wlp.width = width;
        // Height is 360dp capped at 85% of the screen height. At density 2 this gives 720px unless
        // the screen is shorter than about 847px.
        int height = Math.round(360 * density);
        int maxHeight = Math.round(screenHeight * 0.85f);
        height = Math.min(height, maxHeight);
        wlp.height = height;
        wlp.gravity = android.view.Gravity.CENTER;
        wlp.dimAmount = 0.4f;
        // dimAmount only takes effect with FLAG_DIM_BEHIND set. Both are applied through
        // setAttributes at the end.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setWindowAnimations(R.style.NoticeDialogAnimation);
        window.setAttributes(wlp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mRootView != null) {
            // Clips child views to the root view's outline, so content cannot draw past the
            // rounded background's corners.
            mRootView.setClipToOutline(true);
        }

        mDialogTitle = findViewById(R.id.tv_dialog_title);
        mSwipeRefresh = findViewById(R.id.swipe_refresh);
        mRecyclerView = findViewById(R.id.rv_records);
        mDetailView = findViewById(R.id.sv_detail);
        mDetailScroll = findViewById(R.id.notice_detail_scroll);
        mEmptyContainer = findViewById(R.id.notice_empty_container);
        mEmptyText = findViewById(R.id.notice_empty_text);
        mListEmpty = findViewById(R.id.notice_list_empty);
        mRetry = findViewById(R.id.notice_retry);

        // These ids are looked up inside the detail container rather than the whole root.
        mDetailTitle = mDetailView.findViewById(R.id.tv_detail_title);
        mDetailDate = mDetailView.findViewById(R.id.tv_detail_date);
        mDetailContent = mDetailView.findViewById(R.id.tv_detail_content);
        mDetailLink = mDetailView.findViewById(R.id.tv_detail_link);
        mDetailLoading = mDetailView.findViewById(R.id.v_detail_loading);

        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mRetry.setOnClickListener(v -> refreshData());

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new NoticeAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mSwipeRefresh.setColorSchemeColors(0xFFFF6B35);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Footer items only exist once mHasMore is false, so this early return keeps them
                // from triggering loads.
                if (mIsLoading || !mHasMore) return;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) return;
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                // Loads the next page once the last visible row is within two of the end. For
                // example, with 10 rows this fires when row 8 or 9 is visible.
                if (lastVisible >= mAdapter.getItemCount() - 2) {
                    loadMore();
                }
            }
        });

        // A logged-out user gets only the empty state with no retry button, and no request is
        // made.
        if (CommonAppConfig.getInstance().isLogin()) {
            showEmptyState("\u6d88\u606f\u52a0\u8f7d\u4e2d", false);
            loadData(true);
        } else {
            showEmptyState("\u67e5\u770b\u6d88\u606f\u901a\u77e5\uff0c\u8bf7\u7acb\u5373\u767b\u5f55", false);
        }
    }

    /**
     * Resetting mSelectedNoticeId to -1 means the next refresh that returns rows selects the first
     * one.
     */
    private void showEmptyState(String message, boolean showRetry) {
        mDialogTitle.setText("\u6d88\u606f\u901a\u77e5");
        mSelectedNoticeId = -1;
        mDetailScroll.setVisibility(View.GONE);
        mEmptyContainer.setVisibility(View.VISIBLE);
        mEmptyText.setText(message);
        mRetry.setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }

    /**
     * The detail pane is filled from the list data first, so the user sees the title, date and
     * content at once while the full content loads behind the spinner.
     */
    private void openDetail(final NoticeItem item) {
        displayDetail(item);
        if (mDetailLoading != null) {
            mDetailLoading.setVisibility(View.VISIBLE);
        }
        CommonHttpUtil.getNoticeDetail(item.id, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (getDialog() == null || !getDialog().isShowing()) return;
                // If the user tapped another notice meanwhile, the spinner belongs to that newer
                // request and stays visible.
                if (mSelectedNoticeId == item.id && mDetailLoading != null) {
                    mDetailLoading.setVisibility(View.GONE);
                }
                JSONObject obj = JSON.parseObject(info);
                if (obj == null) return;
                String fullContent = obj.getString("content");
                if (mSelectedNoticeId == item.id) {
                    renderContent(fullContent);
                }
                // The item is marked read even if it is no longer selected, then the list redraws
                // to hide its red dot. A null body returns first, so the item stays unread.
                item.isRead = 1;
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError() {
                if (getDialog() == null || !getDialog().isShowing()) return;
                if (mSelectedNoticeId == item.id && mDetailLoading != null) {
                    mDetailLoading.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Rebinds the whole list so the selected background moves to the new row. The link view is
     * hidden each time.
     */
    private void displayDetail(NoticeItem item) {
        mSelectedNoticeId = item.id;
        mEmptyContainer.setVisibility(View.GONE);
        mDetailScroll.setVisibility(View.VISIBLE);
        mDetailTitle.setText(item.title);
        mDetailDate.setText(item.date);
        renderContent(item.htmlContent);
        mDetailLink.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Null content clears the text instead of leaving the previous notice's content. API 24 and
     * later use the two-argument fromHtml; older versions use the one-argument form.
     */
    private void renderContent(String html) {
        if (html == null) {
            mDetailContent.setText("");
            return;
        }
        android.text.Spanned spanned;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            spanned = android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = android.text.Html.fromHtml(html);
        }
        mDetailContent.setText(spanned);
    }

    /**
     * Both pull-to-refresh and the retry button restart from page 1 with paging re-enabled. A
     * pull while a page is still loading is dropped, so the late page is not appended to page 1.
     */
    private void refreshData() {
        if (mIsLoading) return;
        mCurrentPage = 1;
        mHasMore = true;
        loadData(true);
    }

    /**
     * The page number is advanced before the request. loadData reads mCurrentPage when it builds
     * the call, and steps it back if that page fails.
     */
    private void loadMore() {
        mCurrentPage++;
        loadData(false);
    }

    /**
     * For a refresh the caller has already reset the page to 1. For load-more, mCurrentPage is the
     * page being requested.
     */
    private void loadData(final boolean isRefresh) {
        mIsLoading = true;
        CommonHttpUtil.getNoticeList(mCurrentPage, PAGE_LIMIT, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (getDialog() == null || !getDialog().isShowing()) return;
                mSwipeRefresh.setRefreshing(false);
                mIsLoading = false;

                JSONObject obj = JSON.parseObject(info);
                if (obj == null) {
                    // The page that failed is asked for again on the next scroll.
                    if (!isRefresh) mCurrentPage--;
                    if (isRefresh && mAdapter.mItems.isEmpty()) {
                        showEmptyState("\u6d88\u606f\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", true);
                    }
                    return;
                }

                // A missing last_page reads as 0, which turns mHasMore off after any page.
                JSONArray items = obj.getJSONArray("data");
                int lastPage = obj.getIntValue("last_page");
                List<NoticeItem> newItems = parseItems(items);
                if (isRefresh) {
                    mAdapter.setData(newItems);
                    mListEmpty.setVisibility(newItems.isEmpty() ? View.VISIBLE : View.GONE);
                    if (newItems.isEmpty()) {
                        showEmptyState("\u6682\u65e0\u901a\u77e5", false);
                    } else {
                        // Keeps the current selection if that id is on the new first page;
                        // otherwise the first row is shown. The loop does not stop early, so with
                        // repeated ids the last match wins.
                        NoticeItem selectedItem = null;
                        for (NoticeItem item : newItems) {
                            if (item.id == mSelectedNoticeId) {
                                selectedItem = item;
                            }
                        }
                        displayDetail(selectedItem == null ? newItems.get(0) : selectedItem);
                    }
                } else {
                    mAdapter.addData(newItems);
                }
                // For example, page 3 with last_page 3 gives false, so scrolling stops and the end
                // footer appears under the rows. setData clears the footer on each refresh, and
                // this line adds it back when needed.
                mHasMore = mCurrentPage < lastPage;
                if (!mHasMore && mAdapter.getItemCount() > 0) {
                    mAdapter.showFooter(true);
                }
            }

            @Override
            public void onError() {
                if (getDialog() == null || !getDialog().isShowing()) return;
                mSwipeRefresh.setRefreshing(false);
                mIsLoading = false;
                if (!isRefresh) mCurrentPage--;
                if (isRefresh && mAdapter.mItems.isEmpty()) {
                    showEmptyState("\u6d88\u606f\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", true);
                }
            }
        });
    }

    /**
     * Returns an empty list for a null array and skips null entries. Missing numeric fields read
     * as 0, so a notice without is_read counts as unread.
     */
    private List<NoticeItem> parseItems(JSONArray array) {
        List<NoticeItem> list = new ArrayList<>();
        if (array == null) return list;
        // A new formatter is built on each call instead of sharing one instance. It uses the
        // device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        for (int i = 0; i < array.size(); i++) {
            JSONObject o = array.getJSONObject(i);
            if (o == null) continue;
            int id = o.getIntValue("id");
            String title = o.getString("title");
            // created_at is in seconds; multiplying by 1000 gives the milliseconds Date expects.
            long ts = o.getLongValue("created_at");
            String dateStr = sdf.format(new java.util.Date(ts * 1000L));
            String content = o.getString("content");
            int isRead = o.getIntValue("is_read");
            list.add(new NoticeItem(id, title, dateStr, content, isRead));
        }
        return list;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds one parsed notice. date is already formatted for display, and isRead is 0 for unread,
     * which shows the red dot.
     */
    private static class NoticeItem {
        int id;
        String title;
        String date;
        String htmlContent;
        int isRead;

        NoticeItem(int id, String title, String date, String htmlContent, int isRead) {
            this.id = id;
            this.title = title;
            this.date = date;
            this.htmlContent = htmlContent;
            this.isRead = isRead;
        }
    }

    /**
     * Rows mirror mItems in order, plus an optional footer at index mItems.size(). That extra slot
     * is why getItemCount and getItemViewType both check mShowFooter.
     */
    private class NoticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_FOOTER = 1;
        private static final int TYPE_ITEM = 0;
        private List<NoticeItem> mItems = new ArrayList<>();
        private boolean mShowFooter = false;

        /**
         * Replaces all rows and drops the footer. The full notifyDataSetChanged covers both
         * changes.
         */
        void setData(List<NoticeItem> items) {
            mItems.clear();
            mItems.addAll(items);
            mShowFooter = false;
            notifyDataSetChanged();
        }

        /**
         * Only the new range is announced, so the rows already shown keep their scroll position.
         */
        void addData(List<NoticeItem> items) {
            int start = mItems.size();
            mItems.addAll(items);
            notifyItemRangeInserted(start, items.size());
        }

        /**
         * Does nothing when the state is unchanged. This keeps the footer from being announced
         * twice at the same position.
         */
        void showFooter(boolean show) {
            if (mShowFooter == show) return;
            mShowFooter = show;
            if (show) notifyItemInserted(mItems.size());
            else notifyItemRemoved(mItems.size());
        }

        @Override
        public int getItemViewType(int position) {
            if (mShowFooter && position == mItems.size()) return TYPE_FOOTER;
            return TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOTER) {
                TextView footer = new TextView(parent.getContext());
                footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                footer.setGravity(android.view.Gravity.CENTER);
                footer.setPadding(0, 24, 0, 24);
                footer.setText("-\u5230\u5e95\u4e86-");
                footer.setTextColor(0xFF999999);
                footer.setTextSize(12);
                return new RecyclerView.ViewHolder(footer) {};
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notice, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The footer's text is set when it is created, so it has nothing to bind.
            if (getItemViewType(position) == TYPE_FOOTER) return;
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final NoticeItem item = mItems.get(position);
            // The row shows the date, falling back to the title when the formatted date is empty.
            // The full title and date are still read out through the content description.
            itemHolder.title.setText(item.date.isEmpty() ? item.title : item.date);
            itemHolder.itemView.setContentDescription(item.title + "，" + item.date);
            itemHolder.redDot.setVisibility(item.isRead == 0 ? View.VISIBLE : View.GONE);
            itemHolder.card.setBackgroundResource(item.id == mSelectedNoticeId
                    ? R.drawable.bg_notice_item_selected
                    : R.drawable.bg_notice_item_normal);
            // The click captures this row's item, so it opens the notice bound here even after the
            // list changes.
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetail(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            // For example, 10 notices with the footer shown give 11 items.
            return mItems.size() + (mShowFooter ? 1 : 0);
        }

        /**
         * Caches the row's title, card background and red dot views, so binding does not look them
         * up again.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            View card;
            View redDot;

            ItemViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.tv_title);
                card = itemView.findViewById(R.id.notice_item_card);
                redDot = itemView.findViewById(R.id.v_red_dot);
            }
        }
    }
}
