package net.galrolin;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import net.galrolin.data.ConesDataSource;
import net.galrolin.data.Figure;

/**
 * Shows one figure. Its id comes from the "figure.id" extra, or from the saved state after
 * recreation.
 */
public class FigureDetailsActivity extends AppCompatActivity {
    private FigureDetailsFragment mFigureDetailsFragment;
    private Figure mFigure = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int figure_id;
        Bundle extras = null;
        final ConesDataSource conesDataSource = ConesDataSource.Instance;


        setContentView(R.layout.figure_details_activity);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

         // After recreation the saved state replaces the intent extras as the source of the figure
         // id.
         if (savedInstanceState  == null){
             extras = getIntent().getExtras();

         }
        else
            extras = savedInstanceState;

        if(extras !=null) {
            figure_id = extras.getInt("figure.id");
            // mFigure must be found here. onCreateOptionsMenu, onSaveInstanceState and onPause use
            // it without null checks.
            mFigure = conesDataSource.getFiguresData().locateById(figure_id);
            setTitle(mFigure.getName());
        }

        if(savedInstanceState != null) {
            // Reuses the fragment instance stored by putFragment in onSaveInstanceState.
            mFigureDetailsFragment = (FigureDetailsFragment)getFragmentManager().getFragment(savedInstanceState, "mFigureDetailsFragment");
        }else {
            mFigureDetailsFragment = new FigureDetailsFragment();

        }
        mFigureDetailsFragment.setFigure(mFigure);



        // replace, not add, so a restored fragment is not shown twice in content_frame.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, mFigureDetailsFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the id is saved. onCreate reloads the figure from the data source.
        savedInstanceState.putInt("figure.id", mFigure.getId());
        getFragmentManager().putFragment(savedInstanceState, "mFigureDetailsFragment", mFigureDetailsFragment);

        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Creates action buttons
     *
     *  @param menu Main menu used on this activity.
     * @return Result of success about creation of the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.figuredetails_activity_actions, menu);
        MenuItem itemForgetNew = menu.findItem(R.id.action_forget_new);
        // The item is hidden only for figures that are not new.
        if (!mFigure.getIsNew()) {
            itemForgetNew.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Acts on an option being selected from the menu.
     *
     * @param item The menu item.
     * @return If item could be handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.action_download_videolinks:
                mFigureDetailsFragment.fetchWebData();
                return true;
            case R.id.action_forget_new:
                // Toggles the new flag and its badge, which a header scrolled out of the list
                // doesn't have. The change is written in onPause when isChanged() reports it.
                View badge = findViewById(R.id.imageViewNewFigure);
                if(mFigure.getIsNew()){
                    mFigure.setIsNew(false);
                    if (badge != null) badge.setVisibility(View.INVISIBLE);
                }
                else {
                    mFigure.setIsNew(true);
                    if (badge != null) badge.setVisibility(View.VISIBLE);
                }
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mFigure.isChanged()) {
            ConesDataSource conesDataSource = App.getInstance().getDataSource();

            //Save new changes
            conesDataSource.commitFigure(mFigure);
            // Cleared after the commit so a later pause does not write and notify again.
            mFigure.setUnchanged(); //avoid double write and notifications
            // Notify data changes

            conesDataSource.notifyDatasetChanged();
        }
    };








}
