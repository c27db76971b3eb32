// Stand-in for the GeneXus-generated application under test (KB namespace gxdemo), used by stubs/execution.json.
package gxdemo;

import Abstracta.GXtest.Webdriver.Results.XMLReporter;
import DTO.Results.ResultType;
import DTO.Results.Step;

// The assertion a unit or REST test makes: reported as a step to the file named by the "gxtest4" property.
final class gxassert {
    static void equals(String name, String type, Object expected, Object obtained) {
        Step step = new Step(name);
        step.Type = type;
        step.Expected = String.valueOf(expected);
        step.Obtained = String.valueOf(obtained);
        step.Result = step.Expected.equals(step.Obtained) ? ResultType.OK : ResultType.ERROR;
        new XMLReporter(System.getProperty("gxtest4")).ReportCommandResult(step);
    }
}
