/*
 * Shows one figure's details followed by its video links, and handles the user's actions on those
 * links. onCreateView builds a FigureRecyclerViewAdapter with this fragment as its events
 * listener. If there is saved state, it looks the figure up again by its saved id. When a figure
 * is set, it binds it and starts a download. The adapter later calls onDownloadEnds, which hides
 * the progress bar and shows or hides the empty-list text. onPause cancels any running download
 * and, if the figure changed, commits it to ConesDataSource.Instance. setFigure has to come before
 * the view is created, because onCreateView only binds and fetches when a figure is already
 * present.
 */
package net.galrolin;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import net.galrolin.data.ConesDataSource;
import net.galrolin.data.Figure;
import net.galrolin.data.VideoLink;

public class FigureDetailsFragment extends Fragment
		implements
		Toolbar.OnMenuItemClickListener,
		ViewHolderVideo.VideoLinksEvents
{
	/**
	 * Set through setFigure or restored from the saved id; while it is null, nothing is bound or
	 * downloaded.
	 */
	private Figure mFigure;
	private RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	private FigureRecyclerViewAdapter mVideoLinksAdapter;
	private TextView mTextViewEmptyVideos;
	private ProgressBar mProgressBarBusy;

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Only the id is saved. On restore, getInt's -1 default is passed to locateById when no
		// figure was saved.
		if (mFigure != null)
		{
			outState.putInt("figure.id", mFigure.getId());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.figure_details_frame, container, false);
		// A new adapter is built each time the view is created, so links fetched for an earlier
		// view are not carried over.
		mVideoLinksAdapter = new FigureRecyclerViewAdapter(getActivity());
		mVideoLinksAdapter.setEventsListener(this);
		mTextViewEmptyVideos = rootView.findViewById(R.id.textView_empty_videos);
		mProgressBarBusy = rootView.findViewById(R.id.progressBar_busy);
		mRecyclerView = rootView.findViewById(R.id.recyclerView_videolinks);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setAdapter(mVideoLinksAdapter);
		// On recreation, the figure looked up by the saved id replaces whatever setFigure stored
		// before.
		if (savedInstanceState != null)
		{
			int figure_id = savedInstanceState.getInt("figure.id", -1);
			mFigure = ConesDataSource.Instance.getFiguresData().locateById(figure_id);
		}
		if (mFigure != null)
		{

			mVideoLinksAdapter.setFigure(mFigure);
			// Runs after the progress bar is found, because fetchWebData makes it visible.
			fetchWebData();
		}

		return rootView;
	}

	@Override public boolean onMenuItemClick(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_download_videolinks:
				fetchWebData();
				break;
			case R.id.action_forget_new:
				// Flips the flag and the badge together so the badge matches the figure's new
				// state. A header scrolled out of the list has no badge to change.
				if (mFigure.getIsNew())
				{
					mFigure.setIsNew(false);
					View v = getView().findViewById(R.id.imageViewNewFigure);
					if (v != null)
						v.setVisibility(View.INVISIBLE);
				}
				else
				{
					mFigure.setIsNew(true);
					View v = getView().findViewById(R.id.imageViewNewFigure);
					if (v != null)
						v.setVisibility(View.VISIBLE);
				}
		}
		// Every menu click is consumed, including ids that match neither case and so do nothing.
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Interrupts the link download if its thread is still alive.
		mVideoLinksAdapter.cancelAsyncTasks();
		// Only a figure that reports changes is written back. The data source is then notified so
		// other views can refresh.
		if (mFigure != null && mFigure.isChanged())
		{
			ConesDataSource ds = ConesDataSource.Instance;
			ds.commitFigure(mFigure);
			ds.notifyDatasetChanged();
		}
	}

	public void setFigure(Figure f)
	{
		this.mFigure = f;
	}

	/**
	 * Shows the progress bar and asks the adapter to download. If a download is already running,
	 * the adapter ignores the request, and the running download's callback hides the bar.
	 */
	public void fetchWebData()
	{
		mProgressBarBusy.setVisibility(View.VISIBLE);
		mVideoLinksAdapter.fetchServerData();
	}

	@Override public void onDownloadEnds(boolean success)
	{
		// The adapter's callback can arrive after the fragment has been detached. Returning early
		// keeps it from touching views and getActivity().
		if (isDetached())
		{
			return;
		}
		mProgressBarBusy.setVisibility(View.INVISIBLE);
		// the adapter always holds the figure header as its first item
		if (!success)
		{
			// A failure always gets the network error toast. A success that brought no links gets
			// the no-link toast instead.
			Toast.makeText(getActivity(), getActivity().getString(R.string.net_error), Toast.LENGTH_LONG).show();
		}
		else if (mVideoLinksAdapter.getItemCount() <= 1)
		{
			Toast.makeText(getActivity(), getString(R.string.no_video_link), Toast.LENGTH_LONG).show();
		}
		// Example: after a failed first fetch there are 0 links, so the count is 1 and the empty
		// text is shown.
		if (mVideoLinksAdapter.getItemCount() <= 1)
		{
			mTextViewEmptyVideos.setVisibility(View.VISIBLE);
		}
		else
		{
			mTextViewEmptyVideos.setVisibility(View.INVISIBLE);

		}
	}

	@Override public void onClickVideo(VideoLink videoLink)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(videoLink.mURL));
		startActivity(i);
	}

	@Override public void onRateVideo(final VideoLink videoLink)
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.ratevideo_dialog);

		RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
		// Starts the dialog at the link's current personal rating.
		ratingBar.setRating(videoLink.mMyRate);
		dialog.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);

				// The star value is truncated, so 3.5 stars is stored as 3. Marking the link
				// changed is what lets updateVideoLink store it and send it.
				videoLink.mMyRate = (int) ratingBar.getRating();
				videoLink.setChanged(true);

				mVideoLinksAdapter.updateVideoLink(videoLink);
				dialog.dismiss();

			}
		});
		dialog.setTitle(videoLink.mTitle);
		dialog.show();
	}
	@Override public void onClickFavourite(VideoLink videoLink, ViewHolderVideo videoHolder )
	{
		// The favourite flag is committed at once instead of waiting for onPause. The holder then
		// redraws from the updated link.
		videoLink.setFavourite(!videoLink.isFavourite());
		ConesDataSource.Instance.commitVideoLink(videoLink);
		videoHolder.updateViews(getActivity());
	}
}
