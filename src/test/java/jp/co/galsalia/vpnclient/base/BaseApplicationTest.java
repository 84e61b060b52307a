package jp.co.galsalia.vpnclient.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.logic.VpnStateService;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {
    private BaseApplication app;
    private Object loadedApk;
    private File copy;

    @Before
    public void setUp() throws Exception {
        // The cast holds because Robolectric creates the manifest's application, a subclass of
        // BaseApplication.
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        // The host's part: Android holds the app's class loader here, Robolectric leaves it null.
        loadedApk = BaseApplication.getFieldObject(BaseApplication.getFieldObject(app, "mBase"), "mPackageInfo");
        // The tests read this field back to see whether startExtService replaced the app's loader.
        BaseApplication.setFieldObject(loadedApk, getClass().getClassLoader(), "mClassLoader");
        copy = new File(app.getDir("exts", Context.MODE_PRIVATE), "ext.apk");
    }

    private static void zip(OutputStream out, String entry, byte[] data) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(data);
        }
    }

    private static byte[] extensionModule() throws IOException {
        ByteArrayOutputStream module = new ByteArrayOutputStream();
        // The module is a zip with one classes.dex entry, laid out like an APK.
        zip(module, "classes.dex", new byte[] {'d', 'e', 'x', '\n'});
        return module.toByteArray();
    }

    /**
     * Each start must target BaseService; the action tells which path started it.
     */
    private String nextStartedAction() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BaseService.class.getName(), intent.getComponent().getClassName());
        return intent.getAction();
    }

    private ClassLoader appLoader() throws Exception {
        return (ClassLoader) BaseApplication.getFieldObject(loadedApk, "mClassLoader");
    }

    @Test
    public void withoutTheModuleNothingStartsAndNoSecondTry() throws Exception {
        assertFalse(app.startExtService(true, false));
        assertNull(shadowOf(app).getNextStartedService());
        // A failed start leaves the app's class loader untouched.
        assertSame(getClass().getClassLoader(), appLoader());

        // A copy and a stored time, enough for the boot test below to start, still give false: the
        // failed first try is not repeated in this process.
        Files.write(copy.toPath(), extensionModule());
        app.getSharedPreferences("BaseApplication", Context.MODE_PRIVATE).edit().putLong("lastUpdateTime", 0).commit();
        assertFalse(app.startExtService(true, false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theModuleIsCopiedLoadedAndStarted() throws Exception {
        byte[] module = extensionModule();
        // The host's part: the installed package with the module among its assets.
        File packageFile = new File(app.getCacheDir(), "package.apk");
        zip(new FileOutputStream(packageFile), "assets/exts/ext", module);
        // addAssetPath is hidden, hence reflection; afterwards getAssets() serves assets/exts/ext
        // from this zip.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), packageFile.getPath());
        // An update time the preferences have not seen makes the module be copied out of the
        // assets; it is then stored, as checked below.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 1000;

        assertTrue(app.startExtService(true, false));
        assertEquals("show", nextStartedAction());
        assertArrayEquals(module, Files.readAllBytes(copy.toPath()));
        assertEquals(1000, app.getSharedPreferences("BaseApplication", Context.MODE_PRIVATE).getLong("lastUpdateTime", -1));

        ClassLoader loader = appLoader();
        // This package and the strongSwan library resolve to the app's own classes, while
        // app.util.HexUtil is loaded anew, so not every class goes to the parent.
        assertTrue(loader instanceof BaseApplication.ExtClassLoader);
        assertSame(BaseService.class, loader.loadClass(BaseService.class.getName()));
        assertSame(VpnStateService.class, loader.loadClass(VpnStateService.class.getName()));
        assertNotSame(app.util.HexUtil.class, loader.loadClass(app.util.HexUtil.class.getName()));
    }

    @Test
    public void bootAndUpdateReuseTheEarlierCopy() throws Exception {
        Files.write(copy.toPath(), extensionModule());
        app.getSharedPreferences("BaseApplication", Context.MODE_PRIVATE).edit().putLong("lastUpdateTime", 0).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run on the main looper, so it is idled before reading the started service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("boot", nextStartedAction());
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("update", nextStartedAction());
        // LOCKED_BOOT_COMPLETED is handled like a normal boot.
        new BootCompleteListener().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertEquals("boot", nextStartedAction());
    }
}
