/*
 * RecyclerView adapter whose position 0 is a FigureDetailsView header for the figure; later
 * positions are video link cards, with position p showing mArrayLinks element p-1. fetchServerData
 * downloads the figure's links as JSON on a JSONHTTPGetter, which is started and checked like a
 * thread. While that runs, mDataLocked limits the list to the header. The callback clears the
 * lock, parses and sorts the links, reports to the events listener and refreshes. updateVideoLink
 * stores a changed personal rating and sends it to the rating URL with the previous value.
 * setEventsListener must precede holder creation, because video holders copy the listener when
 * they are created.
 */
package net.galrolin;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.galrolin.data.ConesDataSource;
import net.galrolin.data.Figure;
import net.galrolin.data.VideoLink;
import net.galrolin.net.JSONHTTPGetter;
import net.galrolin.net.JSONParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class FigureRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private Figure mFigure;
	/**
	 * Refilled on each parse; its order comes from mRateComparator.
	 */
	ArrayList<VideoLink> mArrayLinks;
	private Context mContext;
	JSONHTTPGetter mJSONGetter;
	/**
	 * True from the start of a fetch until its callback runs. While it is set, getItemCount
	 * reports only the header.
	 */
	private boolean mDataLocked;
	ViewHolderVideo.VideoLinksEvents mEventsListener;

	public void setEventsListener(ViewHolderVideo.VideoLinksEvents eventsListener)
	{
		mEventsListener = eventsListener;
	}

	public static class ViewHolderFigureData extends RecyclerView.ViewHolder
	{
		FigureDetailsView mFigureDetailsView;
		public ViewHolderFigureData(View itemView)
		{
			super(itemView);
			// The cast holds because onCreateViewHolder only builds this holder around a
			// FigureDetailsView.
			mFigureDetailsView = (FigureDetailsView)itemView;
		}

		public void setFigure(Figure figure)
		{
			mFigureDetailsView.setFigure(figure);
		}
	}

	public FigureRecyclerViewAdapter(Context c)
	{
		mContext = c;
		mArrayLinks = new ArrayList<>();
		mDataLocked = false;
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Type 0 comes from getItemViewType for position 0.
		if (viewType == 0)
		{
			FigureDetailsView figureDetailsView = new FigureDetailsView(parent.getContext());
			return new ViewHolderFigureData(figureDetailsView);
		}
		else
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_card_item, parent, false);
			ViewHolderVideo videoHolder = new ViewHolderVideo(view);
			// The listener is copied once, so a later setEventsListener does not reach holders
			// that already exist.
			videoHolder.mEventsListener = mEventsListener;
			return videoHolder;
		}
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if (position == 0)
		{
			ViewHolderFigureData figureHolder = (ViewHolderFigureData)holder;
			if(mFigure != null)
			{
				figureHolder.setFigure(mFigure);
			}
		}
		else
		{
			ViewHolderVideo videoHolder = (ViewHolderVideo)holder;
			// Offset by the header: position 3 shows mArrayLinks element 2.
			videoHolder.mVideoLink = mArrayLinks.get(position - 1);
			videoHolder.updateViews(mContext);
		}
	}

	public void setFigure(Figure f)
	{
		mFigure = f;
	}

	@Override public int getItemCount()
	{
		// Example: with 5 links the count is 1 while locked and 6 once unlocked.
		if (mDataLocked)
		{
			return 1;
		}
		return 1 + mArrayLinks.size();
	}

	protected boolean parseJSON(String response)
	{
		// The list is cleared before parsing. If an element fails partway, the links already added
		// stay, false is returned, and the sort still runs.
		boolean parsedOk = false;
		try
		{
			JSONArray json = new JSONArray(response);
			Log.i(FigureRecyclerViewAdapter.class.getName(), "downloaded" + json.length() + " bytes");
			mArrayLinks.clear();
			for (int i = 0; i < json.length(); i++)
			{
				JSONObject element = json.getJSONObject(i);
				VideoLink v = JSONParser.VideoLinkFactory(element);
				mArrayLinks.add(v);
			}
			parsedOk = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		sortByRate();
		return parsedOk;
	}

	public void sortByRate()
	{
		Collections.sort(mArrayLinks, mRateComparator);
	}

	public void fetchServerData()
	{
		// Without a figure there is no id for the URL, so nothing is fetched.
		if (mFigure == null)
		{
			return;
		}
		if (mJSONGetter != null)
		{
			// Only one download runs at a time; a request made while one is still alive is
			// dropped.
			if (mJSONGetter.isAlive())
			{
				return;
			}
		}
		URL url = AppConfig.getURLVideoLinks(mFigure.getId());
		mJSONGetter = new JSONHTTPGetter(url, new JSONHTTPGetter.Listener()
		{
			@Override public void onJsonDownloaded(JSONHTTPGetter w)
			{
				mDataLocked = false;
				// An empty body or a status other than 200 counts as failure. The links left from
				// an earlier fetch stay in mArrayLinks and show again once unlocked.
				if (!"".equals(mJSONGetter.getResponse()) && mJSONGetter.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					boolean success = parseJSON(mJSONGetter.getResponse());
					if (mEventsListener != null)
					{
						mEventsListener.onDownloadEnds(success);
					}
					notifyDataSetChanged();
				}
				else
				{
					if (mEventsListener != null)
					{
						mEventsListener.onDownloadEnds(false);
					}
					notifyDataSetChanged();
				}
			}
		});
		// The lock is set before the download starts, so the header-only count is in place before
		// any callback can clear it.
		mDataLocked = true;
		// The item count drops to the header now, and the list is told so.
		notifyDataSetChanged();
		mJSONGetter.start();
	}
	public void updateVideoLink(VideoLink video)
	{
		if (video.isChanged())
		{
			ConesDataSource ds = App.getInstance().getDataSource();
			// A copy carrying the stored data is read before commitVideoLink writes the new value,
			// so oldRate holds the personal rating from before this change.
			VideoLink oldVideo = new VideoLink(video.getId(), video.mRate);
			ds.fillVideoLinkData(oldVideo);

			int oldRate = oldVideo.mMyRate;
			ds.commitVideoLink(video);
			video.setChanged(false);
			// Fills the URL placeholders. Example: link id 12 rated 4 after 2 gives $id$ 12,
			// $value$ 4 and $old$ 2.
			String urlRate = AppConfig.getURLRateVideo().replace("$vc$", Integer.toString(App.getVersionCode()))
									  .replace("$id$", Integer.toString(video.getId()))
									  .replace("$value$", Integer.toString(video.mMyRate))
									  .replace("$old$", Integer.toString(oldRate));

			// The rating request runs with no listener, so its result is not checked.
			JSONHTTPGetter rateWget = new JSONHTTPGetter(urlRate, null);
			rateWget.start();
		}
	}
	public void cancelAsyncTasks()
	{
		if (mJSONGetter != null)
		{
			if (mJSONGetter.isAlive())
			{
				// Only a download thread that is still alive is interrupted.
				mJSONGetter.interrupt();
			}
		}
	}

	Comparator<VideoLink> mRateComparator = new Comparator<VideoLink>()
	{
		@Override public int compare(VideoLink lhs, VideoLink rhs)
		{
			float r1, r2;
			// Sorts in descending order. Each link uses its personal rating if it is 3 or more,
			// else the server rate. Example: mMyRate 0 and mRate 4.2 against mMyRate 5 compares
			// 4.2 with 5, so the second link goes first.
			if (lhs.mMyRate >= 3 && rhs.mMyRate >= 3)
			{
				r1 = lhs.mMyRate;
				r2 = rhs.mMyRate;
			}
			else
			{
				r1 = lhs.mMyRate >= 3 ? lhs.mMyRate : lhs.mRate;
				r2 = rhs.mMyRate >= 3 ? rhs.mMyRate : rhs.mRate;
			}
			return Float.compare(r2, r1);
		}
	};

	@Override
	public int getItemViewType(int position) {
		// These types match the two branches in onCreateViewHolder: 0 for the header and 1 for
		// video cards.
		if (position == 0)
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

}
