package yo.app.view.controls;

/**
 * The top bar's landscape button as the guides see it (GuideHost.getLandscapeButton()): its
 * controller, which a GuideController highlights and gives a tooltip.
 */
public class GuideButtonView extends GuideButtonController {
	public GuideButtonView(GuideHost host) {
		// Adds nothing to GuideButtonController; it is the type the guides ask for.
		super(host);
	}
}
