/*
 * Lets the user attach a piece of text shared from another app to exercises, or clear it, by
 * ticking checkboxes in an expandable list. When the activity is started with a plain-text
 * ACTION_SEND intent, onCreate keeps the shared text in musicURI. addProfiles then reads the
 * profiles and exercise templates from the database helper and groups the exercises under each
 * named profile. ExpandListAdapter draws the groups and children and gives each checkbox a click
 * handler. That handler uses the activity's databaseHelper and musicURI, which is why the adapter
 * and the row classes hold a reference to the activity.
 */
package se.norroren.gymtracker.main.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.main.GymTrackerApplication;

public class ListAllProfilesAndAddMusicActivity extends Activity {
	DatabaseHelper  databaseHelper = null;
	/**
	 * Stays null unless the launching intent is ACTION_SEND with type text/plain; the click
	 * handler stores whatever value it holds at that time.
	 */
	String musicURI = null;
	
	/**
	 * Multiplies by the display density and adds 0.5 before the int cast to round to the nearest
	 * whole number, e.g. 10 at density 1.5 gives 15.5, which truncates to 15.
	 */
	private int GetDipsFromPixel(float pixels)
	{
	    final float scale = getResources().getDisplayMetrics().density;
	    return (int)(pixels * scale + 0.5f);
	}
		
	/**
	 * Builds one group per profile with a non-empty name, keyed by that name, so a later profile
	 * with the same name replaces the earlier group. Because the result is a HashMap, the list's
	 * group order is the map's iteration order, not the database order.
	 */
	private HashMap<String, ExpandListGroup> addProfiles()
	{
		List<Profile> profilesFromDB = databaseHelper.getProfiles();
		
		HashMap<String, ExpandListGroup> groupsByProfileName = new HashMap<String, ExpandListGroup>();
				
		for(Profile profile : profilesFromDB)
		{
			if(!profile.name.isEmpty())
			{
				ExpandListGroup profileGroup = new ExpandListGroup(this);
				
				ArrayList<ExpandListChild> childItemList = new ArrayList<ExpandListChild>();

				// The full exercise list is fetched again for every profile and filtered below, so
				// each profile gets a fresh child list.
				List<ExerciseTemplate> exercisesFromDB = databaseHelper.getExercises();

				int exerciseCount = 0;
				for(ExerciseTemplate exercise : exercisesFromDB)
				{
					
					Profile profileFromExerciseTemplate = exercise.getProfile();
					
					databaseHelper.refreshProfile(profileFromExerciseTemplate);
					
					if(profileFromExerciseTemplate!= null && profileFromExerciseTemplate.name != null)
					{
						// Exercises are matched to the profile by name rather than by object, so
						// profiles that share a name get the same exercises.
						if(profileFromExerciseTemplate.name.equals(profile.name))
						{
							ExpandListChild child = new ExpandListChild(this);
	
							child.setExerciseName(exercise.getName());
							
							child.setExerciseId(exercise.id);
							
							child.setProfileName(profile.name);
	
							childItemList.add(child);
							
							exerciseCount++;
						}
					}
				}
				
				profileGroup.setNumberOfExercises(exerciseCount);
				// The group label carries the count, e.g. a profile "Legs" with three matching
				// exercises shows as "Legs [3]".
				profileGroup.setProfileName(profile.name + " [" + exerciseCount + "]");

				profileGroup.setItems(childItemList);
				
				groupsByProfileName.put(profile.name, profileGroup);
			}
		}
		
		return groupsByProfileName;
	}
	 
	/** Called when the activity is first created. */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // get helper.
        databaseHelper = ((GymTrackerApplication) this.getApplication()).getDatabaseHelper();
        
        // The layout must be in place before the list view is looked up at the end of onCreate.
        this.setContentView(R.layout.expandlist_of_profiles);      
        
	    // Get intent, action and MIME type
	    Intent intent = getIntent();
	    String action = intent.getAction();
	    String type = intent.getType();
	    
