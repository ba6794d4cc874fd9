/*
 * Declares the mod's blocks and their block items through two deferred registers under the
 * dreamshift namespace, one for blocks and one for items. Each field holds a supplier whose
 * factory runs only once init submits the registers. The item factories call get() on their block
 * supplier, which is why the block register is submitted first. Three of the four blocks get an
 * item here; glowing obsidian does not.
 */
package dev.dorrario.dreamshift.registry;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.block.CutoutBlock;
import dev.dorrario.dreamshift.block.NetherReactorCoreBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.MapColor;

public final class ModBlocks {
    /**
     * A single id shared by the door block and its item, so both register under the same name.
     */
    private static final ResourceLocation PALE_OAK_DOOR_ID = Dreamshift.id("pale_oak_door");
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create("dreamshift", Registries.f_256747_);
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create("dreamshift", Registries.f_256913_);

    public static final RegistrySupplier<Block> CUTOUT = BLOCKS.register(
            "cutout",
            () -> new CutoutBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_)
                    .m_60978_(0.5F)
                    .m_60918_(SoundType.f_56736_)
                    .m_60955_()));

    public static final RegistrySupplier<Item> CUTOUT_ITEM = ITEMS.register(
            "cutout",
            () -> new BlockItem(CUTOUT.get(), new Item.Properties()));

    public static final RegistrySupplier<DoorBlock> PALE_OAK_DOOR = BLOCKS.register(
            PALE_OAK_DOOR_ID,
            () -> new DoorBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50154_),
                    BlockSetType.f_271198_));

    /**
     * DoubleHighBlockItem is the item type for a two-block-tall block such as this door. It reads
     * the block from the supplier above, so that supplier must already be resolved.
     */
    public static final RegistrySupplier<Item> PALE_OAK_DOOR_ITEM = ITEMS.register(
            PALE_OAK_DOOR_ID,
            () -> new DoubleHighBlockItem(PALE_OAK_DOOR.get(), new Item.Properties()));

    /**
     * Light depends on block state: PHASE equal to 1 gives level 14 and any other phase gives 0,
     * so the core emits light only in that phase.
     */
    public static final RegistrySupplier<NetherReactorCoreBlock> NETHER_REACTOR_CORE = BLOCKS.register(
            "nether_reactor_core",
            () -> new NetherReactorCoreBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60999_()
                    .m_60913_(3.0F, 6.0F)
                    .m_60918_(SoundType.f_56743_)
                    .m_60953_(state -> state.m_61143_(NetherReactorCoreBlock.PHASE) == 1 ? 14 : 0)));

    /**
     * Copies the properties of an existing vanilla block, then overrides the light level to a
     * constant 14 for every state.
     */
    public static final RegistrySupplier<Block> GLOWING_OBSIDIAN = BLOCKS.register(
            "glowing_obsidian",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50080_)
                    .m_60953_(state -> 14)));

    public static final RegistrySupplier<Item> NETHER_REACTOR_CORE_ITEM = ITEMS.register(
            "nether_reactor_core",
            () -> new BlockItem(NETHER_REACTOR_CORE.get(), new Item.Properties()));

    private ModBlocks() {
    }

    /**
     * BLOCKS is submitted before ITEMS because each item factory reads its block through get().
     */
    public static void init() {
        BLOCKS.register();
        ITEMS.register();
    }
}
