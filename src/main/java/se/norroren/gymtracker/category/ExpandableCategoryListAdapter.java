/*
 * Backs an expandable list whose groups are exercise categories and whose children are exercise
 * templates, both user-defined and sample ones. The headers list fixes the group order, and the
 * children map links each header to its row list. Each row view is inflated once, and its widgets
 * are cached in a view holder kept in the view's tag. On every bind the adapter reloads the
 * template from the database helper by ID. Adding or removing a category changes both the list and
 * the map before notifying the list. editCategoryDialog keeps the dialog last opened from a
 * header, so purchase and removal events can reach it.
 */
package se.norroren.gymtracker.category;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseCategory;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.IExerciseTemplate;
import se.norroren.gymtracker.data.SampleExerciseTemplate;
import se.norroren.gymtracker.main.GymTrackerApplication;

public class ExpandableCategoryListAdapter extends BaseExpandableListAdapter {
	private final GymTrackerApplication app;
	private final DatabaseHelper databaseHelper;
	private final Activity parentActivity;
	/**
	 * Positions in this list are the group positions, and every header in it must also be a key in
	 * children, or getChild and getChildrenCount will throw a NullPointerException on the missing
	 * entry.
	 */
	private List<CategoryListGroupHeader> headers;
	private HashMap<CategoryListGroupHeader, List<IExerciseTemplate>> children;
	/**
	 * Format string read once and filled in with a template's rest value each time a user row is
	 * bound.
	 */
	private final String restLabelWithValue;
	final Fragment parentFragment;
	/**
	 * Set when a header's edit button is clicked, and stays null until then; removeCategory
	 * dismisses it and clears it.
	 */
	EditCategoryDialog editCategoryDialog;
	
	public ExpandableCategoryListAdapter(Fragment currentParentFragment, List<CategoryListGroupHeader> listDataHeader,
			HashMap<CategoryListGroupHeader, List<IExerciseTemplate>> listChildData) {
		app = (GymTrackerApplication)currentParentFragment.getActivity().getApplication();
		databaseHelper = app.getDatabaseHelper();
		parentActivity = currentParentFragment.getActivity();
		parentFragment = currentParentFragment;
		this.headers = listDataHeader;
		this.children = listChildData;
		restLabelWithValue = parentActivity.getResources().getString(R.string.rest_label_with_value);
	}

	public void addNewCategory(ExerciseCategory category) {
		// A new category starts with a stored count of 0 and an empty child list, so its header
		// shows "[0]" and it cannot be expanded into any rows.
		CategoryListGroupHeader header = new CategoryListGroupHeader(category, 0);
		headers.add(header);
		children.put(header,new ArrayList<IExerciseTemplate>());
		notifyDataSetChanged();
	}
	
