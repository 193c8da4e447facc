/*
 * Shows a centered, cancelable dialog that lists income records, fetched a page at a time with
 * CommonHttpUtil.getIncomeRecord and parsed by fastjson into IncomeRecordListBean. The first page
 * loads when the dialog's activity is created. A pull on the SwipeRefreshLayout restarts at page
 * 1, and scrolling near the end of the list asks for the next page. The refresh, scroll and
 * callback paths share mCurrentPage, mIsLoading and mHasMore: mIsLoading allows one request at a
 * time, and mHasMore stops page requests once the server reports the last page. The inner adapter
 * holds the records plus an optional end-of-list footer row.
 */
package com.obrilia.app.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.obrilia.app.R;
import com.pelbelia.common.bean.IncomeRecordItemBean;
import com.pelbelia.common.bean.IncomeRecordListBean;
import com.pelbelia.common.dialog.AbsDialogFragment;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 收入记录弹窗 - 居中显示，支持下拉刷新和分页加载
 */
public class IncomeRecordDialogFragment extends AbsDialogFragment {

    /**
     * View type for record rows; every position that is not the footer uses it.
     */
    private static final int TYPE_ITEM = 0;

    /**
     * View type for the footer, the single row at position mItems.size() while the adapter's
     * footer flag is set.
     */
    private static final int TYPE_FOOTER = 1;

    /**
     * Page size sent with every request.
     */
    private static final int PAGE_LIMIT = 10;

    private SwipeRefreshLayout mSwipeRefresh;

    private RecyclerView mRecyclerView;

    private View mEmptyView;

    private RecordAdapter mAdapter;

    /**
     * 1-based number of the page most recently requested; loadMore raises it before the request
     * and onError lowers it again on failure.
     */
    private int mCurrentPage = 1;

    /**
     * Set from the start of a request until its callback runs, so loadData and the scroll listener
     * ignore calls in between.
     */
    private boolean mIsLoading = false;

    /**
     * Set from the server's page numbers after each load, and cleared when a response has no data.
     */
    private boolean mHasMore = true;

    /**
     * Sizes are given in dp and converted with the display density. For example, at density 2 on a
     * 600px-wide screen the width is min(606, 600 - 64) = 536px.
     */
    @Override
    protected void setWindowAttributes(Window window) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        float density = window.getContext().getResources().getDisplayMetrics().density;
        int screenWidth = window.getContext().getResources().getDisplayMetrics().widthPixels;
        // 使用指定的宽高尺寸
        params.width = (int) (303 * density);
        params.height = (int) (292 * density);
        // Reserves 32dp in total, which leaves 16dp on each side of the centered window.
        int maxWidth = screenWidth - (int) (32 * density);
        params.width = Math.min(params.width, maxWidth);
        // 高度不超过屏幕高度
        int screenHeight = window.getContext().getResources().getDisplayMetrics().heightPixels;
        params.height = Math.min(params.height, screenHeight - (int) (32 * density));
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.dialog_income_record;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 关闭按钮
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mSwipeRefresh = findViewById(R.id.swipe_refresh);
        mRecyclerView = findViewById(R.id.rv_records);
        mEmptyView = findViewById(R.id.ll_empty);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new RecordAdapter();
        mRecyclerView.setAdapter(mAdapter);

