/*
 * Shows one user figure list: a header with average level, progress and figure count, above a
 * drag-sortable list of its figures. The list ID must be given through showUserList before the
 * view is built. onCreateView resolves that ID to a UserFiguresList, and this fragment and its
 * UserListItemAdapter both hold that same object, so edits made through either show in the other.
 * Row taps open FigureDetailsActivity, and the context menu moves or removes entries. The add
 * button hands this fragment to the activity's figure picker, which reports the choice back
 * through onShortPressFigure.
 */
package net.galrolin;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mobeta.android.dslv.DragSortListView;

import net.galrolin.data.ConesDataSource;
import net.galrolin.data.Figure;
import net.galrolin.data.UserFiguresList;
import net.galrolin.data.UserListFigureItem;

public class UserListFragment extends Fragment implements AdapterView.OnItemClickListener, DragSortListView.DropListener, Toolbar.OnMenuItemClickListener, FiguresListFragment.OnFigureSelectedListener {
    private DragSortListView mListView;

    /**
     * -1 means no list was chosen. onCreateView only looks up the list and builds the adapter when
     * the ID is >= 0. It is saved with the instance state, so a recreated fragment shows the same
     * list.
     */
    protected long mUserListID = -1;
    /**
     * The list being shown; the adapter holds this same object, so removing an entry here changes
     * what the adapter draws.
     */
    UserFiguresList mUserFiguresList;
    UserListItemAdapter mFigureItemAdapter;

    /**
     * Refreshes the header and the rows each time the fragment resumes, so figures added through
     * the picker or changed elsewhere appear.
     */
    @Override
    public void onResume() {
        updateView();
        mFigureItemAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_list, container, false);

        mListView = view.findViewById(R.id.listViewUserListFigures);
        mListView.setDropListener(this);

        // A saved ID replaces one set before recreation; if the key is missing it falls back to
        // -1.
        if (savedInstanceState != null)
            mUserListID = savedInstanceState.getLong("mUserListID", -1);

        // Cones list has been set in showUserList(long idx)
        if (mUserListID >= 0) {
            mUserFiguresList = ConesDataSource.Instance.getUserFiguresLists().findById(mUserListID);
            mFigureItemAdapter = new UserListItemAdapter(getActivity(), mUserFiguresList, R.id.drag_drop_handler);
            mListView.setAdapter(mFigureItemAdapter);
        }

        mListView.setClickable(true);
        mListView.setOnItemClickListener(this);

        FloatingActionButton fab = view.findViewById(R.id.floatingButton_add_figure);
        fab.setImageDrawable(new IconicsDrawable(getActivity()).icon(GoogleMaterial.Icon.gmd_add));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFigure();
            }
        });

        // Long-pressing a row opens the menu built in onCreateContextMenu, which
        // onContextItemSelected handles.
        registerForContextMenu(mListView);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the ID is saved; onCreateView looks the list up again.
        outState.putLong("mUserListID", mUserListID);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_user_list_drag:
                // The adapter's flag is read and the new value goes to both the list view and the
                // adapter, so the drag gesture and the drawn rows agree. notifyDataSetChanged then
                // rebuilds every row for the new mode.
                boolean drag = !(mFigureItemAdapter.getDragEnabled());
                mListView.setDragEnabled(drag);
                mFigureItemAdapter.setDragEnabled(drag);
                mFigureItemAdapter.notifyDataSetChanged();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menuitem_move:
                // Same toggle as the toolbar drag action.
                boolean drag = !(mFigureItemAdapter.getDragEnabled());
                mListView.setDragEnabled(drag);
                mFigureItemAdapter.setDragEnabled(drag);
                mFigureItemAdapter.notifyDataSetChanged();
                return true;
            case R.id.menuitem_remove:
                // The figure is read before it is removed from the in-memory list, because after
                // the removal this position points at the next entry. The data source delete and
                // the local remove keep the stored and shown lists in step.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                UserListFigureItem itUserFigure = mUserFiguresList.get(info.position);
                App.getInstance().getDataSource().deleteFigureFromUserList(itUserFigure);
                mUserFiguresList.remove(info.position);

                // Redraws the rows, then updateView recomputes the count, progress and average
                // level without the removed figure.
                mFigureItemAdapter.notifyDataSetChanged();
                updateView();
                return true;
            default:
                return false;
        }
    }


    protected void updateView() {
        // The list progress is scaled by 100/4; a value of 3 gives 75, shown as "(75%)" and set on
        // the bar as 75.
        float progress = mUserFiguresList.getProgress() * 100 / 4;
        float level = mUserFiguresList.getAvgLevel();


        View rootView = getView();

        // Update title
        getActivity().setTitle(mUserFiguresList.getName());

        TextView textViewAvgLevel = rootView.findViewById(R.id.textViewAvgLevel);
        // One decimal is shown, so a level of 2.46 reads "(2.5)", while the bar below gets the
        // truncated int 2.
        textViewAvgLevel.setText(String.format("(%1.1f)", level));

        TextView textViewProgress = rootView.findViewById(R.id.textViewTask);
        textViewProgress.setText(String.format("(%.0f%%)", progress));

        ProgressBar pb = rootView.findViewById(R.id.progressBarAvgLevel);
        pb.setProgress((int) level);

        ProgressBar pFigureListProgress = rootView.findViewById(R.id.progressListProgress);

        pFigureListProgress.setProgress((int) progress);

        TextView textViewNFigures = rootView.findViewById(R.id.textViewFiguresN);
        textViewNFigures.setText(String.format("%d", mUserFiguresList.size()));
    }


    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        // Passes the tapped figure's ID under the "figure.id" extra.
        Intent intent = new Intent(getActivity(), FigureDetailsActivity.class);
        intent.putExtra("figure.id", mUserFiguresList.get(position).getFigure().getId());

        startActivity(intent);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.user_figureslist_popup_menu, menu);

    }


    @Override
    public void drop(int from, int to) {
        // This function is needed for DragSortListView
        mFigureItemAdapter.moveItems(from, to);
        // moveItems has already reordered and stored the list; this only redraws the rows in their
        // new order.
        mFigureItemAdapter.notifyDataSetChanged();
    }


    /**
     * Must be called before onCreateView, because that is where the ID becomes a list and an
     * adapter; an ID below 0 leaves both unset.
     */
    public void showUserList(long idx) {
        mUserListID = idx;
    }


    protected void addFigure() {
        ((MainFrameActivity) getActivity()).showSelectFigure(this);
    }

    /**
     * Called by the figure picker. The figure is inserted into this list through the data source,
     * back navigation leaves the picker, and a short "Added" toast confirms.
     */
    @Override
    public void onShortPressFigure(Figure figure) {
        ConesDataSource.Instance.insertFigureInUserList(mUserFiguresList, figure);
        getActivity().onBackPressed();
        Toast toast = Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT);
        toast.show();

    }

    /**
     * Long presses in the picker do nothing here.
     */
    @Override
    public void onLongPressFigure(Figure figure) {
    }
}
