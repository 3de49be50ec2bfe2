/*
 * Fixed named spots, each with a display label, a world position and a heading written in radians,
 * such as PI / 2.
 */
package ru.daltezo.walk;

enum TraversalCheckpoint {
    FOOD_COURT("Окно фудкорта · 3-й этаж", -58.0f, 10.2f, 379.32f, 0.0f),
    /**
     * Same x and y as FOOD_COURT, 4.48 further along z.
     */
    FOOD_COURT_MARK("Окно фудкорта · верхом на Марке", -58.0f, 10.2f, 383.80f, 0.0f),
    ROOF_HAY("Крыша и стог · Коновалова", 287.5f, 0.0f, 376.8f,
            (float) (Math.PI / 2.0)),
    WEB_PROMENADE("Паутина · южный променад", -125.0f, 0.0f, 479.0f,
            (float) (Math.PI / 2.0)),
    MOTORCYCLES("Мотопарковка · Черокова, 22", -590.4f, 0.0f, 277.4f,
            -2.4190264f);

    final String label;
    final float x;
    final float y;
    final float z;
    final float heading;

    TraversalCheckpoint(String label, float x, float y, float z, float heading) {
        this.label = label;
        this.x = x;
        this.y = y;
        this.z = z;
        this.heading = heading;
    }
}
