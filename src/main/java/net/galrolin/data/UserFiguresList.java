/*
 * A named, id-tagged list of figure items that computes its average level and its skill progress
 * from the figures it holds; both values are recomputed on every call and are 0 when the list is
 * empty.
 */
package net.galrolin.data;

import java.util.ArrayList;

/**
 * User created lists of figures
 *
 */
public class UserFiguresList extends ArrayList<UserListFigureItem> {
	protected String m_Name;
  protected long m_Id;

	protected float m_Level = -1; //This means uncalculated value
	protected float m_Progress = -1; //As above

	public UserFiguresList(long id, String name)
	{
		m_Id = id;
		m_Name = name;
	}
		
	public String getName()
	{
		return m_Name;
    }

    public long getId()
	{
        return m_Id;
    }
	public void setName(String name)
	{
		m_Name = name;
	}
	
	/**
	 * A float average; e.g. levels 1 and 2 give 1.5.
	 */
	public float getAvgLevel()
	{
		m_Level = 0;
		if (size() > 0)
		{
			for (int i = 0; i < size(); ++i)
			{
				UserListFigureItem item = get(i);
				Figure fig = item.getFigure();
				m_Level += fig.getLevel();
			}
			m_Level /= size();
		}
		return m_Level;
	}
	/**
	 * A symmetric figure counts one side and an asymmetric figure counts both; e.g. a symmetric
	 * figure with skill 4 and an asymmetric one with skills 2 and 3 give (4 + 2 + 3) / 3 = 3.0.
	 */
	public float getProgress()
	{
		m_Progress = 0;
		if (size() > 0)
		{
			int halftotal = 0;
			for (int i = 0; i < size(); ++i)
			{
				UserListFigureItem item = get(i);
				Figure fig = item.getFigure();
				if (fig.getSymmetric())
				{
					++halftotal;
					m_Progress += fig.getLeftSkill();
				}
				else
				{
					halftotal += 2;
					m_Progress += fig.getLeftSkill() + fig.getRightSkill();
				}
			}
			m_Progress /= halftotal;
		}
		return m_Progress;
	}
}
