/*
 * Wraps a local print-and-hardware service and also reads an installed version string from a YAML
 * file. Both request methods follow the same path: build a request object, submit its compiled
 * body to that request's endpoint over the one shared connection, and return the JSON reply only
 * when it carries "success": true. Any exception is logged and turned into null, so callers get
 * null both for a refused request and for a failed call.
 */
package utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import javax.json.JsonObject;

import utilities.requests.DiddywareHardwareTestRequest;
import utilities.requests.DiddywarePrintRequest;
import utilities.requests.FGDiddywareRequest;

public class Diddyware {

    private static Diddyware instance;

    /**
     * Static, so every Diddyware object sends its requests through this one connection.
     */
    private static final ServerConnection serverConnection = new ServerConnection("localhost", 6969);

    /**
     * Synchronized so that concurrent first calls cannot each create a separate instance.
     */
    public static synchronized Diddyware getInstance() {
        if (instance == null) {
            instance = new Diddyware();
        }
        return instance;
    }

    /**
     * Reads line by line and returns the text after the first trimmed line that starts with
     * "version:". For example, "  version: 1.4.2 " gives "1.4.2". It returns null when the file is
     * missing, no such line exists, or reading fails.
     */
    public String getDiddywareVersion() {
        File yamlFile = new File("/home/kioskuser/diddyware/info.yml");

        if (!yamlFile.isFile()) {
            // File doesn't exist, no version available
            return null;
        }

        try (BufferedReader br = new BufferedReader(new FileReader(yamlFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Find lines that start with "version:"
                if (line.startsWith("version:")) {
                    // Return the text after the colon
                    return line.substring("version:".length()).trim();
                }
            }
            // If no version line found, return null
            return null;
        } catch (IOException e) {
            // On I/O error, return null rather than throwing
            return null;
        }
    }

    public JsonObject hardwareTest(String hardwareType, String port) {

        // hardwareType must not be null because equalsIgnoreCase is called on it. Only printer,
        // wifi and spectral_recycler get "USB" for a blank port; other types pass the port through
        // as given, even null.
        if ((hardwareType.equalsIgnoreCase("printer") ||
                hardwareType.equalsIgnoreCase("wifi") ||
                hardwareType.equalsIgnoreCase("spectral_recycler")) &&
                (port == null || port.isEmpty())) {
            port = "USB";
        }
        try {
            FGDiddywareRequest req = new DiddywareHardwareTestRequest(hardwareType, port);

            JsonObject response = serverConnection.submitRequest(req.compileRequest(),
                    req.getEndpointString());

            // containsKey is checked first because getBoolean on javax.json throws when the key is
            // absent.
            if (!response.containsKey("success") || !response.getBoolean("success"))
                return null;

            return response;
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "diddyware hardware test request failed", e);
        }
        return null;
    }

    public JsonObject diddywarePrint(String printQueueName, String templateName, List<Object> templateInputs) {
        try {
            // Falls back to 80 mm when the printer config has no width; any exception from the
            // config lookup is caught below and yields null.
            Integer paperWidth = ConfigManager.getPrinter().getPaperWidthMM();
            if (paperWidth == null)
                paperWidth = 80;


            FGDiddywareRequest req = new DiddywarePrintRequest(printQueueName, templateName, templateInputs,
                    paperWidth);

            JsonObject response = serverConnection.submitRequest(req.compileRequest(), req.getEndpointString());

            if (!response.containsKey("success") || !response.getBoolean("success"))
                return null;

            return response;
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Diddyware print request failed", e);
        }
        return null;
    }

}
