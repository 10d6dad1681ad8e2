/*
 * Each call to t makes a new Printer holding the tag; w logs a warning and e logs an error with
 * its throwable, both formatting the message first.
 */
package com.pelvivia.util;

import android.util.Log;

/**
 * Tagged logging with format arguments: WlbLogger.t(tag).w(...) / .e(...).
 */
public class WlbLogger {

    public static Printer t(String tag) {
        return new Printer(tag);
    }

    public static class Printer {
        private final String tag;

        Printer(String tag) {
            this.tag = tag;
        }

        public void w(String msg, Object... args) {
            Log.w(tag, format(msg, args));
        }

        public void e(Throwable t, String msg, Object... args) {
            Log.e(tag, format(msg, args), t);
        }

        private static String format(String msg, Object... args) {
            // With no arguments the message is used as is, so a '%' in it is not parsed.
            return args.length == 0 ? msg : String.format(msg, args);
        }
    }
}
