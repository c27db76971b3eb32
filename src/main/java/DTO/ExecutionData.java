/*
 * Holds the inputs of one run: two result file paths, a drivers folder, a namespace string, REST
 * and web settings, and the suites and standalone tests to execute.
 */
package DTO;

import java.util.ArrayList;
import java.util.List;

public class ExecutionData {

    public String TargetResultsFile;
    public String InternalResultsFile;
    public String DriversFolder;
    public String KBNamespace;


    public RestSettings RestSettings;
    public WebSettings WebSettings;

    public List<Suite> Suites;
    public List<Test> Tests;

    /**
     * Each string starts empty and each nested object and list is created here, so readers need no
     * null checks unless a field is later reassigned.
     */
    public ExecutionData()
    {
        TargetResultsFile = "";
        InternalResultsFile = "";
        DriversFolder = "";
        KBNamespace = "";
        RestSettings = new RestSettings();
        WebSettings = new WebSettings();
        Suites = new ArrayList<Suite>();
        Tests = new ArrayList<Test>();
    }
}
