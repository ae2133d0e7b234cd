/*
 * Controls a systemd unit called diddyware by running systemctl through sudo in a bash shell,
 * writing the password from PasswordUtil to sudo's standard input. The status queries block, read
 * the command output and map any exception to false. The enable and restart calls run on
 * background threads and ignore failures. The static lastRestart timestamp, shared across threads,
 * limits restarts to one per 15 seconds.
 */
package utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

public final class DiddyServiceManager 
{
    private static final long RESTART_COOLDOWN_MS = 15_000L;
    
    private DiddyServiceManager() 
    { 
        //not called
    }

    /**
     * volatile makes a timestamp written by one thread visible to the others that call
     * restartDiddyware.
     */
    private static volatile long lastRestart = 0L;
    private static final Charset UTF = StandardCharsets.UTF_8;
    private static final Path DIDDYWARE_DIR = Paths.get("/home/kioskuser/diddyware");

    public static boolean isDiddywareRunning()
    {
        
        try 
        {
            // The output is trimmed before the comparison, so a trailing newline still matches.
            // Any other text, or any exception, gives false.
            return "active".equals(runSystemctlCapture("systemctl is-active diddyware").trim());
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static boolean isDiddywareEnabled() 
    {
        
        try 
        {
            return "enabled".equals(runSystemctlCapture("systemctl is-enabled diddyware").trim());
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static void enableAndStartDiddyware() 
    {
        
        runSystemctlAsync("systemctl enable --now diddyware");
    }
    
    public static void restartDiddyware() 
    {
        
        long now = System.currentTimeMillis();
        // For example, a restart at 1000 ms followed by a call at 10000 ms gives 9000 < 15000, so
        // the second call is dropped silently. The timestamp is recorded before the command runs,
        // so a restart that fails still starts the cooldown.
        if (now - lastRestart < RESTART_COOLDOWN_MS) 
        {
            return;
        }
        lastRestart = now;
        runSystemctlAsync("systemctl restart diddyware");
    }

    public static boolean isDiddywareFolderPresent() 
    {
        return Files.isDirectory(DIDDYWARE_DIR);
    }

    private static void runSystemctlBlocking(String cmd) throws IOException, InterruptedException 
    {
        String PWD = PasswordUtil.getPassword();
        
        Process p = Runtime.getRuntime().exec(new String[]{
            "/bin/bash", "-c",
            "sudo -S " + cmd
        });
        // sudo -S reads the password from stdin
        try (OutputStream stdin = p.getOutputStream())
        {
            // The password is followed by a newline, and the stream is then closed by
            // try-with-resources, so sudo reads one line and sees the end of input.
            stdin.write((PWD + "\n").getBytes(UTF));
        }
        p.waitFor();
        // A nonzero exit is turned into an IOException, which the async wrapper then swallows.
        if (p.exitValue() != 0) 
        {
            throw new IOException(cmd + " failed with code " + p.exitValue());
        }
    }

    private static void runSystemctlAsync(String cmd)
    {
        // Each thread is named after its command, and a new thread is started on every call.
        new Thread(() -> {
            try 
            { 
                runSystemctlBlocking(cmd); 
            }
            catch (Exception e) 
            { 
                // failures are ignored
            }
        }, "systemctl-" + cmd).start();
    }

    private static String runSystemctlCapture(String cmd) throws IOException, InterruptedException 
    {
        String PWD = PasswordUtil.getPassword();
        
        Process p = Runtime.getRuntime().exec(new String[]{
            "/bin/bash", "-c", "sudo -S " + cmd
        });
        // sudo -S reads the password from stdin
        try (OutputStream stdin = p.getOutputStream())
        {
            stdin.write((PWD + "\n").getBytes(UTF));
        }
        // The wait is capped at 5 seconds and its result is not checked. Output is then read
        // whatever the exit status, so callers decide from the text alone.
        p.waitFor(5, TimeUnit.SECONDS); 
        return new String(p.getInputStream().readAllBytes(), UTF);
    }
}
