/*
 * Runs a batch of test procedures described by an ExecutionData object and collects their outcomes
 * into an ExecutionResult. Execute walks the suites in order and then the standalone tests, and
 * RunSuite and RunTest send each test to a unit, REST or Web runner according to its TestType.
 * Each runner calls a procedure by name through DynamicExecute and then reads that test's result
 * back from InternalResultsFile, so that file is shared state that is rewritten for every test.
 * The aggregate result is written to TargetResultsFile after every suite and every standalone
 * test, so partial progress is on disk while the run goes on. The constructor must finish before
 * Execute is called, since it initializes the application from the knowledge base configuration
 * class.
 */
import DTO.ExecutionData;
import DTO.Results.ExecutionResult;
import DTO.Results.ResultType;
import DTO.Results.SuiteResult;
import DTO.Results.TestResult;
import DTO.Suite;
import DTO.Test;
import DTO.TestType;

import com.genexus.Application;
import com.genexus.ModelContext;
import com.genexus.db.DynamicExecute;

import gxtest.gxtest.SdtRestSettings;
import gxtest.gxtest.SdtWebdriver;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import us.abstracta.gxtest.mock.MockStore;

public class Execution {

    /**
     * Run configuration given to the constructor; every runner reads its file paths, namespace and
     * Web and REST settings from here.
     */
    private ExecutionData executionData;

    /**
     * Initializes the application from a configuration class whose name depends on KBNamespace,
     * then keeps the data; a missing class becomes an unchecked exception, so no Execution is
     * returned without an initialized application.
     */
    public Execution(ExecutionData executionData) {
        //inicializa la aplicacion con la configuracion del namespace de la KB
        try {
            // Concatenating a null namespace gives "null.GXcfg" without failing, and the check
            // below replaces it; for example a namespace kb1 yields kb1.GXcfg, while null or an
            // empty namespace yields GXcfg in the default package.
            String cfgClassName = executionData.KBNamespace + ".GXcfg";
            if (executionData.KBNamespace == null || executionData.KBNamespace.equals(""))
                cfgClassName = "GXcfg";
            Application.init(Class.forName(cfgClassName));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // The missing class name from the exception message goes into the text, and the
            // original exception is kept as the cause.
            throw new RuntimeException(String.format("Configuration class %s not found", e.getMessage()), e);
        }
        this.executionData = executionData;
    }


