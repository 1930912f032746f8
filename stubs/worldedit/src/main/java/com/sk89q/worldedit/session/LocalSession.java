package com.sk89q.worldedit.session;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.World;

/**
 * Stand-in for a player's WorldEdit session: the two corners of the selection and the world they
 * were set in. Setting a corner in another world starts a new selection there.
 */
public class LocalSession {
    private World world;
    private BlockVector3 pos1;
    private BlockVector3 pos2;

    public void selectPrimary(World world, BlockVector3 position) {
        select(world);
        pos1 = position;
    }

    public void selectSecondary(World world, BlockVector3 position) {
        select(world);
        pos2 = position;
    }

    private void select(World in) {
        if (!in.equals(world)) {
            world = in;
            pos1 = null;
            pos2 = null;
        }
    }

    public Region getSelection(World in) throws IncompleteRegionException {
        if (!in.equals(world) || pos1 == null || pos2 == null) {
            throw new IncompleteRegionException();
        }
        return new CuboidRegion(pos1, pos2);
    }
}
