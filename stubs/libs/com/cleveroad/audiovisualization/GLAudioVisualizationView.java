/*
 * Stand-in for the audio visualisation library's GL view (a renderer; the served build names its
 * Builder's methods otherwise). It takes its settings and colours, shows the background colour and
 * draws no GL.
 */
package com.cleveroad.audiovisualization;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class GLAudioVisualizationView extends View implements AudioVisualization {

    private final Builder mSettings;
    private DbmHandler mHandler;
    private boolean mRunning;

    private GLAudioVisualizationView(Builder builder) {
        super(builder.mContext);
        mSettings = builder;
        setBackgroundColor(builder.mBackgroundColor);
    }

    @Override
    public void linkTo(DbmHandler handler) {
        mHandler = handler;
    }

    /**
     * Here resuming and pausing only flip mRunning, whereas the library's view, a GLSurfaceView,
     * starts and stops its render thread.
     */
    @Override
    public void onResume() {
        mRunning = true;
    }

    @Override
    public void onPause() {
        mRunning = false;
    }

    @Override
    public void release() {
        mRunning = false;
        mHandler = null;
    }

    public static class Builder {

        private final Context mContext;
        private int mBubbleSize;
        private int mFooterHeight;
        private boolean mRandomizeBubbleSize;
        private int mWaveHeight;
        private int mWavesCount;
        private int mLayersCount;
        private int mBackgroundColor;
        private int[] mLayerColors;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setBubbleSize(int dimenResId) {
            mBubbleSize = mContext.getResources().getDimensionPixelSize(dimenResId);
            return this;
        }

        public Builder setFooterHeight(int dimenResId) {
            mFooterHeight = mContext.getResources().getDimensionPixelSize(dimenResId);
            return this;
        }

        public Builder setRandomizeBubbleSize(boolean randomize) {
            mRandomizeBubbleSize = randomize;
            return this;
        }

        public Builder setWaveHeight(int dimenResId) {
            mWaveHeight = mContext.getResources().getDimensionPixelSize(dimenResId);
            return this;
        }

        public Builder setWavesCount(int count) {
            mWavesCount = count;
            return this;
        }

        public Builder setLayersCount(int count) {
            mLayersCount = count;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        /**
         * An array resource of #RRGGBB strings, one per layer.
         */
        public Builder setLayerColors(int arrayResId) {
            String[] colors = mContext.getResources().getStringArray(arrayResId);
            mLayerColors = new int[colors.length];
            for (int i = 0; i < colors.length; i++) {
                mLayerColors[i] = Color.parseColor(colors[i]);
            }
            return this;
        }

        public GLAudioVisualizationView build() {
            return new GLAudioVisualizationView(this);
        }
    }
}
