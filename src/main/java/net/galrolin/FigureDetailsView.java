/*
 * Custom view that shows one Figure as the list header and lets the user edit it in place.
 * setFigure stores the figure and fills the inflated layout: name, level bar and text, one cone
 * image per period, the new badge, the hidden and favourite checkboxes, and a four-image skill
 * wheel for each foot. Clicking a wheel cycles that foot's skill, and clicking favourite toggles
 * the flag and the heart colour; both report through EventsListener when one is set. The hidden
 * checkbox instead refilters the figure lists and notifies ConesDataSource.Instance directly. The
 * checkbox handlers use mFigure, so setFigure must come first.
 */
package net.galrolin;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import net.galrolin.data.ConesDataSource;
import net.galrolin.data.Figure;

public class FigureDetailsView extends RelativeLayout implements View.OnClickListener
{
	/**
	 * Told after a wheel or favourite edit, but not after the hidden checkbox is toggled.
	 */
	interface EventsListener
	{
		void onFigureChanged();
	}
	private Figure mFigure;
	/**
	 * Four image views per foot, filled in the constructor and drawn from a skill value by
	 * Figure.wheelsImages.
	 */
	private ImageView[] ImagesRightWheel = new ImageView[4];
	private ImageView[] ImagesLeftWheel = new ImageView[4];
	private final CheckBox mCheckBoxHidden;
	private EventsListener mEventsListener;
	private CheckBox mCheckBoxFavourite;
	private final IconicsDrawable mFavIcon;
	private View.OnClickListener mLeftListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Skills cycle from 0 to 4 and wrap: skill 4 plus one is 5, and 5 % 5 gives 0. The
			// images are redrawn before the figure is updated.
			int newSkill = (mFigure.getLeftSkill() + 1) % 5;
			Figure.wheelsImages(ImagesLeftWheel, newSkill);
			mFigure.setLeftSkill(newSkill);
			if (mEventsListener != null)
			{
				mEventsListener.onFigureChanged();
			}
		}
	};
	private View.OnClickListener mRightListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Right-foot version of the same cycle, 0 to 4 with wrap-around.
			int newSkill = (mFigure.getRightSkill() + 1) % 5;
			Figure.wheelsImages(ImagesRightWheel, newSkill);
			mFigure.setRightSkill(newSkill);
			if (mEventsListener != null)
			{
				mEventsListener.onFigureChanged();
			}
		}
	};

	public void setEventsListener(EventsListener eventsListener)
	{
		mEventsListener = eventsListener;
	}

	public FigureDetailsView(Context context)
	{
		super(context);
		// Inflating with this view as the root attaches the layout's children directly, so the
		// later findViewById calls on this view find them.
		View view = LayoutInflater.from(getContext())
								  .inflate(R.layout.figure_details_view, this);
		mCheckBoxHidden = view.findViewById(R.id.checkBoxHidden);
		mCheckBoxHidden.setOnClickListener(this);
		mCheckBoxFavourite = view.findViewById(R.id.checkBoxFavourite);
		mCheckBoxFavourite.setOnClickListener(this);

		// A single drawable is kept so its colour can be switched between red and gray later
		// without replacing the checkbox's button drawable.
		mFavIcon = new IconicsDrawable(context)
				.icon(GoogleMaterial.Icon.gmd_favorite)
				.sizeDp(22)
				.color(Color.GRAY);
		mCheckBoxFavourite.setButtonDrawable(mFavIcon);

		ImagesRightWheel[0] = view.findViewById(R.id.ImageViewRight1);
		ImagesRightWheel[1] = view.findViewById(R.id.ImageViewRight2);
		ImagesRightWheel[2] = view.findViewById(R.id.ImageViewRight3);
		ImagesRightWheel[3] = view.findViewById(R.id.ImageViewRight4);

		ImagesLeftWheel[0] = view.findViewById(R.id.ImageViewLeft1);
		ImagesLeftWheel[1] = view.findViewById(R.id.ImageViewLeft2);
		ImagesLeftWheel[2] = view.findViewById(R.id.ImageViewLeft3);
		ImagesLeftWheel[3] = view.findViewById(R.id.ImageViewLeft4);


	}

	public void setFigure(Figure figure)
	{
		mFigure = figure;
		updateFigureDetails();
	}

	private void updateFigureDetails()
	{
		// A null figure leaves the views as they were.
		if (mFigure != null)
		{
			TextView figureTitle = this.findViewById(R.id.figureDetailsTitle);
			figureTitle.setText(mFigure.getName());
			ProgressBar progressBar = this.findViewById(R.id.figureListItemProgressBarLevel);
			progressBar.setProgress(mFigure.getLevel());

			final TextView textViewFigureLevel = this.findViewById(R.id.figureLevelStr);
			textViewFigureLevel.setText(String.format(getContext().getString(R.string.level_int), mFigure.getLevel()));

			mCheckBoxHidden.setChecked(mFigure.getHidden());
			mCheckBoxFavourite.setChecked(mFigure.getFavourite());
			// The heart colour follows the checkbox state just set: red when checked, gray when
			// not.
			if (mCheckBoxFavourite.isChecked())
			{
				mFavIcon.color(Color.RED);
			}
			else
			{
				mFavIcon.color(Color.GRAY);
			}

			LinearLayout conesLayout = this.findViewById(R.id.conesLayout);
			// Existing cones are cleared so that rebinding does not append more. Example: a period
			// of 3 leaves exactly three cone images.
			conesLayout.removeAllViews();
			for (int i = 0; i < mFigure.getPeriod(); i++)
			{
				ImageView v = new ImageView(getContext());
				v.setImageDrawable(getResources().getDrawable(R.drawable.cone));
				conesLayout.addView(v);
				// Converts 28dp to pixels with rounding: at density 2.0 this is 56.5, which
				// becomes 56 px. The layout params exist because addView has already run.
				int px = (int) (28 * getResources().getDisplayMetrics().density + 0.5f);
				v.getLayoutParams().width = px;
			}

			// A symmetric figure uses one skill for both feet. The left label reads as both feet,
			// and the right label and right wheel are hidden.
			if (mFigure.getSymmetric())
			{
				TextView leftLabel = this.findViewById(R.id.textViewLeftFootLabel);
				leftLabel.setText(getContext().getString(R.string.both_foot_skill));
				View rightLabel = this.findViewById(R.id.textViewRightFootLabel);
				rightLabel.setVisibility(View.INVISIBLE);
			}

			if (mFigure.getIsNew())
			{
				View v = this.findViewById(R.id.imageViewNewFigure);
				v.setVisibility(View.VISIBLE);
			}

			Figure.wheelsImages(ImagesLeftWheel, mFigure.getLeftSkill());
			Figure.wheelsImages(ImagesRightWheel, mFigure.getRightSkill());

			// Wheel listeners are attached here, not in the constructor, so the wheels only
			// respond once a figure is bound.
			for (int i = 0; i <= 3; i++)
			{
				ImagesRightWheel[i].setOnClickListener(mRightListener);
				ImagesLeftWheel[i].setOnClickListener(mLeftListener);
				if (mFigure.getSymmetric())
				{
					ImagesRightWheel[i].setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override public void onClick(View v)
	{
		if (v == mCheckBoxHidden)
		{
			// The figure lists are refiltered and the data source notified directly, without going
			// through mEventsListener.
			mFigure.setHidden(mCheckBoxHidden.isChecked());
			ConesDataSource.Instance.getFiguresData().updateFilters();
			ConesDataSource.Instance.notifyDatasetChanged();
		}
		else if (v == mCheckBoxFavourite)
		{
			// The flag takes the checkbox's new state, and the heart is recoloured to match it.
			mFigure.setFavourite(mCheckBoxFavourite.isChecked());
			if(mFigure.getFavourite())
			{
				mFavIcon.color(Color.RED);
			}
			else
			{
				mFavIcon.color(Color.GRAY);
			}
			if(mEventsListener != null)
			{
				mEventsListener.onFigureChanged();
			}
		}
	}

}