	public void fullVersionPurchased() {
		if (editCategoryDialog != null) editCategoryDialog.activateFullVersionDialog();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The group position picks the header, and that header is the key for its child list.
		return this.children.get(this.headers.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// IDs are just positions, which fits hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder viewHolder;
		View rowView = convertView;
		// Inflates and looks up the widgets only when there is no recycled view; later binds reuse
		// the holder stored in the tag.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.listview_category_group_child_exercise_item, null);
			viewHolder = new ChildViewHolder(this);
			viewHolder.exerciseName = (TextView) rowView.findViewById(R.id.exerciseNameTextView);
			viewHolder.restValue = (TextView) rowView.findViewById(R.id.exerciseRestValueText);
			viewHolder.colorValue = (TextView)rowView.findViewById(R.id.exerciseColorText);
			viewHolder.dayText = (TextView)rowView.findViewById(R.id.dayTextView);
			viewHolder.categoriesText = (TextView)rowView.findViewById(R.id.categoriesTextView);
			viewHolder.editExerciseButton = (ImageButton)rowView.findViewById(R.id.editExerciseButton);
			rowView.setTag(viewHolder);
		} 
		// fill in data
		viewHolder = (ChildViewHolder)rowView.getTag();
        // Only the ID and the sample flag of the list item are used; the data shown is loaded
        // again from the database on each bind.
        final IExerciseTemplate template = (IExerciseTemplate) getChild(groupPosition, childPosition);        
		// is sample
        if (template.isSample()) {
        	viewHolder.exerciseName.setText(template.getName());
        	// Sample rows hide rest, color, day and the edit button; INVISIBLE rather than GONE
        	// keeps the row's layout the same as a user row.
        	viewHolder.restValue.setVisibility(View.INVISIBLE);
        	viewHolder.colorValue.setVisibility(View.INVISIBLE);
        	viewHolder.dayText.setVisibility(View.INVISIBLE);
        	viewHolder.editExerciseButton.setVisibility(View.INVISIBLE);
        	SampleExerciseTemplate sampleTemplate = databaseHelper.getSampleExerciseTemplate(template.getID());
        	List<ExerciseCategory> categories = databaseHelper.lookupCategoriesForSampleExerciseTemplate(sampleTemplate,true);
        	// Called before the category string is built from the categories just looked up.
        	sampleTemplate.resetCategoriesString();
        	viewHolder.categoriesText.setText(sampleTemplate.getCategoriesString(categories));
        }
        // is user template
        else {
        	ExerciseTemplate userTemplate = databaseHelper.getExerciseTemplate(template.getID());
        	viewHolder.exerciseName.setText(userTemplate.getName());
        	// Rest is shown only when it is positive, for example 90 is formatted into the label,
        	// while 0 hides the field.
        	if (userTemplate.getRest() > 0) {
          		viewHolder.restValue.setText(String.format(restLabelWithValue,userTemplate.getRest()));
        		viewHolder.restValue.setVisibility(View.VISIBLE);
        	}
        	else {
        		viewHolder.restValue.setVisibility(View.INVISIBLE);
        	}
        	// A template with no color hides the color field instead of leaving text from a
        	// recycled row.
        	if (userTemplate.getColor() != null) {
        		String colorText = userTemplate.getColor().getName();
        		viewHolder.colorValue.setText(colorText);
        		viewHolder.colorValue.setTextColor(userTemplate.getColor().getColor());
        		viewHolder.colorValue.setVisibility(View.VISIBLE);
        	}
        	else {
        		viewHolder.colorValue.setVisibility(View.INVISIBLE);
        	}
        	// Set visible again on each bind because a recycled sample row left them hidden.
        	viewHolder.dayText.setText(userTemplate.getScheduleDay().getName());
        	viewHolder.dayText.setVisibility(View.VISIBLE);
        	viewHolder.editExerciseButton.setVisibility(View.VISIBLE);
        	List<ExerciseCategory> categories = databaseHelper.lookupCategoriesForExerciseTemplate(userTemplate, true);
        	viewHolder.categoriesText.setText(userTemplate.getCategoriesString(categories));
        }
		return rowView;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return this.children.get(this.headers.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.headers.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.headers.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		HeaderViewHolder headerViewHolder;
	    // Final so that the click listener below captures this group's header.
	    final CategoryListGroupHeader header = (CategoryListGroupHeader) getGroup(groupPosition);		
		View headerRowView = convertView;
		if (headerRowView == null) {
			headerViewHolder = new HeaderViewHolder(this);
	        LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService
	                (Context.LAYOUT_INFLATER_SERVICE);
	        headerRowView = inflater.inflate(R.layout.listview_category_group_header, null);
			headerViewHolder.editCategoryButton = (ImageButton) headerRowView.findViewById(R.id.editCategoryButton);
			// Keeps the button from taking focus, so the group row itself can still handle clicks
			// to expand or collapse.
			headerViewHolder.editCategoryButton.setFocusable(false);
			headerViewHolder.categoryName = (TextView) headerRowView.findViewById(R.id.categoryNameTextView);
			headerViewHolder.exerciseCount = (TextView) headerRowView.findViewById(R.id.numberOfExercisesInCategorytextView);
			headerRowView.setTag(headerViewHolder);
		}
		// fill in data
		headerViewHolder = (HeaderViewHolder)headerRowView.getTag();
		// The listener is replaced on every bind because a recycled header view may now show a
		// different group.
		headerViewHolder.editCategoryButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	ExerciseCategory category = header.getCategory();
		    	 // Keeps a reference to the dialog so fullVersionPurchased and removeCategory can
		    	 // reach it later.
		    	 editCategoryDialog = EditCategoryDialog.newInstance(category, parentFragment.getFragmentManager());
		    }
		});
		headerViewHolder.categoryName.setText(header.getCategoryName());
		// The count comes from the number stored in the header, not from the size of the child
		// list; a stored 3 is shown as "[3]".
		headerViewHolder.exerciseCount.setText("[" + header.getNumberOfChildExercises() + "]");
		return headerRowView;
	}

	@Override 
	public boolean hasStableIds() { 
		return false; 
	}

	@Override 
	public boolean isChildSelectable(int groupPosition, int childPosition) { 
		// Child rows cannot be selected; the edit button is the only control a row holds.
		return false; 
	}

	public void removeCategory(ExerciseCategory category) {
		CategoryListGroupHeader header = null;
		// Linear search for the first header whose category equals the given one; header is reset
		// to null after each miss, so it is still null when there is no match.
		Iterator<CategoryListGroupHeader> iter = headers.iterator();
		while (iter.hasNext()) {
			header = iter.next();
			if (header.getCategory().equals(category)) break;
			header = null;
		}
		if (header != null) {
			headers.remove(header);
			children.remove(header);
			notifyDataSetChanged();
		}
		// The open edit dialog is dismissed and cleared even when no matching header was found.
		if (editCategoryDialog != null) {
			editCategoryDialog.dismiss();
			editCategoryDialog = null;
		}
	}

	/**
	 * Only asks for a redraw, because getGroupView reads the category name from the header on the
	 * next bind.
	 */
	public void renamedCategory(ExerciseCategory category, String oldName) {
		notifyDataSetChanged();
	}
}
