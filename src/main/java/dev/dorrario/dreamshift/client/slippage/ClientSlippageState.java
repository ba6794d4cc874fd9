/*
 * Holds the client's copy of slippage faces, keyed by face id. Every mutation passes the full face
 * set to both SlippageNoClip and ClientSlippageCutout so they match FACES. onDimensionChange wipes
 * everything only on a real switch between two known dimensions, and clear also forgets the
 * dimension.
 */
package dev.dorrario.dreamshift.client.slippage;

import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageNoClip;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ClientSlippageState {
   private static final Map<UUID, SlippageFace> FACES = new ConcurrentHashMap<>();
   private static volatile ResourceKey<Level> currentDimension;

   private ClientSlippageState() {
   }

   public static void clear() {
      FACES.clear();
      currentDimension = null;
      SlippageNoClip.clearClient();
      ClientSlippageCutout.clear();
   }

   public static void onDimensionChange(ResourceKey<Level> dimension) {
      // Example: null to overworld keeps the faces; overworld to nether clears them.
      if (currentDimension != null && !currentDimension.equals(dimension)) {
         FACES.clear();
         SlippageNoClip.clearClient();
         ClientSlippageCutout.clear();
      }

      currentDimension = dimension;
   }

   public static void replaceAll(ResourceKey<Level> dimension, Collection<SlippageFace> faces) {
      currentDimension = dimension;
      FACES.clear();

      for (SlippageFace face : faces) {
         // Faces from other dimensions in the incoming collection are dropped.
         if (face.dimension().equals(dimension)) {
            FACES.put(face.id(), face);
         }
      }

      rebuildNoClipAndCutout();
   }

   public static void addOrUpdate(SlippageFace face) {
      FACES.put(face.id(), face);
      // Adopts the face's dimension without clearing the faces already stored.
      currentDimension = face.dimension();
      rebuildNoClipAndCutout();
   }

   public static void remove(UUID id) {
      FACES.remove(id);
      rebuildNoClipAndCutout();
   }

   private static void rebuildNoClipAndCutout() {
      // Passes the live values view of FACES to both rebuilds.
      Collection<SlippageFace> all = FACES.values();
      SlippageNoClip.rebuildFromClientFaces(all);
      ClientSlippageCutout.rebuild(all);
   }

   public static Collection<SlippageFace> faces() {
      return FACES.values();
   }

   public static boolean isEmpty() {
      return FACES.isEmpty();
   }

   public static ResourceKey<Level> currentDimension() {
      return currentDimension;
   }
}
