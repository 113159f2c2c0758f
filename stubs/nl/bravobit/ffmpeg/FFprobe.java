/*
 * Stand-in for the FFmpeg-Android library's FFprobe (nl.bravobit.ffmpeg), written from the app's call sites:
 * execute(args, handler) runs this machine's ffprobe (/usr/bin/ffprobe, Debian's) with the given arguments and
 * reports start, each output line, success or failure with the whole output, and the end, on the main
 * thread. isSupported() is true when that binary is there.
 */
package nl.bravobit.ffmpeg;

import android.content.Context;

import java.io.File;

public class FFprobe {

    private static final File BINARY = new File("/usr/bin/ffprobe");
    private static FFprobe soInstance;

    private FFprobe() {
    }

    public static synchronized FFprobe getInstance(Context context) {
        if (soInstance == null) {
            soInstance = new FFprobe();
        }
        return soInstance;
    }

    public boolean isSupported() {
        return BinaryTask.isRunnable(BINARY);
    }

    public FFtask execute(String[] args, FFcommandExecuteResponseHandler handler) {
        return new BinaryTask(BINARY, args, handler);
    }
}
