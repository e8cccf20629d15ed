/*
 * Keeps a grime-and-blood projection over a plan's cells, and on each update recomposes only the
 * cells whose inputs changed. The constructor groups cells into 16x16 tiles per face. It falls
 * back to the full painters when the layout is not strictly row-major per face, repeats a cell, or
 * needs more than 4096 tiles. update compares the new inputs with the last ones and composes the
 * affected cells into a scratch accumulator. It records differences per tile as a Mutation and
 * repacks those tiles into merged quads. Each published Pattern reads its own array of TileData,
 * which later updates clone rather than edit.
 */
package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;

/**
 * Retained grime projection over a model's cells, stored in 16x16 tiles per
 * face. Cells are recomposed only when their inputs change and only changed
 * tiles are repacked into quads; layouts that cannot be tiled fall back to the
 * full paint.
 */
public final class IncrementalGrimeMesh {
  /**
   * Tile side length. The masks u&15 and v&15 and the byte coordinate v*16+u (0..255) all depend
   * on it being 16.
   */
  private static final int TILE = 16;
  private static final int SLOTS = TILE * TILE;
  private static final int MAX_TILES = 4096;

  private final GrimeSamplingPlan plan;
  private final List<ModelBloodPattern.Cell> cells;
  private final List<Tile> tiles = new ArrayList<>();
  private final Map<TileKey, Integer> lookup = new HashMap<>();
  /**
   * For each native cell index, the id of its tile in both tiles and data.
   */
  private final int[] tileOf;
  /**
   * For each native cell, its compact position among its tile's occupied cells. It is stored as an
   * unsigned byte because a tile holds at most 256 cells.
   */
  private final byte[] slotOf;
  /**
   * Blood pigment per native cell from the last raw blood pattern. An alpha of -1 means the cell
   * has no pigment, and all three arrays are null while there is no blood.
   */
  private int[] bloodColor, bloodAlpha;
  private long[] bloodDate;
  /**
   * Last wetness sampled per cell; a visited cell is recomposed when its new sample differs. Every
   * entry starts at -1.
   */
  private final short[] sampledWet;
  /**
   * bloody holds the cells that currently carry pigment. changedBlood holds the cells whose
   * pigment was added, changed or removed in this update.
   */
  private final BitSet bloody = new BitSet(), changedBlood = new BitSet();
  /**
   * Scratch for pack, indexed either by 16-stride slot or by group id. pack clears it at the start
   * of each call, so packing allocates no tables per tile.
   */
  private final int[]
      packingGroups = new int[SLOTS], packingTable = new int[SLOTS * 2], packingColors = new int[SLOTS],
      packingFirst = new int[SLOTS], packingAlpha = new int[SLOTS];
  private final long[] packingDates = new long[SLOTS];
  private final boolean[] packingUsed = new boolean[SLOTS];
  private TileData[] data;
  private final boolean supported;

  /**
   * Inputs and result of the last update, used for the early return and to diff the next call.
   * fastState is false before the first incremental pass and after a full paint, which forces
   * every cell to be recomposed.
   */
  private Grime previous;
  private ModelBloodMesh.Pattern previousBlood, latest;
  private boolean fastState;
  private long recomposedCells, rebuiltTiles;

  // Scratch accumulator for one cell's source-over composition, so the
  // compose path allocates nothing per cell.
  private int color, alpha;
  private long date;
  private boolean present;
  // Native cell indices of hidden body parts; these cells never compose to
  // anything visible. Null when nothing is hidden.
  private final BitSet hiddenCells;

  public IncrementalGrimeMesh(GrimeSamplingPlan plan) {
    this(plan, 0);
  }

