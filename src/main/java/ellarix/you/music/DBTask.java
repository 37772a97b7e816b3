package ellarix.you.music;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

/**
 * Database work: getData runs off the UI thread, then onDataReceived on the UI thread. execute()
 * uses AsyncTask's serial executor, so the tasks run in the order in which they were asked for.
 */
public abstract class DBTask extends AsyncTask<Void, Void, Void> {

    private Fragment mFragment;

    public abstract void getData();

    public abstract void onDataReceived();

    /**
     * onDataReceived then runs only while the fragment is still added.
     */
    public void execute(Fragment fragment) {
        mFragment = fragment;
        execute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        getData();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mFragment == null || mFragment.isAdded()) {
            onDataReceived();
        }
    }
}
