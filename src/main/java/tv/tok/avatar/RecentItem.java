package tv.tok.avatar;

/**
 * Base of the three recent kinds; id is the row _id in the recents table.
 */
public abstract class RecentItem {

	/*
	 * I N S T A N C E
	 */
	int id;
	/**
	 * Higher priority sorts first; equal priorities sort newest timestamp first.
	 */
	int priority;
	long timestamp;

	public int getId() {
		return id;
	}
}
