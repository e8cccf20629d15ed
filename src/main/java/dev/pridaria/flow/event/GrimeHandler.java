package dev.pridaria.flow.event;

import dev.pridaria.flow.api.PridaRiaApi;
import dev.pridaria.flow.api.ExtraWornGear;
import dev.pridaria.flow.compat.Ships;
import dev.pridaria.flow.compat.WornEquipment;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.data.BloodTypeDefinition;
import dev.pridaria.flow.data.BloodTypes;
import dev.pridaria.flow.geometry.BloodLetting;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.BodyGrime;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.LowHealthBleeding;
import dev.pridaria.flow.geometry.StoredItemDrying;
import dev.pridaria.flow.geometry.WornGrime;
import dev.pridaria.flow.geometry.WornItems;
import dev.pridaria.flow.registry.ModAttachments;
import dev.pridaria.flow.registry.ModComponents;
import dev.pridaria.flow.util.BloodColors;
import dev.pridaria.flow.util.BloodPhysics;
import dev.pridaria.flow.util.Grounds;
import dev.pridaria.flow.util.IdentityVisits;
import dev.pridaria.flow.util.PortMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.random.RandomGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Server-side tick work for bodies and dropped items: grime on skin, worn gear,
 * held tools and stored items, plus wound drips and low-health bleeding.
 */
@EventBusSubscriber(modid = "pridaria_flow")
public final class GrimeHandler {

  private GrimeHandler() {}

  /** How often, in ticks, an entity is sampled. */
  static final int EVERY = 5;

  static final double TREAD = 0.001;

  /** Where each entity was at its last sample, for how far it walked since. */
  private static final Map<Entity, Vec3> LAST = new WeakHashMap<>();

  /** Where each living entity was at its last sample, for how fast it moves when dripping. */
  private static final Map<Entity, Vec3> DRIP_LAST = new WeakHashMap<>();

  @SubscribeEvent
  public static void tick(EntityTickEvent.Post event) {
    Entity entity = event.getEntity();
    if (!(entity.level() instanceof ServerLevel level)) return;
    if (entity instanceof ItemEntity item) {
      // Adding the id spreads items over the EVERY ticks, so they are not all sampled on the same
      // tick. Each item is still sampled once every 5 ticks.
      if ((item.tickCount + item.getId()) % EVERY != 0) return;
      if (BloodMarksConfig.get(BloodMarksConfig.GRIME_ENABLED)) dropped(level, item);
      return;
    }
    if (!(entity instanceof LivingEntity living)) return;
    // Same staggering as for items. An entity with id 7 is sampled at tickCount 3, 8, 13 and so
    // on.
    if ((living.tickCount + living.getId()) % EVERY != 0) return;
    // Bleeding runs before DRIP_LAST is updated, so it still holds the position from the previous
    // sample when drip() reads it. It also runs whether or not grime is enabled.
    bleed(level, living);
    DRIP_LAST.put(living, living.position());
    FootGround.trod(level, living);

    if (!BloodMarksConfig.get(BloodMarksConfig.GRIME_ENABLED)) return;
    if (!living.isAlive()) return;
    if (living instanceof Player player) {
      if (player.isSpectator()) return;
    } else {
      // Mobs only gather grime when enabled and a player is near enough to see it.
      if (!BloodMarksConfig.get(BloodMarksConfig.GRIME_ON_MOBS)) return;
      // Returns null when no player is within the configured range.
      if (level.getNearestPlayer(living, BloodMarksConfig.get(BloodMarksConfig.GRIME_MOB_RANGE)) == null)
        return;
    }

    Grime self = living.getExistingDataOrNull(ModAttachments.GRIME);
    if (self == null) {
      self = Grime.CLEAN;
    }

    // One environment sample for the body, its worn gear and its held tools.
    WornGrime.Environment env = sample(level, living);
    // Every random draw for this sample comes from the entity's own RandomSource.
    RandomGenerator worldRand = living.getRandom()::nextLong;
    boolean you = living instanceof Player;
    Grime face = you ? WornGrime.player(self, env, worldRand)
        : WornGrime.body(self, env, worldRand);
    if (!face.equals(self)) living.setData(ModAttachments.GRIME.get(), face);

    // Worn pieces follow the body; their owners are told once each afterwards.
    Set<ExtraWornGear> dirtied = null;
    List<WornItems.Piece<ItemStack, ExtraWornGear>> worn = WornEquipment.collect(living);
    for (WornItems.Piece<ItemStack, ExtraWornGear> piece : worn) {
      Grime g = ModComponents.grime(piece.stack());
      Grime next =
          you
              ? WornGrime.playerWorn(g, env, piece.coverage(), face, worldRand)
              : WornGrime.worn(g, env, piece.coverage(), face, worldRand);
      if (!next.equals(g)) {
        ModComponents.setGrime(piece.stack(), next);
        if (!piece.owners().isEmpty()) {
          // The identity set notifies each owner once, even when it owns several changed pieces.
          // Notifying happens only after all pieces and tools are done.
          if (dirtied == null) dirtied = Collections.newSetFromMap(new IdentityHashMap<>());
          dirtied.addAll(piece.owners());
        }
      }
    }
    // Held tools, unless busy or already handled as a worn piece.
    for (InteractionHand hand : InteractionHand.values()) {
      ItemStack held = living.getItemInHand(hand);
      if (held.isEmpty() || HeldTool.busy(living, hand)) continue;
      // This compares by identity, so a stack that is both worn and held gets grime only once, as
      // a worn piece.
      if (worn.stream().anyMatch(p -> p.stack() == held)) continue;
      Grime g = ModComponents.grime(held);
      Grime next = WornGrime.held(g, env, side(living, hand), worldRand);
      if (!next.equals(g)) ModComponents.setGrime(held, next);
    }
    if (dirtied != null)
      for (ExtraWornGear owner : dirtied) owner.stained(living);

    // Runs only for players, after the worn list is known, so worn stacks are left out of the
    // sweep.
    if (living instanceof Player player) stored(player, worn, worldRand);
  }

