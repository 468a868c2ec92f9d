/*
 * Checks that the settings classes write through HostModel2 to a JSON options file and read the
 * values back. setUp points HostModel2 at a temporary path whose file has been deleted, so the
 * first load finds nothing and returns null. Each test then sets values or writes raw text,
 * reloads and reads the results. A null from load means it succeeded, while a truncated file makes
 * it return a value instead.
 */
package yo.host.model.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.json.JsonUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private File myFile;

	@Before
	public void setUp() throws Exception {
		AndroidHost.init(RuntimeEnvironment.getApplication());
		// createTempFile followed by delete gives a unique path with no file behind it.
		myFile = File.createTempFile("options", ".json");
		myFile.delete();
		HostModel2.geti().filePath = myFile.getAbsolutePath();
		assertNull(HostModel2.geti().load());
	}

	@Test
	public void settingsAreWrittenToTheOptionsFileAndReadBack() throws Exception {
		SoundSettings.setVolume(0.3f);
		OfferSettings.setOfferLaunchCount(OfferSettings.saleKey, 7);
		OfferSettings.setFeatureSeen("radar");
		OfferSettings.setLastSaleDate(new Date(2020 - 1900, 4, 1, 12, 0, 0));
		Log2.developerMode = true;
		WeatherSettings.setForecastProviderId("owm");
		// Idling the main looper lets the queued write reach the file before the file is read
		// directly.
		shadowOf(Looper.getMainLooper()).idle();

		JSONObject json = JsonUtil.readFromStream(new java.io.FileInputStream(myFile));
		assertEquals("owm", JsonUtil.getString((JSONObject)JsonUtil.getValue(json, "prefs/weather"), "forecastProviderId"));

		assertNull(HostModel2.geti().load());
		assertEquals(0.3f, SoundSettings.getVolume(), 0.0001f);
		assertEquals(7, OfferSettings.getOfferLaunchCount(OfferSettings.saleKey));
		// The photo landscape key was never set, so it reads its starting count of 10.
		assertEquals(10, OfferSettings.getOfferLaunchCount(OfferSettings.photoLandscapeKey));
		assertTrue(OfferSettings.isFeatureSeen("radar"));
		assertFalse(OfferSettings.isFeatureSeen("gallery"));
		assertEquals(new Date(2020 - 1900, 4, 1, 12, 0, 0), OfferSettings.getLastSaleDate());
		assertEquals("owm", WeatherSettings.getForecastProviderId());
		// With developer mode off, the forecast provider setting reads null, while the USA
		// provider still returns its default.
		Log2.developerMode = false;
		assertNull(WeatherSettings.getForecastProviderId());
		assertEquals("nws", WeatherSettings.getUsaForecastProviderId());
	}

	@Test
	public void legacySoundFlagAndBrokenFileAreHandled() throws Exception {
		FileWriter writer = new FileWriter(myFile);
		// An old sound flag, enabled with no volume, must load as a volume of 0.1.
		writer.write("{prefs: {sound: {enabled: true}}}");
		writer.close();
		assertNull(HostModel2.geti().load());
		assertEquals(0.1f, SoundSettings.getVolume(), 0);

		writer = new FileWriter(myFile);
		// A truncated file makes load return non-null instead of throwing.
		writer.write("{prefs: ");
		writer.close();
		assertTrue(HostModel2.geti().load() != null);
	}
}
