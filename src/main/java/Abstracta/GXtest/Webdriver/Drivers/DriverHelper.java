/*
 * Turns a browser choice and a string map of capabilities into a started Selenium driver. The
 * constructor picks the per-browser options wrapper and offers each capability first to the shared
 * handler, then to the wrapper's own handler. getDriver later casts the accumulated Options to the
 * type the chosen driver expects. It sets the driver-executable system property from a directory
 * and the OS, and retries startup a bounded number of times. GetBrowserFromString maps loose user
 * text onto the browser enum.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import Abstracta.GXtest.Webdriver.Logger;
import Abstracta.GXtest.Webdriver.Utils;

import java.net.URL;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.PageLoadStrategy;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

public class DriverHelper {
	private static final String LOCAL_HUB_URL_TEMPLATE = "http://localhost:%d/wd/hub";
	private static final int DEFAULT_SELENIUM_PORT = 4444;
	/**
	 * Only read when a Remote driver is built.
	 */
	private String remoteUrl = "";
	private Utils.Browser browser;
	/**
	 * getDriver casts this wrapper's Options to the class for browser, so the wrapper chosen in
	 * the constructor must match browser.
	 */
	DriverOptionsExtension driverOptions;

	/**
	 * Unknown is rejected at once. A null or empty map leaves the wrapper's defaults untouched.
	 * Otherwise entries are applied in the map's iteration order, so two aliases of one setting
	 * resolve to whichever comes last.
	 */
	public DriverHelper(Utils.Browser browser, Map<String, String> capabilities, String remoteUrl) {
		this.browser = browser;
		this.remoteUrl = remoteUrl;
		switch (browser)
		{
			case Chrome:
				driverOptions = new ChromeDriverOptionsExtension();
				break;
			case Firefox:
				driverOptions = new FirefoxDriverOptionsExtension();
				break;
			case Edge:
				driverOptions = new EdgeDriverOptionsExtension();
				break;
			case IE:
				driverOptions = new InternetExplorerDriverOptionsExtension();
				break;
			case Remote:
				driverOptions = new RemoteOptionsExtension();
				break;
			case Unknown:
				throw new IllegalArgumentException("Unknown browser");
			default:
				break;
		}
		if (capabilities != null && (capabilities.size() != 0)){
			for (Map.Entry<String,String> capability : capabilities.entrySet() ) {
				// A key the shared handler claims, including ones it only logs as unsupported, is
				// not passed on, so the browser wrapper never sees it.
				if (!tryToSetCommonCapability(capability))
					driverOptions.setCapability(capability.getKey(), capability.getValue());
			}
		}
	}

	/**
	 * A null or empty driversPath falls back to the working directory. Each attempt sets a
	 * process-wide system property before constructing the driver.
	 */
	public RemoteWebDriver getDriver(String driversPath) {
		// Falls back to a hub on localhost at the default port 4444.
		if (browser == Utils.Browser.Unknown)
		{
			browser = Utils.Browser.Remote;
			remoteUrl = String.format(LOCAL_HUB_URL_TEMPLATE, DEFAULT_SELENIUM_PORT);
		}
		if (Utils.isNullOrEmpty(driversPath)) { driversPath = System.getProperty("user.dir");}
		String exeName = "";
		RemoteWebDriver driver;
		// retries takes the values 0, 1 and 2, so startup is tried at most three times. For
		// example, two ordinary failures are logged and retried, and a third is rethrown.
		final int maxRetries = 2;
		int retries = 0;
		while (retries <= maxRetries) {
			try {
				switch (browser) {
					case IE:
						exeName = "IEDriverServer";
						System.setProperty("webdriver.ie.driver", getDriverPath(driversPath, exeName));
						driver = new InternetExplorerDriver((InternetExplorerOptions) driverOptions.Options);
						break;
					case Edge:
						exeName = "msedgedriver";
						System.setProperty("webdriver.edge.driver", getDriverPath(driversPath, exeName));
						driver = new EdgeDriver((EdgeOptions)driverOptions.Options);
						break;
					case Firefox:
						exeName = "geckodriver";
						System.setProperty("webdriver.firefox.logfile", "firefoxLog.log");
						System.setProperty("webdriver.gecko.driver", getDriverPath(driversPath, exeName));
						driver = new FirefoxDriver((FirefoxOptions)driverOptions.Options);
						break;
					case Chrome:
						exeName = "chromedriver";
						System.setProperty("webdriver.chrome.driver", getDriverPath(driversPath, exeName));
						driver = new ChromeDriver((ChromeOptions)driverOptions.Options);
						break;
					case Remote:
						// A malformed remoteUrl makes new URL throw, and the catch below treats
						// that like any other startup failure and retries it.
						driver = new RemoteWebDriver(new URL(remoteUrl), driverOptions.Options);
						break;
					default: {
						// This exception is caught by the handler below as well, so it is retried
						// before being rethrown.
						throw new IllegalArgumentException("Invalid browser " + browser);
					}
				}
				return driver;
			}
			catch (Exception e) {
				// A failure to create a session is not retried: the executable named by exeName is
				// passed to killProcessByName and the error is rethrown at once, keeping only its
				// message.
				if (e instanceof SessionNotCreatedException) {
					Logger.getLogger().LogError(
							String.format("Could not start %s browser. Check the following article for compatibility issues: https://docs.example/commwiki/servlet/wiki?46393", browser));
					Utils.killProcessByName(exeName);
					throw new RuntimeException(e.getMessage());
				}
				// On the last allowed attempt the error is rethrown without another kill.
				if (retries == maxRetries) {
					throw new RuntimeException(e.getMessage());
				}
				Logger.getLogger().LogDebug(String.format("Could not start %s browser: %s. Retrying...", browser, e.getMessage()));
				retries++;
				Utils.killProcessByName(exeName);
			}
		}
		return null;
	}
	/**
	 * Returns true when the lower-cased key is handled or deliberately rejected here, and false to
	 * let the browser wrapper handle it. Rejections only log an error and still return true.
	 */
	protected boolean tryToSetCommonCapability(Map.Entry<String,String> capability) {
		switch (capability.getKey().toLowerCase()) {
			case "browsername":
				Logger.getLogger().LogError("Browser name capability must be set using SetBrowser command");
				break;
			case "acceptinsecurecertificates":
			case "acceptinsecurecerts":
				// parseBoolean gives false for any text but a case-insensitive "true", so "yes"
				// turns the setting off.
				boolean acceptInsecureCerts = Boolean.parseBoolean(capability.getValue());
				if (driverOptions.Options instanceof ChromeOptions)
					((ChromeOptions)driverOptions.Options).setAcceptInsecureCerts(acceptInsecureCerts);
				else if (driverOptions.Options instanceof EdgeOptions)
					((EdgeOptions)driverOptions.Options).setAcceptInsecureCerts(acceptInsecureCerts);
				else if (driverOptions.Options instanceof FirefoxOptions)
					((FirefoxOptions)driverOptions.Options).setAcceptInsecureCerts(acceptInsecureCerts);
				else
					driverOptions.Options.setCapability("ignoreProtectedModeSettings",acceptInsecureCerts);
				break;
			case "browserversion":
			case "version":
			case "platformname":
				// Passed to the wrapper under the caller's original spelling. No wrapper shown has
				// a branch for these names, so each stores them through setUnknownCapability.
				driverOptions.setCapability(capability.getKey(), capability.getValue());
				break;
			case "pageloadstrategy":
				// The value is applied through the typed setter of whichever options class the
				// wrapper holds. The remote wrapper's plain MutableCapabilities matches none of
				// the checks, so there the value is dropped.
				PageLoadStrategy pageLoadStrategy = PageLoadStrategy.fromString(capability.getValue());
				if (driverOptions.Options instanceof ChromeOptions)
					((ChromeOptions)driverOptions.Options).setPageLoadStrategy(pageLoadStrategy);
				if (driverOptions.Options instanceof EdgeOptions)
					((EdgeOptions)driverOptions.Options).setPageLoadStrategy(pageLoadStrategy);
				else if (driverOptions.Options instanceof FirefoxOptions)
					((FirefoxOptions)driverOptions.Options).setPageLoadStrategy(pageLoadStrategy);
				else if (driverOptions.Options instanceof InternetExplorerOptions)
					((InternetExplorerOptions)driverOptions.Options).setPageLoadStrategy(pageLoadStrategy);
				break;
			case "unhandledpromptbehavior":
			case "unhandledpromptbehaviour":
			case "unexpectedalertbehavior":
			case "unexpectedalertbehaviour":
				// As with the page load strategy, a remote wrapper matches no branch and the
				// parsed value is not stored.
				UnexpectedAlertBehaviour unexpectedAlertBehaviour = UnexpectedAlertBehaviour.fromString(capability.getValue());
				if (driverOptions.Options instanceof ChromeOptions)
					((ChromeOptions) driverOptions.Options).setUnhandledPromptBehaviour(unexpectedAlertBehaviour);
				else if (driverOptions.Options instanceof EdgeOptions)
					((EdgeOptions) driverOptions.Options).setUnhandledPromptBehaviour(unexpectedAlertBehaviour);
				else if (driverOptions.Options instanceof FirefoxOptions)
					((FirefoxOptions) driverOptions.Options).setUnhandledPromptBehaviour(unexpectedAlertBehaviour);
				else if (driverOptions.Options instanceof InternetExplorerOptions)
					((InternetExplorerOptions) driverOptions.Options).setUnhandledPromptBehaviour(unexpectedAlertBehaviour);
				break;
			case "enableprofiling":
			case "webdriver.logging.profiler.enabled":
			case "handlesalerts":
			case "supportsapplicationcache":
			case "applicationcacheenabled":
			case "supportsfindingbycss":
			case "cssselectorsenabled":
			case "supportslocationcontext":
			case "locationcontextenabled":
			case "supportswbstorage":
			case "webstorageenabled":
			case "takesscreenshot":
			case "acceptsslcertificates":
			case "acceptsslcerts":
			case "disableoverlappedelementcheck":
			case "overlappingcheckdisabled":
			case "hasnativeevents":
			case "nativeevents":
			case "isjavascriptenabled":
			case "javascriptenabled":
			case "rotatable":
			case "setwindowrect":
				// Stored under the caller's original key spelling. Boolean.valueOf turns any text
				// other than case-insensitive "true" into false.
				driverOptions.Options.setCapability(capability.getKey(), Boolean.valueOf(capability.getValue()));
				break;
			case "loggingpreferences":
			case "loggingprefs":
				// Expects name=level; for example "browser=ALL" becomes the one-entry map
				// {browser: ALL} under loggingPrefs. Text after a second '=' is ignored, and text
				// with no '=' throws ArrayIndexOutOfBoundsException.
				String[] logPref = capability.getValue().split("=");
				Map<String, String> logPrefMap = new HashMap<>();
				logPrefMap.put(logPref[0], logPref[1]);
				driverOptions.Options.setCapability("loggingPrefs", logPrefMap);
				break;
			case "proxy":
				// Returning true afterwards keeps the wrapper from storing the rejected value.
				Logger.getLogger().LogError("Setting a proxy is not supported");
				break;
			case "timeouts":
				Logger.getLogger().LogError("Timeouts must be set using SetPageLoadTimeout, SetExplicitTimeout, and SetImplicitTimeout commands");
				break;
			default:
				// Unclaimed keys go to the browser-specific wrapper.
				return false;
		}
		return true;
	}

	/**
	 * Appends .exe only when os.name starts with "windows". For example, base dir D:\drv and
	 * chromedriver give D:\drv\chromedriver.exe there, and D:\drv/chromedriver-style paths with no
	 * extension elsewhere.
	 */
	private String getDriverPath(String baseDir, String driverName)
	{
		String extension = "";
		String os = System.getProperty("os.name").toLowerCase();
		if (os.startsWith("windows"))
			extension = ".exe";
		return Paths.get(baseDir, driverName + extension).toString();
	}

	/**
	 * Trims and lower-cases first, so " Chrome " gives Chrome. Null and unrecognised text give
	 * Unknown, which the constructor rejects and getDriver would turn into a local remote hub.
	 */
	public static Utils.Browser GetBrowserFromString(String browser) {
		if (browser == null) { return Utils.Browser.Unknown; }
		switch (browser.trim().toLowerCase()) {
			case "c":
			case "ch":
			case "chrome":
			case "googlechrome":
			case "google chrome":
			case "google":
			case "gc":
			case "g":
				return Utils.Browser.Chrome;
			case "internetexplorer":
			case "internet explorer":
			case "ie":
			case "explorer":
				return Utils.Browser.IE;
			case "firefox":
			case "mozilla firefox":
			case "mozilla":
			case "ff":
			case "f":
			case "mf":
				return Utils.Browser.Firefox;
			case "microsoft edge":
			case "microsoftedge":
			case "edge":
			case "me":
				return Utils.Browser.Edge;
			case "remote":
			case "remoto":
				return Utils.Browser.Remote;
			default:
				return Utils.Browser.Unknown;
		}
	}
}
