/*
 * Defines the control surface of a kiosk web view. It covers navigation and history, start page,
 * popup handling, lockdown, private data, printing, and URL, script, certificate and content
 * filtering. Most of it is register and unregister pairs that identify a listener by a
 * callbackHandle and a contextId, the two ints held by ObjectModelListener. Filter rules are set
 * and read back as lists of FilterRule, and content filter mechanisms as a String array.
 */
package com.lanraria.ui.view.web;

import filterrules.FilterRule;

import com.lanraria.objectmodel.core.ObjectModel;

import java.util.List;
import java.util.Set;

public interface KioskWebViewInterface {
	
	/**
	 * guessUrl takes the same string form as navigate. report appears again in isUrlAccessAllowed.
	 */
	void navigate(String url, boolean report);

	String guessUrl(String url);

	void setUrl(String url);

	String getStartPage();

	void setStartPage(String url);

	ObjectModel getObjectModel();

	//Popup windows
	int getPopupHandlingMode();
	
	/**
	 * The mode is a plain int here; the values it accepts are not defined in this interface.
	 */
	void setPopupHandlingMode(int mode);
	
	/**
	 * A listener is named by the pair of callbackHandle and contextId, so unregistering needs both
	 * values that were used to register.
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

	void registerDownloadStartListener(int callbackHandle, int contextId);

	void unregisterDownloadStartListener(int callbackHandle, int contextId);

	void registerPageStartedListener(int callbackHandle, int contextId);

	void unregisterPageStartedListener(int callbackHandle, int contextId);

	void registerPageFinishedListener(int callbackHandle, int contextId);

	void unregisterPageFinishedListener(int callbackHandle, int contextId);

	void registerPageProgressListener(int callbackHandle, int contextId);

	void unregisterPageProgressListener(int callbackHandle, int contextId);

	void registerErrorListener(int callbackHandle, int contextId);

	void unregisterErrorListener(int callbackHandle, int contextId);

	void registerTouchDownListener(int callbackHandle, int contextId);

	void unregisterTouchDownListener(int callbackHandle, int contextId);

	void registerTouchUpListener(int callbackHandle, int contextId);

	void unregisterTouchUpListener(int callbackHandle, int contextId);

	void registerConfirmListener(int callbackHandle, int contextId);

	void unregisterConfirmListener(int callbackHandle, int contextId);

	void registerMessageListener(int callbackHandle, int contextId);

	void unregisterMessageListener(int callbackHandle, int contextId);

	boolean isPageLoaded();

	void registerPageSecurityChangedListener(int callbackHandle, int contextId);

	void unregisterPageSecurityChangedListener(int callbackHandle, int contextId);

	/**
	 * Each flag selects one kind of stored data independently: cache, history or form data.
	 */
	void deletePrivateData(boolean clearCache, boolean clearHistory, boolean clearFormData);

	/**
	 * The result arrives later through PingCallback.pong rather than as a return value.
	 */
	void ping(PingCallback callback);

	// Content Filtering
	void setFilterExternalResources(boolean enable);

	boolean getFilterExternalResources();

	void setUrlFilter(List<FilterRule> rules);

	List<FilterRule> getUrlFilter();

	void setContentFilterMechanisms(String[] mechanisms);

	String[] getContentFilterMechanisms();

	void setContentFilterCategories(Set<String> categories);

	Set<String> getContentFilterCategories();

	/**
	 * applyContentFilterSettings is a separate call, so setters for filters and categories may
	 * take effect only once it runs.
	 */
	void remove();

	void applyContentFilterSettings();

	boolean isScriptingAllowed(String url);

	void registerShowCustomViewListener(int callbackHandle, int contextId);

	void unregisterShowCustomViewListener(int callbackHandle, int contextId);

	void registerHideCustomViewListener(int callbackHandle, int contextId);

	void unregisterHideCustomViewListener(int callbackHandle, int contextId);

	int getMinSkLoglevel();

	void setMinSkLoglevel(int value);

	boolean isUrlAccessAllowed(String url, boolean report);

	/**
	 * Returns an int for the print job, whose meaning is set by the implementation.
	 */
	int print(String jobName);

	void setCertificateWhitelist(List<FilterRule> ruleList);

	List<FilterRule> getCertificateWhitelist();

	void setScriptFilter(List<FilterRule> rules);

	List<FilterRule> getScriptFilter();

	/**
	 * Looks up a listener by its handle and context. respondedListeners is the list that is
	 * searched or recorded into, as the implementation decides.
	 */
	ObjectModelListener findObjectModelListener(final List<ObjectModelListener> respondedListeners,
								final int callbackHandle,
								final int contextId);

	/**
	 * Message listeners are reached by contextId with a JSON string payload.
	 */
	void invokeMessageListeners(String modifiedJsonData, int contextId);

	boolean hasError();

	/**
	 * Paired with releaseLockdown.
	 */
	void lockdown();

}
