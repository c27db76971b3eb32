/*
 * Builds Chrome session options that start out accepting insecure certificates and ignoring
 * unexpected prompts. Named capabilities then adjust them, and the same object is published
 * through the inherited Options field.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import java.io.File;

import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.chrome.ChromeOptions;

public class ChromeDriverOptionsExtension extends DriverOptionsExtension {
	private ChromeOptions _options = new ChromeOptions();

	public ChromeDriverOptionsExtension()
	{
		_options.setAcceptInsecureCerts(true);
		_options.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);
		this.Options=_options;
	}

	/**
	 * Names are matched lower-cased, so BinaryLocation and binarylocation both set the binary.
	 * Names without their own branch, including the two listed just before default, are stored
	 * through setUnknownCapability.
	 */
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
			case "usespeccompliantprotocol":
			case "leavebrowserrunning":
			default:
				this.setUnknownCapability(name, value);
				break;
		}

	}
}
