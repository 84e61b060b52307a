/*
 * Stand-in for the strongSwan VPN library's main screen, which opens when no extension runs:
 * a plain Activity.
 */
package org.strongswan.android.ui;

import android.app.Activity;

public class MainActivity extends Activity {
}
