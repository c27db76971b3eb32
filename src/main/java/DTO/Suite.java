/*
 * Defines a suite to run: its name, error handling, retry count, setup and teardown object names
 * and tests, with Tests starting null.
 */
package DTO;

public class Suite {
    public String Name;
    public boolean ContinueOnError;
    public int RetriesOnError;
    public String SetUpObjectName;
    public String TearDownObjectName;
    public java.util.List<Test> Tests;

    public Suite() {
        ContinueOnError = true;
        RetriesOnError = 0;
    }
}
