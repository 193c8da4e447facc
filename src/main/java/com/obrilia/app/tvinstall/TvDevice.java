/*
 * Tracks one TV host and the ports learned from its network service advertisements, and derives
 * which port to connect on. Each mark method records a kind of service and captures the current
 * connectPort as that service's port, then refreshPreferredConnectPort recomputes connectPort from
 * those captured ports. mergeFrom folds a later record for the same host into this one, and
 * snapshot copies every field, including the private service flags and ports.
 */
package com.obrilia.app.tvinstall;

public final class TvDevice {
    public final String host;
    public int connectPort;
    public int pairingPort;
    public String displayName;
    private boolean tlsConnectService;
    private boolean tlsPairingService;
    private boolean directAdbService;
    private int tlsConnectPort;
    private int directConnectPort;

    public TvDevice(String host, int connectPort, int pairingPort, String displayName) {
        this.host = host;
        this.connectPort = connectPort;
        this.pairingPort = pairingPort;
        // A null name falls back to a fixed default label, so displayName is never null after
        // construction.
        this.displayName = displayName == null ? "可安装电视" : displayName;
    }

    public String endpoint() {
        return host + ":" + connectPort;
    }

    public TvDevice snapshot() {
        TvDevice copy = new TvDevice(host, connectPort, pairingPort, displayName);
        copy.tlsConnectService = tlsConnectService;
        copy.tlsPairingService = tlsPairingService;
        copy.directAdbService = directAdbService;
        copy.tlsConnectPort = tlsConnectPort;
        copy.directConnectPort = directConnectPort;
        return copy;
    }

    public boolean isConnectionReady() {
        // Zero or a negative value means no connect port has been discovered yet.
        return connectPort > 0;
    }

    public void markTlsConnectService() {
        tlsConnectService = true;
        // Captures the port advertised when the mark is made; if connectPort is still 0, the TLS
        // port stays unset.
        if (connectPort > 0) tlsConnectPort = connectPort;
        refreshPreferredConnectPort();
    }

    public void markTlsPairingService() {
        tlsPairingService = true;
        refreshPreferredConnectPort();
    }

    public void markDirectAdbService() {
        directAdbService = true;
        if (connectPort > 0) directConnectPort = connectPort;
        refreshPreferredConnectPort();
    }

    public boolean needsMoreDiscovery() {
        // Discovery is incomplete when pairing was seen without any TLS connect port, or when a
        // TLS connect service was seen without its pairing service.
        return (tlsPairingService && tlsConnectPort <= 0) || (tlsConnectService && !tlsPairingService);
    }

    public boolean canStartInstall(boolean requireCompleteDiscovery) {
        // For example, connectPort 5555 with only a TLS connect service seen passes when
        // requireCompleteDiscovery is false and fails when it is true.
        return isConnectionReady() && (!requireCompleteDiscovery || !needsMoreDiscovery());
    }

    public void mergeFrom(TvDevice other, boolean updateDisplayName) {
        // Records for other hosts are ignored. Service flags are only ever OR-ed in, so they are
        // never cleared, and non-positive ports never overwrite known ones.
        if (other == null || !host.equals(other.host)) return;
        if (other.pairingPort > 0) pairingPort = other.pairingPort;
        tlsConnectService |= other.tlsConnectService;
        tlsPairingService |= other.tlsPairingService;
        directAdbService |= other.directAdbService;
        if (other.tlsConnectPort > 0) tlsConnectPort = other.tlsConnectPort;
        if (other.directConnectPort > 0) directConnectPort = other.directConnectPort;
        // Service-specific ports are tracked separately; only a plain advertisement sets connectPort directly.
        if (!other.tlsConnectService && !other.directAdbService && other.connectPort > 0) connectPort = other.connectPort;
        refreshPreferredConnectPort();
        // A blank incoming name never replaces the current one.
        if (updateDisplayName && other.displayName != null && !other.displayName.trim().isEmpty()) displayName = other.displayName;
    }

    private void refreshPreferredConnectPort() {
        // Priority: TLS port when pairing is known, then the direct port, then the TLS port. With
        // pairing seen, tlsConnectPort 37000 and directConnectPort 5555, the result is 37000;
        // without pairing it is 5555. If no captured port is positive, connectPort is left
        // unchanged.
        if (tlsPairingService && tlsConnectPort > 0) connectPort = tlsConnectPort;
        else if (directConnectPort > 0) connectPort = directConnectPort;
        else if (tlsConnectPort > 0) connectPort = tlsConnectPort;
    }

    public String addressHint() {
        return connectPort > 0
            ? "电视地址 " + host + ":" + connectPort
            : "电视地址 " + host + "（连接端口待发现）";
    }

    public String maskedAddress() {
        String[] parts = host.split("\\.");
        if (parts.length != 4) return "局域网设备";
        String tail = parts[2] + "." + parts[3];
        return connectPort > 0
            ? "地址尾号 " + tail + ":" + connectPort
            : "地址尾号 " + tail + "（连接端口待发现）";
    }
}
