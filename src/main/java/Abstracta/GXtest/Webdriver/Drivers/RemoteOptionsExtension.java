/*
 * Wraps a plain capability set for remote sessions; every named capability goes through the
 * generic boolean-or-string storage.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import org.openqa.selenium.MutableCapabilities;

public class RemoteOptionsExtension extends DriverOptionsExtension{
	MutableCapabilities _options = new MutableCapabilities();
	public RemoteOptionsExtension() {
		Options = _options;
	}
	public void setCapability(String name, String value)
	{
		this.setUnknownCapability(name,value);
	}
}
