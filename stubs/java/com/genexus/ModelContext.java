// Stand-in for the GeneXus Java runtime (com.genexus:gxclassR is not served): only the members GXtestRunner calls.
package com.genexus;

public class ModelContext {
    private final Class<?> packageClass;

    public ModelContext(Class<?> packageClass) {
        this.packageClass = packageClass;
    }
}
