/*
 * Exposes the inherited Webdriver configuration setters and its silent end under all-lowercase
 * names. Each one passes its argument unchanged to the camel-case method of the same meaning. It
 * adds no state of its own, so defaults and the order in which calls are needed are those of the
 * inherited class.
 */
package gxtest.gxtest;

import Abstracta.GXtest.Webdriver.Webdriver;

/**
 * The Webdriver external object as the GeneXus application sees it
 */
public class SdtWebdriver extends Webdriver {

    public void setloglevel(String logLevel) {
        setLogLevel(logLevel);
    }

    public void setxmlreporterfilepath(String path) {
        setXmlReporterFilePath(path);
    }

    public void addcapability(String capabilityName, String capabilityValue) {
        addCapability(capabilityName, capabilityValue);
    }

    public void setbaseurl(String url) {
        setBaseURL(url);
    }

    public void setfileuploadbasepath(String basePath) {
        setFileUploadBasePath(basePath);
    }

    public void setverifystopsexecution(boolean value) {
        setVerifyStopsExecution(value);
    }

    public void setarguments(String arguments) {
        setArguments(arguments);
    }

    public void setscreenshotmode(String mode) {
        setScreenshotMode(mode);
    }

    public void sethtmlmode(String mode) {
        setHtmlMode(mode);
    }

    public void setbrowser(String browser) {
        setBrowser(browser);
    }

    public void setfullpagescreenshot(boolean value) {
        setFullPageScreenshot(value);
    }

    /**
     * The test base calls this after every test, and the session test also calls it after end has
     * already run, expecting no exception.
     */
    public void silentend() {
        silentEnd();
    }
}
