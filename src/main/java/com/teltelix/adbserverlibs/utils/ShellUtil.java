/*
 * Runs shell command lines through one sh or su process and gathers the exit code, standard output
 * and standard error into a CommandResult. runCommands writes each non-null command to the shell's
 * stdin, follows them with exit, then starts two reader threads for the output streams and a
 * daemon thread that waits for the process. Single-element arrays serve as mutable holders shared
 * between the calling thread and these inner Runnables. On every path out of the try block, the
 * streams are closed and a started process is destroyed before the result is built.
 */
package com.teltelix.adbserverlibs.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class ShellUtil {

    /**
     * exitCode is -1 when the command list was empty, the wait timed out or an exception or
     * interrupt cut the run short; responseMsg is null when needResponse is false.
     */
    public static class CommandResult {
        public int exitCode;
        public String responseMsg;
        public String errorMsg;

        public CommandResult(int exitCode, String responseMsg, String errorMsg) {
            this.exitCode = exitCode;
            this.responseMsg = responseMsg;
            this.errorMsg = errorMsg;
        }

        @Override
        public String toString() {
            return "CommandResult{" +
                    "result=" + exitCode +
                    ", responseMsg='" + responseMsg + '\'' +
                    ", errorMsg='" + errorMsg + '\'' +
                    '}';
        }
    }

    /**
     * Runs a single command with output collection turned on.
     */
    public static CommandResult runCommand(String command, boolean isRoot) {
        return runCommands(new String[]{command}, isRoot, true);
    }

    public static CommandResult runCommands(String[] commands, boolean isRoot, boolean needResponse) {
        final BufferedReader[] successBufferedReader = {null};
        final BufferedReader[] errorBufferedReader = {null};
        final StringBuilder[] successResult = {null};
        // A StringBuffer, made here when output is wanted, since the timeout path below appends to
        // it while the stderr reader may still be appending.
        final StringBuffer[] errorResult = {needResponse ? new StringBuffer() : null};

        Process process = null;
        DataOutputStream os = null;

        int result = -1;

        int len = (commands == null
                ? 0
                : commands.length);
        // Null or zero-length input returns exit code -1 with an error message and never starts a
        // shell.
        if (len == 0) {
            return new CommandResult(-1, null, "空命令");
        }

        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                if (command != null) {
                    os.write(command.getBytes());
                    os.writeBytes("\n");
                    os.flush();
                }
            }
            // Writing exit makes the shell end after the last command, which lets waitFor return
            // and lets both readers reach end of stream.
            os.writeBytes("exit\n");
            os.flush();

            final Process currentProcess = process;

            // Each flag stays true while its reader thread runs and is cleared when that reader
            // finishes, even after an exception; the polling loop at the end checks both flags.
            final boolean[] readerRunning = {true, true};

            Runnable successRunnable = new Runnable() {
                public void run() {
                    try {
                        // Output is read even when it is not wanted, so that a full pipe never
                        // blocks the shell.
                        if (needResponse) {
                            successResult[0] = new StringBuilder();
                        }
                        successBufferedReader[0] = new BufferedReader(new InputStreamReader(currentProcess.getInputStream()));
                        String tempLine;
                        while ((tempLine = successBufferedReader[0].readLine()) != null) {
                            if (needResponse) {
                                successResult[0].append(tempLine).append("\n");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    readerRunning[0] = false;
                }
            };
            new Thread(successRunnable).start();

            Runnable errorRunnable = new Runnable() {
                public void run() {
                    try {
                        errorBufferedReader[0] = new BufferedReader(new InputStreamReader(currentProcess.getErrorStream()));
                        String tempLine;
                        while ((tempLine = errorBufferedReader[0].readLine()) != null) {
                            // Error lines are joined with no separator, so stderr lines "a"
                            // and "b" become "ab", while stdout lines each keep a trailing
                            // newline.
                            if (needResponse) {
                                errorResult[0].append(tempLine);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    readerRunning[1] = false;
                }
            };
            new Thread(errorRunnable).start();


            final int[] threadResult = {-1};
            final boolean[] threadCompleted = {false};

            // waitFor runs on its own daemon thread so the caller can bound the wait with join;
            // threadCompleted is set in finally, so it is also true after an interrupted wait,
            // which leaves the result at -1.
            Runnable processRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // 在独立线程中执行waitFor()
                        threadResult[0] = currentProcess.waitFor();
                    } catch (InterruptedException e) {
                        // 中断线程，确保线程能够退出
                        Thread.currentThread().interrupt();
                    } finally {
                        threadCompleted[0] = true;
                    }
                }
            };
            Thread processThread = new Thread(processRunnable);
            processThread.setDaemon(true); // 设置为守护线程，避免阻止JVM退出
            processThread.start();

            // 主线程等待，最多等待指定的超时时间
            long timeoutMillis = 120000; // 120秒超时

            // join returns after 120000 ms at most. If threadCompleted is still false, the run
            // counts as a timeout: "command timeout" is added to the error text and the process is
            // destroyed so that its streams close.
            processThread.join(timeoutMillis);
            boolean waitSuccess = threadCompleted[0];

            if (waitSuccess) {
                result = threadResult[0];
            } else {
                // 超时了，记录错误信息并销毁进程
                if (errorResult[0] == null) {
                    errorResult[0] = new StringBuffer();
                }
                errorResult[0].append("command timeout");
                process.destroy();
                processThread.interrupt(); // 中断线程
            }

            // 等待输出、错误读取线程结束
            int currentTimes = 0;
            // Polls every 5 ms for the reader threads to finish: up to 5000 polls, about 25 s,
            // after a normal exit, but only 200 polls, about 1 s, after a timeout.
            int allowTimes = (waitSuccess ? 5000 : 200);
            while ((readerRunning[0] || readerRunning[1]) && currentTimes < allowTimes) {
                currentTimes++;
                Thread.sleep(5);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This cleanup also runs on the exception paths, so a shell that was started is
            // destroyed before the method returns.
            try {
                if (errorBufferedReader[0] != null) {
                    errorBufferedReader[0].close();
                }
                if (successBufferedReader[0] != null) {
                    successBufferedReader[0].close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        }

        String responseMsg = successResult[0] == null ? null : successResult[0].toString();
        String errorMsg = errorResult[0] == null ? null : errorResult[0].toString();

        return new CommandResult(result, responseMsg, errorMsg);
    }
}