  /**
   * {@code hiddenParts} is a {@link BodyGrime} part bitmask (0 for
   * {@link #IncrementalGrimeMesh(GrimeSamplingPlan)}); cells of hidden parts
   * are never drawn.
   */
  public IncrementalGrimeMesh(GrimeSamplingPlan plan, int hiddenParts) {
    this.plan = Objects.requireNonNull(plan);
    cells = plan.cells();
    int n = cells.size();
    hiddenCells = hiddenCells(plan, hiddenParts);
    tileOf = new int[n];
    slotOf = new byte[n];
    sampledWet = new short[n];
    Arrays.fill(sampledWet, (short) -1);
    HashMap<FaceKey, FaceState> last = new HashMap<>();
    ArrayList<BuildingTile> building = new ArrayList<>();
    // Lambdas can capture only effectively final locals, so the mutable state of the walk lives in
    // one-element arrays.
    boolean[] valid = {true};
    FaceState[] recentFace = {null};
    BuildingTile[] recentTile = {null};
    int[] recentTileIndex = {-1};
    // Receives cells in layout order. The first broken rule clears valid, and every later call
    // then returns at once.
    ModelBloodLayout.CellConsumer consumer = (index, face, u, v, width, height) -> {
      if (!valid[0]) {
        return;
      }
      if (width <= 0 || height <= 0 || u < 0 || v < 0 || u >= width || v >= height) {
        valid[0] = false;
        return;
      }
      // Consecutive cells usually share a face and a tile, so the last face and tile are cached to
      // skip map lookups.
      FaceState faceState = recentFace[0];
      if (faceState == null
          || faceState.key.face != face
          || faceState.key.width != width
          || faceState.key.height != height) {
        FaceKey key = new FaceKey(face, width, height);
        faceState = last.computeIfAbsent(key, FaceState::new);
        recentFace[0] = faceState;
      }
      // Row-major ordinal within the face, which must strictly rise per face. This rejects
      // out-of-order and repeated cells: on a width-40 face, (u=3, v=1) is 43 and may not follow
      // (u=5, v=1) at 45.
      long ordinal = (long) v * width + u;
      if (ordinal <= faceState.last) {
        valid[0] = false;
        return;
      }
      faceState.last = ordinal;
      int tileU = u / TILE, tileV = v / TILE;
      BuildingTile tile = recentTile[0];
      int id = recentTileIndex[0];
      if (tile == null
          || tile.key.face != face
          || tile.key.width != width
          || tile.key.height != height
          || tile.key.u != tileU
          || tile.key.v != tileV) {
        TileKey key = new TileKey(face, width, height, tileU, tileV);
        Integer found = lookup.get(key);
        if (found == null) {
          // Needing a tile past the cap makes the whole layout unsupported rather than partly
          // tiled.
          if (building.size() >= MAX_TILES) {
            valid[0] = false;
            return;
          }
          id = building.size();
          tile = new BuildingTile(key);
          building.add(tile);
          // lookup is filled during the walk so later cells of the same tile find it. It is
          // cleared again if the layout turns out invalid.
          lookup.put(key, id);
        } else {
          id = found;
          tile = building.get(id);
        }
        recentTile[0] = tile;
        recentTileIndex[0] = id;
      }
      // Local row-major slot using the tile's clipped width, not 16. Tile later converts it to a
      // 16-stride coordinate.
      int slot = (v & 15) * tile.width + (u & 15);
      if (tile.indices[slot] >= 0) {
        valid[0] = false;
        return;
      }
      tile.indices[slot] = index;
      tile.count++;
      tileOf[index] = id;
    };
    // A ModelBloodLayout streams its cells directly. Any other list is read cell by cell under the
    // same checks.
    if (cells instanceof ModelBloodLayout layout) {
      layout.forEachCell(consumer);
    } else {
      for (int i = 0; i < n; i++) {
        ModelBloodPattern.Cell cell = cells.get(i);
        consumer.accept(i, cell.face(), cell.u(), cell.v(), cell.width(), cell.height());
      }
    }
    supported = valid[0];
    if (supported) {
      // Compacting each Tile also fills slotOf, so slotOf is meaningful only when the layout is
      // supported.
      for (BuildingTile tile : building) {
        tiles.add(new Tile(tile, slotOf));
      }
    }
    data = new TileData[tiles.size()];
    if (!supported) {
      // An invalid layout publishes no partial tile indices.
      tiles.clear();
      lookup.clear();
      data = new TileData[0];
    }
  }

  public boolean supported() {
    return supported;
  }

  public long recomposedCells() {
    return recomposedCells;
  }

  public long rebuiltTiles() {
    return rebuiltTiles;
  }

