package com.lanraria.ui.view.web;

import android.graphics.Bitmap;

/**
 * One entry of a web view's history, as android's WebHistoryItem gives it.
 */
public interface WebHistoryItemInterface {

	Bitmap getFavicon();

	String getOriginalUrl();

	String getTitle();

	String getUrl();
}
