/*
 * Runnable that deletes an exercise template in two independent stages: first the category link
 * rows that point at it, then the template row itself. Each stage catches its own SQL failure, so
 * a failure while unlinking categories still lets the template delete run.
 */
package se.norroren.gymtracker;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import se.norroren.gymtracker.data.CategoryExerciseTemplate;
import se.norroren.gymtracker.data.ExerciseTemplate;

final class ExerciseTemplateRemover implements Runnable {
	private DatabaseHelper helper;
	private ExerciseTemplate template;
	
	ExerciseTemplateRemover(DatabaseHelper helper, ExerciseTemplate template) {
		this.helper = helper;
		this.template = template;
	}
	
	@Override
	public final void run() {
		try {
			final QueryBuilder<CategoryExerciseTemplate, Integer> builder = this.helper.getCategoryExerciseTemplateDao().queryBuilder();
			// Selects the link rows whose exercisetemplate_id column refers to this template.
			builder.where().eq("exercisetemplate_id", this.template);
			final PreparedQuery<CategoryExerciseTemplate> query = builder.prepare();
			final List<CategoryExerciseTemplate> entries = this.helper.getCategoryExerciseTemplateDao().query(query);
			
			this.helper.getCategoryExerciseTemplateDao().delete(entries);
		} catch (SQLException ex) {
			// Errors in this stage are logged through AndroidHelper with the static DatabaseHelper
			// context, unlike the second stage.
			AndroidHelper.logException(ex, "removeExerciseTemplate", DatabaseHelper.context);
		}
		
		try {
			this.helper.getExerciseTemplateDao().refresh(this.template);
			this.helper.getExerciseTemplateDao().delete(this.template);
		} catch (SQLException exception) {
			this.helper.logException(exception, "db");
		}
	}
}
