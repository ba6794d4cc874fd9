/*
 * Picks and runs the short scripted behaviours of a still-life entity. choose turns an intent, a
 * seed and a sequence number into one Kind through a mixed roll, and wraps it in a
 * ReconstructedRoutine with a seed derived from both. load rebuilds such a routine from its type
 * string and a tag. Each routine is driven by repeated tick calls: tick runs begin once, advances
 * age, honours hesitation pauses, then dispatches on the kind to a handler that returns RUNNING,
 * COMPLETE or FAILED. Handlers share the mutable age, step, direction and target fields, so
 * resetting age or advancing step in one stage changes the timing of the next.
 */
package dev.dorrario.dreamshift.complex.stilllife.routine;

import dev.dorrario.dreamshift.complex.stilllife.StillLifePersonality;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;

import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The direct-contact routines of a still-life.
 *
 * Every choice is seeded so a remembered or reconstructed creature repeats its
 * gestures, while the {@code fidelity} argument suppresses its world-changing
 * actions when it is low.
 */
public final class StillLifeRoutines {
   /**
    * No instances; every entry point is static.
    */
   private StillLifeRoutines() {
   }

   /**
    * The roll is 0..99 from mix(seed, sequence), so the same seed and sequence always give the
    * same kind. Below fidelity 0.15 only IDLE (rolls 0 to 71) or WANDER come out, whatever the
    * intent. A non-aggressive creature with a roll under 12 takes an ordinary gesture instead of
    * the intent's routine. Otherwise an aggressive creature gets a fixed kind per intent, and a
    * non-aggressive one picks by the roll modulo the option count. Example: intent MINE, roll 47,
    * not aggressive: 47 mod 3 = 2 gives USELESS_MINE.
    */
   public static StillLifeRoutine choose(StillLifePersonality.Intent intent,
                                         long seed,
                                         int sequence,
                                         double fidelity,
                                         boolean aggressive) {
      // floorMod keeps the roll in 0..99 even though mix can return a negative int.
      int roll = Math.floorMod(mix(seed, sequence), 100);
      Kind kind;
      if (fidelity < 0.15D) {
         kind = roll < 72 ? Kind.IDLE : Kind.WANDER;
      } else if (!aggressive && roll < 12) {
         // Occasionally an ordinary gesture replaces the intent-driven routine.
         kind = switch (Math.floorMod(roll, 3)) {
            // Rolls 0..11 modulo 3 split evenly, four values per kind; roll 7 gives 1, which is
            // WANDER.
            case 0 -> Kind.IDLE;
            case 1 -> Kind.WANDER;
            default -> Kind.INSPECT;
         };
      } else {
         // This switch expression has no default, so an Intent constant without a case here stops
         // the class from compiling.
         kind = switch (intent) {
            case BUILD -> aggressive
               ? Kind.SEAL_SELF
               : pick(roll, Kind.WALL_FRAGMENT, Kind.DOOR_ATTEMPT, Kind.REARRANGE, Kind.SEAL_SELF);
            case EXPLORE -> aggressive
               ? Kind.RELENTLESS_FOLLOW
               : pick(roll, Kind.HALLWAY_WALK, Kind.INTERSECTION_INSPECT, Kind.DEAD_END, Kind.BACKTRACK);
            case MINE -> aggressive
               ? Kind.MINE_NEAR_TARGET
               : pick(roll, Kind.SHORT_TUNNEL, Kind.ABANDONED_SHAFT, Kind.USELESS_MINE);
            // LATE_SWING is both the aggressive kind and one of the four rolled options, so a
            // non-aggressive hunter gets it for rolls whose remainder mod 4 is 2.
            case HUNT -> aggressive
               ? Kind.LATE_SWING
               : pick(roll, Kind.STALK, Kind.WATCH, Kind.LATE_SWING, Kind.LOSE_INTEREST);
            case PASSIVE -> aggressive
               ? Kind.UNCOMFORTABLY_CLOSE
               : pick(roll, Kind.MIMIC_POSITION, Kind.LONG_WATCH, Kind.WITHDRAW, Kind.OCCUPY_SPACE);
         };
      }
      // Mixing the sequence into the seed makes consecutive routines of one creature differ. The
      // result is saved, so a reloaded routine keeps the same distances, durations and turns.
      return new ReconstructedRoutine(kind, seed ^ ((long) sequence * 0x9E3779B97F4A7C15L));
   }