  /**
   * Returns the cached pattern for unchanged inputs, the full paint for unsupported or unusual
   * input, and otherwise the incremental result. The recompose and rebuild counters describe this
   * call only.
   */
  public ModelBloodMesh.Pattern update(Grime grime, ModelBloodMesh.Pattern rawBlood) {
    Objects.requireNonNull(grime);
    rebuiltTiles = 0L;
    recomposedCells = 0L;
    // Blood is compared by reference, so a new Pattern object with equal contents still counts as
    // changed.
    if (grime.equals(previous) && rawBlood == previousBlood && latest != null) {
      return latest;
    }
    // validBlood is skipped only when the same blood object was already accepted in an incremental
    // pass.
    if (!supported
        || grime.clean()
        || cells.isEmpty()
        || !(fastState && rawBlood == previousBlood || validBlood(rawBlood))) {
      return legacy(grime, rawBlood);
    }
    // With unchanged grime, only the cells in changedBlood are visited; any grime change visits
    // every cell.
    boolean all = !fastState || !grime.equals(previous);
    // soot forces recomposition of every visited cell when the layers or soot spots differ.
    // Otherwise a visited cell is recomposed only if its wetness or pigment changed.
    boolean soot =
        !fastState
            || !grime.layers().equals(previous.layers())
            || !GrimeSpots.soot(grime.spots()).equals(GrimeSpots.soot(previous.spots()));
    changedBlood.clear();
    // Old pigment is cleared first and its cells are marked changed, so cells that lose blood are
    // recomposed without it.
    if (!fastState || rawBlood != previousBlood) {
      changedBlood.or(bloody);
      for (int i = bloody.nextSetBit(0); i >= 0; i = bloody.nextSetBit(i + 1)) {
        bloodAlpha[i] = -1;
      }
      bloody.clear();
      if (rawBlood == null || rawBlood.pixels().isEmpty()) {
        bloodAlpha = null;
        bloodColor = null;
        bloodDate = null;
      } else {
        // The arrays are allocated once and then reused. Filling alpha with -1 keeps cells without
        // pigment empty.
        if (bloodAlpha == null) {
          bloodColor = new int[cells.size()];
          bloodAlpha = new int[cells.size()];
          bloodDate = new long[cells.size()];
          Arrays.fill(bloodAlpha, -1);
        }
        for (ModelBloodMesh.Quad pixel : rawBlood.pixels()) {
          int i = nativeIndex(pixel.cell());
          bloody.set(i);
          changedBlood.set(i);
          bloodColor[i] = pixel.color();
          // Pigment alpha is the full-strength render alpha scaled by the pixel's strength, which
          // validBlood limited to (0, MOST_STRENGTH].
          bloodAlpha[i] = Math.round(BloodPigment.renderAlpha(1F) * pixel.strength());
          bloodDate[i] = pixel.depositedAt();
        }
      }
    }
    List<Grime.Layer> layers = grime.layers();
    GrimeSamplingPlan.LayerPlan[] layerPlans = new GrimeSamplingPlan.LayerPlan[layers.size()];
    for (int i = 0; i < layerPlans.length; i++) {
      layerPlans[i] = plan.layer(layers.get(i));
    }
    // One Mutation per tile, created lazily when the first cell of that tile differs.
    Mutation[] mutations = new Mutation[data.length];
    boolean changed = false, geometryChanged = !fastState;
    // Walks either every index or the set bits of changedBlood. nextSetBit returns -1 past the
    // last bit, which ends the loop.
    for (int i = all ? 0 : changedBlood.nextSetBit(0);
        i >= 0 && i < cells.size();
        i = all ? i + 1 : changedBlood.nextSetBit(i + 1)) {
      int wet = plan.wet(i, grime);
      if (soot || wet != sampledWet[i] || changedBlood.get(i)) {
        sampledWet[i] = (short) wet;
        recomposedCells++;
        compose(i, wet, layers, layerPlans, plan.sootSpot(i, grime));
        int tileId = tileOf[i], slot = Byte.toUnsignedInt(slotOf[i]);
        TileData oldTile = data[tileId];
        int oldOffset = oldTile == null ? -1 : oldTile.indexOf(slot);
        // -1 stands for a cell with no visible content, the same marker Mutation uses for absent
        // entries.
        int nextAlpha = present ? alpha : -1;
        // A difference is recorded only if the cell is present now or had an entry before, and it
        // had no entry or its alpha, color or date differ. A cell absent both before and after is
        // skipped.
        if ((oldOffset >= 0 || present)
            && (oldOffset < 0
                || oldTile.alphaAt(oldOffset) != nextAlpha
                || oldTile.colorAt(oldOffset) != color
                || oldTile.dateAt(oldOffset) != date)) {
          changed = true;
          Mutation mutation = mutations[tileId];
          if (mutation == null) {
            mutation = mutations[tileId] = new Mutation(tiles.get(tileId), oldTile);
          }
          // A cell that appears or vanishes changes the visible index, which must then be rebuilt.
          if (oldOffset >= 0 != present) {
            geometryChanged = true;
          }
          mutation.colors[slot] = color;
          mutation.alpha[slot] = (short) nextAlpha;
          mutation.dates[slot] = date;
        }
      }
    }
    if (changed || !fastState) {
      // The data array is cloned, so patterns already returned keep reading their own snapshot.
      // Tiles that were not repacked share their TileData objects.
      TileData[] next = data.clone();
      for (int i = 0; i < next.length; i++) {
        Mutation mutation = mutations[i];
        if (mutation == null) {
          continue;
        }
        next[i] = pack(tiles.get(i), mutation);
        rebuiltTiles++;
      }
      int[] visible;
      // The visible list is rebuilt in native cell order from cells that have an entry. It is
      // reused only when the last result was an incremental Pixels view.
      if (geometryChanged
          || latest == null
          || !(latest.pixels() instanceof Pixels oldPixels)) {
        int count = 0;
        for (TileData tile : next) {
          if (tile != null) {
            count += tile.count;
          }
        }
        visible = new int[count];
        int offset = 0;
        for (int i = 0; i < cells.size(); i++) {
          TileData tile = next[tileOf[i]];
          if (tile != null && tile.indexOf(Byte.toUnsignedInt(slotOf[i])) >= 0) {
            visible[offset++] = i;
          }
        }
      } else {
        // No cell appeared or vanished, so the visible index is reused.
        visible = oldPixels.visible;
      }
      ArrayList<Group> groups = new ArrayList<>();
      for (TileData tile : next) {
        if (tile != null) {
          groups.addAll(tile.groups);
        }
      }
      // Each group's first is its lowest native cell index, so the merged quads follow the native
      // order of each group's first cell.
      groups.sort(Comparator.comparingInt(Group::first));
      ArrayList<ModelBloodMesh.Quad> merged = new ArrayList<>();
      for (Group group : groups) {
        merged.addAll(group.quads);
      }
      // data becomes next only after the Pattern is built. Both then refer to the same array,
      // which the next update clones before changing.
      latest = new ModelBloodMesh.Pattern(new Pixels(cells, visible, tileOf, slotOf, next), List.copyOf(merged));
      data = next;
    }
    // Recorded even when nothing changed, so the next call diffs against these inputs.
    previous = grime;
    previousBlood = rawBlood;
    fastState = true;
    return latest;
  }

