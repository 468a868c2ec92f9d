/*
 * Draws a dismissable panel over the wallpaper that offers the user the app's widgets. The
 * constructor builds a stacked panel with the offer text and a tap hint. It also adds a close
 * button, which doLayout centres on the panel's top-right corner when the setting allows it.
 * Tapping the panel opens WidgetsOfferActivity, and pressing close hides the offer. Each action
 * switches to the Android main thread to change WallpaperSettings, then posts a redraw back to
 * this control's own thread controller. A timer starts fading the panel after a minute and hides
 * the offer once it is fully transparent.
 */
package yo.wallpaper.view;

import android.content.Intent;

import rs.lib.AndroidHost;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.RectShape;
import rs.lib.graphics.TouchEvent;
import rs.lib.locale.RsLocale;
import rs.lib.text.TextField;
import rs.lib.gui.Button2;
import rs.lib.ui.Control;
import rs.lib.gui.HighlightBox;
import rs.lib.ui.LayoutBox;
import rs.lib.ui.Panel;
import rs.lib.gui.Renderer;
import rs.lib.ui.layout.StackLayout;
import rs.lib.util.Timer;

import yo.host.theme.ThemeConfigurator;
import yo.lib.YoStageContext;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.settings.WallpaperSettings;

public class WidgetsPromoView extends Control {
	private Panel container;
	private TextField offerText;
	public TextField tapText;
	private Wallpaper.WallpaperEngine wallpaper;
	private Button2 closeButton;
	private Timer fadeTimer;
	/**
	 * Stays 0 until the first tick of fadeTimer, then becomes 1; the switch marks the move from
	 * the one-minute wait to the fade animation.
	 */
	private int fadeStarted = 0;

	public WidgetsPromoView(Wallpaper.WallpaperEngine wallpaperEngine) {
		this.wallpaper = wallpaperEngine;
		Renderer renderer = wallpaperEngine.getWallpaperView().getSurface().getRenderer();
		float scale = renderer.uiScale;
		StackLayout l = new StackLayout();
		l.setGap(5);
		LayoutBox layout = new LayoutBox(l);
		container = new Panel(layout);
		container.init();
		addChild(container);

		RectShape skin = new RectShape();
		HighlightBox rectSkin = new HighlightBox(skin);
		rectSkin.name = "skin";
		rectSkin.setAlphaProperty("backgroundAlpha");
		rectSkin.setColorProperty("darkBackgroundColor");
		container.setDefaultSkin(rectSkin);

		Button2 textButton = new Button2();
		textButton.init();
		textButton.setInteractive(false);
		textButton.setAlphaProperty("alpha");
		textButton.setColorProperty("color");
		// The cast to int truncates the scaled padding; for example, uiScale 1.5 gives 37.5, which
		// becomes 37.
		float padding = (int)(25 * scale);
		textButton.setPaddingLeft(padding);
		textButton.setPaddingRight(padding);
		textButton.setPaddingTop(padding);
		textButton.setPaddingBottom(padding);
		offerText = textButton.getTextField();
		offerText.setText(RsLocale.translate("Add YoWindow widgets - watch the weather forecast with comfort"));
		layout.addChild(textButton);

		ThemeConfigurator themeConfigurator = (ThemeConfigurator)renderer.theme;
		tapText = new TextField(themeConfigurator.getFontStyle());
		tapText.setText(RsLocale.translate("Tap to continue"));
		tapText.setColor(0xFFFFFF);
		layout.addChild(tapText);

		// Taps anywhere on the panel count, because the text button inside it is made
		// non-interactive.
		container.onMotion.add(tapListener);
		container.setInteractive(true);
		container.buttonMode = true;

		this.closeButton = new Button2();
		this.closeButton.init();
		this.closeButton.setSkin(null);
		// Gives the skinless icon button a touch target at least 50 units square, scaled by
		// uiScale.
		this.closeButton.minTouchWidth = this.closeButton.minTouchHeight = 50 * scale;
		this.closeButton.setIcon(YoStageContext.getInstance().uiAtlas.getTexture("close-button"));
		this.addChild(this.closeButton);

		closeButton.onPress.add(closeListener);

		// The first tick comes after 60 seconds, and fadeListener then shortens the delay to
		// animate the fade.
		this.fadeTimer = new Timer(60 * 1000);
		this.fadeTimer.onTick.add(this.fadeListener);
		this.fadeTimer.start();
	}

