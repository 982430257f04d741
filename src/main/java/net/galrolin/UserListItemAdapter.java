/*
 * Draws the rows of one UserFiguresList and reorders that list. Each row shows a figure's name,
 * type and level, its left and right wheel icons, and favourite and hidden markers. The drag flag
 * decides whether a row keeps the first child of its container. moveItems changes the shared list
 * in place and stores the new order through the data source, so the owning fragment only needs to
 * redraw.
 */
package net.galrolin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.galrolin.data.Figure;
import net.galrolin.data.UserFiguresList;
import net.galrolin.data.UserListFigureItem;

public class UserListItemAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Stored by reference, so changes the owning fragment makes to this list appear at the next
     * redraw.
     */
    private UserFiguresList mItems;
    private int mHandler;
    private boolean mDragEnabled = false;

    public UserListItemAdapter(Context context, UserFiguresList items, int handler) {
        mContext = context;
        mItems = items;
        mHandler = handler;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);

    }

    @Override
    public long getItemId(int position) {
        // The ID is the row position, so an item's ID changes when it moves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView ivRight[] = new ImageView[4];
        ImageView ivLeft[] = new ImageView[4];

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call, so each visibility change below starts from the
        // layout defaults and nothing carries over from another figure.
        View view = inflater.inflate(R.layout.user_list_item, parent, false);
        final Figure figure = mItems.get(position).getFigure();
        TextView tv = view.findViewById(R.id.TextViewFigureTitle);
        tv.setText(figure.getName());
        TextView tvType = view.findViewById(R.id.TextViewListItemFigureType);
        tvType.setText(figure.getTypeString());

        ProgressBar lvl = view.findViewById(R.id.figureListItemProgressBarLevel);
        lvl.setProgress(figure.getLevel());

        TextView tvLvl = view.findViewById(R.id.TextViewListItemLevel);
        tvLvl.setText(String.format(mContext.getResources().getString(R.string.level_int), figure.getLevel()));

        ivRight[0] = view.findViewById(R.id.ImageViewRight1);
        ivRight[1] = view.findViewById(R.id.ImageViewRight2);
        ivRight[2] = view.findViewById(R.id.ImageViewRight3);
        ivRight[3] = view.findViewById(R.id.ImageViewRight4);

        ivLeft[0] = view.findViewById(R.id.ImageViewLeft1);
        ivLeft[1] = view.findViewById(R.id.ImageViewLeft2);
        ivLeft[2] = view.findViewById(R.id.ImageViewLeft3);
        ivLeft[3] = view.findViewById(R.id.ImageViewLeft4);

        // Each side has four image views, which Figure.wheelsImages fills from the figure's left
        // or right skill.
        Figure.wheelsImages(ivLeft, figure.getLeftSkill());
        Figure.wheelsImages(ivRight, figure.getRightSkill());

        // For symmetric figures only the left set stays visible, its label shows the "both" string
        // and the right label is hidden. INVISIBLE keeps their space, so rows stay aligned.
        if (figure.getSymmetric()) {
            for (int i = 0; i < 4; i++)
                ivRight[i].setVisibility(View.INVISIBLE);

            TextView tvLeftFootLabel = view.findViewById(R.id.textViewLeftFootLabel);
            tvLeftFootLabel.setText(mContext.getString(R.string.both));

            TextView tvRightFootLabel = view.findViewById(R.id.textViewRightFootLabel);
            tvRightFootLabel.setVisibility(View.INVISIBLE);

        }

        if (figure.getFavourite()) {
            ImageView imageViewFav = view.findViewById(R.id.imageViewFav);
            imageViewFav.setVisibility(View.VISIBLE);
        }


        // Hidden figures get a visible marker, a repeating tiled background and 25% opacity.
        if (figure.getHidden()) {
                ImageView imageViewHidden = view.findViewById(R.id.imageViewHidden);
                imageViewHidden.setVisibility(View.VISIBLE);

                // Set background
                Resources res = mContext.getResources();
                BitmapDrawable bg = (BitmapDrawable) res.getDrawable(R.drawable.disabled_bg);
                bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                view.setBackgroundDrawable(bg);
                view.setAlpha(0.25f);
        }


        // With drag off, the first child of the row container is removed. After toggling the flag,
        // notifyDataSetChanged must run so rows are rebuilt with or without it.
        if (!mDragEnabled) {
            LinearLayout l = view.findViewById(R.id.linear_layout_user_list_item_container);
            l.removeViewAt(0);
        }

        return view;
    }

    public void setDragEnabled(boolean drag) {
        mDragEnabled = drag;
    }

    public boolean getDragEnabled() {
        return mDragEnabled;
    }

    /**
     * Removes the item, then inserts it at the target index: [A,B,C,D] with from 0 and to 2
     * becomes [B,C,D], then [B,C,A,D]. The whole list is then passed to the data source to store
     * the order.
     */
    public void moveItems(int from, int to) {
        UserListFigureItem item = mItems.get(from);
        mItems.remove(from);
        mItems.add(to, item);
        App.getInstance().getDataSource().updateUserFiguresListOrder(mItems);
    }

}