  private ModelBloodMesh.Pattern legacy(Grime grime, ModelBloodMesh.Pattern blood) {
    // Full repaint with the item or body painter. Clearing fastState makes the next incremental
    // pass recompose every cell and rebuild the visible list.
    latest = ModelBloodMesh.build(plan.isItem()
        ? ItemGrimePattern.paint(cells, grime, blood, plan.itemSurface())
        : GrimePattern.paint(cells, grime, plan.surface(), blood));
    previous = grime;
    previousBlood = blood;
    fastState = false;
    return latest;
  }

  private boolean validBlood(ModelBloodMesh.Pattern blood) {
    if (blood != null) {
      for (ModelBloodMesh.Quad pixel : blood.pixels()) {
        // Written as a negated conjunction so that a NaN strength also fails. A null blood pattern
        // is accepted.
        if (!(pixel.strength() > 0
            && pixel.strength() <= BloodPigment.MOST_STRENGTH
            && nativeIndex(pixel.cell()) >= 0)) {
          return false;
        }
      }
    }
    return true;
  }

  private int nativeIndex(ModelBloodPattern.Cell cell) {
    // Out-of-range coordinates would select the wrong tile, so they map to -1 before the lookup.
    if (cell.u() < 0
        || cell.v() < 0
        || cell.u() >= cell.width()
        || cell.v() >= cell.height()) {
      return -1;
    }
    Integer id = lookup.get(new TileKey(cell.face(), cell.width(), cell.height(), cell.u() / TILE, cell.v() / TILE));
    // Searches the tile's occupied cells for the 16-stride coordinate. Returns -1 when the cell is
    // not part of the layout.
    return id == null ? -1 : tiles.get(id).nativeIndex((cell.v() & 15) * TILE + (cell.u() & 15));
  }

  /** The hidden-cell set for the build-time mask, or null when nothing hides. */
  private static BitSet hiddenCells(GrimeSamplingPlan plan, int hiddenParts) {
    ModelWounds.Surface surface = plan.surface();
    // A zero mask, an item plan, a missing surface or a zero-width surface all hide nothing.
    if (hiddenParts == 0 || plan.isItem() || surface == null || surface.width() == 0D) {
      return null;
    }
    BitSet result = new BitSet();
    // Height is floored at 0.1 so the division stays finite. y is clamped to [0, 1], while x /
    // width is passed on unclamped.
    double height = Math.max(0.1D, surface.height());
    int cellCount = plan.cells().size();
    for (int i = 0; i < cellCount; i++) {
      double v = PortMath.clamp(surface.y(i) / height, 0D, 1D);
      int part = BodyGrime.part(surface.x(i) / surface.width(), v);
      // Bit number part of the mask selects that part; for example hiddenParts 0b101 hides parts 0
      // and 2.
      if ((hiddenParts & 1 << part) != 0) {
        result.set(i);
      }
    }
    return result.isEmpty() ? null : result;
  }

