/*
 * Stand-in for the Facebook SDK's session states: Facebook sign-in can't be had here.
 */
package com.facebook;

/**
 * The SDK has more states, such as CREATED, OPENING and CLOSED_LOGIN_FAILED.
 */
public enum SessionState {
    OPENED,
    CLOSED
}
