/*
 * Opens each shipped asset with the reader the game uses and checks a few known values: the
 * district world, water, gait, web swing, map and hall; the resident route, drive, clip, motion,
 * face and body banks; and the story stage files and meshes. JUnit fails a test on any exception,
 * so a constructor or read() that rejects its file fails here even where nothing is asserted.
 */
package ru.daltezo.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.AssetManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shipped assets pass the checks of the readers that open them. */
@RunWith(RobolectricTestRunner.class)
public class ShippedAssetsTest {
    /**
     * Each test instance reads the Robolectric application and its assets.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AssetManager assets = app.getAssets();

    @Test
    public void districtLoadsWithItsCanalAndGait() throws Exception {
        World world = new World(app);
        assertTrue(world.walkable(world.spawnX, world.spawnZ));
        assertTrue(world.walkable(HatShop.X, HatShop.Z, 10.2f));
        assertEquals(1, world.climbFences.length);
        WaterSystem water = new WaterSystem(world, world.waterData);
        assertNotNull(water.boat());
        assertEquals(2, water.boardCount());
        new GaitPose(assets.open("gait.bin"));
        new WebSwing(app, world);
        assertTrue(new DistrictMap(app).grass(-600f, 600f));
        // The hall's five opponents find room around the landing.
        assertEquals(GrishaHall.FLOOR, new GrishaHall(app).enter().y, 0f);
    }

    @Test
    public void residentBanksPassTheirReaders() throws Exception {
        World world = new World(app);
        // NpcSystem takes floor heights and occupancy from World; it ignores the radius, and
        // lineClear always answers true. This gives just enough of an environment to load the
        // route bank.
        new NpcSystem(new NpcSystem.Environment() {
            @Override
            public float floor(float x, float z) {
                return world.floor(x, z);
            }

            @Override
            public boolean canOccupy(float x, float z, float radius, float feetY) {
                return world.walkable(x, z, feetY);
            }

            @Override
            public boolean lineClear(float ax, float ay, float az, float bx, float by, float bz) {
                return true;
            }
        }).loadStreetRoutes(assets.open("street-routes.bin"));
        new NpcDriveNavigation(world, app);
        NpcDailyClips.read(assets.open(NpcDailyClips.ASSET));
        // The motion response read here has 48 entries.
        assertEquals(48, ArtemMotion.readResponse(assets.open("artem-jacket-motion.bin")).length);
        assertEquals(13, NpcResidentFaces.read(assets.open(NpcResidentFaces.MESH)).count.length);
        NpcResidentBodies.read(assets.open(NpcResidentBodies.MESH));
    }

    @Test
    public void storyStagesAndPropsPassTheirReaders() throws Exception {
        assertEquals(2, BirthdayStageData.read(assets.open("story/artem_wakes.bin")).sample(0f).npcs[0].model);
        assertEquals(1, BirthdayStageData.read(assets.open("story/canal_fisherman.bin")).sample(0f).npcCount);
        // Each of the three site files must hold exactly three static props.
        for (String site : new String[]{"bakery", "grisha", "denis"})
            assertEquals(3, BirthdayStageData.read(assets.open("story/" + site + "-exterior.site")).staticProps.length);
        new BirthdayStageProps().load(app);
        // The world OBJ loads into three meshes.
        assertEquals(3, Mesh.load(app, "models/world.obj").length);
    }
}
