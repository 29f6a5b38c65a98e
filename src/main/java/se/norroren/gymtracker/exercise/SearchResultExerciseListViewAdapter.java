/*
 * Fills a search-result list in which exercise template rows are mixed with category header rows,
 * each kind using its own row layout. A category header is stored as an ExerciseTemplate that
 * carries only the category name, and its position is recorded in a sorted set. getItemViewType
 * checks that set, so the list hands back recycled rows only to items of the same kind. Exercise
 * rows show the name, a day or sample label, and a comma-joined category list loaded through
 * DatabaseHelper each time a row is bound. The row's add button passes the template and the target
 * ScheduleDay to the host activity when it implements EditScheduleActions.
 */
package se.norroren.gymtracker.exercise;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.TreeSet;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseCategory;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.IExerciseTemplate;
import se.norroren.gymtracker.data.SampleExerciseTemplate;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.main.EditScheduleActions;

public class SearchResultExerciseListViewAdapter extends ArrayAdapter<IExerciseTemplate> {

	private final FragmentActivity activity;
	private final DatabaseHelper databaseHelper;
	/**
	 * Stays null when the host activity does not implement EditScheduleActions, and addExercise
	 * then does nothing.
	 */
	private EditScheduleActions editProfileActionsActivity;
	private final ScheduleDay scheduleToImportTo;

    /**
     * Positions are recorded as getCount() - 1 when a header is added, so they match the list only
     * while items are appended in order.
     */
    private TreeSet<Integer> categoryPositions = new TreeSet<Integer>();

    private static final int TYPE_EXERCISE = 0;
    private static final int TYPE_CATEGORY = 1;

	public SearchResultExerciseListViewAdapter(FragmentActivity activity, int itemlayout,
			DatabaseHelper databaseHelper, ScheduleDay scheduleToImport) {
		super(activity, itemlayout);
		this.activity = activity;
		this.databaseHelper = databaseHelper;
		if (activity instanceof EditScheduleActions) {
			this.editProfileActionsActivity = (EditScheduleActions) activity;
		}
		this.scheduleToImportTo = scheduleToImport;
	}

	/**
	 * Called from each exercise row's add button; a click is ignored when there is no
	 * EditScheduleActions host.
	 */
	final void addExercise(IExerciseTemplate item) {
		if (editProfileActionsActivity != null) {
			editProfileActionsActivity.addExercise(item, scheduleToImportTo);
		}
	}

    public void addCategory(ExerciseCategory category) {
        // Header rows use a bare template holding only the category name, so headers and exercises
        // can share one ArrayAdapter list.
        ExerciseTemplate template = new ExerciseTemplate();
        template.setName(category.getName());
        this.add(template);
        // Example: with three items already in the list, the header lands at index 3 and
        // getCount() becomes 4, so 3 is recorded.
        categoryPositions.add(this.getCount() -1);
    }

    @Override
    public int getItemViewType(int position) {
        return categoryPositions.contains(position) ? TYPE_CATEGORY : TYPE_EXERCISE;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType can return (0 and 1) so that
        // recycled rows are sorted by type.
        return 2;
    }

	/**
	 * Caches a row's child views as the row's tag; exercise rows fill the first four fields and
	 * category rows fill only categoryName.
	 */
	class ViewHolder {
		public TextView exerciseName;
		public TextView dayText;
        public TextView categoryLabel;
		public Button addButton;
        public TextView categoryName;
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
        final int type = getItemViewType(position);
		// reuse views
		if (rowView == null) {
			ViewHolder viewHolder = new ViewHolder();
            // A recycled convertView always has the same view type as this position, so the holder
            // fields read in the bind switch below are the ones set here.
            switch (type) {
                case TYPE_EXERCISE:
                    LayoutInflater inflater = activity.getLayoutInflater();
                    rowView = inflater.inflate(R.layout.listview_add_exercise_from_search_item, parent,
                            false);
                    viewHolder.exerciseName = (TextView) rowView.findViewById(R.id.exerciseNameTextView);
                    viewHolder.dayText = (TextView) rowView.findViewById(R.id.dayTextView);
                    viewHolder.categoryLabel = (TextView) rowView.findViewById(R.id.categoryTextView);
                    viewHolder.addButton = (Button) rowView.findViewById(R.id.addExerciseButtonId);
                    break;
                case TYPE_CATEGORY:
                    LayoutInflater inflaterCategory = activity.getLayoutInflater();
                    rowView = inflaterCategory.inflate(R.layout.listview_category_type, parent, false);
                    viewHolder.categoryName = (TextView) rowView.findViewById(R.id.categoryNameText);
                    break;
                default:
                    break;
            }
			rowView.setTag(viewHolder);
		}
        else {
            rowView = convertView;
        }
		ViewHolder holder = (ViewHolder) rowView.getTag();

        switch (type) {
            case TYPE_EXERCISE:
                final IExerciseTemplate exerciseTemplate = getItem(position);
                holder.exerciseName.setText(exerciseTemplate.getName());
                // a recycled row may still have the day text hidden
                holder.dayText.setVisibility(View.VISIBLE);
                if (exerciseTemplate.isSample()) {
                    holder.dayText.setText(activity.getResources().getString(R.string.sample_exercise_label));
                } else {
                    ScheduleDay scheduleDay = exerciseTemplate.getScheduleDay();
                    if (scheduleDay != null) {
                        holder.dayText.setText(scheduleDay.getName());
                    } else {
                        // INVISIBLE keeps the day text's space in the row, unlike the GONE used
                        // for the category label.
                        holder.dayText.setVisibility(View.INVISIBLE);
                    }

                }

                final IExerciseTemplate item = getItem(position);

                // A new listener replaces any listener left on a recycled row, so a click always
                // adds this position's item.
                holder.addButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addExercise(item);
                    }
                });

                // Sample and user templates are reloaded by ID through different DatabaseHelper
                // lookups, which runs on every bind of an exercise row.
                List<ExerciseCategory> categories;
                if (exerciseTemplate.isSample()) {
                    SampleExerciseTemplate sample = databaseHelper
                            .getSampleExerciseTemplate(exerciseTemplate.getID());
                    categories = databaseHelper.lookupCategoriesForSampleExerciseTemplate(sample, true);
                } else {
                    ExerciseTemplate exercise = databaseHelper.getExerciseTemplate(exerciseTemplate
                            .getID());
                    categories = databaseHelper.lookupCategoriesForExerciseTemplate(exercise, true);
                }

                // Example: categories Legs and Back produce the label "Legs, Back"; a single
                // category gives just its name.
                if (!categories.isEmpty()) {
                    boolean isFirst = true;
                    String labelText = "";
                    for (ExerciseCategory category : categories) {
                        if (isFirst) {
                            labelText = category.getName();
                            isFirst = false;
                        } else {
                            labelText += ", " + category.getName();
                        }
                    }
                    holder.categoryLabel.setText(labelText);
                    holder.categoryLabel.setVisibility(View.VISIBLE);
                } else {
                    // GONE removes the label's space, so rows without categories are shorter.
                    holder.categoryLabel.setVisibility(View.GONE);
                }
                break;
            case TYPE_CATEGORY:
                // Header rows use only the name that addCategory put on the template.
                String name = getItem(position).getName();
                holder.categoryName.setText(name);
                break;
            default:
                break;
        }


        return rowView;
	}
}
