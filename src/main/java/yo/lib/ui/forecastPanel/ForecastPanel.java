/*
 * Shows a horizontal, swipeable strip of day tiles for one location's forecast, beginning at
 * today, and highlights the tile matching the day of a shared Moment. update() recomputes today's
 * date and the number of forecast days, then invalidates; doLayout sizes the cells, rebuilds tiles
 * in updateContent, configures the CellScroller and refreshes the selection. Scroller movement
 * shifts the scrolled container and shows or hides tiles by viewport overlap. Location, moment,
 * unit, scheme and day-boundary timer listeners are added in doInit/doStageAdded and removed in
 * doDispose/doStageRemoved, and D-pad keys are heard only while the panel or one of its tiles has
 * focus.
 */
package yo.lib.ui.forecastPanel;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.Log2;
import rs.lib.AppUtils;
import rs.lib.color.HslColor;
import rs.lib.gui.Component;
import rs.lib.gui.LayoutContainer;
import rs.lib.gui.Renderer;
import rs.lib.gui.layout.TileLayout;
import rs.lib.event.EventMessage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Bitmap;
import rs.lib.graphics.Field;
import rs.lib.graphics.KeyEvent;
import rs.lib.graphics.Rect;
import rs.lib.locale.RsLocale;
import rs.lib.unit.ModelProvider;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.time.TimeRange;
import rs.lib.ui.CellScroller;
import rs.lib.util.Timer;

import yo.lib.YoStageContext;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.ForecastWeather;

/**
 * Children nest as content container, scrolled container, content, tile container; only the
 * scrolled container moves when swiping, so tiles and side margins scroll together.
 */
public class ForecastPanel extends Component {
	public static float BUTTON_HOVER_BACKGROUND_ALPHA = 0.4f;
	public static float BUTTON_PRESSED_BACKGROUND_ALPHA = 0.5f;
	public static int BUTTON_SELECTED_BACKGROUND = 0xffffff;
	public static float BUTTON_SELECTED_BACKGROUND_ALPHA = 0.8f;
	public static float SIDE_GAP = 120;
	public static float STRIPE_VECTOR_HEIGHT = 5;
	public static Rect sHelperRect = new Rect();
	private DayOutline myDayOutline;
	private Timer myLiveDateChangeTimer;
	/**
	 * Tile currently marked selected; updateSelection keeps it in step with mySelectedDayIndex.
	 */
	private DayTile mySelectedTile;
	public boolean isFixedWidth = false;
	public int topMargin = 0;
	public int sideMargin = 0;
	public boolean showSideFields = true;
	public float minCellWidth = 150;
	public int background = 0xffffff;
	public float backgroundAlpha = 0.5f;
	public HslColor tempHsl = new HslColor();
	public Bitmap smallWeatherIconMc;
	private Field mySelectionUnderline;
	/**
	 * Width given to each cell; it may be fractional, and updateContent rounds each tile so the
	 * widths add up to whole pixels.
	 */
	private float myCellWidth;
	/**
	 * Number of whole cells that fit the panel width, as computed in doLayout.
	 */
	private int myPageCellCount;
	/**
	 * Date of the first tile, produced by createTodayDate.
	 */
	private Date myTodayDate;
	/**
	 * Every tile created so far, indexed by day position, so tiles can be re-added after dropTiles
	 * instead of being rebuilt.
	 */
	private ArrayList<Component> myDayTilesCache;
	/**
	 * Sum of all cell widths; the right margin is placed at this x.
	 */
	private float myTilesWidth;
	private Field myLeftField;
	private Field myRightField;
	private boolean myIsAutoSwipeToSelection = false;
	private Component myTimeBar;
	private CellScroller mySwipeController;
	/**
	 * Days the forecast covers, while myDayCount is the number of tiles shown and is never below
	 * the page cell count once laid out.
	 */
	private int myForecastDayCount = 0;
	private int myDayCount = 0;
	private int mySelectedDayIndex = -1;
	/**
	 * -1 means no limit; otherwise tiles from this index up to the forecast day count are flagged
	 * limitedDay.
	 */
	private int myLimitedDayCount = -1;
	private boolean myIsRoundTop = false;
	private boolean myIsTileFocused = false;
	private rs.lib.graphics.Sprite myContentContainer;
	private Component myTileContainer;
	private Location myLocation;
	/**
	 * Records whether onKey is on stage.keySignal, so it is added and removed only once each.
	 */
	private boolean myIsFocusKeyListened = false;
	private Moment myMoment;
	private rs.lib.graphics.Sprite myScrolledContainer;
	private rs.lib.graphics.Sprite myContent;

