/*
 * Opens the video player for recommend, history and favorite items through one shared path.
 * beginOpen claims a static sOpening flag, validation checks content and login, then a user-info
 * request picks between the player and a VIP tip dialog. Every early exit calls cancelOpen to
 * release the flag; after startActivity the flag stays set until resetOpening is called. The entry
 * points differ only in validation and in which intent builder supplies the title, collect id and
 * video id.
 */
package com.obrilia.app.util;

import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.obrilia.app.activity.SettingsActivity;
import com.obrilia.app.activity.VideoPlayerActivity;
import com.obrilia.app.player.listening.VideoPlaybackService;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.bean.RecommendBean;
import com.pelbelia.common.bean.UserInfoBean;
import com.pelbelia.common.bean.VideoHistoryItemBean;
import com.pelbelia.common.bean.VideoHistoryVideoBean;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;
import com.pelbelia.common.utils.ClickUtil;

import java.util.List;

/**
 * Shared open-entry for recommend, history, and favorite items to launch VideoPlayerActivity.
 */
public final class VideoPlayLauncher {

    /**
     * All three entry points share this flag, so only one open at a time can be pending across
     * them.
     */
    private static boolean sOpening;

    private VideoPlayLauncher() {
    }

    /**
     * Clears the flag that stays set after a successful start; call it when another open should be
     * accepted.
     */
    public static void resetOpening() {
        sOpening = false;
    }

    public static void openRecommend(final Fragment fragment, final RecommendBean item) {
        // beginOpen sets the flag before validation, which is why a failed validation must call
        // cancelOpen.
        if (!beginOpen(fragment)) return;
        if (!validateRecommend(fragment, item)) {
            cancelOpen();
            return;
        }
        checkVipAndPlay(fragment, () -> startPlayer(fragment, buildRecommendIntent(fragment, item)));
    }

    public static void openHistory(final Fragment fragment, final VideoHistoryItemBean item) {
        if (!beginOpen(fragment)) return;
        if (!validateHistory(fragment, item)) {
            cancelOpen();
            return;
        }
        checkVipAndPlay(fragment, () -> startPlayer(fragment, buildHistoryIntent(fragment, item)));
    }

    /**
     * Favorites reuse the history validation but build their intent with buildFavoriteIntent.
     */
    public static void openFavorite(final Fragment fragment, final VideoHistoryItemBean item) {
        if (!beginOpen(fragment)) return;
        if (!validateHistory(fragment, item)) {
            cancelOpen();
            return;
        }
        checkVipAndPlay(fragment, () -> startPlayer(fragment, buildFavoriteIntent(fragment, item)));
    }

    /**
     * Refuses when the fragment is detached, when ClickUtil throttles the tap or when another open
     * is pending; otherwise claims the flag.
     */
    private static boolean beginOpen(Fragment fragment) {
        if (fragment == null || !fragment.isAdded()) return false;
        if (!ClickUtil.canClick() || sOpening) return false;
        sOpening = true;
        return true;
    }

    private static void cancelOpen() {
        sOpening = false;
    }

    private static void promptLoginAndOpenMember(Fragment fragment) {
        Toast.makeText(fragment.requireContext(), "请先登录", Toast.LENGTH_SHORT).show();
        fragment.startActivity(new Intent(fragment.requireActivity(), SettingsActivity.class));
    }

