package app.shell;

/** Runs a command line through the default shell (sh -c) and waits for it. */
public class ShellRunner {

    /** @return the command's exit code, or -1 when the shell could not run it. */
    public static int runDefaultCommand(String command) {
        try {
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            process.getInputStream().close();
            return process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
