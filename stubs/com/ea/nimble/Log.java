/*
 * Stand-in for the maker's SDK logger (com.ea.nimble cannot be had here): writes to android.util.Log
 * at the matching level, formatting the message only when arguments are given.
 */
package com.ea.nimble;

public final class Log {
    public static final class Helper {
        public static void LOGIS(String tag, String format, Object... args) {
            android.util.Log.i(tag, message(format, args));
        }

        public static void LOGWS(String tag, String format, Object... args) {
            android.util.Log.w(tag, message(format, args));
        }

        public static void LOGES(String tag, String format, Object... args) {
            android.util.Log.e(tag, message(format, args));
        }

        public static void LOGDS(String tag, String format, Object... args) {
            android.util.Log.d(tag, message(format, args));
        }

        public static void LOGE(String tag, String format, Object... args) {
            android.util.Log.e(tag, message(format, args));
        }

        private static String message(String format, Object... args) {
            return args == null || args.length == 0 ? format : String.format(format, args);
        }
    }
}