	/**
	 * Builds only the container hierarchy; stage-dependent setup waits for doInit and
	 * doStageAdded.
	 */
	public ForecastPanel(Location location) {
		myLocation = location;
		name = "ForecastPanel";

		setInteractive(true);
		setFocusable(true);

		myMoment = new Moment(null);

		myDayTilesCache = new ArrayList<Component>();

		myContentContainer = new rs.lib.graphics.Sprite();
		addChild(myContentContainer);

		myScrolledContainer = new rs.lib.graphics.Sprite();
		myContentContainer.addChild(myScrolledContainer);

		myContent = new rs.lib.graphics.Sprite();
		myContent.name = "content";
		myScrolledContainer.addChild(myContent);

		// Horizontal tiling with no gap, so each tile's x equals the sum of the widths before it.
		TileLayout bl = new TileLayout();
		bl.horizontal = true;
		bl.setGap(0);
		LayoutContainer tc = new LayoutContainer(bl);
		tc.setAutoSize(false);

		myTileContainer = tc;
		myTileContainer.name = "tileContainer";
		myContent.addChild(myTileContainer);

		smallWeatherIconMc = new Bitmap(YoStageContext.getInstance().uiAtlas.getTexture("weather_icon"));
	}

	@Override
	protected void doInit() {
		// The scroller reports offset changes to onSwipeScrollX; its bounce allowance equals
		// sideMargin.
		mySwipeController = new CellScroller();
		mySwipeController.positionChanged.add(onSwipeScrollX);
		mySwipeController.cellChanged.add(onSwipeIndexChange);
		mySwipeController.strictDrag = true;
		mySwipeController.paused = true;
		mySwipeController.reversed = true;
		mySwipeController.setBounce(sideMargin);
		mySwipeController.attach(this);

		ModelProvider d = ModelProvider.getInstance();
		d.unitSystemChange.add(onUnitSystemChange);

		// Locale and debug GMT listeners exist only in dev mode, and doDispose removes them under
		// the same check so add and remove stay paired.
		if (Log2.isDevMode) {
			RsLocale.changeNotifier.add(onLocaleChange);
			DateUtils.changeEvent.add(onDebugGmtChange);
		}

		// Not started here; update() sets the delay to the next local day boundary before starting
		// it.
		myLiveDateChangeTimer = new Timer(1000L);
		myLiveDateChangeTimer.onTick.add(onLiveDateChangeTick);

		Renderer r = stage.getRenderer();
		float s = r.uiScale;
		// Height is 48 units of uiScale, or 70 on larger screens; with uiScale 1.5 that is 72 or
		// 105 pixels.
		float h = (float)Math.floor(48 * s);
		if (!AppUtils.isSmallScreen) {
			h = (float)Math.floor(70 * s);
		}
		setHeight(h);
	}

	@Override
	protected void doDispose() {
		if (mySwipeController != null) {
			mySwipeController.cellChanged.remove(onSwipeIndexChange);
			mySwipeController.positionChanged.remove(onSwipeScrollX);
			mySwipeController.detach();
			mySwipeController.stop();
			mySwipeController = null;
		}

		ModelProvider d = ModelProvider.getInstance();
		d.unitSystemChange.remove(onUnitSystemChange);

		if (Log2.isDevMode) {
			RsLocale.changeNotifier.remove(onLocaleChange);
			DateUtils.changeEvent.remove(onDebugGmtChange);
		}

		if (myLiveDateChangeTimer != null) {
			myLiveDateChangeTimer.onTick.remove(onLiveDateChangeTick);
			myLiveDateChangeTimer.stop();
		}

		myLocation = null;
	}

