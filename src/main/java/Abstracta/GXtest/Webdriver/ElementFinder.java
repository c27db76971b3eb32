/*
 * Locates web elements through a Selenium RemoteWebDriver, either with a plain locator (id, name,
 * CSS, XPath, link text) or with a control name that an injected JavaScript inspector resolves to
 * an element id. A lookup runs from find to findElement, which splits ">>>" chains into shadow-DOM
 * hops. getElementGeneric then picks or guesses the locator kind, GXGetElementBy and getElementBy
 * add waiting and scrolling, and getElementByPrivate runs the actual query. The context field is
 * shared state: findElement resets it to the driver and narrows it to each shadow root, and
 * getElementByPrivate searches inside it. getElementValue uses the seekingValue/value pair to
 * capture the inspector's value as a side effect of a control lookup.
 */
package Abstracta.GXtest.Webdriver;

import Abstracta.GXtest.Webdriver.Inspector.ControlNameFilterObject;
import Abstracta.GXtest.Webdriver.Inspector.ControlNameHelper;
import Abstracta.GXtest.Webdriver.Inspector.InspectorResult;
import Abstracta.GXtest.Webdriver.SearchOptions.SearchBy;
import Abstracta.GXtest.Webdriver.Utils.Browser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.WebDriverWait;

public class ElementFinder {
	/**
	 * In the guessing fallback only selectors matching this are tried as Id and Name; for example
	 * "btnSave" matches, while "#btnSave" or "//div" do not because they don't start with a
	 * letter.
	 */
	private final static Pattern IdRegex = Pattern.compile("^[A-Za-z]+[\\w-:.]*$");
	private RemoteWebDriver driver;
	private Browser browser;
	/**
	 * Root that getElementByPrivate searches: the driver itself, or a shadow root while a ">>>"
	 * chain is being resolved.
	 */
	private SearchContext context;
	/**
	 * Cached text of the inspector script file, read once and then reused; an empty value means it
	 * has not been read yet.
	 */
	private String byControlNameJS = "";
	/**
	 * Seconds used by waitForElement when explicit is true; the implicit timeout below is used
	 * otherwise.
	 */
	private int explicitWaitTimeout = 10;
	private int implicitWaitTimeout = 2;

	/**
	 * While true, a Control lookup stores the inspector's value into value; only getElementValue
	 * sets and clears it.
	 */
	private boolean seekingValue = false;
	private String value = "";

	protected ElementFinder(RemoteWebDriver driver, Browser browser) {
		this.driver = driver;
		this.browser = browser;
		this.context = driver;
	}

	/**
	 * The context is reset along with the driver so later lookups don't query a root that belongs
	 * to the old driver.
	 */
	protected void updateDriver(RemoteWebDriver driver) {
		this.driver = driver;
		this.context = driver;
	}

	protected void setExplicitWaitTimeout(int seconds) {
		this.explicitWaitTimeout = seconds;
	}

	protected void setImplicitWaitTimeout(int seconds) {
		this.implicitWaitTimeout = seconds;
	}

	protected WebElement find(SearchBy by, String selector) {
		// Row -1 is the default every row-less overload in this class passes down.
		return this.find(by, selector, -1);
	}

	protected WebElement find(SearchBy by, String selector, int row) {
		return this.findElement(SearchOptions.createSearchOptions(by, selector, row));
	}

	protected WebElement findElement(SearchOptions options) {
		// Start from the whole document each time, so a shadow root left over from a previous
		// chain doesn't scope this search.
		this.context = driver;
		WebElement current = null;
		// A chain such as "host>>>inner>>>button" has three segments, and the first two must host
		// shadow roots. Each segment is searched as SearchBy.Any, so the caller's By and Row are
		// ignored for chained selectors.
		if (options.Selector.contains(">>>")) {
			String[] selectors = options.Selector.split(">>>");

			int lastIndex = selectors.length - 1, idx = 0;
			for (String sel : selectors) {
				SearchOptions currentOpts = SearchOptions.createSearchOptions(SearchBy.Any, sel);
				current = getElementGeneric(currentOpts);
				if (idx < lastIndex) {
					// Scope the next segment to this element's shadow root; the last segment is
					// returned instead. The context keeps pointing at the last shadow root until
					// the next findElement call.
					this.context = current.getShadowRoot();
					if (this.context == null)
						throw new RuntimeException(String.format("Element %s='%s' is no parent of any shadow DOM", currentOpts.By, currentOpts.Selector));
				}
				idx++;
			}
		} else {
			current = getElementGeneric(options);
		}

		return current;
	}

