/*
 * Orders VPN profiles by name ignoring case, so "alpha" sorts before "Beta" where plain compareTo
 * would reverse them.
 */
package app.ui.adapter;

import java.util.Comparator;

import org.strongswan.android.data.VpnProfile;

/**
 * Orders VPN profiles by name.
 */
public class ProfileNameComparator implements Comparator<VpnProfile> {

    @Override
    public int compare(VpnProfile first, VpnProfile second) {
        return first.getName().compareToIgnoreCase(second.getName());
    }
}