        mSwipeRefresh.setColorSchemeColors(0xFFFFCB3C);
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
                // No check for the next page runs while a request is pending or after the last
                // page.
                if (mIsLoading || !mHasMore) return;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int lastVisible = layoutManager.findLastVisibleItemPosition();
                    int totalItems = mAdapter.getItemCount();
                    // getItemCount includes the footer row. With 10 records and no footer,
                    // totalItems is 10, so the next page is requested once position 8 is visible.
                    if (lastVisible >= totalItems - 2) {
                        loadMore();
                    }
                }
            }
        });

        // 加载数据
        loadData(true);
    }

    private void refreshData() {
        // A pull while a page is still loading is dropped before the page number is reset, so the
        // late page is appended after the page it follows.
        if (mIsLoading) return;
        mCurrentPage = 1;
        mHasMore = true;
        loadData(true);
    }

    /**
     * Only the scroll listener calls this, and it first checks mIsLoading, so loadData's guard
     * does not swallow this increment.
     */
    private void loadMore() {
        mCurrentPage++;
        loadData(false);
    }

    /**
     * isRefresh decides whether the result replaces the list or is appended to it; the page number
     * is always read from mCurrentPage.
     */
    private void loadData(final boolean isRefresh) {
        if (mIsLoading) return;
        mIsLoading = true;

        CommonHttpUtil.getIncomeRecord(mCurrentPage, PAGE_LIMIT, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                // The callback can arrive after the dialog is gone, and then no view is touched.
                if (!isAdded()) return;
                mIsLoading = false;
                // Stops the spinner for both refresh and load-more results.
                mSwipeRefresh.setRefreshing(false);

                IncomeRecordListBean bean = JSON.parseObject(info, IncomeRecordListBean.class);
                // A missing body or data list counts as the end of the records. On a page-1
                // refresh the empty view replaces the list.
                if (bean == null || bean.getData() == null) {
                    // 列表为空
                    if (isRefresh) {
                        mAdapter.setData(new ArrayList<IncomeRecordItemBean>());
                        if (mCurrentPage == 1) {
                            mEmptyView.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                        }
                    }
                    mHasMore = false;
                    mAdapter.showFooter(true);
                    return;
                }

                List<IncomeRecordItemBean> dataList = bean.getData();

                // An empty first page shows the empty view and stops further page requests without
                // adding a footer.
                if (mCurrentPage == 1) {
                    if (dataList == null || dataList.isEmpty()) {
                        mAdapter.setData(new ArrayList<IncomeRecordItemBean>());
                        mEmptyView.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.GONE);
                        mHasMore = false;
                        return;
                    }
                }
                mEmptyView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);

                // For example, page 2 of lastPage 3 keeps paging, while page 3 of 3 stops it.
                mHasMore = bean.getCurrentPage() < bean.getLastPage();

                if (isRefresh) {
                    mAdapter.setData(dataList);
                } else {
                    mAdapter.addData(dataList);
                }

                // A refresh has already cleared the footer in setData, so it is only added here
                // when this page is the last.
                if (!mHasMore) {
                    mAdapter.showFooter(true);
                }
            }

            @Override
            public void onError() {
                if (!isAdded()) return;
                mIsLoading = false;
                // A failed load-more gives its page back, so the next one asks for it again.
                if (!isRefresh) mCurrentPage--;
                mSwipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    protected boolean canCancel() {
        return true;
    }

    @Override
    protected int getDialogStyle() {
        return R.style.DialogTransparent;
    }

    /**
     * 适配器
     */
    private class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<IncomeRecordItemBean> mItems = new ArrayList<>();

        private boolean mShowFooter = false;

        /**
         * Replaces all records and clears the footer flag; notifyDataSetChanged also removes a
         * footer row that was on screen.
         */
        void setData(List<IncomeRecordItemBean> data) {
            mItems.clear();
            mItems.addAll(data);
            mShowFooter = false;
            notifyDataSetChanged();
        }

        /**
         * The new rows are reported starting at the old record count, which is where they were
         * appended.
         */
        void addData(List<IncomeRecordItemBean> data) {
            int lastCount = mItems.size();
            mItems.addAll(data);
            notifyItemRangeInserted(lastCount, data.size());
        }

        void showFooter(boolean show) {
            // The guard stops the same footer row from being reported as inserted or removed
            // twice.
            if (mShowFooter == show) return;
            mShowFooter = show;
            if (show) {
                // The footer sits right after the last record, so its index equals the record
                // count.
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
                footer.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                footer.setGravity(Gravity.CENTER);
                // The padding is in pixels, and setTextSize(float) takes scaled pixels.
                footer.setPadding(0, 24, 0, 24);
                footer.setText("-到底了-");
                footer.setTextColor(0xFF999999);
                footer.setTextSize(12);
                // RecyclerView.ViewHolder is abstract, so the plain footer view is wrapped in an
                // empty anonymous subclass.
                return new RecyclerView.ViewHolder(footer) {};
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_income_record, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == TYPE_FOOTER) {
                return;
            }
            // The footer case has returned, so position is below mItems.size() and the cast and
            // get are in range.
            ItemViewHolder h = (ItemViewHolder) holder;
            IncomeRecordItemBean item = mItems.get(position);
            // A missing related member, mobile, level name or time is shown as empty text.
            String mobile = "";
            String levelName = "";
            if (item.getRelatedMember() != null) {
                if (item.getRelatedMember().getMobile() != null) {
                    mobile = item.getRelatedMember().getMobile();
                }
                if (item.getRelatedMember().getLevelName() != null) {
                    levelName = item.getRelatedMember().getLevelName();
                }
            }
            String date = "";
            if (item.getCreateTime() != null) {
                date = item.getCreateTime();
            }
            h.name.setText(mobile);
            h.memberType.setText(levelName);
            h.date.setText(date);
            // Formats to two decimals in the default locale, so an amount of 12.5 shows as ¥12.50.
            h.amount.setText("¥" + String.format("%.2f", item.getAmount()));
        }

        @Override
        public int getItemCount() {
            // One extra row is counted while the footer is shown.
            return mItems.size() + (mShowFooter ? 1 : 0);
        }

        /**
         * Looks up the four text views once, when a record row is inflated, so binding does not
         * search the row again.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            TextView memberType;
            TextView date;
            TextView amount;

            ItemViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.tv_name);
                memberType = itemView.findViewById(R.id.tv_member_type);
                date = itemView.findViewById(R.id.tv_date);
                amount = itemView.findViewById(R.id.tv_amount);
            }
        }
    }
}
