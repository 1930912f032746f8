/*
 * The commands here take a narrower syntax than the game's: one bare player name where the game
 * takes selectors that can match several targets, and plain integer coordinates where it also
 * takes ~ and ^.
 */
package net.minecraft.server.commands;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for the vanilla commands the project uses: op, give, setblock, execute if block,
 * dialog show|clear and stop.
 */
public final class VanillaCommands {
    private VanillaCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The game's op takes game profile selectors and can make several players operators in one
        // call.
        dispatcher.register(Commands.literal("op").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.argument("targets", StringArgumentType.word()).executes(ctx -> {
                    String name = StringArgumentType.getString(ctx, "targets");
                    if (!ctx.getSource().getServer().getPlayerList().op(name)) {
                        throw new CommandSyntaxException("Nothing changed. The player already is an operator");
                    }
                    ctx.getSource().sendSuccess(() -> Component.literal("Made " + name + " a server operator"), true);
                    return 1;
                })));
        dispatcher.register(Commands.literal("give").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.player())
                        .then(Commands.argument("item", IdentifierArgument.id())
                                .executes(ctx -> give(ctx, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(ctx -> give(ctx, IntegerArgumentType.getInteger(ctx, "count")))))));
        // This setblock has no placement mode such as keep or replace, unlike the game's.
        dispatcher.register(Commands.literal("setblock").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("x", IntegerArgumentType.integer(Integer.MIN_VALUE))
                        .then(Commands.argument("y", IntegerArgumentType.integer(Integer.MIN_VALUE))
                                .then(Commands.argument("z", IntegerArgumentType.integer(Integer.MIN_VALUE))
                                        .then(Commands.argument("block", StringArgumentType.greedyString())
                                                .executes(VanillaCommands::setBlock))))));
        // Only execute if block, as the whole command, is accepted here; the game's execute chains
        // subcommands and can run another command after the test.
        dispatcher.register(Commands.literal("execute").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("if").then(Commands.literal("block")
                        .then(Commands.argument("x", IntegerArgumentType.integer(Integer.MIN_VALUE))
                                .then(Commands.argument("y", IntegerArgumentType.integer(Integer.MIN_VALUE))
                                        .then(Commands.argument("z", IntegerArgumentType.integer(Integer.MIN_VALUE))
                                                .then(Commands.argument("block", StringArgumentType.greedyString())
                                                        .executes(VanillaCommands::testBlock))))))));
        dispatcher.register(Commands.literal("dialog").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("show")
                        .then(Commands.argument("targets", EntityArgument.player())
                                .then(Commands.argument("dialog", StringArgumentType.greedyString())
                                        .executes(VanillaCommands::showDialog))))
                .then(Commands.literal("clear")
                        .then(Commands.argument("targets", EntityArgument.player()).executes(ctx -> {
                            // This sends a chat line; the game closes the client's open dialog
                            // screen instead.
                            EntityArgument.getPlayer(ctx, "targets").sendSystemMessage(Component.literal("[dialog closed]"));
                            return 1;
                        }))));
        dispatcher.register(Commands.literal("stop").requires(Commands.hasPermission(Commands.LEVEL_OWNERS)).executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            ctx.getSource().getServer().halt();
            return 1;
        }));
    }

    /**
     * Full stacks go into the inventory; what does not fit is dropped.
     */
    private static int give(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "targets");
        Identifier id = IdentifierArgument.getId(ctx, "item");
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item == null) {
            throw new CommandSyntaxException("Unknown item '" + id + "'");
        }
        // There is no upper limit on count here; the game refuses more than 100 times the item's
        // max stack size.
        for (int left = count; left > 0; ) {
            ItemStack stack = new ItemStack(item, Math.min(left, item.getDefaultMaxStackSize()));
            left -= stack.getCount();
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
        // The message names the item by its id, where the game's message shows the stack's display
        // name.
        ctx.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + id + "] to " + player.getGameProfile().name()), true);
        return count;
    }

    /**
     * Places a block such as {@code minecraft:stone} or {@code minecraft:nether_portal[axis=z]},
     * updating its neighbours.
     */
    private static int setBlock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        BlockPos pos = position(ctx);
        BlockState state = parseState(StringArgumentType.getString(ctx, "block").trim());
        // This always reports success; the game's setblock fails when the block there already has
        // that state.
        ctx.getSource().getLevel().setBlock(pos, state, Block.UPDATE_ALL);
        ctx.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos), true);
        return 1;
    }

    /**
     * Whether the block there is the one named; properties are compared only when given.
     */
    private static int testBlock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String text = StringArgumentType.getString(ctx, "block").trim();
        BlockState expected = parseState(text);
        BlockState actual = ctx.getSource().getLevel().getBlockState(position(ctx));
        boolean passed = text.contains("[") ? actual.equals(expected) : actual.is(expected.getBlock());
        if (!passed) {
            throw new CommandSyntaxException("Test failed");
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Test passed"), false);
        return 1;
    }

    private static BlockPos position(CommandContext<CommandSourceStack> ctx) {
        return new BlockPos(IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "y"), IntegerArgumentType.getInteger(ctx, "z"));
    }

    private static BlockState parseState(String text) throws CommandSyntaxException {
        int bracket = text.indexOf('[');
        String blockId = bracket < 0 ? text : text.substring(0, bracket);
        Block block;
        BlockState state;
        try {
            block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(blockId));
            if (block == null) {
                throw new IllegalArgumentException(blockId);
            }
            state = block.defaultBlockState();
            if (bracket >= 0) {
                // Only a nether portal's axis is accepted here; the game accepts any property the
                // block defines.
                for (String property : text.substring(bracket + 1, text.length() - 1).split(",")) {
                    String[] pair = property.split("=");
                    if (!pair[0].trim().equals("axis") || !(block instanceof NetherPortalBlock)) {
                        throw new IllegalArgumentException(property);
                    }
                    state = state.setValue(NetherPortalBlock.AXIS, NetherPortalBlock.AXIS.getValue(pair[1].trim()));
                }
            }
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException("Unknown block type '" + text + "'");
        }
        return state;
    }

    /**
     * The dialog is inline JSON or the id of a dialog in a loaded mod's
     * {@code data/<namespace>/dialog/<path>.json}; the player is shown its title, body, inputs
     * and buttons.
     */
    private static int showDialog(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "targets");
        String argument = StringArgumentType.getString(ctx, "dialog").trim();
        JsonObject dialog;
        if (argument.startsWith("{")) {
            try {
                dialog = JsonParser.parseString(argument).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new CommandSyntaxException("Invalid dialog: " + e.getMessage());
            }
        } else {
            dialog = findDialog(argument);
        }
        // The dialog is printed as chat lines; the game opens it as a screen on the client.
        player.sendSystemMessage(Component.literal("[dialog] " + text(dialog.get("title"))));
        if (dialog.has("body")) {
            for (JsonElement body : dialog.getAsJsonArray("body")) {
                player.sendSystemMessage(Component.literal("  " + text(body.getAsJsonObject().get("contents"))));
            }
        }
        if (dialog.has("inputs")) {
            for (JsonElement input : dialog.getAsJsonArray("inputs")) {
                JsonObject object = input.getAsJsonObject();
                player.sendSystemMessage(Component.literal("  input " + object.get("key").getAsString() + " ("
                        + object.get("type").getAsString() + "): " + text(object.get("label"))));
            }
        }
        if (dialog.has("action")) {
            showButton(player, dialog.getAsJsonObject("action"));
        }
        if (dialog.has("actions")) {
            dialog.getAsJsonArray("actions").forEach(button -> showButton(player, button.getAsJsonObject()));
        }
        return 1;
    }

    private static JsonObject findDialog(String idText) throws CommandSyntaxException {
        Identifier id;
        try {
            id = Identifier.parse(idText);
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException("Invalid ID: " + idText);
        }
        String resource = "data/" + id.getNamespace() + "/dialog/" + id.getPath() + ".json";
        // The file is read from the class path; the game looks dialogs up in its registry, which
        // is loaded from data packs.
        try (InputStream in = VanillaCommands.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new CommandSyntaxException("Can't find element '" + id + "' of type 'minecraft:dialog'");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            throw new CommandSyntaxException("Invalid dialog '" + id + "': " + e.getMessage());
        }
    }

    private static void showButton(ServerPlayer player, JsonObject button) {
        JsonObject action = button.getAsJsonObject("action");
        String run = action == null ? "close" : action.has("template") ? action.get("template").getAsString()
                : action.has("command") ? action.get("command").getAsString() : action.get("type").getAsString();
        player.sendSystemMessage(Component.literal("  button " + text(button.get("label")) + ": " + run));
    }

    private static String text(JsonElement component) {
        if (component == null || component.isJsonNull()) {
            return "";
        }
        if (component.isJsonPrimitive()) {
            return component.getAsString();
        }
        JsonObject object = component.getAsJsonObject();
        return object.has("text") ? object.get("text").getAsString() : object.has("translate") ? object.get("translate").getAsString() : "";
    }
}
