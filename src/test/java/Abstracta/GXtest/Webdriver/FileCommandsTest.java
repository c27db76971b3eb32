/*
 * Tests the file commands on files created in the temporary folder. It compares plain and striped
 * PNGs, including one fetched over HTTP, and extracts text from a PDF. It also checks the step
 * info reported when an input file is absent.
 */
package Abstracta.GXtest.Webdriver;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FileCommandsTest extends BrowserTestBase {

    /**
     * Writes a white PNG whose leftmost markedColumns columns are red and returns its path. For
     * example, 100x80 with 25 marked columns is a quarter red.
     */
    String image(String name, int width, int height, int markedColumns) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.RED);
        graphics.fillRect(0, 0, markedColumns, height);
        graphics.dispose();
        File file = folder.resolve(name).toFile();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    @Test
    void comparesImages() throws Exception {
        driver.start();
        String original = image("original.png", 100, 80, 0);
        String changed = image("changed.png", 100, 80, 25);
        String larger = image("larger.png", 200, 160, 0);
        String otherShape = image("wide.png", 300, 80, 0);

        assertEquals(100, driver.compareImage(original, image("copy.png", 100, 80, 0)));
        // A quarter of the columns differ, so the similarity is 75. A difference image is written
        // into GXtestFiles under the working folder and becomes the step's screenshot.
        assertEquals(75, driver.compareImage(original, changed));
        File diff = new File(lastStep().Screenshot);
        assertEquals(new File("GXtestFiles").getAbsoluteFile(), diff.getParentFile());
        // Deleted so the run leaves no difference image in the working folder.
        assertTrue(diff.delete());
        // An image at twice the size with the same aspect ratio compares as identical.
        assertEquals(100, driver.compareImage(original, larger));
        // differences that a smaller copy of the images does not show
        String white = image("white.png", 400, 300, 0);
        BufferedImage striped = ImageIO.read(new File(white));
        // Every even column turns red, so half the pixels differ and the expected score is 50.
        for (int x = 0; x < 400; x += 2)
            for (int y = 0; y < 300; y++)
                striped.setRGB(x, y, Color.RED.getRGB());
        File stripedFile = folder.resolve("striped.png").toFile();
        ImageIO.write(striped, "png", stripedFile);
        assertEquals(50, driver.compareImage(white, stripedFile.getPath()));
        assertTrue(new File(lastStep().Screenshot).delete());
        // An image of another shape, 300x80 against 100x80, scores 0.
        assertEquals(0, driver.compareImage(original, otherShape));

        // Serves the temporary folder on a free port so an image can be compared from a URL.
        HttpServer images = gxdemo.WebServer.start(0, folder.toString());
        try {
            assertEquals(100, driver.compareImage("http://127.0.0.1:" + images.getAddress().getPort() + "/original.png", original));
        } finally {
            images.stop(0);
        }
        // A missing file throws, and the CompareImage step info must say not found.
        assertThrows(RuntimeException.class, () -> driver.compareImage(original, folder.resolve("missing.png").toString()));
        assertTrue(lastStep().Info.contains("not found"), lastStep().Info);
        assertEquals("CompareImage", lastStep().Name);
    }

    @Test
    void readsTheTextOfAPdf() throws Exception {
        driver.start();
        File pdf = folder.resolve("invoice.pdf").toFile();
        // Builds a one-page PDF holding one line of Helvetica text to extract.
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                content.newLineAtOffset(50, 700);
                content.showText("Invoice 42 for John Doe");
                content.endText();
            }
            document.save(pdf);
        }

        // Trimmed because the extracted text can carry surrounding whitespace or line breaks.
        assertEquals("Invoice 42 for John Doe", driver.getTextFromPDF(pdf.getPath()).trim());
        assertThrows(RuntimeException.class, () -> driver.getTextFromPDF(folder.resolve("missing.pdf").toString()));
        assertTrue(lastStep().Info.contains("missing.pdf' not found"), lastStep().Info);
    }
}
