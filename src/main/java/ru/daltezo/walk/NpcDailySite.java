/*
 * Fixed world spots for daily activities, each with a kind, display label, position and facing.
 * `fixture` turns a site into a solid rectangular footprint of a kind-specific size and height,
 * rotated by the site's heading.
 */
package ru.daltezo.walk;

final class NpcDailySite {
    enum Kind { COFFEE, BENCH, SIGN }

    static final NpcDailySite COFFEE = new NpcDailySite(Kind.COFFEE, "Кофе у Плазы",
            -43.25f, 0f, 469.70f, (float) Math.PI / 2f);
    static final NpcDailySite BENCH = new NpcDailySite(Kind.BENCH, "Скамья у южного входа",
            -52.80f, 0f, 470.10f, (float) Math.PI);
    static final NpcDailySite SIGN = new NpcDailySite(Kind.SIGN, "Указатель у Плазы",
            -47.20f, 0f, 472.40f, (float) Math.PI);
    static final NpcDailySite PLAZA_CAFE = new NpcDailySite(
            Kind.COFFEE, "Кофейня на первом этаже Плазы",
            -55.40f, 0f, 435.75f, (float) Math.PI / 2f);
    /**
     * Second spot at the same cafe, with the same label and heading, 1.36 further along z.
     */
    static final NpcDailySite PLAZA_CAFE_GUEST = new NpcDailySite(
            Kind.COFFEE, PLAZA_CAFE.label,
            PLAZA_CAFE.x, PLAZA_CAFE.y, PLAZA_CAFE.z + 1.36f, PLAZA_CAFE.heading);
    static final NpcDailySite[] ALL = {COFFEE, BENCH, SIGN, PLAZA_CAFE, PLAZA_CAFE_GUEST};

    final Kind kind;
    final String label;
    final float x, y, z, heading;

    NpcDailySite(Kind kind, String label, float x, float y, float z, float heading) {
        this.kind = kind;
        this.label = label;
        this.x = x;
        this.y = y;
        this.z = z;
        this.heading = heading;
    }

    /**
     * Dimensions per kind are half width, front and back offsets along the facing, and height.
     */
    World.Solid fixture() {
        switch (kind) {
            case COFFEE: return rectangle(0.61f, -1.03f, -0.52f, 1.99f);
            case BENCH: return rectangle(0.93f, 0.31f, 0.75f, 0.86f);
            case SIGN: return rectangle(0.54f, -1.07f, -0.86f, 1.80f);
            default: throw new AssertionError(kind);
        }
    }

    /**
     * Local x spans ±`halfWidth` and local z runs from `front` to `back`. Corners are turned by
     * `heading` and moved to the site's x/z; y is not used. Example: at heading π/2 local (-0.61,
     * -1.03) lands at (x+1.03, z-0.61).
     */
    private World.Solid rectangle(float halfWidth, float front, float back, float height) {
        float cos = (float) Math.cos(heading);
        float sin = (float) Math.sin(heading);
        float[] ring = {
                -halfWidth, front, halfWidth, front, halfWidth, back, -halfWidth, back
        };
        for (int i = 0; i < ring.length; i += 2) {
            float localX = ring[i], localZ = ring[i + 1];
            ring[i] = x + cos * localX - sin * localZ;
            ring[i + 1] = z + sin * localX + cos * localZ;
        }
        World.Solid solid = new World.Solid(new float[][]{ring});
        solid.height = height;
        return solid;
    }
}
