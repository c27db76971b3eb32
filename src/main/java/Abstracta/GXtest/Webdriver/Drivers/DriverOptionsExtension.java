/*
 * Base for per-browser options wrappers. Each subclass creates its options object, assigns it to
 * Options and routes named capabilities into it.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import org.openqa.selenium.MutableCapabilities;

public abstract class DriverOptionsExtension {
	public MutableCapabilities Options;
	public abstract void setCapability(String name, String value);

	/**
	 * A case-insensitive "true" or "false" is stored as a boolean; any other text is stored as the
	 * string itself.
	 */
	public void setUnknownCapability(String name, String value){
		if ("true".equalsIgnoreCase(value)) {
			Options.setCapability(name, true);
		}else if ("false".equalsIgnoreCase(value)) {
			Options.setCapability(name, false);
		}
		else{
			Options.setCapability(name, value);
		}
	}
}
