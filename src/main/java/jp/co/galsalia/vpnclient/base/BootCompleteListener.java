/*
 * Starts the external service through BaseApplication when the receiver gets a broadcast, passing
 * a different second flag for a package update than for any other action, such as boot.
 */
package jp.co.galsalia.vpnclient.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null;
        if (intent != null) action = intent.getAction();
        if (context != null) {
            Context appContext = context.getApplicationContext();
            if (appContext != null && appContext instanceof BaseApplication) {
                BaseApplication app = (BaseApplication)appContext;
                // Only ACTION_MY_PACKAGE_REPLACED passes false as the second argument; a null
                // action or any other action passes true.
                if (action != null && Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                    app.startExtService(false, false);
                } else {
                    app.startExtService(false, true);
                }
            }
        }
    }
}
