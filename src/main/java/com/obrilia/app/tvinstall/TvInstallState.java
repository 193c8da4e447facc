/*
 * Guards an installation workflow as a string state machine that starts at IDLE. move checks the
 * requested state against the current one and only then assigns it. Both methods hold the object
 * lock, so concurrent callers never see a half-applied transition.
 */
package com.obrilia.app.tvinstall;

public final class TvInstallState {
    private String state = "IDLE";

    public synchronized String current() {
        return state;
    }

    public synchronized void move(String next) {
        // A rejected move throws and leaves the state unchanged. For example, from
        // FETCHING_RELEASE a jump straight to VERIFYING_INSTALL is accepted, skipping the download
        // steps, but SENDING is not.
        boolean ok = switch (state) {
            case "IDLE" -> "DISCOVERING".equals(next) || "DEVICE_SELECTED".equals(next);
            case "DISCOVERING" -> "DEVICE_SELECTED".equals(next) || "IDLE".equals(next);
            case "DEVICE_SELECTED" -> "AUTHORIZING".equals(next) || "DISCOVERING".equals(next);
            case "AUTHORIZING" -> "CONNECTED".equals(next);
            case "CONNECTED" -> "CHECKING_DEVICE".equals(next);
            case "CHECKING_DEVICE" -> "AWAITING_DEVICE_APPROVAL".equals(next);
            case "AWAITING_DEVICE_APPROVAL" -> "FETCHING_RELEASE".equals(next);
            case "FETCHING_RELEASE" -> "DOWNLOADING".equals(next) || "VERIFYING_INSTALL".equals(next);
            case "DOWNLOADING" -> "VERIFYING_APK".equals(next);
            case "VERIFYING_APK" -> "SENDING".equals(next);
            case "SENDING" -> "INSTALLING".equals(next) || "AWAITING_TV_CONFIRMATION".equals(next);
            case "INSTALLING" -> "VERIFYING_INSTALL".equals(next) || "AWAITING_TV_CONFIRMATION".equals(next);
            case "AWAITING_TV_CONFIRMATION" -> "VERIFYING_INSTALL".equals(next);
            case "VERIFYING_INSTALL" -> "SUCCEEDED".equals(next);
            // Terminal states can only return to IDLE, which makes the machine ready for another
            // run.
            case "SUCCEEDED", "FAILED", "CANCELLED" -> "IDLE".equals(next);
            default -> throw new IllegalStateException("Invalid current state");
        };
        // Any active (non-idle, non-terminal) state may also move to FAILED or CANCELLED.
        if (!ok && !(!("IDLE".equals(state) || "SUCCEEDED".equals(state) || "FAILED".equals(state) || "CANCELLED".equals(state))
                && ("FAILED".equals(next) || "CANCELLED".equals(next)))) {
            throw new IllegalStateException("Invalid installation transition");
        }
        // State is assigned only after validation, so it always holds one of the listed names and
        // the default branch is never reached through move. A null or unknown next fails every
        // equals check and throws.
        state = next;
    }
}