  /**
   * Dries every stack in a player's inventory, and the stack on the cursor,
   * that isn't worn or held.
   */
  private static void stored(
      Player player,
      List<WornItems.Piece<ItemStack, ExtraWornGear>> worn,
      RandomGenerator random) {
    Inventory inventory = player.getInventory();
    // The extra slot is for the stack on the cursor.
    ArrayList<ItemStack> sweep =
        new ArrayList<>(inventory.getContainerSize() + 1);
    for (int i = 0; i < inventory.getContainerSize(); i++) {
      sweep.add(inventory.getItem(i));
    }
    sweep.add(player.containerMenu.getCarried());

    // Each stack at most once, by identity; worn and held stacks are skipped.
    IdentityVisits<ItemStack> seen = new IdentityVisits<>();
    for (WornItems.Piece<ItemStack, ExtraWornGear> piece : worn)
      seen.exclude(piece.stack());
    for (InteractionHand hand : InteractionHand.values())
      seen.exclude(player.getItemInHand(hand));
    boolean held = false;
    for (ItemStack stack : sweep) {
      // Stacks excluded above, repeats and empty stacks are all passed over.
      if (!seen.first(stack) || stack.isEmpty()) continue;
      Grime g = ModComponents.grime(stack);
      Grime next = StoredItemDrying.dry(g, random);
      if (!next.equals(g)) {
        ModComponents.setGrime(stack, next);
        held = true;
      }
    }
    // The inventory is marked changed once, and only if some stack dried.
    if (held) inventory.setChanged();
  }

  /** How much of the entity's height is in water, from 0 to 1. */
  public static double depth(LivingEntity living) {
    // Dividing by at least 0.1 avoids dividing by zero for a flat box. The result is clamped to
    // 0..1.
    return Math.clamp(
        living.getFluidTypeHeight(NeoForgeMod.WATER_TYPE.value()) / Math.max(0.1, living.getBbHeight()),
        0.0,
        1.0);
  }

  /** Whether rain reaches {@code place}; a ship overhead covers it too. */
  static boolean rainsOn(Level world, BlockPos place) {
    return world.isRainingAt(place) && !Ships.covered(world, place);
  }

  /** Whether rain reaches the top of the entity. */
  static boolean raining(LivingEntity living) {
    return rainsOn(
        living.level(),
        BlockPos.containing(living.getX(), living.getBoundingBox().maxY, living.getZ()));
  }

