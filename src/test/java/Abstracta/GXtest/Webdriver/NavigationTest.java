/*
 * Drives the shared browser driver through navigation commands and then checks two things: the
 * pages reached, and the steps the driver recorded for each command.
 */
package Abstracta.GXtest.Webdriver;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NavigationTest extends BrowserTestBase {

    @Test
    void navigatesRelativeToTheBaseUrlAndThroughTheHistory() {
        driver.start();
        driver.go("customer.html");
        driver.maximize();
        driver.setWindowSize(900, 700);
        driver.go(BASE_URL + "other.html");
        assertEquals("Other", driver.getTitle());
        driver.goBack();
        assertEquals("Customer", driver.getTitle());
        driver.goForward();
        driver.refresh();
        assertTrue(driver.getSource().contains("TEXTBLOCKOTHER"));
        long before = System.currentTimeMillis();
        driver.pauseFor(1);
        // pauseFor takes seconds, so 1 must take at least 1000 ms.
        assertTrue(System.currentTimeMillis() - before >= 1000);

        // The driver records one step per command, in call order, including reads such as GetTitle
        // and GetSource; start itself adds no step.
        assertEquals(List.of("Go(http://127.0.0.1:8090/customer.html)", "Maximize()", "SetWindowSize(900,700)",
                "Go(http://127.0.0.1:8090/other.html)", "GetTitle()", "GoBack()", "GetTitle()", "GoForward()", "Refresh()",
                "GetSource()", "PauseFor(1)"), steps().stream().map(s -> s.NameAndParams).collect(Collectors.toList()));
        // Index 4 is the first GetTitle, whose obtained value is the title in quotes.
        assertEquals("'Other'", steps().get(4).Obtained);
    }
}
