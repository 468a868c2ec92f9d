// Stand-in for Google Analytics (com.google.android.gms.analytics): trackers keep the hits they
// are sent; nothing goes over the network.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	/**
	 * An event hit: category, action and label under the library's parameter names ("&ec", "&ea",
	 * "&el"), with the hit type "&t" = "event".
	 */
	public static class EventBuilder {
		private final Map<String, String> myParams = new HashMap<String, String>();

		public EventBuilder() {
			myParams.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			myParams.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			myParams.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			myParams.put("&el", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(myParams);
		}
	}
}
