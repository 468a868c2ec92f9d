/*
 * Holds display options for weather parameter text and tells listeners through onChange when
 * apply() is called; the label "notProvided" marks a missing value, which is shown with "?" or
 * skipped.
 */
package yo.lib.ui.weather;

import rs.lib.event.EventDispatcher;

public class WeatherUi {
	public static final String LINE_SPACE = "  ";
	public EventDispatcher onChange = new EventDispatcher(); 
	public boolean showNotProvidedParams = true;
	public boolean highlightPwsParams = true;
	
	public String formatErrorText(String value, String label) {
		if (label == null) return null;
		if (label == "notProvided") {
			// For example, a value of "Wind" gives "Wind:  ?".
			return value + ":" + LINE_SPACE + "?";
		}
		else {
			return value;
		}
	}
	
	public boolean skip(String label) {
		return label == "notProvided" && !showNotProvidedParams;
	}
	
	
	public void apply() {
		onChange.dispatch(null);
	}

	public void dispose() {
		
	}

}
