package ru.daltezo.walk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL renderer and the game loop. The constructor builds every subsystem that WalkActivity
 * restores in onCreate, with no GL call, on the UI thread. Frames are drawn only when doFrame
 * asks for one: presentAt gives the frame time, and onDrawFrame steps the run under the rides
 * monitor, places the camera and draws. Input arrives on the UI thread and is buffered for the
 * next frame.
 */
final class Scene implements GLSurfaceView.Renderer {
    private static final String WORLD_VERTEX =
        "attribute vec3 aPos;attribute vec2 aUv;attribute vec4 aColor;"
      + "uniform mat4 uVP;uniform vec3 uEye;"
      + "varying lowp vec4 vColor;varying mediump vec2 vUv;varying lowp float vFog;"
      + "void main(){gl_Position=uVP*vec4(aPos,1.);vColor=aColor;vUv=aUv;"
      + "vFog=smoothstep(140.,620.,length(aPos-uEye));}";

    // The uv grid gives flat colours a faint checker, so large surfaces still show their scale.
    private static final String WORLD_FRAGMENT =
        "precision mediump float;uniform vec3 uSky;uniform float uLight;"
      + "varying lowp vec4 vColor;varying mediump vec2 vUv;varying lowp float vFog;"
      + "void main(){vec2 cell=step(.5,fract(vUv));float tone=.93+.07*abs(cell.x-cell.y);"
      + "gl_FragColor=vec4(mix(vColor.rgb*tone*uLight,uSky,vFog),1.);}";

    /**
     * The hero is six unit boxes placed from the GaitPose uniforms: aPos.w is the part (0 torso,
     * 1 head, 2 and 3 legs, 4 and 5 arms). uPose[i] holds GaitPose.uniforms[4i..4i+3], so
     * uPose[0] and uPose[1] are the feet, uPose[2] the hip, uPose[3] lean, twist and roll,
     * uPose[4] and uPose[5] the arms (shoulder, elbow, spread, head turn) and uPose[7].yz head
     * pitch and torso lift. Feet are in the runner's frame, where forward is -z; uBody places
     * that frame at the runner (x, y, z, heading).
     */
    private static final String HERO_VERTEX =
        "attribute vec4 aPos;attribute vec3 aNormal;"
      + "uniform mat4 uVP;uniform vec4 uPose[8];uniform vec4 uBody;"
      + "varying lowp vec3 vColor;varying lowp float vShade;"
      + "vec2 rot(vec2 v,float a){float c=cos(a),s=sin(a);return vec2(v.x*c-v.y*s,v.x*s+v.y*c);}"
      + "vec3 limb(vec3 from,vec3 to,vec3 p,float width){"
      + "return mix(from,to,.5-p.y)+vec3(p.x,0.,p.z)*width;}"
      + "void main(){float part=aPos.w;vec3 p=aPos.xyz,n=aNormal;"
      + "vec3 hip=vec3(uPose[2].x,.92+uPose[2].y,uPose[2].z);"
      + "if(part<.5){p*=vec3(.38,.6,.22);p.y+=.3;p.yz=rot(p.yz,-uPose[3].x);"
      + "p.xz=rot(p.xz,uPose[3].y);p+=hip+vec3(0.,uPose[7].z,0.);vColor=vec3(.25,.36,.52);}"
      + "else if(part<1.5){p*=.22;p.yz=rot(p.yz,uPose[7].y);p.xz=rot(p.xz,uPose[4].w);"
      + "p+=hip+vec3(0.,.73+uPose[7].z,.3*uPose[3].x);vColor=vec3(.86,.68,.55);}"
      + "else if(part<3.5){vec3 foot=part<2.5?uPose[0].xyz:uPose[1].xyz;"
      + "p=limb(hip+vec3(part<2.5?.1:-.1,0.,0.),foot,p,.14);vColor=vec3(.18,.2,.24);}"
      + "else{vec4 arm=part<4.5?uPose[4]:uPose[5];float side=part<4.5?1.:-1.;"
      + "vec3 shoulder=hip+vec3(side*(.24+arm.z),.55+uPose[7].z,.3*uPose[3].x);"
      + "vec3 hand=shoulder+.64*vec3(0.,-cos(arm.x),-sin(arm.x));"
      + "p=limb(shoulder,hand,p,.1);vColor=vec3(.25,.36,.52);}"
      + "p.xz=rot(p.xz,uBody.w);n.xz=rot(n.xz,uBody.w);"
      + "vShade=.62+.38*max(0.,dot(normalize(n),normalize(vec3(.4,.8,.3))));"
      + "gl_Position=uVP*vec4(p+uBody.xyz,1.);}";

    private static final String HERO_FRAGMENT =
        "precision mediump float;uniform float uLight;"
      + "varying lowp vec3 vColor;varying lowp float vShade;"
      + "void main(){gl_FragColor=vec4(vColor*vShade*uLight,1.);}";

    /**
     * Where the tidal blades wait, in the Plaza gallery near the Plaza's entrance.
     */
    private static final float BLADES_X = -52.0F, BLADES_Y = 0.85F, BLADES_Z = 458.0F;
    private static final float DEFAULT_PITCH = 0.035F, DEFAULT_DISTANCE = 3.85F;
    private static final float MIN_PITCH = -0.45F, MAX_PITCH = 1.2F;
    private static final float MIN_DISTANCE = 1.6F, MAX_DISTANCE = 9.0F;
    /**
     * The camera aims this far above the runner's feet, which is also what onCreate puts in
     * cameraY.
     */
    private static final float CAMERA_HEIGHT = 1.1F;
    /**
     * The edge warning shows within this distance of the play ring.
     */
    private static final float EDGE_WARNING = 2.5F;

