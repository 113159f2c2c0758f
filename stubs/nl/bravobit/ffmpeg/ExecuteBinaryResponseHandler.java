/*
 * Stand-in for the FFmpeg-Android library's ExecuteBinaryResponseHandler (nl.bravobit.ffmpeg), written from
 * the app's call sites: a handler whose callbacks do nothing until a subclass overrides the ones it needs.
 */
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler implements FFcommandExecuteResponseHandler {
    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(String message) {
    }

    @Override
    public void onSuccess(String message) {
    }

    @Override
    public void onFailure(String message) {
    }

    @Override
    public void onFinish() {
    }
}
