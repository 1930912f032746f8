package net.fabricmc.loader.api;

/**
 * Stand-in for Fabric Loader's version type.
 */
public interface Version {
    String getFriendlyString();
}
