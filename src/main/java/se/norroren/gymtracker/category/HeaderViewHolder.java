/*
 * Holds the widgets of one category header row, so the adapter does the lookups only once per
 * recycled view.
 */
package se.norroren.gymtracker.category;

import android.widget.ImageButton;
import android.widget.TextView;

class HeaderViewHolder {
	final ExpandableCategoryListAdapter adapter;
	ImageButton editCategoryButton;
	TextView categoryName;
	TextView exerciseCount;
	
	HeaderViewHolder(ExpandableCategoryListAdapter expandableCategoryListAdapter) {
		adapter = expandableCategoryListAdapter;
	}	
}
