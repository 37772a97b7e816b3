/*
 * Stand-in for the audio visualisation library's handler over an audio session (a GL renderer;
 * the served build names its methods otherwise).
 */
package com.cleveroad.audiovisualization;

public class VisualizerDbmHandler extends DbmHandler {

    final int mAudioSessionId;

    VisualizerDbmHandler(int audioSessionId) {
        mAudioSessionId = audioSessionId;
    }
}
