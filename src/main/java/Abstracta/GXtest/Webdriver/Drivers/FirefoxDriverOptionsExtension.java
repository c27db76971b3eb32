/*
 * Builds Firefox session options that accept insecure certificates and ignore unexpected prompts.
 * Named capabilities, matched lower-cased, set the binary, driver log level or arguments.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.firefox.FirefoxDriverLogLevel;
import org.openqa.selenium.firefox.FirefoxOptions;

public class FirefoxDriverOptionsExtension extends DriverOptionsExtension {
	FirefoxOptions _options = new FirefoxOptions();
	public FirefoxDriverOptionsExtension()
	{
		_options.setAcceptInsecureCerts(true);
		_options.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);
		Options = _options;
	}

	public void setCapability(String name, String value)
	{
		switch (name.toLowerCase())
		{
			case "binarylocation":
			case "browserexecutablelocation":
				_options.setBinary(value);
				break;
			case "loglevel":
				_options.setLogLevel(FirefoxDriverLogLevel.fromString(value));
				break;
			case "browsercommandlinearguments":
				_options.addArguments(value);
				break;
			// Unlike the Chrome and Edge wrappers, addextension has no branch here, so it would be
			// stored as a plain capability.
			default:
				this.setUnknownCapability(name, value);
				break;
		}
	}
}
