/*
 * A single lazily created logger writes messages to standard output, filtered by one shared level
 * that starts at Info. Each level has a rank from 1 to 5, and info, warning and error messages
 * print when the current rank is at or below their own, so Off hides them; debug lines, stamped to
 * the millisecond, print only at Debug.
 */
package Abstracta.GXtest.Webdriver;

public class Logger {
    private static Logger Instance;

    protected enum LogLevel {
        Debug(1), Info(2), Warn(3), Error(4), Off(5);
        private final int value;
        LogLevel(final int newValue) {
            value = newValue;
        }
        public int getValue() { return value; }
    }

    private LogLevel logLevel = LogLevel.Info;
    private Logger() { }

    public static Logger getLogger() {
        // Every caller gets this same instance, so setLogLevel changes logging everywhere.
        if (Instance == null) Instance = new Logger();
        return Instance;
    }

    public void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }
    public void LogDebug(String message) {
        if (logLevel == LogLevel.Debug){
            System.out.printf("%s DEBUG: %s%n", Utils.getTimeOnlyMillisecondsStr(), message);
        }
    }
    public void LogInfo(String message) {
        if (logLevel.value <= LogLevel.Info.value){
            System.out.printf("Info: %s%n", message);
        }
    }
    protected void LogWarn(String message) {
        if (logLevel.value <= LogLevel.Warn.value){
            System.out.printf("Warning: %s%n", message);
        }
    }
    public void LogError(String message) {
        if (logLevel.value <= LogLevel.Error.value){
            System.out.printf("Error: %s%n", message);
        }
    }
    protected void LogCommand(String message) {
        // Commands print at every level except Off.
        if (logLevel != LogLevel.Off){
            System.out.printf("Command %s%n", message);
        }
    }
}
