/*
 * A list of user figure lists; findById scans them in order and returns the first with a matching
 * id, or null when none matches.
 */
package net.galrolin.data;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Collection of the user created lists of figures
 *
 */
public class UserFiguresLists extends ArrayList<UserFiguresList>
{
	public UserFiguresList findById(long id)
	{
		Iterator<UserFiguresList> iterator = iterator();
		while (iterator.hasNext())
		{
			UserFiguresList userlistfigures = iterator.next();
			if (userlistfigures.getId() == id)
                return userlistfigures;
		}
		return null;
	}
}
