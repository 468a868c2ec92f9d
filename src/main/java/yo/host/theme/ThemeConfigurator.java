/*
 * Builds the app's GUI theme. The constructor reads the renderer's UI scale, registers one styler
 * per control class (several Button2 stylers are told apart by a style name string), loads shared
 * textures from the UI atlas and creates six font styles sized by device kind. Each styler's apply
 * casts the Control to the class it was registered for, then sets skins, fonts, paddings and
 * sizes. Most skins are HighlightBox wrappers that take color and alpha through key names such as
 * backgroundColor rather than fixed values. The stylers read fields that are set later in the
 * constructor, so they must only be applied after construction finishes.
 */
package yo.host.theme;

import rs.lib.AppUtils;
import rs.lib.Platform;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Image;
import rs.lib.graphics.Sprite;
import rs.lib.gui.Control;
import rs.lib.gui.HighlightBox;
import rs.lib.gui.Renderer;
import rs.lib.gui.Theme;
import rs.lib.ui2.NineSliceImage;
import rs.lib.ui2.ThreePartImage;
import rs.lib.locale.RsLocale;
import rs.lib.text.TextField;
import rs.lib.texture.NineSliceTexture;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.ThreePartTexture;

import yo.app.view.controls.IconPairView;
import yo.app.view.controls.InfoBarLayout;
import yo.app.view.controls.LandscapePanel;
import yo.app.view.controls.ToolbarRow;
import yo.lib.YoStageContext;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.TimeIndicator;
import yo.lib.ui.TimeLabel;
import yo.lib.ui.crumbBar.CrumbBar;
import yo.lib.ui.forecastPanel.DayTile;
import yo.lib.ui.forecastPanel.DayTileSeparator;
import yo.lib.ui.forecastPanel.ForecastPanel;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.classic.ClassicInspector;
import yo.lib.ui.inspector.phone.PhoneInspector;
import yo.lib.ui.timeBar.TemperatureLayer;
import yo.lib.ui.timeBar.TimeBar;
import yo.lib.ui.timeBar.TimeBarCursor;
import yo.lib.ui.weather.WeatherStatePanel;

public class ThemeConfigurator extends rs.lib.gui.Theme {
	/**
	 * Multiplier for every pixel measurement in this class. It defaults to 1 and is replaced by
	 * the renderer's uiScale before anything reads it.
	 */
	private float scale = 1;
	/**
	 * Horizontal three-part texture shared by both the up skin and the focus skin of the live
	 * button.
	 */
	private ThreePartTexture liveButtonIcon;
	/**
	 * Nine-slice texture shared by many skins. Each user wraps it in its own new NineSliceImage,
	 * so the texture is shared while every control gets a separate display object.
	 */
	private rs.lib.texture.NineSliceTexture roundRectSkin;
	private rs.lib.texture.NineSliceTexture roundTabSkin;
	/**
	 * Opacity used by the forecast panel and by both plain fills. These public statics are read at
	 * apply time, so changing them affects only controls styled afterwards.
	 */
	public static float panelAlpha = 0.55f;
	public static int forecastBackgroundColor = 0x7d7d7d;
	public static int inspectorColor = 0x7d7d7d;
	public static int whiteColor = 0xffffff;
	public static int dimColor = 0x2b6794;
	private ThreePartTexture timeStripe;
	/**
	 * The two focused cursor textures are loaded only on TV and stay null otherwise. TimeBarStyler
	 * checks for null before using them.
	 */
	private rs.lib.graphics.Texture liveCursorTexture;
	private rs.lib.graphics.Texture currentCursorTexture;
    private rs.lib.graphics.Texture liveFocusedCursorTexture;
    private rs.lib.graphics.Texture currentFocusedCursorTexture;
	public static float unitAlpha = 1;
	
