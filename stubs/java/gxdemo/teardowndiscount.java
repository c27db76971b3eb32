// Stand-in for the GeneXus-generated application under test (KB namespace gxdemo), used by stubs/execution.json.
package gxdemo;

import com.genexus.ModelContext;

// Suite tear-down: removes the discount rate.
public final class teardowndiscount {
    public teardowndiscount(int remoteHandle, ModelContext context) {
    }

    public void execute() {
        pdiscount.rate = 0;
    }
}