    /**
     * Runs the suites and then the standalone tests, and returns the aggregate result; an
     * exception that escapes a suite or test is printed and the partial result is still returned,
     * with End left unassigned.
     */
    protected ExecutionResult Execute() {
        ExecutionResult executionResult = new ExecutionResult();
        executionResult.Name = "Java tests execution";

        try {

            executionResult.WebSettings = executionData.WebSettings;
            executionResult.RestSettings = executionData.RestSettings;

            executionResult.Start = new Date(System.currentTimeMillis());
            // Writing the result before anything runs means the target file already exists, with
            // its start time, even if the process stops during the first suite.
            Utils.serializeToXMLFile(executionResult, executionData.TargetResultsFile);

            //ejecuta las suites
            boolean isOnSuiteSkipMode = false;
            // Once a suite ends in ERROR or EXCEPTION after its retries and does not allow
            // continuing, isOnSuiteSkipMode stays true and every later suite is recorded as
            // skipped without running.
            for (Suite suite : executionData.Suites) {
                //si estoy en un escenario donde debo skipear las siguientes suites...
                if (isOnSuiteSkipMode) {
                    // Skipped suites are still added and serialized so the report lists every
                    // suite; the loop below prints the tests held by the skipped result.
                    SuiteResult skippedSuiteResult = SuiteResult.skippedSuiteResult(suite);
                    executionResult.SuiteResults.add(skippedSuiteResult);
                    Utils.serializeToXMLFile(executionResult, executionData.TargetResultsFile);
                    System.out.printf("=> Suite %s skipped%n", suite.Name);
                    System.out.println("---------------------------------------");
                    for (TestResult testResult : skippedSuiteResult.Tests) {
                        System.out.printf("-> Test %s skipped%n", testResult.Name);
                        System.out.println("---------------------------------------");
                    }
                    System.out.println("---------------------------------------");
                    continue;
                }
                SuiteResult suiteResult = RunSuite(suite);
                //lanza los reintentos luego del fallo
                int suiteRetries = 0;
                // A suite is rerun whole while it ends in ERROR or EXCEPTION and retries remain;
                // with RetriesOnError 2 and results ERROR, ERROR, OK, the suite runs three times
                // and RetriesMade becomes 2. A RetriesOnError of zero or less means no rerun.
                while (suiteRetries < suite.RetriesOnError &&
                        (suiteResult.Result == ResultType.ERROR || suiteResult.Result == ResultType.EXCEPTION)) {
                    suiteRetries++;
                    System.out.printf("Retrying suite %s. Attempt %d of %d%n", suite.Name, suiteRetries,
                            suite.RetriesOnError);
                    suiteResult = RunSuite(suite);
                }
                // Only the last attempt's result is kept; the results of earlier attempts are
                // discarded.
                suiteResult.RetriesMade = suiteRetries;

                executionResult.SuiteResults.add(suiteResult);
                Utils.serializeToXMLFile(executionResult, executionData.TargetResultsFile);
                // The skip decision uses the final result after retries, and ContinueOnError is
                // the value RunSuite copied from the suite.
                if (!suiteResult.ContinueOnError &&
                        (suiteResult.Result == ResultType.ERROR || suiteResult.Result == ResultType.EXCEPTION))
                    isOnSuiteSkipMode = true;
            }

            //ejecuta los tests "sueltos"
            for (Test test : executionData.Tests) {
                // Standalone tests run even when suite skip mode is on, and they get no retries or
                // iterations here. An exception from RunTest, such as an unknown TestType, ends
                // this loop through the outer catch.
                executionResult.TestResults.add(RunTest(test));
                Utils.serializeToXMLFile(executionResult, executionData.TargetResultsFile);
            }
            // End is set only when every suite and test finished without an escaping exception.
            executionResult.End = new Date(System.currentTimeMillis());
        } catch (Exception e) {
            System.out.printf("Error executing tests: %s%n", e.getMessage());
            e.printStackTrace();
        }
        return executionResult;
    }

