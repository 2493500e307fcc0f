package com.zalrezo.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class ShellUtils {
    /**
     * The exit code of a command and what it printed. The exit code is -1 when the shell could not
     * be run or did not finish in time.
     */
    public static class CommandResult {
        public final int exitCode;
        public final String stdout;
        public final String stderr;

        CommandResult(int exitCode, String stdout, String stderr) {
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;
        }

        @Override
        public String toString() {
            return "CommandResult{exitCode=" + exitCode + ", stdout='" + stdout + "', stderr='" + stderr + "'}";
        }
    }

    /**
     * Runs the command in "su" when asRoot, else in "sh", and waits for it. A timeout of 0 means no
     * limit; otherwise the shell is killed after that many milliseconds.
     */
    public static CommandResult execCommand(String command, boolean asRoot, int timeoutMillis) {
        java.lang.Process process;
        try {
            // The command goes to the shell's stdin, not its arguments, so the shell parses it as
            // typed.
            process = new ProcessBuilder(asRoot ? "su" : "sh").start();
        } catch (IOException e) {
            // A shell that cannot start gives -1, empty stdout and the exception text as stderr.
            return new CommandResult(-1, "", e.toString());
        }
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        // The readers start before anything is written, so output larger than the pipe buffer
        // cannot stall the shell.
        Thread stdoutReader = drain(process.getInputStream(), stdout);
        Thread stderrReader = drain(process.getErrorStream(), stderr);
        int exitCode = -1;
        try (OutputStream stdin = process.getOutputStream()) {
            // A bare "exit" leaves with the last command's status, so exitCode is the command's
            // own.
            stdin.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The shell ended before reading its input; its exit code and output tell why.
        }
        try {
            // Zero and negative values both mean no limit.
            if (timeoutMillis <= 0) {
                exitCode = process.waitFor();
            } else if (process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                exitCode = process.exitValue();
            } else {
                // What the command started may still hold the pipes: keep what was read so far.
                process.destroy();
                return new CommandResult(-1, text(stdout), text(stderr));
            }
            // Joined after the exit, so both buffers hold all output before text() reads them.
            stdoutReader.join();
            stderrReader.join();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
        }
        return new CommandResult(exitCode, text(stdout), text(stderr));
    }

    private static Thread drain(InputStream in, ByteArrayOutputStream sink) {
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try (InputStream stream = in) {
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    // On timeout toByteArray may run while this still writes;
                    // ByteArrayOutputStream synchronizes both.
                    sink.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // The process was destroyed; what was read so far is kept.
            }
        });
        reader.start();
        return reader;
    }

    private static String text(ByteArrayOutputStream sink) {
        // The trim drops the trailing newline: "ok\n" gives "ok".
        return new String(sink.toByteArray(), StandardCharsets.UTF_8).trim();
    }
}
