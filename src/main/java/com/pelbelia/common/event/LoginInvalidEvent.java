package com.pelbelia.common.event;

/**
 * 登录失效（token 过期）事件。
 */
public class LoginInvalidEvent {
}