   /**
    * Returns null when the type names no Kind, so callers must handle a missing routine. Counters
    * are clamped to zero or more, so a damaged tag cannot start a routine with a negative age or
    * wait.
    */
   public static StillLifeRoutine load(String type, CompoundTag tag) {
      Kind kind;
      try {
         // type() writes the lowercase name, so it is uppercased here with the ROOT locale to
         // match the constant whatever the default locale is.
         kind = Kind.valueOf(type.toUpperCase(Locale.ROOT));
      } catch (IllegalArgumentException ignored) {
         return null;
      }
      ReconstructedRoutine routine = new ReconstructedRoutine(kind, tag.m_128454_("RoutineSeed"));
      routine.age = Math.max(0, tag.m_128451_("Age"));
      routine.step = Math.max(0, tag.m_128451_("Step"));
      routine.waitTicks = Math.max(0, tag.m_128451_("WaitTicks"));
      routine.pathFailures = Math.max(0, tag.m_128451_("PathFailures"));
      routine.direction = Direction.m_122407_(tag.m_128451_("Direction"));
      // save writes the three coordinates only for a non-null target, so their absence leaves
      // targetPos null. Because Started is restored below, a routine saved after begin skips begin
      // and uses these fields as they stand.
      if (tag.m_128441_("TargetX")) {
         routine.targetPos = new BlockPos(tag.m_128451_("TargetX"), tag.m_128451_("TargetY"), tag.m_128451_("TargetZ"));
      }
      // A null target entity makes resolveTarget try to acquire one again on the next handler
      // call.
      routine.targetEntity = tag.m_128403_("TargetEntity") ? tag.m_128342_("TargetEntity") : null;
      routine.rememberedBlock = tag.m_128461_("RememberedBlock");
      routine.started = tag.m_128471_("Started");
      return routine;
   }

   /**
    * The roll is already non-negative, so this is the roll modulo the number of choices, used as
    * an index.
    */
   private static Kind pick(int roll, Kind... choices) {
      return choices[Math.floorMod(roll, choices.length)];
   }

   /**
    * The sequence is multiplied by an odd constant and xored into the seed. Xor-shift and multiply
    * steps then spread the high bits into the low ones before the value is truncated to its low 32
    * bits. The result may be negative.
    */
   private static int mix(long seed, int sequence) {
      long value = seed ^ ((long) sequence * 0xC2B2AE3D27D4EB4FL);
      value ^= value >>> 33;
      value *= 0xFF51AFD7ED558CCDL;
      value ^= value >>> 29;
      return (int) value;
   }

   /**
    * Names are persisted through type() and parsed by load, so renaming a constant makes saved
    * routines of that kind load as null.
    */
   private enum Kind {
      IDLE,
      WANDER,
      INSPECT,
      WALL_FRAGMENT,
      DOOR_ATTEMPT,
      REARRANGE,
      SEAL_SELF,
      HALLWAY_WALK,
      INTERSECTION_INSPECT,
      DEAD_END,
      BACKTRACK,
      SHORT_TUNNEL,
      ABANDONED_SHAFT,
      USELESS_MINE,
      STALK,
      WATCH,
      LATE_SWING,
      LOSE_INTEREST,
      MIMIC_POSITION,
      LONG_WATCH,
      WITHDRAW,
      OCCUPY_SPACE,
      RELENTLESS_FOLLOW,
      MINE_NEAR_TARGET,
      UNCOMFORTABLY_CLOSE
   }

   /**
    * Holds all state of one running routine. Only the kind and seed are fixed; the rest changes
    * during ticks and is written by save.
    */
   private static final class ReconstructedRoutine implements StillLifeRoutine {
      private final Kind kind;
      private final long seed;
      /**
       * Ticks since the start, or since a handler reset it on entering a later stage; most
       * durations compare against it.
       */
      private int age;
      /**
       * Either the current stage of a multi-stage handler or the number of block actions attempted
       * so far.
       */
      private int step;
      /**
       * Remaining ticks of a hesitation pause.
       */
      private int waitTicks;
      /**
       * Failed path requests counted by walkTo over the whole routine, not per target; the third
       * one fails the routine.
       */
      private int pathFailures;
      /**
       * NORTH holds only until begin replaces it with a seed-derived direction.
       */
      private Direction direction = Direction.NORTH;
      private BlockPos targetPos;
      private UUID targetEntity;
      /**
       * Registry id of a block removed by REARRANGE; empty means rememberedState falls back to the
       * context's preferred item.
       */
      private String rememberedBlock = "";
      private boolean started;

      private ReconstructedRoutine(Kind kind, long seed) {
         this.kind = kind;
         this.seed = seed;
      }

      @Override
      public String type() {
         return kind.name().toLowerCase(Locale.ROOT);
      }

