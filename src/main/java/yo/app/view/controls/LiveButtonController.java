/*
 * Controls a LIVE button that slides between two x positions. It goes to liveX when the shown
 * moment is not live and playback is inactive, and to hiddenX otherwise. The moment's change
 * signal drives onStateChanged, which animates only when that condition flips. Before createButton
 * runs, state changes only invalidate the host. One tween is reused for all moves, and its end
 * handler hides the button when it ends in the hidden state.
 */
package yo.app.view.controls;

import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.animation.Animation;
import rs.lib.animation.Tween;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gui.Button2;
import rs.lib.locale.RsLocale;

public class LiveButtonController {
	private MainScreen host;
	private Button2 liveButton;
    private Tween tween;
    /**
     * True when the button should be shown at liveX.
     */
    private boolean liveActive;
    private int liveX = 0;
    private int hiddenX = 0;
    /**
     * Starts as NaN so the first animateX call never matches the equality check.
     */
    private float currentX = Float.NaN;
    private boolean interactive = true;
    
    
    private EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			onStateChanged();
		}
	};
	private EventListener liveTextListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The label update is posted to the host's thread controller instead of running inside
			// the notifier callback.
			host.getThreadController().post(new Runnable() {
				
				@Override
				public void run() {
					updateLiveText();
				}
			});
		}
	};     
    
    public LiveButtonController(MainScreen host) {
        this.host = host;
        host.getApp().getModel().getMomentModel().moment.changeSignal.add(momentListener);
        // The locale listener is registered only when Log2.debug is set, and dispose removes it
        // under the same condition.
        if(Log2.debug) RsLocale.changeNotifier.add(liveTextListener);
    }
    
    public void dispose() {
		if(liveButton != null) liveButton.onPress.remove(clickListener);
    	host.getApp().getModel().getMomentModel().moment.changeSignal.remove(momentListener);
    	if(Log2.debug) RsLocale.changeNotifier.remove(liveTextListener);
	}
    
    public Button2 createButton() {
		float density = host.stage.getRenderer().density;
		Button2 button = new Button2();
		liveButton = button;
		button.setVisible(false);
		button.name = "yo-live-button";
		button.hovered = true;
		button.init();
		button.setIcon(host.getLiveIcon());
		button.onPress.add(clickListener);
		button.setInteractive(interactive);
		button.getLabel().setText(RsLocale.translate("LIVE"));
		return button;
	}

	private void updateLiveText() {
		getButton().getLabel().setText(RsLocale.translate("LIVE"));
        getButton().invalidate();
	}

    public void onStateChanged() {
        if(liveButton == null) {
        	// live button is not created yet
            host.invalidate();
            return;
        }
        // Example: a non-live moment with no playback gives true and the button slides to liveX;
        // returning to live gives false and it slides to hiddenX.
        boolean liveActive = !host.getApp().getModel().getMomentModel().moment.isLive() && !host.getApp().getPlayback().isActive();
        if(this.liveActive == liveActive) return;
        this.liveActive = liveActive;
        
        host.invalidate();
        if(liveActive) {
            liveButton.setFocusable(true);
            // Showing animates only when the button has a parent; hiding animates regardless.
            if(liveButton.parent != null) animateX(liveX);
        } else {
            if(liveButton == null) return;
            liveButton.setFocusable(false);
            animateX(hiddenX);
        }
    }

    private void animateX(float x) {
        // A repeated request for the same target is ignored, even while a tween is still running
        // toward it.
        if(currentX == x) return;
        currentX = x;
        if(tween == null) {
            // The first call creates the tween with no values and places the button at x directly
            // without animating. Later calls set x as the sole target and restart the 500 ms
            // tween.
            tween = Tween.ofFloat(liveButton, "x", new float[0]);
            tween.setDuration(500);
            liveButton.setX(x);
            tween.addListener(new Animation.Listener() {
                @Override
                public void onCancel(Animation animation) {
                }
                
                @Override
                public void onEnd(Animation animation) {
                	// After ending at hiddenX, liveActive is false, so the button becomes
                	// invisible.
                	liveButton.setVisible(liveActive);
                }
                
                @Override
                public void onStart(Animation animation) {
                	liveButton.setVisible(true);
                }

				@Override
				public void onRepeat(Animation animation) {
					
				}
            });
        } else {
            tween.setFloatValues(new float[]{x});
            // Cancels a running tween so the new target replaces the old one.
            if(tween.isRunning()) tween.cancel();
            tween.start();
        }
    }

	public Button2 getButton() {
		return liveButton;
	}

	public void setLiveX(int x) {
		// A new position is animated to only when it is the side currently in use.
		if(liveX == x) return;
		liveX = x;
		if(liveActive) animateX(x);
	}
	
	public int getLiveX() {
		return liveX;
	}

	public void setHiddenX(int hiddenX) {
		if(this.hiddenX == hiddenX) return;
		this.hiddenX = hiddenX;
		if(!liveActive) animateX(hiddenX);
	}

	private EventListener clickListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			host.getApp().getView().screen.getTimeBar().reset();
			host.getApp().getPlayback().stop();
			// On TV, if the button held focus, focus moves to the controls' default focus target.
			if(AppUtils.isTv && liveButton.isFocused()) host.getControls().getDefaultFocus().setFocused(true);
		}
	};
	
	
}
