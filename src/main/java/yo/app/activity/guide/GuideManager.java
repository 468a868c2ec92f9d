/*
 * Picks and runs one guide at a time for the main fragment, holding it in currentGuide.
 * startNextGuide walks an ordered list of conditions and starts the first guide that applies, from
 * the location search when no home location exists down to the sale offer. The first guides chain
 * through finishedEvent listeners: location search leads to intro, intro to inspector, inspector
 * to post-inspector. Each link stops when the finished guide was cancelled or the next one is
 * already seen or disabled. Later guides go through startGuide2, which cancels any current guide
 * and empties the field when the new one finishes. The class also builds the dialogs some guides
 * show.
 */
package yo.app.activity.guide;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import androidx.annotation.MainThread;
import androidx.core.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;

import rs.lib.AndroidHost;
import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.time.RsDateTime;
import rs.lib.util.ObjectUtils;

import yo.app.App;
import yo.app.R;
import yo.app.activity.LandscapeOffer;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.provider.EditionHelper;
import yo.host.model.provider.GuideSettings;
import yo.host.model.provider.OfferSettings;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.model.YoStageModel;

public class GuideManager {
    private Guide currentGuide;
    private final MainFragment activity;
	/**
	 * Runs when the location search guide finishes. The finished guide is disposed and cleared
	 * before deciding what comes next. After a cancel nothing follows; otherwise the intro guide
	 * starts with afterLocationSearch set, unless guides are suppressed or the intro was already
	 * seen.
	 */
	private EventListener initialLocationListener = new EventListener() {
		public void onEvent(Event event) {
			Log2.log("onInitialLocationSearchGuideFinish(), cancelled=" + currentGuide.isCancelled());
			boolean cancelled = currentGuide.isCancelled();
			currentGuide.dispose();
			currentGuide = null;
			if (cancelled) {
				return;
			}

			if (AppUtils.suppressGuides || EditionHelper.isIntroGuideSeen()) {
				return;
			}

			IntroGuide guide2 = new IntroGuide(GuideManager.this);
			guide2.afterLocationSearch = true;
			currentGuide = guide2;
			currentGuide.finishedEvent.add(guideDoneListener);
			currentGuide.start();
		}
	};
	
	/**
	 * Chained after the intro guide: disposes it, then starts the inspector guide unless the intro
	 * was cancelled, the inspector guide was seen, or it is disabled in settings.
	 */
	private EventListener guideDoneListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			boolean cancelled = currentGuide.isCancelled();
			currentGuide.dispose();
			currentGuide = null;
			if (cancelled) {
				return;
			}

			if (EditionHelper.isInspectorGuideSeen()) {
				return;
			}

			if (GuideSettings.isInspectorGuideDisabled()) {
				return;
			}
			
