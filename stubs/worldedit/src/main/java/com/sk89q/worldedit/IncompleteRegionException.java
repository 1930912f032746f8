package com.sk89q.worldedit;

/**
 * Stand-in for WorldEdit's error when a selection lacks a corner.
 */
public class IncompleteRegionException extends Exception {
    public IncompleteRegionException() {
        super("Make a region selection first.");
    }
}
