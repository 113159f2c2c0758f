/*
 * Stand-in for the FFmpeg-Android library's FFtask (nl.bravobit.ffmpeg), written from the app's call sites:
 * the running command that execute() returns (the app ignores it).
 */
package nl.bravobit.ffmpeg;

public interface FFtask {
    /** True once the command has ended and its handler has been told. */
    boolean isProcessCompleted();
}
