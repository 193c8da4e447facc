/*
 * Stand-in for a DLNA TV (MediaRenderer:1 with an AVTransport service, see StandInAVTransport),
 * run as its own jUPnP stack bound to the loopback interface only: it answers SSDP searches over lo
 * and serves its descriptions and SOAP control on 127.0.0.1 (com.sun.net.httpserver). Nothing it
 * sends leaves this machine. Try it alone: java -cp <test classpath> stub.dlna.StandInRenderer
 */
package stub.dlna;

import com.obrilia.app.service.DlnaService;
import com.obrilia.app.service.HttpStreamClient;
import com.sun.net.httpserver.HttpServer;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.message.Connection;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * Builds one LocalDevice whose AVTransport manager always hands out the single transport field, so
 * transport() shows exactly what SOAP calls have changed. start wraps any construction failure in
 * IllegalStateException, and stop shuts the whole jUPnP stack down.
 */
public final class StandInRenderer {

    private final UpnpService upnp;
    private final LocalDevice device;
    private final StandInAVTransport transport = new StandInAVTransport();

    private StandInRenderer(String friendlyName) throws Exception {
        LocalService<StandInAVTransport> service = new AnnotationLocalServiceBinder().read(StandInAVTransport.class);
        service.setManager(new DefaultServiceManager<StandInAVTransport>(service, StandInAVTransport.class) {
            @Override
            protected StandInAVTransport createServiceInstance() {
                // DefaultServiceManager would otherwise create its own instance by reflection, and
                // the device's state would then not be the one tests read and advance.
                return transport;
            }
        });
        device = new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(friendlyName, new ManufacturerDetails("stub"), new ModelDetails("StandInRenderer")),
                service);
        upnp = new UpnpServiceImpl(new Configuration());
        upnp.startup();
        upnp.getRegistry().addDevice(device);
    }

    public static StandInRenderer start(String friendlyName) {
        try {
            return new StandInRenderer(friendlyName);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        upnp.shutdown();
    }

    public StandInAVTransport transport() {
        return transport;
    }

    public String udn() {
        return device.getIdentity().getUdn().toString();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty(DlnaService.PROP_LOOPBACK, "true");
        StandInRenderer r = start(args.length > 0 ? args[0] : "客厅电视");
        System.out.println("Stand-in renderer " + r.udn() + " on lo; Ctrl-C stops it");
        while (true) {
            Thread.sleep(1000);
            r.transport().advance(1);
        }
    }

    private static final class Configuration extends DefaultUpnpServiceConfiguration {
        Configuration() {
            super(0, 0, false);
        }

        @Override
        protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            return new DlnaService.LoopbackAddressFactory(streamListenPort, multicastResponsePort);
        }

        @Override
        public StreamClient createStreamClient() {
            return new HttpStreamClient(new HttpStreamClient.Config());
        }

        @Override
        public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
            return new LoopbackStreamServer();
        }
    }

    /** Descriptions and SOAP control over com.sun.net.httpserver on the loopback address. */
    private static final class LoopbackStreamServer implements StreamServer<StreamServerConfiguration> {
        private HttpServer server;

        @Override
        public void init(InetAddress bindAddress, Router router) throws InitializationException {
            try {
                server = HttpServer.create(new InetSocketAddress(bindAddress, 0), 0);
            } catch (IOException e) {
                throw new InitializationException("stand-in renderer HTTP", e);
            }
            server.createContext("/", exchange -> new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
                @Override
                protected Connection createConnection() {
                    return new Connection() {
                        @Override public boolean isOpen() { return true; }
                        @Override public InetAddress getRemoteAddress() { return exchange.getRemoteAddress().getAddress(); }
                        @Override public InetAddress getLocalAddress() { return exchange.getLocalAddress().getAddress(); }
                    };
                }
            }.run());
        }

        @Override
        public int getPort() {
            return server.getAddress().getPort();
        }

        @Override
        public void run() {
            server.start();
        }

        @Override
        public void stop() {
            server.stop(0);
        }

        @Override
        public StreamServerConfiguration getConfiguration() {
            return () -> 0;
        }
    }
}
