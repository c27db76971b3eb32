/*
 * Records one test's outcome for XML binding: name, type, timing, retries, error text, elapsed
 * time, browser details and the steps taken. A skipped result can be built from a Test definition,
 * and updateResult sets the test result from its steps.
 */
package DTO.Results;

import DTO.Test;
import DTO.TestType;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TestResult")
public class TestResult
{
    public String Name;
    public TestType TestType;
    public ResultType Result;
    public Date Start;
    public Date End;
    public int RetriesMade;
    public int RetriesOnError;
    public boolean ContinueOnError;
    public String ErrorMsg;
    public String ErrorStack;
    public long ElapsedTime;

    public String Browser;
    public String BrowserVersion;

    @XmlElementWrapper(name = "Steps")
    @XmlElement(name = "Step")
    public List<Step> Steps;

    /**
     * Steps stays null here, unlike the suite's list, so code that adds steps must create the list
     * first.
     */
    public TestResult()
    {
        Name = "";
        Result = ResultType.WARNING;
        RetriesMade = 0;
        RetriesOnError = 0;
        ContinueOnError = true;
        ErrorMsg = "";
        ErrorStack = "";
        ElapsedTime = 0;
        Browser = "";
        BrowserVersion = "";
    }

    /**
     * Copies only the name, continue-on-error flag, retry count and type; times, RetriesMade and
     * Steps keep their defaults.
     */
    public static TestResult skippedTestResult( Test test)
    {
        TestResult testResult = new TestResult();
        testResult.Name = test.Name;
        testResult.ContinueOnError = test.ContinueOnError;
        testResult.Result = ResultType.SKIPPED;
        testResult.RetriesOnError = test.RetriesOnError;

        testResult.TestType = test.TestType;
        return testResult;
    }

    /**
     * Uses the same order as the suite over steps: a null or empty list gives WARNING, and steps
     * OK, SKIPPED and WARNING give WARNING.
     */
    public void updateResult() {
        if (Steps == null || Steps.size() == 0) {
            Result = ResultType.WARNING;
            return;

        }
        if (Steps.stream().anyMatch(x -> x.Result == ResultType.EXCEPTION)) {
            Result = ResultType.EXCEPTION;
            return;
        }
        if (Steps.stream().anyMatch(x -> x.Result == ResultType.ERROR)) {
            Result = ResultType.ERROR;
            return;
        }
        if (Steps.stream().anyMatch(x -> x.Result == ResultType.WARNING)) {
            Result = ResultType.WARNING;
            return;
        }
        Result = ResultType.OK;
    }
}
