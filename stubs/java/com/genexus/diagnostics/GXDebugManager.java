// Stand-in for the GeneXus Java runtime (com.genexus:gxclassR is not served): only the members Cleanup calls.
package com.genexus.diagnostics;

public class GXDebugManager {
    private static final GXDebugManager instance = new GXDebugManager();

    public static GXDebugManager getInstance() {
        return instance;
    }

    //the stand-in runtime keeps no debug session, so there is nothing to flush on exit
    public void onExit(Object exitInfo) {
    }
}
