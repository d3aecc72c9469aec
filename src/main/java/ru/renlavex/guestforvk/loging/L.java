/*
 * Writes debug and verbose messages to the Android log under the tag "MyLogs", prefixed with the
 * calling class, method and line, which are found by scanning the current thread's stack; e() logs
 * its message without that prefix.
 */
package ru.renlavex.guestforvk.loging;

import android.text.TextUtils;
import android.util.Log;

public class L {

    /**
     * Frames before the first frame of L (stack-walking and VM frames) are skipped, then every
     * frame of L or its nested classes (prefix match), and the next frame gives e.g.
     * "[MainActivity:onCreate:42]: "; a frame whose class fails to load is passed over, and "[]: "
     * comes back if none fits.
     */
    private static String getLocation() {
        final String className = L.class.getName();
        final StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        boolean found = false;

        for (int i = 0; i < traces.length; i++) {
            StackTraceElement trace = traces[i];
            try {
                if (found) {
                    if (!trace.getClassName().startsWith(className)) {
                        Class<?> clazz = Class.forName(trace.getClassName());
                        return "[" + getClassName(clazz) + ":" + trace.getMethodName() + ":" + trace.getLineNumber() + "]: ";
                    }
                } else if (trace.getClassName().startsWith(className)) {
                    found = true;
                    continue;
                }

            } catch (ClassNotFoundException ignored) {
            }
        }

        return "[]: ";
    }

    /**
     * Anonymous classes have an empty simple name, so recursion climbs to the enclosing class: an
     * anonymous listener inside MainActivity yields "MainActivity"; a null class yields "".
     */
    private static String getClassName(Class<?> clazz) {
        if (clazz != null) {
            if (!TextUtils.isEmpty(clazz.getSimpleName())) {
                return clazz.getSimpleName();
            }

            return getClassName(clazz.getEnclosingClass());
        }

        return "";
    }

    public static void d(String msg) {
        Log.d("MyLogs", getLocation() + msg);
    }

    public static void v(String msg) {
        Log.v("MyLogs", getLocation() + msg);
    }

    public static void e(String msg) {
        Log.e("MyLogs", msg);
    }
}
