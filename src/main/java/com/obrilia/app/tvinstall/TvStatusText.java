/*
 * Maps install-state names to the status labels shown to the user, one label per known name;
 * comparisons are exact and case-sensitive.
 */
package com.obrilia.app.tvinstall;

public final class TvStatusText {
    private TvStatusText() {}

    public static String forState(String state) {
        if ("IDLE".equals(state)) return "准备连接电视";
        if ("DISCOVERING".equals(state)) return "正在扫描";
        if ("DEVICE_SELECTED".equals(state)) return "已选择电视";
        if ("AUTHORIZING".equals(state)) return "等待电视授权";
        if ("CONNECTED".equals(state)) return "连接成功";
        if ("CHECKING_DEVICE".equals(state)) return "正在检查电视";
        if ("AWAITING_DEVICE_APPROVAL".equals(state)) return "请确认连接的电视";
        if ("FETCHING_RELEASE".equals(state)) return "正在获取电视端应用";
        if ("DOWNLOADING".equals(state)) return "正在下载";
        if ("VERIFYING_APK".equals(state)) return "下载成功";
        if ("SENDING".equals(state)) return "正在发送";
        if ("INSTALLING".equals(state)) return "正在安装";
        if ("AWAITING_TV_CONFIRMATION".equals(state)) return "等待在电视上确认";
        if ("VERIFYING_INSTALL".equals(state)) return "正在核验安装结果";
        if ("SUCCEEDED".equals(state)) return "安装成功";
        if ("FAILED".equals(state)) return "安装失败";
        if ("CANCELLED".equals(state)) return "已取消";
        // Any other name, including null, a lowercase variant or an unlisted state, throws
        // IllegalArgumentException rather than yielding an empty label.
        throw new IllegalArgumentException("未知电视安装状态");
    }
}