      /**
       * tick calls this every time, and the started flag turns every call after the first into a
       * no-op, including after load.
       */
      @Override
      public void begin(Context context) {
         if (started) {
            return;
         }
         started = true;
         // Taking the low bits of the seed makes the starting direction reproducible for a given
         // routine seed.
         direction = Direction.m_122407_(Math.floorMod((int) seed, 4));
         StillLifeEntity entity = context.entity();
         switch (kind) {
            case WANDER, INSPECT, OCCUPY_SPACE, INTERSECTION_INSPECT, DEAD_END -> {
               // WANDER goes 4 to 10 blocks, because (seed >>> 8) mod 7 adds 0..6; a remainder of
               // 3 gives 7. The other kinds in this group use a fixed 6.
               int distance = kind == Kind.WANDER ? 4 + Math.floorMod((int) (seed >>> 8), 7) : 6;
               targetPos = offset(entity.m_20183_(), direction, distance);
            }
            case HALLWAY_WALK, BACKTRACK -> {
               // 8 to 20 blocks, from a remainder of 0..12 taken from the same seed bits.
               int distance = 8 + Math.floorMod((int) (seed >>> 8), 13);
               targetPos = offset(entity.m_20183_(), direction, distance);
            }
            // These kinds need an entity. acquireLivingTarget may find none, and their handlers
            // then retry through resolveTarget.
            case MIMIC_POSITION, LONG_WATCH, WITHDRAW, STALK, WATCH, LATE_SWING, LOSE_INTEREST,
               RELENTLESS_FOLLOW, MINE_NEAR_TARGET, UNCOMFORTABLY_CLOSE -> acquireLivingTarget(context);
            // Build and mine kinds and IDLE anchor targetPos at the current block; build walks
            // past it when fidelity is too low to change the world.
            default -> targetPos = entity.m_20183_();
         }
      }

      /**
       * age increments before anything else, so handlers first see age 1. It keeps counting during
       * pauses, so pauses eat into every duration.
       */
      @Override
      public Result tick(Context context) {
         begin(context);
         age++;
         if (waitTicks > 0) {
            waitTicks--;
            context.entity().m_21573_().m_26573_();
            return Result.RUNNING;
         }
         if (shouldHesitate()) {
            // 3 plus (seed xor age) mod 9 gives a pause of 3 to 11 ticks, during which the handler
            // does not run.
            waitTicks = 3 + Math.floorMod((int) (seed ^ age), 9);
            context.entity().m_21573_().m_26573_();
            return Result.RUNNING;
         }

         // This switch expression must cover every Kind, so adding a constant requires a case
         // here.
         Result result = switch (kind) {
            case IDLE -> idle(context, 80 + Math.floorMod((int) seed, 180));
            case WANDER -> walkTo(context, targetPos, 2.0D);
            case INSPECT -> inspect(context);
            case WALL_FRAGMENT -> build(context, BuildMode.WALL);
            case DOOR_ATTEMPT -> build(context, BuildMode.DOOR);
            case REARRANGE -> build(context, BuildMode.REARRANGE);
            case SEAL_SELF -> build(context, BuildMode.SEAL);
            case HALLWAY_WALK -> walkTo(context, targetPos, 2.0D);
            case INTERSECTION_INSPECT -> intersection(context);
            case DEAD_END -> deadEnd(context);
            case BACKTRACK -> backtrack(context);
            case SHORT_TUNNEL -> mine(context, MineMode.FORWARD);
            case ABANDONED_SHAFT -> mine(context, MineMode.DOWN);
            case USELESS_MINE -> mine(context, MineMode.USELESS);
            case STALK -> hunt(context, HuntMode.STALK);
            case WATCH -> hunt(context, HuntMode.WATCH);
            case LATE_SWING -> hunt(context, HuntMode.LATE_SWING);
            case LOSE_INTEREST -> hunt(context, HuntMode.LOSE_INTEREST);
            case MIMIC_POSITION -> mimicPosition(context);
            case LONG_WATCH -> longWatch(context);
            case WITHDRAW -> withdraw(context);
            case OCCUPY_SPACE -> occupy(context);
            case RELENTLESS_FOLLOW -> hunt(context, HuntMode.FOLLOW);
            case MINE_NEAR_TARGET -> mineNearTarget(context);
            case UNCOMFORTABLY_CLOSE -> hunt(context, HuntMode.CLOSE);
         };
         return result;
      }

      /**
       * The interval is 43 to 79 ticks, from seed bits 16 and up. With an interval of 50, the
       * creature pauses at ages 50, 100 and 150. Handlers that reset age to 0 also restart this
       * count.
       */
      private boolean shouldHesitate() {
         int interval = 43 + Math.floorMod((int) (seed >>> 16), 37);
         return age > 10 && age % interval == 0;
      }

