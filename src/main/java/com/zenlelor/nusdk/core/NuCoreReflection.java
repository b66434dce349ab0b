package com.zenlelor.nusdk.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import wtWPJoa0.jH4xEowJ;

public class NuCoreReflection {
    private static Method m_getExternalCacheDir = null;
    private static Method m_getExternalFilesDir = null;

    static {
        initCompatibility(); }


    public static File getExternalCacheDir(Context context) {
        if (m_getExternalCacheDir != null) {
            try {
                File f = (File)jH4xEowJ.O7pY7q3Sp(m_getExternalCacheDir, context, (Object[]) null);
                return f;
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        String cache_dir_path = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory() + cache_dir_path);
    }

    public static File getExternalFilesDir(Context context, String sub_dir) {
        if (m_getExternalFilesDir != null) {
            try {
                File f = (File)jH4xEowJ.O7pY7q3Sp(m_getExternalFilesDir, context, new Object[]{sub_dir});
                return f;
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        String cache_dir_path = "/Android/data/" + context.getPackageName() + "/files/" + sub_dir;
        return new File(Environment.getExternalStorageDirectory() + cache_dir_path);
    }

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
