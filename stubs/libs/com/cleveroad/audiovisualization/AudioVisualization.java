/*
 * Stand-in for the audio visualisation library's interface (a GL renderer; the served build names
 * its methods otherwise).
 */
package com.cleveroad.audiovisualization;

public interface AudioVisualization {

    void linkTo(DbmHandler handler);

    void onResume();

    void onPause();

    void release();
}