  /**
   * Composes cell {@code i}'s layers, soot and blood pigment into the scratch
   * accumulator; the pigment is drawn under the first material deposited after it.
   */
  private void compose(int i, int wet, List<Grime.Layer> layers, GrimeSamplingPlan.LayerPlan[] plans, Grime.Spot soot) {
    // The accumulator is reset first, so hidden cells and cells with no content return with
    // present false.
    present = false;
    alpha = 0;
    color = 0;
    date = 0L;
    boolean drawn = false;
    boolean any = false;
    if (hiddenCells != null && hiddenCells.get(i)) {
      return; // hidden part: nothing is drawn
    }
    // A null bloodAlpha means no blood at all; -1 for one cell means that cell has none.
    int pigmentAlpha = bloodAlpha == null ? -1 : bloodAlpha[i];
    long pigmentDate = bloodDate == null ? 0L : bloodDate[i];
    for (int l = 0; l < layers.size(); l++) {
      Grime.Layer layer = layers.get(l);
      if (!plans[l].covers(i, layer)) {
        continue;
      }
      any = true;
      // Pigment with date 0 goes under the first covering material. Dated pigment goes under the
      // first material deposited after it.
      if (pigmentAlpha >= 0 && !drawn && (pigmentDate == 0L || pigmentDate < layer.depositedAt())) {
        over(bloodColor[i], pigmentAlpha, pigmentDate);
        drawn = true;
      }
      int gray = plans[l].shade(i);
      // Wetness darkens the shade by laying black with alpha wet over it. For example, wet 128 on
      // gray 200 gives 200*127/255 ≈ 99.6, rounded to 100 per channel.
      if (wet != 0) {
        gray = overColor(0, wet, gray, 255);
      }
      over(gray, GrimeOpacity.materialAlpha(layer.kind()), layer.depositedAt());
    }
    if (soot != null) {
      any = true;
      if (pigmentAlpha >= 0 && !drawn && (pigmentDate == 0L || pigmentDate < soot.depositedAt())) {
        over(bloodColor[i], pigmentAlpha, pigmentDate);
        drawn = true;
      }
      int gray = plan.sootShade(i);
      if (wet != 0) {
        gray = overColor(0, wet, gray, 255);
      }
      over(gray, GrimeOpacity.materialAlpha(5), soot.depositedAt());
    }
    if (!any) {
      // No material: pigment first, then wetness darkens toward black.
      if (pigmentAlpha >= 0) {
        over(bloodColor[i], pigmentAlpha, pigmentDate);
      }
      if (wet != 0) {
        // On a bare cell the wet overlay keeps the pigment's date, or 0 when there is no pigment.
        over(0, wet, pigmentAlpha >= 0 ? pigmentDate : 0L);
      }
    } else if (pigmentAlpha >= 0 && !drawn) {
      over(bloodColor[i], pigmentAlpha, pigmentDate);
    }
    // Under material, the cell's date is at least the pigment's.
    if (any && pigmentAlpha >= 0) {
      date = Math.max(date, pigmentDate);
    }
  }

  /** One source-over step onto the scratch accumulator. */
  private void over(int srcGray, int srcAlpha, long srcDate) {
    // The first source is taken as is, because the accumulator starts transparent.
    if (!present) {
      color = srcGray;
      alpha = srcAlpha;
      date = srcDate;
      present = true;
      return;
    }
    // Each of the three 8-bit channels is blended separately. Example: white at alpha 51 over
    // black at alpha 255 gives ai=0.2, ao=0.8, a=1, so each channel is round(255*0.2)=51; the
    // result is 0x333333 with alpha 255.
    double ai = srcAlpha / 255D;
    double ao = (alpha / 255D) * (1D - ai);
    double a = ai + ao;
    int c = 0;
    for (int shift = 16; shift >= 0; shift -= 8) {
      int ca = srcGray >> shift & 255;
      int cb = color >> shift & 255;
      c |= (int) Math.round((ca * ai + cb * ao) / a) << shift;
    }
    color = c;
    alpha = (int) Math.round(a * 255D);
    // The date is that of the latest source, not the newest date; compose raises it to the pigment
    // date afterwards.
    date = srcDate;
  }

  /** Source-over of one color onto another, returning only the color. */
  private static int overColor(int srcGray, int srcAlpha, int dstGray, int dstAlpha) {
    // Callers here pass dstAlpha 255, so a is 1 and the result is a plain weighted mix.
    double ai = srcAlpha / 255D;
    double ao = (dstAlpha / 255D) * (1D - ai);
    double a = ai + ao;
    int c = 0;
    for (int shift = 16; shift >= 0; shift -= 8) {
      int ca = srcGray >> shift & 255;
      int cb = dstGray >> shift & 255;
      c |= (int) Math.round((ca * ai + cb * ao) / a) << shift;
    }
    return c;
  }