	/**
	 * Registration happens first, and the texture and font fields are filled in afterwards. None
	 * of the stylers reads those fields until its apply runs.
	 */
	public ThemeConfigurator(Renderer r) {
		scale = r.uiScale;
		// The first registration has no style name. The next four are variants of the same Button2
		// class, each keyed by a style name string.
		register(new DefaultButtonStyler(), rs.lib.gui.Button2.class);
		register(new AlarmPromptButtonStyler(), rs.lib.gui.Button2.class, "alarm-prompt-button");
		register(new YoLiveButtonStyler(), rs.lib.gui.Button2.class, "yo-live-button");
		register(new TransparentButtonStyler(), rs.lib.gui.Button2.class, "yo-transparent-button");
		register(new TvButtonStyler(), rs.lib.gui.Button2.class, "tv-button");
		
		register(new TooltipStyler(), rs.lib.gui.Tooltip.class);
		register(new SimpleButtonStyler(), rs.lib.gui.SkinnedControl.class);
		register(new DefaultSkinStyler(), InfoBarLayout.class);
		register(new ToolbarRowStyler(), ToolbarRow.class);
		register(new TimeLabelStyler(), TimeLabel.class);
		register(new TimeIndicatorStyler(), TimeIndicator.class);
		register(new InspectorFolderStyler(), InspectorFolder.class);
		register(new TemperatureIndicatorStyler(), TemperatureIndicator.class);
		register(new PhoneInspectorStyler(), PhoneInspector.class);
		register(new PhoneInspectorBackgroundStyler(), PhoneInspector.class, "background");
		register(new ClassicInspectorStyler(), ClassicInspector.class);
		register(new ClassicInspectorBackgroundStyler(), ClassicInspector.class, "background");

		register(new CrumbBarStyler(), CrumbBar.class);
		register(new IconPairViewStyler(), IconPairView.class);
		register(new ForecastIconStyler(), yo.app.view.forecast.ForecastIcon.class);
		register(new TimeBarStyler(), TimeBar.class);
		register(new ForecastPanelStyler(), ForecastPanel.class);
		register(new DayTileStyler(), DayTile.class);
		register(new DayTileSeparatorStyler(), DayTileSeparator.class);
		register(new DefaultSkinButtonStyler(), rs.lib.gui.SkinnedControl.class);
		register(new WeatherStatePanelStyler(), WeatherStatePanel.class);
		register(new LandscapePanelStyler(), LandscapePanel.class);
		register(new TvStyler(), yo.tv.TvPanel.class);
		// The atlas comes from the stage context singleton, so it must already be loaded when this
		// constructor runs.
		TextureAtlas atlas = YoStageContext.getInstance().uiAtlas;
		// The slice measurements scale with the UI. For example, at scale 2 they become 30 and 4.
		liveButtonIcon = new ThreePartTexture(atlas.getTexture("live-button-up"), 15 * scale, 2 * scale, ThreePartTexture.HORIZONTAL);
		rs.lib.graphics.Texture rawTexture = atlas.getTexture("round-rect");
		// The slice rectangle stays unrounded. At scale 1.5 it becomes 18, 18, 6 and 7.5.
		rs.lib.graphics.Rectangle rect = new rs.lib.graphics.Rectangle(12 * scale, 12 * scale, 4 * scale, 5 * scale);
		roundRectSkin = new NineSliceTexture(rawTexture, rect);

		rawTexture = atlas.getTexture("round-tab");
		// Each value is floored so the slice edges fall on whole pixels. At scale 1.5, 14, 10 and
		// 3 become 21, 15 and 4, since 4.5 floors to 4.
		rect = new rs.lib.graphics.Rectangle((float)Math.floor(14 * scale), (float)Math.floor(14 * scale), (float)Math.floor(10 * scale), (float)Math.floor(3 * scale));
		roundTabSkin = new NineSliceTexture(rawTexture, rect);

		rawTexture = atlas.getTexture("time-stripe-round");
		timeStripe = new ThreePartTexture(rawTexture, 14 * scale, 5 * scale);
		// On TV the live cursor uses its own texture in place of the regular live one.
		liveCursorTexture = atlas.getTexture(AppUtils.isTv ? "cursor-tv" : "cursor-live");
		currentCursorTexture = atlas.getTexture("cursor-current");
        if (AppUtils.isTv) {
            liveFocusedCursorTexture = atlas.getTexture("cursor-live-focused");
            currentFocusedCursorTexture = atlas.getTexture("cursor-current-focused");
        }

        // These font style fields are not declared here and are assigned on the inherited Theme.
        // Each size comes from one of the helpers below, already rounded to an int.
        smallFontStyle = new rs.lib.text.FontStyle("sans-serif", getSmallFontSize());
        mediumFontStyle = new rs.lib.text.FontStyle("sans-serif", getMediumFontSize());
        lightFontStyle = new rs.lib.text.FontStyle("sans-serif-light", getLightFontSize());
        ampmFontStyle = new rs.lib.text.FontStyle("sans-serif-light", getAmPmFontSize());
        timeFontStyle = new rs.lib.text.FontStyle("sans-serif", getTimeFontSize());
        temperatureFontStyle = new rs.lib.text.FontStyle("sans-serif-light", getTemperatureFontSize());
	}
	
