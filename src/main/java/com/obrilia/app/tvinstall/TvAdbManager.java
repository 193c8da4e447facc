/*
 * Gives the ADB connection library the private key, certificate and device name it presents when
 * it connects to a TV. The identity is loaded, or created on first use, once in the constructor
 * and reused for every later call.
 */
package com.obrilia.app.tvinstall;

import android.content.Context;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/** The ADB connection TvAdbClient drives, signed with this phone's stored TV identity. */
final class TvAdbManager extends AbsAdbConnectionManager {
    private final TvAdbIdentityStore.Identity identity;

    TvAdbManager(Context context) throws Exception {
        // Any failure to load or create the identity propagates out of the constructor, so no
        // manager exists without keys.
        identity = new TvAdbIdentityStore(context).loadOrCreate();
    }

    @Override protected PrivateKey getPrivateKey() {
        return identity.privateKey;
    }

    @Override protected Certificate getCertificate() {
        return identity.certificate;
    }

    /** Shown beside the key in the TV's authorisation prompt; the identity certificate's name. */
    @Override protected String getDeviceName() {
        return "Sample TV Installer";
    }
}
