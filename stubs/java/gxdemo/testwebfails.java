// Stand-in for the GeneXus-generated application under test (KB namespace gxdemo), used by stubs/execution.json.
package gxdemo;

import com.genexus.ModelContext;

import gxtest.gxtest.SdtWebdriver;

// Web UI test whose command fails: the page has no Save button.
public final class testwebfails {
    public testwebfails(int remoteHandle, ModelContext context) {
    }

    public void execute(SdtWebdriver driver) {
        driver.start();
        driver.go("customer.html");
        driver.clickByID("BTNSAVE");
        driver.end();
    }
}
