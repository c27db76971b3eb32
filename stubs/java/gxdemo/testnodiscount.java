// Stand-in for the GeneXus-generated application under test (KB namespace gxdemo), used by stubs/execution.json.
package gxdemo;

import com.genexus.ModelContext;

// Unit test whose assertion passes once the tear-down removed the rate.
public final class testnodiscount {

    public testnodiscount(int remoteHandle, ModelContext context) {
    }

    public void execute() {
        gxassert.equals("No discount", "NUMERIC", 0.0, new pdiscount(0, null).executeUdp(200));
    }
}
