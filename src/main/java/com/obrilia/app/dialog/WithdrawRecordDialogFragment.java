/*
 * Shows the user's cash-out history in a centered, scrollable dialog, loaded page by page from
 * CommonHttpUtil.getCashOutRecords. Pull-to-refresh and scrolling near the bottom both go through
 * loadData. loadData shares three fields, mCurrentPage, mIsLoading and mHasMore, so that only one
 * request runs at a time and pages come in order. Each response either replaces or extends the
 * RecordAdapter rows, switches between the list and the empty view, and adds an end-of-list footer
 * once the server reports its last page. Rejected rows with a reason get an icon that opens a
 * small popup beside it.
 */
package com.obrilia.app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.obrilia.app.R;
import com.pelbelia.common.bean.CashOutRecordItemBean;
import com.pelbelia.common.bean.CashOutRecordListBean;
import com.pelbelia.common.dialog.AbsDialogFragment;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 提现记录弹窗
 */
public class WithdrawRecordDialogFragment extends AbsDialogFragment {

    /**
     * Sent as the page size on every request; the scroll trigger and the footer logic do not read
     * it.
     */
    private static final int PAGE_LIMIT = 10;

    // ---- Status constants ----
    private static final int STATUS_REJECTED = -1;
    private static final int STATUS_PENDING = 1;
    private static final int STATUS_PAID = 3;

    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private RecordAdapter mAdapter;
    /**
     * The page is 1-based. refreshData and loadMore move it before loadData sends it, and onError
     * rolls it back after a failed load-more.
     */
    private int mCurrentPage = 1;
    /**
     * Set by loadData before the request and cleared in both callbacks. It blocks a second
     * request, a refresh started mid-load and the scroll trigger.
     */
    private boolean mIsLoading = false;
    /**
     * Recomputed from each successful response's currentPage and lastPage. Once it is false,
     * scrolling stops requesting pages until a refresh sets it back to true.
     */
    private boolean mHasMore = true;

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_withdraw_record;
    }

    @Override
    protected boolean canCancel() {
        return true;
    }

    @Override
    protected int getDialogStyle() {
        return R.style.DialogTransparent;
    }

    @Override
    protected void setWindowAttributes(Window window) {
        if (window == null) return;
        WindowManager.LayoutParams params = window.getAttributes();
        float density = window.getContext().getResources().getDisplayMetrics().density;
        int screenWidth = window.getContext().getResources().getDisplayMetrics().widthPixels;
        int marginPx = (int) (32 * density); // left+right margin 16dp
        // Width is 303dp capped by the screen width minus 32dp. For example, at density 3 on a
        // 1080px-wide screen, 909 is compared with 984 and 909px is used.
        params.width = Math.min((int) (303 * density), screenWidth - marginPx);
        // Max height 292dp
        int maxHeight = (int) (292 * density);
        int screenHeight = window.getContext().getResources().getDisplayMetrics().heightPixels;
        int maxHeightFromScreen = screenHeight - marginPx;
        // Height uses the same 32dp allowance. At density 3 with a 2340px-tall screen, 876 is
        // compared with 2244, so the dialog is 876px tall.
        params.height = Math.min(maxHeight, maxHeightFromScreen);
        params.gravity = android.view.Gravity.CENTER;
        window.setAttributes(params);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Close button
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Setup SwipeRefreshLayout
        mSwipeRefresh = findViewById(R.id.swipe_refresh);
        mRecyclerView = findViewById(R.id.rv_records);
        mEmptyView = findViewById(R.id.ll_empty);

        // Setup RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new RecordAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // Set up swipe refresh colors and listener
        mSwipeRefresh.setColorSchemeColors(0xFFFFCB3C);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        // Scroll listener for load more
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (mIsLoading || !mHasMore) return;
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm == null) return;
                int lastVisible = lm.findLastVisibleItemPosition();
                int totalItems = mAdapter.getItemCount();
                // Trigger load more when near the bottom (within last 2 items)
                if (lastVisible >= totalItems - 2) {
                    loadMore();
                }
            }
        });

        // The first page is loaded as a refresh, so its rows replace the adapter's empty list.
        loadData(true);
    }

    private SwipeRefreshLayout mSwipeRefresh;

    private void refreshData() {
        // A pull while a page is still loading is dropped before the page number is reset, so the
        // late page is appended after the page it follows.
        if (mIsLoading) return;
        mCurrentPage = 1;
        mHasMore = true;
        loadData(true);
    }

    private void loadMore() {
        // The page number is advanced before the request, so the callback sees the page it asked
        // for. onError undoes this if the request fails.
        mCurrentPage++;
        loadData(false);
    }

    private void loadData(final boolean isRefresh) {
        // A second call while a request is in flight is ignored, so pages cannot be fetched twice
        // or out of order.
        if (mIsLoading) return;
        mIsLoading = true;

        CommonHttpUtil.getCashOutRecords(mCurrentPage, PAGE_LIMIT, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                // Results that arrive after the dialog has been detached are dropped before any
                // view or state is touched.
                if (!isAdded()) return;
                mIsLoading = false;
                // This also stops a spinner whose refresh was dropped by refreshData while this
                // request was running.
                mSwipeRefresh.setRefreshing(false);

                CashOutRecordListBean bean = JSON.parseObject(info, CashOutRecordListBean.class);
                if (bean == null || bean.getData() == null) {
                    if (isRefresh) {
                        mAdapter.setData(new ArrayList<CashOutRecordItemBean>());
                        // On a refresh with no parsable data, the list is cleared, and the empty
                        // view replaces it for the first page.
                        if (mCurrentPage == 1) {
                            mEmptyView.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                        }
                    }
                    mHasMore = false;
                    mAdapter.showFooter(true);
                    return;
                }

                List<CashOutRecordItemBean> list = bean.getData();
                // An empty first page shows the empty view without adding a footer. Empty later
                // pages fall through and are appended as nothing.
                if (mCurrentPage == 1 && (list == null || list.isEmpty())) {
                    mAdapter.setData(new ArrayList<CashOutRecordItemBean>());
                    mEmptyView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                    mHasMore = false;
                    return;
                }

                mEmptyView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);

                // Example: currentPage 2 of lastPage 3 keeps loading, while 3 of 3 ends paging and
                // the footer is added below.
                mHasMore = bean.getCurrentPage() < bean.getLastPage();

                if (isRefresh) {
                    // A refresh replaces all rows, and setData also hides any footer from an
                    // earlier end of list.
                    mAdapter.setData(list);
                } else {
                    mAdapter.addData(list);
                }

                if (!mHasMore) {
                    mAdapter.showFooter(true);
                }
            }

            @Override
            public void onError() {
                // On failure the spinner and the loading flag are reset and the list keeps its
                // current rows; a failed load-more gives its page back, so the next one asks again.
                if (!isAdded()) return;
                mIsLoading = false;
                if (!isRefresh) mCurrentPage--;
                mSwipeRefresh.setRefreshing(false);
            }
        });
    }

    /** Show a compact tooltip near the question icon with the refuse reason */
    private void showReasonTooltip(View anchor, String reason) {
        // Build a small popup window with the reason text
        TextView tooltip = new TextView(anchor.getContext());
        tooltip.setText(reason);
        tooltip.setTextColor(0xFFFFFFFF);
        tooltip.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 9);
        tooltip.setBackgroundResource(R.drawable.bg_tooltip);
        int dp8 = (int) (8 * anchor.getResources().getDisplayMetrics().density);
        int dp3 = (int) (3 * anchor.getResources().getDisplayMetrics().density);
        tooltip.setPadding(dp8, dp3, dp8, dp3);

        // Measure tooltip size
        tooltip.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int tooltipW = tooltip.getMeasuredWidth();
        int tooltipH = tooltip.getMeasuredHeight();

        // The last argument makes the popup focusable, and setOutsideTouchable lets touches
        // outside it reach the popup. Each tap on the icon creates a new popup.
        PopupWindow popup = new PopupWindow(tooltip, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);

        // Position tooltip to the left of the icon, vertically centered
        int dp4 = (int) (4 * anchor.getResources().getDisplayMetrics().density);
        // The tooltip's right edge lands 4dp left of the icon. Example: a 120px tooltip at density
        // 3 gives xOff -132.
        int xOff = -(tooltipW + dp4);
        // showAsDropDown places the popup's top at the anchor's bottom. Moving it up by half of
        // the anchor height plus the tooltip height lines up the two centers. Example: anchor 60px
        // and tooltip 40px give yOff -50.
        int yOff = -(anchor.getHeight() + tooltipH) / 2;
        popup.showAsDropDown(anchor, xOff, yOff);
    }

    private class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<CashOutRecordItemBean> mItems = new ArrayList<>();
        /**
         * When true, one extra row after the last record is the "end" footer. getItemCount and
         * getItemViewType both read this flag.
         */
        private boolean mShowFooter = false;

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_FOOTER = 1;

        void setData(List<CashOutRecordItemBean> items) {
            mItems.clear();
            mItems.addAll(items);
            // Clearing the flag without a separate removal notice is enough here, because
            // notifyDataSetChanged rebinds everything.
            mShowFooter = false;
            notifyDataSetChanged();
        }

        void addData(List<CashOutRecordItemBean> items) {
            int start = mItems.size();
            mItems.addAll(items);
            // Only the new range is announced, so the rows already shown keep their scroll
            // position.
            notifyItemRangeInserted(start, items.size());
        }

        void showFooter(boolean show) {
            // Repeated calls with the same value return early, so the footer row is never inserted
            // or removed twice.
            if (mShowFooter == show) return;
            mShowFooter = show;
            if (show) {
                // The footer's position equals the record count, which is always the last
                // position.
                notifyItemInserted(mItems.size());
            } else {
                notifyItemRemoved(mItems.size());
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (mShowFooter && position == mItems.size()) {
                return TYPE_FOOTER;
            }
            return TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOTER) {
                TextView footer = new TextView(parent.getContext());
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                footer.setLayoutParams(lp);
                footer.setGravity(android.view.Gravity.CENTER);
                // The padding is given in raw pixels, while setTextSize below uses sp.
                footer.setPadding(0, 24, 0, 24);
                footer.setText("-到底了-");
                footer.setTextColor(0xFF999999);
                footer.setTextSize(12);
                return new RecyclerView.ViewHolder(footer) {
                };
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_withdraw_record, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == TYPE_FOOTER) {
                return; // footer is static
            }

            ItemViewHolder vh = (ItemViewHolder) holder;
            CashOutRecordItemBean item = mItems.get(position);

            // null-safe field extraction
            String applyMoney = item.getApplyMoney() != null ? item.getApplyMoney() : "0.00";
            String serviceMoney = item.getServiceMoney() != null ? item.getServiceMoney() : "0.00";
            String actualMoney = item.getMoney() != null ? item.getMoney() : "0.00";
            String createTime = item.getCreateTime() != null ? item.getCreateTime() : "";
            String statusName = item.getStatusName() != null ? item.getStatusName() : "";
            // This is kept final because the click listener below captures it.
            final String refuseReason = item.getRefuseReason();

            vh.title.setText("提现" + applyMoney);
            vh.fee.setText("(手续费¥" + serviceMoney + ")");
            vh.date.setText(createTime);
            vh.amount.setText("¥" + actualMoney);
            vh.status.setText(statusName);

            // Status color based on status code
            switch (item.getStatus()) {
                case STATUS_REJECTED:  // red
                    vh.status.setTextColor(vh.itemView.getResources().getColor(R.color.color_FF0000));
                    break;
                case STATUS_PENDING:   // orange
                    vh.status.setTextColor(vh.itemView.getResources().getColor(R.color.color_FF9000));
                    break;
                case STATUS_PAID:      // green
                    vh.status.setTextColor(vh.itemView.getResources().getColor(R.color.color_18BF6A));
                    break;
                default:
                    vh.status.setTextColor(vh.itemView.getResources().getColor(R.color.color_333333));
                    break;
            }

            // Show question icon + tappable tooltip when rejected and refuse_reason is non-empty
            if (item.getStatus() == STATUS_REJECTED && refuseReason != null && !refuseReason.isEmpty()) {
                vh.question.setVisibility(View.VISIBLE);
                vh.question.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showReasonTooltip(v, refuseReason);
                    }
                });
            } else {
                vh.question.setVisibility(View.GONE);
                // Recycled holders may have shown a rejected row before, so the listener is
                // cleared as well as the icon hidden. Otherwise a stale reason could open.
                vh.question.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            // The footer adds one row when it is shown. For example, 10 records with the footer
            // give 11.
            return mItems.size() + (mShowFooter ? 1 : 0);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView title, fee, date, amount, status;
            ImageView question;

            ItemViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.tv_title);
                fee = itemView.findViewById(R.id.tv_fee);
                date = itemView.findViewById(R.id.tv_date);
                question = itemView.findViewById(R.id.iv_question);
                amount = itemView.findViewById(R.id.tv_amount);
                status = itemView.findViewById(R.id.tv_status);
            }
        }
    }
}
