/*
 * Fills the boxes of portals that ask for a Nether-portal visual with Nether portal blocks and
 * keeps them filled. determineAxis picks the block orientation from a selection one block thick,
 * and applyInitial checks that the box is empty before the first placement. apply, clear,
 * repairAll and applyToLevel then rewrite or remove blocks inside each box. tick reruns repairAll
 * once every 20 calls, which restores any portal block that was changed or removed. The public
 * block methods return how many blocks they changed.
 */
package id.renvetia.lobbysystems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class PortalVisualManager {
    /**
     * Number of tick calls between repair passes.
     */
    private static final int REPAIR_INTERVAL_TICKS = 20;

    private int repairTicker;

    public String determineAxis(WorldEditSelectionBridge.Selection selection, ServerPlayer player) {
        // Inclusive block counts, e.g. minX 10 and maxX 12 give 3.
        int sizeX = Math.abs(selection.maxX() - selection.minX()) + 1;
        int sizeY = Math.abs(selection.maxY() - selection.minY()) + 1;
        int sizeZ = Math.abs(selection.maxZ() - selection.minZ()) + 1;

        if (sizeY < 1) {
            throw new IllegalArgumentException("Selection portal tidak valid.");
        }
        // A plane one block thick along x spans z, so a 1x5x3 selection gets axis z and a 3x5x1
        // selection gets axis x.
        if (sizeX == 1 && sizeZ > 1) {
            return "z";
        }
        if (sizeZ == 1 && sizeX > 1) {
            return "x";
        }
        // A single-block column has no width to go by, so the axis is set perpendicular to the
        // player's facing: facing north or south gives x.
        if (sizeX == 1 && sizeZ == 1) {
            return player.getDirection().getAxis() == Direction.Axis.Z ? "x" : "z";
        }

        throw new IllegalArgumentException(
                "Selection visual portal harus berupa bidang vertikal setebal 1 blok. "
                        + "Select hanya area DALAM portal, contoh 1x5x3 atau 3x5x1; bukan frame/volume penuh."
        );
    }

    public int applyInitial(ServerLevel level, PortalDefinition portal) {
        if (!portal.hasNetherPortalVisual()) {
            return 0;
        }
        // Throws before any block is placed, so a rejected selection leaves the world unchanged.
        ensureReplaceable(level, portal);
        return apply(level, portal);
    }

    public int apply(ServerLevel level, PortalDefinition portal) {
        if (!portal.hasNetherPortalVisual()) {
            return 0;
        }

        // A null or unrecognised axis falls back to X through parseAxis.
        Direction.Axis axis = parseAxis(portal.visualAxis);
        BlockState visual = Blocks.NETHER_PORTAL.defaultBlockState()
                .setValue(NetherPortalBlock.AXIS, axis);
        int changed = 0;

        int minX = Math.min(portal.min.x, portal.max.x);
        int minY = Math.min(portal.min.y, portal.max.y);
        int minZ = Math.min(portal.min.z, portal.max.z);
        int maxX = Math.max(portal.min.x, portal.max.x);
        int maxY = Math.max(portal.min.y, portal.max.y);
        int maxZ = Math.max(portal.min.z, portal.max.z);

        // UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE, without UPDATE_NEIGHBORS.
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState current = level.getBlockState(pos);
                    // The full state comparison includes the axis, so blocks that are already
                    // correct are neither rewritten nor counted, and a repair pass over an intact
                    // portal returns 0.
                    if (!current.equals(visual)) {
                        level.setBlock(pos, visual, flags);
                        changed++;
                    }
                }
            }
        }
        return changed;
    }

    public int clear(ServerLevel level, PortalDefinition portal) {
        if (!portal.hasNetherPortalVisual()) {
            return 0;
        }

        int changed = 0;
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
        int minX = Math.min(portal.min.x, portal.max.x);
        int minY = Math.min(portal.min.y, portal.max.y);
        int minZ = Math.min(portal.min.z, portal.max.z);
        int maxX = Math.max(portal.min.x, portal.max.x);
        int maxY = Math.max(portal.min.y, portal.max.y);
        int maxZ = Math.max(portal.min.z, portal.max.z);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Only Nether portal blocks become air; any other block inside the box is left
                    // as it is.
                    if (level.getBlockState(pos).is(Blocks.NETHER_PORTAL)) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), flags);
                        changed++;
                    }
                }
            }
        }
        return changed;
    }

    public void tick(MinecraftServer server, PortalManager portals) {
        // Pre-increment: the 20th call runs the repair, then the counter restarts.
        if (++repairTicker < REPAIR_INTERVAL_TICKS) {
            return;
        }
        repairTicker = 0;
        repairAll(server, portals, false);
    }

    public int repairAll(MinecraftServer server, PortalManager portals, boolean log) {
        int changed = 0;
        for (String name : portals.names()) {
            PortalDefinition portal = portals.get(name);
            if (portal == null || !portal.hasNetherPortalVisual()) {
                continue;
            }
            // Portals whose source dimension matches none of the server's levels are skipped.
            ServerLevel level = findLevel(server, portal.sourceDimension);
            if (level == null) {
                continue;
            }
            int repaired = apply(level, portal);
            changed += repaired;
            // Logging is opt-in so the periodic pass from tick stays quiet.
            if (log && repaired > 0) {
                LobbySystemsMod.LOGGER.info("Re-applied {} portal visual block(s) for '{}'.", repaired, name);
            }
        }
        return changed;
    }

    /**
     * Works like repairAll but only for portals whose source dimension is this level.
     */
    public int applyToLevel(ServerLevel level, PortalManager portals) {
        int changed = 0;
        String dimension = level.dimension().identifier().toString();
        for (String name : portals.names()) {
            PortalDefinition portal = portals.get(name);
            if (portal == null || !portal.hasNetherPortalVisual() || !dimension.equals(portal.sourceDimension)) {
                continue;
            }
            changed += apply(level, portal);
        }
        return changed;
    }

    private static void ensureReplaceable(ServerLevel level, PortalDefinition portal) {
        int blocked = 0;
        int minX = Math.min(portal.min.x, portal.max.x);
        int minY = Math.min(portal.min.y, portal.max.y);
        int minZ = Math.min(portal.min.z, portal.max.z);
        int maxX = Math.max(portal.min.x, portal.max.x);
        int maxY = Math.max(portal.min.y, portal.max.y);
        int maxZ = Math.max(portal.min.z, portal.max.z);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockState state = level.getBlockState(new BlockPos(x, y, z));
                    // Air, fire and existing portal blocks are allowed inside the box; anything
                    // else counts as blocked.
                    if (state.isAir()
                            || state.is(Blocks.FIRE)
                            || state.is(Blocks.SOUL_FIRE)
                            || state.is(Blocks.NETHER_PORTAL)) {
                        continue;
                    }
                    blocked++;
                }
            }
        }

        // All cells are counted before throwing, so the message carries the full number of blocked
        // cells.
        if (blocked > 0) {
            throw new IllegalArgumentException(
                    "Selection menyentuh " + blocked + " blok non-kosong. "
                            + "Select hanya area DALAM portal; frame/dekorasi jangan ikut terseleksi."
            );
        }
    }

    private static Direction.Axis parseAxis(String axis) {
        // Case-insensitive; anything other than z, including null, maps to X.
        return "z".equalsIgnoreCase(axis) ? Direction.Axis.Z : Direction.Axis.X;
    }

    private static ServerLevel findLevel(MinecraftServer server, String dimensionId) {
        // Linear scan over all levels comparing identifier strings; returns null when none
        // matches.
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(dimensionId)) {
                return level;
            }
        }
        return null;
    }

}
