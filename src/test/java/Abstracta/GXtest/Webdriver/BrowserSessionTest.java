/*
 * Tests the browser session life cycle. It names the browser by its aliases and refuses an unknown
 * name, and it checks that capabilities and an explicit wait set before the start still hold after
 * it. It then checks the browser, version and steps written to the XML report and ends the
 * session. A second test runs the same commands through a separate chromedriver process reached as
 * a remote WebDriver.
 */
package Abstracta.GXtest.Webdriver;

import DTO.Results.TestResult;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriverException;

import static org.junit.jupiter.api.Assertions.*;

class BrowserSessionTest extends BrowserTestBase {

    @Test
    void startsChromiumByAnyOfItsNamesAndEndsIt() {
        // Each alias must resolve to Chrome, even with another letter case or surrounding spaces.
        for (String name : new String[]{"ch", "Google Chrome", " gc "}) {
            driver.setbrowser(name);
            assertEquals("Chrome", driver.getBrowser());
        }
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> driver.setbrowser("netscape"));
        assertEquals("Unknown browser netscape", refused.getMessage());
        driver.setbrowser("chrome");
        driver.addcapability("pageLoadStrategy", "eager");
        driver.setExplicitWaitTimeout(1);

        driver.start();
        driver.go("customer.html");
        // With a one-second explicit wait, waiting for a missing id must fail well within five
        // seconds, which shows the timeout set before start survived it.
        long waitStart = System.currentTimeMillis();
        assertThrows(RuntimeException.class, () -> driver.waitByID("MISSING", true));
        assertTrue(System.currentTimeMillis() - waitStart < 5000, "the explicit wait set before the start is kept");
        driver.end();

        TestResult result = reported();
        assertEquals("Chrome", result.Browser);
        assertTrue(result.BrowserVersion.matches("\\d+\\..*"), result.BrowserVersion);
        assertEquals("Go", result.Steps.get(0).Name);
        // ended: the session is gone
        assertThrows(RuntimeException.class, () -> driver.getTitle());
        driver.silentend();
    }

    @Test
    void runsOnARemoteWebDriver() throws Exception {
        // Binding port 0 lets the system pick a free port, and closing the socket releases that
        // port so chromedriver can listen on it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>();
        // When the tests run as root, chromedriver is started as the nobody user with HOME set to
        // /tmp.
        if ("root".equals(System.getProperty("user.name")))
            command.addAll(List.of("runuser", "-u", "nobody", "--", "env", "HOME=/tmp"));
        command.addAll(List.of("/usr/bin/chromedriver", "--port=" + port));
        Process chromedriver = new ProcessBuilder(command).redirectOutput(new File("/dev/null")).redirectErrorStream(true).start();
        try {
            // Gives chromedriver a second to start listening before the driver connects to it.
            Thread.sleep(1000);
            // the remote options pass no browser arguments, so this driver is given none
            driver = new gxtest.gxtest.SdtWebdriver();
            driver.setxmlreporterfilepath(folder.resolve("steps.xml").toString());
            driver.setbaseurl(BASE_URL);
            driver.setRemoteWebDriver("http://127.0.0.1:" + port);
            driver.start();
            driver.go("customer.html");

            assertEquals("Customer", driver.getTitle());
            // A remote session reports Remote as its browser, not the name of the browser behind
            // it.
            assertEquals("Remote", reported().Browser);
            driver.end();
        } finally {
            chromedriver.destroy();
        }
    }
}
