package net.galrolin;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.galrolin.data.ConesDataSource;
import net.galrolin.data.VideoLink;
import net.galrolin.net.JSONHTTPGetter;
import net.galrolin.net.JSONParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter for the user's favourite video links
 */
public class FavouritesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the favourites from the local data source and refreshes their fields from the server.
     */
    private Context mContext;
    ArrayList<VideoLink> mVideoLinksArray;
    /**
     * The map and the array share the same VideoLink objects, so parseJSON updates the listed
     * items in place.
     */
    HashMap<Integer,VideoLink> mVideoLinksMap; //Faster access using ids

    ViewHolderVideo.VideoLinksEvents mEventsListener;
    boolean mDataReady; //true if data is ready to use
    boolean mDataLocked; //Some threads are using data




    public void setEventsListener(ViewHolderVideo.VideoLinksEvents eventsListener) {
        mEventsListener = eventsListener;
    }

    public FavouritesRecyclerViewAdapter(Context context) {

        mContext = context;
        mVideoLinksArray = new ArrayList<>();
        mDataReady = false;
        // Favourites load synchronously here. The map is filled afterwards from the same list.
        ConesDataSource.Instance.getFavouritesVideos(mVideoLinksArray);
        mVideoLinksMap = new HashMap<>();
        //Fill Map
        for(VideoLink vl: mVideoLinksArray){
            mVideoLinksMap.put(vl.getId(), vl);
        }

        mDataLocked = false;

    }




    /**
     * Creates a view holder and return him to the client.
     *
     * @param viewGroup The view group.
     * @param viewType Type of view, not used.
     * @return The new ViewHolderVideo.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup,
                                                      final int viewType) {


        final View view = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.video_card_item, viewGroup, false);
        final ViewHolderVideo viewHolderVideo = new ViewHolderVideo(view);
        viewHolderVideo.mEventsListener = mEventsListener;
        return viewHolderVideo;
    }


    /**
     * Prepares the view for display.
     *
     * @param viewHolder The view holder that should be prepared.
     * @param i The item number
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder,
                                 final int i) {

        final VideoLink videoLink = mVideoLinksArray.get(i);
        final ViewHolderVideo videoHolder = (ViewHolderVideo) viewHolder;
        videoHolder.mVideoLink = videoLink;
        videoHolder.updateViews(mContext);

    }

    @Override
    public int getItemCount() {
        // Reports no items while a fetch runs or before the first success. This keeps the
        // RecyclerView from binding while the worker thread writes into the links; fetchServerData
        // notifies the drop.
        if(mDataLocked || !mDataReady)
            return 0;
        return mVideoLinksArray.size();
    }


    protected boolean parseJSON(String resultJsonStr){
        boolean success = false;
        try {

                // Only ids already in the map are updated, and unknown ids are ignored. Any error
                // returns false, but links filled before the error keep their new values.
                JSONArray jsonVideoLinksArray = new JSONArray(resultJsonStr);

            //Update specified videolinks inside mVideoLinks
                for(int i = 0; i < jsonVideoLinksArray.length(); i++){
                    JSONObject jsonVideoLink = jsonVideoLinksArray.getJSONObject(i);
                    int videolink_id = jsonVideoLink.getInt("id");
                    if(mVideoLinksMap.containsKey(videolink_id)) {
                        VideoLink videoLink = mVideoLinksMap.get(videolink_id);
                        JSONParser.VideoLinkFill(videoLink, jsonVideoLink);
                    }

                }


            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;


    }

    public void sortByRate()
    {
        Collections.sort(mVideoLinksArray, mRateComparator);

    }
    /**
     * Orders video links by rate, descending.
     */
    Comparator<VideoLink> mRateComparator = new Comparator<VideoLink>() {
        public int compare(VideoLink videoLink1, VideoLink videoLink2) {
            final float rate1;
            final float rate2;

            // A personal rate of 3 or more replaces the global rate, so each link sorts by one
            // value. Example: personal 2 with global 5 sorts as 5, and personal 4 with global 1
            // sorts as 4.
            if(videoLink1.mMyRate >= 3 && videoLink2.mMyRate >= 3) {
                rate1 = videoLink1.mMyRate;
                rate2 = videoLink2.mMyRate;
            }else {
                rate1 = videoLink1.mMyRate >= 3 ? videoLink1.mMyRate : videoLink1.mRate; //Mix MyRate and global rate to move my rated videos to top
                rate2 = videoLink2.mMyRate >= 3 ? videoLink2.mMyRate : videoLink2.mRate; //Mix MyRate and global rate to move my rated videos to top
            }

            // Compare, descending.
            return Float.compare(rate2, rate1);
        }
    };

    /**
     * Fetch web data when needed.
     *
     */
    public void fetchServerData() {

        // Create a new Handler and attach it to the UI thread.
        final Handler ui_handle = new Handler();
        // The flag is checked and set on the calling thread, so only one fetch runs at a time when
        // calls come from the UI thread. The Handler above binds to that same thread.
        if(mDataLocked) return;
        mDataLocked = true;
        // The item count drops to 0 now, and the list is told so.
        notifyDataSetChanged();

        // Create a new thread.
        new Thread() {
            public void run() {


                String urlString = AppConfig.getUrlVideoLinkList();
                StringBuilder ids = new StringBuilder();

                for(VideoLink videoLink : mVideoLinksArray){
                    // Every id gets a trailing comma, so ids 3 and 8 give "3,8,". An empty list
                    // gives an empty ids value.
                    ids.append(videoLink.getId()).append(',');

                }

                String finalUrlString = urlString.replace("$IDS$", ids.toString());
                boolean success = false;

                try {
                    URL url = new URL(finalUrlString);     // Get the URL of the service
                    JSONHTTPGetter jsonHTTPGetter = new JSONHTTPGetter(url, null);

                    jsonHTTPGetter.run();
                    String responseString = jsonHTTPGetter.getResponse();
                    if (responseString  != ""){
                        int responseCode = jsonHTTPGetter.getResponseCode();
                        if(responseCode == HttpURLConnection.HTTP_OK) {
                            success = parseJSON(responseString);

                        }
                    }
                } catch (MalformedURLException e) {

                }
                final boolean finalSuccess = success;

                // Unlocked before the post, so the posted notifyDataSetChanged sees the real item
                // count.
                mDataLocked = false;
                ui_handle.post(new Runnable() {
                    @Override
                    public void run() {
                        //Notify UI that data has been updated or no
                        mDataReady = finalSuccess;
                        notifyDataSetChanged();
                        if (mEventsListener != null) {
                            mEventsListener.onDownloadEnds(finalSuccess);
                        }
                    }
                });

            }
        }.start();
    }


    /**
     * For people to change its ratings on videos.
     * @param videoLink updated
     *
     */
    public void updateVideoLink(VideoLink videoLink){
        if (videoLink.isChanged()) {
            ConesDataSource cds = App.getInstance().getDataSource();
            // The stored personal rating is read into a copy before the new one is committed, so
            // $old$ carries the previous value.
            VideoLink oldVL = new VideoLink(videoLink.getId(), videoLink.mRate);
            cds.fillVideoLinkData(oldVL);

            int oldRate = oldVL.mMyRate;

            String url = AppConfig.getURLRateVideo().replace("$vc$", Integer.toString(App.getVersionCode()));
            // Example: id 7, new rate 4 and old rate 2 give "...&data=rate&id=7&old=2&value=4".
            final String finalUrl = url.replace("$id$", Integer.toString(videoLink.getId()))
                    .replace("$value$", Integer.toString(videoLink.mMyRate))
                    .replace("$old$", Integer.toString(oldRate));


            JSONHTTPGetter jsonHTTPGetter = new JSONHTTPGetter(finalUrl, null);
            // The request is started without waiting for or checking its result. The local save
            // below happens regardless.
            jsonHTTPGetter.start();

            //Save new ratings
            cds.commitVideoLink(videoLink);
            // Cleared so that a repeated call does not resend the same rating.
            videoLink.setChanged(false);
        }
    }
}
