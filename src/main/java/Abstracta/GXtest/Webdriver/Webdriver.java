package Abstracta.GXtest.Webdriver;

import Abstracta.GXtest.Webdriver.Drivers.DriverHelper;
import Abstracta.GXtest.Webdriver.Inspector.ControlNameHelper;
import Abstracta.GXtest.Webdriver.Inspector.InspectorResult;
import DTO.Results.ResultType;
import DTO.Results.Step;
import Abstracta.GXtest.Webdriver.Results.XMLReporter;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.InvalidArgumentException;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.json.Json;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Webdriver 
{
	
	/**
	 * Maps {NAME} for every Selenium key, plus short aliases such as {ESC}, to the key; applyKeys
	 * reads it.
	 */
	private static final Map<String, Keys> KEYS_MAP = buildKeysMap();

	/**
	 * With 0 the retry loops run once, so the first failure is reported and rethrown and the sleep
	 * branch is not reached.
	 */
	private final int maxRetries = 0;
	/**
	 * Seconds slept between tries, converted with secsToMillis.
	 */
	private final int onRetryDelay = 2;
	
	/**
	 * Alias to window handle, with aliases win_ser_local and win_ser_N. updateWindows keeps it in
	 * step with the driver.
	 */
	private final Map<String, String> windows = new HashMap<>();
	/**
	 * Ids of frames entered by switchFrameImpl; one is popped each time a switch lands outside any
	 * frame.
	 */
	private final Stack<String> frames = new Stack<>();

	/// Remote Web Driver instance used to manage the browser
	private RemoteWebDriver driver;

	private String driversPath = "";
	private ElementFinder elementFinder;
	private Utils.Browser browser;
	private String remoteUrl;
	private String baseUrl = "";
	private String uploadFileBasePath = "";
	/**
	 * All three are in seconds and are applied to the driver in start. Values set earlier take
	 * effect then.
	 */
	private int explicitWaitTimeout = 10;
	private int implicitWaitTimeout = 2;
	private int pageLoadTimeout = 60;
	
	private Utils.CommandsSaveMode screenshotMode = Utils.CommandsSaveMode.OnError;
	private Utils.CommandsSaveMode htmlMode = Utils.CommandsSaveMode.OnError;
	
	/**
	 * Used by verify calls that do not pass their own stop flag.
	 */
	private boolean verifyStopsExecution;
	private boolean fullPageScreenshot;
	private boolean running = false;
	private Instant startTime;
	/**
	 * True while the last frame switch landed inside a frame. It changes how Firefox clicks and
	 * how relative=parent works there.
	 */
	private boolean iframe = false;
	private XMLReporter _xmlReporter;
	/**
	 * Loaded from gxtest_waiter.js in the working directory on the first page-ready wait, then
	 * reused.
	 */
	private String waitGXJS = "";
	/**
	 * Passed to DriverHelper at start. destroy replaces it, so a later start begins without
	 * earlier capabilities.
	 */
	private Map<String, String> additionalCapabilities = new HashMap<>();
	
	/**
	 * Keys are {NAME} strings. Enum names are unique, so toMap sees no duplicate keys.
	 */
	private static Map<String, Keys> buildKeysMap() {
		Map<String, Keys> ret = Arrays.stream(Keys.values())
				.collect(Collectors.toMap((Keys k) -> {
					return "{" + k.name() + "}";
				}, k -> k));

		// Aliases are added with put after the full names. addKeyMap adds the braces, so BS is
		// used as {BS}.
		addKeyMap("BACKSPACE", Keys.BACK_SPACE, ret);
		addKeyMap("BKSP", Keys.BACK_SPACE, ret);
		addKeyMap("BS", Keys.BACK_SPACE, ret);
		addKeyMap("DEL", Keys.DELETE, ret);
		addKeyMap("EQUAL", Keys.EQUALS, ret);
		addKeyMap("ESC", Keys.ESCAPE, ret);
		addKeyMap("INS", Keys.INSERT, ret);
		addKeyMap("PGDN", Keys.PAGE_DOWN, ret);
		addKeyMap("PGUP", Keys.PAGE_UP, ret);

		return ret;
	}

	/**
	 * Wraps the id in braces to match the {NAME} form applyKeys looks up.
	 */
	private static void addKeyMap(String id, Keys key, Map<String, Keys> map) {
		map.put("{" + id + "}", key);
	}

/**
 * Generates a XML file where each command is reported as it is executed
 * @param Path The output XML file path
 */
public void setXmlReporterFilePath(String Path) {
	// start and every reported step call the reporter, so this must run before start.
	_xmlReporter = new XMLReporter(Path);
	Logger.getLogger().LogDebug("Reporter file path: " + Path);
}

/**
 * Sets whether screenshots are taken in full-screen mode, to capture the entire page.
 * @param Value True for full-screen mode; otherwise, false
 */
public void setFullPageScreenshot(boolean Value) {
	fullPageScreenshot = Value;
	Logger.getLogger().LogInfo("Full page screenshot mode: " + Value);
}

public void setScreenshotMode(String Mode)
{
	Logger.getLogger().LogDebug("Set screenshot mode: " + Mode);
	try {
		// valueOf is case-sensitive: OnError works, while onerror is logged and the previous mode
		// kept.
		screenshotMode = Utils.CommandsSaveMode.valueOf(Mode);
	}
	catch(Exception e) {
		Logger.getLogger().LogError(String.format("Could not recognize %s as a valid mode. Check the spelling.", Mode));
	}
	Logger.getLogger().LogInfo("Current screenshot mode: " + screenshotMode);
}



public void setHtmlMode(String Mode)
{
	Logger.getLogger().LogDebug("Set HTML mode: " + Mode);
	try {
		htmlMode = Utils.CommandsSaveMode.valueOf(Mode);
	}
	catch(Exception e) {
		Logger.getLogger().LogError(String.format("Could not recognize %s as a valid mode. Check the spelling.", Mode));
	}
	Logger.getLogger().LogInfo("Current HTML mode: " + htmlMode);
}

public void setLogLevel(String logLevel)
{
	Logger.getLogger().LogDebug("Set log level: " + logLevel);
	try {
		// Names must match exactly: Debug, Info, Warn, Error or Off. A bad name keeps the current
		// level.
		Logger.LogLevel logLvl = Logger.LogLevel.valueOf(logLevel);
		Logger.getLogger().setLogLevel(logLvl);
	}
	catch(Exception e) {
		Logger.getLogger().LogError(String.format("Could not recognize %s as a valid log level. Check the spelling.", logLevel));
	}
	Logger.getLogger().LogInfo("Current log level: " + Logger.getLogger().getLogLevel());
}

public String getBrowser()
{
	// Throws NullPointerException if setBrowser was never called.
	return browser.toString();
}

/**
 * Set the browser where the test is going to run
 * @param browser Possible values are CHROME, FIREFOX, IE, EDGE and REMOTE
 */
public void setBrowser(String browser)
{
	Logger.getLogger().LogDebug("Set browser: " + browser);
	// Once start has run, the browser can no longer change for this session.
	if (running)
	{
		Logger.getLogger().LogWarn("A test is already running. Browser not set.");
		return;
	}
	this.browser = DriverHelper.GetBrowserFromString(browser);
	Logger.getLogger().LogInfo("Current browser: " + this.browser.toString());
	// The result is logged first, so Unknown shows in the log before the exception.
	if (this.browser == Utils.Browser.Unknown)
		throw new IllegalArgumentException("Unknown browser " + browser);
}

/// <summary>
/// Configure Web Driver to execute tests in remote mode.
/// </summary>
/// <param name="url">Remote Web Driver URL</param>
public void setRemoteWebDriver(String url)
{
	// Goes through setBrowser, so while a test runs the browser stays as it was even though the
	// URL is replaced.
	setBrowser("remote");
	remoteUrl = url;
	Logger.getLogger().LogInfo("Remote web driver set: " + remoteUrl);
}



public String getBaseURL()
{
	return baseUrl;
}

/// <summary>
/// Set base URL for use with "go" command and relative paths.
/// </summary>
/// <param name="url">URL to set base to</param>
public void setBaseURL(String url)
{
	baseUrl = url;
	Logger.getLogger().LogInfo("Base URL set: " + baseUrl);
}

/// <summary>
/// Sets whether test execution should be stopped if Verify commands fail
/// </summary>
/// <param name="Value">True to stop test execution; false to continue</param>
public void setVerifyStopsExecution(boolean Value)
{
	verifyStopsExecution = Value;
	Logger.getLogger().LogInfo("Verify stops execution: " + Value);
}

/// <summary>
/// Adds extra environment capabilities for Web Driver startup. 
/// This must be used before Web Driver initialization.
/// Use empty value to set only the capability name.
/// Use GXtestWebDriversFolderPath capability name to specify the drivers folder path.
/// </summary>
/// <param name="capabilityName">Capability name</param>
/// <param name="capabilityValue">Capability value</param>
public void addCapability(String capabilityName, String capabilityValue)
{
	if (!running)
	{
		// This name never reaches the capabilities. It only chooses the folder DriverHelper loads
		// drivers from.
		if ("GXtestWebDriversFolderPath".equals(capabilityName))
		{
			driversPath = capabilityValue;
		}
		else
		{
			additionalCapabilities.put(capabilityName, capabilityValue);
			Logger.getLogger().LogInfo(String.format("Capability added: %s = %s",
				capabilityName,
				capabilityValue)); 
		}
	}
	else
	{
		Logger.getLogger().LogWarn(String.format("Test already running. Capability ignored: %s = %s",
			capabilityName,
			capabilityValue));
	}
}

/// <summary>
/// Sets browser startup arguments.
/// This must be used before Web Driver initialization.
/// </summary>
/// <param name="Arguments">Browser startup arguments</param>
public void setArguments(String Arguments) {

	Logger.getLogger().LogDebug(String.format("Browser start arguments: '%s'", Arguments));

	// Null or empty arguments leave any earlier value in place.
	if (!Utils.isNullOrEmpty(Arguments))
	{
		additionalCapabilities.put("browserCommandLineArguments", Arguments);
		Logger.getLogger().LogDebug(String.format("Browser start arguments set: '%s'", Arguments));
	}
}

/**
 * Starts driver
 */
public void start()
{
	// Set before the driver is built, so configuration calls made afterwards are refused even if
	// startup throws.
	running = true;
	Logger.getLogger().LogInfo(String.format("This test will run in %s browser.", this.browser));
	driver = new DriverHelper(browser, additionalCapabilities, remoteUrl).getDriver(driversPath);
	elementFinder = new ElementFinder(driver, browser);
	elementFinder.setExplicitWaitTimeout(explicitWaitTimeout);
	// Needs setXmlReporterFilePath to have run first.
	_xmlReporter.ReportBrowserAndVersion(this.browser.toString(), GetBrowserVersionFromCapabilities());
	Logger.getLogger().LogDebug(driver.getCapabilities().toString());
	
	Logger.getLogger().LogInfo(GetBrowserInfo());
   
	// Stored timeouts are pushed to the new driver now that it exists.
	setImplicitWaitTimeout(implicitWaitTimeout);
	Logger.getLogger().LogInfo(String.format("Implicit timeout: %d seconds.", implicitWaitTimeout));
	setPageLoadTimeout(pageLoadTimeout);
	Logger.getLogger().LogInfo(String.format("Page load timeout: %d seconds.", pageLoadTimeout));
	// Aliases from an earlier session refer to handles that no longer exist.
	windows.clear();
}

/// <summary>
/// Closes a driver and performs final validations that throw exception if failed
/// </summary>
public void end()
{
	if (running)
	{
		// Waits for the page to settle before quitting. If that throws, running stays true.
		destroy(false);
		running = false;
	}
}

public void silentEnd() {
	if (running)
	{
		try {
			// Skips the page wait and swallows any failure, so running is always cleared.
			destroy(true);
		} catch (Exception e) {
		}

		running = false;
	}
}

@Override
protected void finalize() {
	try {
		// Runs whatever running says, so a driver already quit by end gets quit again. Errors are
		// only logged.
		destroy(true);
	} catch (Exception e) {
		Logger.getLogger().LogError("Destroy Exception: " + e.getMessage());
	}
}

private void destroy(boolean onDispose) {
	if (driver != null) {
		// onDispose skips the page-ready wait so shutdown never blocks on a busy page.
		if(!onDispose)
			waitGeneXus();
		
		driver.quit();
	}
	
	// Capabilities are reset even when no driver was created.
	additionalCapabilities = new HashMap<String, String>(); //LimpiarCapabilites 
}


/**
 * Maximize the browser window
 */

public void maximize()
{
	// false: no page-ready wait or window update after maximizing.
	execAction("Maximize()", () -> {
		if (driver != null) {
			driver.manage().window().maximize();
			Logger.getLogger().LogInfo("Browser maximized");
		}
	}, false);
}

/**
 * Sets the browser window size to the desired width and height.
 * @param Width The width.
 * @param Height The height.
 */
public void setWindowSize(int Width, int Height)
{
	execAction(formatCommand("SetWindowSize",
			Integer.toString(Width),
			Integer.toString(Height)), () -> {
				// Failures are logged and swallowed, so the step is still reported OK.
				try
				{
					if (driver != null)
					{
						driver.manage().window().setSize(new Dimension(Width, Height));
						Logger.getLogger().LogInfo(String.format("Browser size set to %dx%d", Width, Height));
					}
				}
				catch (Exception e)
				{
					Logger.getLogger().LogError("Set window size failed: " + e.getMessage());
				}
			}, false);
}

/**
 * Pauses execution for given amount of seconds.
 * @param seconds Amount of seconds to pause.
 */
public void pauseFor(double seconds)
{
	// The label rounds to whole seconds while the sleep uses the exact value. For example, 1.5 is
	// labelled 2 but sleeps 1500 ms.
	execAction(formatCommand("PauseFor",
			String.format("%.0f", seconds)), () -> {
				try
				{
					Thread.sleep(Utils.secsToMillis(seconds));
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the pause early, and the step still counts as OK.
					e.printStackTrace();
				}
			}, false);
}

private String getTextFromPDFFunction(String pdfPath) {
	// Checked first so a missing file fails with the helper's not-found message instead of a
	// PDFBox error.
	Utils.checkFileExists(pdfPath);
	
	// try-with-resources closes the document even when extraction throws.
	try (PDDocument doc = PDDocument.load(new File(pdfPath))) {
        
        // get text from pdf
        PDFTextStripper stripper=new PDFTextStripper();
        // Text comes out in content-stream order, not sorted by position on the page.
        stripper.setSortByPosition(false);
        
        return stripper.getText(doc);
    } catch (Exception e) {
    	// Wrapped unchecked to fit the Supplier, so execFunction reports the step as failed.
    	throw new RuntimeException(e);
    }

}

/**
 * Get the content of a pdf file. Shows if an error occurred otherwise.
 * @param pdfPath the absolute or relative (to project's folder) file path of the pdf file.
 * @return the pdf text content     
 */
public String getTextFromPDF(String pdfPath) {
	return (String)execFunction(
			formatCommand("GetTextFromPDF", pdfPath),
				() -> getTextFromPDFFunction(pdfPath),
				false);
}

/**
 * Compare two images for similarity
 *
 * @param originalImagePath path to the original image
 * @param newImagePath path to the new image
 * @return the similarity reported by the comparison
 */
public int compareImage(String originalImagePath, String newImagePath)
{
	// execFunction sees the name CompareImage and copies imgRoute from the result into the step's
	// Screenshot.
	return ((ReturnVals) execFunction(
		    String.format("CompareImage(%s , %s)", originalImagePath, newImagePath),
			() -> ImageUtils.compareImages(originalImagePath, newImagePath),
			false)).similarity;
}

/// <summary>
    /// Takes a screenshot of the element with the indicated Id and saves it to the desired directory and name
    /// </summary>
    /// <param name="id">The Id of the element to obtain a screenshot of</param>
    /// <param name="imagePath">The absolute or relative (to project's folder) file path of the image</param>
    public void takeScreenshotById(String id, String imagePath) {
    	// The image path is the second label argument. getImagePathFromParams reads it back from
    	// there to set the step's Screenshot.
    	String command = formatCommand("TakeScreenshotById", id, imagePath);
    	execAction(command, () -> takeElementScreenshot(SearchOptions.SearchBy.Id, id, imagePath), false);
    }
    
    /// <summary>
    /// Takes a screenshot of the element with the indicated CSS and saves it to the desired directory and name
    /// </summary>
    /// <param name="css">The CSS of the element to obtain a screenshot of</param>
    /// <param name="imagePath">The absolute or relative (to project's folder) file path of the image</param>
    public void takeScreenshotByCSS(String css, String imagePath)
    {
		String command = formatCommand("TakeScreenshotByCSS", css, imagePath);
		execAction(command, () -> takeElementScreenshot(SearchOptions.SearchBy.CSS, css, imagePath), false);
	}

	/// <summary>
	/// Takes a screenshot of the element with the indicated Name and saves it to the desired directory and name
	/// </summary>
	/// <param name="name">The Name of the element to obtain a screenshot of</param>
	/// <param name="imagePath">The absolute or relative (to project's folder) file path of the image</param>
	public void takeScreenshotByName(String name, String imagePath)
	{
		String command = formatCommand("TakeScreenshotByName", name, imagePath);
		execAction(command, () -> takeElementScreenshot(SearchOptions.SearchBy.Name, name, imagePath), false);

	}

	/// <summary>
	/// Takes a screenshot of the element with the indicated LinkText and saves it to the desired directory and name
	/// </summary>
	/// <param name="linkText">The LinkText of the element to obtain a screenshot of</param>
	/// <param name="imagePath">The absolute or relative (to project's folder) file path of the image</param>
	public void takeScreenshotByLinkText(String linkText, String imagePath)
	{
		String command = formatCommand("TakeScreenshotByLinkText", linkText, imagePath);
		execAction(command, () -> takeElementScreenshot(SearchOptions.SearchBy.LinkText, linkText, imagePath), false);
	}

	/// <summary>
	/// Takes a screenshot of the element with the indicated XPath and saves it to the desired directory and name
	/// </summary>
	/// <param name="xpath">The XPath of the element to obtain a screenshot of</param>
	/// <param name="imagePath">The absolute or relative (to project's folder) file path of the image</param>
	public void takeScreenshotByXPath(String xpath, String imagePath)
	{
		String command = formatCommand("TakeScreenshotByXPath", xpath, imagePath);
		execAction(command, () -> takeElementScreenshot(SearchOptions.SearchBy.XPath, xpath, imagePath), false);
	}
	
	/// <summary>
	/// Takes a screenshot of the control with the indicated Name and saves it to the desired directory and name
	/// </summary>
	/// <param name="controlName">The Name of the control to obtain a screenshot of</param>
	/// <param name="imagePath">The absolute or relative (to project's folder) file path of the image</param>
	public void takeScreenshotByControlName(String controlName, String imagePath)
	{
		String command = formatCommand("TakeScreenshotByControlName", controlName, imagePath);
		execAction(command, () -> takeElementScreenshot(SearchOptions.SearchBy.Control, controlName, imagePath), false);

	}

	/// <summary>
	/// Takes a screenshot of the control with the indicated Name and saves it to the desired directory and name
	/// </summary>
	/// <param name="controlName">The Name of the control to obtain a screenshot of</param>
	/// <param name="row">The row of the control to obtain a screenshot of</param>
	/// <param name="imagePath">The absolute or relative (to project's folder) file path of the image</param>
	public void takeScreenshotByControlName(String controlName, int row, String imagePath)
	{
		// getImagePathFromParams tells this overload from the one without a row by counting label
		// arguments, three here against two.
		String command = formatCommand("TakeScreenshotByControlName", controlName, String.valueOf(row), imagePath);
		execAction(command, () -> takeElementScreenshot(SearchOptions.SearchBy.Control, controlName, imagePath, row), false);
	}

	private void takeElementScreenshot(SearchOptions.SearchBy by, String selector, String path)
	{
		// -1 means the element is not in a grid row.
		takeElementScreenshot(by, selector, path, -1);
	}

	private void takeElementScreenshot(SearchOptions.SearchBy by, String selector, String path, int row)
	{
		// Other extensions only warn; the file still holds PNG data.
		if (!path.endsWith(".png"))
		{
			Logger.getLogger().LogWarn("Unsupported image format provided. Only png allowed");
		}
		
		String absolutePath = new File(path).getAbsolutePath();
		// Fails before locating the element when the target folder does not exist.
		Utils.checkDirectoryExists(new File(absolutePath).getParent());
		
		WebElement element = elementFinder.find(by, selector, row);
		// Get element screenshot
		File scrFile = element.getScreenshotAs(OutputType.FILE);
		
		try {
			// Copies the temporary file Selenium wrote and overwrites any image already at the
			// path.
			Files.copy(scrFile.toPath(), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
	    } catch (IOException e) {
	        throw new UncheckedIOException(e);
	    }
		
	}

	/**
	 * Save screenshot of the current window on disk, indicating whether full screen is performed.
	 *
	 * @param filePath Absolute path of the file to store the image
	 * @param imageFormat Format of the stored image (this value is ignored)
	 */
	public void takeScreenshot(String filePath, int imageFormat) {
		// imageFormat only appears in the step label.
		doActionTakeScreenshot(filePath, fullPageScreenshot, formatCommand("TakeScreenshot", filePath, String.valueOf(imageFormat)));
	}

	/**
	 * Save screenshot of the current window on disk, indicating whether full screen is performed.
	 * @param filePath Absolute path of the file to store the image
	 * @param imageFormat Format of the stored image (this value is ignored)
	 * @param fullPage Whether to take  full page screenshot or not
	 */
	public void takeScreenshot(String filePath, int imageFormat, boolean fullPage) {
		// fullPage here overrides the setFullPageScreenshot setting for this call only.
		doActionTakeScreenshot(filePath, fullPage, formatCommand("TakeScreenshot", filePath, String.valueOf(imageFormat), String.valueOf(fullPage)));
	}

	private void doActionTakeScreenshot(String filePath, boolean fullPage, String command) {
		execAction(command, () -> privateTakeScreenshot(filePath, fullPage), false);
	}

	/**
	 * Serves both explicit screenshot steps and automatic evidence. The folder must already exist.
	 */
	private void privateTakeScreenshot(String imgPath, boolean full) {
		if (!imgPath.endsWith(".png"))
		{
			Logger.getLogger().LogWarn("Unsupported image format provided. Only png allowed");
		}

		String absolutePath = new File(imgPath).getAbsolutePath();
		Utils.checkDirectoryExists(new File(absolutePath).getParent());

		if (full) // Take entire page screenshot if full is true
		{
			File scrFile = new File(imgPath);

			try {
				// FireFox already supports full page screenshots.
				if (driver instanceof FirefoxDriver)
				{
					File scrnFile = ((FirefoxDriver) driver).getFullPageScreenshotAs(OutputType.FILE);
					try {
						Files.copy(scrnFile.toPath(), Paths.get(imgPath), StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}
				else
				{
					// Other browsers get an image stitched together by scrolling; see
					// getEntireScreenshot.
					BufferedImage image = getEntireScreenshot();
					// Always encoded as PNG whatever the extension.
					ImageIO.write(image, "png", scrFile);
				}
			}
			catch(IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		else
		{
			// Get visible viewport screenshot
			File scrFile = driver.getScreenshotAs(OutputType.FILE);

			try {
				// Overwrites any file already at the path.
				Files.copy(scrFile.toPath(), Paths.get(imgPath), StandardCopyOption.REPLACE_EXISTING);
			}
			catch(IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		Logger.getLogger().LogInfo(String.format("Screenshot saved successfully to '%s'", imgPath));
	}
	
	private int GetWebsiteWidth() {
		// Largest of the body and document-element sizes, so content wider than the viewport is
		// covered. Selenium returns JS integers as Long, hence the double cast.
		return (int) (long) driver.executeScript("return Math.max( document.body.scrollWidth, document.body.offsetWidth, document.documentElement.clientWidth, document.documentElement.scrollWidth, document.documentElement.offsetWidth"	+")");
	}

	/**
	 * Scrolls down until the height stops growing, so content loaded on scroll is measured too.
	 */
	private int GetWebsiteHeight() {

		int initialHeight = (int) (long)driver.executeScript("return Math.max( document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight"	+")");

		int currentHeight = 0;
		// Caps the loop at ten times the first height so pages that keep loading still end. For
		// example, 2000 px caps at 20000.
		int maxHeight = 10*initialHeight;
		while (currentHeight != initialHeight && currentHeight < maxHeight)
		{
			initialHeight = (int) (long)driver.executeScript("return Math.max( document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight"	+")");
			// Each pass scrolls half the current height, for example 1000 px on a 2000 px page.
			int scrollHeight = initialHeight/2;
			driver.executeScript(String.format("window.scrollBy(0, %s)", scrollHeight));
			// Lets GeneXus finish loading what the scroll triggered before measuring again.
			waitGeneXus();
			currentHeight = (int) (long)driver.executeScript("return Math.max( document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight"	+")");
		}

		// Leaves the page scrolled down; getEntireScreenshot scrolls back to the top afterwards.
		return currentHeight;
	}

	private double getScalingFactor() {
		double factor;

		try
		{
			// devicePixelRatio is 1.25 on a display scaled to 125%. A failed script or a
			// non-number result falls back to 1.
			factor = ((Number) driver.executeScript("return window.devicePixelRatio")).doubleValue();
		}
		catch(Exception e)
		{
			factor = 1;
		}

		return factor;
	}

	/**
	 * Builds a full-page image by scrolling one viewport at a time and copying each tile into
	 * place. Sizes are in image pixels, which are CSS pixels times the scaling factor.
	 */
	private BufferedImage getEntireScreenshot()
	{
		try
		{
			// Collect all required info
			double scalingFactor = getScalingFactor();
			int originalWidth = GetWebsiteWidth();
			// Total website width and height must be multiplied by the scaling factor since the png is scaled by it
			int totalWidth = (int)(originalWidth*scalingFactor);
			// Example: a 1280 x 3000 CSS px page at factor 1.5 gives a 1920 x 4500 image.
			int totalHeight = (int)(GetWebsiteHeight()*scalingFactor);
			// Tiles start at 0,0, so the page must start at the top-left.
			driver.executeScript("window.scrollTo(0, 0)");
			
			int originalViewportWidth = (int)(long)driver.executeScript("return document.body.clientWidth");
			// Viewport width and height have to be adjusted first with the factor to get the regions correct because the height and width of the image
			// will be already adjusted by the scaling factor
			int viewportWidth = (int)(originalViewportWidth*scalingFactor);
			int viewportHeight = (int)((long)driver.executeScript("return window.innerHeight")*scalingFactor);
			// If the page fits in the viewport, return the standard screenshot
			if (totalWidth <= viewportWidth && totalHeight <= viewportHeight)
			{
				// The page fits, so one viewport shot already holds everything.
				File screenshot = driver.getScreenshotAs(OutputType.FILE);
				return ImageIO.read(screenshot);
			}
			
			// Stores all the rectangles involved in the screenshot
			List<Rectangle> rectangles = new ArrayList<Rectangle>();

			// Creates all the required rectangles to be used to take the screenshots
			for (int y = 0; y < totalHeight; y += viewportHeight)
			{
				// Rows of tiles, with the last row and column cut to what remains. Example: 4500
				// px high with 1200 px viewports gives rows at 0, 1200, 2400 and 3600, the last
				// one 900 high.
				int newHeight = viewportHeight;
				if (y + viewportHeight > totalHeight)
					newHeight = totalHeight - y;

				for (int x = 0; x < totalWidth; x += viewportWidth)
				{
					int newWidth = viewportWidth;
					if (x + viewportWidth > totalWidth)
						newWidth = totalWidth - x;

					// Selenium's Rectangle takes height before width.
					Rectangle currRect = new Rectangle(x, y, newHeight, newWidth);
					rectangles.add(currRect);
				}
			}
			
			// Build the image by stitching multiple images
			BufferedImage stitchedImage = new BufferedImage(totalWidth, totalHeight, BufferedImage.TYPE_INT_RGB);
			// TYPE_INT_RGB has no alpha, so transparent areas come out opaque.
			Graphics graphics = stitchedImage.getGraphics();
			
			Rectangle previous = null;
			for (Rectangle rectangle : rectangles)
			{
				// Move window at the new coordinates if there is a previous image
				if (previous != null)
				{
					// Moves by the offset between tiles rather than to an absolute position.
					int xDiff = rectangle.x - previous.x;
					int yDiff = rectangle.y - previous.y;
					// Scrolling is in CSS pixels, so the image offset is divided back by the
					// factor and truncated. For example, 1200 image px at 1.5 scrolls 800.
					driver.executeScript(String.format("window.scrollBy(%d, %d)", (int)(xDiff/scalingFactor), (int)(yDiff/scalingFactor)));
				}

				File screenshot = driver.getScreenshotAs(OutputType.FILE);
				
				Image screenshotImage = ImageIO.read(screenshot);
				// The browser cannot scroll past the end, so a short last tile shows at the bottom
				// or right of the shot. For example, a 900 px tile in a 1200 px viewport is read
				// from y 300. Height again comes before width.
				Rectangle sourceRectangle = new Rectangle(viewportWidth - rectangle.width, viewportHeight - rectangle.height, rectangle.height, rectangle.width);
				// Source and destination regions have the same size, so the tile is copied without
				// scaling.
				graphics.drawImage(screenshotImage, rectangle.x, rectangle.y, rectangle.x + rectangle.width, rectangle.y + rectangle.height, sourceRectangle.x, sourceRectangle.y, sourceRectangle.x + sourceRectangle.width, sourceRectangle.y + sourceRectangle.height, null);
				previous = rectangle;
			}
			
			return stitchedImage;
			
		}
		catch(Exception e)
		{
			Logger.getLogger().LogError(e.getMessage());
			Logger.getLogger().LogError(e.getStackTrace().toString());
			// Logged, then rethrown unchecked so the calling step is marked as failed.
			throw new RuntimeException(e);
		}
		
	}
    
    private String formatCommand(String commandName, String... args) {
		// Arguments are joined without quoting, for example Type(Name,2,abc). getCommandName and
		// getImagePathFromParams parse this form back.
		return commandName + "(" + String.join(",", args) + ")";
	}

	private void execAction(String actionNameAndParams, Runnable action) {
		// Steps run through this overload wait for GeneXus afterwards and update the window list.
		execAction(actionNameAndParams, action, true);
	}

	/**
	 * Recovers the image path from the step label, since only the label carries it. Any parsing
	 * failure gives an empty string, and the evidence screenshot rules then apply.
	 */
	private String getImagePathFromParams(Step command) {
		String returnPath = "";
		switch (command.Name) {
		case "TakeScreenshot":
			try {
				// TakeScreenshot(path,format[,full]) has the path first. getCanonicalPath resolves
				// it against the working directory.
				String maybeRelativePath = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(","))[0];
				returnPath = new File(maybeRelativePath).getCanonicalPath();
			} catch (Exception e) {

			}
			break;
		case "TakeScreenshotById":
		case "TakeScreenshotByName":
		case "TakeScreenshotByLinkText":
		case "TakeScreenshotByCSS":
		case "TakeScreenshotByXPath":
			try {
				// The path is the second argument, with the closing parenthesis stripped.
				String maybeRelativePath = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(","))[1].split(Pattern.quote(")"))[0];
				returnPath = new File(maybeRelativePath).getCanonicalPath();
			} catch (Exception e) {

			}
			break;
		case "TakeScreenshotByControlName":
			// Two arguments mean (name,path); three mean (name,row,path).
			int paramCount = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(",")).length;
			if (paramCount == 2) {
				try {
					String maybeRelativePath = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(","))[1].split(Pattern.quote(")"))[0];
					returnPath = new File(maybeRelativePath).getCanonicalPath();
				} catch (Exception e) {
					
				}
			} else {
				try {
					String maybeRelativePath = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(","))[2].split(Pattern.quote(")"))[0];
					returnPath = new File(maybeRelativePath).getCanonicalPath();
				} catch (Exception e) {
					
				}
			}
			break;
		}
		
		return returnPath;
	}

	private void execAction(String actionNameAndParams, Runnable action, boolean waitGeneXus) { 

		// Only warns, and the step goes on with whatever driver exists.
		if (!running)
		{
			Logger.getLogger().LogWarn("Start command missing.");
		}

		Step commandResult = new Step(actionNameAndParams);
		// Elapsed time in the report is measured from here, so it includes the page-ready wait
		// after the action.
		startTime = Instant.now(); // Store the execution start time
		int retriesMade = 0;

		Logger.getLogger().LogCommand(String.format("%s started", actionNameAndParams));

		while (commandResult.Result != ResultType.OK && retriesMade <= maxRetries)
		{
			try {
				// WebDriverWait reruns the whole action, including the GeneXus wait, on
				// NotFoundException until implicitWaitTimeout runs out. An action that partly ran
				// is therefore run again, and any other exception ends the wait at once.
				new WebDriverWait(driver, Duration.ofSeconds(implicitWaitTimeout))
				.until(t ->	{
					action.run();
					postActionProcessing(waitGeneXus);
					commandResult.Result = ResultType.OK;
					// Screenshot steps point their evidence at the file they wrote, so no second
					// capture is taken.
					if (commandResult.Name.startsWith("TakeScreenshot")) {
						commandResult.Screenshot = getImagePathFromParams(commandResult);
					}
					return true;
				});
			} catch (Exception ex) {
				if (retriesMade == 0)
				{
					Logger.getLogger().LogError(ex.getMessage());
					// Reported before the throw so the failure reaches the XML report even when
					// the caller stops.
					processError(ex, commandResult);
					processAndReportCommand(commandResult, Utils.CommandType.Action);

					// The first failure always propagates, wrapped with the step label.
					throw new RuntimeException(String.format("Command %s failed", commandResult.NameAndParams), ex);
				}
				else
				{
					try {
						Thread.sleep(Utils.secsToMillis(onRetryDelay));
					} catch (InterruptedException e) {
					}
				}
			}
			retriesMade++;
		}

		// Reached only after a successful try.
		processAndReportCommand(commandResult, Utils.CommandType.Action);  
	}

	private void postActionProcessing(boolean waitGeneXus) {
		// Only actions that wait for GeneXus also refresh window tracking.
		if (waitGeneXus)
		{
			waitGeneXus();
			updateWindows();
		}
	}
	
	private void updateWindows() {
		try
		{
			// One change is applied per call: a closed alias is removed or a new handle added.
			// Errors are swallowed and leave the map unchanged.
			Set<String> actualWindows = driver.getWindowHandles();
			int virtualWindows = windows.size();
			if (virtualWindows != actualWindows.size())
			{
				if (virtualWindows > actualWindows.size()) // Window was closed
				{
					for (Map.Entry<String,String> kvp : windows.entrySet()) // Find the closed window
					{
						if (!actualWindows.contains(kvp.getValue())) // Window closed
						{
							// The break right after removing stops the loop before the changed map
							// is iterated again.
							windows.remove(kvp.getKey());
							break;
						}
					}
				}
				else // Window was opened
				{
					for (String window : actualWindows)
					{
						if (!windows.containsValue(window)) // Find the new one and add it with new index
						{
						    // The first window seen gets the win_ser_local alias.
						    if (windows.size() == 0)
						    {
							    windows.put("win_ser_local", window);
							    break;
						    }
						    // Starts at the map size and skips taken numbers. With win_ser_local
						    // and win_ser_1 present, the next is win_ser_2.
						    int index = windows.size();
						    while (windows.containsKey("win_ser_"+index)) index++;
						    windows.put("win_ser_"+index, window);
							break;
						}
					}
				}

				logOpenedWindows();
			}
		}
		catch(Exception e) {
			
		}
	}

	private void logOpenedWindows() {
		for (String window : driver.getWindowHandles()) {
			Logger.getLogger().LogDebug("Driver window -> " + window);
		}
		
		for (Map.Entry<String,String> virtualWindow : windows.entrySet()) {
			Logger.getLogger().LogDebug(String.format("GXtest window -> %s, %s", virtualWindow.getKey(), virtualWindow.getValue()));
		}
	}

	private Object execFunction(String functionNameAndParams, Supplier<Object> function)
	{
		return execFunction(functionNameAndParams, function, true);
	}	
	
	/**
	 * Unlike execAction, the page-ready wait comes before the function, so values are read from a
	 * settled page.
	 */
	private Object execFunction(String functionNameAndParams, Supplier<Object> function, boolean waitGeneXus)
	{

		if (!running) {
			Logger.getLogger().LogWarn("Start command missing.");
		}

		Object functionResult = null;

		Step commandResult = new Step(functionNameAndParams);

		if (waitGeneXus) {
			waitGeneXus();
		}

		// Elapsed time for functions excludes that wait.
		startTime = Instant.now(); // Store the execution start time

		int retriesMade = 0;

		Logger.getLogger().LogCommand(String.format("%s started", functionNameAndParams));

		while (commandResult.Result != ResultType.OK && retriesMade <= maxRetries) {
			try {
				// WebDriverWait keeps polling on null or false. Wrapping in Optional lets both
				// come back as real results; for example, false from isControlPresent returns at
				// once.
				functionResult = new WebDriverWait(driver, Duration.ofSeconds(implicitWaitTimeout))
						.until(t -> Optional.ofNullable(function.get())).orElse(null);
				commandResult.Result = ResultType.OK;

			} catch (Exception ex) {

				// With maxRetries 0 the first failure is always reported and rethrown.
				if (retriesMade == 0) {
					Logger.getLogger().LogError(ex.getMessage());
					processError(ex, commandResult);
					processAndReportCommand(commandResult, Utils.CommandType.Function);
					throw new RuntimeException(String.format("Command %s failed", commandResult.NameAndParams), ex);
				} else {
					try {
						Thread.sleep(Utils.secsToMillis(onRetryDelay));
					} catch (InterruptedException e) {

					}
				}
			}
			retriesMade++;
		}
  
		// Stored as text for the report; for example, a String abc is recorded as 'abc'.
		commandResult.Obtained = Utils.ResultToString(functionResult);  
		if (commandResult.Name.equals("CompareImage")) {
			// CompareImage's result carries the image it produced, which becomes the step's
			// evidence.
			commandResult.Screenshot = ((ReturnVals) functionResult).imgRoute;
		}
		
		processAndReportCommand(commandResult, Utils.CommandType.Function);
		return functionResult;
	}

	public void setImplicitWaitTimeout(double Seconds)
	{
		// Fractions are dropped, so 2.9 becomes 2 seconds. The value also bounds the per-step
		// waits in execAction and execFunction.
		implicitWaitTimeout = (int) Seconds;
		// Before start only the value is stored; start applies it.
		if (driver != null) {
			driver.manage().timeouts().implicitlyWait(Duration.ofSeconds((long) Seconds));
			Logger.getLogger().LogInfo(String.format("Implicit wait timeout set to %d seconds", implicitWaitTimeout));
			elementFinder.setImplicitWaitTimeout(implicitWaitTimeout);
		}
		
		//silento cambia la variable global
	}

	public void setExplicitWaitTimeout(double Seconds)
	{
		// Stored for start when no finder exists yet.
		explicitWaitTimeout = (int) Seconds;
		Logger.getLogger().LogInfo(String.format("Explicit wait timeout set to %d seconds", explicitWaitTimeout));
		if (elementFinder != null)
			elementFinder.setExplicitWaitTimeout(explicitWaitTimeout);
	}

	public void setPageLoadTimeout(double Seconds)
	{
		// Fractions dropped; also bounds the second phase of waitGeneXus.
		pageLoadTimeout = (int) Seconds;
		if (driver != null)
		{
			driver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds((long) Seconds));
			Logger.getLogger().LogInfo(String.format("Page load timeout set to %d seconds", pageLoadTimeout));
		}
	}

	/// <summary>
	/// Sets the base path used by all file upload controls
	/// </summary>
	/// <param name="BasePath">Base path which is prepended to every file path</param>
	public void setFileUploadBasePath(String BasePath)
	{
		// Stored even if the folder is missing. getFullFilePath tries it only when the file name
		// alone does not exist.
		uploadFileBasePath = BasePath;

		if (!Utils.isNullOrEmpty(BasePath))
		{
		    File directory = new File(BasePath);
		    if(!directory.exists())
		    {
		    	Logger.getLogger().LogWarn(String.format("Directory '%s' set as base path was not found.", BasePath));
		    }
		    else if(!directory.isDirectory())
		    {
		    	Logger.getLogger().LogWarn(String.format("Path '%s' is not a directory.", BasePath));
		    }
		}

		Logger.getLogger().LogInfo(String.format("File upload base path set to '%s'",uploadFileBasePath));
	}

	/// <summary>
	/// Uploads the specified file to the file upload control with indicated Id
	/// </summary>
	/// <param name="ID">Id of the file upload control</param>
	/// <param name="FileName">File to upload</param>
	public void fileUploadByID(String ID, String FileName)
	{
		// Resolved before the step starts, so a missing file gives a warning and the step still
		// runs with the joined path.
		String filePath = Utils.getFullFilePath(uploadFileBasePath, FileName);
		sendKeysToElement("FileUploadByID", SearchOptions.SearchBy.Id,
	            ID, filePath);
	}

	/// <summary>
	/// Uploads the specified file to the file upload control with indicated Name
	/// </summary>
	/// <param name="Name">Name of the file upload control</param>
	/// <param name="FileName">File to upload</param>
	public void fileUploadByName(String Name, String FileName)
	{
		String filePath = Utils.getFullFilePath(uploadFileBasePath, FileName);
		sendKeysToElement("FileUploadByName", SearchOptions.SearchBy.Name,
            Name, filePath);
	}

	/// <summary>
	/// Uploads the specified file to the file upload control with indicated CSS
	/// </summary>
	/// <param name="CSS">CSS of the file upload control</param>
	/// <param name="FileName">File to upload</param>
	public void fileUploadByCSS(String CSS, String FileName)
	{
		String filePath = Utils.getFullFilePath(uploadFileBasePath, FileName);
		sendKeysToElement("FileUploadByCSS", SearchOptions.SearchBy.CSS,
			CSS, filePath);
	}

	/// <summary>
	/// Uploads the specified file to the file upload control with indicated XPath
	/// </summary>
	/// <param name="XPath">XPath of the file upload control</param>
	/// <param name="FileName">File to upload</param>
	public void fileUploadByXPath(String XPath, String FileName)
	{
		String filePath = Utils.getFullFilePath(uploadFileBasePath, FileName);
		sendKeysToElement("FileUploadByXPath", SearchOptions.SearchBy.XPath,
			XPath, filePath);
	}

	/**
	 * Method for internal use.
	 */
	public String getTitle()
	{
		// Waits for GeneXus before reading the title, through the two-argument execFunction.
		return (String) execFunction(
				"GetTitle()",
				() -> driver.getTitle()
		);
	}
	
	/**
	 * Method for internal use.
	 */
	public String getAttributeByID(String id, String attribute)
	{
		return getElementAttribute("GetAttributeByID", SearchOptions.SearchBy.Id,
				id, attribute);
	}

	private String getElementAttribute(String actionId, SearchOptions.SearchBy by,
			String elementSelector, String attributeName)
	{	
		return (String) execFunction(
				formatCommand(actionId,
			             elementSelector,
			             attributeName), 
				() -> elementFinder.find(by, elementSelector).getAttribute(attributeName)
		);
	}

	/**
	 * Method for internal use.
	 */
	public String getAttributeByName(String name, String attribute)
	{
		return getElementAttribute("GetAttributeByName", SearchOptions.SearchBy.Name,
			name, attribute);
	}

	/**
	 * Method for internal use.
	 */
	public String getAttributeByCSS(String css, String attribute)
	{
		return getElementAttribute("GetAttributeByCSS", SearchOptions.SearchBy.CSS,
			css, attribute);
	}

	/**
	 * Method for internal use.
	 */
	public String getAttributeByXPath(String xPath, String attribute)
	{
		return getElementAttribute("GetAttributeByXPath", SearchOptions.SearchBy.XPath,
			xPath, attribute);
	}

	/**
	 * Method for internal use.
	 */
	public String getAttributeByLinkText(String linkText, String attribute)
	{
		return getElementAttribute("GetAttributeByLinkText", SearchOptions.SearchBy.LinkText,
			linkText, attribute);
	}

	/**
	 * Method for internal use.
	 */
	public void setAttributeByID(String id, String attribute, String value)
	{
		setElementAttribute("SetAttributeByID", SearchOptions.SearchBy.Id,
			id, attribute, value);
	}

	private void setElementAttribute(String actionId, SearchOptions.SearchBy by,
			 String elementSelector, String attributeName, String attributeValue)
	{	
		// Attribute name and value go in as script arguments, not spliced into the script text.
		execAction(formatCommand(actionId,
                elementSelector,
                attributeName,
                attributeValue), 
				() ->
				  driver.executeScript("arguments[0].setAttribute(arguments[1], arguments[2]);", elementFinder.find(by, elementSelector), attributeName, attributeValue)
		 	);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void setAttributeByName(String name, String attribute, String value)
	{
		setElementAttribute("SetAttributeByName", SearchOptions.SearchBy.Name,
			name, attribute, value);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void setAttributeByCSS(String css, String attribute, String value)
	{
		setElementAttribute("SetAttributeByCSS", SearchOptions.SearchBy.CSS,
			css, attribute, value);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void setAttributeByXPath(String xPath, String attribute, String value)
	{
		setElementAttribute("SetAttributeByXPath", SearchOptions.SearchBy.XPath,
			xPath, attribute, value);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void setAttributeByLinkText(String linkText, String attribute, String value)
	{
		setElementAttribute("SetAttributeByLinkText", SearchOptions.SearchBy.LinkText,
			linkText, attribute, value);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public String getTextByID(String id)
	{
		return getElementText("GetTextByID", SearchOptions.SearchBy.Id, id);
	}

	private String getElementText(String actionId, SearchOptions.SearchBy by,
			String elementSelector)
	{
		// innerText gives the rendered text, without hidden parts.
		return (String) execFunction(formatCommand(actionId,
                elementSelector),
			() -> elementFinder.find(by, elementSelector).getAttribute("innerText")
		);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public String getTextByName(String name)
	{
		return getElementText("GetTextByName", SearchOptions.SearchBy.Name, name);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public String getTextByCSS(String css)
	{
		return getElementText("GetTextByCSS", SearchOptions.SearchBy.CSS, css);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public String getTextByXPath(String xPath)
	{
		return getElementText("GetTextByXPath", SearchOptions.SearchBy.XPath, xPath);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public String getTextByLinkText(String linkText)
	{
		return getElementText("GetTextByLinkText", SearchOptions.SearchBy.LinkText, linkText);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public String getValueByID(String id)
	{
		return getElementValue("GetValueByID", SearchOptions.SearchBy.Id, id);
	}

	private String getElementValue(String actionId, SearchOptions.SearchBy by,
			String elementSelector)
	{
		// Reads the current value, which can differ from the markup after typing.
		return (String) execFunction(formatCommand(actionId,
                elementSelector),
			() -> elementFinder.find(by, elementSelector).getAttribute("value")
		);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public String getValueByName(String name)
	{
		return getElementValue("GetValueByName", SearchOptions.SearchBy.Name,
			name);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public String getValueByCSS(String css)
	{
		return getElementValue("GetValueByCSS", SearchOptions.SearchBy.CSS,
			css);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public String getValueByXPath(String xPath)
	{
		return getElementValue("GetValueByXPath", SearchOptions.SearchBy.XPath,
			xPath);
	}

	/// <summary>
	/// Gets the source code of the current page
	/// </summary>
	/// <returns>Return a String containing the source code of the current page</returns>
	public String getSource()
	{
		return (String) execFunction(
				"GetSource()",
				() -> driver.getPageSource());
	}

	/// <summary>
	/// Gets the text of the current Alert window if any
	/// </summary>
	/// <returns>Returns the alert text</returns>
	public String getAlertText()
	{	
		// false skips the page-ready wait before reading the alert.
		return (String) execFunction(
				"GetAlertText()", 
			() -> driver.switchTo().alert().getText(),
		false);
	}

	/// <summary>
	/// Closes the current Alert window if any by using the accept button
	/// </summary>
	public void alertAccept()
	{
		execAction("AlertAccept()", 
			() -> driver.switchTo().alert().accept());
	}

	/// <summary>
	/// Closes the current Alert window if any by using the dismiss button
	/// </summary>
	public void alertDismiss()
	{
		execAction("AlertDismiss()", 
			() -> driver.switchTo().alert().dismiss());
	}

	/// <summary>
	/// Types Text into the current Alert Windows if any. If none exists, waits for the default timeout value to appear an alert
	/// </summary>
	/// <param name="text">Text to be entered into the alert window</param>
	public void alertSendKeys(String text)
	{
		execAction(formatCommand("AlertSendKeys", text), 
			() -> driver.switchTo().alert().sendKeys(applyKeys(text)),
			false);
	}
	
	private String applyKeys(String text) {
		// Only an exact token is translated: {TAB} becomes the key, while abc{TAB} is sent as
		// literal text.
		return KEYS_MAP.containsKey(text) ?  KEYS_MAP.get(text).toString() : text;
	}

	/// <summary>
	/// Set Credentials into the current Alert Windows if any.
	/// </summary>
	/// <param name="userName">User name to be entered into the alert window</param>
	/// <param name="password">Password to be entered into the alert window</param>
	public void alertAuth(String userName, String password)
	{
		// The label masks the password so it never reaches the log or the report.
		execAction(formatCommand("AlertAuth", 
			userName,
			"****"), 
			() -> {});
	}

	/// <summary>
	/// Switches to the browser window with the indicated Id
	/// </summary>
	/// <param name="windowId">Window Id (string between 0-n).</param>
	public void switchWindow(String windowID)
	{
		execAction(formatCommand("SwitchWindow", windowID), 
				() -> switchWindowInternal(windowID),
				false);
	}
	
	private void switchWindowInternal(String windowID) {
		Set<String> windowHandles = driver.getWindowHandles();
		// Refreshes aliases first so a window opened by the previous step can be picked by alias.
		updateWindows();
		String windowHandle = "";
		if (windowID == null || windowID.isEmpty()){
			// Null or empty picks the last handle in the order the driver returns them.
			windowHandle = getWindowHandleFrom(windowHandles, windowHandles.size() - 1);
		} else
		{
			try
			{
				// A number is a zero-based position in that order.
				int windowIndex = Integer.parseInt(windowID);
				windowHandle = getWindowHandleFrom(windowHandles, windowIndex);
			}
			catch (NumberFormatException e)
			{
				if (windows.containsKey(windowID))
				{
					windowHandle = windows.get(windowID);
				}
				else if (windowID.startsWith("win_ser_"))
				{
					// win_ser_local falls back to the first handle when tracking never recorded
					// it. Any other unknown win_ser_ alias fails.
					if ("win_ser_local".equals(windowID))
					{
						windowHandle = getWindowHandleFrom(windowHandles, 0);
					}
					else
					{
						throw new NoSuchWindowException("Invalid Window ID: " + windowID);
					}
				}
				else
				{
					// Any other text is taken as a raw window handle.
					windowHandle = windowID;
				}
			}
		}
		
		driver.switchTo().window(windowHandle);
		// The finder holds its own driver reference, refreshed after every switch.
		elementFinder.updateDriver(driver);
	}
	
	private String getWindowHandleFrom(Collection<String> windowHandles, int index) {
		if (index < 0 || index >= windowHandles.size()) {
			throw new NoSuchWindowException("Invalid Window ID: " + index);
		}
		
		// The position depends on the iteration order of the handle set.
		return windowHandles.stream().skip(index).findFirst().orElse(null);
	}
	
	public void closeWindow(String windowID)
	{
		execAction(formatCommand("CloseWindow", windowID), 
			() ->
			{
				// Null or empty closes the current window without switching first.
				if (windowID != null && !windowID.isEmpty()) {
					switchWindowInternal(windowID);
				}

				// After closing, the driver keeps pointing at the closed window until another
				// switch.
				driver.close();
			},
			false
		);
	}
	
	public void switchFrame(String frameID)
	{
		execAction(formatCommand("SwitchFrame", frameID), 
			() -> {
				// Waiting extra for the frame to load.
				// Since it takes some time to load it takes a NoSuchFrame error,
				// Although the Frame is later in the page.
				
				try {
					switchFrameInternal(frameID);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			},
			false
		);
	}
	
	public void switchFrameInternal(String frameID) throws InterruptedException {
		try {
			switchFrameImpl(frameID);
		} catch (NoSuchFrameException e) {
			// One retry after a second for frames that appear late. A second NoSuchFrameException
			// propagates.
			Thread.sleep(1000);
			switchFrameImpl(frameID);
		}
	}
	
	private void switchFrameImpl(String frame) {
		// Null, empty and relative=top return to the top document. index=N picks the frame by
		// zero-based index, and any other text is a frame name or id.
		if(frame == null || frame.isEmpty() || "relative=top".equals(frame))
			driver.switchTo().defaultContent();
		else if(frame.startsWith("index="))
			driver.switchTo().frame(Integer.parseInt(frame.split("=")[1]));
		else if("relative=parent".equals(frame)) //isFirefox and current frame is an iframe and handle contains only one frame 
		{
			//In Firefox, relative=parent should be the same this relative=top.
			if((browser == Utils.Browser.Firefox) && (iframe) && (frames.size() == 1))
				driver.switchTo().defaultContent();
			else
				driver.switchTo().parentFrame();
		}
		else //frame
		{
			driver.switchTo().frame(frame);
		}
		
		// Null at the top document. A frame without an id gives an empty string, which still
		// counts as inside.
		String frameId = (String)driver.executeScript("if (self.frameElement == undefined) return null; else return self.frameElement.id;");
		
		if(frameId != null) //inside a frame
		{
			iframe = true;
			// Each switch that lands in a frame pushes, so a switch from one frame to another
			// grows the stack too.
			frames.push(frameId);
			Logger.getLogger().LogDebug(String.format("Got inside frame %s", frameId));
		}
		else //outside a frame
		{
			iframe = false;
			
			// Landing outside pops only one entry, however many were pushed.
			if(frames.size() > 0)
				Logger.getLogger().LogDebug(String.format("Got outside frame %s. Back to default content.", frames.pop()));

		}

		elementFinder.updateDriver(driver);
	}
	
	/**
	 * Two phases. First, up to one second for the page to report busy, so a request just started
	 * is not mistaken for idle. Then up to pageLoadTimeout for it to report ready again.
	 */
	private void waitGeneXus() {
		Logger.getLogger().LogDebug("Waiting page ready start");

		try {
			readWaitGXFunction();
			
			try {
				// Pages that never turn busy simply end this phase after a second.
				new WebDriverWait(driver, Duration.ofSeconds(1))
						.until(t -> !getGeneXusReady()
				);
			} catch (Exception e) 
			{
				
			}

			new WebDriverWait(driver, Duration.ofSeconds(pageLoadTimeout))
					.until(t -> getGeneXusReady()
			);
			
		} catch (TimeoutException e) {
			Logger.getLogger().LogDebug("Exception waiting page ready: " + e.getMessage());
			// A timeout fails the step; other errors are logged and execution goes on.
			throw new TimeoutException("Exception waiting page ready");

		} catch (Exception e) {
			Logger.getLogger().LogError("WaitGeneXus exception: " + e.getMessage());
		}

		Logger.getLogger().LogDebug("Waiting page ready ended");
	}

	private boolean getGeneXusReady() {
		try {
			Object res = driver.executeScript(waitGXJS);
			// Only a script returning true means ready; null counts as not ready.
			return res != null && (boolean) res;
		} catch (NoSuchWindowException noSuch) {
			// With no window or frame to query, or an alert open, there is nothing to wait for.
			return true;
		} catch (NoSuchFrameException noSuch) {
			return true;
		} catch (UnhandledAlertException noSuch) {
			return true;
		} catch(WebDriverException webDriverException) {
			Logger.getLogger().LogError("WebDriverException: " + webDriverException.getMessage());
			// Other driver errors end the wait at once; waitGeneXus logs them and continues.
			throw webDriverException;
		} catch (Exception e) {
			// Other errors, such as a non-boolean script result, count as not ready and keep the
			// wait polling.
			Logger.getLogger().LogError("GetGeneXusReady exception: " + e.getClass().getTypeName() + " => " + e.getMessage());
		}

		return false;
	}

	/// Internal from web driver
	/// </summary>
	/// <param name="id">The ID of the element to wait for</param>
	/// <param name="visible">The state of the element. True if you wait for the element to be present and visible, False if you wait for the element to disappear from the page</param>
	public void waitByID(String id, boolean visible)
	{
		execAction(formatCommand("WaitById", id, Boolean.toString(visible)), 
				() -> elementFinder.waitForElement(SearchOptions.createSearchOptions(SearchOptions.SearchBy.Id, id), visible)
	 	);
	}

	/// <summary>
	/// Internal from web driver
	/// </summary>
	/// <param name="name">The Name of the element to wait for</param>
	/// <param name="visible">The state of the element. True if you wait for the element to be present and visible, False if you wait for the element to disappear from the page</param>
	public void waitByName(String name, boolean visible)
	{
		execAction(formatCommand("WaitByName", name, Boolean.toString(visible)), 
				() -> elementFinder.waitForElement(SearchOptions.createSearchOptions(SearchOptions.SearchBy.Name, name), visible)
	 	);
	}

	/// <summary>
	/// Internal from web driver
	/// </summary>
	/// <param name="css">The CSS of the element to wait for</param>
	/// <param name="visible">The state of the element. True if you wait for the element to be present and visible, False if you wait for the element to disappear from the page</param>
	public void waitByCSS(String css, boolean visible)
	{
		execAction(formatCommand("WaitByCSS", css, Boolean.toString(visible)), 
				() -> elementFinder.waitForElement(SearchOptions.createSearchOptions(SearchOptions.SearchBy.CSS, css), visible)
	 	);
	}

	/// <summary>
	/// Internal from web driver
	/// </summary>
	/// <param name="xPath">The XPath of the element to wait for</param>
	/// <param name="visible">The state of the element. True if you wait for the element to be present and visible, False if you wait for the element to disappear from the page</param>
	public void waitByXPath(String xPath, boolean visible)
	{
		execAction(formatCommand("WaitByXPath", xPath, Boolean.toString(visible)), 
				() -> elementFinder.waitForElement(SearchOptions.createSearchOptions(SearchOptions.SearchBy.XPath, xPath), visible)
	 	);
	}

	/// <summary>
	/// Internal from web driver
	/// </summary>
	/// <param name="linkText">The LinkText of the element to wait for</param>
	/// <param name="visible">The state of the element. True if you wait for the element to be present and visible, False if you wait for the element to disappear from the page</param>
	public void waitByLinkText(String linkText, boolean visible)
	{
		execAction(formatCommand("WaitByLinkText", linkText, Boolean.toString(visible)), 
				() -> elementFinder.waitForElement(SearchOptions.createSearchOptions(SearchOptions.SearchBy.LinkText, linkText), visible)
	 	);
	}

	/// <summary>
	/// Evaluates javascript code in the current page
	/// </summary>
	/// <param name="script">Valid javascript source to execute</param>
	/// <returns>Returns what the code returned, converted into string, or an empty string if the code returned null</returns>
	public String scriptEval(String script)
	{			
		return (String) execFunction(formatCommand("ScriptEval", script),
				() -> {
						Object returned = driver.executeScript(script);
						// Null becomes an empty string, and other values use their toString form.
						return (returned != null) ? returned.toString() : ""; 
				}
		);
	}

	/// <summary>
	/// Navigates to given the given URL.
	/// </summary>
	/// <param name="url">Relative or absolute URL to navigate to. If passing a relative URL, it will be appended to the base URL</param>
	public void go(String url)
	{
		String goUrl = url.contains("://") ? url : baseUrl + url;
		execAction(formatCommand("Go", goUrl), 
				() -> driver.navigate().to(goUrl)
	 	);
	}

	/// <summary>
	/// Navigates back in the browser's history
	/// </summary>
	public void goBack()
	{
		execAction("GoBack()", 
				() -> driver.navigate().back()
	 	);
	}

	/// <summary>
	/// Navigates forward in the browser's history
	/// </summary>
	public void goForward()
	{
		execAction("GoForward()", 
				() -> driver.navigate().forward()
	 	);
	}

	/// <summary>
	/// Refresh the current page
	/// </summary>
	public void refresh()
	{
		execAction("Refresh()", 
				() -> driver.navigate().refresh()
	 	);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void keysByID(String id, String text)
	{
		sendKeysToElement("KeysByID", SearchOptions.SearchBy.Id, 
            id, text);
	}

	private void sendKeysToElement(String actionId, SearchOptions.SearchBy by,
		String elementSelector, String text)
	{
		execElementAction(formatCommand(actionId,
                elementSelector,
                text), 
			by,	elementSelector, 
			(WebElement e) -> e.sendKeys(applyKeys(text))
		);
	}
	
	private void execElementAction(String actionId, SearchOptions.SearchBy by,
		String elementSelector, Consumer<WebElement> elementAction)
	{
		execElementAction(actionId, by, elementSelector, -1, elementAction);
	}
	
	private void execElementAction(String actionId, SearchOptions.SearchBy by,
		String elementSelector, int row, Consumer<WebElement> elementAction)
	{
		execAction(actionId, 
			() -> {
				// Polls the lookup until it succeeds, skipping stale references from a re-rendered
				// page.
				FluentWait<WebDriver> wait = new WebDriverWait(driver, Duration.ofSeconds(implicitWaitTimeout))
						.ignoring(StaleElementReferenceException.class);
				WebElement element = wait.until(
						t -> elementFinder.find(by, elementSelector, row));

				// Only the lookup is retried on a stale element; a failure in the action itself
				// fails the step.
				elementAction.accept(element);
				
			}
		);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void keysByName(String name, String text)
	{
		sendKeysToElement("KeysByName", SearchOptions.SearchBy.Name, 
            name, text);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void keysByCSS(String css, String text)
	{
		sendKeysToElement("KeysByCSS", SearchOptions.SearchBy.CSS, 
            css, text);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void keysByXPath(String xPath, String text)
	{
		sendKeysToElement("KeysByXPath", SearchOptions.SearchBy.XPath, 
            xPath, text);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void typeByID(String id, String text)
	{
		execAction(formatCommand("TypeByID", id, text), 
			() -> typeToElement(SearchOptions.SearchBy.Id, id, text)
	 	);
	}

	private void typeToElement(SearchOptions.SearchBy by, String selector, String text)
	{
		typeToElement(by, selector, text, -1);
	}
	
	/**
	 * Clear the value of a text field and type a new value.
	 * @param by an element search criteria.
	 * @param selector the element specification according to the indicated search criteria (by).
	 * @param text The new value to set.
	 * @param row An optional parameter that indicates the row number of the field if it is in a grid.
	 */
	private void typeToElement(SearchOptions.SearchBy by, String selector, String text, int row)
	{
    	// Native typing comes first, except on IE. When it fails, or the value read back differs
    	// from text, the value is set through JavaScript and input and change events are fired.
    	boolean nativeWayTried = false,
                nativeWayWorked = false;
        WebElement element = elementFinder.find(by, selector, row);

        try
        {
        	if (browser != Utils.Browser.IE)
            {
                nativeWayTried = true;
                // clear is followed by an empty sendKeys; the page-ready wait then lets GeneXus
                // react before the real text.
                element.clear();

                element.sendKeys("");
                waitGeneXus();

                if (!Utils.isNullOrEmpty(text)) {
                	// applyKeys lets a single {KEY} token be sent as that key.
                	element.sendKeys(applyKeys(text));
                }
                else
                {
                    // Trigger the input event
                    driver.executeScript(
                            "var event = document.createEvent('HTMLEvents');" +
                            "event.initEvent('input', true, true);" +
                            "arguments[0].dispatchEvent(event);",
                            element
                    );
                }
                nativeWayWorked = true;
            }
        }
        catch (StaleElementReferenceException stExc)
        {
        	// A stale element is looked up again, and the JavaScript path below sets the value on
        	// it.
        	element = elementFinder.find(by, selector, row);
        }
        catch (Exception exc)
        {
        	// Other failures only warn; nativeWayWorked stays false, so the JavaScript path runs.
        	Logger.getLogger().LogWarn(String.format("Type failed. %s", exc.getMessage()));
        }

        // Exact comparison, so any difference in the read-back value takes the JavaScript path. On
        // IE this path always runs.
        if (!nativeWayWorked || !element.getAttribute("value").equals(text))
        {
            if (nativeWayTried)
                Logger.getLogger().LogDebug(String.format("(Type) Trying to set %s by JavaScript", text));

            // Fallback to JS
            driver.executeScript("arguments[0].focus();", element);
            driver.executeScript("arguments[0].select();", element);
            waitGeneXus();
            // Setting value directly fires no events, hence the input and change dispatches that
            // follow.
            driver.executeScript("arguments[0].value = arguments[1];", element, text);
            driver.executeScript(
                    "var event = document.createEvent('HTMLEvents');" +
                    "event.initEvent('input', true, true);" +
                    "arguments[0].dispatchEvent(event);",
                    element);
            // Trigger onchange for dropdowns drawn as <input> elements
            driver.executeScript(
            		"var event = document.createEvent('HTMLEvents'); event.initEvent('change', true, true); arguments[0].dispatchEvent(event);",
                element);
        }
	}	
	

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void typeByName(String name, String text)
	{
		execAction(formatCommand("TypeByName", name, text), 
			() -> typeToElement(SearchOptions.SearchBy.Name, name, text)	 	
		);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void typeByCSS(String css, String text)
	{
		execAction(formatCommand("TypeByCSS", css, text), 
			() -> typeToElement(SearchOptions.SearchBy.CSS, css, text)	 	
		);
	}

	/// <summary>
	/// /// Method for internal use.
	/// </summary>
	public void typeByXPath(String xPath, String text)
	{
		execAction(formatCommand("TypeByXPath", xPath, text), 
			() -> typeToElement(SearchOptions.SearchBy.XPath, xPath, text)	 	
		);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void clickByID(String id)
	{
		clickElement("ClickById", SearchOptions.SearchBy.Id, id);
	}

	private void clickElement(String actionId, SearchOptions.SearchBy by,
			String elementSelector)
	{
		clickElement(actionId, by, elementSelector, -1);
	}
	
	private void clickElement(String actionId, SearchOptions.SearchBy by,
			String elementSelector, int row)
	{
		execAction(formatCommand(actionId,
                elementSelector),
				() -> clickElement(elementFinder.find(by, elementSelector, row))
		);
	}

	private void clickElement(WebElement element) {
		// Firefox inside a frame always clicks through JavaScript.
		if (browser == Utils.Browser.Firefox && iframe) {
			driver.executeScript("arguments[0].click();", element);
		}
		else {
			try
			{
				element.click();
			}
			catch (WebDriverException ignored)
			{
				// Any driver refusal, such as an intercepted click, falls back to a JavaScript
				// click.
				driver.executeScript("arguments[0].click();", element);
			}
		}
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void clickByName(String name)
	{
		clickElement("ClickByName", SearchOptions.SearchBy.Name, name);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void clickByCSS(String css)
	{
		clickElement("ClickByCSS", SearchOptions.SearchBy.CSS, css);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void clickByXPath(String xPath)
	{
		clickElement("ClickByXPath", SearchOptions.SearchBy.XPath,
			xPath);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void clickByLinkText(String linkText)
	{
		clickElement("ClickByLinkText", SearchOptions.SearchBy.LinkText,
			linkText);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void doubleClickByID(String id)
	{
		doubleClickElement("DoubleClickByID", SearchOptions.SearchBy.Id, id);
	}

	private void doubleClickElement(String actionId, SearchOptions.SearchBy by,
			String elementSelector)
	{
		execElementAction(formatCommand(actionId, elementSelector), by,	elementSelector, 
			e -> new Actions(driver).doubleClick(e).perform()
		);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void doubleClickByName(String name)
	{
		doubleClickElement("DoubleClickByName", SearchOptions.SearchBy.Name, name);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void doubleClickByCSS(String css)
	{
		doubleClickElement("DoubleClickByCSS", SearchOptions.SearchBy.CSS, css);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void doubleClickByXPath(String xPath)
	{
		doubleClickElement("DoubleClickByXPath", SearchOptions.SearchBy.XPath,
			xPath);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void mouseMoveByID(String id)
	{
		moveMouseToElement("MouseMoveByID", SearchOptions.SearchBy.Id, id);
	}

	private void moveMouseToElement(String actionId, SearchOptions.SearchBy by,
		String elementSelector)
	{
		execElementAction(formatCommand(actionId, elementSelector), by, elementSelector, 
			e -> new Actions(driver).moveToElement(e).perform()
		);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void mouseMoveByName(String name)
	{
		moveMouseToElement("MouseMoveByName", SearchOptions.SearchBy.Name, name);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void mouseMoveByCSS(String css)
	{
		moveMouseToElement("MouseMoveByCSS", SearchOptions.SearchBy.CSS, css);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void mouseMoveByXPath(String xPath)
	{
		moveMouseToElement("MouseMoveByXPath", SearchOptions.SearchBy.XPath,
			xPath);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void mouseMoveByLinkText(String linkText)
	{
		moveMouseToElement("MouseMoveByLinkText", SearchOptions.SearchBy.LinkText,
			linkText);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void selectByID(String id, String text)
	{
		selectElementText("SelectByID", SearchOptions.SearchBy.Id, 
			id, text);
	}

	private void selectElementText(String actionId, SearchOptions.SearchBy by,
			String elementSelector, String text) 
	{
		execElementAction(formatCommand(actionId,
                elementSelector,
                text), 
			by, elementSelector, 
			e -> new Select(e).selectByVisibleText(text)
		);		
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void selectByName(String name, String text)
	{
		selectElementText("SelectByName", SearchOptions.SearchBy.Name, 
			name, text);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void selectByCSS(String css, String text)
	{
		selectElementText("SelectByCSS", SearchOptions.SearchBy.CSS, 
			css, text);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void selectByXPath(String xPath, String text)
	{
		selectElementText("SelectByXPath", SearchOptions.SearchBy.XPath, 
			xPath, text);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void submitByID(String id)
	{
		submitElement("SubmitByID", SearchOptions.SearchBy.Id, id);
	}

	private void submitElement(String actionId, SearchOptions.SearchBy by,
			String elementSelector)
	{
		execElementAction(formatCommand(actionId, elementSelector), by,	elementSelector, 
			WebElement::submit
		);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void submitByName(String name)
	{
		submitElement("SubmitByName", SearchOptions.SearchBy.Name, name);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void submitByCSS(String css)
	{
		submitElement("SubmitByCSS", SearchOptions.SearchBy.CSS, css);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void submitByXPath(String xPath)
	{
		submitElement("SubmitByXPath", SearchOptions.SearchBy.XPath, xPath);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void submitByLinkText(String linkText)
	{
		submitElement("SubmitByLinkText", SearchOptions.SearchBy.LinkText,
			linkText);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void editContentByID(String id, String text)
	{
		editElementContent("EditContentByID", SearchOptions.SearchBy.Id, 
			id, text);
	}

	private void editElementContent(String actionId, SearchOptions.SearchBy by,
			String elementSelector, String text)
	{
		execElementAction(formatCommand(actionId, 
			elementSelector, text), 
			by, elementSelector, 
			e -> {
				String contentEditableAttribute = e.getAttribute("contenteditable");
				if (!Utils.isNullOrEmpty(contentEditableAttribute))
				{
					// JSON-encoding makes the text a JS string literal, so quotes in it cannot end
					// the script.
					driver.executeScript("arguments[0].innerHTML = " + new Json().toJson(text), e);
				}
				else
				{
					// Any non-empty contenteditable value passes, including false.
					throw new NoSuchElementException(String.format("The element (%s) is not contenteditable element",
						elementSelector));
				}
			}
		);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void editContentByName(String name, String text)
	{
		editElementContent("EditContentByName", SearchOptions.SearchBy.Name,
			name, text);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void editContentByCSS(String css, String text)
	{
		editElementContent("EditContentByCSS", SearchOptions.SearchBy.CSS,
			css, text);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void editContentByXPath(String xPath, String text)
	{
		editElementContent("EditContentByXPath", SearchOptions.SearchBy.XPath,
			xPath, text);
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public void editContentByLinkText(String linkText, String text)
	{
		editElementContent("EditContentByLinkText", SearchOptions.SearchBy.LinkText,
			linkText, text);
	}

	/// Tests the desired condition received in Value and fails the test if the condition is not met
	/// </summary>
	/// <param name="Value">The condition to be met</param>
	public void verify(boolean Value)
	{
		Step command = new Step("Verify");
		// Stops or continues according to setVerifyStopsExecution.
		verifyInternal(command, Value, verifyStopsExecution);
	}

	/// <summary>
	/// Tests the desired condition received in Value and fails the test if the condition is not met
	/// </summary>
	/// <param name="Value">The condition to be met</param>
	/// <param name="StopExecution">If true and the value parameter is false. It throw exception. If false. It does not finish but report the error.</param>
	public void verify(boolean Value, boolean StopExecution)
	{
		Step command = new Step("Verify");
		verifyInternal(command, Value, StopExecution);
	}

	/// <summary>
	/// Tests the desired condition received in Value and fails the test if the condition is not met
	/// </summary>
	/// <param name="Value">The condition to be met</param>
	/// <param name="Message">Custom message saved in the log in addition to the generated one when the verification fails</param>
	/// <param name="StopExecution">If true and the value parameter is false. It throw exception. If false. It does not finish but report the error.</param>
	public void verify(boolean Value, boolean StopExecution, String Message)
	{
		Step command = new Step("Verify", Message);
		verifyInternal(command, Value, StopExecution);
	}

	private void verifyInternal(Step command, boolean value, boolean stopExecution) throws RuntimeException
	{
		try
		{
			if (value)
			{
				command.Result = ResultType.OK;
			}
			else
			{
				// A failed verify is recorded as an error step, with the page title when it can be
				// read.
				processError(String.format("%s failed", command.NameAndParams), command);
			}
		}
		catch (Exception e)
		{
			processError(String.format("%s failed: %s", command.NameAndParams, e.getMessage()), command);
		}

		processAndReportCommand(command, Utils.CommandType.Verify);

		// The report is written before the throw, so a stopped test still records the failing
		// verify.
		if (!value && stopExecution)
			throw new RuntimeException(String.format("%s failed. Test execution stopped.", command.NameAndParams));
	}

	/// <summary>
	/// Method for internal use.
	/// </summary>
	public boolean appearText(String text)
	{
		// Searches only the body of the current document or frame, using its visible text.
		return (boolean) execFunction(formatCommand("AppearText", text), 
				() -> driver.findElement(By.tagName("body")).getText().contains(text)
	 	);
	}

	private boolean isElementFocused(String actionId, SearchOptions.SearchBy by,
			String elementSelector)
	{
		return (boolean) execFunction(
				formatCommand(actionId,
                elementSelector), 
				() -> this.isElementFocused(elementFinder.find(by, elementSelector))
		);
	}
	
	private boolean isElementFocused(WebElement element)
	{
		WebElement activeElement = driver.switchTo().activeElement();
		if (activeElement == null)
		{
			return false;
		}
		// Compares element identity as the driver reports it.
		return activeElement.equals(element);
	}

	/// <summary>
	/// Determines if the element is focused
	/// </summary>
	/// <param name="ID">The elements ID</param>
	/// <returns>Returns whether the element is focused or not.</returns>
	public boolean isElementFocusedByID(String ID)
	{
		return this.isElementFocused("IsElementFocusedByID", SearchOptions.SearchBy.Id,
			ID);
	}

	/// <summary>
	/// Determines if the element is focused
	/// </summary>
	/// <param name="Name">The Name of the element</param>
	/// <returns>Returns whether the element is focused or not.</returns>
	public boolean isElementFocusedByName(String Name)
	{
		return this.isElementFocused("IsElementFocusedByName", SearchOptions.SearchBy.Name,
			Name);
	}

	/// <summary>
	/// Determines if the element is focused
	/// </summary>
	/// <param name="CSS">The CSS of the element</param>
	/// <returns>Returns whether the element is focused or not.</returns>
	public boolean isElementFocusedByCSS(String CSS)
	{
		return this.isElementFocused("IsElementFocusedByCSS", SearchOptions.SearchBy.CSS,
			CSS);
	}

	/// <summary>
	/// Determines if the element is focused
	/// </summary>
	/// <param name="XPath">The XPath of the element</param>
	/// <returns>Returns whether the element is focused or not.</returns>
	public boolean isElementFocusedByXPath(String XPath)
	{
		return this.isElementFocused("IsElementFocusedByXPath", SearchOptions.SearchBy.XPath,
			XPath);
	}

	/// <summary>
	/// Determines if the element is focused
	/// </summary>
	/// <param name="LinkText">The LinkText of the element</param>
	/// <returns>Returns whether the element is focused or not.</returns>
	public boolean isElementFocusedByLinkText(String LinkText)
	{
		return this.isElementFocused("IsElementFocusedByLinkText", SearchOptions.SearchBy.LinkText,
			LinkText);
	}

	private boolean isElementEnabled(String actionId, SearchOptions.SearchBy by,
			String elementSelector)
	{
		return (boolean) execFunction(
				formatCommand(actionId,
                elementSelector), 
				() -> elementFinder.find(by, elementSelector).isEnabled()
		);
	}

	/// <summary>
	/// Determines if the element is enabled
	/// </summary>
	/// <param name="ID">The elements ID</param>
	/// <returns>Returns whether the element is enabled or not.</returns>
	public boolean isElementEnabledByID(String ID)
	{
		return this.isElementEnabled("IsElementEnabledByID", SearchOptions.SearchBy.Id,
			ID);
	}

	/// <summary>
	/// Determines if the element is enabled
	/// </summary>
	/// <param name="Name">The Name of the element</param>
	/// <returns>Returns whether the element is enabled or not.</returns>
	public boolean isElementEnabledByName(String Name)
	{
		return this.isElementEnabled("IsElementEnabledByName", SearchOptions.SearchBy.Name,
			Name);
	}

	/// <summary>
	/// Determines if the element is enabled
	/// </summary>
	/// <param name="CSS">The CSS of the element</param>
	/// <returns>Returns whether the element is enabled or not.</returns>
	public boolean isElementEnabledByCSS(String CSS)
	{
		return this.isElementEnabled("IsElementEnabledByCSS", SearchOptions.SearchBy.CSS,
			CSS);
	}

	/// <summary>
	/// Determines if the element is enabled
	/// </summary>
	/// <param name="XPath">The XPath of the element</param>
	/// <returns>Returns whether the element is enabled or not.</returns>
	public boolean isElementEnabledByXPath(String XPath)
	{
		return this.isElementEnabled("IsElementEnabledByXPath", SearchOptions.SearchBy.XPath,
			XPath);
	}

	/// <summary>
	/// Determines if the element is enabled
	/// </summary>
	/// <param name="LinkText">The LinkText of the element</param>
	/// <returns>Returns whether the element is enabled or not.</returns>
	public boolean isElementEnabledByLinkText(String LinkText)
	{
		return this.isElementEnabled("IsElementEnabledByLinkText", SearchOptions.SearchBy.LinkText,
			LinkText);
	}

	/// <summary>
	/// Determines whether the element is present in the page and is visible
	/// </summary>
	/// <param name="ID">The ID of the element</param>
	/// <returns>Returns whether the element was found or not</returns>
	public boolean isElementVisibleByID(String ID)
	{
		return (boolean) execFunction(formatCommand("IsElementVisibleByID", ID), 
				() -> elementFinder.isElementVisible(SearchOptions.createSearchOptions(SearchOptions.SearchBy.Id, ID))
		);
	}

	/// <summary>
	/// Determines whether the element is present in the page and is visible
	/// </summary>
	/// <param name="Name">The Name of the element</param>
	/// <returns>Returns whether the element was found or not</returns>
	public boolean isElementVisibleByName(String Name)
	{
		return (boolean) execFunction(formatCommand("IsElementVisibleByName", Name), 
				() -> elementFinder.isElementVisible(SearchOptions.createSearchOptions(SearchOptions.SearchBy.Name, Name))
		);
	}

	/// <summary>
	/// Determines whether the element is present in the page and is visible
	/// </summary>
	/// <param name="CSS">The CSS of the element</param>
	/// <returns>Returns whether the element was found or not</returns>
	public boolean isElementVisibleByCSS(String CSS)
	{
		return (boolean) execFunction(formatCommand("IsElementVisibleByCSS", CSS), 
				() -> elementFinder.isElementVisible(SearchOptions.createSearchOptions(SearchOptions.SearchBy.CSS, CSS))
		);
	}

	/// <summary>
	/// Determines whether the element is present in the page and is visible
	/// </summary>
	/// <param name="XPath">The XPath of the element</param>
	/// <returns>Returns whether the element was found or not</returns>
	public boolean isElementVisibleByXPath(String XPath)
	{
		return (boolean) execFunction(
				formatCommand("IsElementVisibleByXPath", XPath), 
				() -> elementFinder.isElementVisible(SearchOptions.createSearchOptions(SearchOptions.SearchBy.XPath, XPath))
		);
	}

	/// <summary>
	/// Determines whether the element is present in the page and is visible
	/// </summary>
	/// <param name="LinkText">The LinkText of the element</param>
	/// <returns>Returns whether the element was found or not</returns>
	public boolean isElementVisibleByLinkText(String LinkText)
	{
		return (boolean) execFunction(formatCommand("IsElementVisibleByLinkText", LinkText), 
				() -> elementFinder.isElementVisible(SearchOptions.createSearchOptions(SearchOptions.SearchBy.LinkText, LinkText))
		);
	}

	private boolean isElementPresent(String actionId, SearchOptions.SearchBy by,
			String elementSelector)
	{
		return (boolean) execFunction(
				formatCommand(actionId,
                elementSelector), 
				() -> elementFinder.isElementPresent(SearchOptions.createSearchOptions(by, elementSelector))
		);
	}

	/// <summary>
	/// Determines whether the element is present in the page but not necessarily visible
	/// </summary>
	/// <param name="ID">The ID of the element</param>
	/// <returns>Returns whether the element was found or not</returns>
	public boolean isElementPresentByID(String ID)
	{
		return this.isElementPresent("IsElementPresentByID", SearchOptions.SearchBy.Id,
			ID);
	}

	/// <summary>
	/// Determines whether the element is present in the page but not necessarily visible
	/// </summary>
	/// <param name="Name">The Name of the element</param>
	/// <returns>Returns whether the element was found or not</returns>
	public boolean isElementPresentByName(String Name)
	{
		return this.isElementPresent("IsElementPresentByName", SearchOptions.SearchBy.Name,
			Name);
	}

	/// <summary>
	/// Determines whether the element is present in the page but not necessarily visible
	/// </summary>
	/// <param name="CSS">The CSS of the element</param>
	/// <returns>Returns whether the element was found or not</returns>
	public boolean isElementPresentByCSS(String CSS)
	{
		return this.isElementPresent("IsElementPresentByCSS", SearchOptions.SearchBy.CSS,
			CSS);
	}

	/// <summary>
	/// Determines whether the element is present in the page but not necessarily visible
	/// </summary>
	/// <param name="XPath">The XPath of the element</param>
	/// <returns>Returns whether the element was found or not</returns>
	public boolean isElementPresentByXPath(String XPath)
	{
		return this.isElementPresent("IsElementPresentByXPath", SearchOptions.SearchBy.XPath,
			XPath);
	}

	/// <summary>
	/// Determines whether the element is present in the page but not necessarily visible
	/// </summary>
	/// <param name="LinkText">The LinkText of the element</param>
	/// <returns>Returns whether the element was found or not</returns>
	public boolean isElementPresentByLinkText(String LinkText)
	{
		return this.isElementPresent("IsElementPresentByLinkText", SearchOptions.SearchBy.LinkText,
			LinkText);
	}

	private void processError(String error, Step command)
	{
		Exception exc = new Exception(error);
		processError(exc, command);
	}
	
	private void processError(Exception exc, Step command)
	{
		try {
			command.Result = ResultType.ERROR;
		    String pageStr = "Page title: " + driver.getTitle();
			Logger.getLogger().LogError(String.format("Command Failed: %s. ERROR '%s'. %s",
				command.NameAndParams,
				ExceptionsHelper.getLastExceptionMessage(exc),
				pageStr));
			
			command.Info = ExceptionsHelper.getExceptionMessagesChain(exc) + " - " + pageStr;
		}
		catch(Exception e){
			Logger.getLogger().LogError("Error processing command error: " + e.getMessage());
		}
	}
		
	// Screenshots are saved in disk
	private void processAndReportCommand(Step command, Utils.CommandType commandType)
	{
		try
		{
			// Evidence files go in the working directory.
			String baseFolder = System.getProperty("user.dir");
			
			// Steps that already point at an image keep it, and no second screenshot is taken.
			if (Utils.isNullOrEmpty(command.Screenshot))
			{				
				if (Utils.EvidenceMustBeSaved(screenshotMode, commandType, command.Result))
				{
					// The name carries the command and a second-level stamp, so two matching steps
					// in the same second overwrite one file.
					String imageName = String.format("gxtestScreenshot_%s_%s.png", command.Name, Utils.getCurrentTimeStr());
					String imagePath = Paths.get(baseFolder, imageName).toString(); 
					// A failing screenshot also skips the HTML, since both share one try.
					privateTakeScreenshot(imagePath, fullPageScreenshot);
					command.Screenshot = imagePath;
				}
			}
			
			if (Utils.EvidenceMustBeSaved(htmlMode, commandType, command.Result))
			{
				String htmlName = String.format("gxtestHtml_%s_%s.html", command.Name, Utils.getCurrentTimeStr());
				String htmlFilePath = Paths.get(baseFolder, htmlName).toAbsolutePath().toString();
			
				try (PrintWriter out = new PrintWriter(htmlFilePath)) {
					out.println(driver.getPageSource());
				}
				command.Html = htmlFilePath;
				Logger.getLogger().LogInfo(String.format("Page html source saved at '%s'", command.Html));
			}
		}
		catch(Exception e)
		{
			Logger.getLogger().LogWarn(String.format("Couldn't save screenshot/HTML for command %s: %s", command.NameAndParams, e.getMessage()));
		}
	
		// Set elapsed time and report to output
		command.Elapsed = (int) Duration.between(startTime, Instant.now()).toMillis();
		// Elapsed, set just above, runs from the last startTime. Verify steps do not set it, so
		// their time counts from the previous command.
		Logger.getLogger().LogCommand(command.ToCustomString(commandType));
		// The XML file is rewritten for every step.
		_xmlReporter.ReportCommandResult(command);
	}

	private String GetBrowserInfo()
	{
		try
		{
			String browserName = "";
			switch (browser)
			{
				case Chrome:
					browserName = "Google Chrome";
					break;
				case Firefox:
					browserName = "Mozilla Firefox";
					break;
				case IE:
					browserName = "Internet Explorer";
					break;
				case Edge:
					browserName = "Microsoft Edge";
					break;
				case Remote:
					// Remote sessions take the name from the capabilities.
					browserName = driver.getCapabilities().getBrowserName();
					break;
				default:
					return "";
			}
			
			return String.format("%s version: %s", browserName, GetBrowserVersionFromCapabilities());
		}
		catch(Exception e)
		{
			// Any failure, such as a missing capability, gives an empty info line.
			return "";
		}
	}
	
	private String GetBrowserVersionFromCapabilities() {
		if(driver.getCapabilities() == null)
			return "";

		// Prefers browserVersion. Chrome falls back to the version capability, and other browsers
		// read browserVersion again.
		if(!Utils.isNullOrEmpty(driver.getCapabilities().getBrowserVersion()))
			return driver.getCapabilities().getBrowserVersion();
		else if(browser == Utils.Browser.Chrome)
			return driver.getCapabilities().getCapability("version").toString();
		
		return driver.getCapabilities().getCapability("browserVersion").toString();
	}
	
	private boolean isWebElementFocused(WebElement element) {
		WebElement activeElement = driver.switchTo().activeElement();
		if (activeElement == null)
		{
			return false;
		}
		return activeElement.equals(element);
	}
	
	private boolean isControlPresentInternal(String ControlName)
	{
		return isControlPresentInternal(ControlName, -1);
	}
	
	private boolean isControlPresentInternal(String ControlName, int Row)
	{
		try {
			// Any lookup failure reads as not present instead of failing the step.
			return elementFinder.find(SearchOptions.SearchBy.Any, ControlName, Row) != null;
		}
		catch(Exception e) {
			return false;
		}
	}
	
	private boolean isControlFocusedInternal(String ControlName)
	{
		return isControlFocusedInternal(ControlName, -1);
	}
	
	private boolean isControlFocusedInternal(String ControlName, int Row)
	{
		try
		{
			WebElement element = elementFinder.find(SearchOptions.SearchBy.Any, ControlName, Row);
			return isWebElementFocused(element);
		}
		catch (StaleElementReferenceException e)
		{
			// Only staleness reads as not focused; other lookup failures fail the step.
			return false;
		}
	}
	
	private boolean isControlVisibleInternal(String ControlName)
	{
		return isControlVisibleInternal(ControlName, -1);
	}
	
	private boolean isControlVisibleInternal(String ControlName, int Row)
	{
		try
		{
			// Any failure, including a missing control, reads as not visible.
			return elementFinder.find(SearchOptions.SearchBy.Any, ControlName, Row).isDisplayed();
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	private boolean isControlEnabledInternal(String ControlName)
	{
		return isControlEnabledInternal(ControlName, -1);
	}
	
	private boolean isControlEnabledInternal(String ControlName, int Row)
	{
		try
		{
			InspectorResult control = elementFinder.findControl(ControlName, Row);
			// The inspector's flag and the element's own state must both say enabled.
			return control.Enabled && elementFinder.find(SearchOptions.SearchBy.Id, control.Id).isEnabled();
		}
		catch (StaleElementReferenceException e)
		{
			return false;
		}
	}
	
	private void select(WebElement element, String option)
	{
		new Select(element).selectByVisibleText(option);
	}
	
	private List<String> getSelectOptions(WebElement element)
	{
		List<String> options = new ArrayList<String>();
		for(WebElement option : new Select(element).getOptions())
			options.add(option.getText());
		
		return options;
	}
	
	/// <summary>
	/// Clicks a control
	/// </summary>
	/// <param name="ControlName">The name of the control to click on</param>
	public void click(String ControlName)
	{
		execAction(formatCommand("Click",
			ControlName), 
			() -> clickElement(elementFinder.find(SearchOptions.SearchBy.Any, ControlName))
		);
	}

	/// <summary>
	/// Clicks a control from a grid
	/// </summary>
	/// <param name="ControlName">The name of the control to click on</param>
	/// <param name="Row">The row number of the control in the grid</param>
	public void click(String ControlName, int Row)
	{
		execAction(formatCommand("Click",
			ControlName,
			Integer.toString(Row)), 
			() -> clickElement(elementFinder.find(SearchOptions.SearchBy.Control, ControlName, Row))
		);
	}

	/// <summary>
	/// Double clicks a control
	/// </summary>
	/// <param name="ControlName">The name of the control to double click</param>
	public void doubleClick(String ControlName)
	{
		execAction(formatCommand("DoubleClick",
			ControlName),	
			() -> new Actions(driver).doubleClick(elementFinder.find(SearchOptions.SearchBy.Any, ControlName)).perform()
		);
	}

	/// <summary>
	/// Double clicks a control from a grid
	/// </summary>
	/// <param name="ControlName">The name of the control to double click</param>
	/// <param name="Row">The row number of the control in the grid</param>
	public void doubleClick(String ControlName, int Row)
	{
		execAction(formatCommand("DoubleClick",
			ControlName,
			Integer.toString(Row)), 
			() -> new Actions(driver).doubleClick(elementFinder.find(SearchOptions.SearchBy.Any, ControlName, Row)).perform()
		);
	}

	/// <summary>
	/// Drags a control over another control
	/// </summary>
	/// <param name="SourceControl">The name of the control to be dragged</param>
	/// <param name="TargetControl">The name of the control to be dropped on</param>
	public void dragAndDrop(String SourceControl, String TargetControl)
	{
		execAction(formatCommand("DragAndDrop",
			SourceControl,
			TargetControl),
			() -> new Actions(driver).dragAndDrop(elementFinder.find(SearchOptions.SearchBy.Any, SourceControl), elementFinder.find(SearchOptions.SearchBy.Any, TargetControl)).perform()
		);
	}

	/// <summary>
	/// Drags a control over another control
	/// </summary>
	/// <param name="SourceControl">The name of the control to be dragged</param>
	/// <param name="SourceRow">The row number of the control to be dragged</param>
	/// <param name="TargetControl">The name of the control to be dropped on</param>
	/// <param name="TargetRow">The row number of the control to be dropped on</param>
	public void dragAndDrop(String SourceControl, int SourceRow, String TargetControl, int TargetRow)
	{
		execAction(formatCommand("DragAndDrop",
			SourceControl,
			Integer.toString(SourceRow),
			TargetControl,
			Integer.toString(TargetRow)),
			() -> new Actions(driver).dragAndDrop(elementFinder.find(SearchOptions.SearchBy.Any, SourceControl, SourceRow), elementFinder.find(SearchOptions.SearchBy.Any, TargetControl, TargetRow)).perform()
		);
	}

	/// <summary>
	/// Clicks the header of the indicated column name in the given table
	/// </summary>
	/// <param name="TableName">The Name of the grid</param>
	/// <param name="Header">The Name of the header to click on</param>
	public void clickHeader(String TableName, String Header)
	{
		execAction(formatCommand("ClickHeader", TableName, Header),
			() -> clickElement(getTableHeader(elementFinder.find(SearchOptions.SearchBy.Any, TableName), Header))
		);
	}

	private WebElement getTableHeader(WebElement table, String columnName)
	{
		List<WebElement> headers = table.findElements(By.tagName("th"));
		// Exact header text. No match gives null, and the click on it then fails the step.
		return headers.stream().filter(h -> Objects.equals(h.getText(), columnName)).findAny().orElse(null);
	}

	/// <summary>
	/// Types the desired text into a text field 
	/// </summary>
	/// <param name="ControlName">The name of the text field to type</param>
	/// <param name="Text">The text to type</param>
	public void type(String ControlName, String Text)
	{
		execAction(formatCommand("Type",
			ControlName,
			Text),
			() -> typeToElement(SearchOptions.SearchBy.Any, ControlName, Text)
		);
	}

	/// <summary>
	/// Types the desired text into a text field 
	/// </summary>
	/// <param name="ControlName">The name of the text field to type</param>
	/// <param name="Row">The row number of the text field to type</param>
	/// <param name="Text">The text to type</param>
	public void type(String ControlName, int Row, String Text)
	{
		execAction(formatCommand("Type",
			ControlName,
			Integer.toString(Row),
			Text),
			() -> typeToElement(SearchOptions.SearchBy.Any, ControlName, Text, Row)
		);
	}

	/**
	 * Send key combination to the browser. 
	 * Examples:<br>
	 * {TAB} sends the TAB key to the focused element. <br>
	 * {ALT}|{F4} sends ALT and the F4 key to the browser. <br>
	 * @param Keys The keys to send.
	 */
	public void sendKeys(String Keys)
	{
		execAction(formatCommand("SendKeys", Keys),
			() -> pressKeyInternal(null, Keys)
		);
	}

	/**
	 * Send Key combination to the webDriver 
	 * @param ControlName If not empty, the keys go to this control
	 * @param Keys The keys to send.
	 */
	public void sendKeys(String ControlName, String Keys)
	{
		execAction(formatCommand("SendKeys", ControlName, Keys),
				() -> pressKeyInternal(ControlName, Keys)
			);
	}
	
	public void sendKeys(String ControlName, int Row, String Keys)
	{
		execAction(formatCommand("SendKeys", ControlName, Integer.toString(Row), Keys),
				() -> pressKeyInternal(ControlName, Row, Keys)
			);
	}

	private void pressKeyInternal(String ControlName, String Keys) {
		pressKeyInternal(ControlName, -1, Keys);
	}

	private void pressKeyInternal(String ControlName, int Row, String Keys) {
		// With a control, the keys go to that element. Otherwise, parts split on | hold all but
		// the last as modifiers.
		if (!Utils.isNullOrEmpty(ControlName))
		{
			// Send the keys to the given control
			 elementFinder.find(SearchOptions.SearchBy.Any, ControlName, Row).sendKeys(applyKeys(Keys));
		}
		else 
		{
			Actions keyAction = new Actions(driver);
			if (Keys.contains("|"))
			{
				// Modifier keys separated by "|", the last part is sent while they are held down.
				// {ALT}|{F4} sends ALT and the F4 key to the browser.
				String[] keys = Keys.split("\\|");

				// A trailing | leaves a single part after split, which is sent as plain keys.
				if (keys.length < 2)
				{
					keyAction.sendKeys(applyKeys(keys[0])).build().perform();
				}
				else if (keys.length == 2)
				{
					// Modifiers go down in order, the last part is sent, and the modifiers are
					// then released.
					Keys key1 = getSeleniumKey(keys[0]);
					String key2 = applyKeys(keys[1]);

					keyAction
						.keyDown(key1)
						.sendKeys(key2)
						.keyUp(key1)
						.build().perform();
				}
				else if (keys.length == 3)
				{
					// {CTRL}|{SHIFT}|{ESC} holds CTRL and SHIFT, sends ESC, then releases both.
					Keys key1 = getSeleniumKey(keys[0]);
					Keys key2 = getSeleniumKey(keys[1]);
					String key3 = applyKeys(keys[2]);

					keyAction
						.keyDown(key1)
						.keyDown(key2)
						.sendKeys(key3)
						.keyUp(key1)
						.keyUp(key2)
						.build().perform();
				}
				else if (keys.length == 4)
				{
					Keys key1 = getSeleniumKey(keys[0]);
					Keys key2 = getSeleniumKey(keys[1]);
					Keys key3 = getSeleniumKey(keys[2]);
					String key4 = applyKeys(keys[3]);

					keyAction
						.keyDown(key1)
						.keyDown(key2)
						.keyDown(key3)
						.sendKeys(key4)
						.keyUp(key1)
						.keyUp(key2)
						.keyUp(key3)
						.build().perform();
				}
				else
				{
					// Five or more parts means more than three modifiers, which is refused.
					throw new InvalidArgumentException("Five Keys combined are not supported.");
				}
			}
			else // No "|", i.e: {TAB}
			{
				WebElement activeElement = driver.switchTo().activeElement();
				// Keys go to the focused element; the Actions path runs only when the driver
				// reports none.
				if (activeElement != null)
				{
					Logger.getLogger().LogDebug("Focused element: " + activeElement.getAttribute("id"));
					activeElement.sendKeys(applyKeys(Keys));
				}
				else
				{
					keyAction.sendKeys(applyKeys(Keys)).build().perform();
				}
			}
		}
	}

	/// <summary>
	/// Get Selenium-compatible modifier key
	/// </summary>
	/// <param name="key">Key to translate</param>
	/// <returns>Returns the Keys element for the provided modifier key to use inside parenthesis</returns>
	private Keys getSeleniumKey(String key)
	{
		// Case-insensitive. Only modifier names are accepted before the last part.
		switch (key.toLowerCase()) {
			case "{control}":
			case "{ctrl}":
				return Keys.CONTROL;
			case "{leftcontrol}":
			case "{leftctrl}":
				return Keys.LEFT_CONTROL;
			case "{alt}":
				return Keys.ALT;
			case "{leftalt}":
				return Keys.LEFT_ALT;
			case "{meta}":
				return Keys.META;
			case "{shift}":
				return Keys.SHIFT;
			case "{leftshift}":
				return Keys.LEFT_SHIFT;
			case "{command}":
				return Keys.COMMAND;
			case "{zenkakuhankaku}":
				return Keys.ZENKAKU_HANKAKU;
			default:
				throw new InvalidArgumentException(key + " is not a valid modifier key");
		}
	}

	/// <summary>
	/// Selects one option in a drop down select. This method doesn't apply to the click event of an ActionControl. You can use it also to select a radio button. 
	/// </summary>
	/// <param name="ControlName">The Name or Id of the control</param>
	/// <param name="Value">The text of the option/radio button to be selected</param>
	public void select(String ControlName, String Value)
	{
		execAction(formatCommand("Select", ControlName, Value), 
			() -> {
				WebElement elem = elementFinder.find(SearchOptions.SearchBy.Any, ControlName);
				// Radio buttons are chosen by label text because Select only handles select
				// elements.
				if (elementIsRadioButton(elem))
				{
					selectRadio(ControlName, Value);
				}
				else
				{
					select(elem, Value);
				}
			}
		);
	}

	private void selectRadio(String ControlName, String Value) {
		selectRadio(ControlName, Value, -1);
	}
	
	private void selectRadio(String ControlName, String Value, int Row)
	{
		List<InspectorResult> results = elementFinder.findControls(ControlName, Row);

		String optionId = null;
		for (InspectorResult item : results) {
			if (item.Id != null && !item.Id.isEmpty())
			{
				// Each option's label is found by its for attribute; a missing label throws.
				WebElement element = driver.findElement(By.xpath((String.format("//label[@for='%s']", item.Id))));
				if (element.getAttribute("innerText").equals(Value))
				{
					// There is no break, so when several labels match, the last one wins.
					optionId = item.Id;
				}
			}
		}

		if (optionId != null)
			clickElement(driver.findElement(By.id(optionId)));
		else
			// Expected to mimic Selenium behavior.
			throw new RuntimeException(String.format("No radio button option with label '%s' found", Value));		
	}

	/// <summary>
	/// Selects one option in a drop down select from a grid. This method doesn't apply to the click event of an ActionControl
	/// </summary>
	/// <param name="ControlName">The Name or Id of the control</param>
	/// <param name="Row">The row number of the control in the grid</param>
	/// <param name="Value">The text of the option to be selected</param>
	public void select(String ControlName, int Row, String Value)
	{
		execAction(formatCommand("Select", 
			ControlName, 
			Integer.toString(Row),
			Value), 
			() -> {
				WebElement elem = elementFinder.find(SearchOptions.SearchBy.Any, ControlName, Row);
				if (elementIsRadioButton(elem))
				{
					selectRadio(ControlName, Value, Row);
				}
				else
				{
					select(elem, Value);
				}
			}
		);
	}

	/// <summary>
	/// Uploads the file located in the specified path into a file upload control
	/// </summary>
	/// <param name="ControlName">The name of the file upload control</param>
	/// <param name="FileName">The path of the file to be uploaded</param>
	public void fileUpload(String ControlName, String FileName)
	{
		execAction(formatCommand("FileUpload", 
			ControlName, 
			FileName), 
			() -> {
				// Resolved inside the step, unlike fileUploadByID, so its warning falls within the
				// step's log.
				String filePath = Utils.getFullFilePath(uploadFileBasePath, FileName); 
				WebElement elem = elementFinder.find(SearchOptions.SearchBy.Any, ControlName);
				elem.sendKeys(filePath);
			}
		);
	}

	/// <summary>
	/// Uploads the file located in the specified path into a file upload control which is in a grid
	/// </summary>
	/// <param name="ControlName">The name of the file upload control</param>
	/// <param name="Row">The row number of the file upload control in the grid</param>
	/// <param name="FileName">The path of the file to be uploaded</param>
	public void fileUpload(String ControlName, int Row, String FileName)
	{
		execAction(formatCommand("FileUpload", 
			ControlName, 
			Integer.toString(Row),
			FileName), 
			() -> {
				String filePath = Utils.getFullFilePath(uploadFileBasePath, FileName); 
				WebElement elem = elementFinder.find(SearchOptions.SearchBy.Any, ControlName, Row);
				elem.sendKeys(filePath);	
			}
		);
	}

	/// <summary>
	/// Gets the value of the specified control
	/// </summary>
	/// <param name="ControlName">The name of the control from which to obtain the value</param>
	/// <returns>Returns the value of the specified control</returns>
	public String getValue(String ControlName)
	{
		return (String) execFunction(formatCommand("GetValue", ControlName), 
				() -> elementFinder.getElementValue(SearchOptions.SearchBy.Any, ControlName)
		);
	}

	/// <summary>
	/// Gets the value of the specified control
	/// </summary>
	/// <param name="ControlName">The name of the control from which to obtain the value</param>
	/// <param name="Row">The row number of the control from which to obtain the value</param>
	/// <returns>Returns the value of the specified control</returns>
	public String getValue(String ControlName, int Row)
	{
		return (String) execFunction(formatCommand("GetValue", ControlName, Integer.toString(Row)), 
				() -> elementFinder.getElementValue(SearchOptions.SearchBy.Any, ControlName, Row)
		);
	}

	private boolean elementIsRadioButton(WebElement webElement) {
		if(webElement == null) return false;
		String elementType = webElement.getAttribute("type");
		if(elementType == null || elementType.isEmpty()) return false;

		// Only an input of type radio counts, ignoring case.
		return (webElement.getTagName().equalsIgnoreCase("input") && elementType.equalsIgnoreCase("radio"));
	}

	/// <summary>
	/// Gets the text of the specified control
	/// </summary>
	/// <param name="ControlName">The name of the control from which to obtain the inner text</param>
	/// <returns>Returns the inner text of the specified control</returns>
	public String getText(String ControlName)
	{
		return (String) execFunction(formatCommand("GetText", ControlName), 
				() -> getControlText(ControlName, -1)
		);
	}
	
	/// <summary>
	/// Gets the text of the specified control
	/// </summary>
	/// <param name="ControlName">The name of the control from which to obtain the value</param>
	/// <param name="Row">The row number of the control from which to obtain the value</param>
	/// <returns>Returns the inner text of the specified control</returns>
	public String getText(String ControlName, int Row)
	{
		return (String) execFunction(formatCommand("GetText", 
				ControlName, 
				Integer.toString(Row)), 
			() -> getControlText(ControlName, Row)
		);
	}
	
	private String getControlText(String controlName, int Row)
	{
		WebElement element = elementFinder.find(SearchOptions.SearchBy.Any, controlName, Row);
		if (elementIsRadioButton(element))
		{
			// Radio groups answer with the label of the checked option, not the element's own
			// text.
			List<InspectorResult> results = elementFinder.findControls(controlName, Row);

			InspectorResult result = null;
			for (InspectorResult item : results) {
				if (item.Id == null || item.Id.isEmpty()) continue;

				// Look for the checked option
				String checkedAttr = driver.findElement(By.id(item.Id)).getAttribute("checked");

				// Selenium reports a set boolean attribute as the string true and an unset one as
				// null.
				if (checkedAttr != null && checkedAttr.equalsIgnoreCase("true")) {
					result = item;
					break;
				}
			}

			if (result == null) return ""; // No option is selected.

			// Inner text of the label of the checked option
			return driver.findElement(By.xpath((String.format("//label[@for='%s']", result.Id)))).getAttribute("innerText");
		}

		return element.getAttribute("innerText");
	}

	/// <summary>
	/// Determines if the control is focused
	/// </summary>
	/// <param name="ControlName">The name of the control to check if it is focused</param>
	/// <returns>Return whether the control was focused or not</returns>
	public boolean isControlFocused(String ControlName)
	{
		return (boolean) execFunction(formatCommand("IsControlFocused", ControlName), 
				() -> isControlFocusedInternal(ControlName)
		);
	}

	/// <summary>
	/// Determines if the control is visible
	/// </summary>
	/// <param name="ControlName">The name of the control to be verfied if it is visible</param>
	/// <returns>Returns whether the control is visible or not</returns>
	public boolean isControlVisible(String ControlName)
	{
		return (boolean) execFunction(formatCommand("IsControlVisible", ControlName), 
				() -> isControlVisibleInternal(ControlName)
		);
	}

	/// <summary>
	/// Determines whether the control is enabled
	/// </summary>
	/// <param name="ControlName">The name of the control to be verified if it is enabled</param>
	/// <returns>Returns whether the control is enabled or not</returns>
	public boolean isControlEnabled(String ControlName)
	{
		return (boolean) execFunction(formatCommand("IsControlEnabled", ControlName), 
				() -> isControlEnabledInternal(ControlName)
		);
	}

	/// <summary>
	/// Determines whether the control is present
	/// </summary>
	/// <param name="ControlName">The name of the control to be verified if it is present</param>
	/// <returns>Returns whether the control is present or not</returns>
	public boolean isControlPresent(String ControlName)
	{
		return (boolean) execFunction(formatCommand("IsControlPresent", ControlName), 
				() -> isControlPresentInternal(ControlName)
		);
	}

	/// <summary>
	/// Determines if the control is focused
	/// </summary>
	/// <param name="ControlName">The name of the control to check if it is focused</param>
	/// <param name="Row">The row number of the control to check if it is focused</param>
	/// <returns>Return whether the control was focused or not</returns>
	public boolean isControlFocused(String ControlName, int Row)
	{
		return (boolean) execFunction(formatCommand("IsControlFocused", ControlName, Integer.toString(Row)), 
				() -> isControlFocusedInternal(ControlName, Row)
		);
	}

	/// <summary>
	/// Determines if the control is visible
	/// </summary>
	/// <param name="ControlName">The name of the control to be verfied if it is visible</param>
	/// <returns>Returns whether the control is visible or not</returns>
	public boolean isControlVisible(String ControlName, int Row)
	{
		return (boolean) execFunction(formatCommand("IsControlVisible", ControlName, Integer.toString(Row)), 
				() -> isControlVisibleInternal(ControlName, Row)
		);
	}

	/// <summary>
	/// Determines whether the control is enabled
	/// </summary>
	/// <param name="ControlName">The name of the control to be verified if it is enabled</param>
	/// <param name="Row">The row number of the control to be verfied if it is enabled</param>
	/// <returns>Returns whether the control is enabled or not</returns>
	public boolean isControlEnabled(String ControlName, int Row)
	{
		return (boolean) execFunction(formatCommand("IsControlEnabled", ControlName, Integer.toString(Row)), 
				() -> isControlEnabledInternal(ControlName, Row)
		);
	}

	/// <summary>
	/// Determines whether the control is present
	/// </summary>
	/// <param name="ControlName">The name of the control to be verified if it is present</param>
	/// <param name="Row">The row number of the control to be verfied if it is present</param>
	/// <returns>Returns whether the control is present or not</returns>
	public boolean isControlPresent(String ControlName, int Row)
	{
		return (boolean) execFunction(formatCommand("IsControlPresent", ControlName, Integer.toString(Row)), 
				() -> isControlPresentInternal(ControlName, Row)
		);
	}

	/// <summary>
	/// Get the amount of rows of a grid
	/// </summary>
	/// <param name="TableName">The name of the grid</param>
	/// <returns>Returns the amount of rows</returns>
	public int getRowsCount(String TableName)
	{
		// Rows comes from the inspector and is -1 when none was reported.
		return (int) execFunction(formatCommand("GetRowsCount", TableName), 
				() -> elementFinder.findTable(TableName).Rows
		);
	}

	/// <summary>
	/// Determines whether the item is in a list box
	/// </summary>
	/// <param name="ControlName">The name of the list box control</param>
	/// <param name="Item">The item that you want to verify if it is in the list box</param>
	/// <returns>Returns whether the value was found in the list box or not</returns>
	public boolean isItemInList(String ControlName, String Item)
	{
		return (boolean) execFunction(formatCommand("IsItemInList", ControlName, Item), 
				() -> this.getSelectOptions(elementFinder.find(SearchOptions.SearchBy.Any, ControlName)).contains(Item)
		);
	}

	/// <summary>
	/// Determines whether the item is in a list box
	/// </summary>
	/// <param name="ControlName">The name of the list box control</param>
	/// <param name="Row">The row number of the list box</param>
	/// <param name="Item">The item that you want to verify if it is in the list box</param>
	/// <returns>Returns whether the value was found in the list box or not</returns>
	public boolean isItemInList(String ControlName, int Row, String Item)
	{
		return (boolean) execFunction(formatCommand("IsItemInList", ControlName, Integer.toString(Row), Item), 
				() -> getSelectOptions(elementFinder.find(SearchOptions.SearchBy.Any, ControlName, Row)).contains(Item)
		);
	}

	/// <summary>
	/// Determines whether the contents of the grid are ordered by a certain column in Ascendant or descendant order
	/// </summary>
	/// <param name="TableName">The name of the grid</param>
	/// <param name="ColumnName">The column that is used to order the table</param>
	/// <param name="Ascendant">The type of order to check (true for ascendant, false otherwise)</param>
	/// <returns>True if the grid is ordered in the given order, false otherwise</returns>
	public boolean isTableOrderedBy(String TableName, String ColumnName, boolean Ascendant)
	{
		return (boolean) execFunction(formatCommand("IsTableOrderedBy", TableName, ColumnName, Boolean.toString(Ascendant)), 
				() -> isTableOrderedByInternal(TableName, ColumnName, Ascendant)
		);
	}

	private boolean isTableOrderedByInternal(String TableName, String ColumnName, boolean Ascendant)
			throws NoSuchElementException
	{
		// Finds the grid through the inspector, then loads the element by the id it reported.
		WebElement table = elementFinder.find(SearchOptions.SearchBy.Id, elementFinder.findTable(TableName).Id);
		List<WebElement> headers = table.findElements(By.tagName("th"));
		WebElement header = headers.stream().filter(h -> Objects.equals(h.getText(), ColumnName)).findAny().orElse(null);
		if(header == null) throw new NoSuchElementException(String.format("Table %s has no column with name '%s'", TableName, ColumnName));
		// XPath positions start at 1 and list indexes at 0, so header index 2 means td[3].
		int columnNumber = headers.indexOf(header) + 1;
		// Only direct tbody rows count.
		List<WebElement> columnElements = table.findElements(By.xpath(String.format("./tbody/tr/td[%s]", columnNumber)));
		List<String> columnValues = new ArrayList<String>();
		columnElements.forEach(cell -> {columnValues.add(cell.getText());});

		List<String> sortedList = new ArrayList<String>(columnValues);
		// Plain string order: 10 sorts before 9, and case matters.
		Collections.sort(sortedList);

		if(!Ascendant) Collections.reverse(sortedList);

		// Equal neighbours count as ordered, and an empty column counts as ordered both ways.
		return sortedList.equals(columnValues);
	}

	/// <summary>
	/// Gets all the visible messages on the current form
	/// </summary>
	/// <returns>Returns a list with all the messages</returns>
	public ArrayList<String> getMessages()
	{
		// Makes sure gxtestGetMessages exists in the page before the script calls it.
		elementFinder.loadJSFormInspectorFunction();
		return (ArrayList<String>) execFunction("GetMessages()", 
				() -> {			
					return ControlNameHelper.parseMessages(driver.executeScript(ControlNameHelper.DisplayedMessagesScript));
				}
		);			
	}
	
	private void readWaitGXFunction() {
		try
		{
			if (Utils.isNullOrEmpty(waitGXJS))
			{
			    // Read relative to the working directory with the platform charset. An empty file
			    // is read again on every wait.
			    waitGXJS = new String(Files.readAllBytes(Paths.get("gxtest_waiter.js")));
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
