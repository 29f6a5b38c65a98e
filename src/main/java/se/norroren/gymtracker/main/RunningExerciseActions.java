package se.norroren.gymtracker.main;

/**
 * Actions a running exercise uses to show its dialogs and move between pager pages.
 */
public interface RunningExerciseActions {
	
	/**
	 * Show the stop and save alert (For users to choose if save or not)
	 */
	public void showStopAndSaveDialog(boolean stopEverything);
	
	/**
	 * Show the remove set dialog
	 */
	public void showRemoveSetDialog();
	
	/**
	 * Get number of pages
	 */
	public int getPageCount();
	
	/**
	 * Return the current page
	 * @return
	 * 		Index of the current page
	 */
	public int getCurrentPage();
	
	/**
	 * Sets the pager view to a specific item
	 * @param page
	 * 		Index of item
	 * @param smoothScroll
	 * 		True if smooth scroll
	 */
	public void setCurrentItem(int page, boolean smoothScroll);
}