    final Context context;
    final World world;
    Runner runner;
    final RideSystem rides;
    final WaterSystem water;
    final NpcSystem npcs;
    final BirthdayScenario birthday;
    final EasterEggProgress easterEggs = new EasterEggProgress();
    final HeroInventory inventory = new HeroInventory(BLADES_X, BLADES_Y, BLADES_Z);
    final CourierTerritories couriers;
    final DayCycle day = new DayCycle();
    final HeroVitals vitals = new HeroVitals();
    final DistrictMap map;
    final NpcKeyStore npcKeys;
    final NpcEncounters encounters;
    final SceneAudio audio;
    final PoliceWindow policeWindow = new PoliceWindow();
    final VladCrowd vladCrowd;
    final ClinicConversation clinic;
    final SeryogaStaging seryogaStaging = new SeryogaStaging();
    final ImpactEffects impacts = new ImpactEffects();
    private final GaitPose gait;
    private final ChaseCamera camera = new ChaseCamera();
    private final ChaseCamera.Solid cameraSolid;
    private final ChaseCamera.Floor cameraFloor;
    /**
     * Written on the UI thread by WalkActivity, read by the frame.
     */
    volatile LiveCutscene liveCutscene;

    // GL state for the renderers, valid on the GL thread once ready.
    final float[] vp = new float[16];
    final float[] planes = new float[24];
    int width, height;
    private final float[] projection = new float[16], view = new float[16];
    private final float[] lighting = new float[4], sky = new float[3];
    private Mesh[] meshes;
    private MeshGroup[] groups;
    private boolean vertexArrays;
    private int worldProgram, worldPosition, worldUv, worldColor;
    private int worldViewProjection, worldEye, worldSky, worldLight;
    private int heroProgram, heroPosition, heroNormal, heroBuffer, heroVertices;
    private int heroViewProjection, heroPose, heroBody, heroLight;
    private BirthdayStageProps props;

    // Device facts, written once GL is up and read by the graphics panel.
    volatile String gpuName, glVersion;
    volatile int textureLimit, depthBits, samples;
    volatile boolean softwareGpu;
    volatile int frames;
    volatile boolean ready;

    // The camera. onCreate writes these before GL starts; afterwards the frame changes them
    // under the rides monitor, as saveRun reads them.
    float yaw, pitch = DEFAULT_PITCH, desiredDistance = DEFAULT_DISTANCE, cameraY;

    // What the HUD and doFrame read each frame.
    volatile float hudX, hudZ, hudYaw, hudHeading;
    volatile float markGoalX = Float.NaN, markGoalZ = Float.NaN;
    volatile String territoryStatus;
    volatile boolean webNotice, webAvailable;
    volatile RideSystem.Kind riding;
    volatile boolean inWater, paddling;
    volatile float swimStamina = 1F;
    volatile boolean npcPassenger, markRiding;
    volatile int rideKph;
    volatile String actionLabel;
    volatile float paintProgress;
    volatile boolean attackAvailable, hallGrabbed;
    volatile String hallMoveLabel, hallDoorObjective, hallDoorCaption;
    volatile int hallRemaining = -1;
    volatile GrishaHall.DoorTarget hallDoorTarget;
    volatile boolean hallFighting;
    volatile float hallDoorAudioLevel;
    volatile int hallDoorCue;
    volatile float motorVolumeLeft, motorVolumeRight, motorPitch = 1F;
    volatile BoatDialogue.Line boatSpeech;
    volatile float boatSpeechOffset;
    volatile String rideNotice;
    volatile boolean atEdge;
    volatile int rideInputGeneration;
    volatile boolean voiceNearby;
    volatile String voiceListener;
    volatile int voiceListenerId = -1;
    volatile boolean voiceDetectionEnabled;
    volatile int heldVoiceListener = -1;
    private volatile NpcSystem.GuideView guide;
    private volatile boolean territoryMode = true;
    private volatile int traversal;

    // Frame timing: presentAt and resetPresentationTime come from the UI thread.
    private volatile long presentedAt;
    private volatile int presentedFps = 60;
    private volatile boolean presentationReset = true;
    private long previousPresentation;

    // Input buffered from the UI thread; the frame takes it under the same lock.
    private final Object input = new Object();
    private final DesktopInput desktop = new DesktopInput();
    private float stickX, stickY, lookYaw, lookPitch, zoomRatio = 1F;
    private boolean jumpRequested, climbRequested, respawnRequested;