	/**
	 * Steps the moment back one day. When the target is no later than one day past the current
	 * shifted local time, the moment goes live instead, or, if it is already live and the key
	 * press is not a repeat, focus leaves the panel to the left, so holding the key never jumps
	 * focus out.
	 */
	private void onLeft(KeyEvent e) {
		long minTime = DateUtils.getLocalMillis(DateUtils.getShiftedNow(myMoment.getTimeZone()));
		minTime += 86400000L;
		long day = myMoment.getLocalTimeMs();
		day -= 86400000L;
		if (day <= minTime) {
			if (myMoment.isLive() && e.getNativeEvent().getRepeatCount() == 0) {
				// already at the first day, move the focus out of the panel
				stage.getRenderer().getFocusManager().moveFocusLeft();
			} else {
				myMoment.goLive();
			}
		} else {
			myMoment.setLocalDay(day);
			myMoment.notifyChange();
		}
	}

	/**
	 * Has no upper bound; the notify reaches onMomentChange, which moves the selection.
	 */
	private void onRight() {
		myMoment.setLocalDay(myMoment.getLocalTimeMs() + 86400000L);
		myMoment.notifyChange();
	}

	/**
	 * Handles both the first press and key repeats, and marks handled D-pad events consumed.
	 */
	private EventListener onKey = new EventListener() {
		@Override
		public void onEvent(Event event) {
			KeyEvent e = (KeyEvent)event;
			int keyCode = e.getNativeEvent().getKeyCode();
			int action = e.getNativeEvent().getAction();
			if (action == android.view.KeyEvent.ACTION_DOWN || action == android.view.KeyEvent.ACTION_MULTIPLE) {
				switch (keyCode) {
					case android.view.KeyEvent.KEYCODE_DPAD_LEFT: {
						onLeft(e);
						e.consumed = true;
						break;
					}
					case android.view.KeyEvent.KEYCODE_DPAD_RIGHT: {
						onRight();
						e.consumed = true;
						break;
					}
				}
			}
		}
	};

	@Override
	protected void doStageAdded() {
		super.doStageAdded();

		// The outline is created once, and only under key navigation outside test mode.
		if (AppUtils.isKeyNavigation && !Log2.isTestMode && myDayOutline == null) {
			myDayOutline = new DayOutline(this);
			myDayOutline.setVisible(false);
			addChild(myDayOutline);
		}

		stage.getRenderer().schemeChange.add(onSchemeChange);

		myMoment.changeSignal.add(onMomentChange);
		myLocation.onChange.add(onLocationChange);
		// Runs before updateFocusKeyListener, which needs the stage, and before any layout, so
		// counts are ready.
		update();
		updateFocusKeyListener();
	}

	@Override
	protected void doStageRemoved() {
		stage.getRenderer().schemeChange.remove(onSchemeChange);

		myMoment.changeSignal.remove(onMomentChange);
		myLocation.onChange.remove(onLocationChange);
		// onKey is removed only if it was added.
		if (myIsFocusKeyListened) {
			stage.keySignal.remove(onKey);
			myIsFocusKeyListened = false;
		}
		super.doStageRemoved();
	}

	/**
	 * Fails on a missing location id but waits silently while info is missing, since the time zone
	 * comes from it. Otherwise it restarts the day-boundary timer, recomputes today and the
	 * forecast span, and invalidates everything so doLayout rebuilds the tiles.
	 */
	private void update() {
		if (myLocation.getId() == null) {
			throw new RuntimeException("locationId is null");
		}

		if (myLocation.getInfo() == null) {
			return;
		}

		updateLiveDateChangeTimer();

		myTodayDate = createTodayDate();
		myForecastDayCount = findForecastDayCount();
		invalidateAll();
	}

