/*
 * Stand-in for the strongSwan VPN library's TrustedCertificateManager, written from this
 * project's calls only: the CA certificates read from the "InternalCertificateStore" KeyStore.
 */
package org.strongswan.android.logic;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TrustedCertificateManager {
    private static final TrustedCertificateManager instance = new TrustedCertificateManager();
    private Map<String, Certificate> certificates = null;

    public static TrustedCertificateManager getInstance() {
        return instance;
    }

    /**
     * Reads the store unless it was read since the last reset.
     */
    public synchronized TrustedCertificateManager load() {
        if (certificates == null) {
            Map<String, Certificate> loaded = new HashMap<>();
            try {
                KeyStore store = KeyStore.getInstance("InternalCertificateStore");
                store.load(null, null);
                for (String alias : Collections.list(store.aliases())) {
                    loaded.put(alias, store.getCertificate(alias));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            certificates = loaded;
        }
        return this;
    }

    public synchronized void reset() {
        certificates = null;
    }
}