    /**
     * Empty content is checked before login, so a logged-out user tapping an item with no videos
     * sees the empty-content toast, not the login prompt.
     */
    private static boolean validateRecommend(Fragment fragment, RecommendBean item) {
        if (item == null || item.getVideoCount() <= 0) {
            Toast.makeText(fragment.requireContext(), "该视频暂时没有内容，请稍后再试", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!CommonAppConfig.getInstance().isLogin()) {
            promptLoginAndOpenMember(fragment);
            return false;
        }
        return true;
    }

    private static boolean validateHistory(Fragment fragment, VideoHistoryItemBean item) {
        // The video count is a string here; only null or exactly "0" counts as empty.
        if (item == null || item.getVideoCount() == null || "0".equals(item.getVideoCount())) {
            Toast.makeText(fragment.requireContext(), "该视频暂时没有内容，请稍后再试", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!CommonAppConfig.getInstance().isLogin()) {
            promptLoginAndOpenMember(fragment);
            return false;
        }
        return true;
    }

    /**
     * Fetches user info on every open; the fragment is checked again in the callback because the
     * reply arrives after the tap, when the fragment may have detached.
     */
    private static void checkVipAndPlay(final Fragment fragment, final Runnable onPlay) {
        CommonHttpUtil.getUserInfo(new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (!fragment.isAdded()) {
                    cancelOpen();
                    return;
                }
                UserInfoBean user = JSON.parseObject(info, UserInfoBean.class);
                if (user == null) {
                    cancelOpen();
                    return;
                }
                // Level 0 releases the flag and shows the VIP tip dialog in the child manager; any
                // other level runs onPlay.
                if (user.getLevel() == 0) {
                    cancelOpen();
                    com.obrilia.app.dialog.VipTipDialogFragment.newInstance("试看已结束，请开通会员")
                            .show(fragment.getChildFragmentManager(), "VipTipDialog");
                } else {
                    onPlay.run();
                }
            }

            // Both error callbacks only release the flag and show no message.
            @Override
            public void onError(int code, String msg) {
                cancelOpen();
            }

            @Override
            public void onError() {
                cancelOpen();
            }
        });
    }

    /**
     * The first video in the list supplies the video id; a null or empty list leaves that extra
     * out.
     */
    private static Intent buildRecommendIntent(Fragment fragment, RecommendBean item) {
        Intent intent = new Intent(fragment.requireActivity(), VideoPlayerActivity.class);
        intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO_TITLE, item.getName());
        intent.putExtra(VideoPlayerActivity.EXTRA_COLLECT_ID, item.getId());
        List<VideoHistoryVideoBean> videos = item.getVideos();
        if (videos != null && !videos.isEmpty()) {
            intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO_ID, videos.get(0).getVideoId());
        }
        return intent;
    }

    private static Intent buildHistoryIntent(Fragment fragment, VideoHistoryItemBean item) {
        Intent intent = new Intent(fragment.requireActivity(), VideoPlayerActivity.class);
        intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO_TITLE, item.getCollectName());
        intent.putExtra(VideoPlayerActivity.EXTRA_COLLECT_ID, item.getCollectId());
        List<VideoHistoryVideoBean> videos = item.getVideos();
        if (videos != null && !videos.isEmpty()) {
            intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO_ID, videos.get(0).getVideoId());
        }
        return intent;
    }

    private static Intent buildFavoriteIntent(Fragment fragment, VideoHistoryItemBean item) {
        Intent intent = new Intent(fragment.requireActivity(), VideoPlayerActivity.class);
        intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO_TITLE, item.getCollectName());
        intent.putExtra(VideoPlayerActivity.EXTRA_COLLECT_ID, item.getCollectId());
        // A favorite's own positive video id, e.g. 42, is used first; otherwise the first listed
        // video is used, as for history.
        if (item.getVideoId() > 0) {
            intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO_ID, item.getVideoId());
        } else {
            List<VideoHistoryVideoBean> videos = item.getVideos();
            if (videos != null && !videos.isEmpty()) {
                intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO_ID, videos.get(0).getVideoId());
            }
        }
        return intent;
    }

    private static void startPlayer(Fragment fragment, Intent intent) {
        // Checked again because this runs from the async callback; a detached fragment releases
        // the flag instead of starting the player.
        if (!fragment.isAdded()) {
            cancelOpen();
            return;
        }
        // Background listening is closed only once a new video really opens.
        VideoPlaybackService.closeListeningForNewVideo();
        fragment.startActivity(intent);
    }
}
