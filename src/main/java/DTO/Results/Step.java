/*
 * Records one executed command for XML binding: the command text and the name taken from it, the
 * result, expected and obtained values, screenshot and HTML captures, elapsed milliseconds and
 * source position. It also formats itself into a single log line.
 */
package DTO.Results;

import Abstracta.GXtest.Webdriver.Utils;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Step")
public class Step
{
    public String Type;
    public String Name;
    public String NameAndParams;
    public ResultType Result;
    public String Expected;
    public String Screenshot;
    public String Obtained;
    public String Html;
    public String Info;
    public int Elapsed;
    public String SourceLine;
    public int LineNumber;

    public Step()
    {
    }

    public Step(String nameAndParams)
    {
        NameAndParams = nameAndParams;
        Name = Utils.getCommandName(nameAndParams);
    }

    //the custom message goes with the command, so it is logged and reported with the step
    public Step(String name, String message)
    {
        // For example, name "Click" and message "Save" give the command text "Click(Save)", which
        // the other constructor then uses.
        this(String.format("%s(%s)", name, message));
    }

    public String ToCustomString(Utils.CommandType commandType)
    {
        String line = String.format("%s [%s] %s (%d ms)", NameAndParams, commandType, Result, Elapsed);
        // Only successful function commands add the obtained value; a Function step "GetValue(x)"
        // that is OK after 12 ms with Obtained "5" gives "GetValue(x) [Function] OK (12 ms)
        // obtained: 5".
        if (commandType == Utils.CommandType.Function && Result == ResultType.OK)
            line += " obtained: " + Obtained;
        if (Info != null)
            line += " - " + Info;
        return line;
    }
}
