package yo.app;

import yo.host.Host;

/**
 * A promotion shown with the ads of the app. This build shows no ad, so it holds nothing to show.
 */
public class AppPromo {
	/**
	 * The host is taken but not kept; this promotion holds nothing.
	 */
	public AppPromo(Host host) {
	}
}