	private WebElement getElementGeneric(SearchOptions options) {
		if (options.By != SearchBy.Any)
			return GXGetElementBy(options);
		else {
			// A prefix like "css=.btn" picks the locator explicitly. The split at the first "="
			// only keeps values that contain "=", such as "css=a[href='x=1']", intact.
			Pattern specificSelector = Pattern.compile("^(id|name|control|xpath|css|linktext)=");
			if (specificSelector.matcher(options.Selector).lookingAt()) {
				Logger.getLogger().LogDebug(String.format("Specific selector provided: '%s'", options.Selector));
				String[] parts = options.Selector.split("=", 2);
				SearchOptions specificOpts = SearchOptions.createSearchOptions(Utils.convert(parts[0]), parts[1]);
				return GXGetElementBy(specificOpts);
			}
			else
				try {
					// The guessing order is Control, then Id and Name for id-shaped selectors,
					// then CSS, XPath and LinkText. Only the Control attempt keeps the row. Each
					// failed attempt can wait up to implicitWaitTimeout, so a missing element
					// costs several waits before the final exception.
					return GXGetElementBy(SearchOptions.createSearchOptions(SearchBy.Control, options.Selector, options.Row));
				} catch (Exception ignored) {
					Logger.getLogger().LogDebug(String.format("Element Control='%s' not found", options.Selector));
					if (IdRegex.matcher(options.Selector).matches())
						try {
							return GXGetElementBy(SearchOptions.createSearchOptions(SearchBy.Id, options.Selector));
						} catch (Exception ignored1) {
							Logger.getLogger().LogDebug(String.format("Element Id='%s' not found", options.Selector));
							try {
								return GXGetElementBy(SearchOptions.createSearchOptions(SearchBy.Name, options.Selector));
							} catch (Exception ignored2) {
								Logger.getLogger().LogDebug(String.format("Element Name='%s' not found", options.Selector));
							}
						}
					// CSS, XPath and LinkText are tried whether or not the selector looks like an
					// id.
					try {
						return GXGetElementBy(SearchOptions.createSearchOptions(SearchBy.CSS, options.Selector));
					} catch (Exception ignored1) {
						Logger.getLogger().LogDebug(String.format("Element CSS='%s' not found", options.Selector));
						try {
							return GXGetElementBy(SearchOptions.createSearchOptions(SearchBy.XPath, options.Selector));
						} catch (Exception ignored2) {
							Logger.getLogger().LogDebug(String.format("Element XPath='%s' not found", options.Selector));
							try {
								return GXGetElementBy(SearchOptions.createSearchOptions(SearchBy.LinkText, options.Selector));
							} catch (Exception ignored3) {
								Logger.getLogger().LogDebug(String.format("Element LinkText='%s' not found", options.Selector));
								throw new ControlNotFoundException(String.format("Element '%s' not found. Try using an specific selector instead", options.Selector));
							}
						}
					}
				}
		}
	}

	/**
	 The target element may not be displayed (e.g. a dropdown list trigger element).
	 When the options expect a visible element, it is looked up first and, if it is
	 not displayed, scrolled into view with JS. Then the method waits for the element
	 and returns it, looking it up again if it was not found before.
	 */
	private WebElement GXGetElementBy(SearchOptions options) {
		// Any failure here, including a wait timeout, becomes a ControlNotFoundException naming By
		// and selector; the underlying exception is only logged, not attached as the cause.
		try {
			Logger.getLogger().LogDebug(String.format("Looking element %s=%s (visible: %s, enabled: %s)",
					options.By, options.Selector, options.Visible, options.Enabled));

			WebElement elem = null;
			if (options.Visible) {
				try {
					// Early lookup so a present but hidden element can be scrolled before the
					// visibility wait starts; if it isn't found yet, the wait below polls for it.
					elem = getElementBy(options);
				} catch (ControlNotFoundException notYetFound) {
					// waited for and looked up again below
				}

				if (elem != null && !elem.isDisplayed()) {
					driver.executeScript("arguments[0].scrollIntoView();", elem);
					Logger.getLogger().LogDebug("Element scrolled into view");
				}
			}

			// This always uses the implicit timeout; waitForElement throws if the condition is not
			// met in time, which the catch below converts.
			waitForElement(options, false);
			// Reuses the element found before the wait, otherwise looks it up again now that the
			// wait has succeeded.
			return elem != null ? elem : getElementBy(options);
		}
		catch(Exception e) {
			Logger.getLogger().LogDebug("error: GXGetElementBy -> " + e.getMessage());
			throw new ControlNotFoundException(String.format("Element with %s='%s' not found", options.By, options.Selector));
		}
	}


