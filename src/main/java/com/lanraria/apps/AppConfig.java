/*
 * Holds the config string, mode, non-immersive flag and engine of one app launch. The second
 * constructor merges them with the manifest.
 */
package com.lanraria.apps;

import strings.StringUtils;

public class AppConfig {

	private final String config;
	private final boolean nonImmersive;
	private final String engine;
	private final String mode;

	public AppConfig(String config, String mode, boolean nonImmersive, String engine) {
		this.config = config;
		this.mode = mode;
		this.nonImmersive = nonImmersive;
		this.engine = engine;
	}

	public AppConfig(String config, String mode, AppManifest info, boolean nonImmersive, String engine) {
		this.config = config;
		this.mode = mode;

		// Non-immersive if either the caller or the manifest asks for it.
		this.nonImmersive = nonImmersive || info.getNonImmersive();

		// The engine falls back to the manifest's engine through StringUtils.orDefault.
		this.engine = StringUtils.orDefault(engine, info.getEngine());
	}

	public String getConfig() {
		return config;
	}

	public String getEngine() {
		return engine;
	}

	public String getMode() {
		return mode;
	}

	public boolean isNonImmersive() {
		return nonImmersive;
	}
}
