// Stand-in for the GeneXus-generated application under test (KB namespace gxdemo), used by stubs/execution.json.
package gxdemo;

import com.genexus.ModelContext;

// Unit test whose assertion passes once the suite's set-up configured the rate.
public final class testdiscount {

    public testdiscount(int remoteHandle, ModelContext context) {
    }

    public void execute() {
        gxassert.equals("Discount of 200", "NUMERIC", 20.0, new pdiscount(0, null).executeUdp(200));
    }
}
