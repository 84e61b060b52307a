/*
 * Launcher activity that hands control to the external service and then closes. When
 * isTryExtLoading is false, it shows a blocking progress dialog while ExtServiceLoader runs
 * startExtService off the main thread, then finishes whatever the result. Otherwise it calls
 * startExtService directly, and if that returns false it opens the strongSwan main screen before
 * finishing.
 */
package jp.co.galsalia.vpnclient.base;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.AsyncTaskLoader;
import android.content.Intent;
import android.content.Loader;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.nifty.mobilesec.R;

public class MainActivity extends Activity {
    public MainActivity() {
    }

    /**
     * Caches the result, so a restarted loader delivers it again instead of starting the service a
     * second time. forceLoadPending stops onStartLoading from starting another load while one is
     * pending, unless the content has changed.
     */
    public static class ExtServiceLoader extends AsyncTaskLoader<Boolean> {
        public Boolean lastResult = null;
        public boolean forceLoadPending = false;
        public Activity activity = null;
        public ExtServiceLoader(Activity context) {
            super(context);
            activity = context;
        }
        @Override
        public void deliverResult(Boolean data) {
            lastResult = data;
            super.deliverResult(data);
        }
        @Override
        public void onStartLoading() {
            if (lastResult != null) {
                deliverResult(lastResult);
            } else if (!forceLoadPending || takeContentChanged()) {
                forceLoad();
            }
        }
        @Override
        public void onForceLoad() {
            super.onForceLoad();
            forceLoadPending = true;
        }
        @Override
        public Boolean loadInBackground() {
            return BaseApplication.startExtService(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes first in
        // onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        BaseApplication app = (BaseApplication)getApplication();
        if (app.isTryExtLoading() == false) {
            // ext app loading check
            // 結果にかかわらずexit
            final ProgressDialog dialog = new ProgressDialog(this, R.style.AlertDialogTheme);
            dialog.setMessage(getString(R.string.wait_notify));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            dialog.show();
            // Loader id 100 keeps the same loader across configuration changes, so a recreated
            // activity reattaches to the running load instead of starting another.
            getLoaderManager().initLoader(100, null, new LoaderManager.LoaderCallbacks<Boolean>() {
                @Override
                public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                    return new ExtServiceLoader(MainActivity.this);
                }
                @Override
                public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
                    dialog.dismiss();
                    finish();
                }
                @Override
                public void onLoaderReset(Loader<Boolean> loader) {

                }
            });
        } else {
            // On this path startExtService runs on the main thread, not in the loader's background
            // thread.
            if (BaseApplication.startExtService(this)) {
                finish();
            } else {
                // firstActivity start, and exit
                Intent i = new Intent(MainActivity.this, org.strongswan.android.ui.MainActivity.class);
                // SINGLE_TOP reuses that screen if it is already at the top instead of stacking
                // another copy.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
            }
        }
    }
}
