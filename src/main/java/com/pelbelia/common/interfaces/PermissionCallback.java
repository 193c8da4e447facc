/*
 * Callback for permission requests: per-permission grant results, plus a signal for when all were
 * granted.
 */
package com.pelbelia.common.interfaces;

import java.util.Map;

public interface PermissionCallback {
    /**
     * 多个权限申请的回调
     * @param states key 为权限名  value 申请结果  true 已授权 false 被拒绝授权
     */
    void onResult(Map<String, Boolean> states);

    /**
     * 所有权限都已经申请通过的回调
     */
    void onAllGranted();
}
