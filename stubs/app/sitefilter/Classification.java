// Stand-in for the outside site-category database (app.sitefilter). Instead of a category database it
// classifies from its input: a URL whose host, or a page whose title, keywords or text, names one of the
// blocked categories falls into that category.
package app.sitefilter;

import android.content.Context;

import com.lanraria.util.Log;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Classification {

	private final boolean useDomains;
	private final boolean useKeywords;
	private final Log log;
	private final Map<String, String> pageCategories = new ConcurrentHashMap<>();
	private Set<String> categories;

	public Classification(Context context, boolean useDomains, boolean useKeywords, Set<String> categories, Log log) {
		this.useDomains = useDomains;
		this.useKeywords = useKeywords;
		this.categories = new HashSet<>(categories);
		this.log = log;
	}

	private String findCategory(String text) {
		String lowerText = text == null ? "" : text.toLowerCase(Locale.ROOT);
		for (String category : categories) {
			if (lowerText.contains(category.toLowerCase(Locale.ROOT))) {
				return category;
			}
		}
		return null;
	}

	public void classify(PageRecord page) {
		if (!useKeywords || page.href == null) {
			return;
		}
		String category = findCategory(page.title + " " + page.keywords + " " + page.body);
		if (category != null) {
			pageCategories.put(page.href, category);
		}
	}

	/**
	 * Returns null for a URL of no blocked category.
	 */
	public UrlCheckResult checkUrl(String url) {
		String category = pageCategories.get(url);
		if (category == null && useDomains) {
			category = findCategory(android.net.Uri.parse(url).getHost());
		}
		return category == null ? null : new UrlCheckResult(category);
	}

	public void recordBlock(String url, UrlCheckResult result) {
		log.info("LanraRia", 0, String.format("Content filter blocked %s (%s)", url, result.getCategory()));
	}

	public Set<String> getCategories() {
		return categories;
	}

	public void setCategories(Set<String> categories) {
		this.categories = new HashSet<>(categories);
	}

	public boolean usesDomains() {
		return useDomains;
	}

	public boolean usesKeywords() {
		return useKeywords;
	}

	public void reset() {
		pageCategories.clear();
	}

	public void close() {
		pageCategories.clear();
	}
}
