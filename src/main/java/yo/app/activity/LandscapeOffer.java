package yo.app.activity;

/**
 * A landscape offered to the user on the main screen (GuideManager's new-landscape offer): its id,
 * how many times it is offered at most, and the picture of the offer.
 */
public class LandscapeOffer {
	public final String landscapeId;
	/**
	 * An upper limit on how many times it is offered; americanaPromo in MainFragment uses 2.
	 */
	public final int maxOfferCount;
	public final int imageResId;

	public LandscapeOffer(String landscapeId, int maxOfferCount, int imageResId) {
		this.landscapeId = landscapeId;
		this.maxOfferCount = maxOfferCount;
		this.imageResId = imageResId;
	}
}
