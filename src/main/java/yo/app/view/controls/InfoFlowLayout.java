/*
 * Builds and positions a vertical flow of info tiles inside one container on the main screen:
 * precipitation chance, landscape, landscape preview, weather state and weather hint. The
 * constructor creates the tiles in that fixed order, adds them to the container and subscribes to
 * their visibility and resize events. Those events invalidate the container and the screen and
 * recompute whether the whole flow is shown. layout(y) stacks the visible tiles downward from y:
 * phones center them and place the first one specially, while larger screens fit each tile between
 * the time indicator and the right panel and steer clear of the live button. dispose removes the
 * listeners and disposes the tiles.
 */
package yo.app.view.controls;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import rs.lib.AndroidHost;
import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gui.Button2;
import rs.lib.gui.Container;
import rs.lib.gui.layout.TileLayout;
import rs.lib.locale.RsLocale;

import yo.app.activity.MainFragment;
import yo.app.model.LocationHolder;
import yo.host.Host;
import yo.host.model.provider.EditionHelper;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.TimeIndicator;
import yo.lib.ui.weather.WeatherStatePanel;

public class InfoFlowLayout {
    /**
     * Order matters: layout walks this list top to bottom, and the phone branch treats the first
     * visible entry specially.
     */
    private ArrayList<Container> items = new ArrayList<Container>();

    private PrecipitationChanceView precipitationView;

    public Container container;
    private LandscapePanel landscapePanel;
    private LandscapePreviewPanel previewPanel;
    private WeatherStatePanel weatherStatePanel;

    private WeatherHintPanel hintPanel;
    private MainScreen screen;

    public InfoFlowLayout(MainScreen screen_) {
        screen = screen_;

        LocationHolder lh = screen.getApp().getLocationHolder();

        TileLayout tileLayoutAlgorithm = new TileLayout();
        int spacing = 5;
        tileLayoutAlgorithm.setGap(spacing);
		
        Container container = new Container();
        container.name = "info-flow";
        this.container = container;

        precipitationView = new PrecipitationChanceView(screen);
        items.add(precipitationView.getView());

        landscapePanel = new LandscapePanel(screen);
        items.add(landscapePanel);

        previewPanel = new LandscapePreviewPanel(screen);
        items.add(previewPanel);

        MomentModel mm = lh.getMomentModel();
        weatherStatePanel = new WeatherStatePanel(mm);
        // Weather error feedback is shown only when the feature flag is on and the build is
        // neither a debug nor a test build.
        weatherStatePanel.showWeatherErrorFeedback = Host.getInstance().getFeatureFlags().isEnabled("show_weather_error_feedback") && !Log2.isDebug && !Log2.isTestMode;
        items.add(weatherStatePanel);
        weatherStatePanel.setHudReadConflict(screen.getHudReadConflict());

        // The weather state panel is tappable only under MainFragment, because
        // openPropertiesListener casts the fragment to MainFragment.
        final boolean editable = screen.getApp().getFragment() instanceof MainFragment;
        weatherStatePanel.setEditable(editable);
        if(editable) weatherStatePanel.onAction.add(openPropertiesListener);

        hintPanel = new WeatherHintPanel(screen);
        items.add(hintPanel);

        for(int index = 0, n = items.size(); index < n; index++) {
            Container item = items.get(index);
            item.onVisibleChange.add(visibleChangeListener);
            item.onResize.add(resizeListener);
            container.addChild(item);
        }

        // Any slider movement cancels a pending press on the weather panel, so dragging the slide
        // panel is not taken as a tap.
        screen.getSlidePanel().getSlider().positionChanged.add(cancelPressListener);
        // Applies the initial shown or hidden state before any tile event arrives.
        updateVisibility();
    }

    /**
     * Listeners are removed before each tile is disposed, so no refresh runs on a disposed tile;
     * once items is null, layout cannot run again.
     */
    public void dispose() {
        for(int index = 0, n = items.size(); index < n; index++) {
            Container item = items.get(index);
            item.onVisibleChange.remove(visibleChangeListener);
            item.onResize.remove(resizeListener);
            item.dispose();
        }
        items.clear();
        items = null;

        precipitationView = null;
        weatherStatePanel = null;
        landscapePanel = null;
        hintPanel = null;
        previewPanel = null;


        screen.getSlidePanel().getSlider().positionChanged.remove(cancelPressListener);
    }

