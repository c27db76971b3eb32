package Abstracta.GXtest.Webdriver.Inspector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.openqa.selenium.json.Json;

/**
 * Builds the scripts that call the form inspector (gxtest_forminspector.js) and reads what they return
 */
public class ControlNameHelper {
	/**
	 * The called function must already be defined in the page, so the form inspector script has to
	 * be loaded before this runs.
	 */
	public static final String DisplayedMessagesScript = "return gxtestGetMessages();";

	/**
	 * An id starting with W and four digits marks a control inside a web component.
	 */
	private static final Pattern ComponentPrefix = Pattern.compile("^W\\d{4}");
	/**
	 * An id ending in an underscore and four digits marks a grid row, for example _0003 for row 3.
	 */
	private static final Pattern RowSuffix = Pattern.compile("_\\d{4}$");

	public static String getFinderScript(ControlNameFilterObject filter) {
		return getScript("gxtestFindControls", filter);
	}

	public static String getTableFinderScript(ControlNameFilterObject filter) {
		return getScript("gxtestFindTables", filter);
	}

	private static String getScript(String function, ControlNameFilterObject filter) {
		Json json = new Json();
		// Both values are JSON-encoded so quotes and backslashes in names stay inside the JS
		// literals. A null WebComponent becomes JS null.
		return String.format("return %s(%s, %s);", function, json.toJson(filter.ControlName), json.toJson(filter.WebComponent));
	}

	public static List<InspectorResult> parseResults(Object scriptResult) {
		List<InspectorResult> results = new ArrayList<>();
		// Anything but a list, including null, gives an empty list instead of failing.
		if (!(scriptResult instanceof List))
			return results;
		for (Object item : (List<?>) scriptResult) {
			// Each item must be a map; any other item throws ClassCastException.
			Map<?, ?> control = (Map<?, ?>) item;
			InspectorResult result = new InspectorResult();
			result.Id = (String) control.get("id");
			// A value that is not a string keeps its toString form, and a missing value becomes
			// empty.
			result.Value = control.get("value") == null ? "" : control.get("value").toString();
			// -1 stands for a control that reported no row count.
			result.Rows = control.get("rows") == null ? -1 : ((Number) control.get("rows")).intValue();
			// Only a literal true counts as enabled; a missing or non-boolean value reads as
			// disabled.
			result.Enabled = Boolean.TRUE.equals(control.get("enabled"));
			results.add(result);
		}
		return results;
	}

	/**
	 * The first result in the filter's row (suffix _000N) and web component (W0000-like prefix).
	 * Without a row, or without a web component, results outside any row or component come first.
	 * @return the best result, or null when none fits the filter
	 */
	public static InspectorResult findBestResult(List<InspectorResult> results, ControlNameFilterObject filter) {
		// Holds the first result that passes the filter but is not an exact fit.
		InspectorResult fallback = null;
		boolean inComponent = filter.WebComponent != null && !filter.WebComponent.isEmpty();
		for (InspectorResult result : results) {
			if (result.Id == null || result.Id.isEmpty())
				continue;
			// Both checks are made on every result because they decide exact fit versus fallback
			// below.
			boolean hasRow = RowSuffix.matcher(result.Id).find();
			boolean hasPrefix = ComponentPrefix.matcher(result.Id).find();
			// With Row 3 the id must end in _0003, and a component filter drops ids without the W
			// prefix.
			if (filter.Row > 0 && !result.Id.endsWith(String.format("_%04d", filter.Row)) || inComponent && !hasPrefix)
				continue;
			// Exact fit: with no row asked, the id carries no row suffix, and with no component
			// asked, it carries no prefix. Example: no row and no component prefers Name over
			// Name_0001 or W0012Name.
			if ((filter.Row > 0 || !hasRow) && (inComponent || !hasPrefix))
				return result;
			// Later near-fits never replace the first one, so list order breaks ties.
			if (fallback == null)
				fallback = result;
		}
		return fallback;
	}

	public static ArrayList<String> parseMessages(Object scriptResult) {
		ArrayList<String> messages = new ArrayList<>();
		if (scriptResult instanceof List)
			for (Object message : (List<?>) scriptResult)
				messages.add(String.valueOf(message));
		return messages;
	}
}
