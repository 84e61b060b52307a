package app.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nifty.mobilesec.R;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;

import app.security.CertificateEntry;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FrameLayout parent = new FrameLayout(context);

    private static X509Certificate ca() throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(AdaptersTest.class.getResourceAsStream("/ca.pem"));
    }

    private static VpnProfile profile(String name, VpnType type, String username, String localId, String alias) {
        VpnProfile profile = new VpnProfile();
        profile.setName(name);
        profile.setGateway(name + ".example.com");
        profile.setVpnType(type);
        profile.setUsername(username);
        profile.setLocalId(localId);
        profile.setUserCertificateAlias(alias);
        return profile;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden view reads as null, so each assert checks visibility as well as text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void profileRowsAreSortedAndShowWhatTheTypeHas() {
        List<VpnProfile> profiles = new ArrayList<>(Arrays.asList(
                profile("beta", VpnType.IKEV2_EAP, "bob", null, null),
                profile("Alpha", VpnType.IKEV2_CERT, null, "alice@example.com", "alice-cert"),
                profile("gamma", VpnType.IKEV2_CERT, null, null, "gamma-cert")));
        VpnProfileAdapter adapter = new VpnProfileAdapter(context, R.layout.profile_list_item, profiles);

        // "Alpha" comes first though it was added second: rows are sorted by name.
        View row = adapter.getView(0, null, parent);
        assertEquals("Alpha", text(row, R.id.profile_item_name));
        assertEquals("Server: Alpha.example.com", text(row, R.id.profile_item_gateway));
        // A certificate profile shows its local id as the identity, in the username view.
        assertEquals("Identity: alice@example.com", text(row, R.id.profile_item_username));
        assertEquals("User certificate: alice-cert", text(row, R.id.profile_item_certificate));

        // Passing the previous row back in checks that a reused view hides the certificate line it
        // showed before.
        row = adapter.getView(1, row, parent);
        assertEquals("beta", text(row, R.id.profile_item_name));
        assertEquals("Username: bob", text(row, R.id.profile_item_username));
        assertEquals(null, text(row, R.id.profile_item_certificate));

        row = adapter.getView(2, row, parent);
        // A certificate profile with no local id hides the identity line.
        assertEquals(null, text(row, R.id.profile_item_username));
        assertEquals("User certificate: gamma-cert", text(row, R.id.profile_item_certificate));

        // "aardvark" ahead of "Alpha" shows case is ignored, since plain String order puts 'A'
        // (65) before 'a' (97).
        profiles.add(profile("aardvark", VpnType.IKEV2_EAP, "ann", null, null));
        adapter.notifyDataSetChanged();
        assertEquals("aardvark", adapter.getItem(0).getName());
    }

    @Test
    public void trustedCertificateRowShowsBothSubjectLines() throws Exception {
        TrustedCertificateAdapter adapter = new TrustedCertificateAdapter(context);
        adapter.add(new CertificateEntry(ca()));
        View row = adapter.getView(0, null, parent);
        assertEquals("Test CA", text(row, R.id.subject_primary));
        assertEquals("Example Org", text(row, R.id.subject_secondary));
    }

    @Test
    public void certificateSelectionOffersTheSubjectAndAlternativeNames() throws Exception {
        CertificateSelectAdapter adapter = new CertificateSelectAdapter(context);
        // Before a certificate is set, only the placeholder item exists.
        assertEquals(1, adapter.getCount());
        assertEquals("Select a certificate first", adapter.getItem(0));

        X509Certificate ca = ca();
        adapter.certificate = new CertificateEntry(ca);
        adapter.populate();
        // Four items: the placeholder, the default with the full subject DN, and the two
        // alternative names.
        assertEquals(4, adapter.getCount());
        assertEquals("Default (" + ca.getSubjectDN().getName() + ")", adapter.getItem(1));
        assertEquals("vpn.example.com", adapter.getItem(2));
        assertEquals("admin@example.com", adapter.getItem(3));
    }
}
