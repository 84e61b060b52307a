package jp.co.galsalia.vpnclient.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void firstLaunchWaitsForTheLoadThenLaterLaunchOpensTheMainScreen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // The wait dialog is already showing after create, before start.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        MainActivity first = controller.start().resume().get();
        // Polls up to 500 × 10 ms = 5 s, idling the main looper so the load's completion reaches
        // the activity.
        for (int i = 0; i < 500 && !first.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(first.isFinishing());
        assertFalse(wait.isShowing());
        assertTrue(((BaseApplication) first.getApplication()).isTryExtLoading());

        // A later launch in the same process skips the wait and forwards to the strongSwan main
        // screen at once.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(org.strongswan.android.ui.MainActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }
}
