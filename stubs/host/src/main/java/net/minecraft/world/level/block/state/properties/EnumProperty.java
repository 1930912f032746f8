package net.minecraft.world.level.block.state.properties;

/**
 * Stand-in for the game's enum block state property.
 */
public final class EnumProperty<T extends Enum<T>> {
    private final String name;
    private final Class<T> type;

    public EnumProperty(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /**
     * The value named in lower case, as in {@code [axis=z]}.
     */
    public T getValue(String text) {
        return Enum.valueOf(type, text.toUpperCase());
    }
}
