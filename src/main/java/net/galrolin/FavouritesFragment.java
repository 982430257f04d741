/*
 * Fragment that lists the user's favourite video links and refreshes their ratings from the
 * server. onCreateView builds the adapter, which loads the favourites from ConesDataSource, and
 * starts a fetch at once; the refresh menu item starts another. The adapter runs the download on a
 * worker thread and calls onDownloadEnds on the UI thread, where the busy bar and the empty-list
 * text are set. Row events come back through the VideoLinksEvents methods: open, rate and toggle
 * favourite.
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
import net.galrolin.data.VideoLink;

/**
 * Users favourite videolinks
 */
public class FavouritesFragment extends Fragment implements Toolbar.OnMenuItemClickListener, ViewHolderVideo.VideoLinksEvents{
    private RecyclerView mRecyclerView;

    private RecyclerView.LayoutManager mLayoutManager;

    private FavouritesRecyclerViewAdapter mFavouritesAdapter;
    private ProgressBar mProgressBarBusy;
    private TextView mTextViewEmptyVideos;



    /**
     * New instance. No argument is passed for this.
     */
    public FavouritesFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }



    /**
     * Inflates the fragments view.
     *
     * @param inflater  The layout inflater.
     * @param container Parent view.
     * @param savedInstanceState Previous, saved instance state.
     * @return The new view of the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.video_favourites_fragment,
                container, false);

        // The listener must be set before fetchWebData runs, or onDownloadEnds is never called and
        // the busy bar stays shown.
        mFavouritesAdapter = new FavouritesRecyclerViewAdapter(getActivity());
        mFavouritesAdapter.setEventsListener(this);

        mTextViewEmptyVideos = rootView.findViewById(R.id.textView_empty_favourites);
        mProgressBarBusy = rootView.findViewById(R.id.progressBar_busy);

        this.mRecyclerView = rootView.findViewById(R.id.recyclerView_videolinks);
        this.mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager. since it's vertical
        this.mLayoutManager = new LinearLayoutManager(getActivity());
        this.mRecyclerView.setLayoutManager(this.mLayoutManager);

        this.mRecyclerView.setAdapter(this.mFavouritesAdapter);
        fetchWebData();

        return rootView;
    }
    @Override
    public void onStart() {
        super.onStart();

    }
    /**
     * Handles the menu items.
     *
     * @param item The menu item.
     * @return Always true.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every item returns true, including ids other than refresh, which do nothing.
        switch(item.getItemId() ) {
            case R.id.action_refresh:
                fetchWebData();
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

    }


    public void fetchWebData(){
        // If a fetch is already running the adapter returns at once, but the toast and busy bar
        // still show. The bar hides when the running fetch ends.
        Toast.makeText(getActivity(), getActivity().getString(R.string.connecting), Toast.LENGTH_SHORT).show();
        mFavouritesAdapter.fetchServerData();
        mProgressBarBusy.setVisibility(View.VISIBLE);


    }



    @Override
    public void onDownloadEnds(boolean success) {
        // Called on the UI thread through the adapter's Handler post. A fragment that the user has
        // left by then has no activity and shows nothing.
        if (getActivity() == null)
            return;
        mProgressBarBusy.setVisibility(View.INVISIBLE);
        if(!success)
            Toast.makeText(getActivity(), getActivity().getString(R.string.net_error), Toast.LENGTH_LONG).show();
        else    if(mFavouritesAdapter.getItemCount() == 0)
            Toast.makeText(getActivity(), "Favourites empty", Toast.LENGTH_SHORT).show();

        // The adapter counts zero items unless the last fetch succeeded, so after a failed fetch
        // the empty text shows even when favourites are stored.
        if (mFavouritesAdapter.getItemCount() == 0) {
            mTextViewEmptyVideos.setVisibility(View.VISIBLE);
        }else {
            mTextViewEmptyVideos.setVisibility(View.INVISIBLE);
        }

        mProgressBarBusy.setVisibility(View.GONE);

    }

    @Override
    public void onClickVideo(VideoLink videoLink) {
        // Open the video link
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Hands the link's URL to the system to open in a matching app.
        intent.setData(Uri.parse(videoLink.mURL));
        startActivity(intent);
    }

    @Override
    public void onRateVideo(final VideoLink videoLink) {
        // Show a dialog to rate the video
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.ratevideo_dialog);
        RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        // The dialog opens with the user's own stored rate.
        ratingBar.setRating(videoLink.mMyRate);

        dialog.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
                // The rating is cut to a whole number. For example, 3.5 stars becomes 3.
                videoLink.mMyRate = (int) ratingBar.getRating();
                videoLink.setChanged(true);

                // Sends the new and old rate to the server in the background and saves the link
                // locally.
                mFavouritesAdapter.updateVideoLink(videoLink);
                dialog.dismiss();
            }
        });
        dialog.setTitle(videoLink.mTitle);
        dialog.show();
    }

    @Override
    public void onClickFavourite(VideoLink videoLink, ViewHolderVideo viewHolderVideo) {
        // The change is saved at once, but the adapter's list is not changed, so an unfavourited
        // link stays shown until the adapter is built again.
        videoLink.setFavourite(!videoLink.isFavourite());
        ConesDataSource.Instance.commitVideoLink(videoLink);
        // Redraws only this row to show the new favourite state.
        viewHolderVideo.updateViews(getActivity());
    }
}
