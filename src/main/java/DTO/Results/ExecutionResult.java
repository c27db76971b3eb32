/*
 * Records the outcome of a whole run for XML binding: its name, start and end times, the web and
 * REST settings used, and the results per suite and per test. The annotations wrap each list in a
 * SuiteResults or TestResults element that holds one SuiteResult or TestResult element per item.
 */
package DTO.Results;

import DTO.RestSettings;
import DTO.WebSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ExecutionResult")
public class ExecutionResult
{
    public String Name;
    public Date Start;
    public Date End;
    public WebSettings WebSettings;
    public RestSettings RestSettings;

    @XmlElementWrapper(name = "SuiteResults")
    @XmlElement(name = "SuiteResult")
    public List<SuiteResult> SuiteResults;

    @XmlElementWrapper(name = "TestResults")
    @XmlElement(name = "TestResult")
    public List<TestResult> TestResults;

    /**
     * Start, End and both settings stay null until set, while the name and both lists start empty.
     */
    public ExecutionResult ()
    {
        this.Name = "";
        this.SuiteResults = new ArrayList<>();
        this.TestResults = new ArrayList<>();
    }
}
