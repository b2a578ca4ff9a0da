package com.dream.gameservices;

/**
 * Implemented by the game; VideoPlaybackService reports through it when the video closes: true for
 * skip or error, false when it played to the end.
 */
public interface VideoCallback {
    void OnVideoShown(boolean isSkipped);
}
