/*
 * Offers Select and Cancel under a title while the stage is in landscape-preview mode, with the
 * buttons in a flow row inside a right-aligned linear layout. Select writes the previewed
 * landscape's id into the current location's info and applies the location manager. Cancel asks
 * the app to reselect the location's stored landscape. Both clear stage.landscapePreview, and the
 * panel's visibility follows that flag on each landscape change and when the panel joins a stage.
 */
package yo.app.view.controls;

import android.view.Gravity;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gui.Button2;
import rs.lib.gui.LayoutContainer;
import rs.lib.gui.layout.FlowLayout;
import rs.lib.gui.layout.Layout;
import rs.lib.gui.layout.LinearLayout;
import rs.lib.locale.RsLocale;
import rs.lib.util.ObjectUtils;

import yo.app.App;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.YoStage;

public class LandscapePreviewPanel extends LayoutContainer {

	private MainScreen host;
	
	private EventListener landscapeChangeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateVisibility();
		}
	};
	
	private EventListener selectListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Location location = host.getApp().getModel().getLocation();
			LocationInfo info = location.getInfo();
			String landscapeId = info.getLandscapeId();
			
			YoStage stage = host.yoStage;
			String selectedId = stage.getLandscape().info.getId();
			// If the previewed landscape is already the location's landscape, nothing is written
			// and the preview flag stays set.
			if(ObjectUtils.equal(landscapeId, selectedId)) return;
			
			// The info is applied first and the manager is invalidated and applied afterwards, so
			// the manager works from the updated landscape id.
			info.setLandscapeId(selectedId);
			info.apply();
			LocationManager manager = location.getManager();
			manager.invalidate();
			manager.apply();
			stage.landscapePreview = false;
			updateVisibility();
		}
	};
	
	private EventListener cancelListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStage stage = host.yoStage;
			App app = host.getApp();
			Location location = app.getModel().getLocation();
			String landscapeId = location.getInfo().getLandscapeId();
			app.selectLandscape(landscapeId, false);
			stage.landscapePreview = false;
			updateVisibility();
		}
	};
	
	public LandscapePreviewPanel(MainScreen host) {
		super(createLayout(host));
		this.host = host;
		
		YoStage stage = host.yoStage;

		Button2 titleLabel = new Button2();
        titleLabel.setInteractive(false);
        titleLabel.init();
		String title = RsLocale.translate("Landscape") + " - " + RsLocale.translate("Preview");
		titleLabel.setLabelText(title);
		titleLabel.apply();
		addChild(titleLabel);
		
		float density = host.stage.getRenderer().density;
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setGap(20 * density);
		flowLayout.setAlign(2);
		LayoutContainer bottomContainer = new LayoutContainer(flowLayout);
		addChild(bottomContainer);

		Button2 button = new Button2();
		button.init();
		button.setLabelText(RsLocale.translate("Select"));
		bottomContainer.addChild(button);
		button.onPress.add(selectListener);

		button = new Button2();
		button.init();
		button.setLabelText(RsLocale.translate("Cancel"));
		bottomContainer.addChild(button);
		button.onPress.add(cancelListener);
		
		bottomContainer.apply();

		// Registered here and removed in doDispose.
		stage.onLandscapeChange.add(landscapeChangeListener);
	}

	@Override
	public void doDispose() {
		YoStage stage = host.yoStage;
		stage.onLandscapeChange.remove(landscapeChangeListener);
		super.doDispose();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		updateVisibility();
	}

	private static Layout createLayout(MainScreen host) {
		float density = host.stage.getRenderer().density;

		LinearLayout o = new LinearLayout();
		o.setGap(20 * density);
		o.setAlign(Gravity.RIGHT);
		return o;
	}
	
	private void updateVisibility() {
		YoStage stage = host.yoStage;
        stage.getLandscape();
        
		float density = host.stage.getRenderer().density;
		
		// The panel is visible exactly while the stage's preview flag is true.
		setVisible(stage.landscapePreview);
		invalidate();
		apply();
	}
	



}
