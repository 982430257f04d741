/*
 * Shows a clickable banner that swaps its background between a shared set of drawables every 15
 * seconds while it is attached to a window, and opens an app-store details page when tapped. The
 * drawable array and the current index are static, so all instances share them, and a new view
 * starts on whichever banner was shown last. Attaching the view schedules the rotation and
 * detaching it removes the pending callback, so a detached banner stops rotating.
 */
package net.galrolin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

public class PBanner extends View implements android.view.View.OnClickListener
{

    /**
     * Static and shared, so a tick from any attached instance moves the index for all of them.
     */
    private static int m_BannerIndex = 0;
    private static Drawable m_Drawable[] = null;

    private final int m_Interval = 1000 * 15; // 15 Seconds
    private Runnable m_Runnable = new Runnable()
    {
        @Override
        public synchronized void run()
        {
            // Choose banner to show
            if(m_BannerIndex < m_Drawable.length - 1)
                m_BannerIndex++;
            else
                m_BannerIndex = 0;

            setBackgroundDrawable(m_Drawable[m_BannerIndex]);
            // Reposts itself, so the rotation runs until onDetachedFromWindow removes it.
            postDelayed(this, m_Interval);
        }
    };

    public PBanner(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // In a layout-editor preview the banner sets up nothing: no click listener, no resource
        // loading and no background.
        if(!isInEditMode())
        {
            setClickable(true);
            setOnClickListener(this);

            // Only the first instance loads the drawables, and later instances reuse the same
            // Drawable objects.
            if(m_Drawable == null) // static
            {
                m_Drawable = new Drawable[2];
                m_Drawable[0] = getResources().getDrawable(R.drawable.banner1);
                m_Drawable[1] = getResources().getDrawable(R.drawable.banner2);
            }

            // set first banner
            setBackgroundDrawable(m_Drawable[m_BannerIndex]);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        postDelayed(m_Runnable, m_Interval);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        removeCallbacks(m_Runnable);
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View view)
    {
        Intent goToGooglePlay = new Intent(Intent.ACTION_VIEW);
        goToGooglePlay.setData(Uri.parse("market://details?id=org.twconesbmb"));
        // A device without an app store has nothing to open it with, and the tap does nothing.
        try {
            getContext().startActivity(goToGooglePlay);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