  /** The environment of a living entity, including the ground it walked over since the last sample. */
  private static WornGrime.Environment sample(ServerLevel level, LivingEntity living) {
    double rate = BloodMarksConfig.get(BloodMarksConfig.GRIME_RATE);
    double depth = depth(living);

    WornGrime.Ground onGround = null;
    double dried = 0;
    Vec3 at = living.position();
    // This stores the current position and returns the previous one. On the first sample there is
    // none, so the distance walked is 0.
    Vec3 from = LAST.put(living, at);
    double trod = from == null ? 0.0
        : Math.sqrt(Math.pow(at.x - from.x, 2) + Math.pow(at.z - from.z, 2));
    // Only a real walk on the ground out of the water counts; very long moves are jumps in position.
    if (living.onGround() && trod > 0.05 && trod < 8.0 && depth < 0.15) {
      BlockPos feet = living.getOnPos();
      BlockState under = level.getBlockState(feet);
      Grounds.Ground g = Grounds.of(level, feet, under, living);
      // The block at the soles themselves takes over when it is of kind 4.
      BlockPos under2 = BlockPos.containing(living.getX(), living.getY() + 0.02, living.getZ());
      BlockState underState2 = level.getBlockState(under2);
      Grounds.Ground g2 = Grounds.of(level, under2, underState2, living);
      if (g2 != null && g2.kind() == 4) g = g2;
      if (g == Grounds.WIPES) {
        // Nothing is deposited; walking here wipes instead.
        dried = 0.01 * trod;
      } else if (g != null) {
        // More than 1.6 blocks in one 5-tick sample, 0.32 blocks per tick, counts as sprinting
        // even without the sprint flag.
        boolean sprinting = living.isSprinting() || trod > 1.6;
        // The walk is capped at 3 blocks. With a ground rate of 1, a config rate of 1 and 2 blocks
        // walked, the gain is 0.002, or 0.0036 when sprinting.
        double gain = 0.001 * g.rate() * rate * Math.min(3.0, trod) * (sprinting ? 1.8 : 1.0);
        onGround = new WornGrime.Ground(g.kind(), g.color(), gain, g.climb() + (sprinting ? 0.12 : 0.0));
      }
    }

    return atmosphere(level, living, depth, rate, onGround, dried);
  }

  /** Everything around the entity apart from the ground: water, rain, heat, cold, soot, frost and snow. */
  private static WornGrime.Environment atmosphere(
      ServerLevel level, Entity living, double depth, double rate, WornGrime.Ground onGround, double dried) {
    BlockPos here = living.blockPosition();
    var biome = level.getBiome(here);

    boolean warm = level.dimensionType().ultraWarm() || biome.value().getBaseTemperature() > 1.0F;
    boolean cold = biome.value().coldEnoughToSnow(here);

    // Rain is checked from the top of the body, not the feet.
    BlockPos top =
        BlockPos.containing(living.getX(), living.getBoundingBox().maxY, living.getZ());
    int reach = exposed(level, living, top);
    // Rain counts as falling on the entity if any quadrant is wet.
    boolean rains = reach != 0;

    double frost = powderSnow(living);

    return new WornGrime.Environment(
        depth,
        BloodWashing.sprayed(living),
        rains,
        warm,
        cold,
        BloodMarksConfig.get(BloodMarksConfig.GRIME_SOOT) && (living.isOnFire() || living.isInLava()),
        BloodMarksConfig.get(BloodMarksConfig.GRIME_FROST) && living instanceof LivingEntity l && l.getTicksFrozen() > 0
            && frost > 0,
        rate,
        BloodMarksConfig.get(BloodMarksConfig.GRIME_FROM_GROUND) ? onGround : null,
        dried,
        level.getGameTime() + 1,
        !rains && BloodMarksConfig.get(BloodMarksConfig.GRIME_SNOW) && snowingAt(level, top),
        reach,
        frost);
  }

