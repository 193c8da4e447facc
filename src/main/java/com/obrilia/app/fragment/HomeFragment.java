package com.obrilia.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.obrilia.app.R;
import com.obrilia.app.activity.MainActivity;
import com.obrilia.app.util.VideoPlayLauncher;
import com.pelbelia.common.ReviewModeManager;
import com.pelbelia.common.bean.RecommendBean;
import com.pelbelia.common.glide.ImgLoader;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页（ViewPager2 第 0 页）：头部文字标签“全部观看”/“热门推荐”对应的合集。
 * 第一个合集大图展示，其余在右侧网格；“更多分类”进入第一个分类。
 */
public class HomeFragment extends Fragment {

    /** true: 全部观看, false: 热门推荐. The header starts on "watch all". */
    private boolean mAll = true;
    private final List<RecommendBean> mItems = new ArrayList<>();
    private ImageView mFeatureImage;
    private TextView mFeatureTitle;
    private View mSide;
    private View mEmpty;
    private RecyclerView mList;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFeatureImage = view.findViewById(R.id.iv_home_feature);
        mFeatureTitle = view.findViewById(R.id.tv_home_feature_title);
        mSide = view.findViewById(R.id.ll_home_side);
        mEmpty = view.findViewById(R.id.tv_home_empty);
        mList = view.findViewById(R.id.rv_home_list);
        mList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mList.setAdapter(new HomeAdapter());
        mFeatureImage.setOnClickListener(v -> {
            if (!mItems.isEmpty()) VideoPlayLauncher.openRecommend(this, mItems.get(0));
        });
        view.findViewById(R.id.tv_home_more).setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).openFirstCategory();
        });
        // The header's text tabs and bell follow the feature image and the side column.
        mFeatureImage.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> alignHeader());
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        VideoPlayLauncher.resetOpening();
    }

    public void switchData(boolean all) {
        mAll = all;
        loadData();
    }

    public void refreshData() {
        loadData();
        if (mFeatureImage != null) mFeatureImage.post(this::alignHeader);
    }

    private void alignHeader() {
        if (isAdded() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).alignHomeHeaderToContent(mFeatureImage, mSide);
        }
    }

    private void loadData() {
        if (getView() == null) return;
        final boolean all = mAll;
        CommonHttpUtil.getHomeCollections(all, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                // A reply for the other tab (switched meanwhile) is dropped.
                if (!isAdded() || getView() == null || all != mAll) return;
                List<RecommendBean> list = JSON.parseArray(info, RecommendBean.class);
                mItems.clear();
                if (list != null) mItems.addAll(list);
                bind();
            }
        });
    }

    private void bind() {
        RecommendBean first = mItems.isEmpty() ? null : mItems.get(0);
        mFeatureTitle.setText(first != null ? first.getName() : "");
        if (first != null) {
            ImgLoader.display(requireContext(), first.getCover(), mFeatureImage);
        } else {
            mFeatureImage.setImageDrawable(null);
        }
        mEmpty.setVisibility(mItems.size() <= 1 ? View.VISIBLE : View.GONE);
        mList.getAdapter().notifyDataSetChanged();
    }

    /** The collections after the featured one, in item_recent_watch cells two rows high. */
    private class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_watch, parent, false);
            return new RecyclerView.ViewHolder(v) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            RecommendBean item = mItems.get(position + 1);
            View v = holder.itemView;
            if (mList.getHeight() > 0) v.getLayoutParams().height = mList.getHeight() / 2;
            ImgLoader.display(v.getContext(), item.getCover(), v.findViewById(R.id.iv_thumbnail));
            ((TextView) v.findViewById(R.id.tv_title)).setText(item.getName());
            boolean vip = item.isVip() && !ReviewModeManager.getInstance().getHiddenModules().contains("vip_video");
            v.findViewById(R.id.iv_vip_badge).setVisibility(vip ? View.VISIBLE : View.GONE);
            TextView badge = v.findViewById(R.id.tv_badge_right);
            badge.setText(item.getVideoCount() + "集");
            badge.setVisibility(View.VISIBLE);
            v.setOnClickListener(x -> VideoPlayLauncher.openRecommend(HomeFragment.this, item));
        }

        @Override
        public int getItemCount() {
            return Math.max(0, mItems.size() - 1);
        }
    }
}