    /**
     * Runs setup, then each test's iterations with retries, then teardown, and returns one
     * SuiteResult whose Tests list has one entry per iteration. An exception from setup, a test
     * dispatch or teardown stops the suite, marks it EXCEPTION and leaves the remaining tests and
     * the teardown unrun.
     */
    private SuiteResult RunSuite(Suite suite) {
        SuiteResult suiteResult = new SuiteResult();
        suiteResult.Name = suite.Name;
        suiteResult.ContinueOnError = suite.ContinueOnError;
        suiteResult.RetriesOnError = suite.RetriesOnError;
        suiteResult.SetupObjectName = suite.SetUpObjectName;
        suiteResult.TeardownObjectName = suite.TearDownObjectName;

        suiteResult.Start = new Date(System.currentTimeMillis());
        try {
            System.out.printf("STARTING Suite %s...%n", suite.Name);
            System.out.println("-----------------------------------");
            System.out.println("-----------------------------------");

            //ejecuta el set up si tiene
            if (suite.SetUpObjectName != null && !suite.SetUpObjectName.equals("")) {
                System.out.printf("STARTING set up object %s for suite %s...%n", suite.SetUpObjectName, suite.Name);
                // A failed setup shows up only as an exception, which goes to the catch below.
                RunProcedure(suite.SetUpObjectName);
                System.out.println("ENDED set up: OK");

            }

            // Becomes true after the first failing test that does not allow continuing, and then
            // stays true for the rest of the suite.
            boolean skipping = false;
            //ejecuta los tests (incluyendo sus iterations)
            for (Test test : suite.Tests) {
                boolean testIterationsResult = true;
                // Each iteration adds one TestResult, and an Iterations value of zero or less adds
                // none for that test. Example: with Iterations 3 and ContinueOnError false, if
                // iteration 1 ends in ERROR, the failed result is added and then two skipped
                // results, and every iteration of each later test is also added as skipped.
                for (int currentTestIterator = 1; currentTestIterator <= test.Iterations; currentTestIterator++) {
                    //estoy saltando el test?
                    if (skipping) {
                        TestResult skippedTestResult = TestResult.skippedTestResult(test);
                        suiteResult.Tests.add(skippedTestResult);
                        continue;
                    }

                    TestResult testResult = RunTest(test);

                    //reintentos
                    int retries = 0;
                    // Unlike suite retries, RetriesMade is set on each new result, so the kept
                    // result carries the number of retries spent to reach it; a result that passes
                    // on the first run keeps whatever RetriesMade the runner returned.
                    while (retries < test.RetriesOnError &&
                            (testResult.Result == ResultType.ERROR || testResult.Result == ResultType.EXCEPTION)) {
                        System.out.printf("Retrying test %s. Attempt %d of %d%n", test.Name, retries + 1, test.RetriesOnError);
                        testResult = RunTest(test);
                        testResult.RetriesMade = ++retries;
                    }

                    // WARNING counts as passing here; the flag is cumulative across a test's
                    // iterations, so one failed iteration keeps it false.
                    testIterationsResult &= testResult.Result == ResultType.OK || testResult.Result == ResultType.WARNING;
                    if (!test.ContinueOnError && !testIterationsResult) {
                        skipping = true;
                    }

                    // The failing result itself is still recorded, and skipping takes effect from
                    // the next iteration.
                    suiteResult.Tests.add(testResult);
                }
            }

            //ejecuta el tear down si tiene
            if (suite.TearDownObjectName != null && !suite.TearDownObjectName.equals("")) {
                System.out.printf("STARTING tear down object %s for suite %s...%n", suite.TearDownObjectName, suite.Name);
                RunProcedure(suite.TearDownObjectName);
                System.out.println("ENDED tear down: OK");
            }
            // Reached only when setup, tests and teardown all finished without an exception; on
            // the catch path Result is set to EXCEPTION directly instead.
            suiteResult.updateResult();

        } catch (Exception e) {
            System.out.printf("error: executing test suite %s. %s%n", suite.Name, e.getMessage());
            e.printStackTrace();
            suiteResult.Result = ResultType.EXCEPTION;
            suiteResult.ErrorMsg = e.getMessage();
            suiteResult.ErrorStack = Arrays.toString(e.getStackTrace());
            return suiteResult;
        } finally {
            // The finally block also runs for the return inside the catch, so End is stamped on
            // the returned object on both paths.
            System.out.printf("ENDED suite %s. Result: %s%n", suite.Name, suiteResult.Result);
            suiteResult.End = new Date(System.currentTimeMillis());
        }

        return suiteResult;
    }


    /**
     * Chooses the runner by the test's TestType; a type other than Unit, Rest or Web throws, and a
     * null TestType makes the switch itself throw a NullPointerException.
     */
    private TestResult RunTest(Test test) {
        switch (test.TestType) {
            case Unit:
                return RunUnitTest(test.Name, test.MockFile);
            case Rest:
                return RunRestTest(test.Name);
            case Web:
                return RunWebTest(test.Name);
            default:
                throw new RuntimeException(String.format("Invalid test %s of type %s", test.Name, test.TestType));
        }

    }

