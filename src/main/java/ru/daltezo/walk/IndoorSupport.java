/*
 * Builds a height-aware indoor collision and support model from a JSON payload holding a footprint
 * region, flat slabs (decks and walls, each with a bottom and top height) and straight ramps whose
 * top rises linearly along their axis. The queries floorBelow, ceilingAbove and the contact
 * overloads scan slabs and ramps around a circle at (x, z) within a vertical band.
 * mountedFloorLimit and mountedProbeY let a ramp lift a floor limit or a probe height. The
 * constructor widens the bounds over every shape first, then buckets slabs into fixed-width X
 * columns that slabsNear uses to cut the scan, falling back to all slabs when the bucket cannot
 * cover the query.
 */
package ru.daltezo.walk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class IndoorSupport {
    private static final float THICKNESS = 0.21F;
    private static final float STEP_SKIN = 0.001F;
    private static final float EDGE_SKIN = 0.0001F;
    private static final float INDEX_RADIUS = 1.0F;
    private static final float COLUMN_WIDTH = 8.0F;
    private static final int MAX_COLUMNS = 128;
    private static final float RAMP_SUPPORT_TOLERANCE = 0.18F;

    private final World.Solid region;
    private final SlabSet slabs;
    private final Ramp[] ramps;
    private final int firstColumn;
    private final SlabSet[] columns;
    /**
     * Bounds start at the region and are widened by expand during construction only; inBounds and
     * the column range both read the final values.
     */
    private float minX;
    private float maxX;
    private float minZ;
    private float maxZ;

    IndoorSupport(JSONObject payload) throws Exception {
        this.region = new World.Solid(payload.getJSONArray("region"));
        this.minX = this.region.minX;
        this.maxX = this.region.maxX;
        this.minZ = this.region.minZ;
        this.maxZ = this.region.maxZ;

        this.slabs = new SlabSet(readSlabs(payload.getJSONArray("decks"), true),
                readSlabs(payload.getJSONArray("walls"), false));
        JSONArray rampPayload = payload.getJSONArray("ramps");
        this.ramps = new Ramp[rampPayload.length()];
        for (int i = 0; i < this.ramps.length; ++i) {
            this.ramps[i] = new Ramp(rampPayload.getJSONArray(i));
            expand(this.ramps[i].shape);
        }
        // Must run after every expand call so the first column covers the widest slab or ramp
        // minus the index padding.
        this.firstColumn = column(this.minX - INDEX_RADIUS);
        this.columns = buildColumns();
    }

    private Slab[] readSlabs(JSONArray payload, boolean deck) throws Exception {
        Slab[] result = new Slab[payload.length()];
        for (int i = 0; i < result.length; ++i) {
            JSONArray row = payload.getJSONArray(i);
            boolean diningFacade = false;
            World.Solid shape = new World.Solid(row.getJSONArray(0));
            // Deck rows are [ring, top] and get a fixed thickness below the top; wall rows are
            // [ring, bottom, top].
            float top = (float) row.getDouble(deck ? 1 : 2);
            float limit;
            if (deck) {
                limit = top - THICKNESS;
            } else {
                limit = (float) row.getDouble(1);
                // The flag is set only when the row index, top and minX all match the fixed values
                // tested here; contact skips flagged walls when ignorePane is true.
                diningFacade = (i == 30 && Math.abs(top - 11.43F) < 0.004F
                        && Math.abs(shape.minX + 56.2803F) < 0.004F) || (i == 283
                        && Math.abs(top - 16.4F) < 0.004F && Math.abs(shape.minX + 49.344F) < 0.004F);
            }
            result[i] = new Slab(shape, limit, top, diningFacade);
            expand(shape);
        }
        return result;
    }

    private void expand(World.Solid shape) {
        minX = Math.min(minX, shape.minX);
        maxX = Math.max(maxX, shape.maxX);
        minZ = Math.min(minZ, shape.minZ);
        maxZ = Math.max(maxZ, shape.maxZ);
    }

    boolean contains(float x, float z) {
        return region.contains(x, z);
    }

    boolean overlaps(float x, float z, float radius) {
        return region.hit(x, z, radius);
    }

    boolean overlaps(World.Footprint candidate) {
        return candidate.overlaps(region);
    }

    private static int column(float x) {
        return (int) Math.floor(x / COLUMN_WIDTH);
    }

    private SlabSet[] buildColumns() {
        // The negated form also rejects NaN and infinite bounds, leaving columns null so every
        // lookup uses the full slab set.
        if (!(minX >= -Float.MAX_VALUE && maxX <= Float.MAX_VALUE && minX <= maxX)) {
            return null;
        }
        // Example: minX -20 and maxX 30 give firstColumn floor(-21/8) = -3 and last column
        // floor(31/8) = 3, so count is 7; more than MAX_COLUMNS disables indexing.
        long count = (long) column(maxX + INDEX_RADIUS) - firstColumn + 1L;
        if (count > MAX_COLUMNS) {
            return null;
        }
        SlabSet[] buckets = new SlabSet[(int) count];
        for (int i = 0; i < buckets.length; ++i) {
            int candidate = firstColumn + i;
            buckets[i] = new SlabSet(inColumn(slabs.decks, candidate), inColumn(slabs.walls, candidate));
        }
        return buckets;
    }

    /**
     * Keeps a slab when the column lies between the columns of its X extent padded by INDEX_RADIUS
     * on each side, so a slab within one unit of a column edge appears in both columns. Only X is
     * indexed; Z is left to the shape hit tests.
     */
    private static Slab[] inColumn(Slab[] source, int column) {
        ArrayList<Slab> local = new ArrayList<>();
        for (Slab slab : source) {
            if (column >= column(slab.shape.minX - INDEX_RADIUS)
                    && column <= column(slab.shape.maxX + INDEX_RADIUS)) {
                local.add(slab);
            }
        }
        // Reuses the source array rather than a copy when every slab falls in this column.
        return local.size() == source.length ? source : local.toArray(new Slab[0]);
    }

    private SlabSet slabsNear(float x, float radius) {
        // Buckets are padded by INDEX_RADIUS only, so a larger or negative radius, or a non-finite
        // x, must search every slab.
        if (!(columns != null && radius >= 0.0F && radius <= INDEX_RADIUS && Math.abs(x) <= Float.MAX_VALUE)) {
            return slabs;
        }
        long index = (long) column(x) - firstColumn;
        if (index < 0L || index >= columns.length) {
            return slabs;
        }
        return columns[(int) index];
    }

    float floorBelow(float x, float z, float maxY, float radius) {
        // A zero radius is raised to a tiny skin so a point exactly on a slab edge still counts as
        // supported.
        float deckRadius = Math.max(radius, EDGE_SKIN);
        SlabSet local = slabsNear(x, deckRadius);
        // Returns negative infinity when nothing lies at or below maxY; wall tops count as floors
        // too, and a strict comparison keeps the earlier slab on equal heights.
        float best = flatFloor(local.decks, x, z, maxY, deckRadius, Float.NEGATIVE_INFINITY);
        best = flatFloor(local.walls, x, z, maxY, deckRadius, best);
        for (Ramp ramp : ramps) {
            float s = ramp.along(x, z);
            // Ramps support only when the centre point itself lies on the ramp, unlike slabs,
            // which are tested with the radius.
            if (ramp.contains(x, z, s)) {
                float deckY = ramp.topAt(s);
                if (deckY <= maxY && deckY > best) {
                    best = deckY;
                }
            }
        }
        return best;
    }

    private static float flatFloor(Slab[] source, float x, float z, float maxY, float radius, float best) {
        for (Slab slab : source) {
            if (slab.top <= maxY && slab.top > best && slab.shape.hit(x, z, radius)) {
                best = slab.top;
            }
        }
        return best;
    }

    /**
     * Returns current unless a ramp near the point has its deck at s no higher than current plus
     * STEP_SKIN and no lower than elevation minus the tolerance. Then the limit rises to the
     * higher ramp top one radius behind or ahead. Example: a ramp from 0 to 2 over length 10 at s
     * 5 with radius 0.5 has deck 1.0 and neighbours 0.9 and 1.1, so current 1.0 becomes 1.1.
     */
    float mountedFloorLimit(float x, float z, float radius, float elevation, float current) {
        if (!inBounds(x, z, radius)) {
            return current;
        }
        float limit = current;
        for (Ramp ramp : ramps) {
            float s = ramp.along(x, z);
            if (s < -radius || s > ramp.length + radius || !ramp.inLane(x, z)) {
                continue;
            }
            float deck = ramp.topAt(s);
            if (deck > current + STEP_SKIN || deck < elevation - RAMP_SUPPORT_TOLERANCE) {
                continue;
            }
            float forward = Math.max(ramp.topAt(s - radius), ramp.topAt(s + radius));
            limit = Math.max(limit, forward);
        }
        return limit;
    }

    /**
     * Carries the frame's offset above the ramp deck over to the probe point; the first ramp whose
     * deck lies within tolerance of frameElevation wins. Example: frame 1.1 over deck 1.0 with the
     * probe's deck at 1.2 gives 1.3.
     */
    float mountedProbeY(float x, float z, float frameElevation, float probeX, float probeZ) {
        if (!inBounds(x, z, 0.0F) && !inBounds(probeX, probeZ, 0.0F)) {
            return frameElevation;
        }
        for (Ramp ramp : ramps) {
            float s = ramp.along(x, z);
            float probeS = ramp.along(probeX, probeZ);
            // Skips a ramp when both points lie before its start or both past its end, or when
            // either point is outside its lane.
            if (Math.max(s, probeS) < 0.0F || Math.min(s, probeS) > ramp.length
                    || !ramp.inLane(x, z) || !ramp.inLane(probeX, probeZ)) {
                continue;
            }
            float deck = ramp.topAt(s);
            if (Math.abs(frameElevation - deck) <= RAMP_SUPPORT_TOLERANCE) {
                return ramp.topAt(probeS) + frameElevation - deck;
            }
        }
        return frameElevation;
    }

    boolean contact(float x, float z, float radius, float maxFloor, float elevation, float bandHeight, World.Contact result) {
        return contact(x, z, radius, maxFloor, elevation, bandHeight, result, null);
    }

    boolean contact(float x, float z, float radius, float maxFloor, float elevation, float bandHeight, World.Contact result, World.Footprint footprint) {
        return contact(x, z, radius, maxFloor, elevation, bandHeight, result, footprint, false);
    }

    /**
     * With a null result the first blocking shape returns true at once. Otherwise each candidate
     * passes result to shape.contact, which does not stop the scan, and the outcome is whether
     * result.depth ended positive.
     */
    boolean contact(float x, float z, float radius, float maxFloor, float elevation, float bandHeight, World.Contact result, World.Footprint footprint, boolean ignorePane) {
        if (!inBounds(x, z, radius)) {
            return false;
        }
        SlabSet local = slabsNear(x, radius);
        for (Slab wall : local.walls) {
            // A wall blocks only when its height span overlaps the band from elevation to
            // bandHeight.
            if ((!ignorePane || !wall.diningFacade) && wall.top > elevation && wall.bottom < bandHeight
                    && hit(wall.shape, x, z, radius, result, footprint)) {
                return true;
            }
        }
        for (Slab deck : local.decks) {
            // Decks no higher than maxFloor plus STEP_SKIN are steppable and never block.
            if (!(deck.top > maxFloor + STEP_SKIN && deck.top > elevation
                    && deck.bottom < bandHeight)) {
                continue;
            }
            if (hit(deck.shape, x, z, radius, result, footprint)) {
                return true;
            }
        }
        for (Ramp ramp : ramps) {
            float s = ramp.along(x, z);
            float reach = ramp.alongReach(x, z, radius);
            if (reach < 0.0F || s + reach < 0.0F || s - reach > ramp.length) {
                continue;
            }
            // topAt at s minus and plus reach gives the ramp height at both ends of the stretch
            // the circle covers; low holds the higher top and high the lower underside.
            float localLow = ramp.topAt(s - reach);
            float localHigh = ramp.topAt(s + reach);
            float low = Math.max(localLow, localHigh);
            float high = Math.min(localLow, localHigh) - THICKNESS;
            // Skips the ramp when its highest top is at or below elevation or its lowest underside
            // is at or above bandHeight.
            if (low <= elevation || high >= bandHeight) {
                continue;
            }
            // The blocking height is the deck under the centre when the centre is on the ramp,
            // else the higher top in reach.
            float level = ramp.contains(x, z, s) ? ramp.topAt(s) : low;
            if (!(level > maxFloor + STEP_SKIN)) {
                continue;
            }
            if (hit(ramp.shape, x, z, radius, result, footprint)) {
                return true;
            }
        }
        return result != null && result.depth > 0.0F;
    }

    private static boolean hit(World.Solid shape, float x, float z, float radius, World.Contact result, World.Footprint footprint) {
        if (result == null) {
            return shape.hit(x, z, radius) && (footprint == null || footprint.overlaps(shape));
        } else {
            shape.contact(x, z, radius, result, footprint);
            return false;
        }
    }

    /**
     * Returns positive infinity when out of bounds or when nothing lies at or above elevation.
     */
    float ceilingAbove(float x, float z, float radius, float elevation) {
        if (!inBounds(x, z, radius)) {
            return Float.POSITIVE_INFINITY;
        }
        SlabSet local = slabsNear(x, radius);
        float best = flatCeiling(local.decks, x, z, radius, elevation, Float.POSITIVE_INFINITY);
        best = flatCeiling(local.walls, x, z, radius, elevation, best);
        for (Ramp ramp : ramps) {
            float s = ramp.along(x, z);
            float reach = ramp.alongReach(x, z, radius);
            if (reach < 0.0F || s + reach < 0.0F || s - reach > ramp.length) {
                continue;
            }
            float low = Math.max(
                    ramp.topAt(s - reach) - THICKNESS,
                    ramp.topAt(s + reach) - THICKNESS);
            float high = Math.min(ramp.topAt(s - reach), ramp.topAt(s + reach)) - THICKNESS;
            // A ramp counts only when even its higher underside in reach is at or above elevation;
            // the ceiling is then its lower underside, clamped up to elevation. Example: tops 1.5
            // and 1.7 at elevation 1.2 give undersides 1.29 and 1.49, so 1.29.
            if (low >= elevation) {
                best = Math.min(best, Math.max(elevation, high));
            }
        }
        return best;
    }

    private static float flatCeiling(Slab[] source, float x, float z, float radius, float elevation, float best) {
        for (Slab slab : source) {
            if (slab.bottom >= elevation && slab.bottom < best && slab.shape.hit(x, z, radius)) {
                best = slab.bottom;
            }
        }
        return best;
    }

    /**
     * The box is grown by radius so circles overlapping the edge still reach the full tests.
     */
    private boolean inBounds(float x, float z, float radius) {
        return x >= minX - radius && x <= maxX + radius && z >= minZ - radius && z <= maxZ + radius;
    }

    private static final class Slab {
        final World.Solid shape;
        final float bottom;
        final float top;
        final boolean diningFacade;

        Slab(World.Solid shape, float bottom, float top, boolean diningFacade) {
            this.diningFacade = diningFacade;
            this.shape = shape;
            this.bottom = bottom;
            this.top = top;
        }
    }

    private static final class SlabSet {
        final Slab[] decks;
        final Slab[] walls;

        SlabSet(Slab[] decks, Slab[] walls) {
            this.decks = decks;
            this.walls = walls;
        }
    }

    private static final class Ramp {
        final float x0;
        final float z0;
        final float ux;
        final float uz;
        final float length;
        final float halfWidth;
        final float startY;
        final float endY;
        final World.Solid shape;

        /**
         * Rows are [[x0, z0], [x1, z1], width, startY, endY]. The negated check also rejects NaN
         * length or width.
         */
        Ramp(JSONArray row) throws Exception {
            JSONArray start = row.getJSONArray(0);
            JSONArray end = row.getJSONArray(1);
            x0 = (float) start.getDouble(0);
            z0 = (float) start.getDouble(1);
            float x1 = (float) end.getDouble(0);
            float z1 = (float) end.getDouble(1);
            float dx = x1 - x0;
            float dz = z1 - z0;
            length = (float) Math.hypot(dx, dz);
            halfWidth = (float) row.getDouble(2) * 0.5F;
            if (!(length > 0.0F) || !(halfWidth > 0.0F)) {
                throw new IllegalArgumentException("Empty indoor ramp");
            }
            ux = dx / length;
            uz = dz / length;
            startY = (float) row.getDouble(3);
            endY = (float) row.getDouble(4);
            // (px, pz) is the axis direction turned a quarter turn and scaled to half the width;
            // the ring lists the four rectangle corners and repeats the first one to close.
            float px = -uz * halfWidth;
            float pz = ux * halfWidth;
            float[][] rings = {{x0 + px, z0 + pz, x0 - px, z0 - pz,
                    x1 - px, z1 - pz, x1 + px, z1 + pz, x0 + px, z0 + pz}};
            shape = new World.Solid(rings);
        }

        float along(float x, float z) {
            return (x - x0) * ux + (z - z0) * uz;
        }

        /**
         * The absolute cross product with the unit axis is the perpendicular distance to the
         * centre line, which is unbounded along the axis.
         */
        private float distanceAcross(float x, float z) {
            return Math.abs((z - z0) * ux - (x - x0) * uz);
        }

        boolean contains(float x, float z, float s) {
            return s >= -EDGE_SKIN && s <= length + EDGE_SKIN && inLane(x, z);
        }

        boolean inLane(float x, float z) {
            return distanceAcross(x, z) <= halfWidth + EDGE_SKIN;
        }

        /**
         * Returns -1 when the circle does not reach the lane, else half the chord it cuts along
         * the lane edge. Example: radius 0.5 lying 0.3 outside gives 0.4; inside the lane the
         * result is the full radius.
         */
        float alongReach(float x, float z, float radius) {
            float across = Math.max(0.0F, distanceAcross(x, z) - halfWidth);
            return across > radius ? -1.0F : (float) Math.sqrt(radius * radius - across * across);
        }

        /**
         * Clamps to startY before the start and endY past the end, with linear interpolation
         * between. Example: length 10 rising 0 to 2 gives 0.5 at s 2.5.
         */
        float topAt(float s) {
            if (s <= EDGE_SKIN) {
                return startY;
            } else {
                return s >= length - EDGE_SKIN ? endY : startY + (endY - startY) * (s / length);
            }
        }
    }
}
