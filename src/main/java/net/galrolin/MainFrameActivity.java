/*
 * Hosts the app's main screens in one content frame, switching between them from a navigation
 * drawer; About, Policy and Settings open as separate activities. mNavigationPos records which
 * screen is shown. It is saved across recreation, decides which toolbar menu onCreateOptionsMenu
 * builds and which fragment gets toolbar clicks, and drives the back button. openUserList shows a
 * single user list with the drawer locked behind an up arrow, and showSelectFigure pushes a figure
 * picker on the back stack. Long-pressing a figure offers to add it to a user list, and while the
 * updates fragment reports busy, back is ignored.
 */
package net.galrolin;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.galrolin.data.ConesDataSource;
import net.galrolin.data.Figure;
import net.galrolin.data.UserFiguresList;
import net.galrolin.data.UserFiguresLists;

@SuppressWarnings({ "ConstantConditions", "FieldCanBeLocal" })
public class MainFrameActivity extends AppCompatActivity implements //
        FiguresListFragment.OnFigureSelectedListener, //
        UpdatesFragment.Listener {

    // Values 0 to 7 are also the drawer item identifiers, so a drawer click passes its identifier
    // straight to onNavigationDrawerItemSelected.
    public static final int NAV_POS_FIGURESLIST = 0;
    public static final int NAV_POS_USERLISTS = 1;
    public static final int NAV_POS_VIDEOS = 2;
    public static final int NAV_POS_POLICY = 3;
    public static final int NAV_POS_UPDATES = 4;
    public static final int NAV_POS_ABOUT = 6;
    public static final int NAV_POS_SETTINGS = 7;

    // No drawer item carries these values; they are reached only from code, through openUserList,
    // showSelectFigure and onBackPressed.
    public static final int NAV_POS_USERLIST = 20;
    public static final int NAV_POS_SELECTFIGURE = 21;

    private FiguresListFragment mFiguresListFragment;
    private UserListsFragment mUserListsFragment;
    private UserListFragment mUserListFragment;
    private UpdatesFragment mUpdatesFragment;
    private FavouritesFragment mFavouritesFragment;

    private Toolbar mToolbar;
    private Drawer mDrawer;
    // The screen currently shown, as one of the NAV_POS values; About, Policy and Settings do not
    // become it, because they open other activities.
    private int mNavigationPos;

    // The current year and month as six digits, taken once when the activity object is built.
    String mTimeStr = new SimpleDateFormat("yyyyMM").format(Calendar.getInstance().getTime());

    private Drawer.OnDrawerItemClickListener mDrawerListener = new Drawer.OnDrawerItemClickListener() {
        @Override
        public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
            onNavigationDrawerItemSelected(drawerItem.getIdentifier());
            // Returning false reports the click as not consumed, leaving the drawer's own handling
            // of it in place.
            return false;
        }
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_frame);

        mNavigationPos = NAV_POS_FIGURESLIST;
        // After recreation the saved screen is shown again instead of the figures list.
        if (savedInstanceState != null)
            mNavigationPos = savedInstanceState.getInt("mNavigationPos");

        mToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);

        FragmentManager fragmentManager = getFragmentManager();
        // The tag matches the one given in onNavigationDrawerItemSelected, so a restored instance
        // is reused; new or restored, it reports to this activity.
        mFiguresListFragment = (FiguresListFragment)fragmentManager.findFragmentByTag("figures-list");
        if (mFiguresListFragment == null) {
            mFiguresListFragment = new FiguresListFragment();
        }
        mFiguresListFragment.setOnFigureSelectedListener(this);

        // The lists browser and favourites screen carry no tag, so each new activity builds its
        // own.
        if (mUserListsFragment == null)
            mUserListsFragment = new UserListsFragment();

        // A restored user list is reused, as the figures list is.
        mUserListFragment = (UserListFragment) fragmentManager.findFragmentByTag("user-list");
        if (mUserListFragment == null)
            mUserListFragment = new UserListFragment();

        if (mFavouritesFragment == null)
            mFavouritesFragment = new FavouritesFragment();

        // A restored updates fragment is reused as found; only a new one is given fragment mode
        // and this activity as its listener.
        mUpdatesFragment = (UpdatesFragment) fragmentManager.findFragmentByTag("updates");
        if (mUpdatesFragment == null) {
            mUpdatesFragment = new UpdatesFragment();
            mUpdatesFragment.setMode(UpdatesFragment.Mode.FRAGMENT);
            mUpdatesFragment.setListener(this);
        }

        // The drawer is built before the first navigation call, which uses mDrawer.
        setupDrawer();

        // Shows the starting or restored screen, which also sets the drawer selection and the
        // toolbar menu.
        onNavigationDrawerItemSelected(mNavigationPos);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Read back in onCreate to show the same screen after recreation.
        savedInstanceState.putInt("mNavigationPos", mNavigationPos);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void setupDrawer() {
        mDrawer = new DrawerBuilder()
            .withActivity(this)
            .withRootView(R.id.drawer_layout)
            .withToolbar(mToolbar)
            .withTranslucentStatusBar(false)
            .withActionBarDrawerToggle(true)
            .withActionBarDrawerToggleAnimated(true)
            .build();

        // Shows the drawer icon in the toolbar; NAV_POS_USERLIST turns it off and onBackPressed
        // turns it back on.
        mDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);

        // Each item carries its NAV_POS value as its identifier and the shared listener; the
        // display order differs from the numbers, with About (6) above Policy (3).
        mDrawer.addItem(new PrimaryDrawerItem().withName(R.string.figures).withIcon(R.drawable.drawer_roller)
                .withIdentifier(NAV_POS_FIGURESLIST).withOnDrawerItemClickListener(mDrawerListener));

        mDrawer.addItem(new PrimaryDrawerItem().withName(R.string.figures_lists)
                .withIcon(GoogleMaterial.Icon.gmd_menu)
                .withIdentifier(NAV_POS_USERLISTS).withOnDrawerItemClickListener(mDrawerListener));

        mDrawer.addItem(new PrimaryDrawerItem().withName(R.string.my_videos)
                .withIcon(GoogleMaterial.Icon.gmd_movie_creation)
                .withIdentifier(NAV_POS_VIDEOS).withOnDrawerItemClickListener(mDrawerListener));

        mDrawer.addItem(new PrimaryDrawerItem().withName(R.string.dlg_title_updates)
                .withIcon(GoogleMaterial.Icon.gmd_system_update_alt).withIdentifier(NAV_POS_UPDATES)
                .withOnDrawerItemClickListener(mDrawerListener));

        mDrawer.addItem(new DividerDrawerItem());

        mDrawer.addItem(new PrimaryDrawerItem().withName(R.string.about)
                    .withIcon(GoogleMaterial.Icon.gmd_perm_identity)
                    .withIdentifier(NAV_POS_ABOUT).withOnDrawerItemClickListener(mDrawerListener));

        mDrawer.addItem(new PrimaryDrawerItem().withName(R.string.policy)
                .withIcon(GoogleMaterial.Icon.gmd_lock_outline)
                .withIdentifier(NAV_POS_POLICY).withOnDrawerItemClickListener(mDrawerListener));

        mDrawer.addItem(new PrimaryDrawerItem().withName(R.string.settings)
                .withIcon(GoogleMaterial.Icon.gmd_settings)
                .withIdentifier(NAV_POS_SETTINGS).withOnDrawerItemClickListener(mDrawerListener));

        mDrawer.setSelection(mNavigationPos);
    }

	// Runs again after each invalidateOptionsMenu call, so the menu and toolbar click handler
	// follow mNavigationPos; the figure picker shares the figures list's search menu.
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // set/reset toolbar menu items
        switch (mNavigationPos){
            case NAV_POS_FIGURESLIST:
            case NAV_POS_SELECTFIGURE:
                // figures list
                getMenuInflater().inflate(R.menu.figures_fragment_actions, menu);
                MenuItem searchItem = menu.findItem(R.id.action_search_figure);
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                // The search field collapses back into its icon when closed.
                searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                if (mFiguresListFragment != null) {
                    // The search widgets go to the main figures list fragment, whose
                    // onQueryTextSubmit uses them to clear focus and collapse the field.
                    mFiguresListFragment.setSearchWidgets(searchView, searchItem);
                    searchView.setOnQueryTextListener(mFiguresListFragment);
                }
                // Clearing the handler stops toolbar clicks from reaching the fragment of a
                // previously shown screen.
                mToolbar.setOnMenuItemClickListener(null);
                break;

            case NAV_POS_USERLISTS:
                // user-list browser
                break;

            case NAV_POS_SETTINGS:
                break;

            case NAV_POS_USERLIST:
                // user list
                getMenuInflater().inflate(R.menu.user_list_activity_actions, menu);
                // Toolbar item clicks go to the fragment of the screen being shown.
                mToolbar.setOnMenuItemClickListener(mUserListFragment);
                break;

            case NAV_POS_VIDEOS:
                // user favourites list
                getMenuInflater().inflate(R.menu.videolinks_fragment_actions, menu);
                mToolbar.setOnMenuItemClickListener(mFavouritesFragment);
                break;

            case NAV_POS_UPDATES:
                // update database/app
                getMenuInflater().inflate(R.menu.updates_fragment_actions, menu);
                mToolbar.setOnMenuItemClickListener(mUpdatesFragment);
                MenuItem item = menu.findItem(R.id.action_update_database);
                // The update icon is drawn at runtime, 24 dp in the action bar icon colour.
                item.setIcon(new IconicsDrawable(this)
                        .icon(GoogleMaterial.Icon.gmd_autorenew).sizeDp(24).colorRes(R.color.action_bar_icon));
                setTitle(R.string.dlg_title_updates);
                break;

            default:
                mToolbar.setOnMenuItemClickListener(null);
                break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // While the updates fragment is busy, back does nothing, not even close the drawer.
        if (mUpdatesFragment.isBusy())
            return;
        else if (mDrawer.isDrawerOpen()) {
            mDrawer.closeDrawer();
        } else {
            // Returns to the lists browser, unlocks the drawer and restores the drawer indicator
            // hidden for NAV_POS_USERLIST.
            if (mNavigationPos == NAV_POS_USERLIST) {
                invalidateOptionsMenu();
                mDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                mDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
                mDrawer.setToolbar(MainFrameActivity.this, mToolbar);
                onNavigationDrawerItemSelected(NAV_POS_USERLISTS);
            } else if (mNavigationPos == NAV_POS_SELECTFIGURE) {
                // Pops the picker pushed by showSelectFigure, bringing back the user list, then
                // restores that screen's position and menu.
                super.onBackPressed();
                mNavigationPos = NAV_POS_USERLIST;
                invalidateOptionsMenu();
            } else if (mNavigationPos != NAV_POS_FIGURESLIST) {
                // Any other screen steps back to the figures list; only from the figures list does
                // back fall through to the default handling.
                onNavigationDrawerItemSelected(NAV_POS_FIGURESLIST);
            } else {
                super.onBackPressed();
            }
        }
    }

    public void onNavigationDrawerItemSelected(int position) {
	    FragmentManager fragmentManager = getFragmentManager();

	    switch (position) {
            case NAV_POS_FIGURESLIST:
                // The tag lets onCreate find this fragment again after recreation.
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, mFiguresListFragment, "figures-list")
                        .commit();

                setTitle(getString(R.string.figures));
                break;

            case NAV_POS_USERLISTS:
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, mUserListsFragment)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
                setTitle(getString(R.string.figures_list));
                break;

            case NAV_POS_USERLIST:
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, mUserListFragment, "user-list")
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
                // The drawer is locked and its icon swapped for an up arrow that calls
                // onBackPressed, whose NAV_POS_USERLIST branch undoes these steps.
                mDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                break;

            case NAV_POS_VIDEOS:
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, mFavouritesFragment)
                        .commit();
                setTitle(getString(R.string.my_videos));
                break;

            case NAV_POS_ABOUT: {
                Intent intent = new Intent(this, InfoWebActivity.class);
                Bundle extras = new Bundle();
                extras.putString("title", "20 Cones");
                extras.putString("page", "file:///android_asset/about.html");
                intent.putExtras(extras);
                startActivity(intent);
            }
                break;

            case NAV_POS_POLICY: {
                Intent intent = new Intent(this, InfoWebActivity.class);
                Bundle extras = new Bundle();
                extras.putString("title", getResources().getString(R.string.policy));
                extras.putString("page", "file:///android_asset/policy.html");
                intent.putExtras(extras);
                startActivity(intent);
            }
                break;

            case NAV_POS_SETTINGS: {
                Intent appPrefsIntent = new Intent(this, PreferencesActivity.class);
                startActivity(appPrefsIntent);
            }
                break;

            case NAV_POS_UPDATES:
                mNavigationPos = NAV_POS_UPDATES;
                // Unlike commit, commitAllowingStateLoss does not throw if the activity state was
                // already saved; the change may then be lost on recreation.
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, mUpdatesFragment, "updates")
                        .commitAllowingStateLoss();
                break;

            // An unknown value switches no screen but still becomes mNavigationPos below; 99, for
            // example, leads onCreateOptionsMenu to its default branch, which clears the toolbar
            // click handler.
            default:
                break;
        }
        // Positions that only start another activity leave the shown screen's position as it is.
        if (position != NAV_POS_ABOUT && position != NAV_POS_POLICY && position != NAV_POS_SETTINGS)
            mNavigationPos = position;
        mDrawer.setSelection(mNavigationPos);
        // Rebuilds the toolbar menu for the current position, also after About, Policy or
        // Settings, when the position is unchanged.
        invalidateOptionsMenu();
    }

    public void lockApp(boolean lock) {
        // Locking closes and locks the drawer, blocks drawer item and toolbar navigation clicks,
        // and shows the busy bar; unlocking lets the drawer open again and hands the toolbar back
        // to it.
        ProgressBar bar = findViewById(R.id.progressBar_busy);
        // lock/unlock the drawer and show/hide the busy indicator
        if (lock) {
            // With no drawer yet, only the bar changes.
            if (mDrawer != null) {
                mDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mDrawer.setOnDrawerItemClickListener(null);
                mToolbar.setNavigationOnClickListener(null);
            }
            bar.setVisibility(View.VISIBLE);
        } else {
            if (mDrawer != null) {
                mDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                mDrawer.setToolbar(MainFrameActivity.this, mToolbar);
            }
            // INVISIBLE keeps the bar's layout space, so the content does not shift.
            bar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onUpdateDone() {
        // A finished update releases the lock set by lockApp(true).
        lockApp(false);
    }

    @Override
    protected void onDestroy() {
        // Detached first, so the updates fragment no longer reports to this destroyed activity.
        mUpdatesFragment.setListener(null);
        super.onDestroy();
    }

    @Override
    public void onShortPressFigure(Figure figure) {
        Intent intent = new Intent(this, FigureDetailsActivity.class);
        Bundle extras = new Bundle();
        // FigureDetailsActivity receives only the figure's id, under the key figure.id.
        extras.putInt("figure.id", figure.getId());
        intent.putExtras(extras);
        startActivity(intent);
	}

	@Override
	public void onLongPressFigure(final Figure figure) {
		final ConesDataSource data = ConesDataSource.Instance;
		final UserFiguresLists lists = data.getUserFiguresLists(); 

		// Without user lists no dialog opens, and the long press does nothing more.
		if (lists.size() == 0)
			return;
		
		// Names are filled in the lists' iteration order, and the tapped index is looked up with
		// lists.get(which); with three lists, tapping the second name inserts into lists.get(1).
		String[] items = new String[lists.size()];
		int i = 0;
		for (UserFiguresList list : lists) {
			items[i++] = list.getName();
		}
		new AlertDialog.Builder(this)
            .setTitle(R.string.dlg_title_add_to_list)
            .setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	data.insertFigureInUserList(lists.get(which), figure);
                }
            })
            .show();
	}

    public void openUserList(long id) {
        // Switches the frame to the user-list fragment first, then asks it to show the list with
        // this id.
        onNavigationDrawerItemSelected(NAV_POS_USERLIST);
        mUserListFragment.showUserList(id);
    }

    public void showSelectFigure(FiguresListFragment.OnFigureSelectedListener listener) {
        // A separate figures list instance whose selections go to the given listener; it carries
        // no tag, and the back stack entry lets back pop it to return to the replaced screen.
        FiguresListFragment selectFiguresListFragment = new FiguresListFragment();
        FragmentManager fragmentManager = getFragmentManager();

        selectFiguresListFragment.setOnFigureSelectedListener(listener);
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, selectFiguresListFragment)
                .addToBackStack(null)
                .commit();
        setTitle(getString(R.string.figures));
        // The picker position makes the toolbar show the search menu and sends back presses to the
        // popping branch in onBackPressed.
        mNavigationPos = NAV_POS_SELECTFIGURE;
        invalidateOptionsMenu();
    }

}
