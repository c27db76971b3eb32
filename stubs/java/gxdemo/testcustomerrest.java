// Stand-in for the GeneXus-generated application under test (KB namespace gxdemo), used by stubs/execution.json.
package gxdemo;

import com.genexus.ModelContext;
import com.google.gson.JsonParser;

import gxtest.gxtest.SdtRestSettings;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// REST test: gets the customer from the service its settings name and checks the customer's name.
public final class testcustomerrest {
    public testcustomerrest(int remoteHandle, ModelContext context) {
    }

    public void execute(SdtRestSettings settings) throws Exception {
        URL url = new URL(settings.getgxTv_SdtRestSettings_Secure() ? "https" : "http",
                settings.getgxTv_SdtRestSettings_Host(), settings.getgxTv_SdtRestSettings_Port(),
                settings.getgxTv_SdtRestSettings_Baseurl() + "customer.json");
        try (InputStream body = url.openStream()) {
            String json = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            gxassert.equals("GET customer.json name", "STRING", "John Doe",
                    JsonParser.parseString(json).getAsJsonObject().get("name").getAsString());
        }
    }
}
