// Stand-in for the GeneXus-generated application under test (KB namespace gxdemo), used by stubs/execution.json.
package gxdemo;

import com.genexus.ModelContext;

// The procedure under test: the discount for an amount, at the rate the set-up procedure configures.
public final class pdiscount {
    static int rate;

    public pdiscount(int remoteHandle, ModelContext context) {
    }

    public double executeUdp(double amount) {
        return amount * rate / 100;
    }
}
