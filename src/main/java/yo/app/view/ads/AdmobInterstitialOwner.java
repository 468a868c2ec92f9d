package yo.app.view.ads;

import yo.host.Host;

/**
 * Owns the full-screen ad between screens. This build shows no ad, so none is loaded.
 */
public class AdmobInterstitialOwner {
	/**
	 * The host is not kept, and nothing is set up.
	 */
	public AdmobInterstitialOwner(Host host) {
	}
}