	@Override
	public void setVisible(boolean b) {
		// Nothing happens when visibility is unchanged; on becoming visible inside a parent, data
		// is refreshed, since doLayout does no work while hidden.
		if (isVisible() == b) return;
		super.setVisible(b);

		if (parent == null) return;
		if (b) {
			update();
		}
	}

	/**
	 * Colors come from the renderer's current scheme; called when margins are created and on every
	 * scheme change.
	 */
	private void updateColor() {
		if (stage == null) return;
		Renderer r = stage.getRenderer();
		if (myLeftField != null) {
			myLeftField.setColor(r.getColor("darkBackgroundColor"));
			myLeftField.setAlpha(r.getFloat("backgroundAlpha"));
		}

		if (myRightField != null) {
			myRightField.setColor(r.getColor("darkBackgroundColor"));
			myRightField.setAlpha(r.getFloat("backgroundAlpha"));
		}

		if (myDayOutline != null) {
			myDayOutline.setColor(r.getColor("focusColor"));
		}
	}

	@Override
	protected void doLayout() {
		// Sizing and tile rebuilding run only when all or size is invalid, but the hit rect is
		// always matched to the current size.
		if (!isVisible()) return;

		if (stage == null) {
			return;
		}
		Renderer r = stage.getRenderer();
		float s = r.uiScale;

		if (myIsAllInvalid || myIsSizeInvalid) {
			// With uiScale 2: 148 on small screens, 188 on larger portrait, 228 on larger
			// landscape.
			minCellWidth = (float)Math.floor(74 * s);
			if (!AppUtils.isSmallScreen) {
				minCellWidth = (float)Math.floor(94 * s);
				if (!stage.isPortrait()) {
					minCellWidth = (float)Math.floor(114 * s);
				}
			}

			float halfCellWidth = minCellWidth / 2;
			// Example: width 800, minimum 148 gives ci = floor((800 - 74) / 148) = 4 and cell
			// width 800 / 4.5 = 177.8, so half a cell peeks out and bounce is 88.9. If the
			// forecast has 4 days or fewer, or width is fixed, 4 cells of 200 are shown with no
			// bounce, so tiles may go past the forecast.
			int ci = (int)(Math.floor((getWidth() - halfCellWidth) / minCellWidth));
			myDayCount = myForecastDayCount;
			myCellWidth = (getWidth() / (ci + 0.5f));
			float bounce = myCellWidth / 2;
			if (isFixedWidth || myDayCount <= ci) {
				myDayCount = ci;
				myCellWidth = (getWidth() / (float)ci);
				bounce = 0;
			}

			if (myPageCellCount != ci) {
				myPageCellCount = ci;
			}

			myTileContainer.setHeight(getHeight());
			updateContent();
			myTileContainer.validate();

			// In right-to-left locales the tile container is anchored at the panel's right edge.
			float tileContainerX = RsLocale.rtl ? getWidth() : 0;
			myTileContainer.setX(tileContainerX);

			mySwipeController.setCellCount(myDayCount);
			mySwipeController.setCellSize(myCellWidth);
			mySwipeController.setVisibleCount(myPageCellCount);
			mySwipeController.setMaxOffset(bounce);
			mySwipeController.setViewport(getWidth());
			// Selection is refreshed after the scroller knows the new geometry, so revealing it
			// scrolls to correct positions.
			updateSelection();
			revealSelectionFar();
		}

		if (myHitRect == null) {
			myHitRect = new Rect(0, 0, getWidth(), getHeight());
		} else {
			myHitRect.width = getWidth();
			myHitRect.height = getHeight();
		}
	}


