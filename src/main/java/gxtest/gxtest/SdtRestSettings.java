/*
 * Holds REST connection settings (base URL, host, port and a secure flag) as plain fields behind
 * get/set pairs that do no checking. The two strings start empty, the port starts at zero and the
 * flag starts false until they are set.
 */
package gxtest.gxtest;

/**
 * The RestSettings structure as the GeneXus application sees it
 */
public class SdtRestSettings {
    private String gxTv_SdtRestSettings_Baseurl = "";
    private String gxTv_SdtRestSettings_Host = "";
    /**
     * A short holds only -32768 to 32767, so a caller must narrow an int port such as 8090 to
     * short before passing it to the setter.
     */
    private short gxTv_SdtRestSettings_Port;
    private boolean gxTv_SdtRestSettings_Secure;

    public String getgxTv_SdtRestSettings_Baseurl() {
        return gxTv_SdtRestSettings_Baseurl;
    }

    public void setgxTv_SdtRestSettings_Baseurl(String value) {
        gxTv_SdtRestSettings_Baseurl = value;
    }

    public String getgxTv_SdtRestSettings_Host() {
        return gxTv_SdtRestSettings_Host;
    }

    public void setgxTv_SdtRestSettings_Host(String value) {
        gxTv_SdtRestSettings_Host = value;
    }

    public short getgxTv_SdtRestSettings_Port() {
        return gxTv_SdtRestSettings_Port;
    }

    public void setgxTv_SdtRestSettings_Port(short value) {
        gxTv_SdtRestSettings_Port = value;
    }

    public boolean getgxTv_SdtRestSettings_Secure() {
        return gxTv_SdtRestSettings_Secure;
    }

    public void setgxTv_SdtRestSettings_Secure(boolean value) {
        gxTv_SdtRestSettings_Secure = value;
    }
}