    /**
     * Runs a REST test procedure, passing it the host, port, path and scheme taken from
     * RestSettings.BaseURL, then reads the test's outcome back from InternalResultsFile.
     */
    private TestResult RunRestTest(String name) {
        TestResult result = new TestResult();
        result.TestType = TestType.Rest;
        Date start = null;
        Date end = null;


        String baseURL = executionData.RestSettings.BaseURL;

        try {
            start = new Date(System.currentTimeMillis());
            // The fresh result, already marked as Rest, is saved with the internal results file
            // before the procedure runs; the result returned later is whatever the procedure
            // leaves in that file.
            Utils.saveSession("gxtest4", Utils.toXml(result), executionData.InternalResultsFile);

            System.out.printf("STARTING REST test %s with base url %s ...%n", name, baseURL);

            URL parsedURL = new URL(baseURL);
            SdtRestSettings restSettings = new SdtRestSettings();
            restSettings.setgxTv_SdtRestSettings_Baseurl(parsedURL.getPath());
            restSettings.setgxTv_SdtRestSettings_Host(parsedURL.getHost());
            restSettings.setgxTv_SdtRestSettings_Port((short) parsedURL.getPort());
            restSettings.setgxTv_SdtRestSettings_Secure(parsedURL.getProtocol().equalsIgnoreCase("https"));

            // The procedure name is lowercased before the dynamic call, and the settings object is
            // its only argument.
            DynamicExecute.dynamicExecute(new ModelContext(GXtestRunner.class), -2, getClass(), executionData.KBNamespace, name.toLowerCase(), new Object[]{restSettings});
            end = new Date(System.currentTimeMillis());

            // The object built at the top is replaced here, so from this point every field comes
            // from the file.
            result = Utils.deserializeFromXMLFile(executionData.InternalResultsFile, TestResult.class);
            result.updateResult();
        } catch (Exception e) {
            end = new Date(System.currentTimeMillis());
            System.out.printf("error: executing REST test %s. %s%n", name, e.getMessage());
            e.printStackTrace();
            // Even on failure the results file is read back, so whatever was written to it before
            // the exception is kept, and only Result and the error fields are overwritten.
            result = Utils.deserializeFromXMLFile(executionData.InternalResultsFile, TestResult.class);
            result.Result = ResultType.EXCEPTION;
            result.ErrorMsg = e.getMessage();
            result.ErrorStack = Arrays.toString(e.getStackTrace());
            return result;

        } //en el finally completa los datos agregados
        finally {
            // These fields are set in finally so both the normal path and the return from the
            // catch carry them; start is assigned first in the try and end is assigned on both
            // paths.
            result.Name = name;
            result.Start = start;
            result.End = end;
            // ElapsedTime is in milliseconds; for example it is 1000 when End is one second after
            // Start.
            result.ElapsedTime = end.getTime() - start.getTime();
            System.out.printf("ENDED REST test %s. Result: %s. Elapsed: %s ms%n", name, result.Result, result.ElapsedTime);
            System.out.println("--------------------");
        }

        return result;
    }

    /**
     * Runs a unit test procedure with no arguments. When the mock recording flag file exists or a
     * mock file name is given, MockStore gets the test name and mock file before the run, and in
     * finally it is told that the test ended under the same condition.
     */
    private TestResult RunUnitTest(String name, String mockFile) {
        TestResult result = new TestResult();
        result.TestType = TestType.Unit;
        Date start = null;
        Date end = null;

        try {
            start = new Date(System.currentTimeMillis());
            // The result saved here is an empty Unit result; the outcome returned comes from
            // reading the same file after the call.
            Utils.saveSession("gxtest4", Utils.toXml(result), executionData.InternalResultsFile);

            //si esta la flag de grabacion activada o me pide ejecutar un mock...
            if (new File(us.abstracta.gxtest.mock.Utils.MockRecFlagFile).exists() || (mockFile != null && !mockFile.equals("")))
                MockStore.getStore().setContext(name, mockFile);

            System.out.printf("STARTING unit test %s...%n", name);
            DynamicExecute.dynamicExecute(new ModelContext(GXtestRunner.class), -2, getClass(), executionData.KBNamespace, name.toLowerCase(), new Object[]{});
            end = new Date(System.currentTimeMillis());

            result = Utils.deserializeFromXMLFile(executionData.InternalResultsFile, TestResult.class);
            result.updateResult();
        } catch (Exception e) {
            end = new Date(System.currentTimeMillis());
            System.out.printf("error: executing unit test %s. %s%n", name, e.getMessage());
            e.printStackTrace();
            result = Utils.deserializeFromXMLFile(executionData.InternalResultsFile, TestResult.class);
            result.Result = ResultType.EXCEPTION;
            result.ErrorMsg = e.getMessage();
            result.ErrorStack = Arrays.toString(e.getStackTrace());
            return result;

        }
        //completa los datos agregados
        finally {
            result.Name = name;
            result.Start = start;
            result.End = end;
            result.ElapsedTime = end.getTime() - start.getTime();
            System.out.printf("ENDED unit test %s. Result: %s. Elapsed: %s ms%n", name, result.Result, result.ElapsedTime);
            System.out.println("--------------------");
            // The condition is checked again here rather than remembered from the start, so it
            // depends on the flag file still being present.
            if (new File(us.abstracta.gxtest.mock.Utils.MockRecFlagFile).exists() || (mockFile != null && !mockFile.equals("")))
                MockStore.getStore().testExecutionEnded();
        }

        return result;
    }


