/*
 * Drives the toolbar's location button: a label with the selected location's name, an arrow icon
 * for a home location that follows device geolocation, and a search icon in mode 1. The label is
 * refreshed from the location manager on each change, posted to the toolbar's thread, and the
 * colors follow the renderer's color and alpha values. A release inside the button ends any
 * initial-search highlight and fires exitSignal. enterInitialSearch starts a highlight that lasts
 * until the button is next tapped.
 */
package yo.app.view.controls;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.graphics.Sprite;
import rs.lib.graphics.TouchEvent;
import rs.lib.gui.HighlightBox;
import rs.lib.gui.Renderer;
import rs.lib.locale.RsLocale;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;
import rs.lib.texture.TextureAtlas;
import yo.app.App;
import yo.host.Host;
import yo.host.model.provider.HostModel2;
import yo.lib.YoStageContext;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LocationButtonController  {
	public EventDispatcher exitSignal = new EventDispatcher();
	private App app;
	private EventListener motionListener = new EventListener() {
		public void onEvent(Event event_) {
			TouchEvent event = (TouchEvent)event_;
			// Touches are ignored while the button is not interactive.
			if (!button.isInteractive()) return;
			if(event.isDown()) onPress(event);
			else if(event.isMove()) onDrag(event);
			else if(event.isUp()) onRelease(event);
		}
    };
    private EventListener colorListener = new EventListener() {
		public void onEvent(Event e) {
			updateColors();
		}
	};
    private EventListener locationChangeListener = new EventListener() {
		public void onEvent(Event e) {
			// The change is handled on the toolbar's thread rather than on the thread that
			// dispatched it.
			toolbar.getThreadController().post(new Runnable() {

				public void run() {
					updateLocation();
				}
				
			});
			
		}
	};
    private Sprite arrowIcon;
    private TextField label;
	private InfoBarLayout button;
	private ToolbarRow toolbar;
	private Sprite searchIcon;
	private boolean inInitialSearch = false;
	
	public LocationButtonController(App app_, ToolbarRow toolbarRow) {
		super();
		Renderer ro = app_.getView().getStage().getRenderer();
		float density = ro.dpiScale;
		
		app = app_;
		toolbar = toolbarRow;
		FontStyle extra = toolbar.labelFontStyle;

		TextureAtlas atlas = YoStageContext.getInstance().uiAtlas;

		button = new InfoBarLayout(toolbar);
		button.name = "location-button";
		button.setInteractive(true);
		button.supportsRtl = true;
		// Leading padding is 52 units on large screens and 36 otherwise, scaled by density; e.g.
		// 72 px on a phone at dpiScale 2.
		button.paddingLeft = (int)((AppUtils.isLargeScreen ? 52 : 36) * density);

		arrowIcon = new Sprite(atlas.getTexture("geo-location-arrow"));
		button.leftIcon = arrowIcon;
		button.addChild(arrowIcon);

		label = new TextField(extra);
		// Placeholder text until updateLocation runs a few lines below.
		label.setText("?");
		button.textField = label;
		button.addChild(label);
		
		if (app.getMode() == 1) {
			searchIcon = new Sprite(atlas.getTexture("search"));
			button.addChild(searchIcon);
			button.rightIcon = searchIcon;
		}

		// Subscribes before the first updateLocation, so a change arriving in between still
		// triggers a refresh.
		Host.getInstance().getModel().getLocationManager().onChange.add(locationChangeListener);
		updateLocation();
		button.onMotion.add(motionListener);
		// Renderer changes trigger recoloring through updateColors.
		ro.onChange.add(colorListener);
	}
	
	/**
	 * Only the three listeners are removed; the button and its children are not disposed here.
	 */
	public void dispose() {
		Host.getInstance().getModel().getLocationManager().onChange.remove(locationChangeListener);
		button.onMotion.remove(motionListener);
		app.getView().getStage().getRenderer().onChange.remove(colorListener);
	}

	private void onPress(TouchEvent event) {
		button.setPressed(true);
	}
	

	private void onDrag(TouchEvent event) {
		// While dragging, the pressed look follows whether the pointer is still over the button.
		button.setPressed(button.isHit());
	}

	private void onRelease(TouchEvent event) {
		button.setPressed(false);
		// Releasing outside the button cancels the press without ending the search.
		if (!button.isHit()) return;
		endSearch();
	}
	


	@TargetApi(Build.VERSION_CODES.M)
	private void updateLocation() {
		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		String locationId = lm.getSelectedId();
		// Only the resolved id is used to look up the name; the arrow check below uses the
		// unresolved id so it can compare against Location.ID_HOME. A missing entry throws with a
		// dump of the host model.
		String resolvedLocationId = lm.resolveId(locationId);
        LocationInfoCollection lic = LocationInfoCollection.geti();
        LocationInfo info = lic.get(resolvedLocationId);
        if (info == null) throw new RuntimeException("info missing for locationId=" + resolvedLocationId + ", options...\n" + HostModel2.getInstance().toString());
		
        boolean locationPermissionGranted = true;
		// Runtime location permission exists from API 23 (M) on; on older versions it is treated
		// as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			locationPermissionGranted = app.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}
        // The arrow needs all four: home selected, geolocation on in both the app and Android, and
        // the fine-location permission.
        arrowIcon.setVisible(Location.ID_HOME.equals(locationId) && lm.isGeoLocationEnabled() && lm.isAndroidGeoLocationEnabled() && locationPermissionGranted);
		
        String text = info.getName();
        // Without a home location the label prompts a search instead of showing a name.
        if (lm.getHomeId() == null) {
        	text = RsLocale.translate("Tap to search for a location");
        }
        
    	label.setText(text);
    	updateColors();
        button.invalidate();
        toolbar.invalidate();
	}

	/**
	 * Colors and alpha are read from the renderer on each call; the arrow gets 70% of that alpha,
	 * e.g. 0.5 gives 0.35.
	 */
	private void updateColors() {
		Renderer ro = app.getView().getStage().getRenderer();
		int color = ro.getInt("color");
		float alpha = ro.getFloat("alpha");

		label.setColor(color);
    	label.setAlpha(alpha);

    	arrowIcon.setColor(0xffffff);
    	arrowIcon.setAlpha(0.7f * alpha);
    	
    	if (searchIcon != null) {
        	searchIcon.setColor(0xffffff);
        	searchIcon.setAlpha(alpha);    		
    	}
	}
	
	public void enterInitialSearch() {
		Bundle bundle = new Bundle();
		Host.getInstance().firebaseAnalytics.logEvent("enter_initial_search", bundle);

		inInitialSearch = true;
		((HighlightBox)button.getDefaultSkin()).startHighlight();
		updateLocation();
	}
	
	/**
	 * The exit event is logged before the state check, so it is logged even when no initial search
	 * is active.
	 */
	private void exitInitialSearch() {
		Bundle bundle = new Bundle();
		Host.getInstance().firebaseAnalytics.logEvent("exit_initial_search", bundle);

    	if (!inInitialSearch) {
    		Log2.error("Not in highlight state");
    		return;
    	}
    	
    	inInitialSearch = false;
		((HighlightBox)button.getDefaultSkin()).stopHighlight();
		updateLocation();
	}
	
	/**
	 * exitSignal fires on every release inside the button, whether or not an initial search was
	 * active.
	 */
	private void endSearch() {
		if (inInitialSearch) {
			exitInitialSearch();
		}
		exitSignal.dispatch(null);
	}
	
	public InfoBarLayout getButton() {
		return button;
	}
}
