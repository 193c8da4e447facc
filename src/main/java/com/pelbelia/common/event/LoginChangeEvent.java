package com.pelbelia.common.event;

public class LoginChangeEvent {

    public LoginChangeEvent() {
    }
}
