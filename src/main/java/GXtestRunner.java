import DTO.ExecutionData;
import DTO.Results.ExecutionResult;

import com.genexus.diagnostics.Cleanup;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Paths;

public class GXtestRunner {

    //recibe la ruta del json con los datos de ejecucion
    //en el json vienen TODOS los tests
    //aca va a ejecutar las suites en orden, y luego los tests "sueltos"
    public static void main(String[] args) {
        // Read outside the try, so a missing argument ends with an uncaught exception rather than
        // the -1 exit.
        String executionDataFilePath = args[0];
        System.out.printf("Execution data received %s...%n", executionDataFilePath);
        try {
            // Bytes are decoded with the platform default charset.
            String fileContent = new String(Files.readAllBytes(Paths.get(executionDataFilePath)));
            Gson gson = new Gson();
            ExecutionData executionData = gson.fromJson(fileContent, ExecutionData.class);

            // Exit code 1 means no tests or suites were given; -1 below is kept for thrown errors,
            // so callers can tell them apart.
            if (executionData.Tests.size() + executionData.Suites.size() == 0) {
                System.out.println("error: nothing to run");
                System.exit(1);
            }

            ExecutionResult executionResult = new Execution(executionData).Execute();
            Utils.serializeToXMLFile(executionResult, executionData.TargetResultsFile);
            Cleanup.now();
            System.out.println("Execution ended successfully");
            System.exit(0);
        } catch (Exception e) {
            System.out.printf("error: GXtestRunner -> %s%n", e.getMessage());
            e.printStackTrace();
            System.exit(-1);
        }
    }
}
