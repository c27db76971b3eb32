/*
 * Records a suite's outcome for XML binding, with timing, retry settings, error text, setup and
 * teardown names, and the results of its tests. A skipped result can be built straight from a
 * Suite definition, which expands each test into one entry per iteration. updateResult then sets
 * the suite result from the test results it holds.
 */
package DTO.Results;

import DTO.Suite;
import DTO.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SuiteResult")
public class SuiteResult
{
    public String Name;
    public ResultType Result;

    public Date Start;
    public Date End;

    public int RetriesMade;
    public int RetriesOnError;
    public boolean ContinueOnError;

    public String ErrorMsg;
    public String ErrorStack;

    @XmlElementWrapper(name = "TestResults")
    @XmlElement(name = "TestResult")
    public List<TestResult> Tests;

    public String TeardownObjectName;
    public String SetupObjectName;

    /**
     * A new result starts as WARNING, the same value updateResult gives for an empty test list.
     */
    public SuiteResult()
    {
        Result = ResultType.WARNING;
        RetriesMade = 0;
        RetriesOnError = 0;
        ContinueOnError = true;
        ErrorMsg = "";
        ErrorStack = "";
        Tests = new ArrayList<>();
    }

    public static SuiteResult skippedSuiteResult(Suite suite)
    {
        SuiteResult suiteResult = new SuiteResult();
        suiteResult.Name = suite.Name;
        suiteResult.Result = ResultType.SKIPPED;

        suiteResult.ContinueOnError = suite.ContinueOnError;
        suiteResult.RetriesMade = 0;
        suiteResult.SetupObjectName = suite.SetUpObjectName;
        suiteResult.TeardownObjectName = suite.TearDownObjectName;
        suiteResult.RetriesOnError = suite.RetriesOnError;

        List<TestResult> tests = new ArrayList<>();

        //populate the suite's tests, with all their iterations
        if (suite.Tests != null) {
            for (Test test : suite.Tests) {
                // Adds one skipped entry per iteration: a test with Iterations 3 adds three
                // entries, and one with Iterations 0 or below adds none.
                for (int iterator = 1; iterator <= test.Iterations; iterator++) {
                    TestResult skippedTest = TestResult.skippedTestResult(test);
                    tests.add(skippedTest);
                }
            }
        }
        suiteResult.Tests = tests;
        return suiteResult;
    }

    /**
     * Picks the worst test outcome in the order EXCEPTION, ERROR, WARNING, OK, and a null or empty
     * list gives WARNING. For example, tests OK, WARNING and ERROR give ERROR. A SKIPPED test
     * matches none of the checks, so a suite whose tests are all OK or SKIPPED ends as OK.
     */
    public void updateResult() {
        if (Tests == null || Tests.size() == 0) {
            Result = ResultType.WARNING;
            return;
        }

        if (Tests.stream().anyMatch(x -> x.Result == ResultType.EXCEPTION)) {
                Result = ResultType.EXCEPTION;
                return;
        }

        if (Tests.stream().anyMatch(x -> x.Result == ResultType.ERROR))
        {
            Result = ResultType.ERROR;
            return;
        }

        if (Tests.stream().anyMatch(x -> x.Result == ResultType.WARNING))
        {
            Result = ResultType.WARNING;
            return;
        }

         Result = ResultType.OK;
    }
}
