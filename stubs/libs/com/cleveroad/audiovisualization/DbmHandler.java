/*
 * Stand-in for the audio visualisation library's source of sound levels (a GL renderer; the served
 * build names its methods otherwise).
 */
package com.cleveroad.audiovisualization;

import android.content.Context;

public class DbmHandler {

    public static class Factory {

        /**
         * A handler for an audio session; session 0 is the output mix.
         */
        public static VisualizerDbmHandler newVisualizerHandler(Context context, int audioSessionId) {
            return new VisualizerDbmHandler(audioSessionId);
        }
    }
}
