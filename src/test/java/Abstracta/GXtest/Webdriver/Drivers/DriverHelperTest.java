/*
 * Checks how DriverHelper turns a browser and a string capability map into that browser's Selenium
 * options, and how browser names map to the Browser enum.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import Abstracta.GXtest.Webdriver.Utils.Browser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.MutableCapabilities;

import static org.junit.jupiter.api.Assertions.*;

class DriverHelperTest {

    /**
     * Pairs the varargs as key, value, key, value into an insertion-ordered map. An odd count
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    static MutableCapabilities options(Browser browser, String... capabilities) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < capabilities.length; i += 2)
            map.put(capabilities[i], capabilities[i + 1]);
        return new DriverHelper(browser, map, "").driverOptions.Options;
    }

    @SuppressWarnings("unchecked")
    static List<String> arguments(MutableCapabilities options, String key) {
        return (List<String>) ((Map<String, Object>) options.getCapability(key)).get("args");
    }

    @Test
    void buildsEachBrowsersOptionsFromCommonAndSpecificCapabilities() {
        // Command-line arguments, standard capabilities given as strings, and a vendor key must
        // all reach Chrome's options. The strings "false" and "true" become booleans.
        MutableCapabilities chrome = options(Browser.Chrome, "browserCommandLineArguments", "--no-sandbox",
                "acceptInsecureCerts", "false", "pageLoadStrategy", "eager", "unhandledPromptBehavior", "accept", "custom:flag", "true");
        assertEquals(List.of("--no-sandbox"), arguments(chrome, "goog:chromeOptions"));
        assertEquals(false, chrome.getCapability("acceptInsecureCerts"));
        assertEquals("eager", chrome.getCapability("pageLoadStrategy").toString());
        assertEquals("accept", chrome.getCapability("unhandledPromptBehavior").toString());
        assertEquals(true, chrome.getCapability("custom:flag"));

        MutableCapabilities edge = options(Browser.Edge, "useInPrivateBrowsing", "true");
        assertEquals(List.of("--inPrivate"), arguments(edge, "ms:edgeOptions"));
        // Edge accepts insecure certificates when that capability is not given.
        assertEquals(true, edge.getCapability("acceptInsecureCerts"));

        MutableCapabilities firefox = options(Browser.Firefox, "binaryLocation", "/opt/firefox/firefox", "pageLoadStrategy", "none");
        assertEquals("/opt/firefox/firefox", ((Map<?, ?>) firefox.getCapability("moz:firefoxOptions")).get("binary"));
        assertEquals("none", firefox.getCapability("pageLoadStrategy").toString());

        // The IE initial URL goes into se:ieOptions, and ignoreProtectedModeSettings is true even
        // though it is not given.
        MutableCapabilities ie = options(Browser.IE, "initialBrowserUrl", "http://127.0.0.1/", "acceptInsecureCerts", "true");
        assertEquals("http://127.0.0.1/", ((Map<?, ?>) ie.getCapability("se:ieOptions")).get("initialBrowserUrl"));
        assertEquals(true, ((Map<?, ?>) ie.getCapability("se:ieOptions")).get("ignoreProtectedModeSettings"));

        // Remote options drop browserName, keep platformName, and turn the non-boolean string yes
        // into false.
        MutableCapabilities remote = options(Browser.Remote, "browserName", "firefox", "platformName", "linux", "takesScreenshot", "yes");
        assertNull(remote.getCapability("browserName"));
        assertEquals("linux", remote.getCapability("platformName").toString().toLowerCase());
        assertEquals(false, remote.getCapability("takesScreenshot"));
    }

    @Test
    void namesTheBrowsersAndRefusesAnUnknownOne() {
        assertEquals(Browser.Firefox, DriverHelper.GetBrowserFromString("ff"));
        assertEquals(Browser.Edge, DriverHelper.GetBrowserFromString("MicrosoftEdge"));
        assertEquals(Browser.IE, DriverHelper.GetBrowserFromString("internet explorer"));
        assertEquals(Browser.Remote, DriverHelper.GetBrowserFromString("remoto"));
        // A null name maps to Unknown without throwing, but building a helper for Unknown throws.
        assertEquals(Browser.Unknown, DriverHelper.GetBrowserFromString(null));
        assertThrows(IllegalArgumentException.class, () -> new DriverHelper(Browser.Unknown, null, ""));
    }
}
