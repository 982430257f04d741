/*
 * Lists the user's figure lists and lets the user open, create, rename or delete one. The list
 * reference is fetched from the data source once, when the fragment object is built. After each
 * change, updateList wraps that same reference in a fresh adapter. A tap hands the list's ID to
 * MainFrameActivity.openUserList, the add button and the new-list toolbar action open a name
 * prompt, and the context menu removes or renames. Every create, rename and delete goes through
 * the data source before the list is redrawn.
 */
package net.galrolin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ListView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.List;

import net.galrolin.data.UserFiguresList;

public class UserListsFragment extends Fragment implements AdapterView.OnItemClickListener, Toolbar.OnMenuItemClickListener {
    private ListView mListView;

    /**
     * Fetched at construction, before onCreate. Positions from taps and context menus index into
     * this same list.
     */
    private List<UserFiguresList> mUserFiguresLists = App.getInstance().getDataSource().getUserFiguresLists();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_lists, container, false);

        mListView = rootView.findViewById(R.id.listViewUserLists);
        mListView.setOnItemClickListener(this);
        // This view replaces the list whenever the adapter has no items.
        mListView.setEmptyView(rootView.findViewById(R.id.textViewRightFootLabel));

        registerForContextMenu(mListView);

        // Runs after mListView is assigned, because updateList sets the adapter on it.
        updateList();

        FloatingActionButton fab = rootView.findViewById(R.id.floatingButton_add_list);
        fab.setImageDrawable(new IconicsDrawable(getActivity()).icon(GoogleMaterial.Icon.gmd_add));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogNewList();
            }
        });

        return rootView;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_new_list:
                dialogNewList();
                return true;
            default:
                // Toolbar items not handled here fall through to the fragment's default option
                // handling.
                return super.onOptionsItemSelected(item);
        }
    }

    protected void updateList() {
        // A new adapter is built on each call rather than notifying the old one. It wraps
        // mUserFiguresLists, so it shows whatever that list holds at the time.
        UserFiguresListItemAdapter adapterUserList = new UserFiguresListItemAdapter(getActivity(), mUserFiguresLists);
        mListView.setAdapter(adapterUserList);
    }


    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        UserFiguresList itList = mUserFiguresLists.get(position);

        ((MainFrameActivity) getActivity()).openUserList(itList.getId());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The target list is looked up from the long-pressed position before either action runs.
        // Remove deletes it by ID; rename opens the prompt with the name filled in.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        UserFiguresList itList = mUserFiguresLists.get(info.position);
        switch (item.getItemId()) {
            case R.id.menuitem_remove:
                App.getInstance().getDataSource().deleteUserList(itList.getId());
                updateList();
                return true;
            case R.id.menuitem_rename:
                dialogRename(itList);
                return true;
            default:
                return false;
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.user_figureslists_popup_menu, menu);

    }


    /**
     * The dialog is not cancelable, so only OK or Cancel closes it.
     */
    protected void dialogNewList() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View new_list_prompter_view = li.inflate(R.layout.text_prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(new_list_prompter_view);

        final EditText input_text = new_list_prompter_view.findViewById(R.id.editTextNewFiguresList);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The entered text goes to insertUserList as is, with no emptiness check,
                        // and then the list is redrawn.
                        String name = input_text.getText().toString();
                        App.getInstance().getDataSource().insertUserList(name);
                        updateList();
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Same prompt layout as dialogNewList, reused to rename the given list.
     */
    protected void dialogRename(final UserFiguresList userList) {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View new_list_prompter_view = li.inflate(R.layout.text_prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(new_list_prompter_view);

        final EditText input_text = new_list_prompter_view.findViewById(R.id.editTextNewFiguresList);

        // Prefill it with the current name
        input_text.setText(userList.getName());

        // Show dialog
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String name = input_text.getText().toString();
                        // An empty name closes the dialog and leaves the list and its name
                        // unchanged.
                        if (!name.isEmpty()) {
                            App.getInstance().getDataSource().renameUserList(userList.getId(), name);
                            updateList();
                        }
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                input_text.setText("");
                                dialog.cancel();
                            }
                        }
                );

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

}
