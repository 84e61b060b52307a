package app.ui.adapter;

import java.util.Comparator;

import org.strongswan.android.data.VpnProfile;

/**
 * Raw comparator; both arguments must be VpnProfile or the casts throw ClassCastException.
 */
public class ProfileNameComparator implements Comparator {

    @Override
    public int compare(Object firstObj, Object secondObj) {
        VpnProfile first = (VpnProfile) firstObj;
        VpnProfile second = (VpnProfile) secondObj;

        // Case-insensitive, so "alpha" sorts before "Beta"; a null name throws.
        return first.getName().compareToIgnoreCase(second.getName());
    }
}
