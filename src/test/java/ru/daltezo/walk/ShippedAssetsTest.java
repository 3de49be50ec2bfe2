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
    }

    @Test
    public void residentBanksPassTheirReaders() throws Exception {
        NpcDailyClips.read(assets.open(NpcDailyClips.ASSET));
        assertEquals(48, ArtemMotion.readResponse(assets.open("artem-jacket-motion.bin")).length);
        assertEquals(13, NpcResidentFaces.read(assets.open(NpcResidentFaces.MESH)).count.length);
        NpcResidentBodies.read(assets.open(NpcResidentBodies.MESH));
    }
}
