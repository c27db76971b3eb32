/*
 * Runs Execution end to end against the gxdemo classes and the files that a local WebServer serves
 * from stubs/web. The data comes either from stubs/execution.json or is built in code, and both
 * results files go to a per-test temporary folder. The tests check suite and test outcomes,
 * retries and error messages, and the XML written. The last test starts GXtestRunner in a child
 * JVM to see its exit code.
 */
import DTO.ExecutionData;
import DTO.Results.ExecutionResult;
import DTO.Results.ResultType;
import DTO.Results.SuiteResult;
import DTO.Results.TestResult;
import DTO.Suite;
import DTO.Test;
import DTO.TestType;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ExecutionTest {
    /**
     * Shared by all tests and started once on port 8090, the port that the REST base URL and the
     * web tests address.
     */
    static HttpServer server;

    @TempDir
    Path folder;

    @BeforeAll
    static void startApplicationServer() throws Exception {
        server = gxdemo.WebServer.start(8090, "stubs/web");
    }

    @AfterAll
    static void stopApplicationServer() {
        server.stop(0);
    }

    /**
     * Gson sets the ExecutionData fields whose names match the JSON keys.
     */
    static ExecutionData executionFile(String path) throws Exception {
        return new Gson().fromJson(new String(Files.readAllBytes(Paths.get(path))), ExecutionData.class);
    }

    /**
     * Both results paths are overwritten on the data passed in, so every run writes inside the
     * temporary folder.
     */
    ExecutionResult execute(ExecutionData data) {
        data.TargetResultsFile = folder.resolve("results.xml").toString();
        data.InternalResultsFile = folder.resolve("internal.xml").toString();
        return new Execution(data).Execute();
    }

    static Test test(String name, TestType type) {
        Test test = new Test();
        test.Name = name;
        test.TestType = type;
        return test;
    }

    /**
     * "Name:Result" strings let one assertEquals check order and outcome together.
     */
    static List<String> results(List<TestResult> tests) {
        return tests.stream().map(t -> t.Name + ":" + t.Result).collect(Collectors.toList());
    }

    @org.junit.jupiter.api.Test
    void runsTheExecutionFileSuitesFirstThenTheLooseTests() throws Exception {
        ExecutionResult result = execute(executionFile("stubs/execution.json"));

        List<SuiteResult> suites = result.SuiteResults;
        assertEquals(List.of("Discounts:OK", "Web:OK", "Wrong discounts:ERROR", "Skipped after the failed suite:SKIPPED"),
                suites.stream().map(s -> s.Name + ":" + s.Result).collect(Collectors.toList()));
        // the set-up configures the rate the tests need; iterations; a failed test retried and then passing
        assertEquals(List.of("TestDiscount:OK", "TestDiscount:OK", "TestFlaky:OK"), results(suites.get(0).Tests));
        // testflaky fails on its first call (calls is 1, odd) and passes on the second, so exactly
        // one retry is made.
        assertEquals(1, suites.get(0).Tests.get(2).RetriesMade);
        // the web test of the stand-in application, in Chromium
        assertEquals(List.of("TestWebCustomer:OK"), results(suites.get(1).Tests));
        assertEquals("Chrome", suites.get(1).Tests.get(0).Browser);
        // a failed test that does not continue on error skips the rest of its suite; the suite is retried
        assertEquals(List.of("TestDiscountWrong:ERROR", "TestNoDiscount:SKIPPED"), results(suites.get(2).Tests));
        assertEquals(1, suites.get(2).RetriesMade);
        // testdiscountwrong expects 30.0, which String.valueOf turns into "30.0". pdiscount gives
        // 200*10/100 = 20.0, so the step is ERROR.
        assertEquals("30.0", suites.get(2).Tests.get(0).Steps.get(0).Expected);
        assertEquals(List.of("TestNoDiscount:SKIPPED", "TestNoDiscount:SKIPPED"), results(suites.get(3).Tests));
        // the tear-down removed the rate; the REST test read the served customer; a throwing test
        assertEquals(List.of("TestCustomerRest:OK", "TestNoDiscount:OK", "TestThrows:EXCEPTION"), results(result.TestResults));
        // customer.json is read from the local server, and its name field becomes the obtained
        // value.
        assertEquals("John Doe", result.TestResults.get(0).Steps.get(0).Obtained);
        // The exception message thrown by testthrows becomes the test's ErrorMsg.
        assertEquals("Customer 42 does not exist", result.TestResults.get(2).ErrorMsg);
        assertNotNull(result.End);

        // Reads back the XML that Execution wrote, to check the file matches the returned result.
        ExecutionResult written = Utils.deserializeFromXMLFile(folder.resolve("results.xml").toString(), ExecutionResult.class);
        assertEquals(3, written.TestResults.size());
        assertEquals(ResultType.SKIPPED, written.SuiteResults.get(3).Result);
    }

    @org.junit.jupiter.api.Test
    void countsEveryRetryAndGivesWarningToATestWithoutSteps() {
        ExecutionData data = new ExecutionData();
        data.KBNamespace = "gxdemo";
        Suite suite = new Suite();
        suite.Name = "Retried";
        // 200*rate/100 is 0.0 or 20.0 for the rates 0 and 10 the gxdemo procedures set, never
        // 30.0. So all three runs fail and RetriesMade reaches 2.
        Test failing = test("TestDiscountWrong", TestType.Unit);
        failing.RetriesOnError = 2;
        // setupdiscount only sets the rate and reports no assertion step, so its test ends as
        // WARNING.
        suite.Tests = List.of(failing, test("SetUpDiscount", TestType.Unit));
        data.Suites.add(suite);

        ExecutionResult result = execute(data);

        assertEquals(List.of("TestDiscountWrong:ERROR", "SetUpDiscount:WARNING"), results(result.SuiteResults.get(0).Tests));
        assertEquals(2, result.SuiteResults.get(0).Tests.get(0).RetriesMade);
    }

    @org.junit.jupiter.api.Test
    void failsTheSuiteOfATestTypeTheRunnerDoesNotRun() {
        ExecutionData data = new ExecutionData();
        data.KBNamespace = "gxdemo";
        // One suite per unsupported type. Each gets EXCEPTION, with a message naming the test and
        // its type.
        for (TestType type : new TestType[]{TestType.SD, TestType.None}) {
            Suite suite = new Suite();
            suite.Name = type.toString();
            suite.Tests = List.of(test("TestNoDiscount", type));
            data.Suites.add(suite);
        }

        ExecutionResult result = execute(data);

        assertEquals(ResultType.EXCEPTION, result.SuiteResults.get(0).Result);
        assertEquals("Invalid test TestNoDiscount of type SD", result.SuiteResults.get(0).ErrorMsg);
        assertEquals("Invalid test TestNoDiscount of type None", result.SuiteResults.get(1).ErrorMsg);
    }

    @org.junit.jupiter.api.Test
    void failsTheSuiteWithTheCauseWhenTheStepsFileCannotBeWritten() {
        ExecutionData data = new ExecutionData();
        data.KBNamespace = "gxdemo";
        for (Test test : new Test[]{test("TestDiscount", TestType.Unit), test("TestCustomerRest", TestType.Rest)}) {
            Suite suite = new Suite();
            suite.Name = test.Name;
            suite.Tests = List.of(test);
            data.Suites.add(suite);
        }
        // Needed so the Rest test can build its request.
        data.RestSettings.BaseURL = "http://127.0.0.1:8090/rest/";
        data.TargetResultsFile = folder.resolve("results.xml").toString();
        // The missing subfolder is never created, so writing the steps file fails.
        data.InternalResultsFile = folder.resolve("missing/internal.xml").toString();

        // Execution is called directly, because execute() would replace the InternalResultsFile
        // path set above.
        ExecutionResult result = new Execution(data).Execute();

        for (SuiteResult suite : result.SuiteResults) {
            assertEquals(ResultType.EXCEPTION, suite.Result);
            assertTrue(suite.ErrorMsg.contains("internal.xml"), suite.ErrorMsg);
        }
    }

    @org.junit.jupiter.api.Test
    void givesAFailingWebTestItsErrorStepAndAnUnknownBrowserItsException() throws Exception {
        // Keeps the file's settings but runs only one loose web test.
        ExecutionData data = executionFile("stubs/execution.json");
        data.Suites.clear();
        data.Tests = List.of(test("TestWebFails", TestType.Web));

        TestResult failed = execute(data).TestResults.get(0);

        assertEquals(ResultType.EXCEPTION, failed.Result);
        // The test ends as EXCEPTION naming the failed command. Its step at index 1, after Go,
        // holds the ERROR detail.
        assertEquals("Command ClickById(BTNSAVE) failed", failed.ErrorMsg);
        assertEquals(ResultType.ERROR, failed.Steps.get(1).Result);
        assertTrue(failed.Steps.get(1).Info.contains("Element with Id='BTNSAVE' not found"), failed.Steps.get(1).Info);

        // An unknown browser also gives EXCEPTION, and the result still carries the test name.
        data.WebSettings.Browser = "netscape";
        TestResult refused = execute(data).TestResults.get(0);

        assertEquals(ResultType.EXCEPTION, refused.Result);
        assertEquals("Unknown browser netscape", refused.ErrorMsg);
        assertEquals("TestWebFails", refused.Name);
    }

    @org.junit.jupiter.api.Test
    void refusesAnExecutionFileWithNothingToRun() throws Exception {
        Path empty = folder.resolve("empty.json");
        Files.write(empty, "{\"KBNamespace\": \"gxdemo\"}".getBytes());
        // The same java binary and class path run GXtestRunner as its own process, so its exit
        // code and output can be checked. Merging stderr into stdout lets one read capture the
        // error text.
        Process runner = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "GXtestRunner", empty.toString())
                .redirectErrorStream(true).start();

        // Reading the output to its end before waitFor keeps the child from blocking on a full
        // pipe.
        String output = new String(runner.getInputStream().readAllBytes());

        // A file with a KBNamespace but no suites or tests makes the runner exit with 1.
        assertEquals(1, runner.waitFor());
        assertTrue(output.contains("error: nothing to run"), output);
    }
}
