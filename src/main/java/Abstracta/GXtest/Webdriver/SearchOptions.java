/*
 * Describes what to search for: a search kind, a selector, and extra flags that start at present,
 * not enabled, not visible, with row -1 when none is given.
 */
package Abstracta.GXtest.Webdriver;

public class SearchOptions {

    /**
     * Utils.convert maps strings onto these, falling back to Any.
     */
    protected enum SearchBy {Control, Id, Name, CSS, XPath, LinkText, Any }
    //opts
    protected SearchBy By;
    protected String Selector;
    //extras
    protected boolean Present = true;
    protected boolean Enabled = false;
    protected boolean Visible = false;
    protected int Row = -1;
    protected boolean Table;

    public SearchOptions(SearchBy by, String selector, int row) {
        this.By = by;
        this.Selector = selector;
        this.Row = row;
    }

    /**
     * Passes row -1, the same value the field starts with.
     */
    public static SearchOptions createSearchOptions (SearchBy by, String selector) {
        return new SearchOptions(by, selector, -1);
    }

    public static SearchOptions createSearchOptions (SearchBy by, String selector, int row) {
        return new SearchOptions(by, selector, row);
    }
}
