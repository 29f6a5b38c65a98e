package se.norroren.gymtracker.model;

/**
 * One row of the navigation drawer: a title and an icon, always visible, with no counter shown.
 */
public class NavDrawerItem {

	private String title;
	private int icon;
	private String count = "0";
	private boolean isCounterVisible = false;
	private boolean isItemVisible = true;

	public NavDrawerItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public String getCount() {
		return count;
	}

	public boolean getCounterVisibility() {
		return isCounterVisible;
	}

	public boolean isItemVisible() {
		return isItemVisible;
	}
}