	    // The shared text is only taken from a send intent whose MIME type is text/plain; any
	    // other launch leaves musicURI null.
	    if (Intent.ACTION_SEND.equals(action) && type != null) 
	    {
	        if ("text/plain".equals(type)) 
	        {
	            musicURI = intent.getStringExtra(Intent.EXTRA_TEXT);
	        }
	    }        	    
	    ((ExpandableListView) findViewById(R.id.profileListId)).setAdapter(new ExpandListAdapter(this, this, new ArrayList<ExpandListGroup>(addProfiles().values())));
    } 
    
    @Override
    protected void onStart() {
      // Analytics activity tracking is started here and stopped in onStop, so the two calls stay
      // paired with the visible lifetime.
      EasyTracker.getInstance(this).activityStart(this);
      super.onStart();
    }

    @Override
    protected void onStop() {
      EasyTracker.getInstance(this).activityStop(this);
      super.onStop();
    }   

    /**
     * Adapter for the expandable list. Group and child positions index straight into the groups
     * list and each group's items, and positions double as ids.
     */
    public static class ExpandListAdapter extends BaseExpandableListAdapter 
    {
    	final ListAllProfilesAndAddMusicActivity activity;
    	
    	private Context context;
    	private ArrayList<ExpandListGroup> groups;

    	public ExpandListAdapter(
    			final ListAllProfilesAndAddMusicActivity activity,
    			Context context,
                                 ArrayList groups) {
            super();

            this.activity=activity;
            this.context = context;
            // The list passed in is stored as given, so addItem changes the caller's list as well.
            this.groups = groups;
        }

        /**
         * Appends the group if the list does not already contain it; contains relies on equals,
         * which ExpandListGroup does not override, so this matches by identity. The group's items
         * list must already be set, or adding the child fails.
         */
        public void addItem(final ExpandListChild item, final ExpandListGroup group) 
        {
            if (!groups.contains(group)) 
            {
                groups.add(group);
            }
            
            int index = groups.indexOf(group);
            ArrayList<ExpandListChild> ch = groups.get(index).getItems();
            ch.add(item);
            groups.get(index).setItems(ch);
        }
        
        public Object getChild(int groupPosition, int childPosition) 
        {
            return groups.get(groupPosition).getItems().get(childPosition);
        }
        
        public long getChildId(int groupPosition, int childPosition) 
        {
            // Ids are only positions within a group, so children in different groups share ids.
            return childPosition;
        }
        
        public View getChildView(int groupPosition, final int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) 
        {
            // convertView may be a recycled row, so every field and the listener below are set
            // again on each call.
            final ExpandListChild child = (ExpandListChild) getChild(groupPosition, childPosition);
            if (convertView == null) 
            {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listview_music_item, null);
            }
            
            final TextView exerciseNameView = (TextView) convertView.findViewById(R.id.exerciseNameTextId);
            
            exerciseNameView.setText(child.getExerciseName());
            
            exerciseNameView.setTag(child.getTag());
            
            final CheckBox musicSelect = (CheckBox) convertView.findViewById(R.id.exerciseMusicCheckBoxId);
            

            //
            // Check if exercise has an URI
            //
            String currentMusicURI = activity.databaseHelper.getExerciseTemplate(child.getExerciseId()).getMusicURI();

            // Uses the stored URI from the database on every bind, not the click state, so a null
            // or empty stored value both show as unchecked, which matches the empty string written
            // on deselect.
            if(currentMusicURI!=null && !currentMusicURI.isEmpty())
            {
            	musicSelect.setChecked(true);
            }
            else
            {
            	musicSelect.setChecked(false);
            }
            
            // The listener captures this call's child and views, so a recycled row writes to the
            // exercise it currently shows.
            musicSelect.setOnClickListener(new View.OnClickListener() 
            {
    			@Override
    			public void onClick(final View v) {
    				
    				// Posted to the view so the uncheck runs after the current click finishes,
    				// leaving the box unchecked when the database write reports failure.
    				Runnable registerError = new Runnable() 
    				{
    					@Override
    					public void run() 
    					{
    						musicSelect.setChecked(false);	
    					}
    				};

    				// The click has already toggled the check state
    				if(!musicSelect.isChecked())
    				{
    			        //
    					// Deselect the music
    					//
    		        	boolean ok = activity.databaseHelper.setMusicURI(child.getExerciseId(), "");
    		        	
    		        	// setMusicURI returns false when the write fails, which triggers the
    		        	// posted uncheck.
    		        	if(!ok)
    		        	{
    		        		v.post(registerError);
    		        	}
    				}
    				else
    				{
    		        	System.out.println(exerciseNameView.getText() + " has been selected. Belongs to Profile: " + child.getProfileName());

    		        	// Stores the text shared to this activity as the exercise's music URI.
    		        	boolean ok = activity.databaseHelper.setMusicURI(child.getExerciseId(), activity.musicURI);
    		        	
    		        	if(!ok)
    		        	{
    		        		v.post(registerError);
    		        	}
    				}
    			}
    		});
            
            return convertView;
        }

        public int getChildrenCount(int groupPosition) 
        {
            return groups.get(groupPosition).getItems().size();
        }

        public Object getGroup(int groupPosition) 
        {
            return groups.get(groupPosition);
        }

        public int getGroupCount() 
        {
            return groups.size();
        }

        public long getGroupId(int groupPosition) 
        {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) 
        {
        	ExpandListGroup group = (ExpandListGroup) getGroup(groupPosition);
            if (convertView == null) 
            {
                LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, like the child rows.
                convertView = inf.inflate(R.layout.expandlist_profile_group_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.profileNameTextId);
            // Shows the label built in addProfiles, which already includes the exercise count.
            tv.setText(group.getProfileName());
            return convertView;
        }

        public boolean hasStableIds() 
        {
            return true;
        }

        public boolean isChildSelectable(int arg0, int arg1) 
        {
            return true;
        }

    }

    /**
     * Data for one exercise row: the template id used for database reads and writes, plus the text
     * shown in the row.
     */
    public static class ExpandListChild 
    {
    	private int exerciseId;
    	private String exerciseName;
    	private String profileName;
    	private String tag;
    	
    	final ListAllProfilesAndAddMusicActivity activity;

    	public ExpandListChild(ListAllProfilesAndAddMusicActivity act)
    	{
    		this.activity=act;
    	}

    	public int getExerciseId() {
    		return exerciseId;
    	}

    	public String getExerciseName() {
    		return exerciseName;
    	}

    	public String getProfileName() {
    		return profileName;
    	}

    	public String getTag() {
    		return tag;
    	}

    	public void setExerciseId(int exerciseId) {
    		this.exerciseId = exerciseId;
    	}

    	public void setExerciseName(String exerciseName) {
    		this.exerciseName = exerciseName;
    	}

    	public void setProfileName(String profileName) {
    		this.profileName = profileName;
    	}

    	public void setTag(String tag) {
    		this.tag = tag;
    	}
    	
    	
    }

    /**
     * One profile row. profileName holds the display label with the count, not the bare profile
     * name, and addProfiles sets numberOfExercises to the size of items.
     */
    public static class ExpandListGroup 
    {
    	private int numberOfExercises;
    	private String profileName;
    	private ArrayList<ExpandListChild> items;
    	
    	final ListAllProfilesAndAddMusicActivity activity;

    	public ExpandListGroup(ListAllProfilesAndAddMusicActivity act)
    	{
    		this.activity=act;
    	}

    	public ArrayList<ExpandListChild> getItems() {
    		return items;
    	}

    	public int getNumberOfExercises() {
    		return numberOfExercises;
    	}

    	public String getProfileName() {
    		return profileName;
    	}

    	public void setItems(ArrayList<ExpandListChild> items) {
    		this.items = items;
    	}

    	public void setNumberOfExercises(int numberOfExercises) {
    		this.numberOfExercises = numberOfExercises;
    	}

    	public void setProfileName(String profileName) {
    		this.profileName = profileName;
    	}	

    }

}
