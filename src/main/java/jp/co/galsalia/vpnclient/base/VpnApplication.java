package jp.co.galsalia.vpnclient.base;

/**
 * The application class named in the manifest; all of its work is in BaseApplication.
 */
public class VpnApplication extends BaseApplication {
}
