package DTO.Results;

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
}
