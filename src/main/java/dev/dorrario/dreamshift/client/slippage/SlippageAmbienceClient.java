/*
 * Runs each tick to play one ambient sound at the nearest open slippage face within the configured
 * radius. tick scans ClientSlippageState faces in the player's dimension and picks the closest
 * face center by squared distance. If the same face is still nearest, tick moves and re-levels the
 * running sound; otherwise it stops that sound and starts a new one. currentSound and
 * currentFaceId are shared static state that stopCurrent always resets together.
 */
package dev.dorrario.dreamshift.client.slippage;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageState;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class SlippageAmbienceClient {
   private static SlippageAmbienceClient.SlippageAmbienceSound currentSound;
   private static UUID currentFaceId;

   private SlippageAmbienceClient() {
   }

   public static void tick(Minecraft minecraft) {
      // No player or level means nothing to hear, so any running sound is stopped.
      if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
         stopCurrent(minecraft);
      } else {
         DreamshiftConfig config = DreamshiftConfig.get();
         if (!config.enableSlippageFaces) {
            stopCurrent(minecraft);
         } else {
            double radius = config.slippageAmbienceRadius;
            double radiusSqr = radius * radius;
            Vec3 playerPos = minecraft.f_91074_.m_20182_();
            SlippageFace nearest = null;
            // Starting at radius squared means faces beyond the radius never qualify; because of
            // the <= test, a tie goes to the face iterated later.
            double nearestDistanceSqr = radiusSqr;

            for (SlippageFace face : ClientSlippageState.faces()) {
               if (face.state() == SlippageState.PORTAL_OPEN && face.dimension().equals(minecraft.f_91073_.m_46472_())) {
                  // Distance is measured to the block's center, hence the 0.5 offsets.
                  Vec3 center = new Vec3(face.pos().m_123341_() + 0.5, face.pos().m_123342_() + 0.5, face.pos().m_123343_() + 0.5);
                  double distanceSqr = center.m_82557_(playerPos);
                  if (distanceSqr <= nearestDistanceSqr) {
                     nearest = face;
                     nearestDistanceSqr = distanceSqr;
                  }
               }
            }

            if (nearest == null) {
               stopCurrent(minecraft);
            } else {
               // Example: radius 16, distance 4, configured volume 1.0 gives 1 - 4/16 = 0.75.
               double distance = Math.sqrt(nearestDistanceSqr);
               // Volume fades linearly to zero at the edge of the ambience radius.
               float volume = (float)(config.slippageAmbienceVolume * Math.max(0.0, 1.0 - distance / radius));
               double x = nearest.pos().m_123341_() + 0.5;
               double y = nearest.pos().m_123342_() + 0.5;
               double z = nearest.pos().m_123343_() + 0.5;
               // Keeping the instance for the same face avoids restarting the sound each tick.
               if (currentSound != null && nearest.id().equals(currentFaceId)) {
                  currentSound.update(x, y, z, volume);
               } else {
                  // The old sound is stopped before the fields are replaced, so at most one
                  // instance is left playing.
                  stopCurrent(minecraft);
                  currentFaceId = nearest.id();
                  currentSound = new SlippageAmbienceClient.SlippageAmbienceSound(x, y, z, volume);
                  minecraft.m_91106_().m_120367_(currentSound);
               }
            }
         }
      }
   }

   /**
    * Does nothing when no sound is playing; otherwise clears both fields so the next nearest face
    * starts fresh.
    */
   private static void stopCurrent(Minecraft minecraft) {
      if (currentSound != null) {
         minecraft.m_91106_().m_120399_(currentSound);
         currentSound = null;
         currentFaceId = null;
      }
   }

   /**
    * Its own per-tick method is empty, so position and volume change only when the outer tick
    * calls update.
    */
   private static final class SlippageAmbienceSound extends AbstractTickableSoundInstance {
      private SlippageAmbienceSound(double x, double y, double z, float volume) {
         super((SoundEvent)ModSoundEvents.SLIPPAGE_AMBIENCE.get(), SoundSource.AMBIENT, SoundInstance.m_235150_());
         this.f_119575_ = x;
         this.f_119576_ = y;
         this.f_119577_ = z;
         this.f_119573_ = volume;
         this.f_119582_ = false;
         this.f_119578_ = true;
         // Linear attenuation applies on top of the volume already faded by distance in tick.
         this.f_119580_ = SoundInstance.Attenuation.LINEAR;
      }

      private void update(double x, double y, double z, float volume) {
         this.f_119575_ = x;
         this.f_119576_ = y;
         this.f_119577_ = z;
         this.f_119573_ = volume;
      }

      public void m_7788_() {
      }
   }
}
