package yo.host.model;

import rs.lib.Log2;

/**
 * The store's services for the app: the purchases of the user and, from them, whether ads are
 * shown. There is no store to ask here, so no purchase is found and the user has not paid.
 */
public class HostServices {
	private boolean myIsStarted = false;
	private boolean myIsPaid = false;

	/**
	 * Asks the store for the user's purchases.
	 */
	public void start() {
		// Later calls return at once, so the store is asked only once.
		if (myIsStarted) return;
		myIsStarted = true;
		Log2.log("HostServices.start(), purchases found: none");
	}

	/**
	 * Ads are for the free edition, when the user has not paid.
	 */
	public boolean isAdsEnabled() {
		// myIsPaid is never set here, so this is true exactly in the free edition.
		return !HostModel.isUnlimited() && !myIsPaid;
	}

	/**
	 * A purchase gives access to everything; none is found here.
	 */
	public boolean hasFullAccess() {
		return myIsPaid;
	}
}
