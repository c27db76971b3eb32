// Stand-in for the GeneXus-generated application under test (KB namespace gxdemo), used by stubs/execution.json.
package gxdemo;

import com.genexus.ModelContext;

// Unit test that fails on each odd run and passes on each even run.
public final class testflaky {
    private static int calls;

    public testflaky(int remoteHandle, ModelContext context) {
    }

    public void execute() {
        calls++;
        gxassert.equals("Even run", "BOOL", true, calls % 2 == 0);
    }
}
