/*
 * Finds TVs reachable over ADB on the phone's Wi-Fi in three ways: DNS-SD discovery for three ADB
 * service types, a background TCP sweep of port 5555 across the local IPv4 subnet, and manually
 * entered targets. Discovered services are resolved one at a time through a queue and checked
 * against the current route by TvTargetPolicy. Results are then merged per host into a shared
 * device map before the listener is told. start() runs once and the sweep thread later ends the
 * session by itself, or close() ends it early; after either, closed makes publishing and resolving
 * stop.
 */
package com.obrilia.app.tvinstall;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import java.io.Closeable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * 通过 mDNS 与局域网 5555 端口扫描发现可用 ADB 的电视。
 */
public final class TvDeviceDiscovery implements Closeable {
    /**
     * onDevice can arrive on NSD callback threads, scanner pool threads or the thread calling
     * manual(), always while the device map is locked; onFinished comes only from a natural
     * finish, never from close().
     */
    public interface Listener { void onDevice(TvDevice device); void onFinished(); }

    /**
     * Service names are compared with their trailing dot stripped, so a reported type with or
     * without the final dot still matches.
     */
    private static final String[] TYPES = {
            "_adb-tls-pairing._tcp.", "_adb-tls-connect._tcp.", "_adb._tcp."
    };
    /**
     * Shortest session length, counted from the start of the sweep, so late mDNS answers still
     * have time to arrive.
     */
    private static final long MIN_DISCOVERY_SECONDS = 8;
    /**
     * Upper bound, also counted from the sweep start, on waiting for port probes before they are
     * cut off with shutdownNow.
     */
    private static final long MAX_DISCOVERY_SECONDS = 30;
    private final Context context;
    private final NsdManager nsd;
    private final Listener listener;
    /**
     * Every registered discovery listener is kept here so releaseDiscoveryResources can stop each
     * of them.
     */
    private final List<NsdManager.DiscoveryListener> discoveries = new ArrayList<>();
    /**
     * Requests waiting for their turn to resolve; guarded by this object's lock together with
     * pendingResolves and activeResolve.
     */
    private final ArrayDeque<ResolveRequest> resolveQueue = new ArrayDeque<>();
    /**
     * Holds both queued requests and the active one, keyed by type plus newline plus service name,
     * to drop duplicate sightings while a request is outstanding.
     */
    private final Map<String, ResolveRequest> pendingResolves = new LinkedHashMap<>();
    /**
     * Keyed by host string; publish also locks the map explicitly so that lookup, insert or merge,
     * and notification happen as one step.
     */
    private final Map<String, TvDevice> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    private final TvNetworkRoute debugScanRoute;
    /**
     * Twelve probe threads; each probe can block for up to 250 ms in connect.
     */
    private final ExecutorService scanner = Executors.newFixedThreadPool(12);
    /**
     * Counted down by close() or finishNaturally() to wake the sweep thread early from its minimum
     * wait.
     */
    private final CountDownLatch stopSignal = new CountDownLatch(1);
    private Thread coordinatorThread;
    /**
     * At most one resolve is outstanding; resolveNext issues a new one only while this is null.
     */
    private ResolveRequest activeResolve;
    private WifiManager.MulticastLock multicastLock;
    private boolean started;
    /**
     * Volatile because pool threads, NSD callbacks and the sweep thread read it without taking the
     * object lock.
     */
    private volatile boolean closed;

    public TvDeviceDiscovery(Context context, Listener listener) {
        this(context, listener, false, "");
    }

    public TvDeviceDiscovery(Context context, Listener listener,
            boolean allowEmulatorTarget, String configuredScanRoute) {
        // The application context is stored, and every system service is looked up through it.
        this.context = context.getApplicationContext();
        this.listener = listener;
        nsd = (NsdManager) this.context.getSystemService(Context.NSD_SERVICE);
        // When non-null, this route replaces the detected Wi-Fi route for the port sweep only;
        // manual and mDNS validation still use routeOrNull.
        debugScanRoute = TvTargetPolicy.debugEmulatorScanRoute(
                allowEmulatorTarget, configuredScanRoute);
    }

