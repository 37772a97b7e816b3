package ellarix.you.music.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;

import ellarix.you.music.MainActivity;

/**
 * Base of every screen and pager page. It keeps the MainActivity it is attached to and the
 * inflater that onCreateView and the adapters use, both set in onAttach, before onCreateView runs.
 */
public class BaseFragment extends Fragment {

    protected MainActivity mMainActivity;
    protected LayoutInflater mLayoutInflater;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Child fragments of the pagers are attached to the same activity.
        mMainActivity = (MainActivity) getActivity();
        mLayoutInflater = LayoutInflater.from(mMainActivity);
    }

    /**
     * Called by MainActivity.updateSkin on the current screen; screens with skinned views
     * override it.
     */
    public void updateSkin() {
    }

    /**
     * Asked by MainActivity.goBack; a screen that returns false keeps back from leaving it.
     */
    public boolean backAllowed() {
        return true;
    }

    protected boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
