/*
 * Defines one test: its name, type, error handling, retry count, a mock file path and how many
 * times it runs, defaulting to one iteration.
 */
package DTO;

public class Test {
    public String Name;
    public boolean ContinueOnError;
    public int Iterations;
    public int RetriesOnError;

    public TestType TestType;

    public String MockFile;

    public Test() {
        ContinueOnError = true;
        Iterations = 1;
        RetriesOnError = 0;
        MockFile = "";
    }
}
