/*
 * Draws the fisherman scene from a binary story asset, which is loaded once and cached, whenever
 * the eye is within DRAW_RANGE horizontally. A load failure is logged once and stops any further
 * attempts.
 */
package ru.daltezo.walk;

import android.util.Log;

import java.io.IOException;

/** Draws the seated fisherman's idle pose when the camera is near. */
final class CanalFishermanRenderer {
    private static final float DRAW_RANGE = 42f;

    private BirthdayStageData data;
    private boolean unavailable;

    BirthdayStageData load(Scene scene) throws IOException {
        if (data == null) {
            data = BirthdayStageData.read(scene.context.getAssets()
                    .open("story/canal_fisherman.bin"));
        }
        return data;
    }

    void drawIdle(Scene scene, NpcRenderer npcs,
            float eyeX, float eyeY, float eyeZ, float[] lightDir) {
        float dx = eyeX - CanalFisherman.X, dz = eyeZ - CanalFisherman.Z;
        if (unavailable || dx * dx + dz * dz > DRAW_RANGE * DRAW_RANGE)
            return;
        try {
            BirthdayStageData demo = load(scene);
            // Time 0 is sampled on every call, so the pose never animates here.
            BirthdayStageData.Frame frame = demo.sample(0f);
            BirthdayStageProps props = scene.authoredProps();
            // Props are drawn in two passes around the NPC, first with the final flag false, then
            // with it true.
            props.draw(scene.vp, lightDir, eyeX, eyeY, eyeZ,
                    demo, frame, false);
            // The first NPC in the frame is taken as the fisherman.
            BirthdayStageData.Npc fisher = frame.npcs[0];
            npcs.drawStory(scene, eyeX, eyeY, eyeZ, lightDir,
                    false, fisher.model, fisher.palette, fisher.pose,
                    fisher.extra);
            props.draw(scene.vp, lightDir, eyeX, eyeY, eyeZ,
                    demo, frame, true);
        } catch (IOException exception) {
            unavailable = true;
            Log.e("PearlWalk", "Cannot load the seated canal fisherman",
                    exception);
        }
    }
}
