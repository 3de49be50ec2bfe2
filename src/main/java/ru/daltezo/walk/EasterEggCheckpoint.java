/*
 * Each constant marks one hidden spot with a label, a hint text, a stored position and a facing
 * heading toward a focus point, and links to the progress bit whose Egg constant has the same
 * name. approach() checks that the stored spot can still be stood on and returns a new Runner
 * placed there and facing the focus, or null if the spot is unusable.
 */
package ru.daltezo.walk;

enum EasterEggCheckpoint {
    CLINIC("Поликлиника", -89.9f, 0f, -246.5f, -90.4f, -244.15f,
            "У поликлиники все обычно спешат мимо. Попробуй задержаться на улице у входа."),
    HAT_SHOP("Папахи · Плаза, 3-й этаж", -48.32f, 10.2f, 419.2f, -48.530003f, 417.38998f,
            "На третьем этаже Плазы все смотрят на витрины вдоль стен. Пройдись как-нибудь по середине зала."),
    BOAT("Лодка у Плазы", -49.0787f, -3.65f, 347.17f, -48.77f, 338.1f,
            "За Плазой есть спуск прямо к каналу. Внизу шум торгового центра почти пропадает."),
    ELEPHANT("Слон · школа №547", 421.35f, 0f, 160.4f, 423.85f, 158.4f,
            "Мимо 547-й школы легко пройти и ни разу не взглянуть во двор. А зря."),
    CHALK_CIRCLE("Меловой круг · Decathlon", 57.32f, .1f, -237.56f, 55.62f, -237.02f,
            "У «Декатлона» все смотрят на вывески. Там стоит иногда смотреть под ноги."),
    FISHERMAN("Рыбак у канала", -40.9f, -3.65f, 349.55f, -39.25f, 349.32f,
            "Если гуляешь у Плазы, спустись на причал. На уровне воды у канала совсем другой шум."),
    POLICE_WINDOW("Отдел полиции · окно", -204.75f, 0f, -215.38f, -214.7f, -215.38f,
            "У отдела полиции с восточной стороны бывает шумно даже в тихий день."),
    /**
     * These two take their position from TraversalCheckpoint constants, so moving those
     * checkpoints moves these spots too.
     */
    ROOF_HAY("Прыжок веры · Коновалова", TraversalCheckpoint.ROOF_HAY.x, TraversalCheckpoint.ROOF_HAY.y,
            TraversalCheckpoint.ROOF_HAY.z, 289.4f, 376.8f,
            "На Коновалова загляни в ближайший подъезд со стороны двора. Оттуда район виден лучше."),
    PLAZA_WEB("Прыжок с Плазы · паутина", TraversalCheckpoint.FOOD_COURT.x, TraversalCheckpoint.FOOD_COURT.y,
            TraversalCheckpoint.FOOD_COURT.z, TraversalCheckpoint.FOOD_COURT.x, 378f,
            "На фудкорте Плазы все смотрят на меню. У дальних окон тоже стоит задержаться.");

    final String label;
    final String hint;
    final EasterEggProgress.Egg egg;
    final float x;
    final float y;
    final float z;
    private final float heading;

    EasterEggCheckpoint(String label, float x, float y, float z, float focusX, float focusZ,
                        String hint) {
        this.label = label;
        this.hint = hint;
        // Requires an Egg constant with exactly this name; if one is missing, valueOf throws
        // during enum initialization.
        this.egg = EasterEggProgress.Egg.valueOf(name());
        this.x = x;
        this.y = y;
        this.z = z;
        // Uses the same convention as the forward vector (sin h, -cos h), so the runner faces the
        // focus point; for CLINIC, atan2(-0.5, -2.35) is about -2.93 rad, facing toward +z and
        // slightly -x.
        this.heading = (float) Math.atan2(focusX - x, z - focusZ);
    }

    Runner approach(World world, RideSystem rides, WaterSystem water) {
        // The floor must exist and lie within 0.18 of the stored height, so a spot whose ground
        // has changed is refused.
        float floor = world.floorNear(x, z, y);
        if (!Float.isFinite(floor) || Math.abs(floor - y) > .18f) return null;
        // The body (radius 0.3, probed 0.4 above the floor) must be free of solids, parked rides
        // and water.
        if (!world.walkable(x, z, floor) || world.solidAt(x, z, .3f, floor + .4f)
                || rides.overlapsParked(x, z, .3f) || water.vehicleOverWater(x, z)) return null;
        Runner runner = new Runner(world);
        runner.x = x;
        // Snaps to the measured floor rather than the stored y.
        runner.y = floor;
        runner.z = z;
        runner.heading = heading;
        return runner;
    }
}
