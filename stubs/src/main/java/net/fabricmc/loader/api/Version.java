// Stand-in for Fabric Loader's Version: the version string as written.
package net.fabricmc.loader.api;

public interface Version {
	String getFriendlyString();
}
