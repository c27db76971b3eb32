/*
 * Holds the options for web runs: browser, base URL, screenshot and HTML modes, upload path,
 * arguments, log level and two flags, all unset at first.
 */
package DTO;

public class WebSettings {
    public String Browser;
    public String BaseURL;
    public boolean VerifyStopsExecution;
    public boolean FullPageScreenshot;
    public String FileUploadBasePath;
    public String ScreenshotMode;
    public String HtmlMode;
    public String Arguments;
    public String LogLevel;
}
