package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoString;

/**
 * The sky in words, an English phrase such as "Partly cloudy" that is also its locale key.
 * With noTranslate the text is shown as given, e.g. a provider's own wording.
 */
public class SkyDescription extends YoString {
	private boolean myIsNoTranslate;

	public boolean isNoTranslate() {
		return myIsNoTranslate;
	}

	@Override
	public void setValue(String v) {
		super.setValue(v);
		// A value set in code is always translated.
		myIsNoTranslate = false;
	}

	@Override
	public void setString(YoString s) {
		super.setString(s);
		// A source that is not a SkyDescription gives text that will be translated.
		myIsNoTranslate = s instanceof SkyDescription && ((SkyDescription)s).myIsNoTranslate;
	}

	@Override
	public void clear() {
		super.clear();
		myIsNoTranslate = false;
	}

	@Override
	public void readJson(JSONObject node) {
		super.readJson(node);
		// An absent noTranslate means the text is translated.
		myIsNoTranslate = JsonUtil.getBoolean(node, "noTranslate", false);
	}
}
