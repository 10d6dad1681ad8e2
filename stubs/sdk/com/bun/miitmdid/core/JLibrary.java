// Stand-in for the MSA OAID SDK's JLibrary (com.bun.miitmdid.core): the real one loads its native
// library; this stand-in has none to load.
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {

    public static void InitEntry(Context context) {
        // nothing native to load in the stand-in
    }
}
