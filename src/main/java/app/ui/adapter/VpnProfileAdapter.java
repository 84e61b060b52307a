/*
 * Shows VPN profiles in a list sorted by name, each row giving the name, the gateway and,
 * depending on the profile's VPN type features, a user name or local identity line and a
 * certificate alias line. The caller's list is sorted in place at construction and again before
 * every change notification, so its order changes too.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nifty.mobilesec.R;

import java.util.Collections;
import java.util.List;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;

/**
 * List adapter for VPN profiles
 */
public class VpnProfileAdapter extends ArrayAdapter<VpnProfile> {
    public final int layoutId;
    public final List<VpnProfile> profiles;

    public VpnProfileAdapter(Context context, int resource, List<VpnProfile> objects) {
        super(context, resource, objects);
        layoutId = resource;
        profiles = objects;
        // The same list object is handed to the base adapter, so sorting it here reorders the
        // items the adapter shows.
        Collections.sort(profiles, new ProfileNameComparator());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutId, null);
        }

        VpnProfile profile = getItem(position);

        TextView textView = view.findViewById(R.id.profile_item_name);
        textView.setText(profile.getName());
        textView = view.findViewById(R.id.profile_item_gateway);
        textView.setText(getContext().getString(R.string.profile_gateway_label) + ": " +
                profile.getGateway());

        textView = view.findViewById(R.id.profile_item_username);
        // The user name line takes priority: a type with both USER_PASS and CERTIFICATE features
        // shows the user name, and a certificate type shows the local identity only when one is
        // set.
        if (profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(getContext().getString(R.string.profile_username_label) +
                    ": " + profile.getUsername());
        } else if (profile.getVpnType().has(VpnType.VpnTypeFeature.CERTIFICATE) &&
                profile.getLocalId() != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(getContext().getString(R.string.profile_user_select_id_label) + ": " + profile.getLocalId());
        } else {
            // Each branch sets visibility explicitly because a recycled row may still carry the
            // visibility from a previous profile.
            textView.setVisibility(View.GONE);
        }

        textView = view.findViewById(R.id.profile_item_certificate);
        // Any type with the CERTIFICATE feature shows the alias line, even when the alias is null.
        if (profile.getVpnType().has(VpnType.VpnTypeFeature.CERTIFICATE)) {
            textView.setText(getContext().getString(R.string.profile_user_certificate_label) + ": " +
                    profile.getUserCertificateAlias());
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Re-sorting before notifying keeps name order after profiles are added to or renamed in
        // the shared list.
        Collections.sort(profiles, new ProfileNameComparator());
        super.notifyDataSetChanged();
    }
}