	@Override
	protected void doDispose() {
		// Detaches every listener the constructor added and stops the timer, so no fade tick
		// reaches a disposed view.
		container.onMotion.remove(tapListener);
		closeButton.onPress.remove(closeListener);
		this.fadeTimer.onTick.remove(this.fadeListener);
		this.fadeTimer.stop();
	}

	@Override
	protected void doLayout() {
		container.apply();
		float w = container.getWidth();
		// Size matches the container, so the bounds cover the drawn panel.
		setSize(w, container.getHeight());

		boolean closeButtonEnabled = WallpaperSettings.isCloseButtonEnabled();
		closeButton.setVisible(closeButtonEnabled);
		if (closeButtonEnabled) {
			closeButton.apply();
			// With w 300 and a 50 by 50 button, x is 275 and y is -25, which centres the button on
			// the panel's top-right corner.
			closeButton.setX((float)Math.floor(w - closeButton.getWidth()/2));
			closeButton.setY((float)Math.floor(-closeButton.getHeight()/2));
		}

	}

	private EventListener closeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The setting is written on the Android main thread. The redraw is posted back to this
			// control's thread, and isDisposed skips it if the view was disposed in the meantime.
			AndroidHost.getInstance().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
					WallpaperSettings.setWidgetsOfferVisible(false);
				}
			});
			getThreadController().post(new Runnable() {
				@Override
				public void run()
				{
					if (isDisposed()) return;
					wallpaper.getWallpaperView().surfaceView.invalidate();
				}
			});
		}
	};

	private EventListener tapListener = new EventListener(){
		@Override
		public void onEvent(Event e) {
			TouchEvent me = (TouchEvent) e;
			// Other motion events, such as drags, are ignored.
			if (!me.isTap()) return;
			// The activity is launched and the offer marked opened on the main thread. The
			// invalidate then returns to this control's thread and is skipped if the view is
			// disposed by then.
			AndroidHost.getInstance().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
					launchWidgetsActivity();
					WallpaperSettings.setWidgetsOfferOpened(true);
					getThreadController().post(new Runnable() {
						@Override
						public void run() {
							if (isDisposed()) return;
							invalidate();
						}
					});
				}
			});
		}
	};

	private EventListener fadeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The first tick only arms the fade: it switches the timer to a 40 ms delay and resets
			// and restarts it before alpha is computed.
			if (WidgetsPromoView.this.fadeStarted == 0) {
				WidgetsPromoView.this.fadeStarted = 1;
				WidgetsPromoView.this.fadeTimer.setDelay(40);
				WidgetsPromoView.this.fadeTimer.reset();
				WidgetsPromoView.this.fadeTimer.start();
			}
			// Alpha falls linearly over 300000 ms of the timer's elapsed time; at 150000 ms it is
			// 0.5, and past 300000 ms it goes negative and is clamped to 0.
			float a = 1 - (float)WidgetsPromoView.this.fadeTimer.getElapsedTime() / 300000;
			// Once the panel is fully transparent, the timer stops and the offer is hidden in
			// settings, followed by a surface redraw on this control's thread.
			if (a < 0) {
				a = 0;
				WidgetsPromoView.this.fadeTimer.stop();
				AndroidHost.getInstance().mainThreadController.post(new Runnable() {
					@Override
					public void run() {
						WallpaperSettings.setWidgetsOfferVisible(false);
						WidgetsPromoView.this.getThreadController().post(new Runnable() {
							@Override
							public void run()
							{
								if (WidgetsPromoView.this.isDisposed()) return;
								WidgetsPromoView.this.wallpaper.getWallpaperView().surfaceView.invalidate();
							}
						});
					}
				});
			}
			WidgetsPromoView.this.container.setAlpha(a);
		}
	};

	private void launchWidgetsActivity() {
		Intent intent = new Intent();
		// NEW_TASK is needed to start an activity from a context outside an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(this.wallpaper.getContext(), WidgetsOfferActivity.class);
		WidgetsPromoView.this.wallpaper.getContext().startActivity(intent);
	}


	public TextField getOfferText() {
		return offerText;
	}

}
