/*
 * Serializable version check reply. forceUpgrade is primitive and defaults to false, while version
 * may be null.
 */
package com.privizo.model;

import java.io.Serializable;

public final class VersionModel implements Serializable {
	public String releaseNote;
	public boolean forceUpgrade;
	public String releaseUrl;
	public Integer version;
	public String versionDisplay;
}
