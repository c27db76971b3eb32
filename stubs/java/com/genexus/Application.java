// Stand-in for the GeneXus Java runtime (com.genexus:gxclassR is not served): only the members GXtestRunner calls.
package com.genexus;

public class Application {
    private static Class<?> configuration;

    //keeps the KB's GXcfg class as the application's configuration
    public static void init(Class<?> gxCfg) {
        configuration = gxCfg;
    }
}
