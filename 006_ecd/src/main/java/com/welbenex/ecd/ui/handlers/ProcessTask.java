/*
 * Runs a list of command lines in one child shell and returns everything the shell prints, as
 * lines. call starts cmd on Windows or sh -v elsewhere, copies a fixed set of system properties
 * into the child's environment, and hands the merged output stream to a ProcessStreamTask on its
 * own single-thread executor. It then writes each command to the shell's input, closes that input
 * so the shell can exit, and waits up to thirty minutes for the reader to reach end of stream. Any
 * failure gives an empty list.
 */
package com.welbenex.ecd.ui.handlers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

public class ProcessTask implements Callable<List<String>> {
    /**
     * Lower-cased once when the class loads; call picks the Windows shell when it contains "win".
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase();
    private List<String> cmds;

    public ProcessTask(List<String> cmds) {
        super();
        setCmds(cmds);
    }

    @Override
    public List<String> call() {
        List<String> ret = new ArrayList<>();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // A null command list yields an empty list without starting a process, and the finally
            // block still shuts the executor down.
            if (getCmds() == null) return ret;
            ProcessBuilder pb = null;
            if (OS.indexOf("win") >= 0) {
                pb = new ProcessBuilder("cmd");
            } else {
                pb = new ProcessBuilder("sh", "-v");
            }
            Map<String, String> env = pb.environment();
            // Each property is copied only when it is set, and putIfAbsent keeps any variable the
            // child already inherited from this process's environment.
            if (System.getProperty("LISTDIR") != null)
                env.putIfAbsent("LISTDIR", System.getProperty("LISTDIR"));
            if (System.getProperty("COPYLIB") != null)
                env.putIfAbsent("COPYLIB", System.getProperty("COPYLIB"));
            if (System.getProperty("RESRC") != null)
                env.putIfAbsent("RESRC", System.getProperty("RESRC"));
            if (System.getProperty("WRKDIR") != null)
                env.putIfAbsent("WRKDIR", System.getProperty("WRKDIR"));
            if (System.getProperty("PROJ") != null)
                env.putIfAbsent("PROJ", System.getProperty("PROJ"));
            if (System.getProperty("WORKSPACE_LOC") != null)
                env.putIfAbsent("WORKSPACE_LOC", System.getProperty("WORKSPACE_LOC"));
            if (System.getProperty("CBLSRC") != null)
                env.putIfAbsent("CBLSRC", System.getProperty("CBLSRC"));
            if (System.getProperty("JAVASRC") != null)
                env.putIfAbsent("JAVASRC", System.getProperty("JAVASRC"));
            if (System.getProperty("INTR") != null)
                env.putIfAbsent("INTR", System.getProperty("INTR"));
            if (System.getProperty("COPYLIBS") != null)
                env.putIfAbsent("COPYLIBS", System.getProperty("COPYLIBS"));
            if (System.getProperty("RESRCS") != null)
                env.putIfAbsent("RESRCS", System.getProperty("RESRCS"));
            // Merging stderr into stdout means one reader sees all output, and no unread error
            // pipe can fill up and stall the shell.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // Reading on another thread while the commands are written keeps the shell from
            // blocking on a full output pipe.
            Future<List<String>> future = executor.submit(new ProcessStreamTask(p.getInputStream()));
            try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));) {
                for (String s : getCmds()) {
                    // Under sh, the parentheses run each command in a subshell, so a cd or exit in
                    // one command does not carry over to the next.
                    bw.write("(" + s + ")" + System.lineSeparator());
                }
                bw.write("(echo --EOF--) || echo --EOF--\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The reader finishes only when the shell exits, which it can do once the
            // try-with-resources above has closed its input.
            return future.get(30L, TimeUnit.MINUTES);
        } catch (IOException | InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        } finally {
            executor.shutdown();
        }
        return ret;
    }

    public List<String> getCmds() {
        return cmds;
    }

    public void setCmds(List<String> cmds) {
        this.cmds = cmds;
    }

    private static class ProcessStreamTask implements Callable<List<String>> {
        private InputStream inputStream;

        public ProcessStreamTask(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public List<String> call() {
            List<String> ret = null;
            // Uses the platform default charset and collects every line until the stream ends.
            BufferedReader r = new BufferedReader(new InputStreamReader(this.inputStream));
            ret = r.lines().collect(Collectors.toList());
            return ret;
        }
    }
}
