// Stand-in for the GeneXus-generated application under test (KB namespace gxdemo), used by stubs/execution.json.
package gxdemo;

import com.genexus.ModelContext;

// Suite set-up: configures the discount rate.
public final class setupdiscount {
    public setupdiscount(int remoteHandle, ModelContext context) {
    }

    public void execute() {
        pdiscount.rate = 10;
    }
}
