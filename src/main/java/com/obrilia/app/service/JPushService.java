package com.obrilia.app.service;

import cn.jpush.android.service.JCommonService;

/**
 * 极光 SDK 的通用服务（JCommonService）
 */
public class JPushService extends JCommonService {
}
