// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A bookshelf with six book slots; each slot's "occupied" flag is a state property. */
public class ChiseledBookShelfBlock extends HorizontalDirectionalBlock {
    public static final List<BooleanProperty> f_260698_ = List.of(
            BooleanProperty.m_61465_("slot_0_occupied"),
            BooleanProperty.m_61465_("slot_1_occupied"),
            BooleanProperty.m_61465_("slot_2_occupied"),
            BooleanProperty.m_61465_("slot_3_occupied"),
            BooleanProperty.m_61465_("slot_4_occupied"),
            BooleanProperty.m_61465_("slot_5_occupied"));

    /**
     * Unlike vanilla, whose chiseled bookshelf extends BaseEntityBlock and keeps its books in a
     * block entity, this stub has no block entity and holds only the slot flags.
     */
    public ChiseledBookShelfBlock(BlockBehaviour.Properties properties) {
        super(properties);
        BlockState state = this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH);
        for (BooleanProperty slot : f_260698_) {
            state = state.m_61124_(slot, false);
        }
        this.m_49959_(state);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
        for (BooleanProperty slot : f_260698_) {
            builder.m_61104_(slot);
        }
    }
}
