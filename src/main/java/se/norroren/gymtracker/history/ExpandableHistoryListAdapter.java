/*
 * Feeds an ExpandableListView of training history: each group is a NameSets header from
 * scheduleHeaders, and its children are the NameSets list stored in exercisesAndSets under that
 * header's getKey(). onGroupExpanded and onGroupCollapsed record each header's state in
 * expandedGroupStatus, and getGroupView reapplies it when the group is drawn again. Each header
 * has a remove button that opens a two-button confirmation dialog. Confirming deletes the event
 * from the header list, both maps and the database, tells the HistoryLogFragment, and then redraws
 * the list. The constructor keeps the caller's list and map references, so removals change those
 * same objects.
 */
package se.norroren.gymtracker.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseEvent;

import se.norroren.gymtracker.main.GymTrackerApplication;

public class ExpandableHistoryListAdapter extends BaseExpandableListAdapter {

    /**
     * Refers to this same adapter; the nested listeners use it to call notifyDataSetChanged after
     * a removal.
     */
    final ExpandableHistoryListAdapter thisListAdapter;

    /** Keep track of which group headers have been expanded to be able to restore the list view state
     *  after a redraw. */
    Map<NameSets, Boolean> expandedGroupStatus;


    /**
     * Supplies the activity for inflaters, dialogs and the database helper, and receives the
     * removal callback.
     */
    final HistoryLogFragment fragment;
    final DatabaseHelper databaseHelper;

    /** This is the full information, group headers and schedule data. */
    HashMap<Integer, List<NameSets>> exercisesAndSets;
    /**
     * Group order; a header's index in this list is its group position.
     */
    List<NameSets> scheduleHeaders;

    /**
     * A single dialog and a single pending event are shared by all remove buttons, so only the
     * most recently opened confirmation is acted on.
     */
    AlertDialog removeHistoryItemConfirmationDialog;
    NameSets logEventToRemove = null;
    /**
     * A new instance is bound to a header's remove button each time that header is drawn, so it
     * always carries the header currently shown.
     */
    class RemoveThisHistoryItem implements View.OnClickListener {
        final Activity thisActivity;
        final ExpandableHistoryListAdapter adapter;
        private final NameSets logEvent;

        public RemoveThisHistoryItem(ExpandableHistoryListAdapter adapter,
                                     Activity thisActivity,
                                     NameSets logEvent) {
            this.adapter = adapter;
            this.thisActivity = thisActivity;
            this.logEvent = logEvent;
        }

        @Override
        public void onClick(View v) {
            logEventToRemove = logEvent;
            // Requires sets to hold at least 10 characters, or substring throws; those first 10
            // characters are shown as the date in the question.
            final String dateTimeString = logEventToRemove.sets.substring(0, 10);

            String stringFormat = thisActivity.getResources().getString(R.string.remove_history_element_question);
            // The format string receives two arguments, in this order: the exercise name, then the
            // date text.
            String question = String.format(stringFormat, logEventToRemove.name, dateTimeString);
            removeHistoryItemConfirmationDialog = adapter.twoButtonAlertDialogBuilder(question, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeHistoryItemConfirmationDialog.cancel();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (logEventToRemove != null) {
                        // Don't remove an event twice.
                        scheduleHeaders.remove(logEventToRemove);

                        // Also remove it from the internal data structures of this list.
                        expandedGroupStatus.remove(logEventToRemove);
                        // The children map is keyed by getKey(), while the header list and the
                        // expanded map are keyed by the NameSets object itself.
                        exercisesAndSets.remove(logEventToRemove.getKey());

                        // Remove from db.
                        ExerciseEvent exerciseEvent = databaseHelper.getExerciseEvent(logEventToRemove.exerciseEventId);
                        databaseHelper.removeExerciseEvent(exerciseEvent);

                        // Notify the fragment.
                        fragment.logEventRemoved(exerciseEvent);

                        // Redraw the list on the UI thread.
                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                thisListAdapter.notifyDataSetChanged();
                            }
                        });
                        // Cleared so that another tap on OK for this dialog only closes it.
                        logEventToRemove = null;
                    }

