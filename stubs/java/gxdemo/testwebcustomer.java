// Stand-in for the GeneXus-generated application under test (KB namespace gxdemo), used by stubs/execution.json.
package gxdemo;

import com.genexus.ModelContext;

import gxtest.gxtest.SdtWebdriver;

// Web UI test: enters a customer in the customer web panel and checks the message and the grid.
public final class testwebcustomer {
    public testwebcustomer(int remoteHandle, ModelContext context) {
    }

    public void execute(SdtWebdriver driver) {
        driver.start();
        driver.go("customer.html");
        driver.type("&CustomerName", "John");
        driver.select("&Country", "Argentina");
        driver.click("BtnConfirm");
        driver.verify(driver.getMessages().contains("Customer John from AR saved"));
        driver.verify("Banana".equals(driver.getText("ProductName", 2)), true, "second product");
        driver.end();
    }
}
