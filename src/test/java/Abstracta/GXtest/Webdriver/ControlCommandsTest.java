/*
 * Drives one form in a single session by control names instead of element ids. It covers typing,
 * key sending, selection, mouse actions, upload, a shadow DOM input, css/id/xpath locators, state
 * checks, grid rows and ordering. It ends by reading the message shown after confirming.
 */
package Abstracta.GXtest.Webdriver;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ControlCommandsTest extends BrowserTestBase {

    @Test
    void actsOnControlsByTheirGeneXusNames() {
        driver.setfileuploadbasepath(java.nio.file.Paths.get("stubs/web").toAbsolutePath().toString());
        driver.start();
        driver.go("customer.html");

        driver.type("&CustomerName", "John");
        // {BKSP} deletes the last character, which is why the name later reads Joh.
        driver.sendKeys("&CustomerName", "{BKSP}");
        // The row number picks grid row 2, whose input id ends in _0002.
        driver.type("&Quantity", 2, "7");
        driver.sendKeys("&Quantity", 1, "0");
        driver.select("&Country", "Argentina");
        driver.select("&Gender", "Female");
        driver.doubleClick("DblClicked");
        driver.dragAndDrop("DragItem", "DropZone");
        driver.fileUpload("&Photo", "rest/customer.json");
        // The >>> separator reaches an element inside the shadow root of the host control.
        driver.type("ShadowHost>>>SHADOWINPUT", "Shadow typed");
        driver.click("&CustomerName");

        assertEquals("Joh", driver.getValue("&CustomerName"));
        assertEquals("7", driver.getValue("&Quantity", 2));
        assertEquals("10", driver.getValue("&Quantity", 1));
        assertEquals("AR", driver.getValue("&Country"));
        assertEquals("Female", driver.getText("&Gender"));
        assertEquals("Double clicked", driver.getText("DblClicked"));
        assertEquals("Dropped", driver.getText("DropZone"));
        assertEquals("Banana", driver.getText("ProductName", 2));
        // The Component1. prefix looks the control up inside that web component.
        assertEquals("In component", driver.getValue("Component1.&CustomerName"));
        assertEquals("Shadow typed", driver.scriptEval("return document.getElementById('SHADOWHOST').shadowRoot.getElementById('SHADOWINPUT').value"));
        assertEquals("Notes", driver.getText("css=#NOTES"));
        assertEquals("Name", driver.getText("id=TEXTBLOCKCUSTOMERNAME"));
        assertEquals("Other page", driver.getText("xpath=//a[@id='LINKOTHER']"));
        assertTrue(driver.isControlFocused("&CustomerName"));
        assertTrue(driver.isControlVisible("BtnConfirm"));
        assertFalse(driver.isControlEnabled("&CustomerId"));
        // The grid has three rows, so row 3 exists and row 4 does not.
        assertFalse(driver.isControlEnabled("&Quantity", 3));
        assertTrue(driver.isControlPresent("ProductName", 3));
        assertFalse(driver.isControlPresent("ProductName", 4));
        assertTrue(driver.isItemInList("&Country", "Brazil"));
        assertFalse(driver.isItemInList("&Country", "Chile"));

        assertEquals(3, driver.getRowsCount("Grid1"));
        assertTrue(driver.isTableOrderedBy("Grid1", "Product", true));
        // The grid starts ordered by Product in one direction, and clicking that header must
        // reverse it.
        driver.clickHeader("Grid1", "Product");
        assertTrue(driver.isTableOrderedBy("Grid1", "Product", false));

        driver.click("BtnConfirm");
        assertEquals("[Customer Joh from AR saved]", driver.getMessages().toString());
    }
}