    // Combat, impacts, the territories, Grisha's hall and the scene's sounds.
    /**
     * How long the action button is held at the sign to paint it.
     */
    private static final float PAINT_SECONDS = 2.4F;
    private final HeroCombat combat = new HeroCombat();
    private final HeroMelee melee = new HeroMelee();
    private final HallMoves hallMoves = new HallMoves();
    final GrishaHall hall;
    private final ImpactAudio impactAudio;
    private final HeroItemRenderer heroItems = new HeroItemRenderer();
    private final BladeTrailRenderer bladeTrails = new BladeTrailRenderer();
    private final HallPulseRenderer hallPulses = new HallPulseRenderer();
    private ImpactRenderer impactRenderer;
    private final NpcSystem.HeroDamage heroDamage = this::hurtHero;
    private final HeroCombat.BladeOcclusion bladeOcclusion = this::bladeBlocked;
    private final HeroCombat.FantasyContact bladeContact = this::bladeStrikes;
    /**
     * The outdoor runner, kept while the hall's own runner is played; null outside the hall.
     */
    private Runner outdoors;
    /**
     * The hall clip the runner entered with, so the same clip does not bring the runner back in.
     */
    private LiveCutscene hallClip;
    private volatile boolean inHall;
    private boolean attackRequested, guardHeld, actionHeld, actionPressed, actionKeyHeld;
    private boolean knockRequested;
    private float paintTime, footfall;
    private final float[] knockHand = new float[4];

    Scene(Context context, World world) throws Exception {
        this.context = context;
        this.world = world;
        runner = new Runner(world);
        yaw = world.spawnYaw;
        cameraY = runner.y + CAMERA_HEIGHT;
        // Courier bicycles park with the other vehicles, so the ride list holds them from the
        // start.
        rides = new RideSystem(world, CourierTerritories.parking(world));
        water = new WaterSystem(world, world.waterData, rides::vehicleSolidAt);
        cameraSolid = water::cameraSolid;
        cameraFloor = (x, z) -> water.cameraFloor(x, z, world.floor(x, z));
        Ground ground = new Ground();
        npcs = new NpcSystem(ground, rides);
        birthday = new BirthdayScenario(npcs);
        couriers = new CourierTerritories(world, npcs, rides, ground);
        map = new DistrictMap(context);
        npcKeys = new NpcKeyStore(context);
        encounters = new NpcEncounters(context, npcs, npcKeys, NpcPlaces.EMPTY);
        vladCrowd = new VladCrowd(npcs);
        clinic = new ClinicConversation(npcs);
        gait = new GaitPose(context.getAssets().open("gait.bin"));
        audio = new SceneAudio(context);
        impactAudio = new ImpactAudio(audio);
        hall = new GrishaHall(context);
        combat.setEnabled(true);
        rides.impactListener = new Impacts();
    }

    /**
     * Vehicles push the debris they cross; their collisions dent, scatter and sound.
     */
    private final class Impacts implements RideSystem.ImpactListener {
        @Override public void moved(RideSystem.Vehicle vehicle, float previousX, float previousY,
                float previousZ, float previousHeading, float dt) {
            impacts.disturbPieces(vehicle, previousX, previousY, previousZ, dt);
        }

        @Override public void collided(RideSystem.Vehicle vehicle, RideSystem.Vehicle other,
                World.Solid solid, float x, float y, float z, float normalX, float normalZ,
                float strength) {
            ImpactEffects.Surface surface = impacts.contact(solid, other != null, x, y, z,
                    normalX, normalZ, strength, vehicle == rides.active);
            impacts.crumple(vehicle, x, y, z, normalX, normalZ, strength);
            if (other != null) impacts.crumple(other, x, y, z, -normalX, -normalZ, strength);
            impactAudio.offer(surface, x, y, z, strength);
        }
    }

    /**
     * The main crowd and the couriers walk on the outdoor world.
     */
    private final class Ground implements NpcSystem.Environment {
        @Override public boolean canOccupy(float x, float z, float radius, float feetY) {
            return world.walkable(x, z, feetY) && !World.near(world.boundary, x, z, radius)
                    && !world.solidAt(x, z, radius, feetY + 0.5F);
        }

        @Override public float floor(float x, float z) {
            return world.floor(x, z);
        }

        /**
         * Samples the segment every half metre; a solid or a point outside the play ring blocks
         * it.
         */
        @Override public boolean lineClear(float startX, float startY, float startZ,
                float endX, float endY, float endZ) {
            float length = (float) Math.hypot(endX - startX, endZ - startZ);
            int steps = Math.max(1, (int) Math.ceil(length / 0.5F));
            for (int step = 0; step <= steps; step++) {
                float t = step / (float) steps;
                float x = startX + (endX - startX) * t, z = startZ + (endZ - startZ) * t;
                if (!World.inside(world.boundary, x, z)
                        || world.solidAt(x, z, 0F, startY + (endY - startY) * t)) return false;
            }
            return true;
        }
    }

    // ---- Renderer callbacks (GL thread) ----

