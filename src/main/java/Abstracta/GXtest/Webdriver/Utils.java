/*
 * Shared static helpers for the webdriver layer, with no state of their own: mapping search-kind
 * strings to SearchOptions.SearchBy, enums for evidence saving, command kinds and browsers, time
 * stamps, rendering command results as text, file and folder checks, and killing processes by
 * executable name. The file checks report through Logger or by throwing RuntimeException with
 * messages from ExceptionsHelper.
 */
package Abstracta.GXtest.Webdriver;

import DTO.Results.ResultType;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Utils {
    //region enums
    protected static SearchOptions.SearchBy convert(String by) {
        // Matching ignores case, so "XPath" and "xpath" both give XPath; null or any unknown
        // string gives Any.
        if (by == null) return SearchOptions.SearchBy.Any;
        switch (by.toLowerCase()){
            case "id": { return SearchOptions.SearchBy.Id; }
            case "name": { return SearchOptions.SearchBy.Name; }
            case "css": { return SearchOptions.SearchBy.CSS; }
            case "xpath": { return SearchOptions.SearchBy.XPath; }
            case "linktext": { return SearchOptions.SearchBy.LinkText; }
            case "control": { return SearchOptions.SearchBy.Control; }
            default: return SearchOptions.SearchBy.Any;
        }
    }

    protected enum CommandsSaveMode {
        Never,
        OnWarning,
        OnError,
        OnVerifyAndError,
        Always
    }

    public enum CommandType {
        Action,
        Function,
        Verify
    }

    public enum Browser {
        Chrome,
        Firefox,
        Edge,
        IE,
        Remote,
        Unknown
    }
    //endregion


    protected static String getCurrentTimeStr(){
        Date currentTime = new Date(System.currentTimeMillis());
        // Gives a sortable 15-character local date and time stamp with an underscore between date
        // and time.
        SimpleDateFormat formatter= new SimpleDateFormat("yyyyMMdd_HHmmss");
        return formatter.format(currentTime);
    }

    public static String getTimeOnlyMillisecondsStr() {
        Date currentTime = new Date(System.currentTimeMillis());
        // Time of day only, to the millisecond, as Logger.LogDebug prints it.
        SimpleDateFormat formatter= new SimpleDateFormat("HH:mm:ss.SSS");
        return formatter.format(currentTime);
    }

    //region property getter
    public static String ResultToString(Object result) {
        // Every branch below assigns this, so null input yields an empty string and a String is
        // wrapped in single quotes, e.g. abc becomes 'abc'.
        String stringResult = null;
        if (result == null) stringResult = "";
        else if (result instanceof Boolean) stringResult = Boolean.toString((boolean) result);
        else if (result instanceof String) stringResult = String.format("'%s'", result);
        else if (result instanceof List<?>) {
            // A list becomes a bracketed list of double-quoted items, e.g. [1, 2] becomes
            // ["1","2"].
            stringResult = toJson((List<?>) result);
        }
        else if (result instanceof ReturnVals) stringResult = String.valueOf(((ReturnVals) result).similarity);
        else stringResult = result.toString();
        return stringResult;
    }

    private static String toJson(List collection) {
        // Returning early on empty keeps the trailing-comma trim below from cutting off the
        // opening bracket.
        if (collection == null || collection.size() == 0) return "[]";
        StringBuilder result = new StringBuilder("[");
        for (Object item:collection){
            result.append(String.format("\"%s\",", item));
        }
        //remove last comma and close bracket
        return result.substring(0, result.length()-1) + "]";
    }

    public static String toString(List<String> list, String separator, String surrounderString) {
        StringBuilder builder = new StringBuilder();
        separator = separator != null ? separator : "";
        surrounderString = surrounderString != null ? surrounderString : "";
        // Checked after the defaults are set, so a null or empty list gives an empty string.
        if (list == null || list.size() <= 0) return builder.toString();
        for (String item : list) {
            builder.append(surrounderString+item+surrounderString+separator);
        }
        // Only the final separator is cut: [a, b] with separator "," and surrounder "'" builds
        // 'a','b', and returns 'a','b'.
        return builder.substring(0, builder.length()-separator.length());
    }
    //endregion

    public static boolean EvidenceMustBeSaved(CommandsSaveMode mode, Utils.CommandType commandType, ResultType result) {
        // Because && binds tighter than ||, each mode is paired with its own test: Always saves
        // every result, OnError only errors, OnVerifyAndError any Verify command or any error,
        // OnWarning only warnings, and Never matches no branch so it returns false.
        return (mode == CommandsSaveMode.Always  ||
                mode == CommandsSaveMode.OnError && result == ResultType.ERROR  ||
                mode == CommandsSaveMode.OnVerifyAndError  && (commandType == CommandType.Verify || result == ResultType.ERROR) ||
                mode == CommandsSaveMode.OnWarning && result == ResultType.WARNING
        );
    }

    public static long secsToMillis(double seconds){
        // The cast truncates toward zero, so 1.2345 seconds becomes 1234 ms and 0.0009 becomes 0.
        return (long) (seconds * 1000);
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null ||  str.isEmpty();
    }

    public static String getCommandName(String nameAndParams) {
        // Keeps the text before the first '(', so click(btn) gives click; a name without '(' comes
        // back unchanged.
        return nameAndParams.contains("(")? nameAndParams.split("\\(")[0] : nameAndParams;
    }

    /**
     * Gets the extension of a file path
     * @param filePath
     * @return extension of a string, without dot nor case changes
     */
    public static String getPathExtension(String filePath){
        String extension = "";
        // Uses the last dot, so archive.tar.gz gives gz; with no dot the result is empty.
        final int i = filePath.lastIndexOf('.');
        if (i >= 0) extension = filePath.substring(i+1);
        return extension;
    }

    /**
     * Checks if the given file exists as a full path, If it doesn't, checks if joined with baseFolder it exists.
     * Logs warning if not found.
     * Returns the full path of the file.
     * @param baseFolder
     * @param fileName
     * @return full path of the given file, method only returns a file that exists, unless none is found
     */
    public static String getFullFilePath(String baseFolder, String fileName) {
        String fullFilePath = fileName;
        File file = new File(fullFilePath);
        // The name is kept as given when it exists there, even if relative; otherwise it is joined
        // under baseFolder.
        if (!file.exists()) {
            fullFilePath = Paths.get(baseFolder, fileName).toString();
        }
        file = new File(fullFilePath);
        // Only logs a warning, visible at Debug, Info or Warn level, and returns the joined path
        // either way.
        if (!file.exists()){
            Logger.getLogger().LogWarn(ExceptionsHelper.getFileNotFoundMsg(fullFilePath));
        }
        //file may not exist in the case that it'll be created in the future
        return fullFilePath;
    }

    public static void checkDirectoryExists(String dirPath) {
        File dir = new File(dirPath);
        // Unlike getFullFilePath, these checks fail with a RuntimeException instead of warning.
        if (!dir.exists()){
            throw new RuntimeException(ExceptionsHelper.getDirectoryNotFoundMsg(dirPath));
        }
    }

    public static void checkFileExists(String filePath) {
        File file = new File(filePath);
        // File.exists is also true for a directory, so a folder path passes this check.
        if (!file.exists()){
            throw new RuntimeException(ExceptionsHelper.getFileNotFoundMsg(filePath));
        }
    }

    //Force-kills the process tree of the given executable name
    public static void killProcessByName(String exeName) {
        try{
            if(isNullOrEmpty(exeName)) return;
            Process process;
            // Appends .exe to the name, so callers pass e.g. chrome; any exception, such as
            // taskkill not being found, is swallowed by the catch below.
            process = Runtime.getRuntime().exec(String.format("taskkill /F /IM %s.exe /T", exeName));
            // Waits for taskkill to finish before returning; its exit code is not read.
            process.waitFor();
            process.destroy();
        } catch (Exception ignore) { }
    }
}
