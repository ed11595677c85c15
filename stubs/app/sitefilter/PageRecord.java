// Stand-in for the outside site-category database's page record (app.sitefilter): the text of one loaded page.
package app.sitefilter;

public class PageRecord {

	final String parentHref;
	final String href;
	final String title;
	final String keywords;
	final String body;

	public PageRecord(String parentHref, String href, String title, String keywords, String body) {
		this.parentHref = parentHref;
		this.href = href;
		this.title = title;
		this.keywords = keywords;
		this.body = body;
	}
}
