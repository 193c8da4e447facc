/*
 * Remembers the last connected endpoint so that a repeat pairing against that same host and ports
 * may omit the code. Every other case goes through TvTargetPolicy.validatePairingCode.
 * recordConnected arms the exemption and clear revokes it.
 */
package com.obrilia.app.tvinstall;

/** Allows an empty pairing code only for the endpoint that was last connected. */
final class TvPairingAuthorization {
    private String connectedHost;
    private int connectedPort;
    private int pairingPort;

    String validatePairingCode(TvDevice device, String code) {
        String trimmed = code == null ? "" : code.trim();
        // A code of only whitespace counts as empty. Host, connect port and pairing port must all
        // match; before any recordConnected the stored host is null, so the host check fails.
        if (trimmed.isEmpty() && device.host.equals(connectedHost)
                && device.connectPort == connectedPort
                && device.pairingPort == pairingPort) return "";
        return TvTargetPolicy.validatePairingCode(device.pairingPort, trimmed);
    }

    void recordConnected(TvDevice device) {
        connectedHost = device.host;
        connectedPort = device.connectPort;
        pairingPort = device.pairingPort;
    }

    void clear() {
        connectedHost = null;
        connectedPort = 0;
        pairingPort = 0;
    }
}
