/*
 * Restarts the envoy service and rewrites its device registration file. Each privileged step runs
 * through sudo, with the password from PasswordUtil written to the process's standard input. Both
 * setF53Ports variants first run a sudo chown and wait for it, then replace the whole file with
 * one or two F53 sections.
 */
package utilities;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Uses sudo to restart the envoy service and to hand its registration file to this user before
 * rewriting it.
 */
public class EnvoyUtil {

    private static final String ENVOY_CONFIG_PATH = "/var/opt/ARCA/envoy/register/envoy.ini";

    public static void restartEnvoy() throws IOException, InterruptedException {
        String password = PasswordUtil.getPassword();
        String[] commands = {
                "sudo",
                "-S",
                "systemctl",
                "restart",
                "envoy"
        };
        Process process = Runtime.getRuntime().exec(commands);
        writePassword(process, password);
        // Blocks until sudo exits; the exit status is not read.
        process.waitFor();
    }

    public static void setF53Ports(String port) throws IOException, InterruptedException {
        // The file is handed to this user first so this process can overwrite it.
        changeEnvoyConfigPermissions();
        // The port is inserted verbatim inside quotes. For example, "/dev/ttyS0" gives SERIAL_PORT
        // = "/dev/ttyS0".
        String data ="[DEVREG.F53]\n" +
                "SERIAL_PORT = \""+port+"\"\n" +
                "DEVICE_TYPE_ID = 2\n" +
                "COMM_TYPE_ID = 1\n";

        // append is false, so the file is truncated and any earlier sections are dropped.
        BufferedWriter writer = new BufferedWriter(new FileWriter(ENVOY_CONFIG_PATH, false));
        writer.write(data);
        writer.close();
    }

    public static void setF53Ports(String port, String secondPort) throws IOException, InterruptedException {

        changeEnvoyConfigPermissions();

        // The second device goes under its own section, DEVREG.F53B, with the same type and comm
        // ids.
        String data ="[DEVREG.F53]\n" +
                "SERIAL_PORT = \""+port+"\"\n" +
                "DEVICE_TYPE_ID = 2\n" +
                "COMM_TYPE_ID = 1\n" +
                "\n" +
                "[DEVREG.F53B]\n" +
                "SERIAL_PORT = \""+secondPort+"\"\n" +
                "DEVICE_TYPE_ID = 2\n" +
                "COMM_TYPE_ID = 1\n";
        BufferedWriter writer = new BufferedWriter(new FileWriter(ENVOY_CONFIG_PATH, false));
        writer.write(data);
        writer.close();
    }

    private static void changeEnvoyConfigPermissions() throws IOException, InterruptedException {
        String password = PasswordUtil.getPassword();
        String[] commands = {
                "sudo",
                "-S",
                "chown",
                System.getProperty("user.name"),
                ENVOY_CONFIG_PATH
        };
        Process process = Runtime.getRuntime().exec(commands);
        writePassword(process, password);
        process.waitFor();
    }

    // sudo -S reads the password from standard input, keeping it out of the command line
    public static void writePassword(Process process, String password) throws IOException {
        // Closing stdin after the single password line ends sudo's input.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write((password + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

}
