package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import rs.lib.json.JsonUtil;
import rs.lib.util.Strings;

/**
 * The location search screen: its search box takes its suggestions from
 * LocationSuggestionProvider (res/xml/location_searchable.xml), and the place tapped is sent back
 * as "extraLocationId".
 */
public class LocationSearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SearchView searchView = new SearchView(this);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        // The searchable info is read from this activity's manifest entry, which names the
        // suggestion provider.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The field starts expanded, without needing a tap on the search icon.
        searchView.setIconifiedByDefault(false);
        setContentView(searchView);
    }

    /**
     * A tapped suggestion comes back to this screen (singleTop) with its row's data: the place as
     * the server sent it, or "error" on a message row, which is no place.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A message row carries no "geoname_id", so this gives null and the screen stays open.
        String id = JsonUtil.getString(JsonUtil.parseObject(intent.getDataString()), "geoname_id");
        if (id == null) return;
        setResult(RESULT_OK, new Intent().putExtra("extraLocationId", id));
        finish();
    }

    /**
     * The search request for text, as the suggestions provider asks it, e.g.
     * "&lt;server&gt;/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=par&amp;max_response_count=30&amp;lang=en";
     * null when the text can not be encoded.
     */
    public static String formatSearchUrl(String serverUrl, String text, String lang, int maxCount) {
        String term;
        try {
            // The text is lower-cased in the device locale and then URL-encoded, so "Par is"
            // becomes "par+is".
            term = URLEncoder.encode(text.toLowerCase(Locale.getDefault()), "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }
        String url = serverUrl + "/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=" + term + "&max_response_count=" + maxCount;
        // one or two characters are a name only in the scripts that allow it
        if (Strings.isShortTermAllowed(text)) url += "&min_term_length=1";
        // When lang is null, no lang parameter is sent.
        if (lang != null) url += "&lang=" + lang;
        return url;
    }
}