  /** How much of the entity's height is sunk in powder snow, from 0 to 1. */
  static double powderSnow(Entity living) {
    if (!living.isInPowderSnow && !living.wasInPowderSnow) return 0.0;
    AABB box = living.getBoundingBox();
    Level level = living.level();
    // The top of the highest powder snow cell anywhere inside the box.
    double depth = box.minY;
    // Subtracting 1.0E-7 keeps a box edge that lies exactly on a block boundary from reaching into
    // the next block. maxY 65.0 checks up to y 64.
    for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY - 1.0E-7); y++)
      for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX - 1.0E-7); x++)
        for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ - 1.0E-7); z++)
          if (level.getBlockState(new BlockPos(x, y, z)).is(Blocks.POWDER_SNOW))
            depth = Math.max(depth, y + 1);
    // The snow top is measured from the feet over the box height. minY 64, a snow top of 65 and a
    // height of 1.8 give about 0.56.
    return PortMath.clamp((depth - box.minY) / Math.max(0.1, box.getYsize()), 0.0, 1.0);
  }

  /**
   * Bitmask of the four body quadrants rain falls on. Entities that aren't
   * living get all four or none.
   */
  static int exposed(ServerLevel level, Entity living, BlockPos top) {
    // With no rain anywhere in the level there are no column lookups at all.
    if (!level.isRaining()) return 0;
    if (!(living instanceof LivingEntity body)) {
      return rainsOn(level, top) ? 0b1111 : 0;
    }
    // The quadrant points sit at 0.4 of the width, never under 0.05. A width of 0.6 gives r =
    // 0.24.
    double r = Math.max(0.05, body.getBbWidth() * 0.4);
    double y = body.getBoundingBox().maxY;
    // Each column is asked once, since quadrants often share one.
    long[] seen = new long[4];
    boolean[] rain = new boolean[seen.length];
    int count = 0;
    int wet = 0;
    for (int q = 0; q < seen.length; q++) {
      // Bit 0 of q picks the sign of the right offset (even is +r) and q < 2 picks +r forward. So
      // quadrant 0 is (+r, +r), 1 is (-r, +r), 2 is (+r, -r) and 3 is (-r, -r).
      double[] off = world((q & 1) == 0 ? r : -r, q < 2 ? r : -r, body.yBodyRot);
      long column = BlockPos.containing(body.getX() + off[0], y, body.getZ() + off[1]).asLong();
      int at = 0;
      // Linear search over at most four distinct columns. Each new column costs one rainsOn
      // lookup.
      while (at < count && seen[at] != column) {
        at++;
      }
      if (at == count) {
        seen[at] = column;
        rain[at] = rainsOn(level, BlockPos.of(column));
        count++;
      }
      if (rain[at]) {
        wet |= 1 << q;
      }
    }
    return wet;
  }

  /** The quadrant mask for the side of the body a hand is on. */
  static int side(LivingEntity living, InteractionHand hand) {
    // This is true when the hand is on the body's right side: the main hand with a right main arm,
    // or the off hand with a left one.
    boolean mainHand =
        (living.getMainArm() == HumanoidArm.RIGHT) == (hand == InteractionHand.MAIN_HAND);
    // 0b1010 holds quadrants 1 and 3 and 0b0101 holds quadrants 0 and 2, in the same bit layout as
    // exposed().
    return mainHand ? 0b1010 : 0b0101;
  }

  /** Whether snow is falling on {@code top} right now, with nothing above it. */
  static boolean snowingAt(ServerLevel level, BlockPos top) {
    if (!level.isRaining() || !level.canSeeSky(top) || Ships.covered(level, top)) return false;
    // Any motion-blocking block above top keeps snow off it.
    if (level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, top).getY() > top.getY()) return false;
    return level.getBiome(top).value().getPrecipitationAt(top) == Biome.Precipitation.SNOW;
  }

  private static void dropped(ServerLevel level, ItemEntity item) {
    ItemStack stack = item.getItem();

    Grime g = ModComponents.grime(stack);
    // A clean item that is dry and out of the rain has nothing to change.
    if (g.clean()
        && !item.isInWater()
        && !BloodWashing.sprayed(item)
        && !(level.isRaining()
            && rainsOn(level, BlockPos.containing(
                item.getX(), item.getBoundingBox().maxY, item.getZ())))) return;

    WornGrime.Environment env =
        atmosphere(level, item, item.isInWater() ? 1.0 : 0.0,
          BloodMarksConfig.get(BloodMarksConfig.GRIME_RATE), null, 0);
    RandomGenerator worldRand = level.random::nextLong;
    Grime next = WornGrime.dropped(g, env, worldRand);

    if (!next.equals(g)) {
      // The item entity is given a new stack with the grime, rather than the changed stack it
      // already holds.
      ItemStack copy = stack.copy();
      ModComponents.setGrime(copy, next);
      item.setItem(copy);
    }
  }

  // --- Bleeding ---

  /** Wound drips and low-health bleeding for an entity carrying wounds. */
  static void bleed(ServerLevel level, LivingEntity living) {
    double threshold = BloodMarksConfig.get(BloodMarksConfig.LOW_HEALTH_BLEEDING);
    BloodStains wounds = living.getExistingDataOrNull(ModAttachments.BLOOD_STAINS);
    if (wounds == null || wounds.isEmpty()) return;
    // When bleeding is driven through the API, this handler keeps no window for the entity.
    if (PridaRiaApi.bleedingDriven(living)) {
      BLEEDS.remove(living);
      return;
    }
    drip(level, living, wounds);
    double chance = LowHealthBleeding.chance(
        living.getHealth(),
        living.getMaxHealth(),
        threshold,
        living.isAlive(),
        living.isInWater(),
        living.isSpectator(),
        living instanceof Player,
        BloodMarksConfig.get(BloodMarksConfig.PLAYERS_CAN_BLEED),
        wounds);
    if (chance <= 0.0 || LowHealthBleeding.latestPlace(wounds) == 0) {
      BLEEDS.remove(living);
      return;
    }

    long woundAt = latestWoundAt(wounds);
    long now = level.getGameTime();
    Bleeds bleeds = BLEEDS.get(living);
    // A newer wound starts a new bleeding window.
    if (bleeds == null || woundAt > bleeds.woundAt()) {
      bleeds = new Bleeds(
          woundAt,
          now + LowHealthBleeding.ticks(
              living.getHealth(), living.getMaxHealth(), threshold, living.getRandom().nextDouble()));
      BLEEDS.put(living, bleeds);
    }
    // 1 while the window is still open, 0 once it has run out.
    int bleeding = (int) ((now - bleeds.until()) >>> 63);
    RandomSource random = living.getRandom();
    if (random.nextDouble()
        >= Math.min(1.0, chance * BloodMarksConfig.get(BloodMarksConfig.BLEEDING_RATE)) * bleeding) return;

    BloodTypeDefinition type = BloodTypes.resolve(living);
    if (!BloodColors.canBleed(living, type)) return;
    DamageEventHandler.bleed(level, living, type, BloodColors.getColor(living, type), wound(living));
  }

  /** The wound a bleeding window belongs to, and the game time it ends at. */
  private record Bleeds(long woundAt, long until) {
    @Override
    public boolean equals(Object other) {
      return other instanceof Bleeds that && woundAt == that.woundAt && until == that.until;
    }

    @Override
    public int hashCode() {
      // Equal fields give equal hashes, as equals requires. Each long is folded into an int from
      // its two halves.
      return (int) (woundAt ^ woundAt >>> 32) * 31 + (int) (until ^ until >>> 32);
    }
  }

  /** The current bleeding window of each entity. */
  private static final Map<LivingEntity, Bleeds> BLEEDS = new WeakHashMap<>();

  /** How long after a wound it still makes drops, in ticks. */
  static final int DRIPS_FOR = 20 * 60;

  /** The least speed per tick at which a wounded entity drips. */
  static final double DRIP_WALK = 0.03;

  /** A drop of blood from the latest wound while a hurt entity is moving. */
  private static void drip(ServerLevel level, LivingEntity living, BloodStains wounds) {
    if (!BloodMarksConfig.get(BloodMarksConfig.WOUND_DRIPS)) return;
    if (!living.isAlive() || living.isInWater() || living.isSpectator()) return;
    if (living instanceof Player && !BloodMarksConfig.get(BloodMarksConfig.PLAYERS_CAN_BLEED)) return;

    long wounded = latestWoundAt(wounds);
    // latestWoundAt returns 0 when there is no wound, so nothing drips.
    if (wounded <= 0) return;
    // Drops stop 1200 ticks after the latest wound (60 seconds at 20 ticks per second), and at
    // full health.
    if (level.getGameTime() - wounded > DRIPS_FOR || living.getHealth() >= living.getMaxHealth()) return;

    // Speed per tick since the last sample.
    Vec3 last = DRIP_LAST.get(living);
    if (last == null) return;
    // The last sample was EVERY ticks ago, so this gives speed per tick.
    double vx = (living.getX() - last.x) / EVERY;
    double vz = (living.getZ() - last.z) / EVERY;
    // 0.0009 is DRIP_WALK squared, 0.03 squared, which avoids a square root.
    if (vx * vx + vz * vz < 0.0009) return;

    // The more hurt, the likelier a drop.
    double low = 1.0F - living.getHealth() / Math.max(1.0F, living.getMaxHealth());
    // The chance rises from 0.20 near full health to 0.40 at half health and almost 0.60 near
    // death.
    if (living.getRandom().nextDouble() >= 0.20 + 0.40 * low) return;

    BloodTypeDefinition type = BloodTypes.resolve(living);
    if (!BloodColors.canBleed(living, type)) return;
    Vec3 at = wound(living);
    DamageEventHandler.let(
        level,
        living,
        List.of(BloodLetting.drip(new double[] {at.x, at.y, at.z}, new double[] {vx, 0, vz})),
        at,
        BloodColors.getColor(living, type));
  }

  /** A single drip from a place on the body, or from the latest wound when {@code placeBits} is 0. */
  public static void dripFrom(LivingEntity living, int placeBits) {
    if (!(living.level() instanceof ServerLevel level)) return;
    if (!BloodMarksConfig.get(BloodMarksConfig.WOUND_DRIPS)) return;
    if (!living.isAlive() || living.isInWater() || living.isSpectator()) return;
    if (living instanceof Player && !BloodMarksConfig.get(BloodMarksConfig.PLAYERS_CAN_BLEED)) return;

    BloodTypeDefinition type = BloodTypes.resolve(living);
    if (!BloodColors.canBleed(living, type)) return;
    Vec3 at = placeBits != 0 ? HitPlaces.world(living, placeBits) : wound(living);
    DamageEventHandler.let(
        level,
        living,
        List.of(
            BloodLetting.drip(
                new double[] {at.x, at.y, at.z},
                new double[] {living.getX() - living.xo, 0, living.getZ() - living.zo})),
        at,
        BloodColors.getColor(living, type));
  }

  static long latestWoundAt(BloodStains wounds) {
    List<BloodStains.Mark> all = wounds.marks();
    // Newest marks are last, so scanning backwards finds the latest wound. The result is 0 if no
    // mark is a wound.
    for (int i = all.size() - 1; i >= 0; i--)
      if (all.get(i).wound()) return all.get(i).depositedAt();
    return 0;
  }

  /**
   * Where the body is bleeding from: the most recent wound, or the middle of
   * the body if there is none.
   */
  static Vec3 wound(LivingEntity living) {
    BloodStains stains = living.getExistingDataOrNull(ModAttachments.BLOOD_STAINS);
    if (stains != null && !stains.isEmpty()) {
      List<BloodStains.Mark> all = stains.marks();
      for (int i = all.size() - 1; i >= 0; i--) {
        int p = all.get(i).place();
        if (all.get(i).wound()) {
          double half = living.getBbWidth();
          // The place's x and z fractions are scaled by the body width and turned by the body yaw.
          double[] out =
              world(BloodStains.placeX(p) * half, BloodStains.placeZ(p) * half, living.yBodyRot);
          return new Vec3(
              living.getX() + out[0],
              living.getY() + BloodStains.placeY(p) * living.getBbHeight(),
              living.getZ() + out[1]);
        }
      }
    }
    // With no wound mark, blood comes from mid-height at the entity's position.
    return living.position().add(0, living.getBbHeight() * 0.5, 0);
  }

  /** Turns a body-relative offset (right, forward) into a world x/z offset for the given body yaw. */
  static double[] world(double right, double forward, double bodyYaw) {
    double yaw = Math.toRadians(bodyYaw);
    double sin = Math.sin(yaw);
    double cos = Math.cos(yaw);
    // Rotation by the body yaw. Yaw 0 keeps (right, forward) as they are, and yaw 90 gives
    // (-forward, right).
    return new double[] {right * cos - forward * sin, right * sin + forward * cos};
  }

  /** Adds grime of one kind to a part of a body. */
  public static void addGrime(LivingEntity entity, int part, int kind, float amount) {
    if (entity == null || !(entity.level() instanceof ServerLevel)) return;
    // Only parts 0 to 5 exist.
    if (part < 0 || part >= 6 || amount <= 0) return;
    // The amount is capped at 1 and scaled to 0..255: 0.5 gives 128, while 0.001 rounds to 0 and
    // is dropped.
    int density = Math.round(Math.min(1.0F, amount) * 255);
    if (density <= 0) return;

    Grime g = entity.getExistingDataOrNull(ModAttachments.GRIME);
    if (g == null) {
      g = Grime.CLEAN;
    }
    if (kind == 9) {
      // Kind 9 only wets the body, up to the top of the part.
      int line = Math.max(g.line(), (int) Math.round(BodyGrime.high(part) * 255.0));
      int wet = Math.min(255, g.wet() + density);
      Grime next = new Grime(g.layers(), wet, line, g.rain(), g.spots(), g.sky());
      if (!next.equals(g)) {
        entity.setData(ModAttachments.GRIME.get(), next);
      }
      return;
    }
    if (kind == 0) return;
    // Kind 10 goes into layer 9; other kinds into the layer one below them.
    int layer = kind == 10 ? 9 : kind - 1;
    if (layer < 0 || layer == 8 || layer > 9) return;

    int rgb = colorOf(layer);
    int low = (int) Math.round(BodyGrime.low(part) * 255.0);
    int high = (int) Math.round(BodyGrime.high(part) * 255.0);
    Grime next = g.deposit(layer, rgb, density, low, high);
    if (!next.equals(g)) {
      entity.setData(ModAttachments.GRIME.get(), next);
    }
  }

  /** A layer's default tint, by its slot. */
  static int colorOf(int layer) {
    if (layer == 5) return 0x1C1814;
    if (layer == 6) return 0xDCEBF5;
    if (layer == 7) return 0xEEF4F7;
    if (layer == 9) return 0x6B4226;
    return 0x5A4030;
  }

  /**
   * Washes grime and blood off one part of a body, or off all of it when
   * {@code part} is negative.
   */
  public static void washPart(LivingEntity entity, int part, float strength) {
    if (entity == null || !(entity.level() instanceof ServerLevel)) return;
    // Parts of 6 or more are ignored. A negative part washes the whole 0..1 height, and from
    // strength 3 it hands off to washAll.
    if (strength <= 0 || part >= 6) return;
    if (part < 0 && strength >= 3) {
      BodyWashing.washAll(entity);
      return;
    }
    RandomGenerator rand = entity.getRandom()::nextLong;
    Grime g = entity.getExistingDataOrNull(ModAttachments.GRIME);
    if (g == null) {
      g = Grime.CLEAN;
    }
    Grime next =
        part < 0
            ? g.washed(0, 1, strength, rand)
            : g.washed(BodyGrime.low(part), BodyGrime.high(part), strength, rand);
    if (!next.equals(g)) {
      entity.setData(ModAttachments.GRIME.get(), next);
    }

    BloodStains blood = entity.getExistingDataOrNull(ModAttachments.BLOOD_STAINS);
    if (blood == null) {
      blood = BloodStains.EMPTY;
    }
    // Blood is washed with the same part, negative included.
    BloodStains left = blood.washed(part, strength);
    if (!left.equals(blood)) {
      entity.setData(ModAttachments.BLOOD_STAINS.get(), left);
    }
  }

  /** Lets blood of a given colour drip from a place on the body, or from the latest wound. */
  public static void spillFrom(LivingEntity living, int place, int color) {
    if (!DriedGround.enabled()) return;
    if (!(living.level() instanceof ServerLevel level)) return;
    if (!living.isAlive() || living.isInWater() || living.isSpectator()) return;

    Vec3 at = place != 0 ? HitPlaces.world(living, place) : wound(living);
    DamageEventHandler.let(
        level,
        living,
        List.of(
            BloodLetting.drip(
                new double[] {at.x, at.y, at.z},
                new double[] {living.getX() - living.xo, 0, living.getZ() - living.zo})),
        at,
        color & 0xffffff);
  }

  /** Simulates one drop of blood thrown from {@code start} with the given velocity. */
  public static void spill(ServerLevel level, Vec3 start, Vec3 velocity, int color, float size) {
    if (level == null || start == null || velocity == null) return;
    if (!DriedGround.enabled()) return;
    // A size of zero or less becomes 1.
    BloodPhysics.simulate(level, start, velocity, color & 0xffffff, size <= 0 ? 1.0F : size);
  }
}
