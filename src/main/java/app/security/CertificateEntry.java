package app.security;

import android.net.http.SslCertificate;
import android.text.TextUtils;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A certificate with the two lines of its subject that lists show.
 */
public class CertificateEntry {
    public final X509Certificate x509Certificate;
    /**
     * The common name, or the whole subject DN when it has none.
     */
    public final String subjectPrimary;
    /**
     * The organization, or the organizational unit when it has none.
     */
    public final String subjectSecondary;

    public CertificateEntry(X509Certificate certificate) {
        x509Certificate = certificate;
        // getIssuedTo gives the subject, the party the certificate was issued to, not the issuer.
        SslCertificate.DName subject = new SslCertificate(certificate).getIssuedTo();
        // TextUtils.isEmpty treats null and "" alike, so a missing name and an empty one both fall
        // back.
        subjectPrimary = TextUtils.isEmpty(subject.getCName()) ? subject.getDName() : subject.getCName();
        subjectSecondary = TextUtils.isEmpty(subject.getOName()) ? subject.getUName() : subject.getOName();
    }

    /**
     * The alternative names that are strings (DNS names, e-mail addresses, URIs, IP addresses).
     */
    public List<String> getSubjectAlternativeNames() {
        List<String> names = new ArrayList<>();
        // An alternative-name extension that cannot be parsed also gives an empty list rather than
        // an exception.
        try {
            Collection<List<?>> alternativeNames = x509Certificate.getSubjectAlternativeNames();
            // Null when the certificate has no alternative-name extension.
            if (alternativeNames != null) {
                for (List<?> name : alternativeNames) {
                    // Each entry is [type, value]; a type with no string form has a byte array at
                    // index 1 and is left out.
                    if (name.get(1) instanceof String) {
                        names.add((String) name.get(1));
                    }
                }
            }
        } catch (CertificateParsingException ignored) {
        }
        return names;
    }
}