    public void layout(float y) {
        boolean rtl = RsLocale.rtl;
        float density = screen.stage.getRenderer().dpiScale;

        TileLayout tileLayoutAlgorithm = new TileLayout();
        int spacing = 5;
        tileLayoutAlgorithm.setGap(spacing);

        Container container = new Container();
        container.name = "info-flow";
        // Padding of 4 and a margin of 16 units are scaled by density; at dpiScale 2 they are 8 px
        // and 32 px.
        float padding = 4 * density;
        float maxWidth = 16 * density;
        float screenWidth = screen.getWidth();

        LiveButtonController live = screen.getLiveButtonController();
        Button2 liveButton = live.getButton();
        // On phones, when the live button shows and no edit is in progress, the first visible tile
        // that is not the precipitation tile is pushed below the live button.
        boolean showEdition = liveButton.isVisible() && !screen.getApp().getEditionController().isEditing();
        if(showEdition) {
            live.getLiveX();
            liveButton.getWidth();
        }

        // flowY is the top of the next tile; after each tile it is reset to y plus the summed
        // heights, so moving one tile down does not shift the tiles after it.
        float flowY = y;
        float flowHeight = 0;
        boolean firstTile = true;
        for (int index = 0, n = items.size(); index < n; index++) {
            Container item = items.get(index);
            if (!item.isVisible()) continue;

            boolean belowLiveButton = false;
            // The hint panel spans the screen width minus four margins and is always placed below
            // the live button.
            if (item == hintPanel && hintPanel.isVisible()) {
                hintPanel.setWidth(screenWidth - maxWidth * 4);
                belowLiveButton = true;
            }
            // By default the tile is centered horizontally on the screen.
            float wanted_x = screenWidth / 2 - item.getWidth()/2;
            if (AppUtils.isPhone) {
                // only the first visible tile gets a special place
                if (firstTile) {
                    // A precipitation tile that is first on a phone is pinned to the trailing
                    // side: sideMargin from the right edge in LTR, at sideMargin in RTL.
                    if (item == precipitationView.getView() && item.isVisible()) {
                        wanted_x = rtl ? screen.sideMargin : screenWidth - screen.sideMargin - item.getWidth();
                    }
                    else if (showEdition) {
                        flowY = y + live.getButton().getHeight() + padding;
                    }
                    firstTile = false;
                }
            } else {
                // On large screens the obstacle on the right is the panel's open item while its
                // drawer is open, and its closed item otherwise.
                Container rightItem = screen.getRightPanel().getOpenItem();
                Container closedItem = screen.getRightPanel().getClosedItem();
                if (!screen.getRightPanel().getDrawer().isOpen()) {
                    rightItem = closedItem;
                }
                // Free row width is screenWidth minus the left obstacle's end, the right
                // obstacle's width and two margins; e.g. screen 1000, time indicator ending at
                // 200, right item at 800 and margin 32 gives 1000 - (200 + 200 + 64) = 536.
                float xAfterRightEdge = screenWidth - rightItem.getX();
                TimeIndicator timeIndicator = screen.getTimeBar().getTimeIndicator();
                float xAfterLeftEdge = timeIndicator.getX() + timeIndicator.getWidth();
                float gap = maxWidth * 2;
                // moves the item one row lower each time it does not fit the free space of a row
                if (screenWidth - (xAfterLeftEdge + xAfterRightEdge + gap) < item.getWidth()) {
                    float liveRight = liveButton.getX() + liveButton.getWidth();
                    flowY = liveButton.getY();
                    // The fallbacks go in order: beside the live button on its row, then below the
                    // live button, then below the right item.
                    if (screenWidth - (liveRight + xAfterRightEdge + gap) < item.getWidth()) {
                        flowY = liveButton.getY() + liveButton.getHeight() + padding;
                        if (screenWidth - (xAfterRightEdge + gap) < item.getWidth()) {
                            // Once the tile sits below the right item, that item's width no longer
                            // limits the free span.
                            flowY = rightItem.getY() + rightItem.getHeight() + padding;
                            xAfterRightEdge = 0;
                        }
                    }
                }

                // Centers the tile in the free span shifted by one margin, then keeps its right
                // edge a margin left of the right item and x at least 0; with the numbers above
                // and a 300-wide tile, x = 200 + 32 + 268 - 150 = 350, and 650 < 768 needs no
                // clamp.
                float x = xAfterLeftEdge + maxWidth + (screenWidth - (xAfterLeftEdge + xAfterRightEdge + gap)) / 2 - item.getWidth() / 2;
                if (item.getWidth() + x > rightItem.getX() - maxWidth) x = rightItem.getX() - maxWidth - item.getWidth();
                wanted_x = x < 0 ? 0 : x;
            }
            if (belowLiveButton) {
                flowY = liveButton.getY() + liveButton.getHeight() + padding;
            }

            // Positions are truncated to whole pixels.
            item.setX((int)wanted_x);
            item.setY((int)flowY);
            // Padding is added after every tile, including the last, so the final height ends with
            // one trailing padding.
            flowHeight += item.getHeight() + padding;
            flowY = y + flowHeight;
        }

        // Sets the height on the field container, not on the unused local of the same name.
        this.container.setHeight(flowHeight);
    }

    private void updateVisibility() {
        // The flow shows when the app forces it or when the edition helper enables it.
        boolean visible = AppUtils.alwaysShowInfoFlow || EditionHelper.isInfoFlowEnabled();
        container.setVisible(visible);
    }

    private void refresh() {
        container.invalidate();
        screen.invalidate();
        updateVisibility();
    }

    private EventListener openPropertiesListener = new EventListener() {
        public void onEvent(Event e) {
            Location location = screen.getApp().getLocationHolder().getLocation();
            // A geolocation whose location id is still null has no properties to open, so the tap
            // is ignored.
            if (location.isGeoLocation() && location.getGeoLocationInfo().getLocationId() == null) return;
            AndroidHost.getInstance().mainThreadController.post(new Runnable() {
                public void run() {
                    Host.getInstance().getFirebaseTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("locationProperties").setLabel("tap weather state").build());
                    ((MainFragment)screen.getApp().getFragment()).openWeatherProperties();
                }
            });
        }
    };

    private EventListener visibleChangeListener = new EventListener() {
        public void onEvent(Event event) {
            refresh();

        }
    };

    private EventListener resizeListener = new EventListener() {
        public void onEvent(Event event) {
            refresh();
        }
    };

    private EventListener cancelPressListener = new EventListener() {
        public void onEvent(Event event) {
            weatherStatePanel.cancelPress();
        }
    };
}
