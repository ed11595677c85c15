package com.lanraria.ui.view.web;

import filterrules.FilterRule;

import com.lanraria.objectmodel.core.ObjectModel;

import java.util.List;
import java.util.Set;

/**
 * Kiosk-level control of a web view: navigation, object-model listeners, content filtering,
 * printing and lockdown.
 */
public interface KioskWebViewInterface {
	
	void navigate(String url, boolean allowGoForward);

	String guessUrl(String url);

	void setUrl(String url);

	String getStartPage();

	void setStartPage(String url);

	ObjectModel getObjectModel();

	//Popup windows
	int getPopupHandlingMode();
	
	void setPopupHandlingMode(int mode);
	
	/**
	 * Listener registrations take a callback handle plus a context id, the same pair an
	 * ObjectModelListener stores. Each register method has an unregister partner with identical
	 * parameters.
	 */
	void unregisterPageBlockedListener(int callbackHandle, int contextId);

	void registerPageBlockedListener(int callbackHandle, int contextId);
	
	void registerPopupViewCreatedListener(int callbackHandle, int contextId);
	
	void unregisterPopupViewCreatedListener(int callbackHandle, int contextId);

	void releaseLockdown();

	String getLastPageStartedUrl();

	boolean canGoBack();

	boolean canGoForward();

	void goBack();

	void goForward();

	void registerDownloadStartListener(int callbackHandle, int i);

	void unregisterDownloadStartListener(int callbackHandle, int i);

	void registerPageStartedListener(int callbackHandle, int i);

	void unregisterPageStartedListener(int callbackHandle, int i);

	void registerPageFinishedListener(int callbackHandle, int i);

	void unregisterPageFinishedListener(int callbackHandle, int i);

	void registerPageProgressListener(int callbackHandle, int i);

	void unregisterPageProgressListener(int callbackHandle, int i);

	void registerErrorListener(int callbackHandle, int i);

	void unregisterErrorListener(int callbackHandle, int i);

	void registerTouchDownListener(int callbackHandle, int i);

	void unregisterTouchDownListener(int callbackHandle, int i);

	void registerTouchUpListener(int callbackHandle, int i);

	void unregisterTouchUpListener(int callbackHandle, int i);

	void registerConfirmListener(int callbackHandle, int i);

	void unregisterConfirmListener(int callbackHandle, int i);

	void registerMessageListener(int callbackHandle, int i);

	void unregisterMessageListener(int callbackHandle, int i);

	boolean isPageLoaded();

	void registerPageSecurityChangedListener(int callbackHandle, int i);

	void unregisterPageSecurityChangedListener(int callbackHandle, int i);

	/**
	 * Each flag selects one kind of stored data independently: history, cache or cookies.
	 */
	void deletePrivateData(boolean history, boolean cache, boolean cookies);

	/**
	 * The reply arrives later through PingCallback.pong rather than as a return value.
	 */
	void ping(PingCallback callback);

	// Content Filtering
	void setFilterExternalResources(boolean enable);

	boolean getFilterExternalResources();

	/**
	 * The URL filter, certificate whitelist and script filter are each set as a List of FilterRule
	 * and read back through a matching getter.
	 */
	void setUrlFilter(List<FilterRule> rules);

	List<FilterRule> getUrlFilter();

	void setContentFilterMechanisms(String[] mechanisms);

	String[] getContentFilterMechanisms();

	void setContentFilterCategories(Set<String> categories);

	Set<String> getContentFilterCategories();

	void remove();

	void applyContentFilterSettings();

	boolean isScriptingAllowed(String url);

	void registerShowCustomViewListener(int callbackHandle, int contextId);

	void unregisterShowCustomViewListener(int callbackHandle, int contextId);

	void registerHideCustomViewListener(int callbackHandle, int contextId);

	void unregisterHideCustomViewListener(int callbackHandle, int contextId);

	int getMinSkLoglevel();

	void setMinSkLoglevel(int value);

	boolean isUrlAccessAllowed(String url, boolean isTopLevelLoading);

	int print(String jobName);

	void setCertificateWhitelist(List<FilterRule> ruleList);

	List<FilterRule> getCertificateWhitelist();

	void setScriptFilter(List<FilterRule> mScriptFilter);

	List<FilterRule> getScriptFilter();

	/**
	 * Takes the list to search plus the handle and context id that identify one listener.
	 */
	ObjectModelListener findObjectModelListener(final List<ObjectModelListener> respondedListeners,
								final int callbackHandle,
								final int contextId);

	void invokeMessageListeners(String modifiedJsonData, int contextId);

	boolean hasError();

	void lockdown();

}
