/*
 * Copies an extension APK from the app's assets into private storage and, through reflection,
 * replaces the app's stored class loader with ExtClassLoader, which sends classes outside the base
 * and strongSwan prefixes to a DexClassLoader over that APK. A copy is made only when the recorded
 * update time lags the installed package's, so onCreate loads at once when the copy is current and
 * otherwise leaves loading to startExtService. That method then starts BaseService with an action
 * chosen from its flags.
 */
package jp.co.galsalia.vpnclient.base;

import crypto.provider.CryptoProvider;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.Security;

import org.strongswan.android.logic.CharonVpnService;

/**
 * Base Application Class
 */
public abstract class BaseApplication extends Application {
    /**
     * Also names the SharedPreferences file that stores the "lastUpdateTime" of the last extension
     * copy.
     */
    public static final String TAG = BaseApplication.class.getSimpleName();

    public static final String myClass = BaseApplication.class.getName();
    /**
     * Strips ".base." plus the class name, 1 + 4 + 1 + 15 = 21 characters, leaving
     * "jp.co.galsalia.vpnclient"; it relies on this class staying in the "base" package.
     */
    public static final String packagePrefix = myClass.substring(0, myClass.length() - (TAG.length() + 1 + 4 + 1));
    public static final String baseClassPrefix = packagePrefix + ".base.";
    public static final String extClassPrefix = packagePrefix + ".extension.";

    public static final String BASE_CLASS_SIG = "base";
    public static final String EXT_CLASS_SIG = "extension";
    public static final String EXTS_FOLDER_NAME = "exts";
    public static final String EXTS_O_FOLDER_NAME = "o_exts";
    public static final String EXT_APK_FILE_NAME = "ext";
    public static final String EXT_SERVICE_NAME = "ExtService";
    public static final String EXT_SERVICE_CLASS = extClassPrefix + EXT_SERVICE_NAME;

    /**
     * Names starting with either prefix are always resolved through the original loader, never
     * through the extension APK.
     */
    public static final String[] FORCE_BASE_LOAD_CLASS_PREFIX = {baseClassPrefix, "org.strongswan.android."};

    static {
        Security.addProvider(new CryptoProvider());
    }

    /**
     * defaultLoader keeps the original loader for restoring on failure and as ExtClassLoader's
     * parent; extLoader stays null until an extension loader is built.
     */
    public ClassLoader defaultLoader = null;
    public ClassLoader extLoader = null;

    /**
     * Set before the first load attempt and never cleared, so startExtService does not retry after
     * a failed load.
     */
    public boolean tryExtLoading = false;

    /**
     * ExtService Name Getter
     *
     * @return EXTService 명
     */
    public static String getExtServiceName() {
        return EXT_SERVICE_CLASS;
    }

    /**
     * Exts 폴더에서 확장 모듈 파일을 추출
     *
     * @param assetName     확장 모듈 파일 명
     * @param assetFolder   확장 모듈 파일이 있는 asset 폴더 명
     * @param extFolderName 확장 모듈 파일 복사 폴더 명
     * @return null값이 반환되면 추출실패
     */
    private String copyAssetFile(String assetName, String assetFolder, String extFolderName) {
        // When an update is due the asset is copied to <extFolderName>/<assetName>.apk; otherwise
        // the earlier copy's path is returned, or null if none exists.
        if (isUpdateExt()) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                String filePath = assetFolder + "/" + assetName;
                try {
                    is = getAssets().open(filePath);
                } catch (IOException e) {
                    // A missing asset returns null before the update time is recorded, so the copy
                    // is tried again on a later call.
                    return null;
                }

                //Ext 저장 폴더 생성
                File extInstallSave = getDir(extFolderName, MODE_PRIVATE);
                extInstallSave.mkdirs();
                File fpath = new File(extInstallSave, assetName + ".apk");
                fos = new FileOutputStream(fpath);

                int size = 0;
                byte[] buffer = new byte[4096];
                while ((size = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, size);
                }

                SharedPreferences sp = getSharedPreferences(TAG, MODE_PRIVATE);
                // The time is stored only after the whole file is written; an IOException mid-copy
                // returns null and leaves the copy due again.
                sp.edit().putLong("lastUpdateTime", getLastUpdateTime()).commit();
                return fpath.getAbsolutePath();
            } catch (IOException e) {
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else {
            File extInstallSave = getDir(extFolderName, MODE_PRIVATE);
            File fpath = new File(extInstallSave, assetName + ".apk");
            if (!fpath.exists()) {
                return null;
            } else {
                return fpath.getAbsolutePath();
            }
        }
    }

