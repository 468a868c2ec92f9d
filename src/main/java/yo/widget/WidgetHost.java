package yo.widget;

/**
 * One home-screen widget of the app: its system id, the index of its provider in
 * WidgetProviders.names, the location it shows, its kind (3 for the forecast) and whether it has
 * the refresh and configuration buttons.
 */
public class WidgetHost {
	/**
	 * This is the system's app widget id, the key in WidgetConfig and in WidgetManager's
	 * controllers.
	 */
	public int id;
	public int providerId;
	public String locationId;
	public int kind;
	/**
	 * It is fixed when made, as there is no setter.
	 */
	private boolean myHasButtons;

	public WidgetHost(int id, int providerId, String locationId, int kind, boolean hasButtons) {
		this.id = id;
		this.providerId = providerId;
		this.locationId = locationId;
		this.kind = kind;
		myHasButtons = hasButtons;
	}

	public boolean hasButtons() {
		return myHasButtons;
	}
}
