package Abstracta.GXtest.Webdriver;

import java.util.Objects;

public class ExceptionsHelper {
	
	/**
	 * get recursively first line of exception message when maxLevel is not given
	 * for maxLevel 3 levels only, with exception checking consecutively cause
	 */
	public static String getExceptionMessagesChain(Throwable e) {
		// With a cause, the chain follows at most three causes; without one, only the first line
		// of this message is returned. A null message falls back to toString().
		if(e != null){
			if (e.getCause() != null){
				return getExceptionMessagesChain(e, 3);
			}
			return Objects.toString(e.getMessage(), e.toString()).split("\n")[0];
		}
		return "";
	}
	
	/**
	 * get recursively first line of exception message
	 */
	public static String getExceptionMessagesChain(Throwable e, int maxLevel){
		StringBuilder result = new StringBuilder();
		if(e != null){
			// The self-cause check stops a loop. Causes are appended first, so lines read from
			// innermost to outermost. With maxLevel 3 there are up to four lines.
			if (e.getCause() != null && !e.equals(e.getCause()) && maxLevel > 0){
				result.append(getExceptionMessagesChain(e.getCause(), maxLevel - 1) + "\n");
			}
			result.append(Objects.toString(e.getMessage(), e.toString()).split("\n")[0]);
		}
		return result.toString();
	}
	
	/**
	 * get last exception message when maxLevel is not given
	 */
	public static String getLastExceptionMessage(Throwable e) {
		if(e != null){
			if (e.getCause() != null){
				return getLastExceptionMessage(e.getCause(), 3);
			}
			return Objects.toString(e.getMessage(), e.toString()).split("\n")[0];
		}
		return "";
	}
	
	/**
	 * get last exception message
	 */
	public static String getLastExceptionMessage(Throwable e, int maxLevel){
		if(e != null){
			// Returns the first line of the deepest cause reached within maxLevel steps.
			if (e.getCause() != null && !e.equals(e.getCause()) && maxLevel > 0){
				return getLastExceptionMessage(e.getCause(), maxLevel - 1);
			}
			return Objects.toString(e.getMessage(), e.toString()).split("\n")[0];
		}
		return "";
	}
	
	public static String getFileNotFoundMsg(String filePath){
		return String.format("File '%s' not found", filePath);
	}
	
	public static String getDirectoryNotFoundMsg(String dirPath){
		return String.format("Directory '%s' not found", dirPath);
	}
	
}
