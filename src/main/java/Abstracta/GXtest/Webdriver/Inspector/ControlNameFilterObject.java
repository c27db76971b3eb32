package Abstracta.GXtest.Webdriver.Inspector;

/**
 * What the form inspector looks for: a control (or a table) by its GeneXus name,
 * optionally in a grid row and inside a web component
 */
public class ControlNameFilterObject {
	public String ControlName;
	public int Row;
	public String WebComponent;
	public boolean IsTable;

	/**
	 * Row 0 or below means no grid row. A null or empty WebComponent means the control is outside
	 * any component. This is how findBestResult reads both.
	 */
	public ControlNameFilterObject(String controlName, int row, String webComponent, boolean isTable) {
		ControlName = controlName;
		Row = row;
		WebComponent = webComponent;
		IsTable = isTable;
	}
}
