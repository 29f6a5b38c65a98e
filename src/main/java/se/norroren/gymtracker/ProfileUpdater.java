/*
 * Runnable that writes the profile's current fields to its row through the profile DAO, logging a
 * SQL failure under "db" instead of throwing.
 */
package se.norroren.gymtracker;

import java.sql.SQLException;

import se.norroren.gymtracker.data.Profile;

final class ProfileUpdater implements Runnable {
	private DatabaseHelper helper;
	private Profile profile;
	
	ProfileUpdater(DatabaseHelper helper, Profile profile) {
		this.helper = helper;
		this.profile = profile;
	}
	
	@Override
	public final void run() {
		try {
			helper.getProfileDao().update(this.profile);
		} catch (SQLException exception) {
			helper.logException(exception, "db");
		}
	}
}
