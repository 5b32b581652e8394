/*
 * Small working replacement for the shell library that no registry serves. It is not the maker's
 * code: it keeps only the members that co.ixnoza.hal.Gpio calls. An interactive shell is one real
 * sh process that runs the commands in the order they were added.
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class Shell {

    public static class Builder {
        /** Starts the shell process. */
        public Interactive open() {
            try {
                // The stub always starts plain sh with stderr merged into stdout, while the
                // library's Builder can also be set to run su or another shell.
                return new Interactive(new ProcessBuilder("sh").redirectErrorStream(true).start());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static class Interactive {
        private static final String IDLE_MARK = "--idle--";

        private final Writer input;
        private final BufferedReader output;

        Interactive(Process process) {
            input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        }

        public synchronized void addCommand(String command) {
            try {
                input.write(command + "\n");
                input.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Returns once every command added so far has run; false when the shell has gone.
         */
        public synchronized boolean waitForIdle() {
            try {
                input.write("echo " + IDLE_MARK + "\n");
                input.flush();
                for (String line = output.readLine(); line != null; line = output.readLine()) {
                    if (line.equals(IDLE_MARK)) {
                        return true;
                    }
                }
            } catch (IOException e) {
                return false;
            }
            return false;
        }
    }
}
