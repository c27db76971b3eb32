package Abstracta.GXtest.Webdriver.Results;

import DTO.Results.Step;
import DTO.Results.TestResult;

import java.io.File;
import java.util.ArrayList;

import javax.xml.bind.JAXB;

/**
 * Reports the test's data to an XML file holding one TestResult.
 * Each report reads what the file holds, adds the new data and rewrites it.
 */
public class XMLReporter {
    /**
     * One file per reporter; every call reads and rewrites it whole.
     */
    private final String path;

    public XMLReporter(String path) {
        this.path = path;
    }

    public void ReportBrowserAndVersion(String browser, String version) {
        // Reads what is on disk first so earlier steps and browser data survive the rewrite.
        TestResult result = read();
        result.Browser = browser;
        result.BrowserVersion = version;
        // The whole document is marshalled again, so the file grows with every step and each
        // report costs more.
        JAXB.marshal(result, new File(path));
    }

    public void ReportCommandResult(Step step) {
        TestResult result = read();
        // A file written without steps unmarshals with a null list.
        if (result.Steps == null)
            result.Steps = new ArrayList<>();
        result.Steps.add(step);
        JAXB.marshal(result, new File(path));
    }

    private TestResult read() {
        File file = new File(path);
        // A missing file starts a fresh TestResult, so the first report creates the file.
        return file.exists() ? JAXB.unmarshal(file, TestResult.class) : new TestResult();
    }
}
