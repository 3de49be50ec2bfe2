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

import org.json.JSONException;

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
    /**
     * The ground is a few very large triangles, so fog is found per fragment from the offset to
     * the eye, carried in hundreds of metres to stay within mediump.
     */
    private static final String WORLD_VERTEX =
        "attribute vec3 aPos;attribute vec2 aUv;attribute vec4 aColor;"
      + "uniform mat4 uVP;uniform vec3 uEye;"
      + "varying lowp vec4 vColor;varying mediump vec2 vUv;varying mediump vec3 vAway;"
      + "void main(){gl_Position=uVP*vec4(aPos,1.);vColor=aColor;vUv=aUv;"
      + "vAway=(aPos-uEye)*.01;}";

    // The uv grid gives flat colours a faint checker, so large surfaces still show their scale.
    private static final String WORLD_FRAGMENT =
        "precision mediump float;uniform vec3 uSky;uniform float uLight;"
      + "varying lowp vec4 vColor;varying mediump vec2 vUv;varying mediump vec3 vAway;"
      + "void main(){vec2 cell=step(.5,fract(vUv));float tone=.93+.07*abs(cell.x-cell.y);"
      + "float fog=smoothstep(1.4,6.2,length(vAway));"
      + "gl_FragColor=vec4(mix(vColor.rgb*tone*uLight,uSky,fog),1.);}";

    /**
     * The hero is six unit boxes placed from the GaitPose uniforms: aPos.w is the part (0 torso,
     * 1 head, 2 and 3 legs, 4 and 5 arms). uPose[i] holds GaitPose.uniforms[4i..4i+3], so
     * uPose[0] and uPose[1] are the feet, uPose[2] the hip, uPose[3] lean, twist and roll,
     * uPose[4] and uPose[5] the arms (shoulder, elbow, spread, head turn) and uPose[7].yz head
     * pitch and torso lift. A negative lean bends forward, as acceleration and a crouch bend it.
     * Feet are in the runner's frame, where forward is -z; uBody places that frame at the runner
     * (x, y, z, heading).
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
      + "if(part<.5){p*=vec3(.38,.6,.22);p.y+=.3;p.yz=rot(p.yz,uPose[3].x);"
      + "p.xz=rot(p.xz,uPose[3].y);p+=hip+vec3(0.,uPose[7].z,0.);vColor=vec3(.25,.36,.52);}"
      + "else if(part<1.5){p*=.22;p.yz=rot(p.yz,uPose[7].y);p.xz=rot(p.xz,uPose[4].w);"
      + "p+=hip+vec3(0.,.73+uPose[7].z,.73*uPose[3].x);vColor=vec3(.86,.68,.55);}"
      + "else if(part<3.5){vec3 foot=part<2.5?uPose[0].xyz:uPose[1].xyz;"
      + "p=limb(hip+vec3(part<2.5?.1:-.1,0.,0.),foot,p,.14);vColor=vec3(.18,.2,.24);}"
      + "else{vec4 arm=part<4.5?uPose[4]:uPose[5];float side=part<4.5?1.:-1.;"
      + "vec3 shoulder=hip+vec3(side*(.24+arm.z),.55+uPose[7].z,.55*uPose[3].x);"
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
     * Where the tidal blades wait, on the floor of the Plaza gallery near the Plaza's entrance:
     * HeroInventory takes them from a runner whose feet are within its reach of that height.
     */
    private static final float BLADES_X = -52.0F, BLADES_Y = 0.0F, BLADES_Z = 458.0F;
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

    // The residents: their drives and outings, the crowd's renderer, and where the runner stood
    // when the crowd last stepped, which the bump sweep starts from (NaN before the first step).
    private final NpcMobility mobility;
    private final NpcOutings outings;
    private final NpcOutingPose outingPose;
    private final float[] outingHands = new float[8];
    private final NpcRenderer npcRenderer = new NpcRenderer();
    private final NpcSystem.HeroDamage heroDamage = this::hitHero;
    private float crowdFromX = Float.NaN, crowdFromY = Float.NaN, crowdFromZ = Float.NaN;
    // The birthday story, its cutscenes, the easter eggs and the checkpoints. The egg triggers
    // latch a request that pollEasterCutscene hands to WalkActivity on the UI thread.
    /**
     * A pocket hint Seryoga gives on request stays up this long.
     */
    private static final float POCKET_HINT_SECONDS = 3.5F;
    /**
     * Seryoga's clip walks the hero up to this distance from the ashtray, within arm's reach.
     */
    private static final float ASHTRAY_REACH = 0.8F;
    /**
     * The breast pocket Seryoga climbs into, above the hero's feet and ahead of his centre.
     */
    private static final float POCKET_HEIGHT = 1.32F, POCKET_AHEAD = 0.14F;
    final SchoolElephant elephant;
    final ChalkCircle chalkCircle;
    final HatShop hatShop = new HatShop();
    final CanalFisherman fisherman = new CanalFisherman();
    private final BirthdaySiteRenderer birthdaySite = new BirthdaySiteRenderer();
    private final ChalkCircleRenderer chalkCircleRenderer = new ChalkCircleRenderer();
    private final PolicePartyWindowRenderer policePartyWindow = new PolicePartyWindowRenderer();
    private final SchoolElephantRenderer elephantRenderer = new SchoolElephantRenderer();
    private final CanalFishermanRenderer fishermanRenderer = new CanalFishermanRenderer();
    private final HatShopRenderer hatShopRenderer = new HatShopRenderer();
    private final MarkNoteProp markNote = new MarkNoteProp();
    private final float[] noteGrip = new float[4], cutsceneCamera = new float[6];
    private boolean storyAvailable;
    private float storyFromX, storyFromY, storyFromZ;
    /**
     * Where the camera looks from this frame, a cutscene's eye included.
     */
    private float viewX, viewY, viewZ;
    private float pocketHintTime;
    private volatile String pocketHint;
    private volatile boolean pocketHintAvailable;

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

    // Rides, water, the web, climbing and the roof hay leap.
    /**
     * A ride notice stays this long.
     */
    private static final float NOTICE_SECONDS = 2.5F, WEB_NOTICE_SECONDS = 6F;
    /**
     * The notice when a ride refuses to be left: it is moving, or no side is free.
     */
    private static final String STOP_FIRST = "Сначала остановитесь";
    final GrishaMotorcycles motorcycles;
    final WebSwing web;
    final RoofHaySite roofHay;
    private final SwimPose swimPose = new SwimPose();
    private final FenceClimbPose climbPose = new FenceClimbPose();
    private final float[] heroRig = new float[32], motorSample = new float[3];
    /**
     * The pose the hero is drawn with: the gait's, or one a ride, the water, a climb or the leap
     * puts in its place.
     */
    private float[] heroUniforms;
    private final RideRenderer rideRenderer = new RideRenderer();
    private final GrishaMotorcycleRenderer motorcycleRenderer = new GrishaMotorcycleRenderer();
    private final WebRopeRenderer webRope = new WebRopeRenderer();
    private final HaystackRenderer haystack = new HaystackRenderer();
    private final RoofHayDetailsRenderer roofDetails = new RoofHayDetailsRenderer();
    private final FoodCourtWindowRenderer foodCourtWindows = new FoodCourtWindowRenderer();
    private WaterRenderer waterRenderer;
    private boolean interactRequested, webTouched;
    private float noticeLeft, webNoticeLeft, hayTime, walkFromX, walkFromZ;

    // Combat, impacts, the territories, Grisha's hall and the scene's sounds.
    /**
     * How long the action button is held at the sign to paint it.
     */
    private static final float PAINT_SECONDS = 2.4F;
    private static final String PAINT = "Красить";
    private final HeroCombat combat = new HeroCombat();
    private final HeroMelee melee = new HeroMelee();
    private final HallMoves hallMoves = new HallMoves();
    final GrishaHall hall;
    private final ImpactAudio impactAudio;
    private final HeroItemRenderer heroItems = new HeroItemRenderer();
    private final BladeTrailRenderer bladeTrails = new BladeTrailRenderer();
    private final HallPulseRenderer hallPulses = new HallPulseRenderer();
    private ImpactRenderer impactRenderer;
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
    private boolean attackRequested, guardHeld, actionHeld, actionKeyHeld;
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
        // While a ride drops off the shore the camera already meets the water as the swimmer's
        // does. The hat booth's canopy, counter and posts keep the camera out too.
        cameraSolid = (x, z, radius, eyeY) -> water.cameraSolid(x, z, radius, eyeY,
                rides.droppingIntoWater()) || HatShop.blocksCamera(x, z, radius, eyeY);
        cameraFloor = (x, z) -> water.cameraFloor(x, z, world.floor(x, z),
                rides.droppingIntoWater());
        // Resident drivers keep their rides out of the water.
        rides.setResidentWater(water.residentSession());
        Ground ground = new Ground();
        npcs = new NpcSystem(ground, rides);
        birthday = new BirthdayScenario(npcs);
        couriers = new CourierTerritories(world, npcs, rides, ground);
        map = new DistrictMap(context);
        npcKeys = new NpcKeyStore(context);
        vladCrowd = new VladCrowd(npcs);
        clinic = new ClinicConversation(npcs);
        elephant = new SchoolElephant(world);
        chalkCircle = new ChalkCircle(world);
        gait = new GaitPose(context.getAssets().open("gait.bin"));
        audio = new SceneAudio(context);
        impactAudio = new ImpactAudio(audio);
        hall = new GrishaHall(context);
        combat.setEnabled(true);
        // The residents walk the street routes, the Plaza has its own crowd, and they drive on
        // the resident road graph.
        try (InputStream routes = context.getAssets().open("street-routes.bin")) {
            npcs.loadStreetRoutes(routes);
        }
        npcs.enablePlazaCrowd();
        mobility = new NpcMobility(world, rides, water, npcs,
                new NpcDriveNavigation(world, water, context));
        npcs.setMobility(mobility);
        outings = new NpcOutings(world, npcs, mobility, water, elephant, policeWindow);
        encounters = new NpcEncounters(context, npcs, npcKeys, NpcPlaces.EMPTY, outings);
        try (InputStream clips = context.getAssets().open("npc-daily-clips.bin")) {
            outingPose = new NpcOutingPose(NpcDailyClips.read(clips));
        }
        heroUniforms = gait.uniforms;
        motorcycles = new GrishaMotorcycles(world);
        motorcycles.connectTraffic(rides, npcs);
        web = new WebSwing(context, world);
        roofHay = new RoofHaySite(world);
        rides.pedestrianContacts = npcs::drivenCarSweep;
        rides.impactListener = new RideImpacts();
    }

    /**
     * A ride's moves sweep the crowd and loose pieces; its collisions leave marks and dents.
     */
    private final class RideImpacts implements RideSystem.ImpactListener {
        @Override public void moved(RideSystem.Vehicle vehicle, float previousX, float previousY,
                float previousZ, float previousHeading, float dt) {
            impacts.disturbPieces(vehicle, previousX, previousY, previousZ, dt);
            // The driven car separates the crowd through pedestrianContacts already.
            if (vehicle == rides.active && vehicle.kind == RideSystem.Kind.CAR) return;
            npcs.vehicleSweep(previousX, previousY, previousZ, previousHeading, vehicle.x,
                    vehicle.y, vehicle.z, vehicle.heading, vehicle.model.width * 0.5F,
                    vehicle.model.length * 0.5F, dt);
        }

        @Override public void collided(RideSystem.Vehicle vehicle, RideSystem.Vehicle other,
                World.Solid solid, float x, float y, float z, float normalX, float normalZ,
                float strength) {
            ImpactEffects.Surface surface = impacts.contact(solid, other != null, x, y, z,
                    normalX, normalZ, strength, vehicle == rides.active);
            impacts.crumple(vehicle, x, y, z, normalX, normalZ, strength);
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
        loadCrowd();
        loadStory();
        loadRideRenderers();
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
        // The story's clips walk the hero: the opening on along his heading, Seryoga's up to the
        // ashtray.
        LiveCutscene clip = liveCutscene;
        float clipWalk = clipWalk(clip);
        if (clipWalk > 0F) {
            double toward = clip.atSeryoga() ? Math.atan2(BirthdayScenario.ASHTRAY_X - runner.x,
                    runner.z - BirthdayScenario.ASHTRAY_Z) : runner.heading;
            moveX = (float) Math.sin(toward) * clipWalk;
            moveZ = -(float) Math.cos(toward) * clipWalk;
        }
        // Rides, water, the web, Mark and the hall take the runner here when they own it.
        boolean owned = stepHall(dt) || !inHall && moveRunner(dt, moveX, moveZ);
        if (!owned) owned = rideMark(dt, moveX, moveZ, jump);
        if (!owned) {
            // A jump at a fence climbs it; a space release the activity did not take as a jump
            // only climbs.
            if ((jump || climb) && vitals.alive()) {
                boolean aimed = moveX * moveX + moveZ * moveZ > 0.01F;
                boolean climbed = runner.beginFenceClimb(
                        aimed ? moveX : (float) Math.sin(runner.heading),
                        aimed ? moveZ : -(float) Math.cos(runner.heading), water::blocksFenceClimb);
                if (jump && !climbed) runner.jump(moveX, moveZ);
            }
            runner.stepOnFoot(moveX, moveZ, sideInput, forwardInput, dt);
        }
        if (!inHall) settleRunner(dt);
        gait.update(runner.world, runner, dt);
        poseRunner(dt);
        // The crowd, mobility, outings and couriers step here, then combat, impacts and the
        // territories, then the story (birthday, clinic, Vlad's crowd, the police window,
        // Seryoga).
        stepCrowd(dt);
        stepCombat(dt);
        stepStory(dt, moveX, moveZ);
        atEdge = World.near(world.boundary, runner.x, runner.z, EDGE_WARNING);
        // The clip's own clock, which also runs a skip out.
        LiveCutscene cutscene = liveCutscene;
        if (cutscene != null) cutscene.advance(dt);
    }

    /**
     * The residents step after the runner moved. Running into one bumps both; then the crowd
     * steps on the day's clock, their drives and outings follow, and the talk picks the listener
     * the HUD shows. Nobody targets or talks with the runner while he is down or a cutscene that
     * is no gameplay plays, and he talks with nobody while riding, but with the resident who
     * drives him.
     */
    private void stepCrowd(float dt) {
        LiveCutscene cutscene = liveCutscene;
        boolean live = cutscene == null || cutscene.inGameplay() || cutscene.allowsCrowd();
        boolean targetable = live && vitals.alive();
        if (rides.active == null && !water.ownsRunner()) {
            float bump = npcs.playerSweep(crowdFromX, crowdFromY, crowdFromZ,
                    runner.x, runner.y, runner.z, dt);
            if (bump > 0F) runner.bodyBump(bump);
        }
        crowdFromX = runner.x;
        crowdFromY = runner.y;
        crowdFromZ = runner.z;
        int minute = day.minuteOfDay();
        npcs.updateResidentClock(minute);
        npcs.step(dt, runner.x, runner.y, runner.z, targetable, runner.speed, runner.phase,
                runner.grounded, heroDamage);
        mobility.step(runner, dt, live);
        outings.step(runner, dt, live);
        boolean ownRide = rides.active != null && !rides.residentPassenger();
        encounters.update(dt, runner.x, runner.y, runner.z, targetable && !ownRide,
                heldVoiceListener, birthday.stage(), territoryMode, easterEggs.mask(), minute);
        voiceNearby = encounters.nearby();
        voiceListener = encounters.listenerName();
        voiceListenerId = encounters.listenerId();
    }

    /**
     * The residents' share of the action button: the outing's activity beside the companion,
     * else the school elephant on his own.
     */
    private boolean interactOuting() {
        if (outings.interact(runner)) return true;
        return storyAvailable && elephant.interact(runner) != null;
    }

    private String outingAction() {
        String outing = outings.action(runner);
        if (outing != null) return outing;
        return storyAvailable ? elephant.action(runner) : null;
    }

    /**
     * A resident's blow lands as the hall opponents' do: refused during the grace after a hit or
     * by a guard held toward it, and one that takes the last health fells the runner away from
     * the blow.
     */
    private void hitHero(int damage, float sourceX, float sourceZ) {
        if (melee.blocks(runner, sourceX, sourceZ) || !vitals.damage(damage)) return;
        runner.compression = Math.max(runner.compression, 0.32F);
        if (!vitals.alive()) runner.collapseAwayFrom(sourceX, sourceZ);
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
            // In the hall the action button knocks; outside, moveRunner answers it.
            pressed = inHall && interactRequested || desktop.interacting() && !actionKeyHeld;
            if (inHall) interactRequested = false;
            actionKeyHeld = desktop.interacting();
            knock = knockRequested;
            attackRequested = knockRequested = false;
        }
        boolean equipped = inventory.isEquipped();
        boolean canAttack = riding == null && !inWater && vitals.alive() && !runner.fallen
                && (inHall || territoryMode);
        if (!inHall) inventory.tryPickup(runner.x, runner.y, runner.z);
        // The couriers' fighters target the runner when the crowd does, and never in the hall.
        LiveCutscene cutscene = liveCutscene;
        couriers.update(dt, runner, territoryMode && !inHall, !inHall && vitals.alive()
                && (cutscene == null || cutscene.inGameplay()), heroDamage);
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
        // A footfall each half cycle of the stride on foot, on grass where the district map has
        // lawn.
        float previousFootfall = footfall;
        footfall = runner.phase / (float) Math.PI;
        if (riding == null && !inWater && runner.grounded && !runner.fallen && runner.speed > 0.4F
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
        if (inHall) actionLabel = hall.doorAction(runner);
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
            heroItems.drawHeld(vp, combat, heroUniforms, runner.x, runner.y, runner.z,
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
        // An impact shakes the camera's pitch.
        float shaken = pitch + impacts.cameraPitch();
        float flat = (float) Math.cos(shaken);
        float backX = -(float) Math.sin(yaw) * flat, backY = (float) Math.sin(shaken);
        float backZ = (float) Math.cos(yaw) * flat;
        camera.place(cameraSolid, cameraFloor, runner.x, cameraY, runner.z, backX, backY, backZ,
                desiredDistance, dt);
        // The view looks back along the boom, which stays defined when the boom is fully
        // pulled in.
        Matrix.setLookAtM(view, 0, camera.eyeX, camera.eyeY, camera.eyeZ,
                camera.eyeX - backX, camera.eyeY - backY, camera.eyeZ - backZ, 0F, 1F, 0F);
        composeCutscene();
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
        float coverage = camera.actorCoverage(runner.x, runner.y, runner.z,
                inWater ? swimPose.bodyTop() : ChaseCamera.STANDING_BODY_TOP);
        LiveCutscene cutscene = liveCutscene;
        // In Seryoga's clip the hero also fades where he would hide the seat.
        if (cutscene != null && cutscene.atSeryoga()) {
            coverage *= seryogaStaging.heroCoverage(viewX, viewZ, runner.x, runner.z);
        }
        if (coverage > 0.02F) drawHero(light);
        // The crowd, rides, water, impacts and the story's renderers draw here.
        drawRides(light);
        // In the hall the crowd's renderer draws the hall's opponents, posed by the hall.
        npcRenderer.draw(this, inHall ? hall.cast : npcs, camera.eyeX, camera.eyeY, camera.eyeZ,
                lighting);
        drawStory();
        drawCombat(1F - lighting[0]);
    }

    /**
     * Scene keeps no texture of its own on unit 2, so the crowd gets none to put back there
     * after its portraits.
     */
    private void loadCrowd() {
        try {
            npcRenderer.load(this, vertexArrays, 0);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private void drawHero(float light) {
        GLES20.glUseProgram(heroProgram);
        GLES20.glUniformMatrix4fv(heroViewProjection, 1, false, vp, 0);
        GLES20.glUniform4fv(heroPose, 8, heroUniforms, 0);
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
        // An outing past its walk shows its own marker and status; otherwise the guide's or a
        // drive's.
        NpcSystem.GuideView outing = outings.guidance();
        guide = outing != null ? outing : npcs.guidance();
    }

    // ---- Rides, water, the web, climbing and the roof hay leap (GL thread) ----

    /**
     * Answers the action button, then steps what owns the runner: a ride, the roof hay leap or
     * the water. Returns true when one of them moved the runner, so the feet stay still. On foot
     * the web, once learned, acts around the runner's own step, which settleRunner finishes.
     */
    private boolean moveRunner(float dt, float moveX, float moveZ) {
        float steer, drive;
        boolean brake, action, webHeld;
        synchronized (input) {
            // Driving takes the keys' raw axes, as walking takes the scaled ones.
            boolean keys = desktop.moving() && stickX == 0 && stickY == 0;
            steer = keys ? desktop.lateral(true) : stickX;
            drive = keys ? desktop.forward(true) : stickY;
            brake = desktop.braking();
            action = interactRequested;
            webHeld = webTouched || desktop.webHeld();
            interactRequested = false;
        }
        if (!vitals.alive()) {
            steer = drive = 0;
            action = webHeld = false;
        }
        if (action) answerAction();
        rides.step(runner, steer, drive, brake, dt, water);
        motorcycles.advance(dt, dt, runner);
        hayTime += dt;
        world.foodCourtGlass.advance(dt);
        noticeLeft = Math.max(0F, noticeLeft - dt);
        webNoticeLeft = Math.max(0F, webNoticeLeft - dt);
        walkFromX = runner.x;
        walkFromZ = runner.z;
        boolean owned = rides.active != null || roofHay.active();
        if (roofHay.active()) {
            roofHay.step(runner, dt);
            if (!roofHay.active()) easterEggs.complete(EasterEggProgress.Egg.ROOF_HAY);
        }
        if (!owned) owned = water.step(runner, moveX, moveZ, dt);
        web.control(runner, !owned && webHeld && world.foodCourtGlass.learned(), moveX, moveZ, dt);
        web.steer(runner, moveX, moveZ, dt);
        return owned;
    }

    /**
     * A resident's lift takes the button first: boarding, asking to stop and getting out.
     * The action button goes to the ride ridden, then the story, an outing's activity, Mark, the
     * water's boards, the roof, and a ride nearby. At a territory's sign it is held to paint,
     * which stepCombat counts.
     */
    private void answerAction() {
        if (mobility.interact(runner)) {
            changeRideInput();
            gait.afterRide();
            return;
        }
        if (rides.active != null || rides.residentPassenger()) {
            if (rides.interact(runner)) {
                changeRideInput();
                gait.afterRide();
            } else {
                noticeLeft = NOTICE_SECONDS;
            }
            return;
        }
        if (interactStory(storyAvailable)) return;
        if (interactOuting()) return;
        if (answerMark()) return;
        String roof = roofHay.action(runner);
        if (water.action(runner) != WaterSystem.Action.NONE) {
            if (water.interact(runner)) changeRideInput();
        } else if (RoofHaySite.LEAP.equals(roof)) {
            // A resident who came along for the leap jumps beside the runner, once at the edge.
            if (outings.startRoofLeap()) roofHay.begin(runner);
        } else if (RoofHaySite.UP.equals(roof) && outings.canTakeRoofAccess()) {
            placeRunner(RoofHaySite.ROOF_X, RoofHaySite.ROOF_Y, RoofHaySite.ROOF_Z);
            outings.useRoofAccess(runner, true);
        } else if (RoofHaySite.DOWN.equals(roof) && outings.canTakeRoofAccess()) {
            placeRunner(RoofHaySite.ENTRY_X, roofHay.hayFloor, RoofHaySite.DOOR_Z);
            outings.useRoofAccess(runner, false);
        } else if (couriers.paintingAt(runner) < 0 && rides.interact(runner)) {
            changeRideInput();
        }
    }

    /**
     * Controls lets go of the stick pointer when it sees the new generation, so the stick rests
     * here too: a finger held across the change does not carry over.
     */
    private void changeRideInput() {
        synchronized (input) {
            stickX = stickY = 0;
            rideInputGeneration++;
        }
    }

    /**
     * The stairs between the roof and the door below: a fresh runner, facing the hay.
     */
    private void placeRunner(float x, float y, float z) {
        Runner placed = new Runner(world);
        placed.x = x;
        placed.y = y;
        placed.z = z;
        placed.heading = -(float) (Math.PI / 2);
        runner = placed;
        gait.afterRide();
    }

    /**
     * After the runner's own step: the web's rope holds, and parked rides and the couriers
     * block the walker.
     */
    private void settleRunner(float dt) {
        if (rides.active != null || roofHay.active() || water.ownsRunner()) return;
        web.finishStep(runner, dt);
        rides.guardWalker(runner, walkFromX, walkFromZ);
        npcs.blockCourierWalker(runner, walkFromX, walkFromZ);
        if (world.foodCourtGlass.learned() && (traversal & FoodCourtGlass.WEB_LEARNED) == 0) {
            traversal |= FoodCourtGlass.WEB_LEARNED;
            easterEggs.complete(EasterEggProgress.Egg.PLAZA_WEB);
            webNoticeLeft = WEB_NOTICE_SECONDS;
        }
    }

    /**
     * Picks the pose the hero is drawn with and publishes what the HUD shows of rides, water and
     * the web.
     */
    private void poseRunner(float dt) {
        swimPose.update(water, runner, dt, gait.uniforms);
        FenceClimb climb = runner.climb;
        RideSystem.Vehicle ride = rides.active;
        if (ride != null) {
            heroUniforms = rides.riderPose();
        } else if (birthday.mark.riding()) {
            heroUniforms = birthday.mark.carryingOnWeb()
                    ? birthday.mark.webCarryPose(runner, web.anchorX, web.anchorY, web.anchorZ)
                    : birthday.mark.pose(runner);
        } else if (climb.active()) {
            climbPose.update(climb.progress(), gait.uniforms, runner.x, runner.y, runner.z,
                    runner.heading, climb.railX(), climb.railY(), climb.railZ(), climb.landingY());
            heroUniforms = climbPose.uniforms;
        } else if (roofHay.active()) {
            System.arraycopy(gait.uniforms, 0, heroRig, 0, heroRig.length);
            roofHay.applyPose(heroRig);
            heroUniforms = heroRig;
        } else if (outings.ownsPlayerPose()) {
            // Denis's part of an outing's activity: the clip or the dance, and the cup he holds.
            System.arraycopy(gait.uniforms, 0, heroRig, 0, heroRig.length);
            outingPose.apply(outings, runner, heroRig, outingHands);
            heroUniforms = heroRig;
        } else {
            heroUniforms = water.ownsRunner() ? swimPose.uniforms : gait.uniforms;
        }
        if (!climb.active()) climbPose.clearHands();
        if (!outings.ownsPlayerPose()) outingPose.cupVisible = false;
        riding = ride == null ? null : ride.kind;
        rideKph = ride != null ? Math.round(ride.groundSpeed() * 3.6F)
                : birthday.mark.riding() ? Math.round(runner.speed * 3.6F) : 0;
        npcPassenger = rides.residentPassenger();
        inWater = water.ownsRunner();
        paddling = water.riding() && !water.ridingBoat();
        swimStamina = water.stamina();
        boatSpeech = water.boatLine();
        boatSpeechOffset = water.boatLineSeconds();
        webAvailable = world.foodCourtGlass.learned() && ride == null && !inWater;
        webNotice = webNoticeLeft > 0;
        rideNotice = noticeLeft > 0 ? STOP_FIRST : null;
        // In the hall stepCombat labels the door's action instead.
        if (!inHall) actionLabel = action();
        // The listener faces along the camera; a pan of -1 is all left.
        motorcycles.sampleAudio(runner.x, runner.z, yaw, motorSample);
        motorVolumeLeft = motorSample[0] * Math.min(1F, 1F - motorSample[1]);
        motorVolumeRight = motorSample[0] * Math.min(1F, 1F + motorSample[1]);
        motorPitch = 0.8F + 0.4F * motorSample[2];
    }

    /**
     * The label of what the action button would do, in answerAction's order.
     */
    private String action() {
        String lift = mobility.interactionLabel(runner);
        if (lift != null) return lift;
        RideSystem.Vehicle ride = rides.active;
        if (ride != null) return ride.kind == RideSystem.Kind.CAR ? "Выйти" : "Слезть";
        String story = storyAction(storyAvailable);
        if (story != null) return story;
        String outing = outingAction();
        if (outing != null) return outing;
        if (birthday.mark.riding()) return MarkEncounter.DISMOUNT;
        if (markMountable()) return MarkEncounter.MOUNT;
        if (water.action(runner) != WaterSystem.Action.NONE) return water.interactionLabel(runner);
        String roof = roofHay.action(runner);
        // The stairs wait while a resident still walks to the hay with the runner.
        if (roof != null && (RoofHaySite.LEAP.equals(roof) || outings.canTakeRoofAccess())) {
            return roof;
        }
        if (couriers.paintingAt(runner) >= 0) return PAINT;
        RideSystem.Vehicle nearby = rides.nearby(runner);
        return nearby == null ? null : "Сесть: " + nearby.kind.label;
    }

    // ---- Mark as a ride (GL thread) ----

    /**
     * Riding Mark: the stick drives him as it drives the feet and a jump is a mounted one. Once
     * the web holds the runner in the air, he carries Mark on it and moves as a swinging walker.
     */
    private boolean rideMark(float dt, float moveX, float moveZ, boolean jump) {
        MarkEncounter mark = birthday.mark;
        if (!mark.riding()) return false;
        if (web.attached() && mark.beginWebCarry(runner)) {
            runner.step(moveX, moveZ, dt);
            mark.stepWebCarry(runner, dt);
            return true;
        }
        mark.finishWebCarry(runner);
        if (jump && vitals.alive()) runner.jumpMounted(moveX, moveZ);
        float fromX = runner.x, fromY = runner.y, fromZ = runner.z, fromHeading = runner.heading;
        mark.stepRiding(runner, rides, water, moveX, moveZ, dt);
        runner.recordMountedCrossing(fromX, fromY, fromZ);
        // Mark's body sweeps the crowd he runs through, as a ride's does.
        npcs.markSweep(fromX, fromY, fromZ, fromHeading, runner.x, runner.y, runner.z,
                runner.heading, dt, impacts);
        return true;
    }

    /**
     * The tamed Mark is mounted nearby and left once stopped; on the stages Grisha rides along,
     * Mark takes the runner only with Grisha behind him.
     */
    private boolean answerMark() {
        MarkEncounter mark = birthday.mark;
        if (mark.riding()) {
            if (mark.dismount(runner, rides, water)) {
                changeRideInput();
                gait.afterRide();
            } else {
                noticeLeft = NOTICE_SECONDS;
            }
            return true;
        }
        if (!markMountable() || !mark.mount(runner, rides, water,
                birthday.stage().hasGrishaCompanion())) return false;
        changeRideInput();
        return true;
    }

    private boolean markMountable() {
        return storyAvailable && birthday.hasTamedMark() && birthday.mark.canMount(runner);
    }

    private void loadRideRenderers() {
        try {
            rideRenderer.load(this, vertexArrays);
            motorcycleRenderer.load(this, vertexArrays);
            waterRenderer = new WaterRenderer(context, world.waterData);
        } catch (IOException | JSONException error) {
            throw new IllegalStateException(error);
        }
        webRope.load(this, vertexArrays);
        haystack.load(this, vertexArrays);
        roofDetails.load(this, vertexArrays);
        foodCourtWindows.load(this, vertexArrays);
    }

    private void drawRides(float light) {
        float eyeX = camera.eyeX, eyeY = camera.eyeY, eyeZ = camera.eyeZ;
        rideRenderer.draw(this, eyeX, eyeY, eyeZ);
        motorcycleRenderer.draw(this, motorcycles, eyeX, eyeY, eyeZ, lighting);
        waterRenderer.draw(vp, water, swimPose, runner, eyeX, eyeY, eyeZ, lighting);
        waterRenderer.drawPassenger(this, npcRenderer, water, eyeX, eyeY, eyeZ, lighting);
        if (web.attached()) {
            webRope.draw(this, runner.x, runner.y + WebSwing.HAND_HEIGHT, runner.z, web.anchorX,
                    web.anchorY, web.anchorZ, web.length, eyeX, eyeY, eyeZ);
        }
        haystack.draw(this, RoofHaySite.HAY_X, roofHay.hayFloor, RoofHaySite.HAY_Z, eyeX, eyeY,
                eyeZ, lighting, roofHay.leap, hayTime);
        roofDetails.draw(this, eyeX, eyeY, eyeZ, lighting);
        foodCourtWindows.draw(this, world.foodCourtGlass, eyeX, eyeY, eyeZ, light);
    }

    // ---- For the renderers (GL thread) ----

    /**
     * Compiles and links a program. Attributes aPos, aNormal or aUv, and aColor get locations 0, 1
     * and 2, which the renderers that set fixed locations rely on. A failure is thrown unchecked.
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
            GLES20.glBindAttribLocation(program, 1, "aUv");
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

    // ---- The birthday story, cutscenes and easter eggs (GL thread) ----

    private void loadStory() {
        birthdaySite.load(this, vertexArrays);
        chalkCircleRenderer.load(this, vertexArrays);
        try {
            policePartyWindow.load(this, vertexArrays);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        elephantRenderer.load(this, vertexArrays);
        hatShopRenderer.load(vertexArrays, this::link);
        markNote.load(vertexArrays, this::link);
    }

    /**
     * The story after the runner has moved: the walkers' guards and the chalk circle, Mark in his
     * cutscenes, the scenario with Mark and his guests, the ambient scenes, then what the HUD
     * offers.
     */
    private void stepStory(float dt, float moveX, float moveZ) {
        LiveCutscene live = liveCutscene;
        boolean onFoot = riding == null && !inWater;
        boolean ordinary = live == null && onFoot;
        boolean available = ordinary && vitals.alive() && !insideGrishaHall();
        HatShop.guardWalker(runner, storyFromX, storyFromY, storyFromZ);
        elephant.guardWalker(runner, storyFromX, storyFromZ);
        chalkCircle.advance(runner, moveX, moveZ, onFoot && vitals.alive());
        if (live != null && live.atMark()) birthday.mark.direct(live, runner, dt);
        birthday.update(dt, runner, ordinary, live != null && live.atVlad() ? live.dance() : 1F);
        BirthdayScenario.Stage stage = birthday.stage();
        // Vlad's friend rides with Denis to Grisha's balcony; from the canal on, Grisha does.
        if (stage == BirthdayScenario.Stage.GRISHA_BALCONY) {
            if (birthday.mark.guest() == null) birthday.mark.takeGuest(vladCrowd.takeGuest());
            birthday.mark.updateGuest(runner, rides, water, dt, ordinary);
        } else if (stage.hasGrishaCompanion()) {
            birthday.mark.updateGrishaGuest(runner, rides, water, dt, ordinary,
                    birthday.grishaActor());
        }
        // In a clip, Mark stands ready beside the runner and the guest walks to the saddle.
        if (live != null && birthday.mark.guest() != null) {
            birthday.mark.prepareDeparture(runner, rides, water, dt);
        }
        vladCrowd.update(dt, runner, birthday.vladActor(), live == null || live.atVlad(),
                stage == BirthdayScenario.Stage.GRISHA_BALCONY);
        if (live == null) birthday.approach(runner, available);
        stageSeryoga(live);
        markNote.pose(live, birthday.mark.actor(), runner, gait.uniforms, noteGrip);
        // Denis's gestures in the egg clips add onto his pose as far as the clip's camera holds.
        if (live != null && live.atHatShop()) {
            HatShop.poseDenis(live.seconds(), live.cameraWeight(), gait.uniforms);
        } else if (live != null && live.shot == LiveCutscene.Shot.CHALK_CIRCLE) {
            ChalkCircle.poseDenis(live.seconds(), live.cameraWeight(), gait.uniforms);
        } else if (live != null && live.atMark()) {
            // Denis pets Mark in the bond clip: he bends forward and reaches down to him.
            float pet = live.markPet();
            gait.uniforms[12] -= 0.32F * pet;
            gait.uniforms[20] += 0.85F * pet;
        } else if (live != null && live.atSeryoga()) {
            // He reaches into the ashtray for Seryoga and lifts him up to the breast pocket.
            float reach = live.seryogaReach();
            gait.uniforms[12] -= 0.28F * reach;
            gait.uniforms[20] += (0.7F + 0.6F * live.seryogaTransfer()) * reach;
        }
        clinic.update(dt, runner, ordinary);
        if (clinic.pollCompleted()) easterEggs.complete(EasterEggProgress.Egg.CLINIC);
        policeWindow.update(runner, ordinary && runner.speed < 0.1F);
        if (policeWindow.pollCompleted()) {
            easterEggs.complete(EasterEggProgress.Egg.POLICE_WINDOW);
            outings.windowFinished();
        }
        elephant.advance(dt);
        if (elephant.pollCompleted()) easterEggs.complete(EasterEggProgress.Egg.ELEPHANT);
        if (water.pollBoatDialogueCompleted()) easterEggs.complete(EasterEggProgress.Egg.BOAT);
        pocketHintTime = Math.max(0F, pocketHintTime - dt);
        if (pocketHintTime == 0F) pocketHint = null;
        pocketHintAvailable = birthday.mountedPocketHint(runner, yaw, live == null) != null;
        storyAvailable = available;
        markRiding = birthday.mark.riding();
        NpcSystem.Actor mark = birthday.mark.actor();
        markGoalX = mark == null ? Float.NaN : mark.x;
        markGoalZ = mark == null ? Float.NaN : mark.z;
        storyFromX = runner.x;
        storyFromY = runner.y;
        storyFromZ = runner.z;
    }

    /**
     * How far a clip pushes the hero's stick; Seryoga's approach stops within reach of the
     * ashtray.
     */
    private float clipWalk(LiveCutscene live) {
        if (live == null) return 0F;
        if (live.shot == LiveCutscene.Shot.OPENING) return live.walk();
        if (!live.atSeryoga() || Math.hypot(BirthdayScenario.ASHTRAY_X - runner.x,
                BirthdayScenario.ASHTRAY_Z - runner.z) < ASHTRAY_REACH) return 0F;
        return live.seryogaApproach();
    }

    /**
     * The story's share of the action button: a mounted pocket-route stop, the scenario's own
     * action, then the hat vendor and the fisherman, whose talks become cutscenes.
     */
    private String storyAction(boolean available) {
        if (birthday.mark.riding()) return birthday.mountedPocketRouteAction(runner, vitals.alive()
                && liveCutscene == null);
        String action = birthday.action(runner, available);
        if (action == null && available && HatShop.inReach(runner)) action = HatShop.ACTION;
        if (action == null && available && CanalFisherman.inReach(runner)) {
            action = CanalFisherman.ACTION;
        }
        return action;
    }

    /**
     * Answers the action button when the story offers the action; false leaves the press to the
     * others.
     */
    private boolean interactStory(boolean available) {
        if (birthday.mark.riding()) {
            boolean mounted = vitals.alive() && liveCutscene == null;
            return birthday.mountedPocketRouteAction(runner, mounted) != null
                    && birthday.interact(runner, mounted);
        }
        if (birthday.interact(runner, available)) return true;
        if (hatShop.request(runner, available)) {
            HatShop.faceVendor(runner);
            return true;
        }
        return fisherman.request(runner, available);
    }

    /**
     * Seryoga's seated scene runs on the ashtray shot only: the passer-by who takes his
     * cigarette stands beside the ashtray while it lasts.
     */
    private void stageSeryoga(LiveCutscene live) {
        if (live == null || !live.atSeryoga()) {
            if (seryogaStaging.passerId >= 0) npcs.removeStoryActor(seryogaStaging.passerId);
            seryogaStaging.clear();
            return;
        }
        float floor = world.floor(BirthdayScenario.ASHTRAY_X, BirthdayScenario.ASHTRAY_Z);
        seryogaStaging.sample(live.seconds(), floor);
        NpcSystem.Actor passer = npcs.find(seryogaStaging.passerId);
        if (passer == null) {
            seryogaStaging.passerId = npcs.spawn(NpcSystem.Kind.STORY,
                    BirthdayScenario.ASHTRAY_X + SeryogaStaging.PASSER_X,
                    BirthdayScenario.ASHTRAY_Z + SeryogaStaging.PASSER_Z,
                    SeryogaStaging.PASSER_HEADING, 0);
            passer = npcs.find(seryogaStaging.passerId);
        }
        if (passer != null) seryogaStaging.gesture(passer, live.seryogaStartled(), false);
    }

    /**
     * A live cutscene composes its own camera and blends it over the chase camera by its weight.
     */
    private void composeCutscene() {
        viewX = camera.eyeX;
        viewY = camera.eyeY;
        viewZ = camera.eyeZ;
        LiveCutscene live = liveCutscene;
        if (live == null) return;
        float weight = live.cameraWeight();
        if (weight <= 0F) return;
        if (live.atMark() && birthday.mark.actor() != null) {
            NpcSystem.Actor mark = birthday.mark.actor();
            live.composeMark(runner.x, runner.y, runner.z, mark.x, mark.z, cutsceneCamera);
        } else if (live.atSeryoga()) {
            float floor = world.floor(BirthdayScenario.ASHTRAY_X, BirthdayScenario.ASHTRAY_Z);
            live.composeSeryoga(runner.x, runner.y, runner.z, BirthdayScenario.ASHTRAY_X,
                    floor + BirthdayScenario.ASHTRAY_BOWL, BirthdayScenario.ASHTRAY_Z,
                    cutsceneCamera);
            seryogaStaging.camera(live.seconds(), floor, cutsceneCamera);
        } else if (live.atHatShop()) {
            HatShop.compose(live.seconds(), runner, cutsceneCamera);
        } else if (live.shot == LiveCutscene.Shot.CHALK_CIRCLE) {
            ChalkCircle.compose(live.seconds(), runner, cutsceneCamera);
        } else {
            live.composition(runner.x, runner.y, runner.z, cutsceneCamera);
        }
        // The chase camera looks at the runner from its eye; the clip's camera turns in from it
        // around the runner.
        live.blendView(cutsceneCamera, weight, camera.eyeX, camera.eyeY, camera.eyeZ, runner.x,
                cameraY, runner.z);
        Matrix.setLookAtM(view, 0, cutsceneCamera[0], cutsceneCamera[1], cutsceneCamera[2],
                cutsceneCamera[3], cutsceneCamera[4], cutsceneCamera[5], 0F, 1F, 0F);
        viewX = cutsceneCamera[0];
        viewY = cutsceneCamera[1];
        viewZ = cutsceneCamera[2];
    }

    private void drawStory() {
        float eyeX = viewX, eyeY = viewY, eyeZ = viewZ;
        LiveCutscene live = liveCutscene;
        BirthdayScenario.Stage stage = birthday.stage();
        birthdaySite.draw(this, stage, eyeX, eyeZ, lighting);
        if (stage == BirthdayScenario.Stage.CANAL_DOUSE) {
            birthdaySite.drawCarriedBucket(this, runner, lighting);
        }
        birthdaySite.drawFacades(this, eyeX, eyeY, eyeZ, lighting);
        birthdaySite.drawDaily(this, npcRenderer, outingPose, eyeX, eyeZ, lighting);
        if (stage.hasSeatedSeryoga() || live != null && live.atSeryoga()) {
            drawSeryoga(live, eyeX, eyeY, eyeZ);
        }
        chalkCircleRenderer.draw(this, eyeX, eyeY, eyeZ, lighting, live);
        policePartyWindow.draw(this, eyeX, eyeY, eyeZ, lighting, presentedAt);
        elephantRenderer.draw(this, elephant, eyeX, eyeY, eyeZ, lighting);
        markNote.draw(vp, lighting);
        hatShopRenderer.draw(this, npcRenderer, runner, live, eyeX, HatShop.Y, eyeZ,
                lighting, presentedAt);
        fishermanRenderer.drawIdle(this, npcRenderer, eyeX, eyeY, eyeZ, lighting);
    }

    /**
     * Seryoga sits in the ashtray until the pocket route. In his clip he flinches, speaks and
     * toasts, then moves over into the hero's breast pocket.
     */
    private void drawSeryoga(LiveCutscene live, float eyeX, float eyeY, float eyeZ) {
        boolean clip = live != null && live.atSeryoga();
        float floor = world.floor(BirthdayScenario.ASHTRAY_X, BirthdayScenario.ASHTRAY_Z);
        float seatX = BirthdayScenario.ASHTRAY_X + SeryogaStaging.SEAT_X;
        float seatY = floor + BirthdayScenario.ASHTRAY_BOWL;
        float seatZ = BirthdayScenario.ASHTRAY_Z + SeryogaStaging.SEAT_Z;
        float transfer = clip ? live.seryogaTransfer() : 0F;
        float pocketX = runner.x + (float) Math.sin(runner.heading) * POCKET_AHEAD;
        float pocketZ = runner.z - (float) Math.cos(runner.heading) * POCKET_AHEAD;
        float speaking = clip && live.speaker() == LiveCutscene.Speaker.SERYOGA ? 1F : 0F;
        float time = clip ? live.seconds() : presentedAt / 1e9F;
        npcRenderer.drawSeryoga(this, eyeX, eyeY, eyeZ, lighting,
                seatX + (pocketX - seatX) * transfer,
                seatY + (runner.y + POCKET_HEIGHT - seatY) * transfer,
                seatZ + (pocketZ - seatZ) * transfer,
                SeryogaStaging.SEAT_HEADING + (runner.heading - SeryogaStaging.SEAT_HEADING) * transfer,
                1F - transfer, speaking, clip ? live.seryogaStartled() : 0F, time,
                clip ? live.seryogaToast() : 0F);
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
        synchronized (input) {
            if (generation != rideInputGeneration) return;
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
            webTouched = false;
            guardHeld = actionHeld = false;
        }
    }

    /**
     * Keys DesktopInput maps are the scene's, repeats included, so they never reach the
     * activity's own bindings.
     */
    boolean desktopKeyDown(int keyCode, int repeat) {
        int button = DesktopInput.button(keyCode);
        if (button == 0) return false;
        boolean fresh;
        synchronized (input) {
            fresh = desktop.press(button, repeat);
        }
        if (fresh && button == DesktopInput.INTERACT) interact();
        return true;
    }

    boolean desktopKeyUp(int keyCode) {
        int button = DesktopInput.button(keyCode);
        if (button == 0) return false;
        synchronized (input) {
            desktop.release(button);
        }
        if (button == DesktopInput.INTERACT) endInteraction();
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
        synchronized (input) {
            webTouched = held;
        }
    }

    void interact() {
        synchronized (input) {
            interactRequested = actionHeld = true;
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
        return pocketHintAvailable;
    }

    /**
     * Seryoga calls where the pocket route goes next (GL thread).
     */
    void askMountedPocketHint() {
        String hint = birthday.mountedPocketHint(runner, yaw, liveCutscene == null);
        if (hint == null) return;
        pocketHint = hint;
        pocketHintTime = POCKET_HINT_SECONDS;
    }

    // ---- Voice (UI thread); the residents' talk answers these ----

    void queueVoicePhrase(String text, int listenerId) {
        encounters.queuePhrase(text, listenerId);
    }

    /**
     * A typed phrase goes to whoever listens when the frame takes it.
     */
    void queueVoicePhrase(String text) {
        encounters.queuePhrase(text, -1);
    }

    void clearVoicePhrase() {
        encounters.clearPhrase();
    }

    void playerVoiceSpeaking(boolean speaking) {
        encounters.playerSpeaking(speaking);
    }

    boolean voiceFloorPending() {
        return encounters.floorPending();
    }

    NpcSystem.GuideView npcGuidance() {
        return guide;
    }

    /**
     * Seryoga's pocket hint, else the clinic's exchange, else the elephant's reply.
     */
    String ambientStoryCaption() {
        String hint = pocketHint;
        if (hint != null) return hint;
        String clinicLine = clinic.caption();
        return clinicLine != null ? clinicLine : elephant.caption();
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
        world.foodCourtGlass.restore(progress & FoodCourtGlass.WEB_LEARNED);
    }

    /**
     * The hat vendor, the chalk circle and the fisherman each hand out their clip once per
     * trigger.
     */
    String pollEasterCutscene() {
        String clip = hatShop.poll();
        if (clip == null) clip = chalkCircle.poll();
        if (clip == null) clip = fisherman.poll();
        return clip;
    }

    void completeEasterCutscene(EasterEggProgress.Egg egg) {
        easterEggs.complete(egg);
        if (egg == EasterEggProgress.Egg.CHALK_CIRCLE) chalkCircle.finishCutscene();
    }

    /**
     * Puts the story at the checkpoint's stage and the runner where its action is offered (GL
     * thread). The opening only needs a free spot by Vlad, as its clip plays at once. A stage
     * with no free spot is undone.
     */
    boolean jumpToBirthdayCheckpoint(BirthdayCheckpoint checkpoint) {
        synchronized (rides) {
            int previous = birthday.saveState();
            birthday.restoreState(checkpoint.stage.saveCode);
            if (checkpoint.directorEnding != null) {
                birthday.setDirectorEnding(checkpoint.directorEnding);
            }
            Runner placed = checkpoint == BirthdayCheckpoint.OPENING
                    ? BirthdayCheckpoint.cutsceneApproach(world, rides, water, checkpoint.stage)
                    : checkpoint.approach(world, rides, water, birthday);
            if (placed == null) {
                birthday.restoreState(previous);
                return false;
            }
            if (checkpoint == BirthdayCheckpoint.OPENING) birthday.queueArrival();
            placeAtCheckpoint(placed);
            return true;
        }
    }

    /**
     * Puts the runner at the egg's spot and rearms the egg's own trigger, so it can be found
     * again (GL thread).
     */
    boolean jumpToEasterEggCheckpoint(EasterEggCheckpoint checkpoint) {
        synchronized (rides) {
            Runner placed = checkpoint.approach(world, rides, water);
            if (placed == null) return false;
            switch (checkpoint.egg) {
                case CLINIC -> clinic.resetVisit();
                case CHALK_CIRCLE -> chalkCircle.reset();
                case POLICE_WINDOW -> policeWindow.reset();
                default -> { }
            }
            placeAtCheckpoint(placed);
            return true;
        }
    }

    /**
     * Stands the runner at the checkpoint on the floor found there (GL thread); the Mark
     * checkpoint seats him on Mark.
     */
    boolean jumpToTraversalCheckpoint(TraversalCheckpoint checkpoint) {
        synchronized (rides) {
            float floor = world.floorNear(checkpoint.x, checkpoint.z, checkpoint.y);
            if (!Float.isFinite(floor) || !world.walkable(checkpoint.x, checkpoint.z, floor)) {
                return false;
            }
            Runner placed = new Runner(world);
            placed.x = checkpoint.x;
            placed.y = floor;
            placed.z = checkpoint.z;
            placed.heading = checkpoint.heading;
            if (checkpoint == TraversalCheckpoint.FOOD_COURT_MARK) {
                boolean staged = birthday.mark.actor() == null;
                birthday.mark.stageForHandoff(placed.x, placed.z, placed.heading);
                // The crowd stands Mark on the street under the deck; he is lifted to the deck.
                NpcSystem.Actor mark = birthday.mark.actor();
                if (mark != null && mark.x == placed.x && mark.z == placed.z) mark.y = placed.y;
                if (!birthday.mark.mount(placed, rides, water)) {
                    // A Mark spawned only for this jump goes with it.
                    if (staged && mark != null) npcs.removeStoryActor(mark.id);
                    return false;
                }
            }
            placeAtCheckpoint(placed);
            return true;
        }
    }

    /**
     * The camera turns to the runner's heading; a pending egg request, the elephant's reply and
     * an impact's shake are dropped with the old spot.
     */
    private void placeAtCheckpoint(Runner placed) {
        runner = placed;
        yaw = placed.heading;
        cameraY = placed.y + CAMERA_HEIGHT;
        storyFromX = placed.x;
        storyFromY = placed.y;
        storyFromZ = placed.z;
        hatShop.clear();
        fisherman.clear();
        elephant.cancelReply();
        impacts.resetCamera();
        gait.afterRide();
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
