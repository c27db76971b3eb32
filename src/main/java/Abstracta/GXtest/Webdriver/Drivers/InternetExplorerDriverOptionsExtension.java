/*
 * Builds Internet Explorer session options that ignore zoom settings and security-domain checks
 * and ignore unexpected prompts. Named capabilities are then mapped, through several accepted
 * aliases each, onto IE option methods or exact-case capability keys. Boolean values are parsed so
 * that any text other than "true" means false. Timeouts are read as whole seconds.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import java.time.Duration;

import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.ie.ElementScrollBehavior;
import org.openqa.selenium.ie.InternetExplorerOptions;

public class InternetExplorerDriverOptionsExtension extends DriverOptionsExtension {
	InternetExplorerOptions _options = new InternetExplorerOptions();
	public InternetExplorerDriverOptionsExtension()
	{
		 // These builder calls return the options object, and the result is reassigned so _options
		 // stays the instance later published through Options.
		 _options = _options.ignoreZoomSettings();
		 //To ignore protected mode settings MUST be set in browser zone for each zone
		 _options = _options.introduceFlakinessByIgnoringSecurityDomains();
		_options.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);
		Options = _options;
	}

	public void setCapability(String name, String value)
	{
		switch (name.toLowerCase())
		{
			case "elementscrollbehaviour":
			case "elementscrollbehavior":
				// The value is upper-cased to match an enum constant, so "top" becomes TOP; text
				// that matches no constant makes valueOf throw IllegalArgumentException.
				_options.elementScrollTo(ElementScrollBehavior.valueOf(value.toUpperCase()));
				break;
			case "initialbrowserurl":
				_options.withInitialBrowserUrl(value);
				break;
			case "ie.forcecreateprocessapi":
			case "forcecreateprocessapi":
				// Each alias maps to one exact-case capability key, whatever case the caller used.
				_options.setCapability("ie.forceCreateProcessApi",Boolean.parseBoolean(value));
				break;
			case "ie.forceshellwindowsapi":
			case "forceshellwindowsapi":
				_options.setCapability("ie.forceShellWindowsApi",Boolean.parseBoolean(value));
				break;
			case "requirewindowfocus":
				_options.setCapability("requireWindowFocus",Boolean.parseBoolean(value));
				break;
			case "ignoreprotectedmodesettings":
			case "introduceinstabilitybyignoringprotectedmodesettings":
				_options.setCapability("ignoreProtectedModeSettings",Boolean.parseBoolean(value));
				break;
			case "ignorezoomlevel":
			case "ignorezoomsetting":
				_options.setCapability("ignoreZoomSetting",Boolean.parseBoolean(value));
				break;
			case "ie.ensurecleansession":
			case "ensurecleansession":
				_options.setCapability("ie.ensureCleanSession",Boolean.parseBoolean(value));
				break;
			case "enablepersistenthover":
				_options.setCapability("enablePersistentHover",Boolean.parseBoolean(value));
				break;
			case "nativeevents":
			case "enablenativeevents":
				_options.setCapability("nativeEvents",Boolean.parseBoolean(value));
				break;
			case "fileuploaddialogtimeout":
				// The value is in seconds, so "30" waits up to 30 seconds; non-numeric text throws
				// NumberFormatException.
				_options.waitForUploadDialogUpTo(Duration.ofSeconds(Long.parseLong(value)));
				break;
			case "browserattachtimeout":
				_options.withAttachTimeout(Duration.ofSeconds(Long.parseLong(value)));
				break;
			default:
				this.setUnknownCapability(name, value);
				break;
		}
	}
}
