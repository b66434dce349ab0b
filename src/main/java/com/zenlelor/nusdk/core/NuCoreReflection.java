/*
 * Resolves the app's external cache and files directories on storage. It first tries the matching
 * Context methods, looked up by reflection once when the class loads. When a lookup failed or the
 * reflective call throws, it builds the path by hand under the external storage root.
 */
package com.zenlelor.nusdk.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NuCoreReflection {
    private static Method m_getExternalCacheDir = null;
    private static Method m_getExternalFilesDir = null;

    static {
        // Runs before any static method can be used, so both Method fields are already set, or
        // left null, by the first call.
        initCompatibility(); }


    public static File getExternalCacheDir(Context context) {
        if (m_getExternalCacheDir != null) {
            try {
                // A null argument array invokes the no-argument method.
                return (File) m_getExternalCacheDir.invoke(context, (Object[]) null);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        // Fallback path: for package a.b this gives <external storage
        // root>/Android/data/a.b/cache/.
        String cache_dir_path = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory() + cache_dir_path);
    }

    public static File getExternalFilesDir(Context context, String sub_dir) {
        if (m_getExternalFilesDir != null) {
            try {
                return (File) m_getExternalFilesDir.invoke(context, new Object[]{sub_dir});
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        // sub_dir is concatenated as-is with no trailing slash, so a null sub_dir becomes the
        // literal text "null".
        String files_dir_path = "/Android/data/" + context.getPackageName() + "/files/" + sub_dir;
        return new File(Environment.getExternalStorageDirectory() + files_dir_path);
    }

    /**
     * Each lookup has its own try, so one missing method does not block the other. A failed lookup
     * leaves its field null, which selects the hand-built path.
     */
    private static void initCompatibility() {
        try {
            m_getExternalCacheDir = Context.class.getMethod("getExternalCacheDir");
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }

        try {
            m_getExternalFilesDir = Context.class.getMethod("getExternalFilesDir", String.class);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
    }

}
