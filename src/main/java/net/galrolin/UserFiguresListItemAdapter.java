/*
 * Builds one row per UserFiguresList, showing its name, figure count, average level and a
 * completion percentage, both as text and as two progress bars. Items are cast to UserFiguresList,
 * so the list must hold only that type.
 */
package net.galrolin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import net.galrolin.data.UserFiguresList;

public class UserFiguresListItemAdapter extends BaseAdapter {

	private Context m_Context;
	private List m_Items;

	public UserFiguresListItemAdapter(Context context, List items) {
		m_Context = context;
		m_Items = items;
	}
	
	@Override
	public int getCount() {
		return m_Items.size();
	}
	
	@Override
	public Object getItem(int index) {
		return m_Items.get(index);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes if items before it are added or
		// removed.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call rather than reusing convertView.
		View view = li.inflate(R.layout.user_lists_item, parent, false);

		// Retrive data according to the position from iteration
		UserFiguresList ufl = (UserFiguresList)m_Items.get(position);
		
		// Total figures by level
		int totalFigLevels = 4;

		float progress = ufl.getProgress();
		// Progress is scaled against four levels. For example, progress 3 gives 3 * 100 / 4 = 75,
		// shown as "(75%)".
		float percent = progress * 100  / totalFigLevels;
		
		// Average
		float avgLevel = ufl.getAvgLevel();
		
		// View by id
		TextView textViewName = view.findViewById(R.id.textViewUserFigureListName);
		textViewName.setText(ufl.getName());
		
		// Number of figures
        TextView textViewTotalFigures = view.findViewById(R.id.textViewNFigures);
        textViewTotalFigures.setText(String.format("%d", ufl.size()));
        
        // Average level
  		TextView textViewAverage = view.findViewById(R.id.textViewLevelAverage);
		textViewAverage.setText(String.format("(%1.1f)", avgLevel));
		
 		// Percent on text
        TextView textPercent = view.findViewById(R.id.textViewPercent);
        textPercent.setText(String.format("(%.0f%%)", percent));
        
		// Level by progress
		ProgressBar progressAvgColor = view.findViewById(R.id.progressListAvgLevel);
		// The cast truncates, so an average of 2.7 sets the bar to 2 while the text shows "(2.7)".
		progressAvgColor.setProgress((int)avgLevel);

		// Percent by progress        
		ProgressBar progress100 = view.findViewById(R.id.progressListProgress);
		// The percentage is truncated the same way, so 62.5 fills the bar to 62.
		progress100.setProgress((int)percent);

        return view;
	}

}