  /**
   * Turns one tile's per-ordinal values into a TileData. It groups cells by (color, date), merges
   * runs of equal group and alpha into rectangles, and stores the values compactly. Returns null
   * when no cell in the tile is present.
   */
  private TileData pack(Tile tile, Mutation source) {
    int[] group = packingGroups, table = packingTable,
        colors = packingColors, first = packingFirst;
    int[] quadAlpha = packingAlpha;
    long[] dates = packingDates;
    // The scratch arrays are shared by every pack call, so they are reset here. group and
    // quadAlpha are indexed by 16-stride coordinate; colors, dates and first are indexed by group
    // id.
    Arrays.fill(group, -1);
    Arrays.fill(table, -1);
    Arrays.fill(quadAlpha, -1);
    int groupCount = 0, count = 0, uniformColor = 0, uniformAlpha = 0;
    long uniformDate = 0L;
    boolean colorConstant = true, alphaConstant = true, dateConstant = true;
    for (int ordinal = 0; ordinal < source.alpha.length; ordinal++) {
      if (source.alpha[ordinal] < 0) continue;
      int slot = Byte.toUnsignedInt(tile.coordinates[ordinal]);
      int alpha = source.alpha[ordinal], color = source.colors[ordinal];
      long date = source.dates[ordinal];
      if (count++ == 0) {
        uniformColor = color; uniformAlpha = alpha; uniformDate = date;
      } else {
        colorConstant &= uniformColor == color; alphaConstant &= uniformAlpha == alpha;
        dateConstant &= uniformDate == date;
      }
      // 512-entry open-addressing table keyed by (color, date) with linear probing. A tile holds
      // at most 256 cells, so there are at most 256 groups and the table never fills.
      int hash = (int) ModelWounds.mix(date ^ color) & 511;
      while (table[hash] >= 0 && (colors[table[hash]] != color || dates[table[hash]] != date)) hash = (hash + 1) & 511;
      // A new group starts with first at Integer.MAX_VALUE so the min below records its first
      // native index.
      if (table[hash] < 0) {
        table[hash] = groupCount++; colors[table[hash]] = color;
        dates[table[hash]] = date; first[table[hash]] = Integer.MAX_VALUE;
      }
      group[slot] = table[hash]; quadAlpha[slot] = alpha;
      // first ends as the smallest native cell index in the group, which later orders the groups.
      first[table[hash]] = Math.min(first[table[hash]], tile.indices[ordinal]);
    }
    if (count == 0) return null;
    ArrayList<List<ModelBloodMesh.Quad>> byGroup = new ArrayList<>(groupCount);
    for (int i = 0; i < groupCount; i++) byGroup.add(null);
    boolean[] done = packingUsed; Arrays.fill(done, false);
    // Greedy row-major merge: from each unmerged slot, extend right over equal group and alpha,
    // then extend the whole span down row by row. width and height are exclusive end coordinates
    // here. A 3x2 block starting at u=4, v=1 ends with width 7 and height 3, giving a 3x2 quad.
    for (int slot = 0; slot < SLOTS; slot++) {
      int alpha = quadAlpha[slot], g = group[slot];
      // Cells with zero alpha keep an entry in TileData but produce no quad. Slots beyond a
      // clipped edge have group -1, which stops any extension.
      if (done[slot] || alpha <= 0 || g < 0) continue;
      int u = slot & 15, v = slot >>> 4, width = u + 1, height = v + 1;
      while (width < TILE && same(slot + width - u, g, alpha, group, quadAlpha, done)) width++;
      boolean match = true; while (match && height < TILE) { for (int x = u; x < width; x++) if (!same(height * TILE + x, g, alpha, group, quadAlpha, done)) { match = false; break; } if (match) height++; }
      for (int y = v; y < height; y++) for (int x = u; x < width; x++) done[y * TILE + x] = true;
      TileKey key = tile.key; List<ModelBloodMesh.Quad> out = byGroup.get(g); if (out == null) byGroup.set(g, out = new ArrayList<>());
      // The quad's origin is the tile origin plus the local offset, in face coordinates.
      out.add(new ModelBloodMesh.Quad(new ModelBloodPattern.Cell(key.face, key.u * TILE + u, key.v * TILE + v, key.width, key.height), width - u, height - v, colors[g], alpha, dates[g]));
    }
    ArrayList<Group> groups = new ArrayList<>(groupCount);
    for (int g = 0; g < groupCount; g++) { List<ModelBloodMesh.Quad> out = byGroup.get(g); groups.add(new Group(first[g], out == null ? List.of() : List.copyOf(out))); }
    // Dense means every occupied cell of the tile is present. Compact ordinal then equals offset,
    // and the Mutation arrays are kept without copying or an ordinal table.
    boolean dense = count == tile.indices.length;
    // A field equal for every present cell is stored only as its uniform value, with a null array.
    byte[] ordinals = dense ? null : new byte[count]; int[] tileColors = colorConstant ? null : dense ? source.colors : new int[count];
    short[] alphas = alphaConstant ? null : dense ? source.alpha : new short[count]; long[] tileDates = dateConstant ? null : dense ? source.dates : new long[count];
    // Offsets are filled in rising ordinal order, which keeps ordinals sorted for find.
    int offset = 0; if (!dense) for (int ordinal = 0; ordinal < source.alpha.length; ordinal++) if (source.alpha[ordinal] >= 0) { if (ordinals != null) ordinals[offset] = (byte) ordinal; if (tileColors != null) tileColors[offset] = source.colors[ordinal]; if (alphas != null) alphas[offset] = source.alpha[ordinal]; if (tileDates != null) tileDates[offset] = source.dates[ordinal]; offset++; }
    return new TileData(ordinals, count, tileColors, alphas, tileDates, uniformColor, uniformAlpha, uniformDate, List.copyOf(groups));
  }

