/*
 * Fragment tab that only inflates the trending_fragment layout and has no logic of its own.
 */
package ellarix.you.music.tabs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ellarix.you.music.R;
import ellarix.you.music.fragments.BaseFragment;

public class TrendingTab extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the inherited mLayoutInflater. attachToRoot is false because the pager adds the
        // returned view itself.
        return mLayoutInflater.inflate(R.layout.trending_fragment, container, false);
    }
}