      /**
       * Completes once age reaches the duration. IDLE gets 80 to 259 ticks from the seed. mine
       * calls this with 60 and an age that may already be past it, in which case it completes at
       * once. Every 40 ticks the yaw value shifts by +32 or -47, chosen by the parity of seed +
       * age.
       */
      private Result idle(Context context, int duration) {
         context.entity().m_21573_().m_26573_();
         if (age % 40 == 0) {
            float yaw = context.entity().m_6080_() + (Math.floorMod((int) (seed + age), 2) == 0 ? 32.0F : -47.0F);
            context.entity().m_5616_(yaw);
         }
         return age >= duration ? Result.COMPLETE : Result.RUNNING;
      }

      /**
       * There are two stages. First it walks to within 2.25 of targetPos; a FAILED walk is
       * returned directly. Then age resets and it looks one block above that point until age
       * passes 60.
       */
      private Result inspect(Context context) {
         if (targetPos == null) {
            return Result.FAILED;
         }
         if (step == 0) {
            Result movement = walkTo(context, targetPos, 2.25D);
            if (movement != Result.COMPLETE) {
               return movement;
            }
            step = 1;
            age = 0;
         }
         lookAt(context.entity(), Vec3.m_82512_(targetPos).m_82520_(0.0D, 1.0D, 0.0D));
         return age > 60 ? Result.COMPLETE : Result.RUNNING;
      }

      /**
       * After arrival, age resets to 0, so the first 22-tick look happens on the same tick. Past
       * age 85, direction changes once more and a target 7 blocks along it is set. Step 2 then
       * completes only by reaching that target or by failing the walk.
       */
      private Result intersection(Context context) {
         if (step == 0) {
            Result movement = walkTo(context, targetPos, 2.0D);
            if (movement != Result.COMPLETE) {
               return movement;
            }
            step = 1;
            age = 0;
         }
         if (age % 22 == 0) {
            direction = direction.m_122427_();
            lookAt(context.entity(), Vec3.m_82512_(context.entity().m_20183_().m_5484_(direction, 4)));
         }
         if (age > 85 && step == 1) {
            direction = direction.m_122424_();
            targetPos = offset(context.entity().m_20183_(), direction, 7);
            step = 2;
         }
         return step == 2 ? walkTo(context, targetPos, 2.0D) : Result.RUNNING;
      }

      /**
       * After arrival it looks two blocks along direction for 140 ticks, counted from the reset
       * age.
       */
      private Result deadEnd(Context context) {
         if (step == 0) {
            Result movement = walkTo(context, targetPos, 2.0D);
            if (movement != Result.COMPLETE) {
               return movement;
            }
            step = 1;
            age = 0;
         }
         lookAt(context.entity(), Vec3.m_82512_(context.entity().m_20183_().m_5484_(direction, 2)));
         return age > 140 ? Result.COMPLETE : Result.RUNNING;
      }

      /**
       * If the first target is reached before age 45, walkTo returns COMPLETE and the routine ends
       * without turning back. Otherwise, once age passes 45, it drops that target and heads 6
       * blocks along a changed direction from where it stands.
       */
      private Result backtrack(Context context) {
         if (step == 0 && age > 45) {
            context.entity().m_21573_().m_26573_();
            direction = direction.m_122424_();
            targetPos = offset(context.entity().m_20183_(), direction, 6);
            step = 1;
         }
         return walkTo(context, targetPos, 2.0D);
      }

      /**
       * Below fidelity 0.30, or outside a dreamspace dimension, no blocks change and the creature
       * walks toward a point 3 blocks past targetPos instead. Otherwise it acts once every 18
       * ticks.
       */
      private Result build(Context context, BuildMode mode) {
         if (!mayChangeWorld(context, 0.30D)) {
            return walkTo(context, offset(targetPos, direction, 3), 2.0D);
         }
         if (age % 18 != 0) {
            return Result.RUNNING;
         }
         StillLifeEntity entity = context.entity();
         ServerLevel level = context.level();
         BlockPos origin = entity.m_20183_();
         BlockPos destination = switch (mode) {
            // Positions are taken from the entity's current block on each action, so movement
            // between actions shifts the pattern. For WALL, steps 0..4 give offsets -2..2 along
            // direction.m_122427_(), and step 4 also applies m_6630_(1).
            case WALL -> origin.m_5484_(direction, 2).m_5484_(direction.m_122427_(), step - 2).m_6630_(step == 4 ? 1 : 0);
            case DOOR -> origin.m_5484_(direction, 2).m_121945_(direction.m_122427_());
            case REARRANGE -> origin.m_5484_(direction, step == 0 ? 1 : 2);
            // The limit of 3 means SEAL only ever uses direction indices 0, 1 and 2.
            case SEAL -> origin.m_121945_(Direction.m_122407_(step % 4));
            default -> throw new IllegalStateException();
         };

         // REARRANGE takes two actions. At step 0 it removes the block one ahead and records its
         // id. At step 1 it places the remembered block two ahead, and step 2 meets the limit. If
         // nothing could be removed, the preferred item is placed instead.
         if (mode == BuildMode.REARRANGE && step == 0) {
            BlockState state = level.m_8055_(destination);
            if (canRemove(state, level, destination)) {
               rememberedBlock = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
               level.m_7731_(destination, Blocks.f_50016_.m_49966_(), 3);
               entity.m_6674_(InteractionHand.MAIN_HAND);
            }
            step++;
            return Result.RUNNING;
         }
         // DOOR makes a single attempt and completes whether or not a door was placed.
         if (mode == BuildMode.DOOR) {
            placeWrongDoor(context, destination);
            return Result.COMPLETE;
         }

         BlockState state = rememberedState(context);
         placeBlock(context, destination, state);
         step++;
         // The limits count attempts, not placed blocks, because placeBlock can skip a cell
         // without telling the caller.
         int limit = mode == BuildMode.SEAL ? 3 : mode == BuildMode.WALL ? 5 : 2;
         return step >= limit ? Result.COMPLETE : Result.RUNNING;
      }

