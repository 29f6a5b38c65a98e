/*
 * Pairs an exercise category with the number of exercises under it, for use as a group header in a
 * category list. The category can be replaced through setCategory, but the child count is fixed at
 * construction.
 */
package se.norroren.gymtracker.category;

import se.norroren.gymtracker.data.ExerciseCategory;

public class CategoryListGroupHeader {
	private ExerciseCategory category;
	private int numberOfChildExercises;

	public CategoryListGroupHeader(ExerciseCategory category, int numberOfChildExercises){
		this.category = category;
		this.numberOfChildExercises = numberOfChildExercises;
	}

	public int getNumberOfChildExercises() {
		return numberOfChildExercises;
	}
	
	public String getCategoryName(){
		return category.getName();
	}

	public ExerciseCategory getCategory() {
		return category;
	}
	
	public void setCategory(ExerciseCategory category){
		this.category = category;
	}
}