    /**
     * Searches the runtime class and then each superclass for a declared field, private ones
     * included, and makes the first match accessible; it throws only after reaching the top of the
     * hierarchy.
     */
    public static Field getField(Object obj, String field) throws NoSuchFieldException {
        Class cl = obj.getClass();
        while (cl != null) {
            try {
                Field f = cl.getDeclaredField(field);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                cl = cl.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Not found Field:" + field);
    }

    public static Object getFieldObject(Object obj, String field) throws IllegalAccessException, NoSuchFieldException {
        Field f = getField(obj, field);

        try {
            return f.get(obj);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Cast object error:" + field);
        }
    }

    private long getLastUpdateTime() {
        try {
            String pkgName = getPackageName();
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
            return pi.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A failed package lookup yields 0; with nothing stored the default of -1 is still lower,
        // so an update stays due.
        return 0;
    }

    /**
     * 추출한 확장 모듈을 실행하도록 클래스 적재기 구성.
     *
     * @param extFileName 확장 모듈 파일 명
     * @return 확장 모듈 클래스 적재기
     */
    private ClassLoader installExtLoader(String extFileName) {

        String fpath = copyAssetFile(extFileName, EXTS_FOLDER_NAME, EXTS_FOLDER_NAME);
        if (fpath != null) {

            File dexOutputDir = getDir(EXTS_O_FOLDER_NAME, MODE_PRIVATE);
            dexOutputDir.mkdirs();

            String defaultPath = null;
            try {
                defaultPath = getPackageManager().getApplicationInfo(getPackageName(), 0).sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }

            // The extension APK precedes the app's own APK on the dex path, and the parent skips
            // defaultLoader, so app classes are found in these files.
            String dexPath = fpath + File.pathSeparator + defaultPath;

            return new DexClassLoader(dexPath, dexOutputDir.getAbsolutePath(),
                    null, defaultLoader.getParent());
        } else {
            return null;
        }
    }

    /**
     * 확장 모듈 사용하는 클래스 적재기와 교체.
     */
    private boolean loadExtClassLoader() {
        try {

            // Reads mPackageInfo from the context held in mBase; its mClassLoader field is the
            // loader replaced below.
            Object mPackageInfoLoadedApk = getFieldObject(getFieldObject(this, "mBase"), "mPackageInfo");

            defaultLoader = (ClassLoader) getFieldObject(mPackageInfoLoadedApk, "mClassLoader");
            ClassLoader extClassLoader = new ExtClassLoader(defaultLoader);
            setFieldObject(mPackageInfoLoadedApk, extClassLoader, "mClassLoader");
            extLoader = installExtLoader(EXT_APK_FILE_NAME);
            if (extLoader == null) {
                // On failure the original loader is put back and defaultLoader cleared, leaving
                // the app on its normal loader.
                setFieldObject(mPackageInfoLoadedApk, defaultLoader, "mClassLoader");
                defaultLoader = null;
                return false;
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns true at the first prefix that starts the name, e.g. "org.strongswan.android.logic.X"
     * matches the second default prefix; an empty array gives false.
     */
    public static boolean isPrefixMatch(String[] prefixes, String match) {
        for (String prefix : prefixes) {
            if (match.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 확장 격리 클래스 적재기
     * 고정 클래스만 기본 클래스 적재기를 사용.
     */
    class ExtClassLoader extends ClassLoader {
        public ExtClassLoader(ClassLoader p) {
            super(p);
        }

        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            // Until an extension loader exists every class goes to the parent; afterwards only
            // forced-prefix names do, and the rest come from extLoader, whose
            // ClassNotFoundException propagates.
            if (extLoader != null) {
                if (isPrefixMatch(FORCE_BASE_LOAD_CLASS_PREFIX, name)) {
                    return super.loadClass(name);
                } else {
                    Class<?> data = extLoader.loadClass(name);
                    if (data == null) {
                        throw new ClassNotFoundException();
                    }
                    return data;
                }
            } else {
                return super.loadClass(name);
            }
        }
    }

    public boolean isTryExtLoading() {
        return tryExtLoading;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loads at start-up only when no copy is due; otherwise loading waits for startExtService,
        // where the copy is made.
        if (!isUpdateExt()) {
            tryExtLoading = true;
            loadExtClassLoader();
        }

        CharonVpnService.buildNotificationChannel(this);
    }

    public static void setFieldObject(Object obj, Object value, String field) throws IllegalAccessException,
            NoSuchFieldException {
        Field f = getField(obj, field);
        f.set(obj, value);
    }

    private boolean isUpdateExt() {
        SharedPreferences sp = getSharedPreferences(TAG, MODE_PRIVATE);
        // Example: nothing stored gives -1, below any install time, so a copy is due; afterwards
        // the stored value equals the install time until the app is updated.
        return sp.getLong("lastUpdateTime", -1) < getLastUpdateTime();
    }

    public boolean startExtService(boolean isShow, boolean isBoot) {

        if (!tryExtLoading) {
            tryExtLoading = true;
            loadExtClassLoader();
        }

        if (extLoader == null) {
            return false;
        }

        Intent intent = new Intent(this, BaseService.class);
        // isShow takes precedence over isBoot; with neither set the action is "update".
        if (isShow) {
            intent.setAction("show");
        } else if (isBoot) {
            intent.setAction("boot");
        } else {
            intent.setAction("update");
        }

        // From Android O a service started while the app may be in the background must be started
        // as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        return true;
    }

    /**
     * @param signature Base check.
     * @return checking result.
     */
    private boolean checkSig(String signature) {
        return true;
    }

    /**
     * Returns false for a null activity or an application that is not a BaseApplication; otherwise
     * starts the service with the "show" action.
     */
    static public boolean startExtService(Activity ac) {
        if (ac != null) {
            Application app = ac.getApplication();
            if (app != null && app instanceof BaseApplication) {
                BaseApplication base = (BaseApplication) app;
                return base.startExtService(true, false);
            }
        }
        return false;
    }
}