	/**
	 * Builds a new pointer image on every call, so each tooltip owns its own display object. Only
	 * the texture is shared.
	 */
	private class TooltipStyler extends rs.lib.gui.Theme.Styler {
		@Override
		public void apply(Control target) {
			rs.lib.gui.Tooltip lbl = (rs.lib.gui.Tooltip)target;
			rs.lib.graphics.Texture t = YoStageContext.getInstance().uiAtlas.getTexture("tooltip-pointer");
			rs.lib.graphics.Image icon = new rs.lib.graphics.Image(t);
			lbl.setPointer(new rs.lib.gui.TooltipPointer(icon));
			lbl.setFontStyle(mediumFontStyle);
			lbl.setColor(0x67a130);
		}
	}
	
	/**
	 * Gives a skinned control a flat semi-transparent fill plus a separate skin for keyboard or
	 * remote focus.
	 */
	private class SimpleButtonStyler extends rs.lib.gui.Theme.Styler {
		@Override
		public void apply(Control target) {
			rs.lib.gui.SkinnedControl button = (rs.lib.gui.SkinnedControl)target;
			button.setDefaultSkin(createDarkFill());
			button.setFocusedSkin(createFocusSkin());
		}
	}
	
	/**
	 * The cast to SkinnedControl requires InfoBarLayout to be a SkinnedControl; any other type
	 * throws ClassCastException. The background skin has no child image, only keyed colors.
	 */
	private class DefaultSkinStyler extends rs.lib.gui.Theme.Styler {
		@Override
		public void apply(Control target) {
			rs.lib.gui.SkinnedControl button = (rs.lib.gui.SkinnedControl)target;
			DisplayObject skin = createBackgroundSkin();
			button.setDefaultSkin(skin);
		}
	}
	
	private class DefaultSkinButtonStyler extends rs.lib.gui.Theme.Styler {
		@Override
		public void apply(Control target) {
			rs.lib.gui.SkinnedControl button = (rs.lib.gui.SkinnedControl)target;
			DisplayObject skin = createRoundRectSkin();
			button.setDefaultSkin(skin);
		}
	}
	
	/**
	 * Metrics shared by the Button2 variants. Callers run it first and then override individual
	 * values. The visible minimum is 33 and the touch minimum is 44, which at scale 2 become 66
	 * and 88.
	 */
	private void applyButtonBase(rs.lib.gui.Button2 button) {
		button.setPaddingTop(4 * scale);
		button.setPaddingBottom(4 * scale);
		button.setPaddingLeft(8 * scale);
		button.setPaddingRight(8 * scale);
		
		button.setGap(6 * scale);
		button.setMinWidth(33 * scale);
		button.setMinHeight(33 * scale);
		button.minTouchWidth = 44 * scale;
		button.minTouchHeight = 44 * scale;
		
		button.labelStyle = mediumFontStyle;
		// The alpha and color keys let the button resolve its own tint through the same key
		// mechanism the skins use.
		button.setAlphaKey("alpha");
		button.setColorKey("color");
	}
	
	private class DefaultButtonStyler extends rs.lib.gui.Theme.Styler {
		@Override
		public void apply(Control target) {
			rs.lib.gui.Button2 button = (rs.lib.gui.Button2)target;
			applyButtonBase(button);

			NineSliceImage image = new NineSliceImage(roundRectSkin);
			HighlightBox highlightBox = new HighlightBox(image);
			// The skin is named "skin" so it can be found by that name.
			highlightBox.name = "skin";
			highlightBox.setNormalAlphaKey("backgroundAlpha");
			highlightBox.setNormalColorKey("backgroundColor");
			highlightBox.setHighlightAlphaKey("backgroundAlpha");
			// In the highlighted state the skin switches from backgroundColor to
			// darkBackgroundColor while keeping the same alpha key.
			highlightBox.setHighlightColorKey("darkBackgroundColor");
			button.setUpSkin(highlightBox);
		}
	}
	
	/**
	 * Uses fixed colors in place of theme keys. The padding becomes 8 on every side, replacing the
	 * base top and bottom value of 4.
	 */
	private class AlarmPromptButtonStyler extends rs.lib.gui.Theme.Styler {
		@Override
		public void apply(Control target) {
			rs.lib.gui.Button2 button = (rs.lib.gui.Button2)target;
			applyButtonBase(button);
	
			float h = 8 * scale;
			float v = 8 * scale;
			button.setPaddingLeft(h);
			button.setPaddingRight(h);
			button.setPaddingTop(v);
			button.setPaddingBottom(v);

			NineSliceImage image = new NineSliceImage(roundRectSkin);
			HighlightBox highlightBox = new HighlightBox(image);
			highlightBox.name = "skin";
			// Normal and highlight share the color 0x222222, so the highlighted state differs only
			// in opacity, 0.4 against 0.8.
			highlightBox.setHighlightAlpha(0.4f);
			highlightBox.setHighlightColor(0x222222);
			highlightBox.setNormalAlpha(0.8f);
			highlightBox.setNormalColor(0x222222);
			button.setUpSkin(highlightBox);
		}
	}
	
