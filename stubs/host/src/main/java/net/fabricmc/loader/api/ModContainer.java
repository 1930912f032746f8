package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Stand-in for a loaded mod as Fabric Loader describes it.
 */
public interface ModContainer {
    ModMetadata getMetadata();
}