	private WebElement getElementBy(SearchOptions options) {

		// This check is outside the try, so an empty selector escapes as a plain RuntimeException
		// rather than ControlNotFoundException.
		if (Utils.isNullOrEmpty(options.Selector))
			throw new RuntimeException("Empty selector provided");

		try {
			WebElement element;
			try {
				element = getElementByPrivate(options.By, options.Selector, options.Row);

			} catch (Exception e) {
				// On a first miss, the element is scrolled into view through a DOM query built
				// from the selector, and then the lookup is retried once. Errors from the script
				// are swallowed so the retry still happens.
				try {
					// scroll the element into view with JS, then look it up again
					String alternativeJSSelector = "";
					// Control has no case here, so control lookups get no scroll and are simply
					// retried.
					switch (options.By) {
						case Id:
							alternativeJSSelector = String.format("getElementById('%s')", options.Selector);
							break;
						case Name:
							alternativeJSSelector = String.format("querySelector(\"[name='%s']\")", options.Selector);
							break;
						case CSS:
							alternativeJSSelector = String.format("querySelector(\"%s\")", options.Selector);
							break;
						case XPath:
							alternativeJSSelector = String.format("evaluate(\"%s\", document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue", options.Selector);
							break;
						case LinkText:
							// For IE the matching anchor is scrolled directly inside the loop, and
							// alternativeJSSelector stays empty so the generic scroll below is
							// skipped.
							if (browser == Browser.IE) {
								String clickByLinkTextIE = "var elements = document.getElementsByTagName('a');"
										+ "for (var i = 0; i < elements.length; i++){"
										+ "if (elements[i].innerText == \"" + options.Selector + "\") { elements[i].scrollIntoView(); break;}}";
								driver.executeScript(clickByLinkTextIE);
							} else
								alternativeJSSelector = String.format("evaluate('//a[normalize-space()=\"%s\"]', document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue", options.Selector);
							break;
					}
					if(!alternativeJSSelector.isEmpty())
						driver.executeScript(String.format("document.%s.scrollIntoView()", alternativeJSSelector));

				} catch (Exception e2) {
				}
				// A second failure falls through to the outer catch and becomes
				// ControlNotFoundException.
				element = getElementByPrivate(options.By, options.Selector, options.Row);
			}

			// Even a found element is scrolled into view when it isn't displayed, so callers
			// receive an element on screen.
			if(!element.isDisplayed()) {
				driver.executeScript("arguments[0].scrollIntoView()", element);
			}

			return element;
		}
		catch(Exception exception) {
			Logger.getLogger().LogDebug("error: finding element -> " + exception.getMessage());
			throw new ControlNotFoundException(String.format("Element with %s='%s' not found", options.By, options.Selector));
		}
	}

	private WebElement getElementByPrivate(SearchBy by, String selector, int row) {
		switch(by) {
			case Id:
				return context.findElement(By.id(selector));
			case Name:
				return context.findElement(By.name(selector));
			case CSS:
				return context.findElement(By.cssSelector(selector));
			case XPath:
				return context.findElement(By.xpath(selector));
			case LinkText:
				return context.findElement(By.linkText(selector));
			case Control:
				// The inspector runs against the whole page through the driver, while the
				// resulting id is then looked up within the current context.
				InspectorResult result = this.findControl(selector, row);
				// Polling during a wait also passes through here, so the value from the last
				// Control lookup wins.
				if (this.seekingValue)
					this.value = result.Value;
				return context.findElement(By.id(result.Id));
			default:
				throw new RuntimeException(String.format("Invalid selector '%s' provided", by));
		}
	}

