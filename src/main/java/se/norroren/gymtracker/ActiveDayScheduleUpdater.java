/*
 * Runnable that asks the helper's fetcher to recompute the active day schedule, passing null.
 */
package se.norroren.gymtracker;

final class ActiveDayScheduleUpdater implements Runnable {
	private DatabaseHelper helper;
	
	ActiveDayScheduleUpdater(DatabaseHelper helper) {
		this.helper = helper;
	}
	
	@Override
	public final void run() {
		this.helper.databaseFetcher.updateActiveDaySchedule(null);
	}
}
