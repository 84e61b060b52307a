/*
 * Runs as a started service that drives an IKEv2-EAP VPN connection through the strongSwan library
 * for an external service class named by BaseApplication.EXT_SERVICE_CLASS, and reports progress
 * back to it as "status" start intents carrying a ConnectionState code. Commands arrive as
 * onStartCommand actions: "connect" goes through prepareVpn, which either asks the user for VPN
 * permission via DummyActivity or goes straight to connect. connect binds VpnStateService, builds
 * a profile and starts CharonVpnService through requestToVpn. Once bound, this service is
 * registered as a listener, so stateChanged turns each VPN state and error into broadcasts.
 * Broadcasting DISCONNECTED stops the service.
 */
package jp.co.galsalia.vpnclient.base;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;

import com.nifty.mobilesec.R;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.logic.VpnStateService;

public class BaseService extends Service implements VpnStateService.VpnStateListener {
    public static final String TAG = "BaseService";
    /**
     * Set in onCreate, cleared in onDestroy and read by DummyActivity, which has no other handle on
     * the running service.
     */
    public static BaseService instance = null;
    /**
     * Static flag that DummyActivity clears before launching the system VPN consent screen and
     * sets on RESULT_OK; a non-OK result sends CANCEL_PREPARE only while it is still false.
     */
    public static boolean prepared = false;
    /**
     * Set and cleared by vpnConnection; it stays null until the bind started in connect completes,
     * and stateChanged, disconnect and the "notify" action treat null as no VPN session.
     */
    public VpnStateService vpnStateService = null;
    /** Set once connect has bound VpnStateService, so onDestroy unbinds it even before it connects. */
    public boolean bound = false;
    /**
     * Guards vpnStateService in the binding callbacks and in onDestroy.
     */
    public final Object lock = new Object();
    public final ServiceConnection vpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (lock) {
                // After registration VpnStateService calls stateChanged on this service for each
                // VPN state change.
                vpnStateService = ((VpnStateService.LocalBinder) service).getService();
                vpnStateService.registerListener(BaseService.this);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (lock) {
                vpnStateService = null;
            }
        }
    };

    /**
     * Loads the trusted CA certificates off the main thread when the service is created; the pre
     * and post hooks are empty, so the returned manager is not used here.
     */
    private class CertificateLoadTask extends AsyncTask<Void, Void, TrustedCertificateManager> {
        @Override
        public void onPreExecute() {
        }
        @Override
        public TrustedCertificateManager doInBackground(Void... voids) {
            return TrustedCertificateManager.getInstance().load();
        }
        @Override
        public void onPostExecute(TrustedCertificateManager trustedCertificateManager) {
        }
    }

    public BaseService() {
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so clients drive this service only through start intents.
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // THREAD_POOL_EXECUTOR runs the load in parallel instead of queuing it behind other
        // AsyncTasks on the serial default executor.
        new CertificateLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Notification channels exist only from API 26; this minimum-importance channel carries
        // the messages posted by the "notify" action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("vpn_info_notify_channel",
                    getString(R.string.foreground_notify_info_channel), NotificationManager.IMPORTANCE_MIN);
            mgr.createNotificationChannel(channel);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        synchronized (lock) {
            // When the bind has completed, the listener is removed and the service unbound before
            // disconnect runs; the field is nulled only afterwards, so disconnect still sees it
            // and sends its broadcasts. When the bind was started but never completed, only the
            // binding is released.
            if (vpnStateService != null) {
                vpnStateService.unregisterListener(this);
                unbindService(vpnConnection);
                disconnect();
                vpnStateService = null;
            } else if (bound) {
                unbindService(vpnConnection);
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each command first puts the service in the foreground with notification id 1 on the
        // state channel; with its empty title, buildNotification leaves the title unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = buildNotification("", getString(R.string.foreground_notify), "vpn_state_notify_channel");
            startForeground(1, notification);
        }
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                // "show", "boot" and "update" are passed to the external service under the same
                // action with a null param_intent, followed by the current state.
                if ("show".equals(action)) {
                    Intent srv = createServiceIntent("show");
                    srv.putExtra("param_intent", (Parcelable) null);
                    startService(srv);
                    stateChanged();
                } else if ("boot".equals(action)) {
                    Intent srv = createServiceIntent("boot");
                    srv.putExtra("param_intent", (Parcelable) null);
                    startService(srv);
                    stateChanged();
                } else if ("update".equals(action)) {
                    Intent srv = createServiceIntent("update");
                    srv.putExtra("param_intent", (Parcelable) null);
                    startService(srv);
                    stateChanged();
                } else if ("connect".equals(action)) {
                    // The caller's intent is passed on so that connect can later read its user,
                    // pass, cert, server and local extras once permission is granted.
                    prepareVpn(intent);
                } else if ("disconnect".equals(action)) {
                    disconnect();
                } else if ("notify".equals(action)) {
                    String message = intent.getStringExtra("message");
                    String title = intent.getStringExtra("title");
                    NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // An empty or missing message cancels notification id 2 instead of posting an
                    // empty one.
                    if (!TextUtils.isEmpty(message)) {
                        Notification notification = buildNotification(title, message, "vpn_info_notify_channel");
                        mgr.notify(2, notification);
                    } else {
                        mgr.cancel(2);
                    }
                    // With no bound VpnStateService, stateChanged broadcasts DISCONNECTED, which
                    // also stops this service.
                    if (vpnStateService == null) {
                        stateChanged();
                    }
                } else if ("prepare".equals(action)) {
                    // Asks only for VPN permission; with a null intent prepareVpn never calls
                    // connect.
                    prepareVpn(null);
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }
    /**
     * Called by VpnStateService after registration, and by onStartCommand. For example, CONNECTING
     * with UNREACHABLE sends CONNECT_ERROR_SERVER (-30), then DISCONNECTING (10), then
     * DISCONNECTED (11), and that last one stops the service.
     */
    @Override
    public void stateChanged() {
        VpnStateService service = vpnStateService;
        if (service != null) {
            VpnStateService.State state = vpnStateService.getState();
            VpnStateService.ErrorState error = vpnStateService.getErrorState();
            switch (state) {
                case DISABLED:
                    broadcastState(ConnectionState.DISCONNECTED);
                    break;
                case CONNECTING:
                    switch (error) {
                        // NO_ERROR means connecting with no error yet; every failure case
                        // below is followed by DISCONNECTING and DISCONNECTED so receivers always
                        // see the session end.
                        case NO_ERROR:
                            broadcastState(ConnectionState.CONNECTING);
                            break;
                        case AUTH_FAILED:
                            broadcastState(ConnectionState.CONNECT_ERROR_AUTH);
                            broadcastState(ConnectionState.DISCONNECTING);
                            broadcastState(ConnectionState.DISCONNECTED);
                            break;
                        case PEER_AUTH_FAILED:
                            broadcastState(ConnectionState.CONNECT_ERROR_AUTH);
                            broadcastState(ConnectionState.DISCONNECTING);
                            broadcastState(ConnectionState.DISCONNECTED);
                            break;
                        case LOOKUP_FAILED:
                            broadcastState(ConnectionState.CONNECT_ERROR_NETWORK);
                            broadcastState(ConnectionState.DISCONNECTING);
                            broadcastState(ConnectionState.DISCONNECTED);
                            break;
                        case UNREACHABLE:
                            broadcastState(ConnectionState.CONNECT_ERROR_SERVER);
                            broadcastState(ConnectionState.DISCONNECTING);
                            broadcastState(ConnectionState.DISCONNECTED);
                            break;
                        case GENERIC_ERROR:
                            broadcastState(ConnectionState.CONNECT_ERROR_SYSTEM);
                            broadcastState(ConnectionState.DISCONNECTING);
                            broadcastState(ConnectionState.DISCONNECTED);
                            break;
                        case VPN_ERROR:
                            broadcastState(ConnectionState.CONNECT_ERROR_VPN);
                            broadcastState(ConnectionState.DISCONNECTING);
                            broadcastState(ConnectionState.DISCONNECTED);
                            break;
                        default:
                            // Any other error state sends nothing, so no state is reported for
                            // it.
                            break;
                    }
                    break;
                case CONNECTED:
                    broadcastState(ConnectionState.CONNECTED);
                    break;
                case DISCONNECTING:
                    broadcastState(ConnectionState.DISCONNECTING);
                    break;
                // REVOKED is passed on without DISCONNECTED, so broadcastState does not stop the
                // service for it.
                case REVOKED:
                    broadcastState(ConnectionState.REVOKED);
                    break;
            }
        } else {
            broadcastState(ConnectionState.DISCONNECTED);
        }
    }
    /**
     * VpnService.prepare returns a consent Intent while this app is not yet the approved VPN app,
     * and null once it is. An IllegalStateException from it is reported as CONNECT_ERROR_LOCK (-2)
     * and ends the call before PREPARE is sent. Otherwise PREPARE is followed either by the
     * consent screen in DummyActivity or by ALREADY_PREPARED and, if an intent was given, connect.
     */
    public final void prepareVpn(Intent intent) {
        Intent prepare = null;
        try {
            prepare = VpnService.prepare(BaseService.this);
        } catch (IllegalStateException ex) {
            broadcastState(ConnectionState.CONNECT_ERROR_LOCK);
            return;
        }
        broadcastState(ConnectionState.PREPARE);
        if (prepare != null) {
            Intent dummy = new Intent(BaseService.this, DummyActivity.class);
            dummy.putExtra("param_prepare", prepare);
            if (intent != null) {
                dummy.putExtra("param_intent", intent);
            }
            // A service has no task of its own, so NEW_TASK is required to start an activity from
            // it; EXCLUDE_FROM_RECENTS keeps this host activity out of the recent-tasks list.
            dummy.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dummy);
        } else {
            broadcastState(ConnectionState.ALREADY_PREPARED);
            if (intent != null) {
                connect(intent);
            }
        }
    }
    /**
     * Hosts the system consent screen, because startActivityForResult needs an activity. It
     * reaches the service only through the static instance and finishes itself once the result is
     * handled or the extras are missing.
     */
    public static class DummyActivity extends Activity {
        public Intent connectIntent = null;

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            setContentView(R.layout.dummy_layout);
            final Intent intent = getIntent();
            if (intent == null) {
                dispatchState(instance, ConnectionState.CONNECT_ERROR_INTERNAL);
                finish();
            } else {
                // param_intent is absent for the "prepare" action, so connectIntent stays null and
                // approval reports only PREPARED.
                connectIntent = intent.getParcelableExtra("param_intent");
                Intent prepare = intent.getParcelableExtra("param_prepare");
                if (prepare != null) {
                    prepared = false;
                    // NO_HISTORY removes the consent screen from the back stack once the user
                    // leaves it.
                    prepare.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivityForResult(prepare, 1);
                } else {
                    dispatchState(instance, ConnectionState.CONNECT_ERROR_INTERNAL);
                    finish();
                }
            }
        }
        @Override
        public void onActivityResult(int requestCode, int rc, Intent intent) {
            // The service may have been destroyed while the consent screen was showing; with
            // nothing to report to, the activity just closes.
            if (instance == null) {
                finish();
                return;
            }
            switch (requestCode) {
                // Matches request code 1 passed to startActivityForResult in onCreate.
                case 1:
                    if (rc == RESULT_OK) {
                        dispatchState(instance, ConnectionState.PREPARED);
                        prepared = true;
                        if (connectIntent != null) {
                            dispatchConnect(instance, connectIntent);
                        }
                    } else {
                        // A refusal that follows an earlier approval in the same process is not
                        // reported as CANCEL_PREPARE.
                        if (!prepared) {
                            dispatchState(instance, ConnectionState.CANCEL_PREPARE);
                        }
                    }
                    finish();
                    break;
            }
        }
    }
    /**
     * Each state is sent to the external service as a "status" start intent whose "code" extra is
     * the resultCode; for example, CONNECTED is sent as 3. DISCONNECTED also ends this service, so
     * every path that reports it stops the service.
     */
    public final void broadcastState(ConnectionState code) {
        Intent intent = new Intent();
        intent.setClassName(this, BaseApplication.EXT_SERVICE_CLASS);
        intent.putExtra("notification_icon", R.drawable.notification);
        intent.setAction("status");
        intent.putExtra("code", code.resultCode);
        startService(intent);
        if (code == ConnectionState.DISCONNECTED) {
            stopSelf();
        }
    }
    /**
     * Same target and icon extra as broadcastState, but with the caller's action instead of
     * "status".
     */
    public final Intent createServiceIntent(String action) {
        Intent intent = new Intent();
        intent.setClassName(this, BaseApplication.EXT_SERVICE_CLASS);
        intent.putExtra("notification_icon", R.drawable.notification);
        intent.setAction(action);
        return intent;
    }
    /**
     * The bind makes VpnStateService exist and, once connected, deliver state callbacks. bound is
     * set at once so that onDestroy unbinds even if the connection callback never arrives. The
     * bind happens before the extras are checked, so the service is bound even when
     * CONNECT_ERROR_PARAM is reported.
     */
    public final void connect(Intent param) {
        Intent srv = new Intent(this, VpnStateService.class);
        bindService(srv, vpnConnection, Service.BIND_AUTO_CREATE);
        bound = true;

        String user = param.getStringExtra("user");
        String pass = param.getStringExtra("pass");
        String cert = param.getStringExtra("cert");
        String host = param.getStringExtra("server");
        String local = param.getStringExtra("local");
        // Server and local may be empty; only user, pass and cert are required.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass) || TextUtils.isEmpty(cert)) {
            instance.broadcastState(ConnectionState.CONNECT_ERROR_PARAM);
        } else {
            boolean certError = false;
            VpnProfile profile = new VpnProfile();
            profile.setUsername(user);
            profile.setPassword(pass);
            profile.setGateway(host);
            profile.setLocalId(local);
            profile.setSplitTunneling(3);
            profile.setVpnType(VpnType.IKEV2_EAP);
            profile.setName("vpn profile");

            try {
                // The cert extra is decoded as UTF-8 certificate text and parsed into one X.509
                // certificate. It is stored under alias "cert" in the internal store, where it
                // overwrites any earlier entry with that alias, and the profile names that alias
                // as its CA.
                ByteArrayInputStream certStream = new ByteArrayInputStream(cert.getBytes("UTF-8"));
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate caCertificate = (X509Certificate) cf.generateCertificate(certStream);

                KeyStore trustedKeystore = KeyStore.getInstance("InternalCertificateStore");
                trustedKeystore.load(null, null);
                trustedKeystore.setCertificateEntry("cert", caCertificate);
                TrustedCertificateManager.getInstance().reset();
                profile.setCertificateAlias("cert");
            } catch (Exception ex) {
                // Any failure while parsing or storing, such as a malformed cert string, ends with
                // CONNECT_ERROR_INTERNAL (-900), and no connection is started.
                certError = true;
            }
            if (certError) {
                broadcastState(ConnectionState.CONNECT_ERROR_INTERNAL);
            } else {
                requestToVpn(profile);
            }
        }
    }
    /**
     * Does nothing while VpnStateService is unbound. Otherwise it reports DISCONNECTING, then
     * either reports DISCONNECTED at once when the VPN is already DISABLED, or sends
     * CharonVpnService a profile with a null name, which is the request this class uses to end a
     * session. Later states then arrive through stateChanged.
     */
    public final void disconnect() {
        if (vpnStateService != null) {
            broadcastState(ConnectionState.DISCONNECTING);
            if (vpnStateService.getState() == VpnStateService.State.DISABLED) {
                broadcastState(ConnectionState.DISCONNECTED);
            } else {
                VpnProfile profile = new VpnProfile();
                profile.setName(null);
                requestToVpn(profile);
            }
        }
    }
    /**
     * Clearing the error first stops stateChanged from reporting a failure left over from the
     * previous attempt as the result of the new CONNECTING state.
     */
    public final void requestToVpn(VpnProfile profile) {
        Intent intent = new Intent(this, CharonVpnService.class);
        intent.putExtra("profile", profile);
        if (vpnStateService != null) {
            vpnStateService.setError(VpnStateService.ErrorState.NO_ERROR);
        }
        startService(intent);
    }
    /**
     * An empty title leaves a state-channel notification untitled and gives the app name to
     * notifications on other channels. Every notification opens MainActivity; request code 0 with
     * FLAG_UPDATE_CURRENT means each call updates the same PendingIntent.
     */
    public final Notification buildNotification(String title, String text, String channelId) {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.notification).setDefaults(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_SERVICE)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        // Uses the same API 26 test as the channel creation in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }
        builder.setContentText(text);
        if (TextUtils.isEmpty(title)) {
            if (!channelId.equals("vpn_state_notify_channel")) {
                builder.setContentTitle(getString(R.string.app_name));
            }
        } else {
            builder.setContentTitle(title);
        }
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pintent = PendingIntent.getActivity(
                getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pintent);
        return builder.build();
    }

    /**
     * Static entry points that DummyActivity uses to reach the running service through instance.
     */
    public static void dispatchState(BaseService service, ConnectionState state) {
        service.broadcastState(state);
    }
    public static void dispatchConnect(BaseService service, Intent intent) {
        service.connect(intent);
    }

    /**
     * Values sent in the "code" extra: small positive numbers for connection progress, the 100s
     * for permission results, 200 for revocation, and negative numbers for failures.
     */
    public enum ConnectionState {
        PREPARE(1),
        CONNECTING(2),
        CONNECTED(3),
        DISCONNECTING(10),
        DISCONNECTED(11),
        CANCEL_PREPARE(100),
        PREPARED(101),
        ALREADY_PREPARED(102),
        REVOKED(200),

        CONNECT_ERROR_PREPARE(-1),
        CONNECT_ERROR_LOCK(-2),
        CONNECT_ERROR_PARAM(-3),
        CONNECT_ERROR_INTERNAL(-900),

        CONNECT_ERROR_AUTH(-10),
        CONNECT_ERROR_NETWORK(-20),
        CONNECT_ERROR_SERVER(-30),

        CONNECT_ERROR_VPN(-998),
        CONNECT_ERROR_SYSTEM(-999),
        ;

        public final int resultCode;
        private ConnectionState(int code) { resultCode = code; }
    };
}
