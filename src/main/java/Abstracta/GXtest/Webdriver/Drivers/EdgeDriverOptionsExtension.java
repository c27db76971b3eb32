/*
 * Builds Edge session options with the same defaults as the Chrome wrapper: insecure certificates
 * are accepted and unexpected prompts are ignored. Named capabilities then adjust the options, and
 * the object is published through Options.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import java.io.File;

import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.edge.EdgeOptions;

public class EdgeDriverOptionsExtension extends DriverOptionsExtension  {
	private final EdgeOptions _options;
	public EdgeDriverOptionsExtension()
	{
		_options = new EdgeOptions();
		 _options.setAcceptInsecureCerts(true);
		_options.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);
		this.Options = _options;
	}
	public void setCapability(String name, String value)
	{
		switch (name.toLowerCase())
		{
			case "binarylocation":
			case "browserexecutablelocation":
				_options.setBinary(value);
				break;
			case "addextension":
				_options.addExtensions(new File(value));
				break;
			case "addencodedextension":
				_options.addEncodedExtensions(value);
				break;
			case "browsercommandlinearguments":
				_options.addArguments(value);
				break;
			case "useinprivatebrowsing":
				// Only a case-insensitive "true" adds the --inPrivate argument; any other value
				// leaves the arguments unchanged.
				if (Boolean.parseBoolean(value))
					_options.addArguments("--inPrivate");
				break;
			case "usespeccompliantprotocol":
			case "leavebrowserrunning":
			// Names without their own branch, including the two listed just before, are stored as
			// generic capabilities.
			default:
				this.setUnknownCapability(name, value);
				break;
		}
	}
}