			currentGuide = new InspectorGuide(GuideManager.this);
			currentGuide.finishedEvent.add(inspectorListener);
			currentGuide.start();
		}
	};
	
	/**
	 * Chained after the inspector guide; ends the chain with the post-inspector guide unless
	 * cancelled, seen or skipped. The post-inspector guide gets no finished listener, so
	 * currentGuide keeps pointing at it after it ends, and a later startGuide2 call cancels it.
	 */
	private EventListener inspectorListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (currentGuide == null) {
				Log2.warn("Inspector tutorial was interrupted");
				return;
			}
			boolean cancelled = currentGuide.isCancelled();
			currentGuide.dispose();
			currentGuide = null;
			if (cancelled) {
				return;
			}
			
			if (EditionHelper.isPostInspectorGuideSeen()) {
				return;
			}

			if (EditionHelper.isPostInspectorGuideSkipped()) {
				return;
			}
			
			currentGuide = new PostInspectorGuide(GuideManager.this);
			currentGuide.start();
		}
	};
	
	/**
	 * Added by startGuide2 to each guide it starts, so the slot empties when that guide ends; it
	 * does not dispose the guide.
	 */
	private EventListener clearGuideListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			currentGuide = null;
		}
	};

    private boolean destroyed = false;

	public GuideManager(MainFragment activity) {
		this.activity = activity;
	}

	@MainThread
	public void startNextGuide() {
		LocationManager location = Host.getInstance().getModel().getLocationManager();
		
		// if home location was not found
		// search guide is executed first
		if (location.getHomeId() == null) {
			currentGuide = new LocationSearchGuide(this);
			currentGuide.finishedEvent.add(initialLocationListener);
			currentGuide.start();
			return;
		}
		
		// Suppression is checked only after the home location test, so a missing home location
		// still starts the search guide when guides are suppressed.
		if (AppUtils.suppressGuides) {
			return;
		}
		
		if (!EditionHelper.isIntroGuideSeen()) {
			currentGuide = new IntroGuide(this);
			currentGuide.finishedEvent.add(guideDoneListener);
			currentGuide.start();
			return;
		}

		if (!EditionHelper.isInspectorGuideSeen() && !GuideSettings.isInspectorGuideDisabled()) {
			currentGuide = new InspectorGuide(this);
			currentGuide.finishedEvent.add(inspectorListener);
			currentGuide.start();
			return;
		}
		
		YoStageModel stageModel = this.activity.getAppController().getView().ui.stage.getModel();
        // The egg hunt welcome needs both the notable-date check on the current day and haveFun.
        // It starts directly, without startGuide2 or a finished listener.
        boolean bApril = stageModel.momentModel.day.isNotableDate(4);
        boolean eggHuntEnabled = bApril && stageModel.haveFun();
		if (eggHuntEnabled && !stageModel.eggHuntModel.welcomeSeen) {
            this.currentGuide = new EggHuntGuide(this);
            this.currentGuide.start();
            return;
        }


		// Landscape ids of the home location that need a notification; any non-empty result starts
		// the notification guide.
		String[] notificationLandscapeIds = location.findLandscapesThatRequireNotification(location.getHomeId());
		boolean launchCandidate = notificationLandscapeIds.length != 0;
		if (launchCandidate) {
        	startGuide2(new LandscapeNotificationGuide(this));
			return;
		}

		if (! (EditionHelper.isPostInspectorGuideSeen() || EditionHelper.isPostInspectorGuideSkipped()) ) {
			startGuide2(new PostInspectorGuide(this));
			return;
		}

        // The install location is reported to analytics on every call that gets this far, whether
        // or not the warning is then shown.
        boolean isInstalledSdCard = this.activity.isInstalledOnSdCard();
		
		Tracker ft = Host.getInstance().getFirebaseTracker();
		ft.send(new HitBuilders.EventBuilder()
	        .setCategory("externalStorage")
	        .setAction(Boolean.toString(isInstalledSdCard))
	        .build());

		if ( EditionHelper.isExternalStorageWarningEnabled() && isInstalledSdCard) {
			startGuide2(new ExternalStorageGuide(this));
			return;
		}
		
		// && binds tighter than ||, so the setup guide runs only when setup is not both done and
		// confirmed and the launch count is at least 2. Example: launch 1 never shows it; launch 3
		// with setup done but unconfirmed shows it.
		if (!(EditionHelper.isSetupDone() && EditionHelper.isSetupConfirmed() || EditionHelper.getLaunchCount() < 2L))
		{
			startGuide2(new SetupGuide(this));
			return;
		}

		// All four conditions must hold, then the offer waits for the stored launch count.
		// Example: a stored 10 shows it on launch 10 and on any later launch until it is marked
		// seen.
		if (!HostModel.ratingBlocked && !OfferSettings.isRateOfferSeen() && !EditionHelper.isRatingSuppressed() && HostModel.canRate())
		{
			long delta = OfferSettings.getNextRateOfferLaunchCount();
			if (EditionHelper.getLaunchCount() >= delta)
			{
				startGuide2(new SettingsGuide(this));
				return;
			}
		}
		
		// A fixed promo landscape is offered until it has been visited or the stored offer count
		// reaches its maxOfferCount.
		LandscapeOffer myLandscape = MainFragment.americanaPromo;
		if (!EditionHelper.isLandscapeVisited(myLandscape.landscapeId) && EditionHelper.getNewLandscapeOfferCount() < myLandscape.maxOfferCount) {
            startGuide2(new NewLandscapeGuide(this, myLandscape));
            return;
		}
		
        RsDateTime t = this.activity.getLocationModel().getMomentModel().day.getSunRiseSetTime();
        Date now = new Date();
        float uh = (float)now.getHours();
        // The whole hour is compared with the sunrise and sunset values, keeping one unit of
        // margin on each side. Example: start 6.5 and end 20.0 pass hours 8 to 18 and reject 7 and
        // 19.
        boolean sunIsUp = uh > t.getStart() + 1 && uh < t.getEnd() - 1;
		
		boolean showOffer = !EditionHelper.isFullVersion();
        if (showOffer)
		{
            long launchCount = OfferSettings.getOfferLaunchCount(OfferSettings.photoLandscapeKey);
			// A count of -1 turns the offer off. PhotoLandscapeGuide sets -1 when it launches, and
			// a skip with remind checked stores a later count.
			if (launchCount != -1 && launchCount <= EditionHelper.getLaunchCount() && sunIsUp)
			{
            	startGuide2(new PhotoLandscapeGuide(this));
            	return;
			}
		}

        boolean onSale = Host.getInstance().getRemoteConfig().getLong("discount_percent") > 0;
        if (onSale) {
            Date date = new Date();
            Date date0 = OfferSettings.getLastSaleDate();
            // The sale schedule restarts when no sale date is stored or the stored one is more
            // than 30 days old. The 30L keeps the product in long, since 2,592,000,000 ms exceeds
            // the int range. A restart sets the sale offer count to 0, so it is due at once, and
            // its delta to 4. This happens in any edition; only showing the offer depends on
            // showOffer.
            boolean needReset = date0 == null || date0.getTime() + 30L * 24 * 3600 * 1000 < date.getTime();
            if (needReset) {
                OfferSettings.setLastSaleDate(date);
                OfferSettings.setOfferLaunchCount(OfferSettings.saleKey, 0);
                OfferSettings.setOfferLaunchDelta(OfferSettings.saleKey, 4);
            }
            if (showOffer) {
                long launchCount = OfferSettings.getOfferLaunchCount(OfferSettings.saleKey);
                if (launchCount != -1 && launchCount <= EditionHelper.getLaunchCount()) {
                    startGuide2(new SaleOfferGuide(this));
                    return;
                }
            }
        }
	}

    /**
     * Disposing a running guide cancels it, which dispatches finishedEvent to its listener; the
     * cancelled flag stops chain listeners from starting another guide.
     */
    public void destroy() {
        this.destroyed = true;
        if (this.currentGuide != null) {
            this.currentGuide.dispose();
            this.currentGuide = null;
        }
    }

    public MainFragment getActivity() {
        return this.activity;
    }

    public Guide getCurrentGuide() {
        return this.currentGuide;
    }
	
	/**
	 * The checkbox starts checked, and only OK stores its state. Unchecking it and pressing OK
	 * turns the warning off, while back leaves the setting unchanged.
	 */
	private void showExternalStorageWarning() {
        View v = View.inflate(this.activity.getActivity(), R.layout.alert_check_box, null);
        final CheckBox checkBox = (CheckBox)v.findViewById(R.id.alert_checkbox);
		checkBox.setChecked(true);
		checkBox.setText(RsLocale.translate("Show again"));
		AlertDialog.Builder db = new AlertDialog.Builder(this.activity.getActivity());
		String title = RsLocale.translate("YoWindow installed on an external storage.");
		String message = RsLocale.translate("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card).");
		db.setMessage(message)
			.setView(v)
			.setCancelable(true)
			.setTitle(title)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditionHelper.setExternalStorageWarningEnabled(checkBox.isChecked());
			}
			});
		AlertDialog dialog = db.create();
		dialog.show();
	}

    /**
     * Cancelling the old guide runs its finish, and so its finishedEvent listeners, which may
     * clear currentGuide; the new guide is assigned afterwards either way. The old guide is
     * cancelled but not disposed here.
     */
    public void startGuide2(Guide guide) {
        if (currentGuide != null) {
			Log2.warn("startGuide(), myCurrentGuide is not null, value=" + currentGuide + ", cancelled");
			currentGuide.cancel();
		}

        currentGuide = guide;
		currentGuide.finishedEvent.add(clearGuideListener);
		currentGuide.start();
    }

	public void showUpdateDialog(String playStoreUrl) {
		String message = RsLocale.translate("You need to update YoWindow");
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.getActivity());
		// The given store URL is used as the dialog title, and Update opens the store listing
		// through the fragment.
		builder.setMessage(message)
			.setCancelable(true)
			.setIcon(R.mipmap.ic_launcher)
			.setTitle(playStoreUrl)
			.setPositiveButton(RsLocale.translate("Update"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
                activity.openStoreListing();
			}
			});
		builder.create().show();
	}


	public void showNewLandscapeOffer(LandscapeOffer manifest, Runnable onClose) {
		Host.getInstance().getFirebaseTracker().send(new HitBuilders.EventBuilder()
	        .setCategory("offers")
	        .setAction("new landscape id=" + manifest.landscapeId)
	        .build());
		// Sends an analytics event, then shows the rich offer with a fixed title built from two
		// translated strings. onClose runs when that dialog is dismissed.
		showRichLandscapeOffer(RsLocale.translate("New landscape") + " - " + RsLocale.translate("Americana"), manifest.landscapeId, manifest.imageResId, onClose);
	}
	
	private Dialog showRichLandscapeOffer(String title, final String landscapeId, int imageResId, final Runnable onClose) {
		AlertDialog.Builder builder;
		// A NullPointerException from building against the fragment's activity is rethrown as a
		// RuntimeException whose message carries the destroy-requested flag and the original stack
		// trace.
		try {
			builder = new AlertDialog.Builder(this.activity.getActivity());
		}
		catch (final NullPointerException ex) {
			throw new RuntimeException("openRichLandscapeOffer(), myIsDestroyRequested="
					+ this.activity.isDestroyRequested() + ", caused by...\n"
					+ ObjectUtils.getStackTrace(ex));
		}
		View v = LayoutInflater.from(this.activity.getActivity()).inflate(R.layout.new_feature_dialog_layout, null);
		builder.setView(v)
			.setTitle(title)
			.setCancelable(true)
			.setPositiveButton(RsLocale.translate("Open"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both Open and an image tap post selectLandscape to the app's thread. The
                    // button closes the dialog through the builder's default behavior; the image
                    // tap dismisses it itself.
                    final App app = activity.getAppController();
                    app.thread.post(new Runnable() {
                        public void run() {
                            app.selectLandscape(landscapeId, false);
                        }
                    });
                }
            });

		final Dialog dialog = builder.create();
		
		ImageView imageView = (ImageView)v.findViewById(R.id.image);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(this.activity.getResources(), imageResId, null));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final App app = activity.getAppController();
				app.thread.post(new Runnable() {
					public void run() {
						app.selectLandscape(landscapeId, false);
					}
				});
				dialog.dismiss();
			}
		});
		
		// Runs on every dismissal, including after Open or an image tap, so onClose also marks the
		// normal end of the offer.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface iface) {
				if (onClose != null) {
					onClose.run();
				}
			}
		});
		
		dialog.show();
		return dialog;
	}
	
	/**
	 * Plain offer dialog with no close callback; Open posts the landscape selection to the app's
	 * thread.
	 */
	public void showOpenOfferDialog(String title, String message, final String landscapeId) {
		AlertDialog dialog = new AlertDialog.Builder(this.activity.getActivity())
		.setTitle(title)
		.setMessage(message)
		.setCancelable(true)
		.setIcon(R.mipmap.ic_launcher)
		.setPositiveButton(RsLocale.translate("Open"), new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int item) {
			final App app = activity.getAppController();
			app.thread.post(new Runnable() {
				public void run() {
					app.selectLandscape(landscapeId, false);
				}
				
			});
		}
		}).create();
		dialog.show();
	}
	
	/**
	 * Runs the fragment's scheduled startup and finishes at once; since it is started through
	 * startGuide2, finishing empties currentGuide.
	 */
	private class SetupGuide extends TimedGuide {
        public SetupGuide(GuideManager guideManager) {
            super(guideManager);
        }
	    
	    @Override
	    protected void onLaunch() {
            GuideManager.this.activity.scheduleStartup();
	        finish();
	    }
	}
	
	/**
	 * Shows the external storage dialog and finishes without waiting for it to close.
	 */
	private class ExternalStorageGuide extends TimedGuide {
        public ExternalStorageGuide(GuideManager guideManager) {
            super(guideManager);
        }
	    
	    @Override
	    protected void onLaunch() {
	    	GuideManager.this.showExternalStorageWarning();
	    	finish();
	    }
	}
	
	/**
	 * Opens the rating dialog and finishes right away, like the other immediate guides here.
	 */
	private class SettingsGuide extends TimedGuide {
        public SettingsGuide(GuideManager guideManager) {
            super(guideManager);
        }
	    
	    @Override
	    protected void onLaunch() {
            GuideManager.this.activity.getRatingController().showDialog(false);
	        finish();
	    }
	}


	/**
	 * Opens the inspector screen on the app thread after the timed launch and finishes once the
	 * inspector reports it is open. A cancel or a destroy request while the posts are pending
	 * stops the finish.
	 */
	private class InspectorGuide extends TimedGuide {
		private EventListener inspectorReadyListener = new EventListener() {
			
			@Override
			public void onEvent(Event event) {
				if (isDestroyRequested()) return;
				App app = getAppState();
				InspectorController inspector = app.getScreens().getInspector();
				// Removed on the first open event so a later opening of the inspector cannot
				// finish this guide again.
				inspector.onOpen.remove(this);
				
				// switch to ui thread
				AndroidHost.getInstance().mainThread.post(new Runnable() {
					@Override
					public void run() {
						// A guide cancelled while this post was pending has already finished
						// through cancel.
						if (InspectorGuide.this.cancelled) {
							return;
						}
						if (isDestroyRequested()) return;
						finish();						
					}
				});
			}
		};

        public InspectorGuide(GuideManager guideManager) {
            super(guideManager);
        }

        @Override
		protected void onLaunch() {
			// wait until app is ready to show Inspector
			getAppState().thread.post(new Runnable() {
				@Override
				public void run() {
					if (isDestroyRequested()) return;
					InspectorController inspector = getAppState().getScreens().getInspector();
					inspector.onOpen.add(inspectorReadyListener);
					inspector.open();
				}
			});
		}
	}

}
