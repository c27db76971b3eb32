/*
 * Checks how verify records OK and ERROR steps, logs them and stops execution when asked. It also
 * checks which steps get a screenshot or HTML file saved under each evidence mode. The driver and
 * its recorded steps come from BrowserTestBase, and every step list here starts with the Go step
 * at index 0.
 */
package Abstracta.GXtest.Webdriver;

import DTO.Results.ResultType;
import DTO.Results.Step;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VerifyAndEvidenceTest extends BrowserTestBase {

    @Test
    void reportsVerificationsAndStopsWhereAsked() {
        driver.start();
        driver.go("customer.html");
        driver.verify(true);
        driver.verify(false);
        // System.out is swapped for a buffer so the logged line can be checked. The finally block
        // restores it even if verify throws.
        PrintStream out = System.out;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setOut(new PrintStream(logged, true));
        try {
            driver.verify(false, false, "the customer is shown");
        } finally {
            System.setOut(out);
        }
        // A true second argument makes this failing verify throw, whatever the driver setting is.
        RuntimeException stopped = assertThrows(RuntimeException.class, () -> driver.verify(false, true));
        // From here on even the one-argument verify throws on false.
        driver.setverifystopsexecution(true);
        assertThrows(RuntimeException.class, () -> driver.verify(false));

        List<Step> steps = steps();
        assertEquals(ResultType.OK, steps.get(1).Result);
        assertEquals(ResultType.ERROR, steps.get(2).Result);
        // With no message given, the Info of a failed verify names the page title.
        assertEquals("Verify failed - Page title: Customer", steps.get(2).Info);
        assertTrue(steps.get(3).Info.contains("the customer is shown"), steps.get(3).Info);
        assertTrue(logged.toString().contains("Verify(the customer is shown) [Verify] ERROR"), logged.toString());
        assertEquals("Verify failed. Test execution stopped.", stopped.getMessage());
        // Go, the two plain verifies, the one with a message and the two that threw: all six are
        // recorded.
        assertEquals(6, steps.size());
    }

    @Test
    void savesScreenshotsAndHtmlAsEachModeSays() {
        driver.start();
        driver.go("customer.html");
        // Each mode adds three steps (pauseFor, verify OK, verify ERROR), so with Go the list has
        // 16 steps before the failing click.
        String[] modes = {"Never", "OnWarning", "OnError", "OnVerifyAndError", "Always"};
        for (String mode : modes) {
            driver.setscreenshotmode(mode);
            driver.sethtmlmode(mode);
            driver.pauseFor(0);
            driver.verify(true);
            driver.verify(false);
        }
        driver.setscreenshotmode("OnError");
        driver.sethtmlmode("Never");
        // clickByID on a missing element throws, yet still records an ERROR step. Under OnError
        // and Never that step gets a screenshot only, the trailing "S-".
        assertThrows(RuntimeException.class, () -> driver.clickByID("BTNSAVE"));

        StringBuilder saved = new StringBuilder();
        // Index 0, the Go step, is skipped, so each pair in the string maps to one step of the
        // loop or to the click.
        for (Step step : steps().subList(1, steps().size())) {
            saved.append(step.Screenshot != null && new File(step.Screenshot).exists() ? "S" : "-");
            saved.append(step.Html != null && new File(step.Html).exists() ? "H " : "- ");
        }
        // Deletion covers every step, Go included, so files from one run do not remain on disk.
        for (Step step : steps()) {
            if (step.Screenshot != null) new File(step.Screenshot).delete();
            if (step.Html != null) new File(step.Html).delete();
        }
        // action, verify OK and verify ERROR for each mode, then the failing command
        assertEquals("-- -- -- -- -- -- -- -- SH -- SH SH SH SH SH S- ", saved.toString());
        Step failed = lastStep();
        assertEquals(ResultType.ERROR, failed.Result);
        assertTrue(failed.Info.contains("Element with Id='BTNSAVE' not found"), failed.Info);
    }
}
