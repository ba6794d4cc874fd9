/*
 * Keeps, per dimension, a map from block position to the direction of each open slippage slit, and
 * rebuilds it from a collection of faces. rebuild keeps only PORTAL_OPEN faces and fills a fresh
 * map. It then swaps that map into OPEN_SLITS and tells the level renderer about positions whose
 * direction changed in the client's current dimension. directionAt and hasAnySlits read the shared
 * map, and ClientSlippageState drives rebuild and clear.
 */
package dev.dorrario.dreamshift.client.slippage;

import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageState;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ClientSlippageCutout {
   /**
    * Outer key is the dimension, inner map goes from stored position to slit direction; both are
    * concurrent maps so the read methods can run alongside rebuild.
    */
   private static final Map<ResourceKey<Level>, ConcurrentHashMap<BlockPos, Direction>> OPEN_SLITS = new ConcurrentHashMap<>();

   private ClientSlippageCutout() {
   }

   public static void clear() {
      rebuild(Set.of());
   }

   public static void rebuild(Collection<SlippageFace> faces) {
      Map<ResourceKey<Level>, Map<BlockPos, Direction>> next = new HashMap<>();

      for (SlippageFace f : faces) {
         if (f.state() == SlippageState.PORTAL_OPEN) {
            Direction d = f.face();
            // Only horizontal faces open a slit; it covers the face block and the block below it.
            if (!d.m_122434_().m_122478_()) {
               BlockPos base = f.pos().m_7949_();
               BlockPos below = base.m_7495_().m_7949_();
               // If two faces give the same position, the one iterated later overwrites the
               // earlier direction.
               next.computeIfAbsent(f.dimension(), k -> new HashMap<>()).put(base, d);
               next.get(f.dimension()).put(below, d);
            }
         }
      }

      Minecraft minecraft = Minecraft.m_91087_();
      Level clientLevel = minecraft.f_91073_;
      // With no client level, curDim stays null, so OPEN_SLITS is still replaced but nothing is
      // re-meshed.
      ResourceKey<Level> curDim = clientLevel == null ? null : clientLevel.m_46472_();
      ConcurrentHashMap<BlockPos, Direction> previous = curDim == null ? null : OPEN_SLITS.get(curDim);
      // The current dimension's old slice is copied before OPEN_SLITS is cleared below, so the
      // diff compares against the state before this rebuild.
      Map<BlockPos, Direction> oldSlice = previous == null ? Map.of() : new HashMap<>(previous);
      Map<BlockPos, Direction> newSlice = curDim == null ? Map.of() : next.getOrDefault(curDim, Map.of());
      Set<BlockPos> dirtyKeys = new HashSet<>(oldSlice.keySet());
      dirtyKeys.addAll(newSlice.keySet());

      OPEN_SLITS.clear();

      for (Map.Entry<ResourceKey<Level>, Map<BlockPos, Direction>> e : next.entrySet()) {
         ConcurrentHashMap<BlockPos, Direction> inner = new ConcurrentHashMap<>(e.getValue());
         OPEN_SLITS.put(e.getKey(), inner);
      }

      OPEN_SLITS.entrySet().removeIf(entry -> entry.getValue().isEmpty());

      if (curDim != null) {
         LevelRenderer renderer = minecraft.f_91060_;

         // Re-mesh only the positions whose slit changed in the current dimension.
         for (BlockPos p : dirtyKeys) {
            // A position counts as changed when it was added, removed or switched direction: old
            // NORTH with new null marks it, while NORTH on both sides does not.
            if (!Objects.equals(oldSlice.get(p), newSlice.get(p))) {
               markSectionNeighborsDirty(renderer, p);
            }
         }
      }
   }

   /**
    * True when any dimension holds a slit, not only the current one.
    */
   public static boolean hasAnySlits() {
      return !OPEN_SLITS.isEmpty();
   }

   /**
    * Returns null when there is no client level or no slit at pos in that level's dimension; pos
    * goes through m_7949_ just as the stored keys did.
    */
   public static Direction directionAt(BlockPos pos) {
      Minecraft minecraft = Minecraft.m_91087_();
      if (minecraft.f_91073_ == null) {
         return null;
      }
      ConcurrentHashMap<BlockPos, Direction> slice = OPEN_SLITS.get(minecraft.f_91073_.m_46472_());
      return slice == null ? null : slice.get(pos.m_7949_());
   }

   /**
    * Called once per changed position, so a section holding several changed positions is passed to
    * the renderer more than once.
    */
   static void markSectionNeighborsDirty(LevelRenderer renderer, BlockPos pos) {
      int sx = SectionPos.m_123171_(pos.m_123341_());
      int sy = SectionPos.m_123171_(pos.m_123342_());
      int sz = SectionPos.m_123171_(pos.m_123343_());
      renderer.m_109490_(sx, sy, sz);
   }
}
