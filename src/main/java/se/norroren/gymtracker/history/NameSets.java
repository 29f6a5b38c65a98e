/*
 * Holds one row of the history list: either a session heading, with the schedule name and a
 * formatted start date and time, or an exercise row, with the exercise name and its sets joined
 * into one text. The heading rows carry the event id that the fragment uses as the key for their
 * children.
 */
package se.norroren.gymtracker.history;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import se.norroren.gymtracker.AndroidHelper;
import se.norroren.gymtracker.data.Exercise;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseSet;

class NameSets {
	public NameSets(HistoryLogFragment historyLog, Map.Entry exerciseEntry) {
		this.historyLog = historyLog;
		String theSets = "";
		// A whole weight is printed without decimals, so 60.0 kg for 8 reps gives "60x8  " and
		// 62.5 gives "62.5x8  ". A timed exercise stores seconds in the reps count.
		for (ExerciseSet s : (ArrayList<ExerciseSet>) exerciseEntry.getValue()) {
			if (s.getParent().isWeightExercise()) {
				double weight = s.getWeight();
				int weightRounded = (int)weight;
				if (weight - weightRounded == 0) {
					theSets += weightRounded  + "x" + s.getNumberOfReps() + "  ";
				} else {
					theSets += weight  + "x" + s.getNumberOfReps() + "  ";
				}
			} else if (s.getParent().isTimedExercise()) {
				theSets += AndroidHelper.convertSecondsToMinutesAndSecondsText(s.getNumberOfReps()) + "  ";
			}
		}
		sets = theSets;
		name = ((Exercise) exerciseEntry.getKey()).getName();
		scheduleHeading = false;
	}

	/**
	 * Only this constructor sets exerciseEventId; exercise rows keep 0.
	 */
	public NameSets(HistoryLogFragment historyLog, ExerciseEvent e) {
		this.historyLog = historyLog;
		scheduleHeading = true;
		name = e.getDaySchedule().getName();
		exerciseEventId = e.id;
		Date d = new Date(e.getTimeStart());
		sets = historyLog.dateFormat.format(d) + "  "
				+ historyLog.timeFormat.format(d);
	}

	public int getKey() {
		return exerciseEventId;
	}

	String name;
	int exerciseEventId;
	String sets;
	boolean scheduleHeading;
	final HistoryLogFragment historyLog;
}
