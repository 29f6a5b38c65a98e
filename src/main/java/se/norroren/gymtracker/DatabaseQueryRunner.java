package se.norroren.gymtracker;

/**
 * A Runnable that creates and executes an UpgradeToV39Task with the given helper.
 */
final class DatabaseQueryRunner implements Runnable {
private DatabaseHelper databaseHelper;

	DatabaseQueryRunner(DatabaseHelper databaseHelper) {
		this.databaseHelper = databaseHelper;
	}

	@Override
	public final void run() {
		UpgradeToV39Task upgradeToV39Task = new UpgradeToV39Task(databaseHelper);
		upgradeToV39Task.execute();
	}

}
