/*
 * Stand-in for the FFmpeg-Android library's response handler interface (nl.bravobit.ffmpeg), written from
 * the app's call sites: told, on the main thread, of a command's start, of each output line, of its
 * success or failure (with the whole output) and of its end.
 */
package nl.bravobit.ffmpeg;

public interface FFcommandExecuteResponseHandler {
    void onStart();
    void onProgress(String message);
    void onSuccess(String message);
    void onFailure(String message);
    void onFinish();
}
