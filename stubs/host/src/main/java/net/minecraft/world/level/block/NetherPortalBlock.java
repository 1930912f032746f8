package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Stand-in for the game's nether portal block: it holds only inside an obsidian frame.
 */
public class NetherPortalBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = new EnumProperty<>("axis", Direction.Axis.class);

    public NetherPortalBlock() {
        super(Map.of(AXIS, Direction.Axis.X));
    }

    /**
     * Breaks to air when the neighbour along the portal's axis, or above or below, is neither
     * portal nor obsidian.
     */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
                                     BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        boolean frameSide = direction.getAxis() == state.getValue(AXIS) || direction.getAxis() == Direction.Axis.Y;
        if (frameSide && !neighborState.is(this) && !neighborState.is(Blocks.OBSIDIAN)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }
}
