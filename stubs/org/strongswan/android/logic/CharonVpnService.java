/*
 * Stand-in for the strongSwan VPN library's CharonVpnService, the VPN daemon, written from this
 * project's calls only. It runs no IKE: a profile whose gateway resolves here counts as connected,
 * one whose gateway is empty or does not resolve ends in a name lookup error, and a profile with a
 * null name disconnects.
 */
package org.strongswan.android.logic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.strongswan.android.data.VpnProfile;

public class CharonVpnService extends VpnService {
    public static final String NOTIFICATION_CHANNEL = "vpn_state_notify_channel";

    private VpnStateService stateService;
    private VpnProfile nextProfile;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            stateService = ((VpnStateService.LocalBinder) service).getService();
            handleProfile();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            stateService = null;
        }
    };

    public static void buildNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "VPN state",
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, VpnStateService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            nextProfile = (VpnProfile) intent.getSerializableExtra("profile");
            if (stateService != null) {
                handleProfile();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    private void handleProfile() {
        VpnProfile profile = nextProfile;
        nextProfile = null;
        if (profile == null) {
            return;
        }
        if (profile.getName() == null) {
            stateService.setState(VpnStateService.State.DISABLED);
            return;
        }
        stateService.startConnection();
        try {
            if (TextUtils.isEmpty(profile.getGateway())) {
                throw new UnknownHostException();
            }
            InetAddress.getByName(profile.getGateway());
            // Reaching the gateway is the only test in this stub, so LOOKUP_FAILED is the only
            // error it can set. AUTH_FAILED, PEER_AUTH_FAILED and UNREACHABLE never arise here,
            // unlike strongSwan, where the IKE exchange can fail with those errors before the
            // state becomes CONNECTED.
            stateService.setState(VpnStateService.State.CONNECTED);
        } catch (UnknownHostException e) {
            stateService.setError(VpnStateService.ErrorState.LOOKUP_FAILED);
        }
    }
}
