/*
 * Shows a grid of music genres and, in the background, finds one artwork image for each genre to
 * use as its thumbnail. Genre names and codes come from string-array resources in matching order,
 * and a click passes the code and name at that position to the tracks screen. Scrolling records
 * which cells are visible and calls getThumbnails, which starts at most eight track lookups at a
 * time, giving visible cells priority. Each lookup that finds a URL saves it, refreshes the adapter
 * and starts the next lookups, so the chain runs until every genre has an entry or a lookup fails.
 */
package ellarix.you.music.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import ellarix.you.music.MyApplication;
import ellarix.you.music.R;
import ellarix.you.music.ServerInterface;
import ellarix.you.music.model.Track;
import ellarix.you.music.model.Tracks;

public class GenresFragment extends BaseFragment
{
	private GridView mGenresGridView;
	private GenresAdapter mGenresAdapter;
	private String[] mGenreNames;
	private String[] mGenreCodes;
	private String[] mArtworkUrls;
	/**
	 * One slot per genre; a non-null entry means a lookup is running for that genre.
	 */
	private TracksForGenreTask[] mTasks;

	private static final int MAX_TASK_COUNT = 8;

	private int mVisibleItem;
	private int mVisibleItemCount;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View rootView = mLayoutInflater.inflate(R.layout.genres_fragment, container, false);

		mGenresGridView = (GridView) rootView.findViewById(R.id.genres_grid_view);
		
		mGenresGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mMainActivity.switchToTracksFragment(false, mGenreCodes[position], mGenreNames[position], null);
			}
		});

		// The adapter and arrays are kept when the view is rebuilt, so artwork URLs already found
		// are not fetched again.
		if(mGenresAdapter==null)
		{
			mGenreNames = getResources().getStringArray(R.array.genre_names);
			mGenreCodes = getResources().getStringArray(R.array.genre_codes);
			mArtworkUrls = new String[mGenreNames.length];
			mTasks = new TracksForGenreTask[mGenreNames.length];

			mGenresAdapter = new GenresAdapter();
		}

		mGenresGridView.setAdapter(mGenresAdapter);

		mGenresGridView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				mVisibleItem = firstVisibleItem;
				mVisibleItemCount = visibleItemCount;
				getThumbnails();
			}
		});
		
		return(rootView);
	}

	private void getThumbnails()
	{
		if(isNetworkConnected())
		{
			// Running lookups are counted by their non-null slots, so tasksLeft is the number of
			// new lookups allowed under the limit.
			int runningCount = 0;
			for(int i=0; i<mTasks.length; ++i)
			{
				if(mTasks[i]!=null)
				{
					runningCount++;
				}
			}
			int tasksLeft = MAX_TASK_COUNT-runningCount;
			// Visible items first, then the remaining ones
			for (int i=mVisibleItem; (i<mVisibleItem+mVisibleItemCount) && tasksLeft!=0; ++i)
			{
				// A null URL with an empty slot means the genre has not been looked up yet, or its
				// last lookup returned no tracks.
				if((mArtworkUrls[i]==null) && (mTasks[i]==null))
				{
					getThumbnail(i);
					tasksLeft--;
				}
			}
			for (int i=0; i<mArtworkUrls.length && tasksLeft!=0; ++i)
			{
				if ((mArtworkUrls[i] == null) && (mTasks[i] == null))
				{
					getThumbnail(i);
					tasksLeft--;
				}
			}
		}
	}

	private void getThumbnail(int position)
	{
		mTasks[position] = new TracksForGenreTask(position);
		mTasks[position].executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Cancels image loads for the cells still attached and clears their bitmaps when the grid
		// goes away.
		for (int i=0; i<mGenresGridView.getChildCount(); ++i)
		{
			ImageView img = (ImageView) mGenresGridView.getChildAt(i).findViewById(R.id.artwork_image);
			if(img!=null)
			{
				MyApplication.getPicasso().cancelRequest(img);
				img.setImageBitmap(null);
			}
		}
	}

	private class TracksForGenreTask extends AsyncTask<Void, Void, Boolean>
	{
		private String mGenre;
		private String mArtworkURL;
		private int mPosition;
		private TracksForGenreTask(int position) {
			mGenre = mGenreCodes[position];
			mPosition = position;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Only the first page of the genre's tracks is asked for, with no search query.
			Tracks tracks = ServerInterface.getTracks(mGenre, null);

			if(tracks!=null)
			{
				// An empty string marks the genre as done even when no track has artwork, so it is
				// not looked up again.
				mArtworkURL = "";

				for (int i=0; i<tracks.collection.size(); ++i)
				{
					Track track = tracks.collection.get(i);
					String url = track.getArtworkURL400();
					// Each non-null URL replaces the previous one, so the last track that has
					// artwork wins.
					if(url!=null)
					{
						mArtworkURL = url;
					}
				}
			}

			return(null);
		}

		@Override
		protected void onPostExecute(Boolean aBoolean)
		{
			super.onPostExecute(aBoolean);
			// The slot is cleared first so the next getThumbnails call counts this lookup as
			// finished.
			mTasks[mPosition] = null;
			// A null here means no tracks came back; the URL stays null, so a later getThumbnails
			// call can try this genre again. Only a found URL starts the next lookups, so a failing
			// server is not asked again at once.
			if(mArtworkURL != null) {
				mArtworkUrls[mPosition] = mArtworkURL;
				mGenresAdapter.notifyDataSetChanged();
				getThumbnails();
			}
		}
	}

	public class GenresAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return(mGenreNames.length);
		}

		@Override
		public Object getItem(int position)
		{
			return(null);
		}

		@Override
		public long getItemId(int position)
		{
			return(0);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if(convertView==null)
			{
				convertView = mLayoutInflater.inflate(R.layout.genre_item, parent, false);
			}

			final ImageView artworkImage = (ImageView) convertView.findViewById(R.id.artwork_image);
			final ImageView artworkPlaceholderImage = (ImageView) convertView.findViewById(R.id.artwork_placeholder_image);
			// Recycled cells are reset to the placeholder and their earlier load is cancelled, so
			// an image meant for another position does not show up here.
			artworkPlaceholderImage.setVisibility(View.VISIBLE);
			MyApplication.getPicasso().cancelRequest(artworkImage);
			artworkImage.setImageBitmap(null);

			TextView nameText = (TextView) convertView.findViewById(R.id.genre_name);
			nameText.setText(mGenreNames[position]);

			final String artworkUrl = mArtworkUrls[position];
			// An empty URL means no artwork was found, so the placeholder stays visible.
			if(artworkUrl!=null && artworkUrl.length()>0)
			{
				int dimension = 500;
				try {
					MyApplication.getPicasso().load(artworkUrl).resize(dimension, dimension).centerCrop().into(artworkImage, new Callback() {
						@Override
						public void onSuccess() {
							// The placeholder is hidden only once the image has loaded.
							artworkPlaceholderImage.setVisibility(View.GONE);
						}

						@Override
						public void onError() {

						}
					});
				} catch (IllegalArgumentException ex){ }

			}

			return(convertView);
		}
	}
}
