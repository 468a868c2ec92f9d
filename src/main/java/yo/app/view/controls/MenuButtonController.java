/*
 * Turns the toolbar's right button into a menu button with an icon, margins, a width and a press
 * handler that opens the side panel through the main fragment. On its first addition to a stage,
 * it may start a highlight on the up-face. This happens if offers can be shown, the edition is
 * free with purchases available, the feature flag is enabled and the feature is unseen. A press
 * stops the highlight and marks the feature seen under the offer and flag conditions. init must
 * run before dispose.
 */
package yo.app.view.controls;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Image;
import rs.lib.gui.Button2;
import rs.lib.gui.HighlightBox;
import rs.lib.resource.ResourceManager;

import yo.app.activity.MainFragment;
import yo.host.FeatureFlags;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.provider.EditionHelper;
import yo.host.model.provider.OfferSettings;
import yo.lib.YoStageContext;

public class MenuButtonController {
	private GuideHost host;
	private Button2 menuButton;
	private boolean disposed;
	
	private EventListener addedListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Button2 button = menuButton;
	        // The listener removes itself, so the highlight check runs only on the first stage
	        // addition.
	        menuButton.getOnAddedToStage().remove(addedListener);
	        Host host = Host.getInstance();
			FeatureFlags flags = host.getFeatureFlags();
			String featureId = flags.getFeatureId();
	        Host.getInstance().getModel();
			boolean needHighlight = HostModel.canShowOffers() && EditionHelper.isFree() && EditionHelper.isPurchaseAvailable() && flags.isEnabled() && !OfferSettings.isFeatureSeen(featureId);
			// The button's up-face must be a HighlightBox for this cast, and for the ones in the
			// press handler and dispose.
			if(needHighlight) ((HighlightBox)button.getUpFace()).startHighlight();
		}
	};
	
	private EventListener clickListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
            HighlightBox box = (HighlightBox)menuButton.getUpFace();
            if(box.isHighlighting()) box.stopHighlight();
			// The side panel opens later on the main thread, so the disposed flag is checked there
			// in case dispose ran in between.
			AndroidHost.getInstance().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
	                if(disposed) return;
					MainFragment fragment = (MainFragment)host.getApp().getFragment();
					// A missing fragment is raised as an error that carries the app's disposing
					// state.
					if(fragment == null) throw new IllegalStateException("fragment is null, app.isDisposing()=" + host.getApp().isDisposing());
					fragment.getSideController().open();
					Host host = Host.getInstance();
					FeatureFlags flags = host.getFeatureFlags();
					String featureId = flags.getFeatureId();
			        Host.getInstance().getModel();
					boolean show = HostModel.canShowOffers() && flags.isEnabled() && !OfferSettings.isFeatureSeen(featureId);
					// Marking the feature seen does not depend on the free-edition and purchase
					// checks used for the highlight.
					if(show) OfferSettings.setFeatureSeen(featureId);
				}
			});
			
		}
	};

	public MenuButtonController(GuideHost host) {
		this.host = host;
	}

	public void init() {
		float density = host.getApp().getView().screen.stage.getRenderer().density;
		ResourceManager r = YoStageContext.getInstance().resourceManager;
		
		menuButton = host.getToolbar().rightButton;
		// In app mode 2 the button is hidden but is still fully configured below.
		if(host.getApp().getMode() == 2) menuButton.setVisible(false);
		menuButton.setMarginStart(host.margin * density);
        menuButton.setMarginEnd(host.margin * density);
		menuButton.setWidth(host.getToolbar().buttonSize);
		menuButton.setIcon(new Image(r.getTexture("ic_more_vert_white_24dp")));
		menuButton.setAlphaStyle("alpha");
        menuButton.onPress.add(clickListener);
        menuButton.getOnAddedToStage().add(addedListener);
	}
	
	public void dispose() {
		disposed = true;
		if(menuButton.stage != null) {
	        HighlightBox box = (HighlightBox)menuButton.getUpFace();
	        if(box.isHighlighting()) {
		        // If stopping the highlight fails, strict logging rethrows the failure; otherwise
		        // it is logged and dispose continues.
		        try {
		        	box.stopHighlight();
		        }
		        catch (Exception e) {
					String msg = "Unexpected crash, cause...\n" + rs.lib.util.ObjectUtils.getStackTrace(e);
					if(Log2.strict) throw new RuntimeException(msg);
		        	Log2.error(msg);
				}
	        }
		}
		menuButton.onPress.remove(clickListener);
		menuButton.getOnAddedToStage().remove(addedListener);
		menuButton = null;
	}

}
