package filterrules;

import com.lanraria.configuration.data.URLFilterPattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decides URLs by the matching rule of highest priority (on a tie, a denying rule first); a URL no
 * rule matches gets the default verdict. Verdicts are cached until clear().
 */
public class UrlFilter {

	private final List<FilterRule> rules;
	private final FilterRule defaultRule;
	private final Map<String, FilterRule> matches = new ConcurrentHashMap<>();

	public UrlFilter(List<URLFilterPattern> grantedUrls, List<URLFilterPattern> deniedUrls, boolean allowByDefault) {
		this(toRules(grantedUrls, deniedUrls), allowByDefault);
	}

	public UrlFilter(List<FilterRule> rules, boolean allowByDefault) {
		this.rules = new ArrayList<>(rules == null ? new ArrayList<>() : rules);
		this.defaultRule = new FilterRule(null, allowByDefault);
	}

	private static List<FilterRule> toRules(List<URLFilterPattern> grantedUrls, List<URLFilterPattern> deniedUrls) {
		List<FilterRule> rules = new ArrayList<>();
		if (deniedUrls != null) {
			for (URLFilterPattern pattern : deniedUrls) {
				rules.add(new FilterRule(pattern, false));
			}
		}
		if (grantedUrls != null) {
			for (URLFilterPattern pattern : grantedUrls) {
				rules.add(new FilterRule(pattern, true));
			}
		}
		return rules;
	}

	public List<FilterRule> getRules() {
		return new ArrayList<>(rules);
	}

	/**
	 * Returns the deciding rule; call isAllowed() on it.
	 */
	public FilterRule match(String url) {
		if (url == null) {
			return defaultRule;
		}
		FilterRule result = matches.get(url);
		if (result == null) {
			result = defaultRule;
			for (FilterRule rule : rules) {
				boolean ranksHigher = rule.getPriority() > result.getPriority()
					|| (rule.getPriority() == result.getPriority() && result.isAllowed() && !rule.isAllowed());
				if (ranksHigher && rule.matches(url)) {
					result = rule;
				}
			}
			matches.put(url, result);
		}
		return result;
	}

	public void clear() {
		matches.clear();
	}
}
