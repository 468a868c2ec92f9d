/*
 * Shows the current temperature from a moment model as centered text over a swappable skin, with
 * an optional expand mark in the lower-left corner. While on stage it listens to three sources:
 * the renderer for color and alpha, the moment model for weather changes, and the model provider
 * for unit system changes. Each source leads back to update, which formats the text, reapplies
 * colors and invalidates, or to updateColor alone. doLayout then centers the text, places the mark
 * and sizes the skin. update and updateColor use the text field and mark without null checks on
 * the text field, so they rely on doInit having created both.
 */
package yo.lib.ui;

import rs.lib.gui.SkinnedControl;
import rs.lib.gui.Renderer;
import rs.lib.ui2.DisplayUtil;
import rs.lib.event.EventMessage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventDispatcher;
import rs.lib.graphics.Container;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Sprite;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;

import rs.lib.unit.ModelProvider;
import yo.lib.YoStageContext;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherUtil;

public class TemperatureIndicator extends SkinnedControl {
	private TextField myTxt;
	public FontStyle fontStyle;
	private EventListener onMomentModelChange = new EventListener() {
		public void onEvent(Event e) {
			// The payload is cast to MomentModelDelta, and only deltas flagged as all or weather
			// redraw the text; other model changes are ignored here.
			MomentModelDelta delta = (MomentModelDelta)((EventMessage)e).data;
			if (delta.all || delta.weather) update();
		}
	};
	private EventListener onUnitSystemChange = new EventListener() {
		public void onEvent(Event e) {
			// The redraw is deferred through the control's thread controller instead of running
			// inside the dispatch.
			getThreadController().invokeLater(new Runnable() {
				public void run() {
					update();
				}
			});
		}
	};
	private EventListener onSchemeChange = new EventListener() {
		public void onEvent(Event e) {
			updateColor();
		}
	};
	private DisplayObject myExpandMark;
	public EventDispatcher onExpandableChange = new EventDispatcher();
	private boolean myIsExpandable = false;
	private boolean myIsTransparent = false;
	private Container myTransparentSkin;
	private MomentModel myMomentModel;
	public TemperatureIndicator(MomentModel momentModel) {
		super(null);
		myMomentModel = momentModel;
		name = "TemperatureIndicator";
	}
	
	protected void doInit() {
		// fontStyle is read only here, so it has to be assigned before init for the text field to
		// use it.
		TextField txt = new TextField(fontStyle);
		addChild(txt);
		myTxt = txt;
		myExpandMark = new Sprite(YoStageContext.getInstance().uiAtlas.getTexture("expand-mark"));
		// updateColor sets this same color again, so the mark keeps it and only its alpha follows
		// the scheme.
		myExpandMark.setColor(0x00ffffff);
		// Hidden until setExpandable(true); update and setExpandable both keep its visibility
		// equal to myIsExpandable.
		myExpandMark.setVisible(false);
		addChild(myExpandMark);
	}
	
	protected void doStageAdded() {
		super.doStageAdded();
		// These three subscriptions are undone one for one in doStageRemoved; adding one without
		// its removal would keep the control subscribed after it leaves the stage.
		stage.getRenderer().onChange.add(onSchemeChange);
		myMomentModel.onChange.add(onMomentModelChange);
		ModelProvider.getInstance().onChange.add(onUnitSystemChange);
		// Runs once on attach so the text and colors reflect the current state before any event
		// arrives.
		update();
	}
	
	protected void doStageRemoved() {
		super.doStageRemoved();
		stage.getRenderer().onChange.remove(onSchemeChange);
		myMomentModel.onChange.remove(onMomentModelChange);
		ModelProvider.getInstance().onChange.remove(onUnitSystemChange);
	}
	
	public void setTransparent(boolean b) {
		if (myIsTransparent == b) return;
		myIsTransparent = b;
		invalidateSkin();
	}
	
	private void update() {
		String s = WeatherUtil.formatTemperature(myMomentModel.weather, false);
		myTxt.setText(s);
		updateColor();
		// The mark is null until doInit has run, hence the check.
		if(myExpandMark != null) {
			myExpandMark.setVisible(myIsExpandable);
		}
		
		invalidate();
	}
	
	protected void doLayout() {
		// Layout needs the renderer scale, so it is skipped while off stage.
		if(stage == null) return;
		// The skin is swapped first so the sizing at the end applies to the newly picked skin.
		if(myIsInvalidSkin) updateSkin();
		float scale = stage.getRenderer().scale;
		// Example: width 100 and text width 40 give x = floor(50 - 20) = 30; flooring keeps the
		// text on whole pixels.
		myTxt.setX((float)Math.floor(getWidth() / 2 - myTxt.getTextWidth() / 2));
		myTxt.setY((float)Math.floor(getHeight() / 2 - myTxt.getTextHeight() / 2));
		
		myExpandMark.setX((int)(4 * scale));
		// The mark sits 4 scaled pixels above the bottom; with scale 2, height 60 and mark height
		// 10, y = (int)(60 - 10 - 8) = 42.
		myExpandMark.setY((int)(actualHeight - DisplayUtil.getHeight(myExpandMark) - 4 * scale));
		DisplayUtil.setSize(mySkin, actualWidth, actualHeight);
	}
	
	private void updateColor() {
		// Needs stage to be set, since color and alpha come from the current renderer's "color"
		// and "alpha" values.
		Renderer r = stage.getRenderer();
		int color = r.getInt("color");
		float alpha = r.getFloat("alpha");
		myTxt.setColor(color);
		myTxt.setAlpha(alpha);
		myExpandMark.setColor(0x00ffffff);
		myExpandMark.setAlpha(alpha);
	}
	
	public void setExpandable(boolean b) {
		if(myIsExpandable == b) return;
		myIsExpandable = b;
		if(myExpandMark != null) {
			myExpandMark.setVisible(b);
		}
		invalidateSkin();
		// Listeners get a null payload and should read isExpandable for the new state.
		onExpandableChange.dispatch(null);
	}
	
	public boolean isExpandable() {
		return myIsExpandable;
	}
	
	protected DisplayObject doPickSkin() {
		DisplayObject skin = myDefaultSkin;
		if(myIsTransparent) skin = myTransparentSkin;
		return skin;
	}
	
	public void setTransparentSkin(Container skin) {
		if(myTransparentSkin == skin) return;
		myTransparentSkin = skin;
		invalidateSkin();
	}
	
	public TextField getTxt() {
		return myTxt;
	}
}
