/*
 * ListView adapter over a list of Figures. Each row shows the figure's name, type, level bar and
 * text, and two skill wheels, plus badges for favourite, hidden and new figures. setList swaps in
 * a new backing list and refreshes the view. getView inflates a fresh row on each call, so every
 * row starts from the layout's defaults and only the non-default states need to be set. Row ids
 * are the figure ids.
 */
package net.galrolin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

import net.galrolin.data.Figure;

public class FigureItemAdapter extends BaseAdapter
{

	/**
	 * The list is held by reference, not copied.
	 */
	private ArrayList<Figure> mFigures;

	public FigureItemAdapter(ArrayList<Figure> itemList)
	{
		mFigures = itemList;
	}

	public void setList(ArrayList<Figure> list)
	{
		mFigures = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return mFigures.size();
	}

	@Override
	public Figure getItem(int position)
	{
		return mFigures.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The figure's id is used as the row id, so ListView click callbacks receive it as their
		// id argument.
		return mFigures.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Context context = parent.getContext();
		final ImageView[] ImagesRightWheel = new ImageView[4];
		final ImageView[] ImagesLeftWheel = new ImageView[4];

		// Passing false keeps the row unattached. The parent only provides layout params, and the
		// ListView adds the row itself.
		final View row = LayoutInflater.from(context).inflate(R.layout.figures_list_item, parent, false);

		TextView title;
		title = row.findViewById(R.id.TextViewFigureTitle);
		Figure figure = mFigures.get(position);
		title.setText(figure.getName());
		TextView type = row.findViewById(R.id.TextViewListItemFigureType);
		type.setText(figure.getTypeString());
		ProgressBar progressBar = row.findViewById(R.id.figureListItemProgressBarLevel);
		progressBar.setProgress(figure.getLevel());

		TextView levelLabel = row.findViewById(R.id.TextViewListItemLevel);
		Resources resources = context.getResources();
		String level_label = String.format(resources.getString(R.string.level_int), figure.getLevel());
		levelLabel.setText(level_label);

		ImagesRightWheel[0] = row.findViewById(R.id.ImageViewRight1);
		ImagesRightWheel[1] = row.findViewById(R.id.ImageViewRight2);
		ImagesRightWheel[2] = row.findViewById(R.id.ImageViewRight3);
		ImagesRightWheel[3] = row.findViewById(R.id.ImageViewRight4);

		ImagesLeftWheel[0] = row.findViewById(R.id.ImageViewLeft1);
		ImagesLeftWheel[1] = row.findViewById(R.id.ImageViewLeft2);
		ImagesLeftWheel[2] = row.findViewById(R.id.ImageViewLeft3);
		ImagesLeftWheel[3] = row.findViewById(R.id.ImageViewLeft4);

		// Each foot's skill value picks what its four wheel images show.
		Figure.wheelsImages(ImagesLeftWheel, figure.getLeftSkill());
		Figure.wheelsImages(ImagesRightWheel, figure.getRightSkill());

		// A symmetric figure shows only the left wheel, whose label reads as both feet.
		if (figure.getSymmetric())
		{
			for (int i = 0; i < 4; i++)
			{
				ImagesRightWheel[i].setVisibility(View.INVISIBLE);
			}

			TextView leftLabel = row.findViewById(R.id.textViewLeftFootLabel);
			leftLabel.setText(context.getString(R.string.both));
			View rightLabel = row.findViewById(R.id.textViewRightFootLabel);
			rightLabel.setVisibility(View.INVISIBLE);
		}

		ImageView vFav = row.findViewById(R.id.imageViewFav);

		// The heart icon is set on every row, but only favourite rows make it visible. Other rows
		// keep the visibility the layout gives that view.
		IconicsDrawable icon = new IconicsDrawable(context)
				.icon(GoogleMaterial.Icon.gmd_favorite)
				.color(Color.RED)
				;
		vFav.setImageDrawable(icon);
		if (figure.getFavourite())
		{
			vFav.setVisibility(View.VISIBLE);
		}


		if (figure.getHidden())
		{
			View v = row.findViewById(R.id.imageViewHidden);
			v.setVisibility(View.VISIBLE);
			// Hidden figures get a tiled disabled background and are drawn at 25% opacity. The
			// cast expects the disabled_bg drawable to be a bitmap.
			BitmapDrawable bg = (BitmapDrawable) context.getResources().getDrawable(R.drawable.disabled_bg);
			bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			row.setBackgroundDrawable(bg);
			row.setAlpha(0.25f);
		}
		if (figure.getIsNew())
		{
			View v = row.findViewById(R.id.imageViewNewFigure);
			v.setVisibility(View.VISIBLE);
		}
		return row;
	}
}