  private static boolean same(int cell, int group, int alpha, int[] groups, int[] alphas, boolean[] done) {
    return !done[cell] && groups[cell] == group && alphas[cell] == alpha;
  }

  /**
   * Binary search over unsigned bytes that must be in ascending order. Returns the position, or -1
   * when the value is absent.
   */
  private static int find(byte[] values, int wanted) {
    int low = 0, high = values.length - 1;
    while (low <= high) { int middle = (low + high) >>> 1; int value = Byte.toUnsignedInt(values[middle]); if (value < wanted) low = middle + 1; else if (value > wanted) high = middle - 1; else return middle; }
    return -1;
  }

  // Estimated array size: 24-byte header plus payload, rounded up to 8 bytes.
  private static long arrayBytes(int length, int componentBytes) {
    // For example, 10 ints: 24 + 40 + 7 = 71, masked down to 64.
    return (24L + (long) length * componentBytes + 7L) & ~7L;
  }

  /** Approximate retained bytes for static and cached incremental state. */
  public long retainedBytes() {
    // Rough estimate. BitSet.size() is in bits, hence the division by 8.
    int n = cells.size();
    long total = 12288L              // fixed overhead
        + arrayBytes(n, 4)           // int[] tileOf
        + arrayBytes(n, 1)           // byte[] slotOf
        + arrayBytes(n, 2)           // short[] sampledWet
        + 48L
        + bloody.size() / 8          // bloody set
        + changedBlood.size() / 8    // changedBlood set
        + arrayBytes(data.length, 8); // TileData[] data
    if (bloodAlpha != null) {
      total += 2 * arrayBytes(n, 4)  // bloodColor + bloodAlpha
          + arrayBytes(n, 8);        // bloodDate
    }
    for (Tile tile : tiles) {
      total += 192L                 // Tile object and key
          + arrayBytes(tile.indices.length, 4)      // int[] indices
          + arrayBytes(tile.coordinates.length, 1); // byte[] coordinates
    }
    for (TileData tile : data) {
      if (tile != null) {
        total += 128L               // TileData object
            + (tile.ordinals == null ? 0 : arrayBytes(tile.ordinals.length, 1))
            + (tile.colors == null ? 0 : arrayBytes(tile.colors.length, 4))
            + (tile.alpha == null ? 0 : arrayBytes(tile.alpha.length, 2))
            + (tile.dates == null ? 0 : arrayBytes(tile.dates.length, 8));
        for (Group group : tile.groups) {
          total += 64L + group.quads.size() * 96L;
        }
      }
    }
    // A Pixels view costs only its visible index, while any other pixel list is counted per quad.
    if (latest != null) {
      total += 128L // Pattern object
          + (long) latest.merged().size() * (latest.pixels() instanceof Pixels ? 8 : 96)
          + (latest.pixels() instanceof Pixels reader
              ? 32L + reader.visible.length * 4L
              : (long) latest.pixels().size() * 96);
    }
    return total;
  }

  /**
   * Mutable tile used only during construction. indices is in local row-major order, with -1 for
   * unoccupied slots.
   */
  private static final class BuildingTile {
    final TileKey key;
    final int width, height;
    final int[] indices;
    int count;

    BuildingTile(TileKey key) {
      this.key = key;
      // Edge tiles are clipped to the face; width 40 with tile u=2 gives min(16, 40-32) = 8
      // columns.
      width = Math.min(TILE, key.width - key.u * TILE);
      height = Math.min(TILE, key.height - key.v * TILE);
      indices = new int[width * height];
      Arrays.fill(indices, -1);
    }
  }

  private static final class FaceState {
    final FaceKey key;
    /**
     * Ordinal of the last cell seen on this face. Starting at -1 lets ordinal 0 pass.
     */
    long last = -1L;

    FaceState(FaceKey key) {
      this.key = key;
    }
  }

  /**
   * Final per-tile layout, holding occupied cells only, in row-major order.
   */
  private static final class Tile {
    final TileKey key;
    final int[] indices;
    final byte[] coordinates;

    Tile(BuildingTile tile, byte[] slotOf) {
      key = tile.key;
      indices = new int[tile.count];
      coordinates = new byte[tile.count];
      int offset = 0;
      for (int v = 0; v < tile.height; v++) {
        for (int u = 0; u < tile.width; u++) {
          int index = tile.indices[v * tile.width + u];
          if (index < 0) {
            continue;
          }
          indices[offset] = index;
          // Row-major iteration makes the coordinates strictly ascending, which the binary search
          // in nativeIndex relies on.
          coordinates[offset] = (byte) (v * TILE + u);
          // slotOf records the compact offset that Mutation and TileData use as the ordinal.
          slotOf[index] = (byte) offset++;
        }
      }
    }

    int nativeIndex(int coordinate) {
      int at = find(coordinates, coordinate);
      return at < 0 ? -1 : indices[at];
    }
  }

