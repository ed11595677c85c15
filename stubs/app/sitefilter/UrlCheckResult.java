// Stand-in for the outside site-category database's verdict on a URL (app.sitefilter).
package app.sitefilter;

public class UrlCheckResult {

	private final String category;

	UrlCheckResult(String category) {
		this.category = category;
	}

	/**
	 * The stand-in only returns results for URLs found in a blocked category.
	 */
	public boolean isAllowed() {
		return category == null;
	}

	public String getCategory() {
		return category;
	}
}