    @Override public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        ready = false;
        gpuName = GLES20.glGetString(GLES20.GL_RENDERER);
        glVersion = GLES20.glGetString(GLES20.GL_VERSION);
        softwareGpu = RenderProfile.isSoftwareRenderer(gpuName);
        // DepthConfig asks for ES3 whenever the config has it, and ES3 brings vertex arrays.
        vertexArrays = glVersion != null && glVersion.startsWith("OpenGL ES 3.");
        int[] value = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, value, 0);
        textureLimit = value[0];
        GLES20.glGetIntegerv(GLES20.GL_DEPTH_BITS, value, 0);
        depthBits = value[0];
        GLES20.glGetIntegerv(GLES20.GL_SAMPLES, value, 0);
        samples = value[0];
        try {
            meshes = Mesh.load(context, "models/world.obj");
            Mesh.bindBreakables(meshes, world);
            MeshVisibility.load(context, meshes);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        groups = MeshGroup.build(meshes);
        worldProgram = link(WORLD_VERTEX, WORLD_FRAGMENT);
        worldPosition = GLES20.glGetAttribLocation(worldProgram, "aPos");
        worldUv = GLES20.glGetAttribLocation(worldProgram, "aUv");
        worldColor = GLES20.glGetAttribLocation(worldProgram, "aColor");
        worldViewProjection = GLES20.glGetUniformLocation(worldProgram, "uVP");
        worldEye = GLES20.glGetUniformLocation(worldProgram, "uEye");
        worldSky = GLES20.glGetUniformLocation(worldProgram, "uSky");
        worldLight = GLES20.glGetUniformLocation(worldProgram, "uLight");
        if (vertexArrays) {
            for (Mesh mesh : meshes) mesh.prepareVertexArray(worldPosition, worldUv, worldColor);
        }
        heroProgram = link(HERO_VERTEX, HERO_FRAGMENT);
        heroPosition = GLES20.glGetAttribLocation(heroProgram, "aPos");
        heroNormal = GLES20.glGetAttribLocation(heroProgram, "aNormal");
        heroViewProjection = GLES20.glGetUniformLocation(heroProgram, "uVP");
        heroPose = GLES20.glGetUniformLocation(heroProgram, "uPose[0]");
        heroBody = GLES20.glGetUniformLocation(heroProgram, "uBody");
        heroLight = GLES20.glGetUniformLocation(heroProgram, "uLight");
        heroBuffer = heroBoxes();
        // The renderers of the crowd, rides, water, combat and story load here.
        loadCombat();
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // A save right after loading then finds the restored pose in the HUD fields.
        publishHud();
        ready = true;
    }

    @Override public void onSurfaceChanged(GL10 unused, int surfaceWidth, int surfaceHeight) {
        width = surfaceWidth;
        height = surfaceHeight;
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        Matrix.perspectiveM(projection, 0, 62F, surfaceWidth / (float) Math.max(1, surfaceHeight),
                0.1F, 1200F);
    }

    @Override public void onDrawFrame(GL10 unused) {
        if (presentationReset) {
            presentationReset = false;
            previousPresentation = 0;
        }
        long now = presentedAt;
        float elapsed = FrameClock.simulationSeconds(previousPresentation, now);
        previousPresentation = now;
        float dt = FrameClock.movementSeconds(elapsed, presentedFps);
        synchronized (rides) {
            step(dt);
        }
        placeCamera(dt);
        draw();
        frames++;
        LiveCutscene cutscene = liveCutscene;
        if (cutscene != null) cutscene.frameRendered();
        publishHud();
    }

    /**
     * One simulation step. Each subsystem has its place here, in this order: input, the clock,
     * what owns the runner (rides, water, the web, Mark, the hall, else the feet), the body pose,
     * then the crowd, combat and the story.
     */
    private void step(float dt) {
        float moveX, moveZ, sideInput, forwardInput;
        boolean jump, climb, respawn;
        synchronized (input) {
            yaw += lookYaw;
            pitch = Math.max(MIN_PITCH, Math.min(MAX_PITCH, pitch + lookPitch));
            desiredDistance = Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE,
                    desiredDistance / zoomRatio));
            lookYaw = lookPitch = 0;
            zoomRatio = 1F;
            // A held key stick wins only while the touch stick rests.
            boolean keys = desktop.moving() && stickX == 0 && stickY == 0;
            sideInput = keys ? desktop.lateral(false) : stickX;
            forwardInput = keys ? desktop.forward(false) : stickY;
            jump = jumpRequested;
            climb = climbRequested;
            respawn = respawnRequested;
            jumpRequested = climbRequested = respawnRequested = false;
        }
        if (respawn && !vitals.alive()) {
            vitals.respawn();
            runner = new Runner(world);
            yaw = world.spawnYaw;
            gait.afterRide();
        }
        day.advance(dt);
        // In the hall its own step advances the vitals.
        if (!inHall) vitals.advance(dt);
        // The stick is turned by the camera's yaw: forward is (sin yaw, -cos yaw), as for the
        // runner's heading.
        float sin = (float) Math.sin(yaw), cos = (float) Math.cos(yaw);
        moveX = sideInput * cos + forwardInput * sin;
        moveZ = sideInput * sin - forwardInput * cos;
        if (!vitals.alive()) moveX = moveZ = sideInput = forwardInput = 0;
        float slowed = fightingMovementScale();
        moveX *= slowed;
        moveZ *= slowed;
        // Rides, water, the web, Mark and the hall take the runner here when they own it.
        boolean knocking = stepHall(dt);
        if (jump && vitals.alive()) runner.jump(moveX, moveZ);
        if (climb && vitals.alive()) {
            boolean aimed = moveX * moveX + moveZ * moveZ > 0.01F;
            runner.beginFenceClimb(aimed ? moveX : (float) Math.sin(runner.heading),
                    aimed ? moveZ : -(float) Math.cos(runner.heading), water::blocksFenceClimb);
        }
        if (!knocking) runner.stepOnFoot(moveX, moveZ, sideInput, forwardInput, dt);
        gait.update(runner.world, runner, dt);
        // The crowd, mobility, outings and couriers step here, then combat, impacts and the
        // territories, then the story (birthday, clinic, Vlad's crowd, the police window,
        // Seryoga) and the live cutscene.
        stepCombat(dt);
        atEdge = World.near(world.boundary, runner.x, runner.z, EDGE_WARNING);
    }

    /**
     * A strike, a guard or a hall move holds the runner back.
     */
    private float fightingMovementScale() {
        return combat.movementScale() * melee.movementScale() * hallMoves.movementScale();
    }

    /**
     * Grisha's hall takes the runner when its clip starts: the hall's own runner is played and
     * the outdoor one waits. The exit, once Seryoga has answered at the door, finishes the hall
     * and brings the outdoor runner back; a respawn leaves the hall at the district's spawn.
     * Returns true while a knock at the door drives the runner.
     */
    private boolean stepHall(float dt) {
        LiveCutscene cutscene = liveCutscene;
        if (!inHall && cutscene != null && cutscene.shot == LiveCutscene.Shot.GRISHA_HALL
                && cutscene != hallClip) {
            hallClip = cutscene;
            outdoors = runner;
            runner = hall.enter();
            inHall = true;
        } else if (inHall && (runner.world != hall.world || hall.nearExit(runner))) {
            if (runner.world == hall.world) {
                birthday.finishHall();
                runner = outdoors;
            }
            outdoors = null;
            inHall = false;
        } else {
            return inHall && hall.stepDoor(runner, dt);
        }
        melee.cancel();
        hallMoves.reset();
        combat.cancelAttack();
        cameraY = runner.y + CAMERA_HEIGHT;
        gait.afterRide();
        return false;
    }

    /**
     * The territories and the crowd's fighters, the hero's blades, fists and hall moves, the
     * hall's fight and door, impacts and the sounds they make, then what the HUD shows of them.
     */
    private void stepCombat(float dt) {
        boolean attack, guard, action, pressed, knock;
        synchronized (input) {
            attack = attackRequested;
            // G guards and E acts from a keyboard, as the held buttons do.
            guard = guardHeld || desktop.guarding();
            action = actionHeld || desktop.interacting();
            pressed = actionPressed || desktop.interacting() && !actionKeyHeld;
            actionKeyHeld = desktop.interacting();
            knock = knockRequested;
            attackRequested = actionPressed = knockRequested = false;
        }
        boolean equipped = inventory.isEquipped();
        boolean canAttack = riding == null && !inWater && vitals.alive() && !runner.fallen
                && (inHall || territoryMode);
        if (!inHall) inventory.tryPickup(runner.x, runner.y, runner.z);
        npcs.step(dt, runner.x, runner.y, runner.z, !inHall && vitals.alive(), runner.speed,
                runner.phase, runner.grounded, heroDamage);
        couriers.update(dt, runner, territoryMode && !inHall, !inHall && vitals.alive(),
                heroDamage);
        if (guard != melee.guarding()) melee.guard(guard);
        if (attack && canAttack && !(inHall && hall.struggle(1))) {
            if (equipped) {
                combat.requestAttack(inventory, true);
            } else if (!inHall || !hallMoves.start(runner, runner.grounded)) {
                melee.attack();
            }
        }
        combat.advance(dt, inventory, canAttack, runner.x, runner.y, runner.z, runner.heading,
                runner.tip, gait.uniforms, inHall ? hall.bladeOcclusion : bladeOcclusion,
                inHall ? hall.bladeContact : bladeContact);
        melee.advance(dt, canAttack && !equipped, runner,
                inHall ? hall.meleeContact : npcs::punchRival);
        hallMoves.advance(dt, inHall && canAttack, runner, hall.areaContact);
        if (inHall) {
            if (knock || pressed) hall.knock(runner);
            hall.provokeOnApproach(runner, vitals);
            hall.step(dt, runner, vitals, melee);
        }
        impacts.advance(world, dt);
        // The fight's poses go over the gait, which the hero is drawn with.
        combat.applyPose(gait.uniforms, gait.uniforms, equipped);
        melee.applyPose(gait.uniforms);
        hallMoves.applyPose(gait.uniforms);
        if (inHall) {
            hall.applyGrabPose(gait.uniforms);
            hall.applyKnockPose(runner, gait.uniforms, knockHand);
        }
        int sweep = combat.takeSweepCue();
        if (sweep != 0) audio.bladeSweep(sweep == 2);
        if (combat.takeContactCue()) audio.bladeContact();
        // A footfall each half cycle of the stride, on grass where the district map has lawn.
        float previousFootfall = footfall;
        footfall = runner.phase / (float) Math.PI;
        if (runner.grounded && !runner.fallen && runner.speed > 0.4F
                && (int) Math.floor(footfall) != (int) Math.floor(previousFootfall)) {
            audio.footstep(!inHall && map.grass(runner.x, runner.z),
                    Math.min(1F, 0.25F + 0.12F * runner.speed));
        }
        int call = vladCrowd.takeCall();
        if (call >= 0) audio.vladCall(call);
        float sine = (float) Math.sin(yaw), cosine = (float) Math.cos(yaw);
        impactAudio.frame(dt, camera.eyeX, camera.eyeY, camera.eyeZ, cosine, sine);

        // Paint is picked up on reaching it; the sign is painted by holding the action.
        int site = -1;
        if (!inHall) {
            couriers.pickUp(runner);
            site = couriers.paintingAt(runner);
        }
        paintTime = site >= 0 && action ? paintTime + dt : 0F;
        if (paintTime >= PAINT_SECONDS) {
            couriers.progress.capture(site);
            paintTime = 0F;
        }
        paintProgress = paintTime / PAINT_SECONDS;
        territoryStatus = territoryMode && !inHall ? couriers.status(equipped) : null;
        actionLabel = inHall ? hall.doorAction(runner) : site >= 0 ? "Красить" : null;
        attackAvailable = canAttack;
        hallRemaining = inHall ? hall.remaining() : -1;
        hallFighting = inHall && hall.fighting();
        hallGrabbed = inHall && hall.grabbed();
        hallMoveLabel = !inHall || equipped ? null : !runner.grounded ? "Приземление"
                : hallMoves.resonanceReady() ? "Резонанс" : null;
        hallDoorObjective = inHall ? hall.doorObjective(runner) : null;
        hallDoorCaption = inHall ? hall.doorCaption() : null;
        hallDoorAudioLevel = inHall ? hall.doorAudioLevel(runner) : 0F;
        hallDoorCue = inHall ? hall.doorCue() : 0;
    }

    /**
     * Outside the hall the blades stop at solids and strike the crowd's fighters they reach.
     */
    private boolean bladeBlocked(float x, float z, float radius, float bladeY) {
        return world.solidAt(x, z, radius, bladeY);
    }

    private boolean bladeStrikes(float heroX, float heroY, float heroZ, float x, float y, float z,
            float radius) {
        return npcs.applyContact(npcs.findRingContact(heroX, heroY, heroZ, x, y, z, radius),
                heroX, heroZ);
    }

    /**
     * A guard held toward the source stops the hit; otherwise it lands as the hall's do.
     */
    private void hurtHero(int damage, float sourceX, float sourceZ) {
        if (melee.blocks(runner, sourceX, sourceZ) || !vitals.damage(damage)) return;
        runner.compression = Math.max(runner.compression, 0.32F);
        if (!vitals.alive()) runner.collapseAwayFrom(sourceX, sourceZ);
    }

    private void loadCombat() {
        heroItems.load(vertexArrays, this::link);
        bladeTrails.load(vertexArrays, this::link);
        hallPulses.load(this::link);
        impactRenderer = new ImpactRenderer(impacts.pieces.length);
        impactRenderer.load(this, vertexArrays);
    }

    private void drawCombat(float daylight) {
        heroItems.drawPickup(vp, inventory, daylight, camera.eyeX, camera.eyeY, camera.eyeZ);
        if (inventory.isEquipped()) {
            heroItems.drawHeld(vp, combat, gait.uniforms, runner.x, runner.y, runner.z,
                    runner.heading, runner.tip, daylight, camera.actorCoverage(runner.x, runner.y,
                            runner.z, ChaseCamera.STANDING_BODY_TOP));
        }
        bladeTrails.draw(vp, combat.trail);
        hallPulses.draw(vp, hallMoves);
        impactRenderer.draw(this, impacts, camera.eyeX, camera.eyeY, camera.eyeZ, daylight);
        hallDoorTarget = inHall ? hall.doorTarget(runner, vp) : null;
    }

    private void placeCamera(float dt) {
        cameraY += (runner.y + CAMERA_HEIGHT - cameraY) * (1F - (float) Math.exp(-10F * dt));
        float flat = (float) Math.cos(pitch);
        float backX = -(float) Math.sin(yaw) * flat, backY = (float) Math.sin(pitch);
        float backZ = (float) Math.cos(yaw) * flat;
        camera.place(cameraSolid, cameraFloor, runner.x, cameraY, runner.z, backX, backY, backZ,
                desiredDistance, dt);
        // The view looks back along the boom, which stays defined when the boom is fully
        // pulled in.
        Matrix.setLookAtM(view, 0, camera.eyeX, camera.eyeY, camera.eyeZ,
                camera.eyeX - backX, camera.eyeY - backY, camera.eyeZ - backZ, 0F, 1F, 0F);
        Matrix.multiplyMM(vp, 0, projection, 0, view, 0);
        frustum(vp, planes);
    }

    /**
     * Six planes (left, right, bottom, top, near, far) as (a, b, c, d) with the inside where
     * a*x + b*y + c*z + d >= 0, taken from the rows of the column-major matrix.
     */
    private static void frustum(float[] matrix, float[] out) {
        for (int plane = 0; plane < 6; plane++) {
            int row = plane / 2;
            float sign = plane % 2 == 0 ? 1F : -1F;
            for (int column = 0; column < 4; column++) {
                out[plane * 4 + column] = matrix[column * 4 + 3] + sign * matrix[column * 4 + row];
            }
        }
    }

    private void draw() {
        day.sampleLighting(lighting);
        float night = lighting[0], dusk = lighting[1] * (1F - lighting[0]);
        float light = 1F - 0.62F * night;
        sky[0] = (0.62F + 0.28F * dusk) * (1F - night) + 0.06F * night;
        sky[1] = (0.76F + 0.02F * dusk) * (1F - night) + 0.08F * night;
        sky[2] = (0.88F - 0.22F * dusk) * (1F - night) + 0.14F * night;
        GLES20.glClearColor(sky[0], sky[1], sky[2], 1F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(worldProgram);
        GLES20.glUniformMatrix4fv(worldViewProjection, 1, false, vp, 0);
        GLES20.glUniform3f(worldEye, camera.eyeX, camera.eyeY, camera.eyeZ);
        GLES20.glUniform3fv(worldSky, 1, sky, 0);
        GLES20.glUniform1f(worldLight, light);
        if (!vertexArrays) {
            GLES20.glEnableVertexAttribArray(worldPosition);
            GLES20.glEnableVertexAttribArray(worldUv);
            GLES20.glEnableVertexAttribArray(worldColor);
        }
        for (MeshGroup group : groups) group.drawVisible(worldPosition, worldUv, worldColor, planes);
        if (vertexArrays) {
            GLES30.glBindVertexArray(0);
        } else {
            GLES20.glDisableVertexAttribArray(worldPosition);
            GLES20.glDisableVertexAttribArray(worldUv);
            GLES20.glDisableVertexAttribArray(worldColor);
        }
        // The hero is hidden once the pulled-in camera sits inside the body.
        if (camera.actorCoverage(runner.x, runner.y, runner.z, ChaseCamera.STANDING_BODY_TOP) > 0.02F) {
            drawHero(light);
        }
        // The crowd, rides, water, impacts and the story's renderers draw here.
        drawCombat(1F - lighting[0]);
    }

    private void drawHero(float light) {
        GLES20.glUseProgram(heroProgram);
        GLES20.glUniformMatrix4fv(heroViewProjection, 1, false, vp, 0);
        GLES20.glUniform4fv(heroPose, 8, gait.uniforms, 0);
        GLES20.glUniform4f(heroBody, runner.x, runner.y, runner.z, runner.heading);
        GLES20.glUniform1f(heroLight, light);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, heroBuffer);
        GLES20.glEnableVertexAttribArray(heroPosition);
        GLES20.glEnableVertexAttribArray(heroNormal);
        GLES20.glVertexAttribPointer(heroPosition, 4, GLES20.GL_FLOAT, false, 28, 0);
        GLES20.glVertexAttribPointer(heroNormal, 3, GLES20.GL_FLOAT, false, 28, 16);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, heroVertices);
        GLES20.glDisableVertexAttribArray(heroPosition);
        GLES20.glDisableVertexAttribArray(heroNormal);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Six unit boxes centred on the origin, one per body part; each vertex is x, y, z, part and
     * the face normal, 28 bytes.
     */
    private int heroBoxes() {
        float[] corner = {-.5F, .5F};
        FloatBuffer data = ByteBuffer.allocateDirect(6 * 36 * 28).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        for (int part = 0; part < 6; part++) {
            for (int axis = 0; axis < 3; axis++) {
                for (int side = 0; side < 2; side++) {
                    // The face at corner[side] along axis, as two triangles over the other two
                    // axes.
                    int u = (axis + 1) % 3, v = (axis + 2) % 3;
                    int[][] quad = {{0, 0}, {1, 0}, {1, 1}, {0, 0}, {1, 1}, {0, 1}};
                    for (int[] point : quad) {
                        float[] position = new float[3], normal = new float[3];
                        position[axis] = corner[side];
                        position[u] = corner[point[0]];
                        position[v] = corner[point[1]];
                        normal[axis] = side == 0 ? -1F : 1F;
                        data.put(position).put(part).put(normal);
                    }
                }
            }
        }
        data.flip();
        heroVertices = 6 * 36;
        int[] id = new int[1];
        GLES20.glGenBuffers(1, id, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, id[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, heroVertices * 28, data, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        return id[0];
    }

    private void publishHud() {
        hudX = runner.x;
        hudZ = runner.z;
        hudYaw = yaw;
        hudHeading = runner.heading;
        guide = npcs.guidance();
    }

    // ---- For the renderers (GL thread) ----

    /**
     * Compiles and links a program. Attributes aPos, aNormal and aColor get locations 0, 1 and 2,
     * which the renderers that set fixed locations rely on. A failure is thrown unchecked.
     */
    int link(String vertexSource, String fragmentSource) {
        int vertex = shader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = 0;
        int program = 0;
        try {
            fragment = shader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vertex);
            GLES20.glAttachShader(program, fragment);
            GLES20.glBindAttribLocation(program, 0, "aPos");
            GLES20.glBindAttribLocation(program, 1, "aNormal");
            GLES20.glBindAttribLocation(program, 2, "aColor");
            GLES20.glLinkProgram(program);
            int[] ok = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0);
            if (ok[0] == 0) throw new IllegalStateException("Program link: "
                    + GLES20.glGetProgramInfoLog(program));
        } catch (RuntimeException failure) {
            if (program != 0) GLES20.glDeleteProgram(program);
            throw failure;
        } finally {
            // Deleting an attached shader only flags it; it goes with the program.
            GLES20.glDeleteShader(vertex);
            if (fragment != 0) GLES20.glDeleteShader(fragment);
        }
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("Shader compile: " + log);
        }
        return shader;
    }

    /**
     * Loads an image asset into a new texture, left bound on the given unit. repeat wraps the
     * coordinates instead of clamping them.
     */
    int texture(String asset, int unit, boolean repeat) throws IOException {
        Bitmap bitmap;
        try (InputStream stream = context.getAssets().open(asset)) {
            bitmap = BitmapFactory.decodeStream(stream);
        }
        if (bitmap == null) throw new IOException("Unreadable texture " + asset);
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        int wrap = repeat ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        return id[0];
    }

    /**
     * Loaded on first use and shared by the story renderers.
     */
    BirthdayStageProps authoredProps() throws IOException {
        if (props == null) {
            BirthdayStageProps loaded = new BirthdayStageProps();
            loaded.load(context);
            props = loaded;
        }
        return props;
    }

    boolean insideGrishaHall() {
        return inHall;
    }

    void applyHallOpponentPose(NpcSystem.Actor actor, float[] pose, float[] extra) {
        hall.applyOpponentPose(actor, pose, extra);
    }

    // ---- Frame timing (UI thread) ----

    void presentAt(long frameTimeNanos, int targetFps) {
        presentedFps = targetFps;
        presentedAt = frameTimeNanos;
    }

    /**
     * The next frame then counts from nothing, so it steps no time.
     */
    void resetPresentationTime() {
        presentationReset = true;
    }

    // ---- Input (UI thread; the frame takes it) ----

    /**
     * A stick from an older ride-input generation is dropped: Controls has not seen the change
     * yet.
     */
    void stick(int generation, float x, float y) {
        if (generation != rideInputGeneration) return;
        synchronized (input) {
            stickX = x;
            stickY = y;
        }
    }

    void look(float dx, float dy) {
        synchronized (input) {
            lookYaw += dx;
            lookPitch += dy;
        }
    }

    void zoom(float ratio) {
        if (!(ratio > 0F) || Float.isInfinite(ratio)) return;
        synchronized (input) {
            zoomRatio *= ratio;
        }
    }

    void jump() {
        synchronized (input) {
            jumpRequested = true;
        }
    }

    void climbOnSpaceRelease() {
        synchronized (input) {
            climbRequested = true;
        }
    }

    void requestRespawn() {
        synchronized (input) {
            respawnRequested = true;
        }
    }

    /**
     * Drops every held input: the stick, the keys and held buttons.
     */
    void release() {
        synchronized (input) {
            stickX = stickY = 0;
            desktop.reset();
        }
    }

    /**
     * Keys DesktopInput maps are the scene's, repeats included, so they never reach the
     * activity's own bindings.
     */
    boolean desktopKeyDown(int keyCode, int repeat) {
        int button = DesktopInput.button(keyCode);
        if (button == 0) return false;
        synchronized (input) {
            desktop.press(button, repeat);
        }
        return true;
    }

    boolean desktopKeyUp(int keyCode) {
        int button = DesktopInput.button(keyCode);
        if (button == 0) return false;
        synchronized (input) {
            desktop.release(button);
        }
        return true;
    }

    // Actions that rides, combat, the web, the hall and the story answer.

    void attack() {
        synchronized (input) {
            attackRequested = true;
        }
    }

    void guard(boolean held) {
        synchronized (input) {
            guardHeld = held;
        }
    }

    void holdWeb(boolean held) {
    }

    void interact() {
        synchronized (input) {
            actionPressed = actionHeld = true;
        }
    }

    void endInteraction() {
        synchronized (input) {
            actionHeld = false;
        }
    }

    void knockHallDoor() {
        synchronized (input) {
            knockRequested = true;
        }
    }

    boolean mountedPocketHintAvailable() {
        return false;
    }

    void askMountedPocketHint() {
    }

    // ---- Voice (UI thread); the residents' talk answers these ----

    void queueVoicePhrase(String text, int listenerId) {
    }

    void queueVoicePhrase(String text) {
    }

    void clearVoicePhrase() {
    }

    void playerVoiceSpeaking(boolean speaking) {
    }

    boolean voiceFloorPending() {
        return false;
    }

    NpcSystem.GuideView npcGuidance() {
        return guide;
    }

    String ambientStoryCaption() {
        return null;
    }

    // ---- Modes, progress and checkpoints ----

    boolean territoryMode() {
        return territoryMode;
    }

    void setTerritoryMode(boolean enabled) {
        territoryMode = enabled;
    }

    /**
     * Bit 0 is the plaza crossing by web, which EasterEggProgress.restore also counts as its egg.
     */
    int traversalProgress() {
        return traversal;
    }

    void restoreTraversalProgress(int progress) {
        traversal = progress;
    }

    String pollEasterCutscene() {
        return null;
    }

    void completeEasterCutscene(EasterEggProgress.Egg egg) {
        easterEggs.complete(egg);
    }

    boolean jumpToBirthdayCheckpoint(BirthdayCheckpoint checkpoint) {
        return false;
    }

    boolean jumpToEasterEggCheckpoint(EasterEggCheckpoint checkpoint) {
        return false;
    }

    boolean jumpToTraversalCheckpoint(TraversalCheckpoint checkpoint) {
        return false;
    }

    // ---- Saving and restoring ----

    /**
     * The body whose position a save keeps.
     */
    Runner locationForSave() {
        return outdoors != null ? outdoors : runner;
    }

    /**
     * Puts the run back as a snapshot left it (GL thread): a fresh runner at the position, the
     * camera, then water and rides as onCreate restores them.
     */
    void restoreBirthdayPosition(float x, float y, float z, float savedYaw, float heading,
            float savedPitch, float cameraDistance, float[] savedRides, float[] savedWater) {
        synchronized (rides) {
            Runner restored = new Runner(world);
            float support = world.floorNear(x, z, y);
            if (Float.isFinite(support) && world.walkable(x, z, support)) {
                restored.x = x;
                restored.z = z;
                restored.y = support;
            }
            restored.heading = heading;
            runner = restored;
            yaw = savedYaw;
            pitch = savedPitch;
            desiredDistance = cameraDistance;
            if (water.restore(savedWater, runner)) {
                rides.restoreParked(savedRides);
            } else {
                rides.restore(savedRides, runner);
            }
            if (!vitals.alive()) runner.collapseAwayFrom(runner.x, runner.z);
            cameraY = runner.y + CAMERA_HEIGHT;
            gait.afterRide();
        }
    }
}
