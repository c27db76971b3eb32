package us.abstracta.gxtest.mock;

/**
 * Holds constants only.
 */
public class Utils {
    //while this file exists in the working folder, the mocks of the tests that run are recorded
    public static final String MockRecFlagFile = "GXtestMockRec.flag";
}
