/*
 * Values a pan gesture's interaction type can take, from no lock to seek, brightness or volume.
 */
package com.obrilia.app.player;

/** 平移手势方向锁定后的唯一交互类型。 */
public enum PlayerPanGestureType {
    NONE,
    SEEK,
    BRIGHTNESS,
    VOLUME
}
