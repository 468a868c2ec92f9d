package rs.lib.ui;

/**
 * A row of a property list: its id, title, value and the summary shown under the title.
 */
public class ListItem {
	public String id;
	public String title;
	public String value;
	public String summary;

	/**
	 * value and summary stay null until they are set.
	 */
	public ListItem(String id, String title) {
		this.id = id;
		this.title = title;
	}
}
