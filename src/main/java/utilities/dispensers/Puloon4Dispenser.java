/*
 * Dispenses from a four-cassette dispenser by running an external Python command-line tool and
 * reading the table it prints. dispense checks its arguments and the first configured dispenser,
 * then picks pipenv or plain python as the launcher. It runs the tool against the configured
 * serial port and passes the captured standard output to buildDispenseResult. That method pulls
 * the exit and reject counts for the cassette out of the text.
 */
package utilities.dispensers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utilities.ConfigManager;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;

public class Puloon4Dispenser implements DispenserInterface {
    @Override
    public List<DispenseResult> optimizedDispense(int[] bills) throws IOException {
        MultiLogger.log(MultiLoggerLevel.SEVERE, "optimizedDispense was called for Puloon4Dispenser, this should NEVER EVER happen");
        return null;
    }

    @Override
    public DispenseResult dispense(int cassette, int quantity) throws IOException {
        // Cassettes are numbered 1 to 4, and the cap of 40 matches getMaxBillsPerDispense.
        // Out-of-range input returns NO_OP, not ERROR, and nothing is run.
        if (cassette < 1 || cassette > 4 || quantity < 0 || quantity > 40) {
            MultiLogger.log(MultiLoggerLevel.WARNING, "Invalid Cassette or Quantity for LCDM4000");
            return new DispenseResult(0, 0, DispenseResult.Status.NO_OP);
        }

        List<ConfigManager.Dispenser> dispensers = ConfigManager.getDispensers();
        if (dispensers == null) {
            MultiLogger.log(MultiLoggerLevel.SEVERE, "Puloon4Dispenser.java: No dispensers found in config");
            return new DispenseResult(0, 0, DispenseResult.Status.ERROR);
        }
        if (dispensers.size() == 0){
            MultiLogger.log(MultiLoggerLevel.SEVERE, "Puloon4Dispenser.java: No dispensers found in config");
            return new DispenseResult(0, 0, DispenseResult.Status.ERROR);
        }
        // Only the first configured dispenser is used. It must be model puloon_lcdm (any letter
        // case) with exactly 4 cassettes.
        ConfigManager.Dispenser dispenser = dispensers.get(0);

        if (!dispenser.getModel().equalsIgnoreCase("puloon_lcdm") || dispenser.getN_casettes() != 4) {
            MultiLogger.log(MultiLoggerLevel.SEVERE, "Puloon4Dispenser.java: Invalid dispenser model: " + dispenser.getModel() + " or number of cassettes: " + dispenser.getN_casettes() + ".");
            return new DispenseResult(0, 0, DispenseResult.Status.ERROR);
        }

        MultiLogger.log(MultiLoggerLevel.INFO,
                "Starting Puloon Dispense: Cassette " + cassette + " Quantity " + quantity);

        String command;
        // The launcher is probed again on every call. With cassette 2, quantity 5 and port suffix
        // USB0, the command ends "dispense -q2 5 /dev/ttyUSB0".
        if (isPipenvInstalled()) {
            command = "pipenv run puloon dispense -q" + cassette + " " + quantity + " /dev/tty"+dispenser.getPortSuffix();
        } else {
            command = "python -m puloon dispense -q" + cassette + " " + quantity + " /dev/tty"+dispenser.getPortSuffix();
        }

        // Runtime.exec splits this string on whitespace, so the port suffix must not contain
        // spaces.
        Process p = Runtime.getRuntime().exec(command);

        StringBuilder output = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

        String line;
        // Reads standard output until the tool closes it. The exit code and standard error are
        // never consulted, so the result rests entirely on this text.
        while ((line = reader.readLine()) != null) {
            output.append(line).append("\n");
        }

        String resultString = output.toString();
        DispenseResult res = buildDispenseResult(resultString, cassette, quantity);
        MultiLogger.log(MultiLoggerLevel.INFO, "Puloon Dispense Result: " + res);
        return res;
    }

    /**
     * Counts come from table rows such as "| exit2 | 5 |" and "| reject2 | 1 |", and only the
     * first matching row of each kind is read. A missing row leaves its count at 0. So with no
     * exit row, any nonzero request becomes ERROR, while a request for 0 still reports SUCCESS.
     */
    private DispenseResult buildDispenseResult(String output, int cassette, int desiredQuantity) {
        int dispensed = 0;
        int rejected = 0;
        DispenseResult.Status status = DispenseResult.Status.SUCCESS;

        // Extract dispensed count
        Pattern pattern = Pattern.compile("\\| exit" + cassette + "\\s*\\|\\s*(\\d+) \\|");
        Matcher matcher = pattern.matcher(output);
        if (matcher.find()) {
            dispensed = Integer.parseInt(matcher.group(1));
        }

        // Extract rejected count
        pattern = Pattern.compile("\\| reject" + cassette + "\\s*\\|\\s*(\\d+) \\|");
        matcher = pattern.matcher(output);
        if (matcher.find()) {
            rejected = Integer.parseInt(matcher.group(1));
        }

        // Status depends only on the exit count; rejected bills alone never cause ERROR.
        if (dispensed != desiredQuantity) {
            status = DispenseResult.Status.ERROR;
        }

        return new DispenseResult(dispensed, rejected, status);
    }

    /**
     * Runs pipenv --version. Exit code 0 means present. A nonzero exit whose standard output holds
     * one of the not-found phrases means absent, as does a failure to start or wait. Any other
     * nonzero exit falls through to true.
     */
    private boolean isPipenvInstalled() {
        try {
            Process process = Runtime.getRuntime().exec("pipenv --version");

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }

            int exitCode = process.waitFor();

            String result = output.toString();
            if (exitCode == 0) {
                return true;
            } else if (result.contains("command not found") ||
                    result.contains("is not recognized") ||
                    result.contains("No such file or directory")) {
                return false;
            }
        } catch (IOException | InterruptedException e) {
            return false;
        }
        return true;
    }

    @Override
    public int getMaxBillsPerDispense() {
        return 40;
    }

    @Override
    public int getNumberOfCassettes() {
        return 4;
    }
}
