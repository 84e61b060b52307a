package crypto.provider;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Supplies the KeyStore type "InternalCertificateStore": trusted certificates kept in memory for
 * the process, so an entry set through one KeyStore object is read by the next one loaded.
 */
public class CryptoProvider extends Provider {
    /**
     * KeyStore.getInstance finds this type only while this provider is installed.
     */
    public static final String STORE_TYPE = "InternalCertificateStore";

    public CryptoProvider() {
        super("CryptoProvider", 1.0, "In-memory trusted certificate store");
        // The JCA creates the SPI from this class name, so the class needs a public no-argument
        // constructor.
        put("KeyStore." + STORE_TYPE, InternalCertificateStore.class.getName());
    }

    /**
     * Holds certificate entries only; key entries are refused.
     */
    public static class InternalCertificateStore extends KeyStoreSpi {
        /**
         * Static, so every KeyStore object of this type shares one map until the process ends;
         * ConcurrentHashMap throws NullPointerException for a null alias or certificate.
         */
        private static final Map<String, Certificate> certificates = new ConcurrentHashMap<>();

        /**
         * Stream and password are ignored: loading neither reads nor clears, so a fresh load sees
         * entries set earlier.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // An alias already present is replaced.
            certificates.put(alias, cert);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return certificates.get(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            certificates.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // The enumeration does not fail if entries change while it is read.
            return Collections.enumeration(certificates.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return certificates.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return certificates.size();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // Every entry is a certificate entry, so this equals engineContainsAlias.
            return certificates.containsKey(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate> entry : certificates.entrySet()) {
                // A certificate stored under several aliases gives whichever alias map order
                // reaches first.
                if (entry.getValue().equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Key entries are not supported");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Key entries are not supported");
        }
    }
}
