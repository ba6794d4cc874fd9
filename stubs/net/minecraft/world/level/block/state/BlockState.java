// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One state of a block: the block plus a value for each of its properties. There is exactly one
 * instance per combination, so states compare by identity.
 */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    /** The block. */
    public Block m_60734_() {
        return this.owner;
    }

    /** A per-position seed for picking model variants. */
    public long m_60726_(BlockPos pos) {
        long seed = (long) (pos.m_123341_() * 3129871) ^ (long) pos.m_123343_() * 116129781L ^ (long) pos.m_123342_();
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }

    /** Whether this is a state of the given block. */
    public boolean m_60713_(Block block) {
        return this.owner == block;
    }

    /** Whether the block is in the given block tag. */
    public boolean m_204336_(TagKey<Block> tag) {
        return BuiltInRegistries.f_256975_.m_263177_(this.owner).m_203656_(tag);
    }

    public boolean m_60795_() {
        return this.props().isAir;
    }

    /** The value of a property; fails when the block has no such property. */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = this.values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property.m_61708_() + " as it does not exist in " + this.owner);
        }
        return property.m_61709_().cast(value);
    }

    /** The state with one property changed; fails when the block has no such property. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!this.values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property.m_61708_() + " as it does not exist in " + this.owner);
        }
        if (this.values.get(property).equals(value)) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(this.values);
        changed.put(property, value);
        BlockState state = this.owner.m_49965_().stateFor(changed);
        if (state == null) {
            throw new IllegalArgumentException("Cannot set property " + property.m_61708_() + " to " + value + " on " + this.owner);
        }
        return state;
    }

    public boolean m_61138_(Property<?> property) {
        return this.values.containsKey(property);
    }

    /** The collision shape at a position. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        // The context is null here, while Minecraft passes an empty collision context, so a shape
        // that reads the context throws only in this stub.
        return this.owner.m_5939_(this, level, pos, null);
    }

    /** Whether the collision shape is a whole cube. */
    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        // This is an identity test here; Minecraft compares shape contents, so a separately built
        // full cube counts there but not here.
        return this.m_60812_(level, pos) == BlockBehaviour.FULL_BLOCK;
    }

    /** Whether the block is a solid, opaque cube (conducts redstone). */
    public boolean m_60796_(BlockGetter level, BlockPos pos) {
        return this.props().canOcclude && this.m_60838_(level, pos);
    }

    /** Whether the given face can carry things placed on it; here: a solid whole cube. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction direction) {
        return this.m_60838_(level, pos);
    }

    public FluidState m_60819_() {
        return this.owner.m_5888_(this);
    }

    public boolean m_155947_() {
        return this.owner instanceof EntityBlock;
    }

    /** Whether placing a block here replaces this one. */
    public boolean m_247087_() {
        return this.props().replaceable;
    }

    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return this.owner.m_7898_(this, level, pos);
    }

    /** Time to break the block; -1 for unbreakable blocks. */
    public float m_60800_(BlockGetter level, BlockPos pos) {
        return this.props().destroyTime;
    }

    public SoundType m_60827_() {
        return this.props().soundType;
    }

    public RenderShape m_60799_() {
        // Minecraft asks the block instead, so chests and fluids, for instance, get other render
        // shapes there.
        return this.m_60795_() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public String toString() {
        if (this.values.isEmpty()) {
            return this.owner.toString();
        }
        return this.owner + this.values.entrySet().stream()
                .map(entry -> entry.getKey().m_61708_() + "=" + valueName(entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    private BlockBehaviour.Properties props() {
        return ((BlockBehaviour) this.owner).properties;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }
}
