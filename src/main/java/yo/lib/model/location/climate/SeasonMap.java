package yo.lib.model.location.climate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The climatic seasons of a place over the year, read from the server's list
 * [{"season": "winter", "start": "12-01"}, …], kept in order of their start.
 */
public class SeasonMap {
	public static final String SEASON_SUMMER = "summer";
	public static final String SEASON_WINTER = "winter";
	public static final String SEASON_NAKED = "naked";

	private List<SeasonMapItem> mySequence = new ArrayList<SeasonMapItem>();

	public SeasonMap(JSONArray json) {
		if (json == null) return;
		for (int i = 0; i < json.length(); i++) {
			JSONObject item = json.optJSONObject(i);
			String seasonId = JsonUtil.getString(item, "season");
			String start = JsonUtil.getString(item, "start");
			// Items without a season, without a start, or without a dash are skipped. A
			// non-numeric part such as "ab-cd" makes parseInt throw NumberFormatException.
			if (seasonId == null || start == null || start.indexOf('-') == -1) continue;
			String[] parts = start.split("-");
			// ids are interned, so they are the same objects as the SEASON_ constants
			mySequence.add(new SeasonMapItem(seasonId.intern(), Integer.parseInt(parts[0]) - 1, Integer.parseInt(parts[1])));
		}
		Collections.sort(mySequence, new Comparator<SeasonMapItem>() {
			@Override
			public int compare(SeasonMapItem a, SeasonMapItem b) {
				// Start indexes stay within 0..372, so subtracting them cannot overflow.
				return a.getStartIndex() - b.getStartIndex();
			}
		});
	}

	public List<SeasonMapItem> getSequence() {
		return mySequence;
	}

	/**
	 * The season whose start is the last one on or before the date's day of the year; before the
	 * first start of the year it is the last season of the previous year.
	 */
	public int findSeasonIndex(Date date) {
		// Date.getMonth() is 0-based and getDate() is 1-based in the default time zone, the same
		// scale as getStartIndex().
		int dayIndex = date.getMonth() * 31 + date.getDate();
		// The default is the last season, which covers days before the first start. An empty map
		// gives -1.
		int found = mySequence.size() - 1;
		for (int i = 0; i < mySequence.size(); i++) {
			if (mySequence.get(i).getStartIndex() <= dayIndex) found = i;
		}
		return found;
	}

	/**
	 * Of the seasons before and after the season at index, the one whose border is nearer to the
	 * date.
	 */
	public SeasonMapItem findClosestSeasonToDate(int index, Date date) {
		int n = mySequence.size();
		SeasonMapItem previous = mySequence.get((index - 1 + n) % n);
		SeasonMapItem next = mySequence.get((index + 1) % n);
		int dayIndex = date.getMonth() * 31 + date.getDate();
		// 372 is 12 * 31, so the modulo wraps across the new year. For a season starting at 342
		// and a date on Jan 10 (index 10), (10 - 342 + 372) % 372 = 40.
		int sinceStart = (dayIndex - mySequence.get(index).getStartIndex() + 372) % 372;
		int untilNext = (next.getStartIndex() - dayIndex + 372) % 372;
		// On a tie, the previous season is returned. An empty map throws ArithmeticException from
		// % 0.
		return sinceStart <= untilNext ? previous : next;
	}

	@Override
	public String toString() {
		return mySequence.toString();
	}
}