                    // Both buttons close the dialog themselves, because the custom layout's
                    // buttons do not dismiss it on their own.
                    removeHistoryItemConfirmationDialog.cancel();
                }
            });
            // The dialog is rebuilt and shown on every tap of a remove button.
            removeHistoryItemConfirmationDialog.show();
        }
    }

    public ExpandableHistoryListAdapter(HistoryLogFragment fragment,
                                        HashMap<Integer, List<NameSets>> exercisesAndSets,
                                        List<NameSets> scheduleHeaders) {
        this.fragment = fragment;
        this.exercisesAndSets = exercisesAndSets;
        this.scheduleHeaders = scheduleHeaders;
        this.thisListAdapter = this;

        expandedGroupStatus = new HashMap<>();
        // The fragment must already be attached to an activity, whose application must be a
        // GymTrackerApplication, or this line throws.
        this.databaseHelper = ((GymTrackerApplication) fragment.getActivity().getApplication()).getDatabaseHelper();
    }

    private List<NameSets> getExercisesAndSets(NameSets scheduleHeader) {
        // Every header must have an entry under its key, since callers such as getChildrenCount
        // call methods on the returned list.
        return exercisesAndSets.get(scheduleHeader.getKey());
    }

    /** Call when a group is re-displayed */
    private void setExpandedStatus(int groupPosition, ViewGroup parent) {
        // Scans every recorded entry and finds its position with indexOf, which depends on
        // NameSets equality. With headers [A, B, C] and a map of {B: true}, drawing group 1
        // expands it, while groups 0 and 2 have no entry and are left as they are.
        ExpandableListView expandableListView = (ExpandableListView) parent;
        for (Map.Entry<NameSets, Boolean> entry : expandedGroupStatus.entrySet()) {
            NameSets ns = entry.getKey();
            int searchGroupPosition = scheduleHeaders.indexOf(ns);
            if (searchGroupPosition == groupPosition) {
                // Found it
                if (entry.getValue()) {
                    expandableListView.expandGroup(searchGroupPosition);
                } else {
                    expandableListView.collapseGroup(searchGroupPosition);
                }
            }
        }
    }

    /**
     * Create an AlertDialog using two buttons and the provided text.
     *
     * @param text
     */
    final AlertDialog twoButtonAlertDialogBuilder(String text, View.OnClickListener cancelListener, View.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
        LayoutInflater inflater = (LayoutInflater) this.fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_two_button, null);
        TextView textView = (TextView) view.findViewById(R.id.textArea);
        textView.setText(text);

        Button cancelButton = (Button) view.findViewById(R.id.negative_button);
        cancelButton.setOnClickListener(cancelListener);

        Button okButton = (Button) view.findViewById(R.id.positive_button);
        okButton.setOnClickListener(okListener);

        builder.setView(view);
        // The dialog is returned without being shown; the caller decides when to show it.
        return builder.create();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.getExercisesAndSets(scheduleHeaders.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, so they shift after a removal; this matches hasStableIds
        // returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        NameSets nameSets = (NameSets) getChild(groupPosition, childPosition);

        // A recycled row is reused as is; inflation happens only when the list has no view to
        // recycle.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.fragment.getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_history_group_item, null);
        }

        TextView exerciseNameText = (TextView) convertView.findViewById(R.id.exercise_name_history_list);
        TextView setsText = (TextView) convertView.findViewById(R.id.exercise_history_item_sets_text);

        exerciseNameText.setText(nameSets.name);
        setsText.setText(nameSets.sets);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        NameSets h = scheduleHeaders.get(groupPosition);
        return this.getExercisesAndSets(h).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return scheduleHeaders.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return scheduleHeaders.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        NameSets groupNameSet = (NameSets) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.fragment.getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_history_group_header,
                    null);
            ImageButton imageButton = (ImageButton)convertView.findViewById(R.id.removeThisTrainingHistoryEvent);
            // A focusable button inside a list row would take the row's clicks, so turning focus
            // off keeps header taps expanding and collapsing the group.
            imageButton.setFocusable(false);
        }

        // Bind the remove button to the group shown now, also for recycled views.
        ImageButton removeButton = (ImageButton)convertView.findViewById(R.id.removeThisTrainingHistoryEvent);
        removeButton.setOnClickListener(new RemoveThisHistoryItem(this, fragment.getActivity(),
                groupNameSet));

        TextView textView = (TextView) convertView.findViewById(R.id.schedule_history_group_header);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(groupNameSet.name);

        TextView dateView = (TextView) convertView.findViewById(R.id.schedule_history_header_date);
        dateView.setText(groupNameSet.sets);

        // Reapplies the recorded expanded or collapsed state for this position, so the view
        // matches the recorded state after a redraw.
        setExpandedStatus(groupPosition, parent);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because ids are positions that change when a history item is removed.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapsed (int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        // The state is keyed by the header object rather than by position, so it still matches the
        // right header after earlier groups are removed.
        this.expandedGroupStatus.put(scheduleHeaders.get(groupPosition), false);
    }

    @Override
    public void onGroupExpanded (int groupPosition) {
        super.onGroupExpanded(groupPosition);
        this.expandedGroupStatus.put(scheduleHeaders.get(groupPosition), true);
    }
}
