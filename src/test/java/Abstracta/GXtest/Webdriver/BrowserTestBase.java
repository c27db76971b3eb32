package Abstracta.GXtest.Webdriver;

import DTO.Results.Step;
import DTO.Results.TestResult;

import com.sun.net.httpserver.HttpServer;

import gxtest.gxtest.SdtWebdriver;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Webdriver configured as Execution.RunWebTest configures it, against the stand-in pages served on 127.0.0.1
 */
abstract class BrowserTestBase {
    static final String BASE_URL = "http://127.0.0.1:8090/";
    static HttpServer server;

    @TempDir
    Path folder;
    SdtWebdriver driver;

    @BeforeAll
    static void startApplicationServer() throws Exception {
        server = gxdemo.WebServer.start(8090, "stubs/web");
    }

    @AfterAll
    static void stopApplicationServer() {
        server.stop(0);
    }

    @BeforeEach
    void configure() {
        driver = new SdtWebdriver();
        driver.setxmlreporterfilepath(folder.resolve("steps.xml").toString());
        // This key is the drivers-folder capability name that Utils declares.
        driver.addcapability("GXtestWebDriversFolderPath", "/usr/bin");
        driver.setbaseurl(BASE_URL);
        driver.setarguments("--no-sandbox");
        driver.setbrowser("chrome");
    }

    @AfterEach
    void close() {
        driver.silentend();
    }

    TestResult reported() {
        return JAXB.unmarshal(new File(folder.resolve("steps.xml").toString()), TestResult.class);
    }

    List<Step> steps() {
        return reported().Steps;
    }

    /**
     * Throws when no step has been reported yet, because the list is then empty or null.
     */
    Step lastStep() {
        List<Step> steps = steps();
        return steps.get(steps.size() - 1);
    }
}
