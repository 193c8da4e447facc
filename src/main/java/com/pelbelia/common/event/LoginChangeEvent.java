/*
 * Carries no data; its only content is the fact that it was posted.
 */
package com.pelbelia.common.event;

/** Posted after every login and logout. */
public class LoginChangeEvent {

    public LoginChangeEvent() {
    }
}
