import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.bind.JAXB;

public class Utils {

    //capability name that the Webdriver takes as the drivers folder
    public static final String DRIVERS_FOLDER_KEY = "GXtestWebDriversFolderPath";

    public static void serializeToXMLFile(Object object, String path) {
        // JAXB picks the root element from the object's class, so an object with no XML mapping
        // fails here.
        JAXB.marshal(object, new File(path));
    }

    public static String toXml(Object object) {
        StringWriter writer = new StringWriter();
        JAXB.marshal(object, writer);
        return writer.toString();
    }

    public static <T> T deserializeFromXMLFile(String path, Class<T> type) {
        return JAXB.unmarshal(new File(path), type);
    }

    //writes the session data to the file, and publishes its path under the key so that the
    //objects of the application under test (same JVM) report their steps to it
    public static void saveSession(String key, String value, String path) throws Exception {
        // With no open options, Files.write creates the file or truncates an existing one, so
        // earlier session data is replaced; the parent folder must already exist.
        Files.write(Paths.get(path), value.getBytes(StandardCharsets.UTF_8));
        // The absolute path is published so that readers find the file whatever their working
        // folder is.
        System.setProperty(key, new File(path).getAbsolutePath());
    }
}
