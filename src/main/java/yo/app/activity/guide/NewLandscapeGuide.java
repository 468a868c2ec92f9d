package yo.app.activity.guide;

import yo.app.activity.LandscapeOffer;
import yo.host.model.provider.EditionHelper;

/**
 * The offer of a new landscape: after 5 s without touches, its dialog (GuideManager.
 * showNewLandscapeOffer), counted in the new-landscape offers; the guide ends when it closes.
 */
public class NewLandscapeGuide extends TimedGuide {
	private final LandscapeOffer myOffer;

	public NewLandscapeGuide(GuideManager guideManager, LandscapeOffer offer) {
		super(guideManager);
		myOffer = offer;
	}

	@Override
	protected void onLaunch() {
		// Counted at launch, whether or not the user takes the offer.
		EditionHelper.setNewLandscapeOfferCount(EditionHelper.getNewLandscapeOfferCount() + 1);
		manager.showNewLandscapeOffer(myOffer, new Runnable() {
			@Override
			public void run() {
				// The close callback may come after the guide has ended.
				if (running) finish();
			}
		});
	}
}