	/**
	 * Trims extra tiles from the end, then fills each slot with the existing child, the cached
	 * tile for that index, or a new hidden tile. Only a tile first created at index 0 is flagged
	 * isToday.
	 */
	private void updateContent() {
		float timeZone = myLocation.getInfo().getTimeZone();

		Date d = DateUtils.copyDate(myTodayDate);
		int dayCount = myDayCount;
		Component c = myTileContainer;
		if (dayCount != -1 && dayCount != 0) {
			while (c.children.size() > dayCount) {
				c.removeChild(c.getChildAt(c.children.size() - 1));
			}
		}

		if (myLeftField == null && showSideFields) {
			myLeftField = createMargin();
			myLeftField.name = "leftMargin";
			myLeftField.setHeight(myTileContainer.getHeight());
			myContent.addChild(myLeftField);

			myRightField = createMargin();
			myRightField.name = "rightMargin";
			myRightField.setHeight(myTileContainer.getHeight());
			myContent.addChild(myRightField);

			updateColor();
		}

		float x = 0;
		int i = 0;
		while (i < dayCount) {
			DayTile t = null;
			if (i < c.children.size()) {
				t = (DayTile)myTileContainer.getChildAt(i);
			} else {
				if (i < myDayTilesCache.size()) {
					t = (DayTile)myDayTilesCache.get(i);
				} else {
					t = new DayTile(this);
					t.isToday = i == 0;
					t.setVisible(false);
					myDayTilesCache.add(t);
				}
				c.addChild(t);
			}

			if (t == null) {
				Log2.warning("ForecastPanel.updateContent(), tile is null, i=" + i + ", this.update skipped, date=" + d);
				return;
			}

			// Rounding by running sum: with 177.8, tile 0 gets 177 and tile 1 gets floor(355.6) -
			// 177 = 178, so edges never drift.
			int w = (int)Math.floor(myCellWidth + x) - (int)Math.floor(x);
			boolean isFirst = i == 0;
			boolean isLast = i == dayCount - 1;

			t.firstTile = isFirst;
			t.lastTile = isLast;
			t.setWidth(w);
			x += myCellWidth;

			t.setHeight(myTileContainer.getHeight());
			// Flagged only between the limit and the forecast end; padding tiles past the forecast
			// are not flagged.
			t.limitedDay = myLimitedDayCount != -1 && i >= myLimitedDayCount && i < myForecastDayCount;
			// Each tile's moment is pinned to its own local day in the location's time zone and
			// locked there.
			Moment m = t.getMoment();
			m.setTimeZone(timeZone);
			m.setLocalDay(d);
			m.setLocalLock(true);
			m.notifyChange();
			t.invalidateContent();

			t.validate();
			// Advances one day of milliseconds for the next tile.
			d.setTime(d.getTime() + 86400000L);
			i++;
		}

		myTilesWidth = x;
		layoutMargins();
		myTileContainer.invalidate();
		myTileContainer.validate();

		// Visibility is rechecked because tile positions and widths may have changed.
		updateTilesVisibility();
	}

	/**
	 * The margin is sideMargin wide; its height is set by the caller to the tile container height.
	 */
	private Field createMargin() {
		Renderer r = stage.getRenderer();
		float s = r.uiScale;
		Field f = new Field();

		f.setSize(sideMargin, 40);
		return f;
	}

	private void reflectScrollX(float value) {
		// Offsets are floored to whole pixels before moving the container.
		float left = (float)Math.floor(value);
		myScrolledContainer.setX(left);
		updateTilesVisibility();
	}

	/**
	 * Tiles stay in myDayTilesCache, so the next updateContent re-adds the same instances and
	 * re-stamps their moments.
	 */
	private void dropTiles() {
		Component c = myTileContainer;
		while (c.children.size() != 0) {
			c.removeChild(c.getChildAt(c.children.size() - 1));
		}
	}

	private void updateTilesVisibility() {
		Component c = myTileContainer;

		for (int i = 0; i < myDayCount; i++) {
			DayTile t = (DayTile)c.getChildAt(i);
			if (t == null) {
				Log2.warning("ForecastPanel, tile missing, i=" + i);
				continue;
			}
			// A pressed tile keeps its visibility so it is not hidden while being pressed.
			if (t.isPressed()) {
				continue;
			}
			updateTileVisibility(t);
		}
	}

