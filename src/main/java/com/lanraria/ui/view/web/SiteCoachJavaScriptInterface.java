package com.lanraria.ui.view.web;

/**
 * It has a single method taking five strings, so a lambda can implement it.
 */
public interface SiteCoachJavaScriptInterface {
	
	void onPageLoad(String header,
			String url,
			String postData,
			String formData,
			String loadParams);

}
