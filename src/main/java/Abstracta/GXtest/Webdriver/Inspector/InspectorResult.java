package Abstracta.GXtest.Webdriver.Inspector;

/**
 * A control found by the form inspector
 */
public class InspectorResult {
	public String Id;
	public String Value;
	/**
	 * -1 when the inspector reported no row count.
	 */
	public int Rows;
	public boolean Enabled;
}
