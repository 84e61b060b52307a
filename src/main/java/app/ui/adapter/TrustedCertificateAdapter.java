/*
 * Renders each certificate entry as a list row showing its primary and secondary subject text,
 * reusing recycled row views when the list supplies one.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nifty.mobilesec.R;

import app.security.CertificateEntry;

public class TrustedCertificateAdapter extends ArrayAdapter<CertificateEntry> {

    public TrustedCertificateAdapter(Context context) {
        super(context, R.layout.trusted_certificates_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent with attachToRoot false gives the row the list's layout
            // parameters without adding it to the list here.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.trusted_certificates_item, parent, false);
        }

        // Both text fields are rewritten on every call, so a recycled row never keeps an earlier
        // entry's text.
        CertificateEntry entry = getItem(position);

        TextView subjectPrimary = convertView.findViewById(R.id.subject_primary);
        subjectPrimary.setText(entry.subjectPrimary);

        TextView subjectSecondary = convertView.findViewById(R.id.subject_secondary);
        subjectSecondary.setText(entry.subjectSecondary);

        return convertView;
    }
}