    public synchronized void start() {
        // A second call, or a call after close or a natural finish, does nothing.
        if (closed || started) return;
        started = true;
        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            multicastLock = wifi.createMulticastLock("qpt-tv-adb-discovery");
            // Not reference counted, so the single release in releaseDiscoveryResources frees it
            // whatever the number of acquires.
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
        }
        // Without an NSD service only the port sweep runs.
        if (nsd != null) {
            for (String type : TYPES) {
                try {
                    // Each type gets its own listener, so a failure to start one type leaves the
                    // others running.
                    discover(type);
                } catch (RuntimeException ignored) {
                    // 单个服务类型启动失败时，仍继续使用其它发现通道。
                }
            }
        }
        // This thread sweeps the subnet, waits out the minimum session time and then calls
        // finishNaturally, so it alone decides the natural end of the session.
        coordinatorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                scanLegacy5555();
            }
        }, "qpt-tv-legacy-scan");
        // As a daemon it does not keep the JVM alive on its own.
        coordinatorThread.setDaemon(true);
        coordinatorThread.start();
    }

    public TvDevice manual(String raw) {
        TvNetworkRoute route = requireRoute();
        String endpoint = TvTargetPolicy.validate(raw, route.localIp(), route.prefix());
        int colon = endpoint.lastIndexOf(':');
        TvDevice device = new TvDevice(
                endpoint.substring(0, colon),
                Integer.parseInt(endpoint.substring(colon + 1)),
                0, "手动添加的电视");
        device.markDirectAdbService();
        // pairingOnly is false here, so the listener hears of the device only if its connect port
        // is above zero.
        publish(device, false, false);
        return device;
    }

    /**
     * Unlike manual(String), this accepts a non-Wi-Fi route when emulator targets are allowed, and
     * a positive pairing port marks the device as TLS pairing plus TLS connect.
     */
    public TvDevice manual(String host, String rawPairingPort, String rawConnectPort,
            String rawPairingCode, boolean allowEmulatorTarget) {
        TvNetworkRoute route = manualRouteOrNull(allowEmulatorTarget);
        if (route == null) {
            throw new IllegalStateException("无法读取当前网络路由，请确认手机和电视连接同一 Wi-Fi");
        }
        TvTargetPolicy.ManualTarget target = TvTargetPolicy.validateManual(
                host, rawPairingPort, rawConnectPort, rawPairingCode,
                route.localIp(), route.prefix(), allowEmulatorTarget
        );
        TvDevice device = new TvDevice(
                target.host, target.connectPort, target.pairingPort, "手动添加的电视"
        );
        if (target.pairingPort > 0) {
            device.markTlsConnectService();
            device.markTlsPairingService();
        } else {
            device.markDirectAdbService();
        }
        // With a pairing port the listener is notified even when the connect port is still 0,
        // because pairingOnly is true.
        publish(device, target.pairingPort > 0, false);
        return device;
    }

    private void discover(final String type) {
        // Callbacks run on NSD's threads; found services of another type are ignored, and lost
        // ones are dropped from the resolve queue.
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String ignored) { }
            @Override public void onServiceFound(NsdServiceInfo service) {
                if (!closed && sameServiceType(type, service.getServiceType())) {
                    enqueueResolve(type, service);
                }
            }
            @Override public void onServiceLost(NsdServiceInfo service) {
                discardResolve(type, service);
            }
            @Override public void onDiscoveryStopped(String ignored) { }
            // Failures to start or stop call stopServiceDiscovery on this listener; the listener
            // stays in discoveries and is stopped again on release, with any exception swallowed.
            @Override public void onStartDiscoveryFailed(String ignored, int errorCode) { stopSelf(this); }
            @Override public void onStopDiscoveryFailed(String ignored, int errorCode) { stopSelf(this); }
        };
        discoveries.add(listener);
        nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
    }

    private synchronized void enqueueResolve(String type, NsdServiceInfo service) {
        if (closed) return;
        // For example type "_adb._tcp." and name "tv" give the key "_adb._tcp.\ntv"; a second
        // sighting is skipped only while the first is still pending, and after it completes the
        // same service can be queued again.
        String key = type + '\n' + service.getServiceName();
        if (pendingResolves.containsKey(key)) return;
        ResolveRequest request = new ResolveRequest(type, key, service);
        pendingResolves.put(key, request);
        resolveQueue.addLast(request);
        resolveNext();
    }

    /**
     * Marking the request lost makes completeResolve drop a result that is already in flight; a
     * request that has not started is simply taken off the queue.
     */
    private synchronized void discardResolve(String type, NsdServiceInfo service) {
        ResolveRequest request = pendingResolves.remove(type + '\n' + service.getServiceName());
        if (request == null) return;
        request.lost = true;
        resolveQueue.remove(request);
    }

    /**
     * Callers hold this object's lock; this is reached from enqueueResolve and completeResolve,
     * both synchronized.
     */
    private void resolveNext() {
        if (closed || activeResolve != null) return;
        ResolveRequest request = resolveQueue.pollFirst();
        if (request == null) return;
        activeResolve = request;
        try {
            nsd.resolveService(request.service, request);
        } catch (RuntimeException ignored) {
            // A synchronous failure completes the request at once, which clears activeResolve and
            // moves on to the next entry, so one bad service cannot stall the queue.
            completeResolve(request, null);
        }
    }

    private synchronized void completeResolve(ResolveRequest request, NsdServiceInfo service) {
        // Callbacks that arrive after close, or for a request that is not the active one, are
        // ignored.
        if (closed || activeResolve != request) return;
        activeResolve = null;
        // The key is removed only if it still maps to this very request.
        if (pendingResolves.get(request.key) == request) pendingResolves.remove(request.key);
        try {
            if (!request.lost && service != null) publishResolved(request.type, service);
        } finally {
            // Runs in finally so the queue keeps moving even if publishing throws.
            resolveNext();
        }
    }

    /**
     * Builds a device that carries only the port for its own service type and leaves the other
     * port at 0, so mergeFrom can combine pairing and connect sightings of one host; e.g. a
     * pairing service on port 37000 gives pairingPort 37000 and connectPort 0.
     */
    private void publishResolved(String type, NsdServiceInfo service) {
        if (service.getHost() == null) return;
        String host = service.getHost().getHostAddress();
        try {
            TvNetworkRoute route = requireRoute();
            String endpoint = TvTargetPolicy.validate(
                    host + ':' + service.getPort(), route.localIp(), route.prefix());
            int colon = endpoint.lastIndexOf(':');
            // The host comes from the validated endpoint, while the ports below come straight from
            // the resolved service.
            TvDevice device = new TvDevice(endpoint.substring(0, colon), 0, 0, "发现的电视");
            if (type.startsWith("_adb-tls-pairing")) {
                device.pairingPort = service.getPort();
                device.markTlsPairingService();
            } else if (type.startsWith("_adb-tls-connect")) {
                device.connectPort = service.getPort();
                device.markTlsConnectService();
            } else {
                device.connectPort = service.getPort();
                device.markDirectAdbService();
            }
            // Only pairing services count as pairing-only; the true flag tells mergeFrom that the
            // data came from mDNS.
            publish(device, type.startsWith("_adb-tls-pairing"), true);
        } catch (Exception ignored) {
            // mDNS 是外部输入；非法地址不得影响后续发现。
        }
    }

    private void scanLegacy5555() {
        long scanStartedAt = System.nanoTime();
        try {
            // A debug route, when configured, is used without reading the network state.
            TvNetworkRoute route = debugScanRoute != null ? debugScanRoute : scanRouteOrNull();
            if (route == null) return;
            if (!TvTargetPolicy.isScannableRoute(route.localIp(), route.prefix())) return;
            int hosts = TvTargetPolicy.scanHostCount(route.prefix());
            if (hosts == 0) return;
            long ip = ipv4(route.localIp());
            long mask = (0xffffffffL << (32 - route.prefix())) & 0xffffffffL;
            long network = ip & mask;
            for (int offset = 1; offset <= hosts && !closed; offset++) {
                final String host = formatIpv4(network + offset);
                // The phone's own address is never probed.
                if (host.equals(route.localIp())) continue;
                try {
                    // Probes run on the pool in parallel; any failure, whether a refused
                    // connection, a timeout or a lookup error, silently means no device at that
                    // address.
                    scanner.execute(new Runnable() {
                        @Override public void run() {
                            if (closed) return;
                            try (Socket socket = new Socket()) {
                                socket.connect(new InetSocketAddress(InetAddress.getByName(host), 5555), 250);
                                TvDevice device = new TvDevice(host, 5555, 0, "发现的电视");
                                device.markDirectAdbService();
                                publish(device, false, false);
                            } catch (Exception ignored) { }
                        }
                    });
                } catch (RejectedExecutionException stopped) {
                    return;
                }
            }
        } finally {
            // Reached on every path out of the sweep, including the early returns when there is no
            // route, so a natural finish always follows unless close() came first.
            scanner.shutdown();
            try {
                // The 30-second budget counts from the sweep start; e.g. if submitting took 2 s,
                // queued probes get up to 28 s more before being interrupted.
                long forceDeadline = scanStartedAt
                        + TimeUnit.SECONDS.toNanos(MAX_DISCOVERY_SECONDS);
                if (!scanner.awaitTermination(
                        Math.max(0, forceDeadline - System.nanoTime()),
                        TimeUnit.NANOSECONDS)) {
                    scanner.shutdownNow();
                    // After shutdownNow, probes still running get one more second to stop.
                    scanner.awaitTermination(1, TimeUnit.SECONDS);
                }

                // 扫描结束后仍至少等待 MIN_DISCOVERY_SECONDS，让 mDNS 结果有时间到达；
                // close() 会通过 stopSignal 提前唤醒。
                long minimumDeadline = scanStartedAt
                        + TimeUnit.SECONDS.toNanos(MIN_DISCOVERY_SECONDS);
                // E.g. a sweep that ends 3 s after it started waits about 5 s more, unless
                // stopSignal is counted down first.
                long remaining = Math.max(0, minimumDeadline - System.nanoTime());
                if (!closed && remaining > 0) stopSignal.await(remaining, TimeUnit.NANOSECONDS);
            } catch (InterruptedException interrupted) {
                // close() interrupts this thread; the flag is restored and the session still goes
                // on to finishNaturally, which returns at once if already closed.
                Thread.currentThread().interrupt();
            }
            finishNaturally();
        }
    }

    /**
     * The first sighting of a host is stored as is, and later ones are merged into that stored
     * object, so the listener always receives the one shared instance per host.
     */
    private void publish(TvDevice found, boolean pairingOnly, boolean fromMdns) {
        if (closed) return;
        synchronized (devices) {
            TvDevice previous = devices.get(found.host);
            if (previous == null) {
                devices.put(found.host, found);
                previous = found;
            } else {
                previous.mergeFrom(found, fromMdns);
            }
            // 只有已知连接端口或配对服务的设备才通知监听者。
            if (listener != null && (previous.connectPort > 0 || pairingOnly)) {
                listener.onDevice(previous);
            }
        }
    }

    /**
     * E.g. "_adb._tcp." and "_adb._tcp" compare equal; a null reported type never matches.
     */
    private static boolean sameServiceType(String requested, String discovered) {
        if (discovered == null) return false;
        String left = requested.endsWith(".") ? requested.substring(0, requested.length() - 1) : requested;
        String right = discovered.endsWith(".") ? discovered.substring(0, discovered.length() - 1) : discovered;
        return left.equals(right);
    }

    /**
     * Used by manual(String) and mDNS publishing; throws IllegalStateException when neither
     * ConnectivityManager nor the WifiManager DHCP data yields a route.
     */
    private TvNetworkRoute requireRoute() {
        TvNetworkRoute route = routeOrNull();
        if (route == null) {
            throw new IllegalStateException("无法读取当前 Wi-Fi 路由，请确认手机和电视连接同一 Wi-Fi");
        }
        return route;
    }

    private TvNetworkRoute manualRouteOrNull(boolean allowEmulatorTarget) {
        TvNetworkRoute route = routeOrNull();
        // The fallback below is tried only when emulator targets are allowed and no Wi-Fi route
        // exists.
        if (route != null || !allowEmulatorTarget) return route;
        try {
            ConnectivityManager connectivity = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity == null) return null;
            Network active = connectivity.getActiveNetwork();
            NetworkCapabilities capabilities = active == null
                    ? null : connectivity.getNetworkCapabilities(active);
            // Any non-VPN active network is accepted here, and the first IPv4 address that
            // TvNetworkRoute.resolve accepts becomes the route.
            if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return null;
            }
            LinkProperties properties = connectivity.getLinkProperties(active);
            if (properties == null) return null;
            for (LinkAddress address : properties.getLinkAddresses()) {
                if (!(address.getAddress() instanceof Inet4Address)) continue;
                TvNetworkRoute profile = TvNetworkRoute.resolve(
                        address.getAddress().getHostAddress(),
                        address.getPrefixLength(), 0, 0);
                if (profile != null) return profile;
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        return null;
    }

    private TvNetworkRoute routeOrNull() {
        try {
            // 只使用手机的 Wi-Fi 网络：先看活动网络，再看其它网络。
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                Network active = connectivity.getActiveNetwork();
                TvNetworkRoute activeRoute = firstRoute(connectivity, active);
                if (activeRoute != null) return activeRoute;
                for (Network candidate : connectivity.getAllNetworks()) {
                    if (candidate.equals(active)) continue;
                    TvNetworkRoute candidateRoute = firstRoute(connectivity, candidate);
                    if (candidateRoute != null) return candidateRoute;
                }
            }
        } catch (RuntimeException ignored) {
            // 继续使用旧 API 兜底。
        }
        // Reached when ConnectivityManager is missing, throws, or has no usable Wi-Fi address.
        DhcpInfo dhcp = legacyDhcpOrNull();
        return dhcp == null ? null : TvNetworkRoute.resolve(null, 0, dhcp.ipAddress, dhcp.netmask);
    }

    /**
     * Unlike routeOrNull, this first tries the active network, then gathers the IPv4 addresses of
     * all Wi-Fi networks plus DHCP data and lets TvNetworkRoute.resolveScannable pick one; the
     * DHCP-only call below is reached only when ConnectivityManager is missing or throws.
     */
    private TvNetworkRoute scanRouteOrNull() {
        try {
            ConnectivityManager connectivity = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                TvNetworkRoute activeRoute = scannableRoute(connectivity, connectivity.getActiveNetwork());
                if (activeRoute != null) return activeRoute;

                List<String> addresses = new ArrayList<>();
                List<Integer> prefixes = new ArrayList<>();
                for (Network candidate : connectivity.getAllNetworks()) {
                    if (!isWifiNetwork(connectivity, candidate)) continue;
                    addIpv4Candidates(
                            connectivity.getLinkProperties(candidate), addresses, prefixes);
                }
                DhcpInfo dhcp = legacyDhcpOrNull();
                return TvNetworkRoute.resolveScannable(
                        addresses.toArray(new String[0]),
                        toIntArray(prefixes),
                        dhcp == null ? 0 : dhcp.ipAddress,
                        dhcp == null ? 0 : dhcp.netmask);
            }
        } catch (RuntimeException ignored) {
            // 继续使用旧 API 兜底。
        }
        DhcpInfo dhcp = legacyDhcpOrNull();
        return TvNetworkRoute.resolveScannable(
                new String[0], new int[0],
                dhcp == null ? 0 : dhcp.ipAddress,
                dhcp == null ? 0 : dhcp.netmask);
    }

    /**
     * Returns the first IPv4 link address on a non-VPN Wi-Fi network that TvNetworkRoute.resolve
     * accepts.
     */
    private TvNetworkRoute firstRoute(ConnectivityManager connectivity, Network network) {
        if (!isWifiNetwork(connectivity, network)) return null;
        LinkProperties properties = connectivity.getLinkProperties(network);
        if (properties == null) return null;
        for (LinkAddress address : properties.getLinkAddresses()) {
            if (!(address.getAddress() instanceof Inet4Address)) continue;
            TvNetworkRoute route = TvNetworkRoute.resolve(
                    address.getAddress().getHostAddress(), address.getPrefixLength(), 0, 0);
            if (route != null) return route;
        }
        return null;
    }

    /**
     * Offers every IPv4 address of this one network to resolveScannable, without DHCP data.
     */
    private TvNetworkRoute scannableRoute(
            ConnectivityManager connectivity, Network network) {
        if (!isWifiNetwork(connectivity, network)) return null;
        List<String> addresses = new ArrayList<>();
        List<Integer> prefixes = new ArrayList<>();
        addIpv4Candidates(connectivity.getLinkProperties(network), addresses, prefixes);
        return TvNetworkRoute.resolveScannable(
                addresses.toArray(new String[0]), toIntArray(prefixes), 0, 0);
    }

    private boolean isWifiNetwork(ConnectivityManager connectivity, Network network) {
        if (network == null) return false;
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        // A network that also carries a VPN transport is rejected even when it runs over Wi-Fi.
        return capabilities != null
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /**
     * The two lists grow in step, so one index pairs an address with its prefix length.
     */
    private static void addIpv4Candidates(
            LinkProperties properties, List<String> addresses,
            List<Integer> prefixes) {
        if (properties == null) return;
        for (LinkAddress address : properties.getLinkAddresses()) {
            if (!(address.getAddress() instanceof Inet4Address)) continue;
            addresses.add(address.getAddress().getHostAddress());
            prefixes.add(address.getPrefixLength());
        }
    }

    private static int[] toIntArray(List<Integer> values) {
        int[] result = new int[values.size()];
        for (int index = 0; index < values.size(); index++) result[index] = values.get(index);
        return result;
    }

    /**
     * Any runtime failure of WifiManager is treated the same as missing data.
     */
    private DhcpInfo legacyDhcpOrNull() {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi == null ? null : wifi.getDhcpInfo();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Exceptions are swallowed, so stopping a listener that never started, or one already stopped,
     * does no harm.
     */
    private void stopSelf(NsdManager.DiscoveryListener listener) {
        if (nsd == null) return;
        try { nsd.stopServiceDiscovery(listener); } catch (Exception ignored) { }
    }

    /**
     * Callers hold this object's lock; clearing the queue and the active request makes any late
     * resolve callback a no-op.
     */
    private void releaseDiscoveryResources() {
        resolveQueue.clear();
        pendingResolves.clear();
        activeResolve = null;
        for (NsdManager.DiscoveryListener listener : discoveries) stopSelf(listener);
        discoveries.clear();
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        multicastLock = null;
    }

    /**
     * closed is set under the lock, so exactly one of close() and finishNaturally() does the
     * teardown; the callback then runs outside the lock.
     */
    private void finishNaturally() {
        final Listener callback;
        synchronized (this) {
            if (closed) return;
            closed = true;
            stopSignal.countDown();
            releaseDiscoveryResources();
            callback = listener;
        }
        // 回调在后台扫描线程上执行。
        if (callback != null) callback.onFinished();
    }

    /**
     * An early stop never fires onFinished; it wakes and interrupts the sweep thread and
     * interrupts the running probes through shutdownNow.
     */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        stopSignal.countDown();
        scanner.shutdownNow();
        if (coordinatorThread != null) coordinatorThread.interrupt();
        releaseDiscoveryResources();
    }

    private static long ipv4(String value) {
        long result = 0;
        for (String part : value.split("\\.")) result = result << 8 | Integer.parseInt(part);
        return result;
    }

    private static String formatIpv4(long value) {
        return ((value >>> 24) & 0xff) + "." + ((value >>> 16) & 0xff)
                + "." + ((value >>> 8) & 0xff) + "." + (value & 0xff);
    }

    /**
     * Serves as both the queue entry and the NSD resolve listener; its lost flag is written under
     * the outer lock and read in completeResolve.
     */
    private final class ResolveRequest implements NsdManager.ResolveListener {
        final String type;
        final String key;
        final NsdServiceInfo service;
        boolean lost;

        ResolveRequest(String type, String key, NsdServiceInfo service) {
            this.type = type;
            this.key = key;
            this.service = service;
        }

        /**
         * A failed resolve still completes the request, so the next queued service is resolved.
         */
        @Override public void onResolveFailed(NsdServiceInfo ignored, int errorCode) {
            completeResolve(this, null);
        }

        @Override public void onServiceResolved(NsdServiceInfo resolved) {
            completeResolve(this, resolved);
        }
    }
}
