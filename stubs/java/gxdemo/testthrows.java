// Stand-in for the GeneXus-generated application under test (KB namespace gxdemo), used by stubs/execution.json.
package gxdemo;

import com.genexus.ModelContext;

// Unit test that throws.
public final class testthrows {

    public testthrows(int remoteHandle, ModelContext context) {
    }

    public void execute() {
        throw new IllegalStateException("Customer 42 does not exist");
    }
}
