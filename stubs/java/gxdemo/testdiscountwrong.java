// Stand-in for the GeneXus-generated application under test (KB namespace gxdemo), used by stubs/execution.json.
package gxdemo;

import com.genexus.ModelContext;

// Unit test whose assertion fails.
public final class testdiscountwrong {

    public testdiscountwrong(int remoteHandle, ModelContext context) {
    }

    public void execute() {
        gxassert.equals("Discount of 200", "NUMERIC", 30.0, new pdiscount(0, null).executeUdp(200));
    }
}
