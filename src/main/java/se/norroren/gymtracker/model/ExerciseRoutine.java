package se.norroren.gymtracker.model;

import android.content.res.Resources;
import android.graphics.Point;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import se.norroren.gymtracker.AndroidHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseCategory;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.main.GymTrackerApplication;

/**
 * ExerciseRoutine (Exercise day) contains all information that is used to display the Exercise Days
 */
public class ExerciseRoutine
{
	//
	// ATTRIBUTES
	//
	
	/** The actual schedule-day */
	private ScheduleDay scheduleDay;
	
	/** Text containing the day-name and day-text. E.g. Day 1: Arms*/
	private String dayText;
	
	/** Text containing which categories that are included and how many exercises */
	private String categoriesText;
	
	/** Text containing the exercises names. E.g. Preacher Curl, Standing Biceps Curl, Hammer Curl*/
	private String exerciseNamesText;
	
	/** Text containing the latest run date and time */
	private String lastRunText = "";
	
	/** Bolean that keeps if there exists an event that is started but yet to be stopped */
	private boolean lastEventStillOngoing;
	
	/** Resources */
	private final Resources resources;
	
	//
	// CONSTRUCTOR
	//
	
	public ExerciseRoutine(ScheduleDay scheduleDay, List<ExerciseTemplate> exerciseTemplates, Set<ExerciseCategory> exerciseCategories){
		// Builds display texts: every name is joined with commas while the running name-length
		// total stays under the screen-based limit, and the last one is joined with "and".
		this.scheduleDay = scheduleDay;
		dayText = this.scheduleDay.getName();
		
		//Get the limit (number of char) before adding the "[N more exercises]"-text
		int charLimit = getCharLimit();	
		
		int sum = 0;
		
		//Gets a resource pointer
		resources = GymTrackerApplication.context().getResources();
		
		int index = 0;
		
		// The first name is always added and the last is always added after "and", even past the
		// limit; a middle name that pushes the total to the limit ends the text with a "[N ...]"
		// suffix instead. With an empty list the text stays null.
		for (ExerciseTemplate template: exerciseTemplates){
			
			String templateName = template.getName();
			sum+= templateName.length();
			
			//If first index. E.g Exercise 1
			if (index==0){
				exerciseNamesText = templateName;
			
				//If last index. E.g. Exercise 3 and Exercise 4
			}else if (index==exerciseTemplates.size()-1){
				exerciseNamesText += " " + resources.getString(R.string.and) +  " " + templateName;
			
				//If below limit. Between two exercises. E.g. Exercise 1, Exercise 2
			}else if(sum<charLimit){
				exerciseNamesText += ", " + templateName;
									
				//If above the limit
			}else{
				int moreExercisesCount = exerciseTemplates.size() - index;
				exerciseNamesText += " [" + moreExercisesCount + " " + resources.getString(R.string.more_exercises) + "]";
				break;
			}				
			index++;
		}
		
		index = 0;
		// Starting at 10 makes the category line reach the limit ten characters sooner than the
		// exercise line.
		sum = 10; //Cheating the "sum" so the text will fit better.				
		
		// Order follows the set's iteration order, which depends on the set implementation passed
		// in.
		for (ExerciseCategory category: exerciseCategories){
			
			String categoryName = category.getName();
			sum+= categoryName.length(); 
			
			//If "category index" is 0
			if (index==0){
				categoriesText = categoryName;
			
			//If "category index" is equal to "number of categories" - 1
			}else if (index==exerciseCategories.size()-1){
				categoriesText += " " + resources.getString(R.string.and) +  " " + categoryName;
			
			//If below the character-limit
			}else if (sum<charLimit){
				categoriesText += ", " + categoryName;
			
			//If above the character-limit
			}else{
				int moreCategoriesCount = exerciseCategories.size() - index;
				categoriesText += " [" + moreCategoriesCount + " " + resources.getString(R.string.more_exercises) + "]";
				break;
			}
			index++;
		}
	}

	/**
	 * Gets the number of chars that is allowed to show in the exercise or category text of the box
	 * Using this limit to decide when to add the "[N more exercises]"-text 
	 * @return charLimit
	 */
	private int getCharLimit(){
		
		Point screenSize = AndroidHelper.getScreenSize(GymTrackerApplication.context());
		float pixelSizeOf1Char = AndroidHelper.getPixelSizeOf1Char();
		// Screen width in characters minus 11, e.g. 720 px / 12 px per char = 60, giving a limit
		// of 49. On a narrow screen this can be zero or negative, so every middle name overflows.
		int charLimit = (int) ( (screenSize.x / pixelSizeOf1Char) - 11 );	
		return charLimit;
	}
	
	//
	// GETTERS
	//
	
	public String getCategoriesText(){
		return categoriesText;
	}
	
	public String getDayText(){
		return dayText;
	}
	
	public String getExerciseNamesText(){
		return exerciseNamesText;
	}
	
	public String getLastRunText(){
		return lastRunText;
	}
	
	public ScheduleDay getScheduleDay(){
		return scheduleDay;
	}
	
	public boolean isLastEventStillOngoing(){
		return lastEventStillOngoing;
	}

	//
	// SETTERS
	//
	
	public void setLastEventStillOngoing(boolean lastEventStillOngoing) {
		this.lastEventStillOngoing = lastEventStillOngoing;
	}
	
	/**
	 * Sets the last run date and time
	 * @param exerciseEvent
	 */
	public void setLastRunText(ExerciseEvent exerciseEvent){
	
		// Date and time use the device's own formats.
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(GymTrackerApplication.context());
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(GymTrackerApplication.context());
		// The event's start time is read as epoch milliseconds.
		Date date = new Date(exerciseEvent.getTimeStart());
		
		// The format string takes the date first, then the time.
		lastRunText =  String.format(resources.getString(R.string.last_time_schedule_run), dateFormat.format(date), timeFormat.format(date));
	}
	
}
