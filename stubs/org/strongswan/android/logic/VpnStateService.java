/*
 * Stand-in for the strongSwan VPN library's VpnStateService, written from this project's calls
 * only: holds the state and error of the current connection and tells bound listeners when
 * either changes.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class VpnStateService extends Service {
    private final List<VpnStateListener> listeners = new ArrayList<>();
    private final IBinder binder = new LocalBinder();
    private State state = State.DISABLED;
    private ErrorState error = ErrorState.NO_ERROR;

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        REVOKED
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        PEER_AUTH_FAILED,
        LOOKUP_FAILED,
        UNREACHABLE,
        GENERIC_ERROR,
        VPN_ERROR
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return error;
    }

    /**
     * A new connection attempt: no error and the connecting state.
     */
    public void startConnection() {
        error = ErrorState.NO_ERROR;
        state = State.CONNECTING;
        notifyListeners();
    }

    public void setState(State state) {
        if (this.state != state) {
            this.state = state;
            notifyListeners();
        }
    }

    public void setError(ErrorState error) {
        if (this.error != error) {
            this.error = error;
            notifyListeners();
        }
    }

    private void notifyListeners() {
        for (VpnStateListener listener : new ArrayList<>(listeners)) {
            listener.stateChanged();
        }
    }
}
