package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for the game's item stack: an item and a count. Its codec writes
 * {@code {"id": "minecraft:bread", "count": 5}} and refuses an unknown id or a count outside
 * 1 to 99.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    public static final MapCodec<ItemStack> MAP_CODEC = MapCodec.of(new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) {
                return DataResult.error(() -> "Empty stack cannot be encoded");
            }
            // This stack has no data components, so only id and count are written and read, while
            // the game's codec also carries an optional components field.
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("id"), ops.createString(BuiltInRegistries.ITEM.getKey(stack.item).toString()));
            map.put(ops.createString("count"), ops.createInt(stack.count));
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.get(input, "id").flatMap(ops::getStringValue).flatMap(id -> {
                Item item = parseItem(id);
                if (item == null || item == Items.AIR) {
                    return DataResult.error(() -> "Unknown item id: " + id);
                }
                int count = ops.get(input, "count").flatMap(ops::getNumberValue).map(Number::intValue).result().orElse(1);
                if (count < 1 || count > 99) {
                    return DataResult.error(() -> "Value must be within range [1;99]: " + count);
                }
                return DataResult.success(new ItemStack(item, count));
            });
        }
    });

    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /**
     * The registered item of an id, or null.
     */
    private static Item parseItem(String id) {
        try {
            return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Always the item's default here; in the game a stack's own max stack size component can
     * change it.
     */
    public int getMaxStackSize() {
        return item.getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    @Override
    public String toString() {
        return getCount() + " " + item;
    }
}
