// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The behaviour shared by every block; blocks override the methods below. */
public abstract class BlockBehaviour {
    /** The shape of a whole cube; the default shape of a block. */
    protected static final VoxelShape FULL_BLOCK = Shapes.m_83048_(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
    /** A shape with no volume. */
    protected static final VoxelShape NO_SHAPE = Shapes.m_83048_(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

    final BlockBehaviour.Properties properties;

    protected BlockBehaviour(BlockBehaviour.Properties properties) {
        this.properties = properties;
    }

    /** The outline shape; a full cube unless overridden. */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return FULL_BLOCK;
    }

    /** The collision shape: the outline shape, or nothing for blocks without collision. */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return this.properties.hasCollision ? this.m_5940_(state, level, pos, context) : NO_SHAPE;
    }

    /** Whether the face toward a neighbour is hidden; rendering only. */
    public boolean m_6104_(BlockState state, BlockState adjacentState, Direction direction) {
        return false;
    }

    /** A right-click on the placed block; nothing happens by default. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Whether the block can stay at a position; always true here. */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** The fluid held by a state; none by default. */
    public FluidState m_5888_(BlockState state) {
        return FluidState.EMPTY;
    }

    /** The settings a block is made from: map colour, strength, sound, collision, light. */
    public static class Properties {
        MapColor mapColor = MapColor.f_283825_;
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.f_56742_;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean requiresCorrectToolForDrops;
        ToIntFunction<BlockState> lightEmission = state -> 0;

        private Properties() {
        }

        /** New default settings. */
        public static BlockBehaviour.Properties m_284310_() {
            return new BlockBehaviour.Properties();
        }

        /** A copy of another block's settings. */
        public static BlockBehaviour.Properties m_60926_(BlockBehaviour block) {
            BlockBehaviour.Properties source = block.properties;
            BlockBehaviour.Properties copy = new BlockBehaviour.Properties();
            copy.mapColor = source.mapColor;
            copy.destroyTime = source.destroyTime;
            copy.explosionResistance = source.explosionResistance;
            copy.soundType = source.soundType;
            copy.hasCollision = source.hasCollision;
            copy.canOcclude = source.canOcclude;
            copy.isAir = source.isAir;
            copy.replaceable = source.replaceable;
            copy.requiresCorrectToolForDrops = source.requiresCorrectToolForDrops;
            copy.lightEmission = source.lightEmission;
            return copy;
        }

        public BlockBehaviour.Properties m_284180_(MapColor color) {
            this.mapColor = color;
            return this;
        }

        /** Sets both destroy time and explosion resistance. */
        public BlockBehaviour.Properties m_60978_(float strength) {
            return this.m_60913_(strength, strength);
        }

        public BlockBehaviour.Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public BlockBehaviour.Properties m_60918_(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        /** The block does not hide its neighbours (glass-like). */
        public BlockBehaviour.Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        /** The block has no collision (plants, fluids, air); implies no occlusion. */
        public BlockBehaviour.Properties m_60910_() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        /** The block is air. */
        public BlockBehaviour.Properties m_60996_() {
            this.isAir = true;
            return this;
        }

        /** Placing a block here replaces this one (air, fluids, grass). */
        public BlockBehaviour.Properties m_280170_() {
            this.replaceable = true;
            return this;
        }

        public BlockBehaviour.Properties m_60999_() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        /** The light level given off by each state, 0 to 15. */
        public BlockBehaviour.Properties m_60953_(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }
    }
}