	/**
	 * Screen x is the scroll offset plus container x plus tile x, with the panel width used for
	 * the container in right-to-left layout. A tile is visible when it overlaps 0 to width, and it
	 * is validated only on becoming visible.
	 */
	public void updateTileVisibility(DayTile t) {
		boolean isRtl = RsLocale.rtl;
		float margin = 0;
		float x = myScrolledContainer.getX() + myTileContainer.getX() + t.getX();
		if (isRtl) {
			x = myScrolledContainer.getX() + getWidth() + t.getX();
		}

		boolean isVisible = isRtl ? (x + t.getWidth()) >= -margin && x <= (getWidth() + margin) : (x + t.getWidth()) >= -margin && x <= getWidth() - margin;
		if (t.isVisible() != isVisible) {
			t.setVisible(isVisible);
			if (isVisible) {
				t.validate();
			}
		}
	}

	/**
	 * Left to right, the left margin sits just before the first tile and the right margin just
	 * after the last at myTilesWidth; right-to-left mirrors this around the container's anchor.
	 */
	private void layoutMargins() {
		boolean isRtl = RsLocale.rtl;
		if (myLeftField != null) {
			float x = (float)(Math.floor(-myLeftField.getWidth()));
			if (isRtl) {
				x = (myTileContainer.getX() - myTileContainer.getWidth()) - (float)(Math.floor(myLeftField.getWidth()));
			}

			myLeftField.setX(x);
			x = (float)Math.floor(myTilesWidth);
			if (isRtl) {
				x = myTileContainer.getX();
			}
			myRightField.setX(x);
		}
	}

	/**
	 * Returns early when the index is unchanged. An out-of-range day or an empty container gives
	 * no tile and index -1; otherwise the old tile is deselected, the new one selected and, if
	 * auto-swipe is on, scrolled to.
	 */
	private void updateSelection() {
		int dayIndex = findSelectedDayIndex();
		if (mySelectedDayIndex != -1 && mySelectedDayIndex == dayIndex) return;
		int index = dayIndex != -1 ? dayIndex : -1;

		DayTile tile = index == -1 || myTileContainer.children.size() == 0 ? null : (DayTile)myTileContainer.getChildAt(index);
		if (mySelectedTile == tile) {
			return;
		}
		if (mySelectedTile != null) {
			mySelectedTile.setSelected(false);
		}
		if (tile != null) {
			tile.setSelected(true);
		} else {
			index = -1;
		}
		mySelectedTile = tile;
		mySelectedDayIndex = index;
		if (tile != null && myIsAutoSwipeToSelection) {
			revealSelectionFar();
		}
		layoutSelection();
	}

	private void layoutSelection() {
		DayTile tile = mySelectedTile;
		Renderer r = stage.getRenderer();
		float s = r.uiScale;

		if (mySelectionUnderline != null) {
			mySelectionUnderline.setVisible(tile != null);
			if (tile != null) {
				mySelectionUnderline.setX(tile.getX() - tile.paddingLeft);
				mySelectionUnderline.setY(getHeight() - (int)(2 * s));
				mySelectionUnderline.setSize(tile.getWidth() + tile.paddingLeft + tile.paddingRight, (int)(2 * s));
			}
		}
		layoutMargins();

		// While the panel or a tile has focus, focus follows the selected tile; if none is
		// selected but a tile was focused, the panel takes focus back.
		if (myIsFocused || myIsTileFocused) {
			if (mySelectedTile != null) {
				mySelectedTile.setFocused(true);
			} else if (myIsTileFocused) {
				setFocused(true);
			}
			if (myDayOutline != null) {
				myDayOutline.update();
			}
		}
	}

	public void resetPage() {
		if (mySwipeController == null) {
			Log2.warning("ForecastPanel.resetPage(), mySwipeController missing, skipped");
			return;
		}
		mySwipeController.scrollToPage(0);
	}

