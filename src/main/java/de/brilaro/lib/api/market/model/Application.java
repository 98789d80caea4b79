/*
 * Maps one application element of a market search result: the package attribute becomes
 * packageName and the versionCode attribute becomes versionCode.
 */
package de.brilaro.lib.api.market.model;

import de.brilaro.lib.utils.xml.Attribute;
import de.brilaro.lib.utils.xml.Root;

/**
 * An application found by a market search.
 */
@Root(name = "application")
public class Application {
	@Attribute(name = "package")
	public String packageName;
	@Attribute
	public int versionCode;

	public String getPackageName() {
		return packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}
}
