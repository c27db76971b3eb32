/*
 * Drives the form by plain locators (id, name, CSS, XPath and link text) in one session. It types,
 * selects, clicks, hovers, edits content, uploads and sets attributes, then checks values, states
 * and the recorded step text. Finally it submits the form and follows a link.
 */
package Abstracta.GXtest.Webdriver;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ElementCommandsTest extends BrowserTestBase {

    @Test
    void actsOnElementsByIdNameCssXPathAndLinkText() {
        driver.setfileuploadbasepath(java.nio.file.Paths.get("stubs/web").toAbsolutePath().toString());
        driver.start();
        driver.go("customer.html");

        driver.typeByID("vCUSTOMERNAME", "Ann");
        // Sending keys appends without clearing, so Ann becomes Anne.
        driver.keysByCSS("#vCUSTOMERNAME", "e");
        driver.typeByXPath("//input[@id='vQUANTITY_0002']", "5");
        driver.selectByName("vCOUNTRY", "Brazil");
        driver.doubleClickByID("DBLCLICKED");
        driver.mouseMoveByXPath("//span[@id='HOVERED']");
        driver.editContentByCSS("#NOTES", "New notes");
        driver.fileUploadByID("vPHOTO", "rest/customer.json");
        driver.setAttributeByID("vCUSTOMERID", "title", "Customer id");
        driver.waitByLinkText("Other page", true);
        driver.clickByID("vCUSTOMERNAME");

        assertEquals("Anne", driver.getValueByCSS("#vCUSTOMERNAME"));
        assertEquals("5", driver.getValueByXPath("//input[@id='vQUANTITY_0002']"));
        assertEquals("BR", driver.getValueByName("vCOUNTRY"));
        assertEquals("Double clicked", driver.getTextByCSS("#DBLCLICKED"));
        assertEquals("Hovered", driver.getTextByID("HOVERED"));
        assertEquals("New notes", driver.getTextByXPath("//div[@id='NOTES']"));
        // Only the suffix is checked, because browsers report a file input's value with a path
        // prefix.
        assertTrue(driver.getValueByID("vPHOTO").endsWith("customer.json"));
        assertEquals("Customer id", driver.getAttributeByName("vCUSTOMERID", "title"));
        assertFalse(driver.isElementEnabledByID("vCUSTOMERID"));
        assertTrue(driver.isElementFocusedByID("vCUSTOMERNAME"));
        assertTrue(driver.isElementVisibleByCSS("#NOTES"));
        assertTrue(driver.isElementPresentByLinkText("Other page"));
        assertFalse(driver.isElementPresentByID("MISSING"));
        // Steps are recorded as Name(param,param) with no spaces between the parameters.
        assertTrue(steps().stream().map(s -> s.NameAndParams).collect(Collectors.toList()).contains("KeysByCSS(#vCUSTOMERNAME,e)"));

        // The submit puts the field into the query string, so location.search must contain
        // vCUSTOMERNAME=Anne.
        driver.submitByID("vCUSTOMERNAME");
        assertTrue(driver.scriptEval("return location.search").contains("vCUSTOMERNAME=Anne"));
        driver.clickByLinkText("Other page");
        assertEquals("Other", driver.getTitle());
    }
}