	/**
	 * The index is the day difference between the moment's local date and today, valid only from 0
	 * to myDayCount - 1, otherwise -1.
	 */
	private int findSelectedDayIndex() {
		Date today = myMoment.getLocalNow();
		long daysDiff = DateUtils.daysBetween(today, myTodayDate);
		if (daysDiff < 0 || daysDiff > myDayCount - 1) {
			return -1;
		}
		return (int)daysDiff;
	}

	/**
	 * Counts days from today through the forecast's local finish. Example: today the 10th and
	 * finish the 14th at 12:00 moves back to the 13th, giving 4; finish at 18:00 gives 5. No time
	 * range gives 0, as does a finish before today.
	 */
	private int findForecastDayCount() {
		ForecastWeather fw = myLocation.weather.forecast;
		TimeRange tr = fw.getTimeRangeGmt();
		if (tr == null) return 0;
		Date finish = fw.getFinishTime();
		if (finish == null) {
			finish = tr.end;
		}
		float timeZone = myLocation.getInfo().getTimeZone();
		finish = DateUtils.applyHourOffset(DateUtils.copyDate(finish), timeZone);
		Date todayDate = myTodayDate;

		// a forecast ending before 16 o'clock does not cover its last day
		if (finish.getHours() <= 15) {
			finish.setDate(finish.getDate() - 1);
		}

		int count = (int)DateUtils.daysBetween(finish, todayDate) + 1;
		return count <= 0 ? 0 : count;
	}

	/**
	 * Normally the shifted local now. Outside dev mode, when the day difference between the
	 * forecast start and now exceeds 5, the forecast start is used so tiles match the data.
	 */
	private Date createTodayDate() {
		float timeZone = myLocation.getInfo().getTimeZone();
		Date today = DateUtils.getShiftedNow(timeZone);
		ForecastWeather fw = myLocation.weather.forecast;
		Date todayCandidate;
		if (fw.getTimeRangeGmt() != null && !Log2.isDevMode) {
			todayCandidate = DateUtils.applyHourOffset(DateUtils.copyDate(fw.getTimeRangeGmt().start), timeZone);
			if (DateUtils.daysBetween(todayCandidate, today) > 5) {
				Log2.info("Date is setWrong on computer probably");
				return todayCandidate;
			}
		}
		return today;
	}

	public void setAutoSwipeToSelection(boolean b) {
		if (myIsAutoSwipeToSelection == b) return;
		myIsAutoSwipeToSelection = b;
		// Turning auto-swipe on reveals the current selection at once.
		if (b) {
			revealSelectionFar();
		}
	}

	public void onTileTap(DayTile tile) {
		revealSelectionFar();
	}

	/**
	 * Does nothing without a scroller or selection, or when cellVisibility returns 0. Otherwise it
	 * aims one page minus one cell past the selection in that direction: page 4, selection 6,
	 * direction 1 gives 9, clamped to 0 through myDayCount - 1.
	 */
	private void revealSelectionFar() {
		if (mySwipeController == null || mySelectedDayIndex == -1) {
			return;
		}
		int selection = mySelectedDayIndex;
		CellScroller c = mySwipeController;
		float direction = c.cellVisibility((float)selection);
		if (selection == -1) {
			mySwipeController.applySelection();
			return;
		}

		if (direction == 0) return;
		int i = (int)(selection + (myPageCellCount - 1) * direction);
		if (i < 0) {
			i = 0;
		}
		if (i > myDayCount - 1) {
			i = myDayCount - 1;
		}

		mySwipeController.scrollToIndex(i);
	}

	private EventListener onSwipeScrollX = new EventListener() {
		@Override
		public void onEvent(Event event) {
			float x = mySwipeController.getOffset();
			reflectScrollX(x);
		}
	};