  private record TileKey(int face, int width, int height, int u, int v) {
    @Override
    public boolean equals(Object other) {
      return other instanceof TileKey key
          && face == key.face
          && width == key.width
          && height == key.height
          && u == key.u
          && v == key.v;
    }

    @Override
    public int hashCode() {
      return ((((face * 31 + width) * 31 + height) * 31 + u) * 31) + v;
    }
  }

  private record FaceKey(int face, int width, int height) {
    @Override
    public boolean equals(Object other) {
      return other instanceof FaceKey key && face == key.face && width == key.width && height == key.height;
    }

    @Override
    public int hashCode() {
      return (face * 31 + width) * 31 + height;
    }
  }

  /**
   * Packed values for a tile's present cells. Offsets index the arrays, and ordinals are compact
   * positions in Tile. A null ordinals array means the tile is dense; any other null array means
   * one uniform value.
   */
  private static final class TileData {
    final byte[] ordinals;
    final int[] colors;
    final short[] alpha;
    final long[] dates;
    final int count, uniformColor, uniformAlpha;
    final long uniformDate;
    final List<Group> groups;

    TileData(
        byte[] ordinals,
        int count,
        int[] colors,
        short[] alpha,
        long[] dates,
        int uniformColor,
        int uniformAlpha,
        long uniformDate,
        List<Group> groups) {
      this.ordinals = ordinals;
      this.count = count;
      this.colors = colors;
      this.alpha = alpha;
      this.dates = dates;
      this.uniformColor = uniformColor;
      this.uniformAlpha = uniformAlpha;
      this.uniformDate = uniformDate;
      this.groups = groups;
    }

    /**
     * A dense tile maps an ordinal to itself; otherwise this returns -1 when the ordinal is not
     * present.
     */
    int indexOf(int ordinal) {
      return ordinals == null ? ordinal : find(ordinals, ordinal);
    }

    int ordinalAt(int offset) {
      return ordinals == null ? offset : Byte.toUnsignedInt(ordinals[offset]);
    }

    int colorAt(int offset) {
      return colors == null ? uniformColor : colors[offset];
    }

    int alphaAt(int offset) {
      return alpha == null ? uniformAlpha : alpha[offset];
    }

    long dateAt(int offset) {
      return dates == null ? uniformDate : dates[offset];
    }
  }

  /**
   * Full-size working copy of a tile's values, indexed by compact ordinal, with alpha -1 marking
   * absent cells.
   */
  private static final class Mutation {
    final int[] colors;
    final short[] alpha;
    final long[] dates;

    Mutation(Tile tile, TileData old) {
      int length = tile.indices.length;
      colors = new int[length];
      alpha = new short[length];
      dates = new long[length];
      Arrays.fill(alpha, (short) -1);
      if (old != null) {
        for (int offset = 0; offset < old.count; offset++) {
          int ordinal = old.ordinalAt(offset);
          colors[ordinal] = old.colorAt(offset);
          alpha[ordinal] = (short) old.alphaAt(offset);
          dates[ordinal] = old.dateAt(offset);
        }
      }
    }
  }

  /**
   * first is the lowest native index among the group's cells, and quads holds its merged
   * rectangles.
   */
  private record Group(int first, List<ModelBloodMesh.Quad> quads) {
    @Override
    public boolean equals(Object other) {
      return other instanceof Group group && first == group.first
          && (quads == group.quads || quads != null && quads.equals(group.quads));
    }

    @Override
    public int hashCode() {
      return first * 31 + (quads == null ? 0 : quads.hashCode());
    }
  }

  /**
   * Read-only list of the visible cells as 1x1 quads, computed on access from the tile snapshot it
   * holds.
   */
  private static final class Pixels extends AbstractList<ModelBloodMesh.Quad> implements RandomAccess {
    final List<ModelBloodPattern.Cell> cells;
    final int[] visible;
    final int[] tileOf;
    final byte[] slotOf;
    final TileData[] data;

    Pixels(List<ModelBloodPattern.Cell> cells, int[] visible, int[] tileOf, byte[] slotOf, TileData[] data) {
      this.cells = cells;
      this.visible = visible;
      this.tileOf = tileOf;
      this.slotOf = slotOf;
      this.data = data;
    }

    @Override
    public int size() {
      return visible.length;
    }

    @Override
    public ModelBloodMesh.Quad get(int index) {
      // Maps a list position to a native cell, then to its tile and its offset in this snapshot.
      int native_ = visible[Objects.checkIndex(index, visible.length)];
      int slot = Byte.toUnsignedInt(slotOf[native_]);
      TileData tile = data[tileOf[native_]];
      int at = tile.indexOf(slot);
      return new ModelBloodMesh.Quad(cells.get(native_), 1, 1, tile.colorAt(at), tile.alphaAt(at), tile.dateAt(at));
    }
  }
}
