/*
 * Runs a jUPnP control point inside a bound Android service and hands clients its registry and
 * control point through a local binder. onCreate takes a Wi-Fi multicast lock before starting the
 * UPnP stack, so multicast discovery traffic is not filtered out by Wi-Fi. onDestroy shuts the
 * stack down before it releases the lock. The nested Configuration supplies the HTTP client and
 * leaves out a stream server. It also swaps in a loopback-only address factory when the system
 * property is set.
 */
package com.obrilia.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * 投屏用 UPnP 控制点（jUPnP）。设备弹窗启动并绑定它，投屏页绑定并在结束时停止它，
 * 因此从选设备到遥控页，注册表里的设备一直保留。
 */
public class DlnaService extends Service {

    /** System property: "true" binds SSDP and HTTP to the loopback interface only (tests, tries). */
    public static final String PROP_LOOPBACK = "obrilia.dlna.loopback";

    private final IBinder mBinder = new LocalBinder();
    private UpnpService mUpnpService;
    /**
     * Null when no WifiManager was available; onDestroy checks for null and for isHeld before
     * releasing.
     */
    private WifiManager.MulticastLock mMulticastLock;

    @Override
    public void onCreate() {
        super.onCreate();
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            mMulticastLock = wifi.createMulticastLock("dlna");
            mMulticastLock.acquire();
        }
        // Startup comes after the lock is acquired, so SSDP replies from the first search are not
        // dropped by Wi-Fi multicast filtering.
        mUpnpService = new UpnpServiceImpl(new Configuration());
        mUpnpService.startup();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Stack first, then lock: the lock stays held until the UPnP traffic has stopped.
        mUpnpService.shutdown();
        if (mMulticastLock != null && mMulticastLock.isHeld()) mMulticastLock.release();
        super.onDestroy();
    }

    /**
     * Clients cast the binder to AndroidUpnpService; both getters read mUpnpService, which
     * onCreate has set before any bind returns this binder.
     */
    private class LocalBinder extends Binder implements AndroidUpnpService {
        @Override
        public Registry getRegistry() {
            return mUpnpService.getRegistry();
        }

        @Override
        public ControlPoint getControlPoint() {
            return mUpnpService.getControlPoint();
        }
    }

    /** Control point only: HttpStreamClient for descriptors and SOAP, no stream server (no GENA). */
    static class Configuration extends DefaultUpnpServiceConfiguration {
        Configuration() {
            // false: skip jUPnP's check that refuses to run on Android.
            super(0, 0, false);
        }

        @Override
        public StreamClient createStreamClient() {
            return new HttpStreamClient(new HttpStreamClient.Config());
        }

        @Override
        public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
            return null;
        }

        @Override
        protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            // Boolean.getBoolean reads a JVM system property and is true only for the text "true"
            // in any case; unset or any other value keeps jUPnP's default interface discovery.
            return Boolean.getBoolean(PROP_LOOPBACK)
                    ? new LoopbackAddressFactory(streamListenPort, multicastResponsePort)
                    : super.createNetworkAddressFactory(streamListenPort, multicastResponsePort);
        }
    }

    /** Only the loopback interface and 127.0.0.1: no datagram leaves the machine. */
    public static class LoopbackAddressFactory extends NetworkAddressFactoryImpl {
        public LoopbackAddressFactory(int streamListenPort, int multicastResponsePort) {
            super(streamListenPort, multicastResponsePort);
        }

        @Override
        protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
            // Only interfaces that are both up and loopback pass, so every Wi-Fi or mobile
            // interface is ignored.
            return iface.isUp() && iface.isLoopback();
        }

        @Override
        protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
            // Within those interfaces IPv6 loopback is dropped, and only IPv4 loopback addresses
            // are bound.
            return address instanceof Inet4Address && address.isLoopbackAddress();
        }
    }
}
