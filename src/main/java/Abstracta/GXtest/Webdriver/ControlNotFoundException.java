/*
 * Unchecked exception that this package throws when a lookup cannot locate the requested element.
 */
package Abstracta.GXtest.Webdriver;

public class ControlNotFoundException extends RuntimeException {
	
	public ControlNotFoundException(String message) {
		super(message);
	}

	public ControlNotFoundException(String message, Exception e) {
		super(message, e);
	}
}