    /**
     * Runs a Web UI test, hands the procedure a webdriver configured from WebSettings, and ends
     * that driver in finally on every path.
     */
    private TestResult RunWebTest(String name) {
        TestResult result = new TestResult();
        result.TestType = TestType.Web;
        // Browser is set before the result is saved, so it is part of the data passed to
        // Utils.saveSession.
        result.Browser = executionData.WebSettings.Browser;
        Date start = null;
        Date end = null;

        SdtWebdriver webdriver = new SdtWebdriver();

        try {
            start = new Date(System.currentTimeMillis());
            Utils.saveSession("gxtest4", Utils.toXml(result), executionData.InternalResultsFile);

            //pongo todos los parametros en este lado
            webdriver.setloglevel(executionData.WebSettings.LogLevel);
            // The driver is pointed at the same InternalResultsFile that is read back after the
            // call.
            webdriver.setxmlreporterfilepath(executionData.InternalResultsFile);
            // DriversFolder is passed as a capability under the key Utils.DRIVERS_FOLDER_KEY.
            webdriver.addcapability(Utils.DRIVERS_FOLDER_KEY, executionData.DriversFolder);
            webdriver.setbaseurl(executionData.WebSettings.BaseURL);
            webdriver.setfileuploadbasepath(executionData.WebSettings.FileUploadBasePath);
            webdriver.setverifystopsexecution(executionData.WebSettings.VerifyStopsExecution);
            webdriver.setarguments(executionData.WebSettings.Arguments);
            webdriver.setscreenshotmode(executionData.WebSettings.ScreenshotMode);
            webdriver.sethtmlmode(executionData.WebSettings.HtmlMode);
            webdriver.setbrowser(executionData.WebSettings.Browser);
            webdriver.setfullpagescreenshot(executionData.WebSettings.FullPageScreenshot);

            System.out.printf("STARTING Web UI test %s...%n", name);
            ModelContext context = new ModelContext(GXtestRunner.class);

            DynamicExecute.dynamicExecute(context, -2, getClass(), executionData.KBNamespace, name.toLowerCase(), new Object[]{webdriver});

            end = new Date(System.currentTimeMillis());
            result = Utils.deserializeFromXMLFile(executionData.InternalResultsFile, TestResult.class);
            result.updateResult();
        } catch (Exception e) {
            end = new Date(System.currentTimeMillis());
            System.out.printf("error: executing Web UI test %s. %s%n", name, e.getMessage());
            result = Utils.deserializeFromXMLFile(executionData.InternalResultsFile, TestResult.class);
            result.Result = ResultType.EXCEPTION;
            result.ErrorMsg = e.getMessage();
            result.ErrorStack = Arrays.toString(e.getStackTrace());
            return result;

        }
        //completa los datos agregados
        finally {
            result.Name = name;
            // TestType is set again because the result read from the file replaced the object
            // built at the top.
            result.TestType = TestType.Web;
            result.Start = start;
            result.End = end;
            // ElapsedTime is computed before the driver is ended, so the time spent shutting the
            // driver down is not counted.
            result.ElapsedTime = end.getTime() - start.getTime();

            //mata el driver
            webdriver.silentend();

            System.out.printf("ENDED Web UI test %s. Result: %s. Elapsed: %s ms%n", name, result.Result, result.ElapsedTime);
            System.out.println("--------------------");

        }

        return result;
    }


    /**
     * Runs a setup or teardown procedure by its lowercased name with no arguments; its outcome is
     * not read, so RunSuite sees a failure only if the call throws.
     */
    private void RunProcedure(String name) {
        ModelContext context = new ModelContext(GXtestRunner.class);
        DynamicExecute.dynamicExecute(context, -1, getClass(), executionData.KBNamespace, name.toLowerCase(), new Object[]{});
    }


}
