package jp.co.galsalia.vpnclient.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

@RunWith(RobolectricTestRunner.class)
public class BaseServiceTest {
    /** The system refusing VPN consent while another VPN holds the lock. */
    @Implements(VpnService.class)
    public static class LockedVpnService {
        @Implementation
        public static Intent prepare(Context context) {
            throw new IllegalStateException("locked");
        }
    }

    private Application app;
    private VpnStateService vpnState;
    /** Every service intent the code under test started, in order. */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: the VPN state service that bindService reaches.
        vpnState = Robolectric.buildService(VpnStateService.class).create().get();
        // BaseService's bindService gets this real binder, so state set on vpnState reaches the
        // service under test.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnStateService.class), vpnState.onBind(null));
    }

    private BaseService start(String action) {
        return start(new Intent(app, BaseService.class).setAction(action));
    }

    private BaseService start(Intent intent) {
        BaseService service = Robolectric.buildService(BaseService.class, intent).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes what it returns, so every intent is kept in started for
        // later checks.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i);
        }
    }

    /** The "status" codes sent to ExtService since the last call. */
    private int[] codes() {
        idle();
        List<Integer> codes = new ArrayList<>();
        for (Intent i : started) {
            if ("status".equals(i.getAction())) {
                assertEquals(BaseApplication.EXT_SERVICE_CLASS, i.getComponent().getClassName());
                codes.add(i.getIntExtra("code", 0));
            }
        }
        // Only status intents are consumed; daemon and forwarded intents stay for charonIntent and
        // the forwarding test.
        started.removeIf(i -> "status".equals(i.getAction()));
        return codes.stream().mapToInt(Integer::intValue).toArray();
    }

    private Intent charonIntent() {
        Intent charon = null;
        for (Intent i : started) {
            // The last match wins: a disconnect sends the daemon a second intent.
            if (CharonVpnService.class.getName().equals(i.getComponent().getClassName())) {
                charon = i;
            }
        }
        return charon;
    }

    /** Runs the VPN daemon for the last CharonVpnService intent, as the system would. */
    private Intent runCharon() {
        Intent charon = charonIntent();
        // Removed so a later call finds only newer daemon intents.
        started.remove(charon);
        Robolectric.buildService(CharonVpnService.class, charon).create().startCommand(0, 1);
        idle();
        return charon;
    }

    private static String caPem() {
        // "\\A" matches only at the start of input, so next() returns the whole file.
        return new Scanner(BaseServiceTest.class.getResourceAsStream("/ca.pem"), "UTF-8").useDelimiter("\\A").next();
    }

    private Intent connectIntent(String server) {
        return new Intent(app, BaseService.class).setAction("connect").putExtra("user", "alice")
                .putExtra("pass", "secret").putExtra("cert", caPem()).putExtra("server", server)
                .putExtra("local", "alice@example.com");
    }

    private BaseService connected(String server) {
        // A null prepare result means consent is already held.
        ShadowVpnService.setPrepareResult(null);
        BaseService service = start(connectIntent(server));
        // Drops the connect-time codes so callers see only those from the daemon on.
        codes();
        runCharon();
        return service;
    }

    @Test
    public void prepareAsksForConsentThroughDummyActivity() {
        BaseService service = start("prepare");
        // 1 comes first on prepare and connect; the consent outcome follows as a later code.
        assertArrayEquals(new int[] {1}, codes());
        Intent dummy = shadowOf(app).getNextStartedActivity();
        assertEquals(BaseService.DummyActivity.class.getName(), dummy.getComponent().getClassName());
        // A plain prepare carries no intent to resume after consent.
        assertFalse(dummy.hasExtra("param_intent"));

        Activity accepted = Robolectric.buildActivity(BaseService.DummyActivity.class, dummy).setup().get();
        // The dummy activity opened the system consent screen; this result plays the user's
        // answer: OK gives 101, cancel 100.
        shadowOf(accepted).receiveResult(shadowOf(accepted).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertArrayEquals(new int[] {101}, codes());
        assertTrue(accepted.isFinishing());

        Activity cancelled = Robolectric.buildActivity(BaseService.DummyActivity.class, dummy).setup().get();
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertArrayEquals(new int[] {100}, codes());

        // The service stops while the dialog is open: nothing goes to the destroyed service.
        Activity orphan = Robolectric.buildActivity(BaseService.DummyActivity.class, dummy).setup().get();
        service.onDestroy();
        shadowOf(orphan).receiveResult(shadowOf(orphan).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertArrayEquals(new int[0], codes());
        // The dummy activity finishes even with no service to tell.
        assertTrue(orphan.isFinishing());
    }

    @Test
    public void prepareWithConsentAlreadyGiven() {
        ShadowVpnService.setPrepareResult(null);
        start("prepare");
        // With consent already held, 102 follows 1 and no activity opens.
        assertArrayEquals(new int[] {1, 102}, codes());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @Config(shadows = LockedVpnService.class)
    public void prepareReportsTheLock() {
        start("prepare");
        // A throwing prepare gives -2 alone, with no 1 before it.
        assertArrayEquals(new int[] {-2}, codes());
    }

    @Test
    public void connectAfterConsentStoresTheCaAndStartsTheDaemon() throws Exception {
        start(connectIntent("localhost"));
        assertArrayEquals(new int[] {1}, codes());
        Intent dummy = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(BaseService.DummyActivity.class, dummy).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertArrayEquals(new int[] {101}, codes());

        // A new KeyStore object sees the CA the service stored under alias "cert", as the store is
        // shared in memory.
        KeyStore store = KeyStore.getInstance("InternalCertificateStore");
        store.load(null, null);
        assertEquals(CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(caPem().getBytes(StandardCharsets.UTF_8))), store.getCertificate("cert"));
        // The daemon gets an EAP profile built from the user, server and local extras.
        VpnProfile profile = (VpnProfile) runCharon().getSerializableExtra("profile");
        assertEquals(VpnType.IKEV2_EAP, profile.getVpnType());
        assertEquals("alice", profile.getUsername());
        assertEquals("localhost", profile.getGateway());
        assertEquals("alice@example.com", profile.getLocalId());
        // 2 when the connection starts, 3 once the daemon has run for a gateway that resolves.
        assertArrayEquals(new int[] {2, 3}, codes());
    }

    @Test
    public void connectRejectsMissingOrBadParameters() {
        ShadowVpnService.setPrepareResult(null);
        // An empty password counts as missing (-3); an unparsable certificate gives -900. Both
        // follow consent (102).
        start(connectIntent("localhost").putExtra("pass", ""));
        assertArrayEquals(new int[] {1, 102, -3}, codes());
        start(connectIntent("localhost").putExtra("cert", "not a certificate"));
        assertArrayEquals(new int[] {1, 102, -900}, codes());
        assertNull(charonIntent());
    }

    @Test
    public void unresolvableServerEndsTheConnection() {
        BaseService service = connected("vpn.invalid");
        // A ".invalid" name never resolves: -20, then 10 and 11, and the service stops itself.
        assertArrayEquals(new int[] {2, -20, 10, 11}, codes());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stateAndErrorCodes() {
        ShadowVpnService.setPrepareResult(null);
        // connect with no extras is refused with -3, yet the service keeps following vpnState.
        start("connect");
        assertArrayEquals(new int[] {1, 102, -3}, codes());
        vpnState.startConnection();
        assertArrayEquals(new int[] {2}, codes());
        VpnStateService.ErrorState[] errors = {VpnStateService.ErrorState.AUTH_FAILED,
                VpnStateService.ErrorState.PEER_AUTH_FAILED, VpnStateService.ErrorState.UNREACHABLE,
                VpnStateService.ErrorState.GENERIC_ERROR, VpnStateService.ErrorState.VPN_ERROR};
        // Paired by index with errors: both authentication failures give -10, and each error is
        // followed by 10 and 11.
        int[] expected = {-10, -10, -30, -999, -998};
        for (int i = 0; i < errors.length; i++) {
            vpnState.setError(errors[i]);
            assertArrayEquals(new int[] {expected[i], 10, 11}, codes());
        }
        vpnState.setState(VpnStateService.State.REVOKED);
        // Revocation gives 200 alone, without 10 and 11.
        assertArrayEquals(new int[] {200}, codes());
    }

    @Test
    public void disconnectStopsTheTunnel() {
        BaseService service = connected("localhost");
        assertArrayEquals(new int[] {2, 3}, codes());
        // Later commands are read by action only; this intent has no component.
        service.onStartCommand(new Intent("disconnect"), 0, 2);
        assertArrayEquals(new int[] {10}, codes());
        // Stopping sends the daemon a profile with no name; 11 comes only after that intent runs.
        assertNull(((VpnProfile) runCharon().getSerializableExtra("profile")).getName());
        assertArrayEquals(new int[] {11}, codes());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void disconnectWhenAlreadyDisabled() {
        ShadowVpnService.setPrepareResult(null);
        BaseService service = start("connect");
        codes();
        service.onStartCommand(new Intent("disconnect"), 0, 2);
        // With no tunnel up, 10 and 11 come at once and the daemon is never started.
        assertArrayEquals(new int[] {10, 11}, codes());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(charonIntent());
    }

    @Test
    public void notifyPostsOrCancelsTheInfoNotification() {
        BaseService service = start(new Intent(app, BaseService.class).setAction("notify")
                .putExtra("message", "Maintenance tonight").putExtra("title", "Notice"));
        NotificationManager mgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The info notification uses id 2 on its own channel.
        Notification notification = shadowOf(mgr).getNotification(2);
        assertEquals("vpn_info_notify_channel", notification.getChannelId());
        assertEquals("Notice", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Maintenance tonight", notification.extras.getString(Notification.EXTRA_TEXT));

        service.onStartCommand(new Intent("notify").putExtra("message", "Update"), 0, 2);
        // Without a title the app name is used.
        assertEquals(app.getString(com.nifty.mobilesec.R.string.app_name),
                shadowOf(mgr).getNotification(2).extras.getString(Notification.EXTRA_TITLE));

        service.onStartCommand(new Intent("notify").putExtra("title", "Notice"), 0, 3);
        // A notify with no message cancels the notification, even when a title is given.
        assertNull(shadowOf(mgr).getNotification(2));

        // API 26 itself has channels too.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            service = start(new Intent(app, BaseService.class).setAction("notify").putExtra("message", "Update"));
            assertEquals("vpn_info_notify_channel", shadowOf(mgr).getNotification(2).getChannelId());
            assertEquals("vpn_state_notify_channel", shadowOf(service).getLastForegroundNotification().getChannelId());
        } finally {
            // Puts back the level the other tests run under.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void showBootAndUpdateAreForwardedToExtService() {
        for (String action : new String[] {"show", "boot", "update"}) {
            BaseService service = start(action);
            // Each action goes foreground on the state channel, forwards the action unchanged as
            // the first started intent, then sends 11 and stops.
            assertEquals("vpn_state_notify_channel", shadowOf(service).getLastForegroundNotification().getChannelId());
            Intent forwarded = started.remove(0);
            assertEquals(BaseApplication.EXT_SERVICE_CLASS, forwarded.getComponent().getClassName());
            assertEquals(action, forwarded.getAction());
            assertArrayEquals(new int[] {11}, codes());
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }
}
