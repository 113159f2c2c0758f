/*
 * Part of the stand-in for the FFmpeg-Android library (nl.bravobit.ffmpeg): runs a binary of this machine
 * with the given arguments on a worker thread and reports to the handler on the main thread: onStart,
 * onProgress for each line the binary writes (standard output and error), then onSuccess(output) when it
 * exits with 0 or onFailure(output) otherwise, then onFinish.
 */
package nl.bravobit.ffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class BinaryTask implements FFtask {

    private final Handler moMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mbCompleted;

    static boolean isRunnable(File binary) {
        return binary.isFile() && binary.canExecute();
    }

    BinaryTask(final File binary, final String[] args, final FFcommandExecuteResponseHandler handler) {
        onMain(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread("ffmpeg-" + binary.getName()) {
            @Override
            public void run() {
                final StringBuilder loOutput = new StringBuilder();
                boolean lbSuccess = false;
                try {
                    List<String> loCommand = new ArrayList<String>();
                    loCommand.add(binary.getAbsolutePath());
                    loCommand.addAll(Arrays.asList(args));
                    Process loProcess = new ProcessBuilder(loCommand).redirectErrorStream(true).start();
                    loProcess.getOutputStream().close();
                    BufferedReader loReader = new BufferedReader(new InputStreamReader(loProcess.getInputStream()));
                    String lsLine;
                    while ((lsLine = loReader.readLine()) != null) {
                        loOutput.append(lsLine).append('\n');
                        final String lsProgress = lsLine;
                        onMain(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(lsProgress);
                            }
                        });
                    }
                    lbSuccess = loProcess.waitFor() == 0;
                } catch (IOException e) {
                    loOutput.append(e.toString());
                } catch (InterruptedException e) {
                    loOutput.append(e.toString());
                }
                final boolean lbResult = lbSuccess;
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (lbResult) {
                            handler.onSuccess(loOutput.toString());
                        } else {
                            handler.onFailure(loOutput.toString());
                        }
                        handler.onFinish();
                        mbCompleted = true;
                    }
                });
            }
        }.start();
    }

    @Override
    public boolean isProcessCompleted() {
        return mbCompleted;
    }

    private void onMain(Runnable job) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            job.run();
        } else {
            moMainHandler.post(job);
        }
    }
}