	private EventListener onSwipeIndexChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
		}
	};

	private EventListener onUnitSystemChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Work is posted through the thread controller; dropping tiles and invalidating forces
			// every tile to be re-added and re-rendered in the new units.
			getThreadController().post(new Runnable() {
				@Override
				public void run() {
					dropTiles();
					invalidateAll();
				}
			});

		}
	};

	private EventListener onLocaleChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			getThreadController().post(new Runnable() {
				@Override
				public void run() {
					dropTiles();
					invalidateAll();
				}
			});
		}
	};


	private EventListener onDebugGmtChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			getThreadController().post(new Runnable() {
				@Override
				public void run() {
					// The debug GMT shift can move the current date, so today is recomputed before
					// the rebuild.
					myTodayDate = createTodayDate();
					dropTiles();
					invalidateAll();
				}
			});

		}
	};

	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			EventMessage e = (EventMessage)event;
			LocationDelta delta = (LocationDelta)e.data;
			// Only changes touching everything, the info, or the forecast weather need a recount.
			if (delta.all || delta.info || delta.weather != null && (delta.weather.all || delta.weather.forecast)) {
				update();
			}
		}
	};

	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateSelection();
		}
	};

	private EventListener onLiveDateChangeTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Fires just after the local day changes; update() shifts today and restarts the timer
			// for the next day.
			update();
		}
	};

	private EventListener onSchemeChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateColor();
		}
	};

	private void updateLiveDateChangeTimer() {
		myLiveDateChangeTimer.stop();
		Date shiftedNow = DateUtils.getShiftedNow(myMoment.getTimeZone());
		long delay = findNextDateDelayMs(shiftedNow);
		myLiveDateChangeTimer.setDelay(delay);
		myLiveDateChangeTimer.start();
	}

	/**
	 * Delay is the local-day millis of now plus one day and one extra second, minus now's epoch
	 * time, so the tick lands just past the boundary.
	 */
	private long findNextDateDelayMs(Date now) {
		long localMillis = DateUtils.getLocalMillis(now);
		long startOfNextDay = localMillis + 86400000L + 1000L;
		return startOfNextDay - now.getTime();
	}

	//
	// public methods
	//

	public void setLimitedDayCount(int value) {
		// Tiles are dropped so the rebuild reapplies limitedDay flags to every tile.
		if (myLimitedDayCount == value) return;
		myLimitedDayCount = value;
		invalidate();
		dropTiles();
	}

	public void setRoundTop(boolean b) {
		if (myIsRoundTop == b) return;
		myIsRoundTop = b;
		invalidateAll();
		dropTiles();
	}

	public boolean isRoundTop() {
		return myIsRoundTop;
	}

	public Location getLocation() {
		return myLocation;
	}

	public Moment getMoment() {
		return myMoment;
	}

	public Component getTileContainer() {
		return myTileContainer;
	}

	@Override
	public void setFocused(boolean b) {
		// When a tile is selected, focus goes to that tile instead of the panel; the key listener
		// is refreshed either way.
		if (myIsFocused == b) return;
		if (!b) {
			super.setFocused(false);
		} else {
			if (mySelectedTile == null) {
				super.setFocused(true);
			} else {
				mySelectedTile.setFocused(true);
			}
		}

		updateFocusKeyListener();
	}

	/**
	 * Tiles report their focus here so D-pad handling stays active while focus sits on a tile.
	 */
	public void afterTileFocused(boolean b) {
		myIsTileFocused = b;
		updateFocusKeyListener();
	}

	/**
	 * Keeps onKey attached exactly while the panel or a tile is focused, and shows the day outline
	 * for the same span.
	 */
	private void updateFocusKeyListener() {
		if (stage == null) return;
		boolean b = myIsFocused || myIsTileFocused;
		if (myIsFocusKeyListened == b) return;
		myIsFocusKeyListened = b;

		if (myDayOutline != null) {
			myDayOutline.setVisible(b);
		}

		if (b) {
			stage.keySignal.add(onKey);
		} else {
			stage.keySignal.remove(onKey);
		}
	}

	public void setTimeBar(Component timeBar) {
		myTimeBar = timeBar;
	}

	/**
	 * Requires setTimeBar to have been called first.
	 */
	public int getTimeBarHeight() {
		return (int)myTimeBar.getHeight();
	}

	public DayTile getSelectedTile() {
		return mySelectedTile;
	}
}
