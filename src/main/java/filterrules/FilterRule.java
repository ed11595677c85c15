package filterrules;

import android.net.Uri;

import com.lanraria.configuration.data.URLFilterPattern;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A URL pattern with the verdict for the URLs it matches. In JSON:
 * {"priority": 10, "scheme": "https", "authority": "*.example.com", "path": "/*", "allowed": true}.
 */
public class FilterRule {

	private final URLFilterPattern pattern;
	private final boolean allowed;

	public FilterRule(URLFilterPattern pattern, boolean allowed) {
		this.pattern = pattern;
		this.allowed = allowed;
	}

	public FilterRule(JSONObject json) throws JSONException {
		pattern = new URLFilterPattern();
		pattern.setPriority(json.optLong("priority", 0));
		pattern.setScheme(json.optString("scheme", null));
		pattern.setAuthority(json.optString("authority", null));
		pattern.setPath(json.optString("path", null));
		allowed = json.getBoolean("allowed");
	}

	private static boolean partMatches(String glob, String value, boolean ignoreCase) {
		if (glob == null || glob.equals("*")) {
			return true;
		}
		String regex = Pattern.quote(glob).replace("*", "\\E.*\\Q");
		return Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0)
			.matcher(value == null ? "" : value).matches();
	}

	public boolean isAllowed() {
		return allowed;
	}

	public long getPriority() {
		return pattern == null ? Long.MIN_VALUE : pattern.getPriority();
	}

	/**
	 * A rule without a pattern matches every URL.
	 */
	public boolean matches(String url) {
		if (pattern == null) {
			return true;
		}
		Uri uri = Uri.parse(url);
		return partMatches(pattern.getScheme(), uri.getScheme(), true)
			&& partMatches(pattern.getAuthority(), uri.getAuthority(), true)
			&& partMatches(pattern.getPath(), uri.getPath(), false);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("priority", pattern.getPriority());
		json.put("scheme", pattern.getScheme());
		json.put("authority", pattern.getAuthority());
		json.put("path", pattern.getPath());
		json.put("allowed", allowed);
		return json;
	}
}
