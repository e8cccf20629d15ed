/*
 * Splits each side patch that drops onto a solid's top into two pieces: a vertical piece down to
 * that top, and a flat piece running back along it toward lower depth. For each lane, project
 * finds the highest qualifying top and asks floorEnd where support ends, where a solid rises above
 * the floor, or where MAX_REACH runs out. Lanes are keyed by their exact h-range. Once a lane has
 * met a floor, its later patches are dropped.
 */
package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * Interrupts wall patches when the wrapped face reaches a walkable floor and
 * continues them along that floor.
 */
public final class WallFloorContact {
	/** Maximum distance a patch is carried along the floor. */
	public static final double MAX_REACH = 0.75;

	private static final double EPS = 1.0E-6;

	private WallFloorContact() {
	}

	public static List<WallSurfaceWrap.Patch> project(
		List<WallSurfaceWrap.Patch> patches,
		List<WallSurfaceWrap.Solid> solids,
		double maxFlow
	) {
		List<WallSurfaceWrap.Patch> out = new ArrayList<>();
		// Holds lanes that have already turned onto a floor, so only the first floor contact in
		// each lane is kept.
		HashSet<Lane> blocked = new HashSet<>();
		var supportCache = new HashMap<Lane, List<WallSurfaceWrap.Solid>>();
		for (WallSurfaceWrap.Patch p : patches) {
			Lane lane = new Lane(p.minH(), p.maxH());
			if (blocked.contains(lane)) {
				continue;
			}
			if (p.underside() || p.topside()) {
				out.add(p);
				continue;
			}

			double h = (p.minH() + p.maxH()) * 0.5;
			// Holds solids whose h-range strictly contains the lane's centre; this is computed
			// once per lane because h depends only on the lane.
			List<WallSurfaceWrap.Solid> supports = supportCache.computeIfAbsent(
				lane, ignored -> solids.stream().filter(s -> h > s.minH() && h < s.maxH()).toList()
			);
			double floorY = Double.NEGATIVE_INFINITY;
			for (WallSurfaceWrap.Solid s : supports) {
				// A solid qualifies when it starts before startD, reaches at least to startD, and
				// has its top within the patch's drop from startY to endY.
				if (
					s.minD() < p.startD() - EPS
						&& s.maxD() >= p.startD() - EPS
						&& s.maxY() <= p.startY() + EPS
						&& s.maxY() >= p.endY() - EPS
				) {
					floorY = Math.max(floorY, s.maxY());
				}
			}
			if (!Double.isFinite(floorY)) {
				out.add(p);
				continue;
			}

			// Flow grows by one per unit of drop, so startFlow 0, startY 2 and floorY 1.25 give
			// 0.75.
			double flowAtFloor = p.startFlow() + p.startY() - floorY;
			if (p.startY() - floorY > EPS) {
				out.add(new WallSurfaceWrap.Patch(
					p.minH(), p.maxH(), p.startY(), floorY, p.startD(), p.startD(),
					p.startFlow(), flowAtFloor, false
				));
			}
			double floorEndD = floorEnd(supports, floorY, p.startD());
			// Bounded by MAX_REACH, the remaining flow budget and the supported run; with maxFlow
			// 1 and flowAtFloor 0.75 the flat piece is at most 0.25 long.
			double span = Math.min(Math.min(MAX_REACH, maxFlow - flowAtFloor), p.startD() - floorEndD);
			if (span > EPS) {
				out.add(new WallSurfaceWrap.Patch(
					p.minH(), p.maxH(), floorY, floorY, p.startD(), p.startD() - span,
					flowAtFloor, flowAtFloor + span, false, true
				));
			}
			blocked.add(lane);
			if (out.size() >= 4096) {
				break;
			}
		}
		return List.copyOf(out);
	}

	/**
	 * Walks from startD toward lower depth over the intervals between solid edges and startD -
	 * MAX_REACH, testing each interval's midpoint. It returns the last depth before support at y
	 * ends or a solid rises above y; the TreeSet merges equal edges and intervals under EPS are
	 * skipped.
	 */
	private static double floorEnd(List<WallSurfaceWrap.Solid> supports, double y, double startD) {
		TreeSet<Double> cuts = new TreeSet<>();
		cuts.add(startD - MAX_REACH);
		for (WallSurfaceWrap.Solid s : supports) {
			if (s.minD() < startD) {
				cuts.add(s.minD());
			}
			if (s.maxD() < startD) {
				cuts.add(s.maxD());
			}
		}

		double end = startD;
		for (double boundary : cuts.descendingSet()) {
			if (end - boundary <= EPS) {
				continue;
			}
			double mid = (end + boundary) * 0.5;
			boolean supported = false;
			boolean vertical = false;
			for (WallSurfaceWrap.Solid s : supports) {
				if (mid <= s.minD() || mid >= s.maxD()) {
					continue;
				}
				if (Math.abs(s.maxY() - y) <= EPS && s.minY() < y - EPS) {
					supported = true;
				}
				if (s.minY() <= y + EPS && s.maxY() > y + EPS) {
					vertical = true;
				}
			}
			if (!supported || vertical) {
				return end;
			}
			end = boundary;
			if (startD - end >= MAX_REACH) {
				return end;
			}
		}
		return end;
	}

	private record Lane(double minH, double maxH) {}
}
