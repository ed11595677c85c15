/*
 * A single callback that receives a loaded page's parent URL, URL, title, keywords and body.
 */
package com.lanraria.ui.view.web;

public interface SiteCoachJavaScriptInterface {
	
	void onPageLoad(String parentHref,
			String href,
			String title,
			String keywords,
			String body);

}
