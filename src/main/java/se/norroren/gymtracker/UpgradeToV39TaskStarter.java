/*
 * Runnable that starts a new UpgradeToV39Task with the given DatabaseHelper each time run is
 * called.
 */
package se.norroren.gymtracker;

final class UpgradeToV39TaskStarter implements Runnable {
	private DatabaseHelper databaseHelper;

	UpgradeToV39TaskStarter(DatabaseHelper databaseHelper) {
		this.databaseHelper = databaseHelper;
	}

	@Override
	public final void run() {
		new UpgradeToV39Task(databaseHelper).execute();
	}

}
