/*
 * Fills a one-line dropdown with identity choices for a certificate: a placeholder when none is
 * set, otherwise the formatted subject name followed by the certificate's alternative names.
 */
package app.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.nifty.mobilesec.R;

import app.security.CertificateEntry;

public class CertificateSelectAdapter extends ArrayAdapter<String> {
    public CertificateEntry certificate;

    public CertificateSelectAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line);
        // The certificate field is still null at this point, so construction always adds only the
        // placeholder item.
        populate();
    }

    /**
     * Items are appended to whatever the adapter already holds.
     */
    public final void populate() {
        if (certificate == null) {
            add(getContext().getString(R.string.profile_user_select_id_init));
        } else {
            String value = String.format(getContext().getString(R.string.profile_user_select_id_default),
                    certificate.x509Certificate.getSubjectDN().getName());
            add(value);
            addAll(certificate.getSubjectAlternativeNames());
        }
    }
}
