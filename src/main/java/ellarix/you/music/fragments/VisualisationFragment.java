/*
 * Shows a screen built only from the visualisation_fragment layout, with no data or behaviour of
 * its own.
 */
package ellarix.you.music.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ellarix.you.music.R;

public class VisualisationFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        return mLayoutInflater.inflate(R.layout.visualisation_fragment, container, false);
    }
}
