/*
 * Describes an installable app: its guid, modes, name, base URI and relative URLs for config, icon
 * and startup, plus the browser, non-immersive, engine, overlay, order and visibility values read
 * by App and AppConfig. Fields are protected and there is a protected no-arg constructor, so
 * subclasses fill them in; the public constructor sets only the guid, modes and name. Equality and
 * hashing use the guid alone, so it must be non-null for either to work.
 */
package com.lanraria.apps;

import android.net.Uri;

import org.json.JSONObject;

public class AppManifest {


	protected String guid;
	protected String[] modes;
	protected String name;
	protected String[] permissions;
	protected String version;
	protected Uri baseUri;

	/**
	 * Two manifests are equal when their guids match, whatever their other fields.
	 */
	@Override
	public boolean equals(Object other) {
		return (other instanceof AppManifest && this.guid.equals(((AppManifest) other).guid));
	}

	public Uri getBaseUri() {
		return baseUri;
	}

	public Uri getConfigUri() {
		if (baseUri != null && configUrl != null) {
			return Uri.withAppendedPath(baseUri, configUrl);
		}
		return null;
	}

	public String getDescription() {
		return descriptionString;
	}

	public String getEngine() {
		return engine;
	}

	public String getGuid() {
		return guid;
	}

	public JSONObject getHints() {
		return hints;
	}

	public String getIconScales(){
		return iconScales;
	}
	/**
	 * Resolved like getConfigUri, from the icon URL.
	 */
	public Uri getIconUri() {
		if (baseUri != null && iconUrl != null) {
			return Uri.withAppendedPath(baseUri, iconUrl);
		}
		return null;
	}

	public String[] getModes() {
		return modes;
	}

	public String getName() {
		return name;
	}

	public boolean getNonImmersive() {
		return nonImmersive;
	}

	public int getOrder() {
		return order;
	}

	/**
	 * Resolved like getConfigUri, from the startup URL; null if either part is missing.
	 */
	public Uri getStartupUri() {
		if (baseUri != null && startupUrl != null) {
			return Uri.withAppendedPath(baseUri, startupUrl);
		}
		return null;
	}

	public String getStringTablePath(){
		return stringTablePath;
	}
	public String getTitle() {
		return this.titleString;
	}

	public String getVisibility() {
		return visibility;
	}

	public boolean hasSystemOverlay() {
		return overlay;
	}

	/**
	 * Hashes the guid, matching equals.
	 */
	@Override
	public int hashCode() {
		return guid.hashCode();
	}

	public boolean isBrowser() {
		return browser;
	}

	protected boolean browser;
	protected String configUrl;
	protected String descriptionString;

	protected String iconUrl;

	protected String startupUrl;

	protected String stringTablePath;
	protected boolean nonImmersive;
	protected String iconScales;

	protected String titleString;

	protected String engine;

	protected String visibility;
	protected boolean overlay;
	protected int order;

	protected JSONObject hints;

	protected AppManifest() {

	}

	public AppManifest(String guid, String[] modes, String name) {
		this.guid = guid;
		this.modes = modes;
		this.name = name;
	}
}