	// stale element references are ignored while polling
	protected void waitForElement(SearchOptions options, boolean explicit) {
		FluentWait<WebDriver> wait;

		// Within this class only GXGetElementBy calls this, with explicit false.
		if(explicit) {
			wait = new WebDriverWait(driver, Duration.ofSeconds(explicitWaitTimeout)).ignoring(StaleElementReferenceException.class);
		} else {
			wait = new WebDriverWait(driver, Duration.ofSeconds(implicitWaitTimeout)).ignoring(StaleElementReferenceException.class);
		}
		// WebDriverWait already ignores NotFoundException, so a missing element, including an
		// unresolved control, keeps polling until the timeout, which then throws.
		if (options.Visible)
			wait.until(t -> isElementVisible(options));
		else
			wait.until(t -> isElementPresent(options));
	}

	protected boolean isElementVisible(SearchOptions options) {
		try {
			return getElementByPrivate(options.By, options.Selector, options.Row).isDisplayed();
		} catch (StaleElementReferenceException e) {
			return false;
		}
	}

	protected boolean isElementPresent(SearchOptions options) {
		try {
			// findElement never returns null, so a true result means the lookup succeeded; any
			// exception counts as not present.
			return getElementByPrivate(options.By, options.Selector, options.Row) != null;
		} catch(Exception e) {
			return false;
		}
	}

	protected List<InspectorResult> findControls(String fullControlName) {
		return this.findControls(fullControlName, -1);
	}

	protected List<InspectorResult> findControls(String fullControlName, int row) {
		List<InspectorResult> results;
		try {
			String webComponent = null;
			String control = fullControlName;

			// "WC.Ctrl" gives webComponent "WC" and control "Ctrl"; with more dots, as in "A.B.C",
			// only the first two parts are used.
			if (fullControlName.contains(".")) {
				String[] parts = fullControlName.split("\\.");
				control = parts[1];
				webComponent = parts[0];
			}

			ControlNameFilterObject filter = new ControlNameFilterObject(control, row, webComponent, false);
			// The inspector script is run before every finder script so its functions exist in
			// whichever page is currently loaded.
			this.loadJSFormInspectorFunction();

			String script = ControlNameHelper.getFinderScript(filter);
			Object functionResult = driver.executeScript(script);
			results = ControlNameHelper.parseResults(functionResult);
		} catch (Exception e) {
			// Any failure, including one from parsing, becomes NoSuchElementException with the
			// original exception text appended.
			throw new NoSuchElementException(String.format("Control '%s' not found.\n%s", fullControlName, e));
		}

		// An empty result list is treated the same as a failed search.
		if(!results.isEmpty())
			return results;

		throw new NoSuchElementException(String.format("Control '%s' not found.", fullControlName));
	}

	private InspectorResult findControl(String fullControlName) {
		return this.findControl(fullControlName, -1);
	}

	protected InspectorResult findControl(String fullControlName, int row) {
		InspectorResult result;
		try {
			String webComponent = null;
			String control = fullControlName;

			if (fullControlName.contains(".")) {
				String[] parts = fullControlName.split("\\.");
				control = parts[1];
				webComponent = parts[0];
			}
			ControlNameFilterObject filter = new ControlNameFilterObject(control, row, webComponent, false);
			this.loadJSFormInspectorFunction();

			String script = ControlNameHelper.getFinderScript(filter);
			Object functionResult = driver.executeScript(script);
			List<InspectorResult> results = ControlNameHelper.parseResults(functionResult);
			// Of several candidates, findBestResult chooses one against the same filter; a null
			// choice means not found.
			result = ControlNameHelper.findBestResult(results, filter);
		} catch (Exception e) {
			throw new NoSuchElementException(String.format("Control '%s' not found.\n%s", fullControlName, e));
		}

		if(result != null)
			return result;

		throw new NoSuchElementException(String.format("Control '%s' not found.", fullControlName));
	}

	protected InspectorResult findTable(String controlName) {
		return this.findTable(controlName, -1);
	}

