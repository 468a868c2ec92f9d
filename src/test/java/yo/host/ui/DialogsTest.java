/*
 * Opens MainActivity in the started app with home selected and drives three dialogs through
 * Robolectric shadows. In the help dialog, the second page leads to a provider picker whose choice
 * is stored on the shown location. The rating dialog sends a low rating to a mail intent and a
 * high one to the store page. The uninstall prompt appears only once the free package is
 * installed; confirming it starts a delete intent and finishes the activity. tearDown pauses,
 * stops and destroys each test's activity.
 */
package yo.host.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.AppProbe;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.StartedApp;
import yo.host.model.provider.OfferSettings;
import yo.host.ui.help.HelpController;
import yo.lib.model.location.Location;

/**
 * The dialogs of the main screen of the started app: help, rating and the free edition's
 * uninstall prompt.
 */
public class DialogsTest extends StartedApp {
	/**
	 * Rebuilt for each test; the fragment found in android.R.id.content is the MainFragment that
	 * the dialogs are built from.
	 */
	private ActivityController<MainActivity> myController;
	private MainActivity myActivity;
	private MainFragment myFragment;

	@Before
	public void setUp() {
		// Selecting home before setup makes the fragment show the home place, which the help label
		// is expected to name.
		Host.geti().getModel().getLocationManager().selectLocation(Location.ID_HOME, true);
		myController = Robolectric.buildActivity(MainActivity.class).setup();
		myActivity = myController.get();
		myFragment = (MainFragment) myActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@After
	public void tearDown() {
		AppProbe.destroy(myController.pause().stop());
	}

	@Test
	public void helpChangesTheForecastProviderOfTheShownLocation() {
		HelpController help = new HelpController(myFragment);
		// A one-element array lets the listener count; the test expects exactly one event once the
		// provider has been picked.
		final int[] ended = {0};
		help.eventDispatcher.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				ended[0]++;
			}
		});
		help.open();
		ListView pages = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		assertEquals(2, pages.getCount());
		// Clicks page index 1 of the 2 pages, the one with the location label and its button.
		pages.performItemClick(null, 1, 1);
		TextView label = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.location);
		assertTrue(label.getText().toString().startsWith("Oxford. Weather forecast: "));
		ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Scans the picker's list for the wanted label and clicks it; if no label matches, nothing
		// is clicked and the provider check fails.
		for (int i = 0; i < picker.getListView().getCount(); i++) {
			if (picker.getListView().getItemAtPosition(i).toString().equals("Foreca")) shadowOf(picker).clickOnItem(i);
		}
		// Idling the main looper lets the choice apply before the stored provider id is read.
		idle();
		assertEquals("foreca", myFragment.getLocationModel().getLocation().getInfo().getForecastProviderId());
		assertEquals(1, ended[0]);
	}

	@Test
	public void aLowRatingAsksForFeedbackAndAHighOneOpensTheStore() {
		// fiveStar is set on the class, so it is reset in finally to keep it from reaching other
		// tests.
		RateDialog.fiveStar = true;
		try {
			new RateDialog(myFragment).showDialog(false);
			assertTrue(OfferSettings.isRateOfferSeen());
			((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar)).setRating(2);
			// A rating of 2 must start a mailto SENDTO intent and close the dialog.
			Intent feedback = shadowOf(myActivity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
			assertEquals("mailto", feedback.getData().getScheme());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());

			new RateDialog(myFragment).showDialog(false);
			((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar)).setRating(5);
			// A rating of 5 must open the store page for yo.app and leave voteOffer as the last
			// tracked event.
			Intent store = shadowOf(myActivity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=yo.app", store.getDataString());
			assertEquals("voteOffer", Host.geti().getTracker().hits.get(Host.geti().getTracker().hits.size() - 1).get("&ea"));
		} finally {
			RateDialog.fiveStar = false;
		}
	}

	@Test
	public void uninstallOfTheFreeEditionIsAskedOnlyWhereItIsInstalled() {
		// With yo.app.free not installed, no prompt appears.
		FreeUninstallHelper.showUninstallPrompt(myActivity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		PackageInfo free = new PackageInfo();
		free.packageName = "yo.app.free";
		shadowOf(myActivity.getPackageManager()).installPackage(free);
		FreeUninstallHelper.showUninstallPrompt(myActivity);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// Confirming must start ACTION_DELETE for the free package and finish the activity.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent delete = shadowOf(myActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:yo.app.free", delete.getDataString());
		assertTrue(myActivity.isFinishing());
	}

	/**
	 * Runs everything queued on the main looper.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
