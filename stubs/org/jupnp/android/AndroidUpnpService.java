/*
 * Stand-in for the interface of jUPnP's (formerly Cling's) Android module, which is not published
 * on Maven Central: what DlnaService's binder offers to its clients.
 */
package org.jupnp.android;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

/**
 * Unlike jUPnP's interface, this stub omits get() and getConfiguration().
 */
public interface AndroidUpnpService {

    /** Known devices (local and remote) and listeners on their arrival and departure. */
    Registry getRegistry();

    /** Searches and action invocations. */
    ControlPoint getControlPoint();
}
