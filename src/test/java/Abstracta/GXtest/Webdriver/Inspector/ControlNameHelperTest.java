/*
 * Tests ControlNameHelper on script results built as maps. It covers parsing ids, values, row
 * counts and enabled flags, and choosing the id that fits a row and web component filter.
 */
package Abstracta.GXtest.Webdriver.Inspector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ControlNameHelperTest {

    /**
     * rows is given as a Long, as browser scripts return whole numbers, and parseResults narrows
     * it with intValue.
     */
    static List<InspectorResult> found(String... ids) {
        List<Object> script = new ArrayList<>();
        for (String id : ids)
            script.add(Map.of("id", id, "value", "v " + id, "rows", 3L, "enabled", true));
        return ControlNameHelper.parseResults(script);
    }

    /**
     * Returns the id of the best fit or null, and a row of -1 means no row.
     */
    static String best(List<InspectorResult> results, int row, String webComponent) {
        InspectorResult result = ControlNameHelper.findBestResult(results, new ControlNameFilterObject("&Name", row, webComponent, false));
        return result == null ? null : result.Id;
    }

    @Test
    void parsesWhatTheFinderScriptReturns() {
        InspectorResult result = found("vNAME").get(0);
        assertEquals("v vNAME", result.Value);
        assertEquals(3, result.Rows);
        assertTrue(result.Enabled);
        assertTrue(ControlNameHelper.parseResults(null).isEmpty());
    }

    @Test
    void picksTheRowAndTheWebComponent() {
        // Row and component ids come first in the list, so each expected pick shows that exact
        // fits win over them. For example, no row and no component picks vNAME, the last entry.
        List<InspectorResult> results = found("W0002vNAME_0001", "vNAME_0002", "vNAME_0001", "W0002vNAME", "vNAME");
        assertEquals("vNAME", best(results, -1, null));
        assertEquals("vNAME_0002", best(results, 2, null));
        assertEquals("W0002vNAME", best(results, -1, "Component1"));
        assertEquals("W0002vNAME_0001", best(results, 1, "Component1"));
        // without a row or a component, a control found only in a row or a component still fits
        assertEquals("vNAME_0002", best(found("vNAME_0002", "vNAME_0003"), -1, null));
        assertEquals("W0002vNAME", best(found("W0002vNAME"), -1, null));
    }

    @Test
    void findsNothingOutsideTheFilter() {
        // Row 3 fits neither id, and a component filter rejects every id that lacks a W prefix
        // with four digits.
        assertNull(best(found("vNAME_0001", "vNAME"), 3, null));
        assertNull(best(found("vNAME", "vNAME_0001"), -1, "Component1"));
        assertNull(best(found(), -1, null));
    }
}