	private class TransparentButtonStyler extends rs.lib.gui.Theme.Styler {
		@Override
		public void apply(Control target) {
			rs.lib.gui.Button2 button = (rs.lib.gui.Button2)target;
			applyButtonBase(button);

			// This skin wraps no image, so the button shows only the keyed dark color behind its
			// content.
			HighlightBox skin = createBackgroundSkin();
			button.setUpSkin(skin);
		}
	}
	
	/**
	 * The TV variant keeps the base metrics but uses equal 4-unit padding and a larger 53-unit
	 * minimum size. It also becomes focusable with a focus skin so it can be reached without
	 * touch.
	 */
	private class TvButtonStyler extends rs.lib.gui.Theme.Styler {
		@Override
		public void apply(Control target) {
			rs.lib.gui.Button2 button = (rs.lib.gui.Button2)target;
			applyButtonBase(button);
			float d = 4 * scale;
			button.setPaddingTop(d);
			button.setPaddingBottom(d);
			button.setPaddingLeft(d);
			button.setPaddingRight(d);
			
			d = 53 * scale;
			button.setMinWidth(d);
			button.setMinHeight(d);
			
			button.labelStyle = mediumFontStyle;
			DisplayObject upSkin = createRoundRectSkin();
			button.setUpSkin(upSkin);
			
			HighlightBox focusSkin = createFocusSkin();
			button.setFocusSkin(focusSkin);
			button.setFocusable(true);
		}
	}
	
	/**
	 * Does not call applyButtonBase, so it sets every metric itself. Its touch area is 30 by 75
	 * units, narrower and taller than the base 44 by 44.
	 */
	private class YoLiveButtonStyler extends rs.lib.gui.Theme.Styler {
		@Override
		public void apply(Control target) {
			rs.lib.gui.Button2 button = (rs.lib.gui.Button2)target;
			button.supportsRtl = true;
			TextureAtlas atlas = YoStageContext.getInstance().uiAtlas;
			
			ThreePartImage image = new ThreePartImage(liveButtonIcon);
			// Under right-to-left locales the background image is mirrored horizontally. The same
			// mirroring is repeated for the focus image below.
			if (RsLocale.rtl) {
				image.setScaleX(-1);
			}
			HighlightBox upSkin = new HighlightBox(image);
			upSkin.name = "skin";
			upSkin.setNormalAlphaKey("backgroundAlpha");
			upSkin.setNormalColorKey("backgroundColor");
			upSkin.setHighlightAlphaKey("backgroundAlpha");
			upSkin.setHighlightColorKey("darkBackgroundColor");
			button.setAlphaKey("alpha");
			button.setColorKey("color");
			// This replaces the "skin" name set a few lines earlier, so the up skin ends up named
			// "liveButton upSkin".
			upSkin.name = "liveButton upSkin";
			button.setUpSkin(upSkin);

			image = new ThreePartImage(liveButtonIcon);
			if (RsLocale.rtl) {
				image.setScaleX(-1);
			}
			// Focus skin with fixed full opacity that is tinted through the focusColor key.
			HighlightBox highlight = new HighlightBox(image);
			highlight.name = "skin";
			highlight.setHighlightAlpha(1);
			highlight.setNormalColorKey("focusColor");
			highlight.setNormalAlpha(1);

			button.setFocusSkin(highlight);
			button.setFocusable(true);

			// The int cast truncates the gap. At scale 1.5 it is 18, and at scale 1.3 the value
			// 15.6 becomes 15.
			button.setGap((int)(12 * scale));
			float left = 0;
			float right = 0;

			// Phones get no vertical padding and uneven sides, 5 on the left and 8 on the right.
			// Other devices get 10 vertically and 20 on each side.
			if (AppUtils.isPhone) {
				button.setPaddingTop(0 * scale);
				button.setPaddingBottom(0 * scale);
				left = 5 * scale;
				right = 8 * scale;
			} else {
				float base = 10 * scale;
				button.setPaddingTop((int)base);
				button.setPaddingBottom((int)base);
				left = (int)(20 * scale);
				right = (int)(20 * scale);
			}

			// Side paddings are mirrored for right-to-left layouts
			if (RsLocale.rtl) {
				float d = left;
				left = right;
				right = d;
			}
			// Truncation happens only here. For example, on a phone at scale 1.5 with
			// right-to-left layout, 12 and 7.5 swap so left becomes 12 and right becomes 7.
			button.setPaddingLeft((int)left);
			button.setPaddingRight((int)right);
			button.setTextField(new TextField(mediumFontStyle));
			button.setMinWidth((int)(70 * scale));
			button.setMinHeight((int)(35 * scale));
			button.minTouchWidth = 30 * scale;
			button.minTouchHeight = 75 * scale;
			rs.lib.graphics.Image icon = new rs.lib.graphics.Image(atlas.getTexture("live-rewind"));
			button.setIcon(icon);
			// The rewind icon is mirrored for right-to-left layout. Its pivot then moves right by
			// 12 units to compensate; otherwise it moves left by 5.
			if (RsLocale.rtl) {
				icon.setScaleX(-1);
				icon.setPivotX(icon.getPivotX() + 12 * scale);
			}
			else {
				icon.setPivotX(icon.getPivotX() - 5 * scale);
			}
			button.setTextColor(0xffffff);
			button.setAlignment(rs.lib.gui.Button2.ALIGN_START);
		}
	}
	