      /** Places a two-block door turned sideways from the walking direction. */
      private void placeWrongDoor(Context context, BlockPos lower) {
         // Nothing is placed unless both door cells pass m_247087_, the block below passes
         // m_60783_ for UP, and no player is in either cell.
         ServerLevel level = context.level();
         if (!level.m_8055_(lower).m_247087_()
            || !level.m_8055_(lower.m_7494_()).m_247087_()
            || !level.m_8055_(lower.m_7495_()).m_60783_(level, lower.m_7495_(), Direction.UP)
            || occupiedByPlayer(level, lower)
            || occupiedByPlayer(level, lower.m_7494_())) {
            return;
         }
         Direction wrongFacing = direction.m_122427_();
         BlockState lowerState = Blocks.f_50154_.m_49966_()
            .m_61124_(DoorBlock.f_52726_, wrongFacing)
            .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER);
         BlockState upperState = lowerState.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER);
         // The lower half is set before the upper, each with flag 3; the upper state differs only
         // in its half property.
         level.m_7731_(lower, lowerState, 3);
         level.m_7731_(lower.m_7494_(), upperState, 3);
         context.entity().m_6674_(InteractionHand.MAIN_HAND);
      }

      /**
       * rememberedBlock is tried first, then the preferred item id. A BlockItem in the item
       * registry wins, then an id in the block registry. A string that m_135820_ returns null for
       * falls through to the block under the entity. If m_60795_ or m_155947_ holds for that
       * block, a fixed default block is used instead.
       */
      private BlockState rememberedState(Context context) {
         ResourceLocation rememberedId = ResourceLocation.m_135820_(rememberedBlock.isEmpty() ? context.preferredItem() : rememberedBlock);
         if (rememberedId != null && BuiltInRegistries.f_257033_.m_7745_(rememberedId) instanceof BlockItem item) {
            return item.m_40614_().m_49966_();
         }
         if (rememberedId != null && BuiltInRegistries.f_256975_.m_7804_(rememberedId)) {
            return BuiltInRegistries.f_256975_.m_7745_(rememberedId).m_49966_();
         }
         // Fall back to the floor's own material, or a fixed block if the floor is unusable.
         BlockState floor = context.level().m_8055_(context.entity().m_20183_().m_7495_());
         return floor.m_60795_() || floor.m_155947_() ? Blocks.f_50705_.m_49966_() : floor;
      }

      /**
       * Returns silently when pos fails the m_6857_() check, the cell fails m_247087_, a player
       * stands in it, or the state fails m_155947_ or m_60710_.
       */
      private void placeBlock(Context context, BlockPos pos, BlockState state) {
         ServerLevel level = context.level();
         if (!level.m_6857_().m_61937_(pos)
            || !level.m_8055_(pos).m_247087_()
            || occupiedByPlayer(level, pos)
            || state.m_155947_()
            || !state.m_60710_(level, pos)) {
            return;
         }
         level.m_7731_(pos, state, 3);
         context.entity().m_6674_(InteractionHand.MAIN_HAND);
      }

      /**
       * Needs fidelity 0.35 and a dreamspace dimension; otherwise it falls back to idle with a
       * 60-tick limit. It digs once every 22 ticks, and step counts attempts even when canRemove
       * refuses. FORWARD makes 3 + (int)seed mod 4 attempts; a remainder of 2 gives five, at
       * distances 1 to 5 along direction. DOWN makes 2 or 3 attempts, and USELESS makes one.
       */
      private Result mine(Context context, MineMode mode) {
         if (!mayChangeWorld(context, 0.35D)) {
            return idle(context, 60);
         }
         if (age % 22 != 0) {
            return Result.RUNNING;
         }
         BlockPos origin = context.entity().m_20183_();
         BlockPos pos = switch (mode) {
            case FORWARD -> origin.m_5484_(direction, 1 + step);
            case DOWN -> origin.m_6625_(1 + step);
            case USELESS -> origin.m_121945_(direction).m_6625_(Math.floorMod((int) seed, 2));
         };
         BlockState state = context.level().m_8055_(pos);
         if (canRemove(state, context.level(), pos)) {
            context.level().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            context.entity().m_6674_(InteractionHand.MAIN_HAND);
         }
         step++;
         int limit = mode == MineMode.FORWARD ? 3 + Math.floorMod((int) seed, 4) : mode == MineMode.DOWN ? 2 + Math.floorMod((int) seed, 2) : 1;
         return step >= limit ? Result.COMPLETE : Result.RUNNING;
      }

      /**
       * Fails when no live target resolves; otherwise the creature turns to look at the target
       * each tick. Speeds are fractions of context.movementSpeed().
       */
      private Result hunt(Context context, HuntMode mode) {
         LivingEntity target = resolveTarget(context);
         if (target == null) {
            return Result.FAILED;
         }
         StillLifeEntity entity = context.entity();
         entity.m_21563_().m_24960_(target, 8.0F, 6.0F);
         double distance = entity.m_20270_(target);
         switch (mode) {
            // STALK holds a band of 7 to 12 blocks: it chases from farther away and retreats 5
            // blocks when closer.
            case STALK -> {
               if (distance > 12.0D) {
                  entity.m_21573_().m_5624_(target, context.movementSpeed() * 0.78D);
               } else if (distance < 7.0D) {
                  // Too close: back away to keep the stalking distance.
                  moveAway(context, target.m_20182_(), 5);
               } else {
                  entity.m_21573_().m_26573_();
               }
               return age > 260 ? Result.COMPLETE : Result.RUNNING;
            }
            case WATCH -> {
               entity.m_21573_().m_26573_();
               return age > 160 ? Result.COMPLETE : Result.RUNNING;
            }
            // Chases while age is under 75 and the target is farther than 2.8. At age 90 it swings
            // and ends. m_7327_ is called only if the context is aggressive, the target is within
            // 3, and (int)seed mod 3 is 0, so two seeds in three never land it.
            case LATE_SWING -> {
               if (age < 75 && distance > 2.8D) {
                  entity.m_21573_().m_5624_(target, context.movementSpeed() * 0.82D);
               } else if (age >= 90) {
                  entity.m_21573_().m_26573_();
                  entity.m_6674_(InteractionHand.MAIN_HAND);
                  if (context.aggressive() && distance <= 3.0D && Math.floorMod((int) seed, 3) == 0) {
                     entity.m_7327_(target);
                  }
                  return Result.COMPLETE;
               }
               return Result.RUNNING;
            }
            case LOSE_INTEREST -> {
               if (age < 50 && distance > 4.0D) {
                  entity.m_21573_().m_5624_(target, context.movementSpeed() * 0.70D);
               } else {
                  entity.m_21573_().m_26573_();
                  lookAt(entity, Vec3.m_82512_(entity.m_20183_().m_5484_(direction, 3)));
               }
               return age > 90 ? Result.COMPLETE : Result.RUNNING;
            }
            case FOLLOW -> {
               if (distance > 2.5D) {
                  entity.m_21573_().m_5624_(target, context.movementSpeed() * 1.08D);
               }
               return age > 320 ? Result.COMPLETE : Result.RUNNING;
            }
            case CLOSE -> {
               if (distance > 1.8D) {
                  entity.m_21573_().m_5624_(target, context.movementSpeed() * 0.62D);
               } else {
                  entity.m_21573_().m_26573_();
               }
               return age > 240 ? Result.COMPLETE : Result.RUNNING;
            }
         }
         // Every case returns, but the compiler does not treat a switch statement over an enum as
         // exhaustive, so this return is still required.
         return Result.RUNNING;
      }

      /**
       * At step 0, targetPos becomes the target's block shifted by -2..2 on x and z, from
       * (int)seed mod 5 and (seed >>> 8) mod 5, each minus 2. Remainders of 4 and 0 shift by +2
       * and -2. Later ticks walk to whatever targetPos holds, which resolveTarget refreshes while
       * a focus player exists.
       */
      private Result mimicPosition(Context context) {
         LivingEntity target = resolveTarget(context);
         if (target == null) {
            return Result.FAILED;
         }
         if (targetPos == null || step == 0) {
            int errorX = Math.floorMod((int) seed, 5) - 2;
            int errorZ = Math.floorMod((int) (seed >>> 8), 5) - 2;
            targetPos = BlockPos.m_274446_(target.m_20182_()).m_7918_(errorX, 0, errorZ);
            step = 1;
         }
         return walkTo(context, targetPos, 1.8D);
      }

      /**
       * Unlike the other target handlers, this one does not fail without a target. It stands for
       * 600 to 1199 ticks.
       */
      private Result longWatch(Context context) {
         LivingEntity target = resolveTarget(context);
         context.entity().m_21573_().m_26573_();
         if (target != null) {
            context.entity().m_21563_().m_24960_(target, 3.0F, 2.0F);
         }
         return age > 600 + Math.floorMod((int) seed, 600) ? Result.COMPLETE : Result.RUNNING;
      }

      private Result withdraw(Context context) {
         LivingEntity target = resolveTarget(context);
         if (target == null) {
            return Result.FAILED;
         }
         // Re-plans the retreat when targetPos is unset or at ages 1, 81 and 161.
         if (targetPos == null || age % 80 == 1) {
            moveAway(context, target.m_20182_(), 8);
         }
         return age > 180 ? Result.COMPLETE : Result.RUNNING;
      }

      /**
       * age is not reset on arrival, so walking time counts toward the 420-tick total.
       */
      private Result occupy(Context context) {
         Result movement = walkTo(context, targetPos, 1.8D);
         if (movement != Result.COMPLETE) {
            return movement;
         }
         context.entity().m_21573_().m_26573_();
         return age > 420 ? Result.COMPLETE : Result.RUNNING;
      }

      /**
       * Closes to within 5 blocks, then takes direction from m_146908_ on each such tick and digs
       * forward through mine, which still applies the fidelity and dreamspace gate.
       */
      private Result mineNearTarget(Context context) {
         LivingEntity target = resolveTarget(context);
         if (target == null) {
            return Result.FAILED;
         }
         if (context.entity().m_20270_(target) > 5.0D) {
            context.entity().m_21573_().m_5624_(target, context.movementSpeed() * 0.85D);
            return Result.RUNNING;
         }
         direction = Direction.m_122364_(context.entity().m_146908_());
         return mine(context, MineMode.FORWARD);
      }

      /**
       * Comparing squared distances avoids a square root; a completion distance of 2.0 means
       * within 4.0 squared of the point m_82512_ makes from target. Path requests are reissued at
       * ages 1, 21, 41 and so on, or whenever m_26571_ returns true.
       */
      private Result walkTo(Context context, BlockPos target, double completionDistance) {
         if (target == null) {
            return Result.FAILED;
         }
         StillLifeEntity entity = context.entity();
         if (entity.m_20182_().m_82557_(Vec3.m_82512_(target)) <= completionDistance * completionDistance) {
            entity.m_21573_().m_26573_();
            return Result.COMPLETE;
         }
         if (age % 20 == 1 || entity.m_21573_().m_26571_()) {
            if (!entity.m_21573_().m_26519_(target.m_123341_() + 0.5D, target.m_123342_(), target.m_123343_() + 0.5D, context.movementSpeed())) {
               pathFailures++;
               if (pathFailures >= 3) {
                  return Result.FAILED;
               }
            }
         }
         return Result.RUNNING;
      }

      /**
       * A focus player that passes both checks comes first. Player-preferring kinds next try only
       * m_45930_ within 24 and never fall back to other creatures. The rest take the nearest live
       * LivingEntity other than the creature itself, by m_20280_, in its box grown by 24. A miss
       * leaves both target fields unchanged.
       */
      private void acquireLivingTarget(Context context) {
         ServerPlayer focus = context.awareness().focus(context.level()).orElse(null);
         if (focus != null && focus.m_6084_() && !focus.m_5833_()) {
            targetEntity = focus.m_20148_();
            targetPos = focus.m_20183_();
            return;
         }
         boolean prefersPlayer = switch (kind) {
            case MIMIC_POSITION, LONG_WATCH, WITHDRAW, RELENTLESS_FOLLOW, MINE_NEAR_TARGET, UNCOMFORTABLY_CLOSE -> true;
            default -> false;
         };
         if (prefersPlayer) {
            Player player = context.level().m_45930_(context.entity(), 24.0D);
            if (player != null && player.m_6084_() && !player.m_5833_()) {
               targetEntity = player.m_20148_();
               targetPos = player.m_20183_();
            }
            return;
         }
         LivingEntity target = context.level().m_6443_(LivingEntity.class,
               context.entity().m_20191_().m_82400_(24.0D), living -> living != context.entity() && living.m_6084_())
            .stream()
            .min(Comparator.comparingDouble(context.entity()::m_20280_))
            .orElse(null);
         if (target != null) {
            targetEntity = target.m_20148_();
            targetPos = target.m_20183_();
         }
      }

      /**
       * A valid focus player overrides the stored target on every call, so the creature switches
       * to whoever becomes focus. Returns null when m_8791_ finds nothing for the UUID, or finds
       * something that is not a live LivingEntity.
       */
      private LivingEntity resolveTarget(Context context) {
         ServerPlayer focus = context.awareness().focus(context.level()).orElse(null);
         if (focus != null && focus.m_6084_() && !focus.m_5833_()) {
            targetEntity = focus.m_20148_();
            targetPos = focus.m_20183_();
         }
         if (targetEntity == null) {
            acquireLivingTarget(context);
         }
         return targetEntity != null && context.level().m_8791_(targetEntity) instanceof LivingEntity living && living.m_6084_()
            ? living
            : null;
      }

      /**
       * Heads distance blocks along the normalised vector from the given point to the entity. When
       * m_165925_ of that vector is under 0.01, the x and z of direction are used instead, so
       * normalising never meets a zero vector. The path request's result is ignored.
       */
      private void moveAway(Context context, Vec3 from, int distance) {
         Vec3 away = context.entity().m_20182_().m_82546_(from);
         if (away.m_165925_() < 0.01D) {
            away = new Vec3(direction.m_122429_(), 0.0D, direction.m_122431_());
         }
         Vec3 destination = context.entity().m_20182_().m_82549_(away.m_82541_().m_82490_(distance));
         targetPos = BlockPos.m_274446_(destination);
         context.entity().m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, context.movementSpeed() * 0.72D);
      }

      /**
       * Both gates must pass: the routine's fidelity threshold and a dreamspace dimension.
       */
      private static boolean mayChangeWorld(Context context, double minimumFidelity) {
         return context.fidelity() >= minimumFidelity
            && DreamspaceRegistry.isDreamspaceDimension(context.level().m_46472_());
      }

      /**
       * In a backrooms dimension, only x and z from -48 to 47 and y from 65 to 76 qualify. The
       * state must also fail m_60795_ and m_155947_, have a non-negative m_60800_, and not be the
       * one excluded block.
       */
      private static boolean canRemove(BlockState state, ServerLevel level, BlockPos pos) {
         if (!level.m_6857_().m_61937_(pos)) {
            return false;
         }
         if (FamiliarBackroomsGenerator.contextForDimension(level.m_46472_()).isPresent()) {
            // In the backrooms only blocks inside the fixed maze interior may be removed.
            if (pos.m_123341_() < -48 || pos.m_123341_() > 47
               || pos.m_123343_() < -48 || pos.m_123343_() > 47
               || pos.m_123342_() <= 64 || pos.m_123342_() >= 77) {
               return false;
            }
         }
         return !state.m_60795_()
            && !state.m_155947_()
            && state.m_60800_(level, pos) >= 0.0F
            && state.m_60734_() != Blocks.f_50752_;
      }

      /**
       * True when any Player's box meets the one-block box at pos.
       */
      private static boolean occupiedByPlayer(ServerLevel level, BlockPos pos) {
         return !level.m_45976_(Player.class, new AABB(pos)).isEmpty();
      }

      private static BlockPos offset(BlockPos origin, Direction direction, int distance) {
         return origin.m_5484_(direction, distance);
      }

      private static void lookAt(StillLifeEntity entity, Vec3 position) {
         entity.m_21563_().m_24950_(position.f_82479_, position.f_82480_, position.f_82481_, 5.0F, 3.0F);
      }

      /**
       * The kind itself is not written; callers pass type() to load alongside this tag.
       */
      @Override
      public CompoundTag save() {
         CompoundTag tag = new CompoundTag();
         tag.m_128356_("RoutineSeed", seed);
         tag.m_128405_("Age", age);
         tag.m_128405_("Step", step);
         tag.m_128405_("WaitTicks", waitTicks);
         tag.m_128405_("PathFailures", pathFailures);
         tag.m_128405_("Direction", direction.m_122416_());
         if (targetPos != null) {
            tag.m_128405_("TargetX", targetPos.m_123341_());
            tag.m_128405_("TargetY", targetPos.m_123342_());
            tag.m_128405_("TargetZ", targetPos.m_123343_());
         }
         if (targetEntity != null) {
            tag.m_128362_("TargetEntity", targetEntity);
         }
         // Written even when empty, so an empty value round-trips and keeps the preferred-item
         // fallback.
         tag.m_128359_("RememberedBlock", rememberedBlock);
         tag.m_128379_("Started", started);
         return tag;
      }

      private enum BuildMode {
         WALL,
         DOOR,
         REARRANGE,
         SEAL
      }

      private enum MineMode {
         FORWARD,
         DOWN,
         USELESS
      }

      private enum HuntMode {
         STALK,
         WATCH,
         LATE_SWING,
         LOSE_INTEREST,
         FOLLOW,
         CLOSE
      }
   }
}
