/*
 * Holds the views of one video row and binds a VideoLink to them. The caller sets mVideoLink and
 * mEventsListener, then calls updateViews. That fills in the title, rating, thumbnail and
 * favourite icon, plus the optional subtitle, duration, definition and aspect fields. Taps on the
 * thumbnail, rating bar or favourite icon go through onClick, which forwards the current link to
 * the matching VideoLinksEvents callback.
 */
package net.galrolin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import net.galrolin.data.VideoLink;

public class ViewHolderVideo extends RecyclerView.ViewHolder implements
        View.OnClickListener {
    public ImageView mVideoImage;
    public TextView mVideoTitle;
    public TextView mSubtitle;

    public RatingBar mRatingBar;
    public ImageView mFavouriteImage;
    public TextView mRate;
    public TextView mProjection;
    public TextView mDuration;
    public TextView mDefinition;

    public VideoLink mVideoLink;
    /**
     * May be null; clicks are then ignored.
     */
    public VideoLinksEvents mEventsListener;

    public ViewHolderVideo(View view) {
        super(view);

        mVideoImage = view.findViewById(R.id.imageViewPlayVideoLink);
        mVideoTitle = view.findViewById(R.id.textViewVideoTitle);
        mSubtitle = view.findViewById(R.id.textView_video_subtitle);

        mRatingBar = view.findViewById(R.id.ratingBar_video);
        mFavouriteImage = view.findViewById(R.id.imageView_favourite_video);
        mRate = view.findViewById(R.id.textView_rate);
        mProjection = view.findViewById(R.id.textView_video_projection);
        mDuration = view.findViewById(R.id.textView_video_duration);
        mDefinition = view.findViewById(R.id.textView_video_definition);


        mFavouriteImage.setOnClickListener(this);
        mVideoImage.setOnClickListener(this);

        // Returning true consumes every touch, so the bar never changes its own rating. Only the
        // release is forwarded to onClick, which reports onRateVideo.
        mRatingBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // When released fire click event
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    onClick(view);
                return true;
            }
        });
    }

    /**
     * mVideoLink must be set first; Glide loads the thumbnail only when a URL is present.
     */
    public void updateViews(Context context) {
        mVideoTitle.setText(mVideoLink.mTitle);
        // A rate of 3.46 prints as "3.5".
        mRate.setText(String.format("%1.1f", mVideoLink.mRate));
        if (mVideoLink.mURLThumbnail != null)
            Glide.with(context).load(mVideoLink.mURLThumbnail).centerCrop().into(mVideoImage);

        // Favourite icon
        int tint = mVideoLink.isFavourite() ? Color.RED : Color.GRAY;
        // A 20dp heart, red when the link is a favourite and gray otherwise.
        mFavouriteImage.setImageDrawable(
                new IconicsDrawable(context)
                        .icon(GoogleMaterial.Icon.gmd_favorite).color(tint).sizeDp(20));

        LayerDrawable stars = (LayerDrawable) mRatingBar.getProgressDrawable();
        // Tints the third layer of the bar's layered drawable yellow before the rating is applied.
        stars.getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
        mRatingBar.setRating(mVideoLink.mRate);

        // Each optional field that is null is hidden with INVISIBLE, which keeps its space in the
        // layout.
        if (mVideoLink.mSubTitle != null) {
            mSubtitle.setText(mVideoLink.mSubTitle);
            mSubtitle.setVisibility(View.VISIBLE);
        } else mSubtitle.setVisibility(View.INVISIBLE);

        if (mVideoLink.mDuration != null) {
            mDuration.setVisibility(View.VISIBLE);
            mDuration.setText(mVideoLink.mDuration);
        } else mDuration.setVisibility(View.INVISIBLE);

        if (mVideoLink.mDefinition != null) {
            mDefinition.setVisibility(View.VISIBLE);
            mDefinition.setText(mVideoLink.mDefinition);
        } else mDefinition.setVisibility(View.INVISIBLE);

        if (mVideoLink.mAspectRadio != null) {
            mProjection.setVisibility(View.VISIBLE);
            mProjection.setText(mVideoLink.mAspectRadio);
        } else mProjection.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (mEventsListener == null) return;

        // Matches the clicked view by identity; the favourite callback also gets this holder, so
        // the listener can reach its views.
        if (mVideoImage == view)
            mEventsListener.onClickVideo(mVideoLink);
        else if (mRatingBar == view)
            mEventsListener.onRateVideo(mVideoLink);
        else if (mFavouriteImage == view)
            mEventsListener.onClickFavourite(mVideoLink, this);
    }

    /**
     * Callbacks raised by the row; this class never calls onDownloadEnds.
     */
    public interface VideoLinksEvents {
        void onClickVideo(VideoLink link);

        void onRateVideo(VideoLink link);

        void onClickFavourite(VideoLink link, ViewHolderVideo vh);

        void onDownloadEnds(boolean success);
    }
}
