/*
 * Covers commands beyond single controls, each test in its own session. It tests key chords joined
 * by |, named windows and frames, full-page screenshots at a display scale of 2, and alerts and
 * prompts. It also takes screenshots of the page and of elements found by each kind of locator,
 * and checks the step info reported on failure.
 */
package Abstracta.GXtest.Webdriver;

import DTO.Results.Step;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MoreCommandsTest extends BrowserTestBase {

    @Test
    void sendsKeysAndModifierCombinations() {
        driver.start();
        driver.go("customer.html");
        driver.type("&CustomerName", "John");
        // Parts joined by | form a chord of modifiers followed by one final key. CTRL+a selects
        // the field's text, so the next Z replaces it.
        driver.sendKeys("{CTRL}|a");
        driver.sendKeys("Z");
        assertEquals("Z", driver.getValue("&CustomerName"));
        driver.sendKeys("{CTRL}|{ALT}|x");
        assertEquals("Ctrl+Alt+x", driver.getTextByID("KEYLOG"));
        // With SHIFT held the x arrives as X, as the key log shows.
        driver.sendKeys("{CTRL}|{ALT}|{SHIFT}|x");
        assertEquals("Ctrl+Alt+Shift+X", driver.getTextByID("KEYLOG"));
        driver.sendKeys("&CustomerName", "{ESC}");
        assertEquals("Escape", driver.getTextByID("KEYLOG"));
        // TAB moves focus from the name field to the next focusable control, vCOUNTRY.
        driver.sendKeys("{TAB}");
        assertTrue(driver.isElementFocusedByID("vCOUNTRY"));

        // Every part before the last must be a modifier, so a|b fails and the info names a.
        assertThrows(RuntimeException.class, () -> driver.sendKeys("a|b"));
        assertTrue(lastStep().Info.contains("a is not a valid modifier key"), lastStep().Info);
    }

    @Test
    void switchesWindowsAndFrames() {
        driver.start();
        driver.go("customer.html");
        driver.clickByID("LINKWINDOW");
        // win_ser_N names the Nth opened window and win_ser_local the first one. A plain number
        // picks a window by index, with 1 being the opened window here.
        driver.switchWindow("win_ser_1");
        assertEquals("Other", driver.getTitle());
        driver.switchWindow("win_ser_local");
        assertEquals("Customer", driver.getTitle());
        driver.switchWindow("1");
        assertEquals("Other", driver.getTitle());
        driver.switchWindow("0");
        driver.switchWindow("");
        assertEquals("Other", driver.getTitle());
        driver.closeWindow("win_ser_1");
        driver.switchWindow("0");
        assertEquals("Customer", driver.getTitle());
        // The name of a window that was never opened fails.
        assertThrows(RuntimeException.class, () -> driver.switchWindow("win_ser_9"));

        // Frames are entered by name, left with relative=parent or relative=top, and entered again
        // with index=0.
        driver.switchFrame("FRAME1");
        driver.type("&FrameValue", "Typed in frame");
        assertEquals("Typed in frame", driver.getValueByID("vFRAMEVALUE"));
        driver.switchFrame("relative=parent");
        assertTrue(driver.isElementPresentByID("vCUSTOMERNAME"));
        driver.switchFrame("index=0");
        assertEquals("Typed in frame", driver.getValue("&FrameValue"));
        driver.switchFrame("relative=top");
        assertEquals("Other page", driver.getTextByID("LINKOTHER"));

        // a window opened after a middle one was closed does not take the name of another one
        driver.clickByID("LINKWINDOW");
        driver.clickByID("LINKWINDOW");
        driver.switchWindow("win_ser_2");
        // Loading frame.html gives win_ser_2 a distinct title, so it can be told apart after the
        // next window opens.
        driver.go("frame.html");
        driver.closeWindow("win_ser_1");
        driver.switchWindow("win_ser_local");
        driver.clickByID("LINKWINDOW");
        driver.switchWindow("win_ser_3");
        assertEquals("Other", driver.getTitle());
        driver.switchWindow("win_ser_2");
        assertEquals("Frame", driver.getTitle());
    }

    @Test
    void stitchesTheFullPageAtTheDisplaysPixelRatio() throws Exception {
        // Doubles the device scale, so each CSS pixel becomes two screenshot pixels in each
        // direction.
        driver.addcapability("BrowserCommandLineArguments", "--force-device-scale-factor=2");
        driver.start();
        driver.setWindowSize(800, 600);
        driver.go("long.html");
        String page = folder.resolve("page.png").toString();
        driver.takeScreenshot(page, 0, true);

        int width = Integer.parseInt(driver.scriptEval("return document.documentElement.scrollWidth"));
        BufferedImage pageImage = ImageIO.read(new File(page));
        // The stitched image must be twice the page width and 6000 pixels high. The first color
        // sits at row 2990 and the second at row 3010, so the stitched parts meet at the scaled
        // middle.
        assertEquals(2 * width, pageImage.getWidth());
        assertEquals(6000, pageImage.getHeight());
        // getRGB returns ARGB, so the mask drops the alpha byte before comparing.
        assertEquals(0x3060c0, pageImage.getRGB(2 * width - 10, 2990) & 0xffffff);
        assertEquals(0xc06030, pageImage.getRGB(2 * width - 10, 3010) & 0xffffff);
    }

    @Test
    void answersAlertsAndPrompts() {
        driver.start();
        driver.go("customer.html");
        driver.clickByID("BTNALERT");
        // Reading the text leaves the alert open, and alertAccept then closes it.
        assertEquals("Customer saved", driver.getAlertText());
        driver.alertAccept();
        driver.clickByID("BTNPROMPT");
        driver.alertSendKeys("Johnny");
        driver.alertAccept();
        assertEquals("Johnny", driver.getTextByID("PROMPTANSWER"));
        driver.clickByID("BTNPROMPT");
        // A dismissed prompt leaves the answer text empty.
        driver.alertDismiss();
        assertEquals("", driver.getTextByID("PROMPTANSWER"));
    }

    @Test
    void takesScreenshotsOfThePageAndOfElements() throws Exception {
        driver.start();
        driver.setWindowSize(800, 600);
        driver.go("long.html");
        String viewport = folder.resolve("viewport.png").toString();
        String page = folder.resolve("page.png").toString();
        // The third argument, true, stitches the whole page, while the two-argument call captures
        // only the viewport, expected under 1000 pixels high.
        driver.takeScreenshot(viewport, 0);
        driver.takeScreenshot(page, 0, true);
        BufferedImage viewportImage = ImageIO.read(new File(viewport));
        BufferedImage pageImage = ImageIO.read(new File(page));
        assertTrue(pageImage.getHeight() >= 3000, "stitched height " + pageImage.getHeight());
        assertTrue(viewportImage.getHeight() < 1000, "viewport height " + viewportImage.getHeight());
        // the stitched parts: the top of the page, then its bottom
        assertEquals(0x3060c0, pageImage.getRGB(10, 100) & 0xffffff);
        assertEquals(0xc06030, pageImage.getRGB(10, 2900) & 0xffffff);
        // The step's screenshot is the canonical path of the saved file.
        assertEquals(new File(page).getCanonicalPath(), lastStep().Screenshot);

        driver.go("customer.html");
        driver.takeScreenshotById("vCUSTOMERNAME", folder.resolve("id.png").toString());
        driver.takeScreenshotByCSS("#NOTES", folder.resolve("css.png").toString());
        driver.takeScreenshotByName("vCOUNTRY", folder.resolve("name.png").toString());
        driver.takeScreenshotByLinkText("Other page", folder.resolve("link.png").toString());
        driver.takeScreenshotByXPath("//span[@id='HOVERED']", folder.resolve("xpath.png").toString());
        driver.takeScreenshotByControlName("BtnConfirm", folder.resolve("control.png").toString());
        // Row 2 of the &Quantity grid column.
        driver.takeScreenshotByControlName("&Quantity", 2, folder.resolve("row.png").toString());
        List<Step> steps = steps();
        for (String name : new String[]{"id", "css", "name", "link", "xpath", "control", "row"}) {
            File image = folder.resolve(name + ".png").toFile();
            assertTrue(ImageIO.read(image).getWidth() > 0, name);
            // Each element shot must also be the screenshot of some recorded step, matched by
            // absolute path.
            assertTrue(steps.stream().anyMatch(s -> image.getAbsolutePath().equals(s.Screenshot)), name);
        }

        // Saving into a folder that does not exist fails, and the step info must say not found.
        assertThrows(RuntimeException.class, () -> driver.takeScreenshot(folder.resolve("missing/shot.png").toString(), 0));
        assertTrue(lastStep().Info.contains("not found"), lastStep().Info);
    }
}
