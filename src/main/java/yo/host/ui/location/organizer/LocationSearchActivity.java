package yo.host.ui.location.organizer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import rs.lib.util.Strings;

/**
 * The location search screen's request: the server's place search by a typed name. The screen
 * itself is opened by the main screen, which comes with it.
 */
public class LocationSearchActivity {

    /**
     * The search request for text, as the suggestions provider asks it, e.g.
     * "&lt;server&gt;/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=par&amp;max_response_count=30&amp;lang=en";
     * null when the text can not be encoded.
     */
    public static String formatSearchUrl(String serverUrl, String text, String lang, int maxCount) {
        String term;
        try {
            term = URLEncoder.encode(text.toLowerCase(Locale.getDefault()), "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }
        String url = serverUrl + "/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=" + term + "&max_response_count=" + maxCount;
        // one or two characters are a name only in the scripts that allow it
        if (Strings.isShortTermAllowed(text)) url += "&min_term_length=1";
        if (lang != null) url += "&lang=" + lang;
        return url;
    }
}