	/**
	 * The classic inspector uses the medium font for its main text, while the phone inspector
	 * below uses the small font.
	 */
	private class ClassicInspectorStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			ClassicInspector inspector = (ClassicInspector)target;
			inspector.fontStyle = mediumFontStyle;
			inspector.smallFontStyle = smallFontStyle;
			inspector.temperatureFontStyle = temperatureFontStyle;
		}
	}
	
	/**
	 * The phone inspector also sets a light font for wind and fixes its text color to white.
	 */
	private class PhoneInspectorStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			PhoneInspector inspector = (PhoneInspector)target;
			inspector.fontStyle = smallFontStyle;
			inspector.smallFontStyle = smallFontStyle;
			inspector.temperatureFontStyle = temperatureFontStyle;
			inspector.windFontStyle = lightFontStyle;
			inspector.fontColor = whiteColor;
		}
	}
	
	/**
	 * Repeats every assignment of the plain phone styler and then adds a round-rect skin, so it
	 * works on its own without the plain one.
	 */
	private class PhoneInspectorBackgroundStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			PhoneInspector inspector = (PhoneInspector)target;
			inspector.fontStyle = smallFontStyle;
			inspector.smallFontStyle = smallFontStyle;
			inspector.temperatureFontStyle = temperatureFontStyle;
			inspector.windFontStyle = lightFontStyle;
			inspector.fontColor = whiteColor;

			NineSliceImage image = new NineSliceImage(roundRectSkin);
			HighlightBox highlightBox = new HighlightBox(image);
			highlightBox.setNormalAlphaKey("backgroundAlpha");
			highlightBox.setNormalColorKey("backgroundColor");
			highlightBox.name = "skin";
			inspector.skin = highlightBox;
		}
	}
	
	/**
	 * Same pattern as the phone variant: the classic font assignments plus a keyed round-rect
	 * skin.
	 */
	private class ClassicInspectorBackgroundStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			ClassicInspector inspector = (ClassicInspector)target;
			inspector.fontStyle = mediumFontStyle;
			inspector.smallFontStyle = smallFontStyle;
			inspector.temperatureFontStyle = temperatureFontStyle;

			NineSliceImage image = new NineSliceImage(roundRectSkin);
			HighlightBox highlightBox = new HighlightBox(image);
			highlightBox.setNormalAlphaKey("backgroundAlpha");
			highlightBox.setNormalColorKey("backgroundColor");
			highlightBox.name = "skin";
			inspector.skin = highlightBox;
		}
	}
	
	/**
	 * Gives crumbs one texture for the selected state and another for all other crumbs.
	 */
	private class CrumbBarStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			CrumbBar crumbBar = (CrumbBar)target;
			TextureAtlas atlas = YoStageContext.getInstance().uiAtlas;
			rs.lib.graphics.Texture t = atlas.getTexture("android-crumb-selected");
			crumbBar.setSelectedCrumbTexture(t);
			t = atlas.getTexture("android-crumb");
			crumbBar.setCrumbTexture(t);
		}
	}
	
	/**
	 * The main time text uses the light font, and the AM/PM marker gets its own smaller style.
	 */
	private class TimeLabelStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			TimeLabel label = (TimeLabel)target;
			label.fontStyle = lightFontStyle;
			label.ampmFontStyle = ampmFontStyle;
		}
	}
	
	/**
	 * Sets the transparent skin explicitly to null, so the indicator has only the round-rect
	 * default skin.
	 */
	private class TimeIndicatorStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			TimeIndicator indicator = (TimeIndicator)target;
			DisplayObject skin = createRoundRectSkin();
			indicator.setDefaultSkin(skin);
			indicator.setTransparentSkin(null);
		}
	}
	
	private class ToolbarRowStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			ToolbarRow row = (ToolbarRow)target;
			// The trailing multiplication by 0 makes the inset 0 for every scale.
			row.edgeInset = 1 * scale * 0;
			row.setBackground(createInspectorSkin());
			row.labelFontStyle = mediumFontStyle;
		}
	}
	
	/**
	 * The folder skin uses the same keyed round-rect setup as the default button.
	 */
	private class InspectorFolderStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			InspectorFolder folder = (InspectorFolder)target;
			NineSliceImage image = new NineSliceImage(roundRectSkin);
			HighlightBox highlightBox = new HighlightBox(image);
			highlightBox.name = "skin";
			highlightBox.setNormalAlphaKey("backgroundAlpha");
			highlightBox.setNormalColorKey("backgroundColor");
			highlightBox.setHighlightAlphaKey("backgroundAlpha");
			highlightBox.setHighlightColorKey("darkBackgroundColor");
			folder.skin = highlightBox;
		}
	}
	
	/**
	 * Builds a circle container image with a refresh icon as its overlay, both as new images from
	 * the atlas.
	 */
	private class IconPairViewStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			IconPairView icon = (IconPairView)target;
			TextureAtlas atlas = YoStageContext.getInstance().uiAtlas;
			icon.baseIcon = new rs.lib.graphics.Image(atlas.getTexture("ic_circle_container_24dp"));
			icon.overlayIcon = new rs.lib.graphics.Image(atlas.getTexture("ic_refresh_white_24dp"));
		}
	}
	
	private class ForecastIconStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			yo.app.view.forecast.ForecastIcon icon = (yo.app.view.forecast.ForecastIcon)target;
			icon.fontStyle = smallFontStyle;
		}
	}
	
	/**
	 * The bar's background is a keyed color box, not an image.
	 */
	private class TimeBarStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			TimeBar timeBar = (TimeBar)target;
			rs.lib.graphics.ColorBox skin = new rs.lib.graphics.ColorBox();
			HighlightBox hb = new HighlightBox(skin);
			hb.name = "skin";
			hb.setNormalAlphaKey("backgroundAlpha");
			hb.setNormalColorKey("backgroundColor");
			timeBar.setSkin(hb);
			
			float h;
			float lineH;
			
			// Phone values are set first and then overwritten for other devices. For example, a
			// tablet at scale 1.5 gets height floor(127.5) = 127, side margin 60 and gap 6.
			h = (float)Math.floor(64 * scale);
			timeBar.sideMargin = (float)Math.floor(25 * scale);
			timeBar.gap = (float)Math.floor(4 * scale);

			if (!AppUtils.isPhone) {
				h = (float)Math.floor(85 * scale);
				timeBar.sideMargin = (float)Math.floor(40 * scale);
				timeBar.gap = (float)Math.floor(4 * scale);
			}
			
			timeBar.setHeight(h);
			
			ThreePartTexture texture;
            ThreePartImage stripeImage;
			
			texture = timeStripe;
			// A new stripe image is made per time bar from the shared stripe texture.
			stripeImage = new ThreePartImage(texture);
			stripeImage.name = "timeStripe";
			timeBar.getTimeLayer().setStripe(stripeImage);
			
			// The time layer is 24 units tall, or 15 units on phones.
			lineH = 24 * scale;
			if (AppUtils.isPhone) {
				lineH = 15 * scale;
			}
			
			timeBar.getTimeLayer().setHeight(lineH);
			
			{
				TimeBarCursor cursor = timeBar.getCursor();
				Image liveSkin = new Image(liveCursorTexture);
				cursor.setLiveSkin(liveSkin);
				
				Image currentSkin = new Image(currentCursorTexture);
				cursor.setCurrentSkin(currentSkin);

                // Focused cursor skins are set only when their textures were loaded, which happens
                // on TV only.
                if (liveFocusedCursorTexture != null) {
                    Image liveFocusedSkin = new Image(liveFocusedCursorTexture);
                    cursor.setLiveFocusedSkin(liveFocusedSkin);
                }

                if (currentFocusedCursorTexture != null) {
                    Image currentFocusedSkin = new Image(currentFocusedCursorTexture);
                    cursor.setCurrentFocusedSkin(currentFocusedSkin);
                }
			}

			TemperatureLayer temperatureLayer = timeBar.getTemperatureLayer();
			temperatureLayer.fontStyle = mediumFontStyle;
			// The variable h is reused here for the temperature layer: 24 units, or 21.5 on
			// phones, which is 43 at scale 2.
			h = 24 * scale;
			if (AppUtils.isPhone) {
				h = 21.5f * scale;
			}
			temperatureLayer.setHeight(h);
			timeBar.getTimeLayer().fontStyle = timeFontStyle;
		}
	}
	
	/**
	 * The panel receives a raw color and alpha from the public statics, not a skin.
	 */
	private class ForecastPanelStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			ForecastPanel fc = (ForecastPanel)target;
			fc.background = forecastBackgroundColor;
			fc.backgroundAlpha = panelAlpha;
		}
	}
	
	private class DayTileSeparatorStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			DayTileSeparator tile = (DayTileSeparator)target;
			DisplayObject skin = createInspectorSkin();
			tile.setDefaultSkin(skin);
			// The selected state uses a plain fill with fixed color and alpha, while the default
			// state uses the keyed inspector skin.
			tile.selectedSkin = createPanelFill();
		}
	}
	
	private class DayTileStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			DayTile tile = (DayTile)target;
			
			DisplayObject skin = createInspectorSkin();
			tile.setDefaultSkin(skin);
			
			rs.lib.graphics.ColorBox fill = new rs.lib.graphics.ColorBox();
			HighlightBox hb = new HighlightBox(fill);
			hb.name = "skin";
			hb.setNormalAlphaKey("backgroundAlpha");
			hb.setNormalColorKey("backgroundColor");
			hb.setHighlightAlphaKey("backgroundAlpha");
			hb.setHighlightColorKey("backgroundColor");
			tile.setSelectedSkin(hb);
			// Focus visuals are added only when the platform is not touch-only, because only then
			// can a tile gain focus from a keyboard or remote.
			if (!Platform.touchOnly) {
				tile.setFocusedSkin(createFocusSkin());
				tile.focusedColor = 0xffffff;
			}

			tile.smallFontStyle = smallFontStyle;
			tile.mediumFontStyle = mediumFontStyle;
		}
	}
	
	private class LandscapePanelStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			LandscapePanel panel = (LandscapePanel)target;
			DisplayObject skin = createRoundRectSkin();
			panel.setDefaultSkin(skin);
		}
	}
	
	/**
	 * Gives the TV panel a keyed round-rect default skin plus the shared focus-color skin.
	 */
	private class TvStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			yo.tv.TvPanel panel = (yo.tv.TvPanel)target;
			panel.setAlphaKey("alpha");
			panel.setColorKey("color");
			NineSliceImage image = new NineSliceImage(roundRectSkin);
			HighlightBox skin = new HighlightBox(image);
			skin.name = "skin";
			skin.setNormalAlphaKey("backgroundAlpha");
			skin.setNormalColorKey("backgroundColor");
			skin.setHighlightAlphaKey("backgroundAlpha");
			skin.setHighlightColorKey("darkBackgroundColor");
			panel.setDefaultSkin(skin);
			panel.setFocusedSkin(createFocusSkin());
		}
	}
	
	private class WeatherStatePanelStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			WeatherStatePanel panel = (WeatherStatePanel)target;
			DisplayObject skin = createRoundRectSkin();
			panel.setDefaultSkin(skin);
		}
	}
	
	/**
	 * Phones use 140 by 45 units; other devices multiply both by 1.4. At scale 1 a non-phone gets
	 * 196 by 63 with a touch area of 236 by 103, since each dimension grows by 40.
	 */
	private class TemperatureIndicatorStyler extends Theme.Styler {
		@Override
		public void apply(Control target) {
			TemperatureIndicator indicator = (TemperatureIndicator)target;
			float w = 140 * scale;
			float h = 45 * scale;
			if (!AppUtils.isPhone) {
				w *= 1.4f;
				h *= 1.4f;
			}
			indicator.setSize(w, h);
			indicator.minTouchHeight = h + 40 * scale;
			indicator.minTouchWidth = w + 40 * scale;
			indicator.fontStyle = temperatureFontStyle;
		}
	}
	
	/**
	 * Tablet or TV gets 21, others 18, scaled and rounded. At scale 1.5 these give 32 (31.5 rounds
	 * up) and 27.
	 */
	private int getMediumFontSize() {
		float d;
		if (AppUtils.isTablet || AppUtils.isTv) {
			d = 21;
		}
		else {
			d = 18;
		}
		return Math.round(d * scale);
	}
	
	/**
	 * 15 on phones and 17 otherwise. At scale 2 these are 30 and 34.
	 */
	private int getSmallFontSize() {
		float d;
		if (AppUtils.isPhone) {
			d = 15;
		}
		else d = 17;
		return Math.round(d * scale);
	}
	
	/**
	 * TV is checked before phone, so if both flags were set the TV size of 35 would win.
	 */
	private int getLightFontSize() {
		float d;
		if (AppUtils.isTv) {
			d = 35f;
		}
		else if (AppUtils.isPhone) {
			d = 29f;
		}
		else d = 42;
		return Math.round(d * scale);
	}

	/**
	 * Here phone is checked before TV, the reverse of the light font order. So a device flagged as
	 * both would get 16.
	 */
	private int getAmPmFontSize() {
		float d;
		if (AppUtils.isPhone) {
			d = 16;
		} else if (AppUtils.isTv) {
			d = 26;
		}
		else d = 32;
		return Math.round(d * scale);
	}
	
	/**
	 * Font for the time bar labels: 12 on phones, 18 otherwise.
	 */
	private int getTimeFontSize() {
		float d;
		if (AppUtils.isPhone) {
			d = 12;
		}
		else d = 18;
		return Math.round(d * scale);
	}
	
	/**
	 * Largest font, used by the inspectors and the temperature indicator: 43 on phones, 50
	 * otherwise.
	 */
	private int getTemperatureFontSize() {
		float d;
		if (AppUtils.isPhone) {
			d = 43;
		}
		else d = 50;
		return Math.round(d * scale);
	}

	/**
	 * The box has no child display object. It sets no normal alpha key, only the dark normal
	 * color, and uses a highlight alpha of 0 alongside a highlight alpha key.
	 */
	private HighlightBox createBackgroundSkin() {
		HighlightBox hb = new HighlightBox();
		hb.setNormalColorKey("darkBackgroundColor");
		hb.setHighlightAlpha(0);
		hb.setHighlightAlphaKey("backgroundAlpha");
		hb.setHighlightColorKey("darkBackgroundColor");
		return hb;
	}
	
	/**
	 * Colors are the reverse of the round-rect skin: dark when normal and the regular background
	 * color when highlighted.
	 */
	private DisplayObject createInspectorSkin() {
		rs.lib.graphics.ColorBox fill = new rs.lib.graphics.ColorBox();
		HighlightBox hb = new HighlightBox(fill);
		hb.name = "skin";
		hb.setNormalAlphaKey("backgroundAlpha");
		hb.setNormalColorKey("darkBackgroundColor");
		hb.setHighlightAlphaKey("backgroundAlpha");
		hb.setHighlightColorKey("backgroundColor");
		return hb;
	}
	
	/**
	 * Fixed color and alpha taken from the statics at call time, with no theme keys.
	 */
	private Sprite createPanelFill() {
		rs.lib.graphics.ColorBox fill = new rs.lib.graphics.ColorBox();
		fill.setColor(inspectorColor);
		fill.setAlpha(panelAlpha);
		return fill;
	}
	
	/**
	 * Builds the same fill as createPanelFill but returns it as a ColorBox.
	 */
	private rs.lib.graphics.ColorBox createDarkFill() {
		rs.lib.graphics.ColorBox fill = new rs.lib.graphics.ColorBox();
		fill.setColor(inspectorColor);
		fill.setAlpha(panelAlpha);
		return fill;
	}
	
	/**
	 * A fresh wrapper is made on every call. Unlike most skins here, it is not named "skin".
	 */
	private DisplayObject createRoundRectSkin() {
		NineSliceImage image = new NineSliceImage(roundRectSkin);
		HighlightBox hb = new HighlightBox(image);
		hb.setNormalAlphaKey("backgroundAlpha");
		hb.setNormalColorKey("backgroundColor");
		hb.setHighlightAlphaKey("backgroundAlpha");
		hb.setHighlightColorKey("darkBackgroundColor");
		return hb;
	}

	/**
	 * Fully opaque in both states, tinted only by the focusColor key. It is shared in shape by
	 * buttons, tiles and panels for keyboard or remote focus.
	 */
	private HighlightBox createFocusSkin() {
		rs.lib.graphics.ColorBox fill = new rs.lib.graphics.ColorBox();
		HighlightBox hb = new HighlightBox(fill);
		hb.name = "skin";
		hb.setHighlightAlpha(1);
		hb.setNormalColorKey("focusColor");
		hb.setNormalAlpha(1);
		return hb;
	}
	
	/**
	 * Empty because all setup is done in the constructor.
	 */
	@Override
	protected void doInit() {
	}
}
