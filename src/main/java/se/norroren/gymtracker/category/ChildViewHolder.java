/*
 * Holds the widget references of one exercise row, so the adapter can look them up once and reuse
 * them whenever the row is recycled.
 */
package se.norroren.gymtracker.category;

import android.widget.ImageButton;
import android.widget.TextView;

class ChildViewHolder {
	final ExpandableCategoryListAdapter adapter;
	ImageButton editExerciseButton;
	TextView exerciseName;
	TextView restValue;
	TextView colorValue;
	TextView dayText;
	TextView categoriesText;
	
	ChildViewHolder(ExpandableCategoryListAdapter expandableCategoryListAdapter) {
		adapter = expandableCategoryListAdapter;
	}	
}
