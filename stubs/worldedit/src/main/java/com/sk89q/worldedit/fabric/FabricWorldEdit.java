package com.sk89q.worldedit.fabric;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.session.LocalSession;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for WorldEdit's Fabric mod: the selection commands //pos1 and //pos2, which set a
 * corner at the block the player stands in.
 */
public final class FabricWorldEdit implements ModInitializer {
    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> {
            // Unlike WorldEdit's //pos1 and //pos2, which also accept optional coordinates, these
            // take no argument and always use the player's own block.
            dispatcher.register(Commands.literal("/pos1").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ctx -> select(ctx, true)));
            dispatcher.register(Commands.literal("/pos2").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ctx -> select(ctx, false)));
        });
    }

    private static int select(CommandContext<CommandSourceStack> ctx, boolean primary) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        FabricPlayer actor = FabricAdapter.adaptPlayer(player);
        LocalSession session = WorldEdit.getInstance().getSessionManager().get(actor);
        BlockPos pos = player.blockPosition();
        BlockVector3 corner = new BlockVector3(pos.getX(), pos.getY(), pos.getZ());
        if (primary) {
            session.selectPrimary(actor.getWorld(), corner);
        } else {
            session.selectSecondary(actor.getWorld(), corner);
        }
        player.sendSystemMessage(Component.literal((primary ? "First" : "Second") + " position set to (" + pos + ")."));
        return 1;
    }
}