	protected InspectorResult findTable(String fullTableControlName, int row) {
		InspectorResult result;
		try {
			String webComponent = null;
			String table = fullTableControlName;

			if (fullTableControlName.contains(".")) {
				String[] parts = fullTableControlName.split("\\.");
				table = parts[1];
				webComponent = parts[0];
			}

			ControlNameFilterObject filter = new ControlNameFilterObject(table, row, webComponent, true);
			this.loadJSFormInspectorFunction();

			String script = ControlNameHelper.getTableFinderScript(filter);
			Object functionResult = driver.executeScript(script);
			List<InspectorResult> results = ControlNameHelper.parseResults(functionResult);
			result = ControlNameHelper.findBestResult(results, filter);

			if (result == null) {
				// With a web component, the table script is rerun without it. filter.WebComponent
				// is restored before findBestResult, so ranking still sees the original web
				// component.
				if(!Utils.isNullOrEmpty(filter.WebComponent)) {
					//If the table does not search with the WC filter try again without it
					filter.WebComponent = null;

					script = ControlNameHelper.getTableFinderScript(filter);
					functionResult = driver.executeScript(script);
					results = ControlNameHelper.parseResults(functionResult);

					filter.WebComponent = webComponent;
				}
				else {
					//Try normal find
					script = ControlNameHelper.getFinderScript(filter);
					functionResult = driver.executeScript(script);
					results = ControlNameHelper.parseResults(functionResult);
				}

				result = ControlNameHelper.findBestResult(results, filter);
			}

			// smart table rows workaround
			if (result != null) {
				// This lookup uses the driver, not the shadow-root context.
				WebElement grid = driver.findElement(By.id(result.Id));
				if (isSmartTable(grid)) {
					String gridStyle = grid.getAttribute("style");
					if (gridStyle.contains("grid-template-rows:")) {
						// For style "grid-template-rows: 40px 40px 40px;" the text after the key
						// up to ";" is "40px 40px 40px", which splits on spaces into 3 rows. If
						// Rows held 9 cells, 9 % 3 is 0 and no warning is logged, while 10 would
						// warn. Rows then becomes 3.
						int rowsCount = gridStyle.split("grid-template-rows:")[1].split(";")[0]
								.trim().split(" ").length;
						if (result.Rows % rowsCount != 0) {
							Logger.getLogger().LogWarn(String.format("SmartTable rows count might not be accurate. " +
									"Found %d cells and %d rows.", result.Rows, rowsCount));
						}
						result.Rows = rowsCount;
					}
				} else if (isCanvasTable(grid)) {
					Logger.getLogger().LogWarn("Canvas tables are not supported to get rows count. " +
							"Returned cells count instead.");
				}

				// Once an element id is known, a negative row count is reported as 0.
				if (!Utils.isNullOrEmpty(result.Id) && result.Rows < 0) {
					result.Rows = 0;
				}
			}
		} catch (Exception e) {
			throw new NoSuchElementException(String.format("Table '%s' not found.\n%s", fullTableControlName, e));
		}

		if(result != null)
			return result;

		throw new NoSuchElementException(String.format("Table '%s' not found.", fullTableControlName));
	}

	private boolean isSmartTable(WebElement grid) {
		return grid.getAttribute("data-gx-smarttable") != null;
	}

	private boolean isCanvasTable(WebElement grid) {
		return grid.getAttribute("data-gx-canvas") != null;
	}

	protected void loadJSFormInspectorFunction() {
		try {
			// If the file is empty, the cache stays empty and the file is read again on every
			// call. The path is relative to the process working directory.
			if (Utils.isNullOrEmpty(byControlNameJS))
				byControlNameJS = new String(Files.readAllBytes(Paths.get("gxtest_forminspector.js")));
			// Executed on each call; the cache only avoids rereading the file.
			this.driver.executeScript(byControlNameJS);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected String getElementValue(SearchBy by, String selector) {
		return getElementValue(by, selector, -1);
	}

	protected String getElementValue(SearchBy by, String selector, int row) {
		// value is set only if the lookup ends on the Control path in getElementByPrivate; for
		// other locator kinds this returns an empty string.
		seekingValue = true;
		value = "";
		find(by, selector, row);
		seekingValue = false;
		return value;
	}
}
