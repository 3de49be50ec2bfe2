/*
 * Keeps every rideable vehicle in the world and runs their shared physics: player and resident
 * driving, drift after impacts, collisions with the world and with each other, boarding and exits,
 * water drops, and save or restore. Vehicles are indexed in a 16-metre grid that setGround
 * refreshes on each support change, and queries read that grid through collect. A frame runs step,
 * which advances drifting unridden vehicles first and then drives the active ride. Driving sweeps
 * each move through travel, probeTravel and fitsAt. fitsAt fills shared scratch state
 * (candidateGround, contact and the impact fields), so resolveRideImpact or resolveStaticImpact
 * must read it right after the sweep that failed, before any other fitsAt call overwrites it.
 */
package ru.daltezo.walk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Keeps every owned/parked ride and performs their shared vehicle physics.
final class RideSystem {
   /**
    * Closing speed below which resolveRideImpact applies no impulse and reports no impact, so
    * touching rides just stop instead of jittering apart.
    */
   private static final float MIN_IMPULSE_SPEED = 0.12f;

   /**
    * Walker collision radius used for every walker-to-vehicle gap, walk line and placement test;
    * its square, 0.0784, is the threshold compared with gap2.
    */
   private static final float WALKER_RADIUS = 0.28f;
   /**
    * Ground speed above which dismounting, passenger boarding and passenger exit are refused.
    */
   private static final float EXIT_SPEED = 0.4f;
   /**
    * Sweep step length. A sweep takes ceil((distance + |turn| * body length) / 0.12) samples, so a
    * straight 0.5 m move takes 5 and a 0.1 rad turn of a 4.24 m car without travel takes 4.
    */
   private static final float MOTION_SAMPLE = 0.12f;
   /**
    * Number of probe directions around a centre, spaced PI/4 (45 degrees) apart in restoreParking
    * and placeWalkerNear.
    */
   private static final int RESTORE_DIRECTIONS = 8;
   /**
    * Added to a vehicle's mass once when the player rides it and once more for a resident driver
    * or motorcycle rider, which makes ridden vehicles harder to shove.
    */
   private static final float RIDER_MASS = 75f;
   /**
    * Closing speed between the active ride and a ridden motorcycle at or above which the
    * motorcycle rider can be thrown off.
    */
   private static final float VEHICLE_EJECTION_SPEED = 3.25f;
   /**
    * Closing speed between a walker and a ridden motorcycle at or above which the rider can be
    * thrown off.
    */
   private static final float WALKER_EJECTION_SPEED = 3.65f;
   /**
    * Closing speed at or above which collisions bounce with restitution and cars rebound from
    * world obstacles.
    */
   private static final float REBOUND_THRESHOLD = 3f;
   private static final float REBOUND_RESTITUTION = 0.28f;
   /**
    * Exponential decay rate of drift while the player or a resident drives; e.g. dt 0.02 keeps
    * exp(-0.156) of about 86% of the drift each frame.
    */
   private static final float REBOUND_DRAG = 7.8f;
   /**
    * Decay rate for drift of unridden vehicles, so a shoved parked vehicle slides farther (about
    * 95% kept per 0.02 s frame).
    */
   private static final float PARKED_DRAG = 2.55f;
   /**
    * A car must hit a breakable tree with at least this speed along the contact normal to break
    * it.
    */
   private static final float TREE_BREAK_SPEED = 10.2f;
   private static final float FENCE_BREAK_SPEED = 6.8f;
   /**
    * Bound on the spin rate setDrift stores after a vehicle-to-vehicle impact.
    */
   private static final float MAX_IMPACT_SPIN = 3.2f;
   /**
    * Collisions weaker than this never reach ImpactListener.collided.
    */
   private static final float IMPACT_EVENT_SPEED = 0.65f;
   /**
    * pushWalkerClear only accepts moves strictly shorter than this, so a walker deep inside a body
    * is not teleported across it.
    */
   private static final float MAX_WALKER_PUSH = 0.32f;
   /**
    * Limits motorcycle steering to atan2(7.4 * wheelbase, v*v); e.g. a 1.44 m wheelbase at 10 m/s
    * gives atan2(10.66, 100), about 0.106 rad.
    */
   private static final float MOTORCYCLE_CORNER_GRIP = 7.4f;
   /**
    * Added to every separating-axis depth, so boxes up to 0.025 m apart still count as touching;
    * this keeps parked vehicles from being placed flush.
    */
   private static final float PARK_CLEARANCE = 0.025f;

   // Travel of one scooter kick cycle and of its push stroke, in metres.
   private static final float MIN_KICK_CYCLE = 0.78f;
   /**
    * Part of the kick cycle during which the scooter foot pushes; scooterPose lifts and swings the
    * foot back over the rest of the cycle.
    */
   private static final float KICK_STROKE = 0.40f;

   /**
    * Front passenger seat offset in body coordinates, sideways and along the body; follow and
    * writeRiderPose use the same pair.
    */
   private static final float FRONT_SEAT_X = 0.37f;
   private static final float FRONT_SEAT_Z = -0.12f;
   /**
    * Distance beyond a vehicle's half width at which resident door and exit targets are placed.
    */
   private static final float DOOR_CLEARANCE = 0.48f;
   /**
    * Offsets along a car body tried in order for resident exits; option % 5 picks one, and options
    * 0..4 use the occupant's own side while 5..9 use the other side.
    */
   private static final float[] CAR_EXITS = {-0.12f, 0.48f, -0.70f, 0.74f, -0.96f};
   /**
    * Six player dismount candidates, read pairwise with EXIT_ALONG: left, right, then both sides
    * shifted along the body, then the two ends. Across is scaled by half width plus 0.48 and along
    * by half length plus 0.58.
    */
   private static final float[] EXIT_ACROSS = {-1f, 1f, -1f, 1f, 0f, 0f};
   private static final float[] EXIT_ALONG = {0f, 0f, 0.32f, 0.32f, 1f, -1f};
   /**
    * Car chassis outlines as x,z vertex pairs converted by World.Footprint.planes; placeChassis
    * indexes them by model.ordinal() - Model.CAR.ordinal(), so their order must follow CAR, SEDAN,
    * HATCHBACK, SUV, SPORTS_CAR.
    */
   private static final float[][] CAR_OUTLINES = {
      World.Footprint.planes(new float[]{
            -0.220f,-2.1210f, 0.220f,-2.1210f, 0.7850f,-2.1175f,
             0.8410f,-1.9600f, 0.8800f,-1.5726f, 0.9320f,-0.8650f,
             0.9320f,-0.7150f, 0.8800f, 1.5726f, 0.8410f, 1.9600f,
             0.7850f, 2.1175f, 0.2200f, 2.1210f,-0.2200f, 2.1210f,
            -0.7850f, 2.1175f,-0.8410f, 1.9600f,-0.8800f, 1.5726f,
            -0.9320f,-0.7150f,-0.9320f,-0.8650f,-0.8800f,-1.5726f,
            -0.8410f,-1.9600f,-0.7850f,-2.1175f}),
      World.Footprint.planes(new float[]{
            -0.232f,-2.3992f, 0.230f,-2.3992f, 0.763492f,-2.3800f,
             0.815756f,-2.3000f, 0.930f,-1.721726f, 1.063431f,-0.9450f,
             1.063431f,-0.7950f, 0.946f, 1.526735f, 0.944f, 1.5546f,
             0.930f, 1.671726f, 0.856901f, 2.1000f, 0.818640f, 2.3000f,
             0.763492f, 2.3800f, 0.222676f, 2.3992f,-0.209545f, 2.3992f,
            -0.230921f, 2.3985f,-0.763492f, 2.3800f,-0.818640f, 2.3000f,
            -0.856901f, 2.1000f,-0.930f, 1.671726f,-0.944f, 1.5546f,
            -0.946f, 1.526735f,-1.063431f,-0.7950f,-1.063431f,-0.9450f,
            -0.930f,-1.721726f,-0.815756f,-2.3000f,-0.763492f,-2.3800f}),
      World.Footprint.planes(new float[]{
            -0.232f,-2.0492f, 0.230f,-2.0492f, 0.742799f,-2.0300f,
             0.793256f,-1.9500f, 0.905f,-1.561977f, 1.041925f,-0.7950f,
             1.041925f,-0.6450f, 0.921f, 1.371379f, 0.919f, 1.3984f,
             0.900050f, 1.5645f, 0.883416f, 1.6955f, 0.799679f, 1.9545f,
             0.742799f, 2.0300f, 0.222600f, 2.0492f,-0.209444f, 2.0492f,
            -0.230848f, 2.0485f,-0.742799f, 2.0300f,-0.799679f, 1.9545f,
            -0.883416f, 1.6955f,-0.900050f, 1.5645f,-0.919f, 1.3984f,
            -0.921f, 1.371379f,-1.041925f,-0.6450f,-1.041925f,-0.7950f,
            -0.905f,-1.561977f,-0.793256f,-1.9500f,-0.742799f,-2.0300f}),
      World.Footprint.planes(new float[]{
            -0.232f,-2.4742f, 0.230f,-2.4742f, 0.823693f,-2.4550f,
             0.884386f,-2.3750f, 1.005f,-1.820473f, 1.144030f,-0.9250f,
             1.144030f,-0.7750f, 1.021f, 1.653513f, 1.019f, 1.6856f,
             0.991443f, 1.9845f, 0.973246f, 2.1155f, 0.890868f, 2.3745f,
             0.823693f, 2.4550f, 0.223078f, 2.4742f,-0.210081f, 2.4742f,
            -0.823693f, 2.4550f,-0.890868f, 2.3745f,-0.973246f, 2.1155f,
            -0.991443f, 1.9845f,-1.019f, 1.6856f,-1.021f, 1.653513f,
            -1.144030f,-0.7750f,-1.144030f,-0.9250f,-1.005f,-1.820473f,
            -0.884386f,-2.3750f,-0.823693f,-2.4550f}),
      World.Footprint.planes(new float[]{
            -0.232f,-2.3492f, 0.230f,-2.3492f, 0.819424f,-2.3300f,
             0.864505f,-2.2500f, 0.990f,-1.721726f, 1.115500f,-0.6950f,
             1.115500f,-0.5450f, 1.006f, 1.526735f, 1.004f, 1.5546f,
             0.990f, 1.671726f, 0.914261f, 2.0500f, 0.872923f, 2.2500f,
             0.819424f, 2.3300f, 0.230f, 2.3492f,-0.232f, 2.3492f,
            -0.819424f, 2.3300f,-0.872923f, 2.2500f,-0.914261f, 2.0500f,
            -0.990f, 1.671726f,-1.004f, 1.5546f,-1.006f, 1.526735f,
            -1.115500f,-0.5450f,-1.115500f,-0.6950f,-0.990f,-1.721726f,
            -0.864505f,-2.2500f,-0.819424f,-2.3300f})
   };
   /**
    * Deck height added to the sole contact so the scooter rider's feet stand on the deck.
    */
   private static final float SCOOTER_DECK = 0.1625f;
   /**
    * One outline shared by both motorcycle models.
    */
   private static final float[] MOTORCYCLE_OUTLINE = World.Footprint.planes(new float[]{
      -0.094f,-1.085f, 0.094f,-1.085f, 0.43f,-0.52f, 0.43f,-0.32f,
       0.16f, 1.085f,-0.16f, 1.085f,-0.43f,-0.32f,-0.43f,-0.52f});
   /**
    * Small radii tried around a saved slot during restore, so a vehicle keeps nearly its saved
    * pose.
    */
   private static final float[] RESTORE_NUDGE = {0.025f, 0.06f, 0.12f, 0.24f, 0.40f};
   /**
    * Wider rings for fallback placement of vehicles and walkers; with 8 directions each this gives
    * up to 64 candidates after the centre.
    */
   private static final float[] RESTORE_SEARCH = {0.45f, 0.90f, 1.35f, 1.80f, 2.40f, 3.20f, 4.40f, 6.00f};

   /**
    * Save layout: a header of two floats (this negative version marker, then the active vehicle's
    * id or -1) followed by five floats per vehicle (id, x, z, heading, y). Three vehicles give 2 +
    * 15 = 17 floats. The marker lies outside -1..2, so it cannot be mistaken for the ten-number
    * format's seat index.
    */
   private static final int SAVE_VERSION = -41;
   private static final int SAVE_HEADER = 2;
   private static final int SAVE_FIELDS = 5;

   /**
    * Lookup by id. The constructor rejects duplicate ids, and several methods compare byId.get(id)
    * with the given object to refuse vehicles that do not belong to this system.
    */
   private final Map<Integer,Vehicle> byId = new HashMap<>();
   /**
    * Scratch chassis outline reused by every exact-outline test; each placeChassis call overwrites
    * it.
    */
   private final World.Footprint chassis = new World.Footprint();
   /**
    * Scratch contact filled by world and chassis queries; resolveStaticImpact reads what the last
    * failed fitsAt left here.
    */
   private final World.Contact contact = new World.Contact();
   /**
    * Support found by the most recent fitsAt; callers copy it right after a success, before
    * another probe overwrites it.
    */
   private final GroundSample candidateGround = new GroundSample();
   /**
    * Baseline support during a sweep; it advances sample by sample, so each step is compared with
    * the previous one rather than with the start.
    */
   private final GroundSample sweepGround = new GroundSample();
   /**
    * A car's support before its move, restored when pedestrianContacts vetoes the move.
    */
   private final GroundSample beforePedestrianContact = new GroundSample();
   /**
    * Exit point (x, floor, z) written by npcPassengerExitFits for exitResidentPassenger.
    */
   private final float[] passengerExit = new float[3];
   /**
    * Head of a doubly linked vehicle list for each 16 m grid cell, indexed row * columns + column.
    */
   private final Vehicle[] cellHeads;
   /**
    * Output buffer of collect, sized to hold every vehicle plus every traffic motorcycle; each
    * collect call overwrites it.
    */
   private final Vehicle[] neighbors;
   /**
    * Queue of drifting vehicles that no one controls; driftingCount is its length and
    * Vehicle.queued prevents duplicate entries.
    */
   private final Vehicle[] drifting;
   private int driftingCount;

   /**
    * Impact state left by fitsAt: vehicleNX/NZ, impactVehicle and the point come from
    * parkedContact; impactContact marks a world obstacle hit with impactRadius and impactFloor.
    */
   private float vehicleNX;
   private float vehicleNZ;
   private float impactX;
   private float impactZ;
   private float impactFloor;
   private float impactRadius;
   private Vehicle impactVehicle;
   private boolean impactContact;
   /**
    * Resident context: set only for the duration of stepResidentRide so fitsAt and overlap tests
    * know which ride is moving and which walker it must avoid.
    */
   private WaterSystem residentWater;
   private Vehicle residentMoving;
   private Runner residentPedestrian;
   /**
    * Pose written by each probeTravel call and copied by travel after a successful probe.
    */
   private float probeX;
   private float probeZ;
   private float probeHeading;

   final World world;
   final Vehicle[] vehicles;
   final Vehicle[] motorcycles;

   /**
    * Optional callbacks; when null no events are sent.
    */
   ImpactListener impactListener;
   PedestrianContacts pedestrianContacts;

   /**
    * Receives moves only when position, height or heading actually changed, and collisions only at
    * strength of at least IMPACT_EVENT_SPEED.
    */
   interface ImpactListener {
      void moved(Vehicle vehicle,float previousX,float previousY,float previousZ,
                 float previousHeading,float dt);
      void collided(Vehicle vehicle,Vehicle other,World.Solid solid,float x,float y,float z,
                    float normalX,float normalZ,float strength);
   }

   interface PedestrianContacts {
      // Returns false when the car's move has to be undone.
      boolean separate(Vehicle vehicle,float previousX,float previousY,float previousZ,
                       float previousHeading,float dt);
   }

   /**
    * Returns whether the rider actually left; when it returns false the vehicle keeps its rider
    * and no drift is applied.
    */
   interface MotorcycleRider {
      boolean eject(float normalX,float normalZ,float velocityX,float velocityZ,float strength);
   }

   /**
    * Builds a system with only the three fixed vehicles, world spawns and motorcycle parking
    * spawns.
    */
   RideSystem(World world) { this(world, new World.VehicleSpawn[0]); }

   /**
    * Fills vehicles as the three fixed rides at indices 0..2, then world spawns, then motorcycle
    * parking slots, then courier vehicles. An unknown model key or a repeated id throws
    * IllegalArgumentException.
    */
   RideSystem(World world, World.VehicleSpawn[] courierVehicles) {
      this.world = world;
      // Grisha's parking slots come first, followed by the courier vehicles.
      World.VehicleSpawn[] grishaVehicles = GrishaMotorcycles.parking(world);
      // Concatenates parking and courier spawns: e.g. 2 parking and 3 courier spawns give a
      // 5-element array with the courier spawns at indices 2..4.
      World.VehicleSpawn[] spawns = Arrays.copyOf(grishaVehicles,
         grishaVehicles.length + courierVehicles.length);
      System.arraycopy(courierVehicles,0,spawns,grishaVehicles.length,courierVehicles.length);
      vehicles = new Vehicle[world.vehicleSpawns.length + LEGACY_VEHICLES + spawns.length];
      cellHeads = new Vehicle[world.columns * world.rows];
      // Large enough for collect to return every indexed vehicle, traffic motorcycles included,
      // without overflowing.
      neighbors = new Vehicle[vehicles.length + GrishaMotorcycles.TRAFFIC_COUNT];
      drifting = new Vehicle[neighbors.length];
      // Ids 1/2 belong to the bike/scooter and 3 to the car.
      vehicles[0] = new Vehicle(this,1,Model.BICYCLE,-1,-56.8f,518.6f,0.05f);
      vehicles[1] = new Vehicle(this,2,Model.SCOOTER,-1,-47.8f,518.9f,-0.12f);
      vehicles[2] = new Vehicle(this,3,Model.CAR,-1,-68f,506f,0f);
      // Keys are the lowercase kind names for base models and explicit keys such as "sedan" for
      // the others; spawns name their model by this key.
      Map<String,Model> models = new HashMap<>();
      for (Model model : Model.values()) models.put(model.key,model);
      for (int i = 0; i < world.vehicleSpawns.length + spawns.length; i++) {
         // Indices below the world spawn count read world spawns; later ones read the concatenated
         // parking and courier spawns.
         World.VehicleSpawn spawn = i < world.vehicleSpawns.length ?
            world.vehicleSpawns[i] : spawns[i - world.vehicleSpawns.length];
         Model model = models.get(spawn.model);
         if (model == null) throw new IllegalArgumentException("Unknown ride model " + spawn.model);
         vehicles[i + LEGACY_VEHICLES] = new Vehicle(this,spawn.id,model,spawn.paint,
            spawn.x,spawn.z,wrap(spawn.heading));
      }
      for (Vehicle vehicle : vehicles)
         if (byId.put(vehicle.id,vehicle) != null)
            throw new IllegalArgumentException("Duplicate vehicle " + vehicle.id);
      // Includes both motorcycle models among vehicles; traffic motorcycles from
      // createTrafficMotorcycle are not in vehicles and so never appear here.
      motorcycles = Arrays.stream(vehicles).filter(v -> v.kind == Kind.MOTORCYCLE)
                          .toArray(Vehicle[]::new);
   }

   /**
    * Maps a coordinate to a 16 m cell clamped to the grid, so anything outside lands in a border
    * cell; with origin 0, value 40 gives cell 2 and value -5 gives cell 0.
    */
   private static int cell(float value,float origin,int count) {
      return Math.max(0,Math.min(count - 1,(int)((value - origin) / 16f)));
   }

   /**
    * Moves a vehicle to the head of its cell's list when its cell changed; cell -1 means not yet
    * linked. setGround calls this, so only direct x/z writes (as in the water fall) need an
    * explicit call.
    */
   private void index(Vehicle vehicle) {
      int next = cell(vehicle.z,world.originZ,world.rows) * world.columns +
         cell(vehicle.x,world.originX,world.columns);
      if (vehicle.cell == next) return;
      // A vehicle without a predecessor is the list head, so unlinking it moves the head pointer
      // instead.
      if (vehicle.previous != null) vehicle.previous.next = vehicle.next;
      else if (vehicle.cell >= 0) cellHeads[vehicle.cell] = vehicle.next;
      if (vehicle.next != null) vehicle.next.previous = vehicle.previous;
      vehicle.cell = next;
      vehicle.previous = null;
      vehicle.next = cellHeads[next];
      if (vehicle.next != null) vehicle.next.previous = vehicle;
      cellHeads[next] = vehicle;
   }

   int collect(float x,float z,float radius,Vehicle[] into) {
      return collect(x,z,radius,into,false);
   }

   /**
    * Scans every cell overlapped by the square around (x, z) and keeps placed vehicles whose
    * centre lies within radius on both axes (a square, not a circle test). Traffic motorcycles are
    * skipped unless includeTraffic is set.
    */
   private int collect(float x,float z,float radius,Vehicle[] into,boolean includeTraffic) {
      int left = cell(x - radius,world.originX,world.columns);
      int right = cell(x + radius,world.originX,world.columns);
      int top = cell(z - radius,world.originZ,world.rows);
      int bottom = cell(z + radius,world.originZ,world.rows);
      int count = 0;
      for (int row = top; row <= bottom; row++)
         for (int column = left; column <= right; column++)
            for (Vehicle vehicle = cellHeads[row * world.columns + column]; vehicle != null;
                 vehicle = vehicle.next)
               if (vehicle.placed && (includeTraffic || !vehicle.traffic) &&
                   Math.abs(vehicle.x - x) <= radius && Math.abs(vehicle.z - z) <= radius)
                  into[count++] = vehicle;
      return count;
   }

   /**
    * NaN feet height disables the height filter: in overlappingVehicle |y - NaN| > 0.65 is false,
    * so vehicles at every height count.
    */
   boolean overlapsParked(float x,float z,float radius) { return overlapsParked(x,z,radius,Float.NaN); }

   private boolean overlapsParked(float x,float z,float radius,float feetY) {
      // A moving resident ride ignores only its own body; otherwise the active ride is ignored.
      return overlapsVehicles(x,z,radius,feetY,
         residentMoving == null ? active : residentMoving);
   }

   boolean overlapsVehicles(float x,float z,float radius,float feetY) {
      return overlapsVehicles(x,z,radius,feetY,null);
   }

   private boolean overlapsVehicles(float x,float z,float radius,float feetY,
                                    Vehicle ignored) {
      return overlappingVehicle(x,z,radius,feetY,ignored) != null;
   }

   /**
    * Returns the first vehicle, in grid order, whose rectangle lies within radius of the point at
    * a similar height. Collection uses radius + 3 because collect filters by centre and a body
    * extends well beyond its centre.
    */
   private Vehicle overlappingVehicle(float x,float z,float radius,float feetY,
                                      Vehicle ignored) {
      int count = collect(x,z,radius + 3f,neighbors,true);
      for (int index = 0; index < count; index++) {
         Vehicle vehicle = neighbors[index];
         if (vehicle == ignored || Math.abs(vehicle.y - feetY) > 0.65f) continue;
         if (vehicle.gap2(x,z) < radius * radius) return vehicle;
      }
      return null;
   }

   boolean vehicleSolidAt(float x,float z,float radius,float feetY) {
      return vehicleSolidAt(x,z,radius,feetY,null);
   }

   /**
    * Like overlapsVehicles but only for bodies with height that cover feetY (zero-height models,
    * the bicycle and scooter, never block), and it always ignores the active or moving resident
    * ride as well as except.
    */
   boolean vehicleSolidAt(float x,float z,float radius,float feetY,Vehicle except) {
      int count = collect(x,z,radius + 3f,neighbors,true);
      Vehicle ignored = residentMoving == null ? active : residentMoving;
      for (int index = 0; index < count; index++) {
         Vehicle vehicle = neighbors[index];
         if (vehicle == ignored || vehicle == except || vehicle.model.height == 0f) continue;
         if (!vehicle.coversHeight(feetY,0f)) continue;
         if (vehicle.gap2(x,z) < radius * radius) return true;
      }
      return false;
   }

   /**
    * Resolves a walker who just moved into a vehicle. A fast walker hitting a ridden motorcycle
    * may throw its rider off; a walker already overlapping at the previous position is pushed out;
    * otherwise the move is undone axis by axis.
    */
   void guardWalker(Runner walker,float previousX,float previousZ) {
      // Airborne walkers compare against the floor below their previous position instead of their
      // current height.
      float previousY = walker.grounded ? walker.y : world.floorBelow(previousX,previousZ,walker.y);
      Vehicle block = overlappingVehicle(walker.x,walker.z,WALKER_RADIUS,previousY,active);
      if (block == null) return;
      if (block.motorcycleRider != null && walker.grounded && !walker.fallen &&
          Math.abs(walker.y - block.y) <= 0.42f) {
         block.placeChassis(chassis,block.x,block.z,block.heading);
         if (chassis.circleContact(walker.x,walker.z,WALKER_RADIUS,contact)) {
            float normalX = contact.nx;
            float normalZ = contact.nz;
            // Closing speed along the chassis contact normal; e.g. 4.65 gives strength min(1, 0.64
            // + 1.0 * 0.14) = 0.78.
            float closing = (velocityX(block) - walker.vx) * normalX +
                            (velocityZ(block) - walker.vz) * normalZ;
            // Negative when the walker's own step moved against the contact normal, so a bike
            // driving into a standing walker does not count as the walker hitting it.
            float intoRider = (walker.x - previousX) * normalX + (walker.z - previousZ) * normalZ;
            if (closing >= WALKER_EJECTION_SPEED && intoRider < -0.001f &&
                clearLine(previousX,previousZ,walker.x,walker.z,previousY,WALKER_RADIUS)) {
               float strength = Math.min(1f,0.64f + Math.max(0f,closing - WALKER_EJECTION_SPEED)
                                                  * 0.14f);
               dislodgeRider(block,-normalX,-normalZ,strength);
            }
         }
      }
      // Undoing the step cannot help a walker who already overlapped before moving, so a short
      // push out is tried first.
      if (block.gap2(previousX,previousZ) < WALKER_RADIUS * WALKER_RADIUS &&
          pushWalkerClear(walker,block,previousY)) return;
      boolean xBlocked = overlapsParked(walker.x,previousZ,WALKER_RADIUS,previousY) ||
                         !world.walkable(walker.x,previousZ,previousY);
      boolean zBlocked = overlapsParked(previousX,walker.z,WALKER_RADIUS,previousY) ||
                         !world.walkable(previousX,walker.z,previousY);
      // Keep movement along at most one axis, preferring the dominant velocity component.
      boolean tryX = !xBlocked && (zBlocked || Math.abs(walker.vx) >= Math.abs(walker.vz));
      if (!tryX) { walker.x = previousX; walker.vx = 0f; }
      if (tryX || zBlocked) { walker.z = previousZ; walker.vz = 0f; }
      walker.speed = (float)Math.hypot(walker.vx,walker.vz);
      if (walker.grounded) {
         // NEGATIVE_INFINITY means no floor was found, and the height is then left unchanged.
         float floor = world.floorNear(walker.x,walker.z,walker.y);
         if (floor > Float.NEGATIVE_INFINITY) walker.y = floor;
      }
   }

   /**
    * Tries four shifts that put the walker just outside the rectangle grown by WALKER_RADIUS +
    * 0.004: to either side or either end. It picks the shortest under MAX_WALKER_PUSH whose floor
    * differs by at most 0.18 and whose path is clear; e.g. a walker 0.1 m inside the right edge
    * gets a cost of 0.1.
    */
   private boolean pushWalkerClear(Runner walker,Vehicle vehicle,float floor) {
      float heading = vehicle.heading;
      float cosine = (float)Math.cos(heading), sine = (float)Math.sin(heading);
      float dx = walker.x - vehicle.x, dz = walker.z - vehicle.z;
      // Body coordinates: right axis (cos, sin) and forward axis (-sin, cos), the same frame gap2
      // uses.
      float relativeRight = cosine * dx + sine * dz;
      float relativeForward = -sine * dx + cosine * dz;
      float exitHalfWidth = vehicle.model.width * 0.5f + WALKER_RADIUS + 0.004f;
      float exitHalfLength = vehicle.model.length * 0.5f + WALKER_RADIUS + 0.004f;
      float bestCost = MAX_WALKER_PUSH;
      float bestX = walker.x, bestZ = walker.z, bestFloor = floor;
      for (int candidate = 0; candidate < 4; candidate++) {
         boolean across = candidate < 2;
         float exit = across ? exitHalfWidth : exitHalfLength;
         float edge = (candidate % 2 == 0 ? exit : -exit) - (across ? relativeRight : relativeForward);
         float cost = Math.abs(edge);
         if (cost >= bestCost) continue;
         float candidateX = walker.x + (across ? cosine : -sine) * edge;
         float candidateZ = walker.z + (across ? sine : cosine) * edge;
         float candidateFloor = world.floorNear(candidateX,candidateZ,floor);
         if (!Float.isFinite(candidateFloor) || Math.abs(candidateFloor - floor) > 0.18f ||
             !world.walkable(candidateX,candidateZ,floor) ||
             overlapsParked(candidateX,candidateZ,WALKER_RADIUS,candidateFloor) ||
             !clearLine(walker.x,walker.z,candidateX,candidateZ,floor,WALKER_RADIUS)) continue;
         bestCost = cost; bestX = candidateX; bestZ = candidateZ; bestFloor = candidateFloor;
      }
      // Every accepted cost is strictly below MAX_WALKER_PUSH, so an unchanged bestCost means no
      // shift was accepted.
      if (bestCost == MAX_WALKER_PUSH) return false;
      // The axis vectors have unit length, so the move length equals bestCost and dividing yields
      // the unit push direction.
      float normalX = (bestX - walker.x) / bestCost;
      float normalZ = (bestZ - walker.z) / bestCost;
      float separatingVelocity = walker.vx * normalX + walker.vz * normalZ;
      // Only velocity pointing back into the body is removed; outward velocity is kept.
      float inward = Math.min(0f,separatingVelocity);
      walker.x = bestX; walker.z = bestZ;
      float correction = -inward;
      walker.vx += correction * normalX; walker.vz += correction * normalZ;
      if (walker.grounded) walker.y = bestFloor;
      if (vehicle.kind == Kind.CAR) {
         // A car pushing the walker out also makes the walker stumble with the car's motion.
         float displacementX = vehicle.reboundX + vehicle.speed * sine - vehicle.reboundYaw * dz;
         float displacementZ = vehicle.reboundZ - vehicle.speed * cosine + vehicle.reboundYaw * dx;
         walker.stumbleOnImpact(displacementX * normalX + displacementZ * normalZ - separatingVelocity,
                                normalX,normalZ);
      }
      walker.speed = (float)Math.hypot(walker.vx,walker.vz);
      return true;
   }

   /**
    * Samples the segment every 0.16 m, skipping the start, and fails at the first point where a
    * walker-sized column from floor+0.17 to floor+1.85 touches the world; a 1 m segment takes
    * ceil(6.25) = 7 samples.
    */
   private boolean clearLine(float fromX,float fromZ,float toX,float toZ,float floor,
                             float radius) {
      int samples = Math.max(1,(int)Math.ceil(Math.hypot(toX - fromX,toZ - fromZ) / 0.16));
      for (int step = 1; step <= samples; step++) {
         float amount = step / (float)samples;
         float x = fromX + (toX - fromX) * amount;
         float z = fromZ + (toZ - fromZ) * amount;
         if (world.contactHeight(x,z,radius,floor + 0.17f,floor,floor + 1.85f,contact))
            return false;
      }
      return true;
   }

   /**
    * Buffer returned by riderPose; it is overwritten on every call.
    */
   final float[] pose = new float[32];

   /**
    * The vehicle the player controls, or the resident-driven car the player sits in when
    * frontPassenger is set.
    */
   Vehicle active;
   /**
    * Non-null only while the player sits beside a resident driver in active.
    */
   private Runner frontPassenger;
   /**
    * Non-null while the active ride rolls or falls into water; driving input is ignored until it
    * ends.
    */
   private WaterDrop waterDrop;

   /**
    * Picks the ride the walker can mount: rectangle gap under 1.55 m (2.4025 is its square), feet
    * within 0.42 m, and only bicycles indoors. Equal gaps prefer the lower id; couriers, resident
    * rides and drifting motorcycles are skipped.
    */
   Vehicle nearby(Runner walker) {
      if (walker.fallen || !walker.grounded || walker.tip > 0.12f) return null;
      boolean inside = world.interiorAt(walker.x,walker.z);
      Vehicle best = null;
      float bestGap = 2.4025f;
      int count = collect(walker.x,walker.z,4.3f,neighbors);
      for (int i = 0; i < count; i++) {
         Vehicle vehicle = neighbors[i];
         if (vehicle.courier || vehicle.residentDriver ||
             vehicle.kind == Kind.MOTORCYCLE && vehicle.drifting()) continue;
         if (inside && vehicle.kind != Kind.BICYCLE) continue;
         if (Math.abs(vehicle.y - walker.y) > 0.42f) continue;
         float gap = vehicle.gap2(walker.x,walker.z);
         if (gap < bestGap || (gap == bestGap && best != null && vehicle.id < best.id)) {
            // The vehicle must be reachable without passing through a wall.
            if (!clearLine(walker.x,walker.z,vehicle.x,vehicle.z,walker.y,0.12f)) continue;
            best = vehicle; bestGap = gap;
         }
      }
      return best;
   }

   /**
    * Reserves the nearest free bicycle by centre distance within range whose height is within 0.22
    * of the floor at (x, z), and marks it courier so no one else can take it.
    */
   Vehicle reserveCourierBike(float x,float z,float range) {
      Vehicle best = null;
      float bestGap = range * range;
      float footingY = world.floor(x,z);
      int count = collect(x,z,range,neighbors);
      for (int i = 0; i < count; i++) {
         Vehicle vehicle = neighbors[i];
         if (vehicle.kind != Kind.BICYCLE || vehicle == active || vehicle.courier ||
             vehicle.residentDriver || vehicle.drifting() ||
             Math.abs(vehicle.y - footingY) > 0.22f) continue;
         float dx = vehicle.x - x, dz = vehicle.z - z;
         float gap = dx * dx + dz * dz;
         if (gap < bestGap && clearLine(x,z,vehicle.x,vehicle.z,footingY,0.12f)) {
            best = vehicle; bestGap = gap;
         }
      }
      if (best != null) best.courier = true;
      return best;
   }

   // Only a free, placed, non-drifting vehicle can be borrowed.
   Vehicle availableCourierRide(int id) {
      Vehicle vehicle = byId.get(id);
      if (vehicle == null || vehicle == active || !vehicle.placed || vehicle.courier ||
          vehicle.residentDriver || vehicle.drifting()) return null;
      return vehicle;
   }

   /**
    * Water used by residentWet; null turns resident water avoidance off.
    */
   void setResidentWater(WaterSystem water) {
      residentWater = water;
   }

   /**
    * Counts as at rest when |speed| <= 0.02.
    */
   boolean residentRideAvailable(Vehicle vehicle) {
      return vehicle != null && byId.get(vehicle.id) == vehicle && vehicle != active &&
         vehicle.placed && !vehicle.courier && !vehicle.residentDriver &&
         !vehicle.drifting() && Math.abs(vehicle.speed) <= 0.02f;
   }

   /**
    * Before claiming, the current pose is tested with resident rules, so a vehicle that stands
    * over water cannot be reserved.
    */
   Vehicle reserveResidentRide(Vehicle vehicle) {
      if (!residentRideAvailable(vehicle) ||
          !npcDriveFits(vehicle,vehicle.x,vehicle.z,vehicle.heading,vehicle.ground,null))
         return null;
      vehicle.stop();
      vehicle.residentDriver = true;
      return vehicle;
   }

   boolean residentDriving(Vehicle vehicle) {
      // The fleet check refuses vehicles that belong to another RideSystem.
      return vehicle != null && vehicle.fleet == this && vehicle.residentDriver;
   }

   /**
    * If the player sits in this car, an exit is attempted; when it fails the passenger stays
    * seated and step brakes the car while it drifts.
    */
   void releaseResidentRide(Vehicle vehicle) {
      if (!residentDriving(vehicle)) return;
      vehicle.stop();
      vehicle.residentDriver = false;
      vehicle.motorcycleRider = null;
      if (vehicle == active && frontPassenger != null) exitResidentPassenger(frontPassenger);
   }

   boolean residentPassenger() {
      return active != null && frontPassenger != null;
   }

   /**
    * Door point beyond half width plus DOOR_CLEARANCE on the chosen side, 0.12 m along the body
    * for cars. A base car (width 1.87) gives 1.415 m sideways.
    */
   static float residentDoorX(Vehicle vehicle,boolean passengerSide) {
      float side = (vehicle.model.width * 0.5f + DOOR_CLEARANCE) * (passengerSide ? 1f : -1f);
      float along = vehicle.kind == Kind.CAR ? FRONT_SEAT_Z : 0f;
      return vehicle.x + (float)Math.cos(vehicle.heading) * side -
             (float)Math.sin(vehicle.heading) * along;
   }

   static float residentDoorZ(Vehicle vehicle,boolean passengerSide) {
      float side = (vehicle.model.width * 0.5f + DOOR_CLEARANCE) * (passengerSide ? 1f : -1f);
      float along = vehicle.kind == Kind.CAR ? FRONT_SEAT_Z : 0f;
      return vehicle.z + (float)Math.sin(vehicle.heading) * side +
             (float)Math.cos(vehicle.heading) * along;
   }

   boolean residentDoorClear(Vehicle vehicle,boolean passengerSide) {
      return vehicle != null && vehicle.placed &&
             residentDoorFits(vehicle,vehicle.x,vehicle.z,vehicle.heading,vehicle.y,
                              passengerSide,vehicle.kind == Kind.CAR ? FRONT_SEAT_Z : 0f,null);
   }

   /**
    * The walker's side comes from the sign of its right-hand coordinate. It must stand beside the
    * body (|side| at least half width) within 1.05 m of the seat along it, the door floor must be
    * within 0.20 of its feet, and both the door and the walk to it must be clear.
    */
   boolean residentBoardable(Vehicle vehicle,Runner walker) {
      if (active != null || walker == null || walker.fallen || !walker.grounded ||
          walker.climb.active() || walker.tip > 0.12f || !finite(walker.y) ||
          !residentDriving(vehicle) || !vehicle.placed || vehicle.kind != Kind.CAR ||
          vehicle.groundSpeed() > EXIT_SPEED || vehicle.drifting() ||
          Math.abs(vehicle.y - walker.y) > 0.42f ||
          vehicle.gap2(walker.x,walker.z) > 2.4025f) return false;
      float dx = walker.x - vehicle.x, dz = walker.z - vehicle.z;
      float cosine = (float)Math.cos(vehicle.heading), sine = (float)Math.sin(vehicle.heading);
      float side = cosine * dx + sine * dz;
      float along = cosine * dz - sine * dx;
      boolean passengerSide = side >= 0f;
      float doorX = residentDoorX(vehicle,passengerSide);
      float doorZ = residentDoorZ(vehicle,passengerSide);
      return Math.abs(side) >= vehicle.model.width * 0.5f &&
             Math.abs(along - FRONT_SEAT_Z) <= 1.05f &&
             Math.abs(world.floorNear(doorX,doorZ,vehicle.y) - walker.y) <= 0.20f &&
             residentDoorClear(vehicle,passengerSide) &&
             residentWalkLine(vehicle,walker.x,walker.z,doorX,doorZ,walker.y);
   }

   /**
    * follow snaps the walker onto the passenger seat right away.
    */
   boolean boardResidentPassenger(Vehicle vehicle,Runner walker) {
      if (!residentBoardable(vehicle,walker)) return false;
      active = vehicle;
      frontPassenger = walker;
      follow(walker);
      return true;
   }

   /**
    * Refused while moving faster than EXIT_SPEED, while drifting, or when no exit fits.
    */
   boolean exitResidentPassenger(Runner walker) {
      if (!residentPassenger() || walker != frontPassenger ||
          active.groundSpeed() > EXIT_SPEED || active.drifting()) return false;
      Vehicle vehicle = active;
      if (!npcPassengerExitFits(vehicle,vehicle.x,vehicle.z,vehicle.heading,vehicle.y,
                                passengerExit)) return false;
      // Commit only after an exit has been found, so a failed request leaves the passenger seated.
      active = null;
      frontPassenger = null;
      walker.x = passengerExit[0];
      walker.y = passengerExit[1];
      walker.z = passengerExit[2];
      walker.heading = vehicle.heading;
      walker.turnRate = 0f; walker.speed = 0f; walker.vz = 0f;
      walker.vy = 0f; walker.vx = 0f; walker.grounded = true;
      return true;
   }

   /**
    * Tries ten exits: five offsets on the passenger side, then five on the driver side, and writes
    * the first fit into exit. A null exit only tests; an array shorter than 3 is refused.
    */
   boolean npcPassengerExitFits(Vehicle vehicle,float x,float z,float heading,float feetY,
                                float[] exit) {
      if (vehicle == null || vehicle.kind != Kind.CAR || exit != null && exit.length < 3)
         return false;
      for (int option = 0; option < CAR_EXITS.length * 2; option++)
         if (residentExitFits(vehicle,x,z,heading,feetY,true,option,exit)) return true;
      return false;
   }

   boolean npcDriverExitFits(Vehicle vehicle,float x,float z,float heading,float feetY) {
      if (vehicle == null) return false;
      // Cars have ten options; other kinds have one, straight out to the left at the centre.
      for (int option = 0; option < residentDriverExitCount(vehicle); option++)
         if (residentExitFits(vehicle,x,z,heading,feetY,false,option,null)) return true;
      return false;
   }

   static int residentDriverExitCount(Vehicle vehicle) {
      return vehicle.kind == Kind.CAR ? CAR_EXITS.length * 2 : 1;
   }

   /**
    * Tests one option at the vehicle's current pose and writes the exit point if it fits.
    */
   boolean residentDriverExit(Vehicle vehicle,int option,float[] exit) {
      return residentExitFits(vehicle,vehicle.x,vehicle.z,vehicle.heading,vehicle.y,
                              false,option,exit);
   }

   // The first half of the options uses the occupant's own side, the second half the other side.
   private boolean residentExitFits(Vehicle vehicle,float x,float z,float heading,float feetY,
                                    boolean passenger,int option,float[] exit) {
      // Non-car rides ignore option and exit to the left at the centre.
      if (vehicle.kind != Kind.CAR) return residentDoorFits(vehicle,x,z,heading,feetY,false,0f,exit);
      boolean passengerSide = option < CAR_EXITS.length ? passenger : !passenger;
      return residentDoorFits(vehicle,x,z,heading,feetY,passengerSide,
                              CAR_EXITS[option % CAR_EXITS.length],exit);
   }

   /**
    * Walks from the body point localZ along the axis to the door target, sideways by half width
    * plus DOOR_CLEARANCE. The floor there must be within 0.17 of feetY and walkable, and the path
    * free of water, world and other vehicles. Non-finite inputs are refused because NPC code
    * passes poses it computed itself.
    */
   private boolean residentDoorFits(Vehicle vehicle,float vehicleX,float vehicleZ,float heading,
                                    float feetY,boolean passengerSide,float localZ,float[] exit) {
      if (vehicle.fleet != this || !finite(vehicleX) || !finite(vehicleZ) ||
          !finite(heading) || !finite(feetY)) return false;
      float side = (vehicle.model.width * 0.5f + DOOR_CLEARANCE) * (passengerSide ? 1f : -1f);
      float cosine = (float)Math.cos(heading), sine = (float)Math.sin(heading);
      float startX = vehicleX - sine * localZ;
      float startZ = vehicleZ + cosine * localZ;
      float targetX = startX + cosine * side;
      float targetZ = startZ + sine * side;
      float floor = world.floorNear(targetX,targetZ,feetY);
      // Written as a negated <= so that a NaN floor fails the test.
      if (!(Math.abs(floor - feetY) <= 0.17f) || !world.walkable(targetX,targetZ,floor) ||
          !residentWalkLine(vehicle,startX,startZ,targetX,targetZ,floor)) return false;
      if (exit != null) { exit[0] = targetX; exit[1] = floor; exit[2] = targetZ; }
      return true;
   }

   /**
    * Like clearLine but with the walker radius, and it also fails on resident water and on any
    * vehicle other than the one being left.
    */
   private boolean residentWalkLine(Vehicle vehicle,float fromX,float fromZ,float toX,float toZ,
                                    float feetY) {
      int samples = Math.max(1,(int)Math.ceil(Math.hypot(toX - fromX,toZ - fromZ) / 0.16f));
      for (int step = 1; step <= samples; step++) {
         float amount = step / (float)samples;
         float x = fromX + (toX - fromX) * amount;
         float z = fromZ + (toZ - fromZ) * amount;
         if (residentWet(x,z,feetY) ||
             world.contactHeight(x,z,WALKER_RADIUS,feetY + 0.17f,feetY,feetY + 1.85f,
                                 contact) ||
             overlapsVehicles(x,z,WALKER_RADIUS,feetY,vehicle)) return false;
      }
      return true;
   }

   boolean moveCourierBike(Vehicle vehicle,float x,float z,float heading,float dt) {
      return moveCourierBike(vehicle,x,z,heading,dt,null);
   }

   boolean moveCourierBike(Vehicle vehicle,float x,float z,float heading,float dt,
                           Runner perceivedActor) {
      // Only a courier bike that belongs to this system can be moved this way.
      if (vehicle == null || !vehicle.courier || byId.get(vehicle.id) != vehicle) return false;
      return moveScriptedBike(vehicle,x,z,heading,dt,perceivedActor);
   }

   /**
    * Traffic ids are -1 - id (e.g. 0 gives -1), which never clash with save ids since validId
    * requires at least 1. The bike is not in vehicles or byId and stays unplaced until
    * placeTrafficMotorcycle succeeds; variant 1 selects the sport model.
    */
   Vehicle createTrafficMotorcycle(int id,GrishaMotorcycles.Bike bike) {
      Model model = bike.variant == 1 ? Model.SPORT_MOTORCYCLE : Model.MOTORCYCLE;
      Vehicle motorcycle = new Vehicle(this,-1 - id,model,bike.paint,bike.x,bike.z,
                                       bike.heading);
      motorcycle.traffic = true;
      motorcycle.placed = false;
      return motorcycle;
   }

   /**
    * Refuses the pose when the on-foot player stands at a similar height within 0.31 m of the body
    * (0.0961 is its square) or when it does not fit; on success it copies pose state and takes
    * candidateGround as its support, which also indexes it.
    */
   boolean placeTrafficMotorcycle(Vehicle motorcycle,GrishaMotorcycles.RoadPose pose,
                                  Runner player) {
      float floor = world.floor(pose.x,pose.z);
      float step = motorcycle.model.step;
      sweepGround.sample(world,motorcycle.model,pose.x,pose.z,(float)Math.sin(pose.heading),
         (float)Math.cos(pose.heading),floor + step,floor + step);
      if (player != null && active == null && Math.abs(player.y - floor) < .55f &&
          motorcycle.gap2(player.x,player.z,pose.x,pose.z,pose.heading) < 0.0961f) return false;
      if (!fitsAt(motorcycle,pose.x,pose.z,pose.heading,sweepGround)) return false;
      motorcycle.stop();
      motorcycle.placed = true;
      motorcycle.x = pose.x;
      motorcycle.z = pose.z;
      motorcycle.heading = pose.heading;
      motorcycle.setGround(candidateGround);
      motorcycle.speed = pose.speed;
      motorcycle.lean = pose.lean;
      motorcycle.steer = pose.steer;
      motorcycle.spin = pose.spin;
      motorcycle.rearSpin = pose.rearSpin;
      return true;
   }

   boolean moveTrafficMotorcycle(Vehicle motorcycle,GrishaMotorcycles.RoadPose pose,float dt,
                                 Runner player) {
      // Only a ridden, placed traffic bike is moved; the player is checked for contact only while
      // on foot.
      if (!motorcycle.placed || motorcycle.motorcycleRider == null) return false;
      if (!moveScriptedBike(motorcycle,pose.x,pose.z,pose.heading,dt,active == null ? player : null))
         return false;
      motorcycle.lean = pose.lean; motorcycle.steer = pose.steer; return true;
   }

   // Continuity-swept, collidable motion of a scripted bike towards a target pose.
   private boolean moveScriptedBike(Vehicle bike,float targetX,float targetZ,float targetHeading,
                                    float dt,Runner perceivedActor) {
      if (dt <= 0f || !finite(dt) || !finite(targetX) || !finite(targetZ) ||
          !finite(targetHeading)) return false;
      float measuredDX = targetX - bike.x, measuredDZ = targetZ - bike.z;
      float measuredTurn = wrap(targetHeading - bike.heading);
      float measuredDistance = (float)Math.hypot(measuredDX,measuredDZ);
      float measuredSpeed = measuredDistance / dt;
      if (measuredDistance > bike.kind.topSpeed * dt + 0.035f) return false;
      int samples = Math.max(1,(int)Math.ceil(
         (Math.abs(measuredTurn) * bike.model.length + measuredDistance) / MOTION_SAMPLE));
      sweepGround.copyFrom(bike.ground);
      for (int step = 1; step <= samples; step++) {
         float amount = step / (float)samples;
         float x = bike.x + measuredDX * amount;
         float z = bike.z + measuredDZ * amount;
         float heading = bike.heading + measuredTurn * amount;
         // The rectangle gap is a cheap first test against the actor near the sampled support
         // height.
         boolean playerContact = perceivedActor != null &&
            Math.abs(perceivedActor.y - sweepGround.level()) < .55f &&
            bike.gap2(perceivedActor.x,perceivedActor.z,x,z,heading) <
               WALKER_RADIUS * WALKER_RADIUS;
         if (playerContact && bike.traffic) {
            // Traffic bikes test the pedestrian against their exact chassis outline.
            bike.placeChassis(chassis,x,z,heading);
            playerContact = chassis.circleContact(perceivedActor.x,perceivedActor.z,
               WALKER_RADIUS,contact);
            if (playerContact && perceivedActor.grounded && !perceivedActor.fallen) {
               float normalX = contact.nx, normalZ = contact.nz;
               float closing = (measuredDX / dt - perceivedActor.vx) * normalX +
                               (measuredDZ / dt - perceivedActor.vz) * normalZ;
               // Uses the bike's measured velocity; a hard enough head-on contact throws the rider
               // off and ends the move.
               if (closing >= WALKER_EJECTION_SPEED &&
                   clearLine(bike.x,bike.z,perceivedActor.x,perceivedActor.z,bike.y,0.08f) &&
                   dislodgeRider(bike,-normalX,-normalZ,
                      Math.min(1f,0.64f + Math.max(0f,closing - WALKER_EJECTION_SPEED) * 0.14f)))
                  return false;
            }
         }
         if (playerContact || !fitsAt(bike,x,z,heading,sweepGround)) {
            // Traffic bikes that hit the active ride go through the shared impact model.
            if (bike.traffic && !playerContact && active != null &&
                impactVehicle == active &&
                resolveRideImpact(bike,measuredDX / dt,measuredDZ / dt,
                                  measuredTurn / dt)) return false;
            bike.steer = 0f; bike.speed = 0f;
            if (bike.kind == Kind.MOTORCYCLE) bike.brakeLight = 1f;
            return false;
         }
         // Advancing the baseline lets a long move climb gradual slopes whose total rise exceeds
         // one step.
         sweepGround.copyFrom(candidateGround);
      }
      bike.x = targetX; bike.z = targetZ; bike.heading = wrap(targetHeading);
      bike.setGround(sweepGround);
      float returnedSpeed = measuredSpeed;
      if (bike.kind == Kind.MOTORCYCLE)
         bike.brakeLight = returnedSpeed < bike.speed - 1.5f * dt ? 1f : 0f;
      bike.speed = returnedSpeed;
      // Bicycle-model steer angle, atan(wheelbase * turn / distance); with a 1.44 wheelbase, 0.05
      // rad turn and 0.5 m, atan(0.144) is about 0.143 rad, then clamped and eased at 2.9 rad/s.
      float steer = measuredDistance < 0.002f ? 0f :
                    (float)Math.atan(bike.kind.wheelbase * measuredTurn / measuredDistance);
      bike.steer = approach(bike.steer,Math.max(-bike.kind.maxSteer,
         Math.min(bike.kind.maxSteer,steer)),2.9f * dt);
      bike.rollWheels(measuredDistance);
      // 1.58 rad of pedal turn per metre travelled.
      if (bike.kind == Kind.BICYCLE) bike.pedal = wrap(bike.pedal + measuredDistance * 1.58f);
      return true;
   }

   void releaseCourierBike(Vehicle vehicle) {
      if (vehicle == null || !vehicle.courier || byId.get(vehicle.id) != vehicle) return;
      vehicle.stop();
      vehicle.courier = false;
      vehicle.motorcycleRider = null;
   }

   /**
    * Plays three roles: it lets a seated passenger out, mounts the nearest ride when none is
    * active, or dismounts the player. Dismounting needs low speed, no water drop, one clear side
    * strip and the first of six exit points whose floor is within 0.17, at least 0.3 m from the
    * body, free of parked vehicles and reachable without crossing a wall.
    */
   boolean interact(Runner walker) {
      if (residentPassenger()) return exitResidentPassenger(walker);
      if (active == null) {
         active = nearby(walker);
         if (active == null) return false;
         follow(walker); return true;
      }
      if (waterDrop != null || active.groundSpeed() > EXIT_SPEED) return false;
      Vehicle vehicle = active;
      float cosine = (float)Math.cos(vehicle.heading);
      float sine = (float)Math.sin(vehicle.heading);
      if (!passableSide(vehicle,cosine,sine,-1) && !passableSide(vehicle,cosine,sine,1))
         return false;
      for (int candidate = 0; candidate < EXIT_ACROSS.length; candidate++) {
         float side = EXIT_ACROSS[candidate] * (vehicle.model.width * 0.5f + 0.48f);
         float forward = EXIT_ALONG[candidate] * (vehicle.model.length * 0.5f + 0.58f);
         float exitX = vehicle.x + cosine * side - sine * forward;
         float exitZ = vehicle.z + sine * side + cosine * forward;
         float exitFloor = world.floorNear(exitX,exitZ,vehicle.y);
         if (Math.abs(exitFloor - vehicle.y) > 0.17f ||
             vehicle.gap2(exitX,exitZ) < 0.09f) continue;
         if (overlapsParked(exitX,exitZ,0.3f,exitFloor)) continue;
         // Do not let the rider step out through a wall or barrier.
         if (!clearLine(vehicle.x,vehicle.z,exitX,exitZ,vehicle.y,0.29f)) continue;
         walker.x = exitX; walker.z = exitZ; walker.y = exitFloor; walker.heading = vehicle.heading;
         walker.turnRate = 0f; walker.speed = 0f; walker.vz = 0f; walker.vy = 0f; walker.vx = 0f;
         vehicle.stop(); active = null; return true;
      }
      return false;
   }

   /**
    * Samples a strip 0.34 m beyond one side over length + 0.64 centred on the body, every ~0.22 m;
    * a base car (4.24 m) gives 23 steps, 24 points. Each point needs floor within 0.22, no parked
    * vehicle and no wall.
    */
   private boolean passableSide(Vehicle vehicle,float cosine,float sine,int side) {
      float rightward = side * (vehicle.model.width * 0.5f + 0.34f);
      float half = vehicle.model.length + 0.64f;
      int samples = (int)Math.ceil(half / 0.22f);
      for (int i = 0; i <= samples; i++) {
         float forward = (i / (float)samples - 0.5f) * half;
         float x = vehicle.x + cosine * rightward - sine * forward;
         float z = vehicle.z + sine * rightward + cosine * forward;
         float floor = world.floorNear(x,z,vehicle.y);
         if (Math.abs(vehicle.y - floor) > 0.22f || overlapsParked(x,z,0.29f,floor) ||
             world.contactHeight(x,z,0.29f,vehicle.y + 0.17f,vehicle.y,
                                 vehicle.y + 1.85f,contact)) return false;
      }
      return true;
   }

   boolean fits(Vehicle vehicle,float x,float z,float heading) { return fitsAt(vehicle,x,z,heading,vehicle.ground); }

   // Tests an NPC drive pose from the given support; on success the new support is copied out.
   boolean npcDriveFits(Vehicle vehicle,float x,float z,float heading,
                        GroundSample supportBefore,GroundSample supportAfter) {
      if (vehicle == null || vehicle.fleet != this || supportBefore == null ||
          !finite(x) || !finite(z) || !finite(heading)) return false;
      if (!fitsAt(vehicle,x,z,heading,supportBefore,null,true)) return false;
      if (supportAfter != null) supportAfter.copyFrom(candidateGround);
      return true;
   }

   private boolean fitsAt(Vehicle vehicle,float x,float z,float heading,GroundSample baseline) {
      return fitsAt(vehicle,x,z,heading,baseline,null);
   }

   private boolean fitsAt(Vehicle vehicle,float x,float z,float heading,GroundSample baseline,
                          WaterSystem wetLease) {
      // Resident drivers and cars carrying a resident passenger also keep out of water.
      return fitsAt(vehicle,x,z,heading,baseline,wetLease,
         vehicle.residentDriver || vehicle == active && frontPassenger != null);
   }

   /**
    * Checks one pose against support change, water, the moving resident's pedestrian, other
    * vehicles and world geometry, returning false at the first failure. It clears and then sets
    * impact state: impactVehicle when another vehicle blocks, impactContact when a world obstacle
    * does.
    */
   private boolean fitsAt(Vehicle vehicle,float x,float z,float heading,GroundSample baseline,
                          WaterSystem wetLease,boolean resident) {
      impactContact = false;
      impactVehicle = null;
      Model model = vehicle.model;
      boolean car = vehicle.kind == Kind.CAR;
      float carry = model.step;
      float sine = (float)Math.sin(heading), cosine = (float)Math.cos(heading);
      // Car step 0.35 gives a 0.351 limit for rising and 0.431 for dropping; other kinds use the
      // same value both ways.
      float landingLimit = 0.001f + carry;
      float launchLimit = car ? 0.08f + landingLimit : landingLimit;
      candidateGround.sample(world,model,x,z,sine,cosine,
         baseline.front() + landingLimit,baseline.rear() + landingLimit);
      if (!candidateGround.reachable(baseline,landingLimit,launchLimit)) return false;
      float bodyFloor = candidateGround.level();
      if (resident && residentWet(x,z,bodyFloor)) return false;
      // Only a moving resident ride checks the walker it was given.
      Runner walker = vehicle == residentMoving ? residentPedestrian : null;
      if (walker != null && Math.abs(walker.y - bodyFloor) < 0.84f &&
          vehicle.gap2(walker.x,walker.z,x,z,heading) < WALKER_RADIUS * WALKER_RADIUS)
         return false;
      int count = collect(x,z,model.length * 0.5f + 3f,neighbors,true);
      for (int i = 0; i < count; i++) {
         Vehicle other = neighbors[i];
         // The negated comparison also skips vehicles when either height is NaN.
         if (other == vehicle || !(Math.abs(bodyFloor - other.y) < 1.6f)) continue;
         if (!parkedContact(vehicle.model,x,z,sine,cosine,other)) continue;
         impactFloor = Math.max(bodyFloor,other.y);
         return false;
      }
      World.Footprint footprint = null;
      if ((car || vehicle.kind == Kind.MOTORCYCLE) && wetLease == null) {
         // Cars and motorcycles collide with their exact chassis outline on dry land.
         vehicle.placeChassis(chassis,x,z,heading);
         footprint = chassis;
      }
      // The body is split into tiles tested as circles; a sedan (4.797 x 2.127) uses 7 x 3 tiles
      // of about 0.685 x 0.709 with radius about 0.493.
      int longitudinal = car ? 7 : 4;
      int lateral = car && model != Model.CAR ? 3 : 1;
      // The base car without an exact outline (during a water lease) uses the narrower kind width
      // 1.76 instead of 1.87.
      float width = footprint == null && model == Model.CAR ? vehicle.kind.width : model.width;
      float tileLength = model.length / longitudinal;
      float tileWidth = width / lateral;
      float radius = 0.5f * (float)Math.hypot(tileWidth,tileLength);
      for (int row = 0; row < longitudinal; row++) {
         float forward = (row + 0.5f) * tileLength - model.length * 0.5f;
         // 0 at the front axle, 1 at the rear, clamped; floorAt interpolates wheel heights with
         // it.
         float frontBlend = Math.max(0f,Math.min(1f,(forward - model.frontAxle) /
                                            (model.rearAxle - model.frontAxle)));
         for (int column = 0; column < lateral; column++) {
            float right = (column + 0.5f) * tileWidth - width * 0.5f;
            float worldX = x - sine * forward + cosine * right;
            float worldZ = z + cosine * forward + sine * right;
            // 0 at the left wheel line (-track) and 1 at the right (+track), clamped; one-column
            // tiles take the middle.
            float columnBlend = lateral == 1 ? 0.5f :
               Math.max(0f,Math.min(1f,right / (model.track * 2f) + 0.5f));
            float floor = candidateGround.floorAt(frontBlend,columnBlend);
            if (resident && residentWet(worldX,worldZ,floor)) return false;
            boolean geometry = vehicle.kind != Kind.BICYCLE &&
               world.blocksVehicle(worldX,worldZ,radius,footprint);
            // A geometry hit without an exact outline fails at once and records no impact point.
            if (geometry && footprint == null) return false;
            boolean blocked;
            if (wetLease != null)
               blocked = wetLease.vehicleShoreContact(worldX,worldZ,radius,floor,carry,
                                                      contact);
            else if (footprint != null)
               blocked = world.vehicleContact(worldX,worldZ,radius,floor + carry,floor,
                                              contact,footprint);
            else
               blocked = world.contactHeight(worldX,worldZ,radius,floor + carry,floor,
                                             floor + 1.85f,contact);
            // A free tile still fails when a surface under it rises above the allowed height, or,
            // for non-cars, when the drop below exceeds 0.171. Cars instead raise bodyLift:
            // clearance 0.20 with a top 0.30 above floor lifts the body 0.10.
            if (!blocked && !geometry) {
               float top = world.floorBelow(worldX,worldZ,floor + carry);
               // Only cars may pass over a drop below the sampled support.
               if (top > floor + landingLimit || !car && top < floor - 0.171f) return false;
               if (car) candidateGround.bodyLift =
                  Math.max(candidateGround.bodyLift,top - floor - model.clearance);
               continue;
            }
            // Only world obstacles record an impact point for resolveStaticImpact.
            if (blocked && wetLease == null && contact.obstacle) {
               impactContact = true;
               impactX = worldX; impactZ = worldZ; impactRadius = radius; impactFloor = floor;
            }
            return false;
         }
      }
      return true;
   }

   /**
    * Counts as wet when the feet are at most 0.12 above the water level over a water surface.
    */
   private boolean residentWet(float x,float z,float feetY) {
      return residentWater != null && feetY <= residentWater.level() + 0.12f &&
         residentWater.vehicleOverWater(x,z);
   }

   // Separating-axis test of two oriented boxes; on contact stores the normal and contact point.
   private boolean parkedContact(Model model,float incomingX,float incomingZ,float sine,float cosine,
                                 Vehicle other) {
      float dx = other.x - incomingX, dz = other.z - incomingZ;
      float halfLength = model.length * 0.5f, otherHalfLength = other.model.length * 0.5f;
      float broadRadius = halfLength + otherHalfLength + 0.5f;
      if (Math.abs(dx) > broadRadius || Math.abs(dz) > broadRadius) return false;
      float otherSin = (float)Math.sin(other.heading), otherCos = (float)Math.cos(other.heading);
      // |cos| and |sin| of the angle between the two headings, used to project the other box's
      // half extents onto this box's axes and back.
      float absOtherCos = Math.abs(cosine * otherCos + sine * otherSin);
      float absOtherSin = Math.abs(sine * otherCos - cosine * otherSin);
      float halfWidth = model.width * 0.5f;
      float otherHalfWidth = other.model.width * 0.5f;
      float bestDepth = halfWidth + otherHalfWidth * absOtherCos + otherHalfLength * absOtherSin +
                        PARK_CLEARANCE - Math.abs(dx * cosine + dz * sine);
      if (bestDepth < 0f) return false;
      float normalX = cosine, normalZ = sine;
      float depth = halfLength + otherHalfLength * absOtherCos + otherHalfWidth * absOtherSin +
                    PARK_CLEARANCE - Math.abs(dz * cosine - dx * sine);
      if (depth < 0f) return false; if (depth < bestDepth) { bestDepth = depth; normalX = -sine; normalZ = cosine; }
      depth = halfWidth * absOtherCos + otherHalfWidth + halfLength * absOtherSin + PARK_CLEARANCE -
              Math.abs(dx * otherCos + dz * otherSin);
      if (depth < 0f) return false; if (depth < bestDepth) { bestDepth = depth; normalX = otherCos; normalZ = otherSin; }
      depth = otherHalfLength + halfLength * absOtherCos + halfWidth * absOtherSin + PARK_CLEARANCE -
              Math.abs(dz * otherCos - dx * otherSin);
      if (depth < 0f) return false;
      if (depth < bestDepth) { normalX = -otherSin; normalZ = otherCos; }
      // The flip makes the normal's dot product with the centre offset non-positive.
      if (dx * normalX + dz * normalZ > 0f) { normalX = -normalX; normalZ = -normalZ; }
      vehicleNX = normalX; vehicleNZ = normalZ; impactVehicle = other;
      float localNormalRight = cosine * normalX + sine * normalZ;
      float localNormalForward = cosine * normalZ - sine * normalX;
      float otherNormalRight = otherCos * normalX + otherSin * normalZ;
      float otherNormalForward = otherCos * normalZ - otherSin * normalX;
      float ourCenter = tangentCenter(halfWidth,halfLength,localNormalRight,localNormalForward);
      float otherCenter = dz * normalX - dx * normalZ -
         tangentCenter(otherHalfWidth,otherHalfLength,otherNormalRight,otherNormalForward);
      float ourSpan = tangentSpan(halfWidth,halfLength,localNormalRight,localNormalForward);
      float otherSpan = tangentSpan(otherHalfWidth,otherHalfLength,otherNormalRight,otherNormalForward);
      float contactTangent = (Math.max(ourCenter - ourSpan,otherCenter - otherSpan) +
                              Math.min(ourCenter + ourSpan,otherCenter + otherSpan)) * 0.5f;
      float contactNormal = -halfWidth * Math.abs(localNormalRight) -
                            Math.abs(localNormalForward) * halfLength + PARK_CLEARANCE * 0.5f;
      impactX = incomingX + contactNormal * normalX - contactTangent * normalZ;
      impactZ = incomingZ + contactNormal * normalZ + contactTangent * normalX;
      return true;
   }

   /**
    * Tangent position of the contact feature: the corner when the normal is oblique, zero along an
    * axis the normal is aligned with.
    */
   private static float tangentCenter(float halfWidth,float halfLength,float right,float forward) {
      return (Math.abs(right) > 0.001f ? Math.copySign(halfWidth,right) * forward : 0f) -
             (Math.abs(forward) > 0.001f ? Math.copySign(halfLength,forward) * right : 0f);
   }

   /**
    * Half length of the contact edge when the normal lies along a box axis, zero for a single
    * corner. A normal along local right gives halfLength, the whole side face.
    */
   private static float tangentSpan(float halfWidth,float halfLength,float right,float forward) {
      return (Math.abs(right) <= 0.001f ? Math.abs(forward) * halfWidth : 0f) +
             (Math.abs(forward) <= 0.001f ? halfLength * Math.abs(right) : 0f);
   }

   /**
    * Moves toward target by at most amount without overshoot; approach(0.5, 0, 0.2) gives 0.3 and
    * approach(0.1, 0, 0.2) gives 0.
    */
   private static float approach(float value,float target,float amount) {
      return value < target ? Math.min(target,value + amount) : Math.max(target,value - amount);
   }

   /**
    * Advances each queued drift nobody controls, then compacts the queue and clears queued on
    * vehicles that left it. The first loop uses the count from its start, so vehicles queued by
    * impacts during it wait one frame, yet the compaction keeps them.
    */
   void stepUnoccupied(float dt) {
      if (driftingCount == 0 || dt <= 0f || !finite(dt)) return;
      for (int i = 0, count = driftingCount; i < count; i++) {
         Vehicle target = drifting[i];
         if (target == active || target.courier || target.residentDriver ||
             target.traffic && target.motorcycleRider != null || !target.placed ||
             !target.drifting()) continue;
         float previousX = target.x, previousY = target.y, previousZ = target.z;
         float previousHeading = target.heading;
         advanceRebound(target,false,dt,null);
         notifyMoved(target,previousX,previousY,previousZ,previousHeading,dt);
      }
      int write = 0;
      for (int i = 0; i < driftingCount; i++) {
         Vehicle target = drifting[i];
         if (target != active && !target.courier && !target.residentDriver &&
             !(target.traffic && target.motorcycleRider != null) && target.placed &&
             target.drifting()) drifting[write++] = target;
         else target.queued = false;
      }
      Arrays.fill(drifting,write,driftingCount,null);
      driftingCount = write;
   }

   void step(Runner walker,float steer,float drive,boolean brake,float dt) {
      step(walker,steer,drive,brake,dt,null);
   }

   /**
    * Unridden drift goes first so the ride's sweep sees the updated parked positions.
    */
   void step(Runner walker,float steer,float drive,boolean brake,float dt,WaterSystem water) {
      if (dt <= 0f || !finite(dt)) return;
      stepUnoccupied(dt);
      if (active == null) return;
      // While the player is a passenger, input is ignored.
      if (residentPassenger()) {
         // A drifting car without its resident driver is braked with the passenger aboard.
         if (!active.residentDriver && active.drifting())
            drive(active,frontPassenger,0f,0f,true,dt,null);
         else follow(frontPassenger);
         return;
      }
      if (waterDrop != null) { advanceWaterDrop(walker,active,water,dt); return; }
      drive(active,walker,steer,drive,brake,dt,water);
   }

   /**
    * Sets the resident context only for this call, restored in finally even if driving throws; dt
    * is capped at 0.10 and steer clamped to -1..1, and a seated player is carried along.
    */
   void stepResidentRide(Vehicle vehicle,float steer,float drive,boolean brake,float dt,
                         Runner perceivedActor) {
      if (!residentDriving(vehicle) || !vehicle.placed || dt <= 0f || !finite(dt) ||
          !finite(steer) || !finite(drive)) return;
      residentMoving = vehicle;
      residentPedestrian = active == null ? perceivedActor : null;
      try {
         drive(vehicle,vehicle == active ? frontPassenger : null,
               Math.max(-1f,Math.min(1f,steer)),drive,brake,Math.min(dt,0.10f),null);
      } finally { residentPedestrian = null; residentMoving = null; }
   }

   // Ridden locomotion and post-collision rebound: steering, throttle, braking, pedalling,
   // scooter kicks and detection of vehicle/world obstructions.
   private void drive(Vehicle vehicle,Runner walker,float steer,float drive,boolean brake,float dt,
                      WaterSystem water) {
      // Start values are kept for the move event and for undoing a vetoed car move.
      float previousX = vehicle.x,previousY = vehicle.y,previousZ = vehicle.z;
      float previousHeading = vehicle.heading,previousSpin = vehicle.spin;
      if (pedestrianContacts != null && vehicle.kind == Kind.CAR)
         beforePedestrianContact.copyFrom(vehicle.ground);
      drive = Math.max(-1f,Math.min(1f,drive));
      // Inputs up to 0.04 in magnitude count as none.
      if (Math.abs(drive) <= 0.04f) drive = 0f;
      if (vehicle.kind == Kind.MOTORCYCLE) {
         // The brake lamp lights while braking or while pressing back against forward motion.
         vehicle.brakeLight = brake || vehicle.speed > 0f && drive < 0f ? 1f : 0f;
      }
      // While drifting, input only picks the decay: braking when brake is held or when drive
      // opposes the drift's component along the heading.
      if (vehicle.drifting()) {
         double forwardX = Math.sin(vehicle.heading), forwardZ = -Math.cos(vehicle.heading);
         advanceRebound(vehicle,brake || drive * (forwardX * vehicle.reboundX +
                        forwardZ * vehicle.reboundZ) < 0,dt,water);
         finishDryDrive(walker,vehicle,previousX,previousY,previousZ,previousHeading,
                        previousSpin,dt);
         return;
      }
      float oldForward = vehicle.speed;
      float oldSpeed = Math.abs(oldForward);
      float speedRatio = oldSpeed / vehicle.kind.topSpeed;
      boolean braking = brake || oldForward * drive < 0f;
      float wheelbase = vehicle.model.rearAxle - vehicle.model.frontAxle;
      // Steering range shrinks with speed; a car at half top speed gets 0.54 / 1.675, about 0.322
      // rad.
      float maxSteer = vehicle.kind.maxSteer / (1f + 2.7f * speedRatio * speedRatio);
      if (vehicle.kind == Kind.MOTORCYCLE)
         maxSteer = Math.min(vehicle.kind.maxSteer,
            (float)Math.atan2(MOTORCYCLE_CORNER_GRIP * wheelbase,oldSpeed * oldSpeed));
      float targetSteer = steer * maxSteer;
      float assistSpeed = vehicle.kind == Kind.CAR ? 4.5f : 2.65f;
      // Steer eases toward the target at 1.75 rad/s for cars and 2.9 rad/s otherwise.
      vehicle.steer = approach(vehicle.steer,targetSteer,
                               (vehicle.kind == Kind.CAR ? 1.75f : 2.9f) * dt);
      if (vehicle.kind == Kind.MOTORCYCLE)
         vehicle.steer = Math.max(-maxSteer,Math.min(maxSteer,vehicle.steer));

      // A car braking fully at dt 0.02 loses at most 8.6 * 0.02 = 0.172 m/s; reverse input against
      // motion brakes in proportion to |drive|.
      if (braking) vehicle.speed = approach(oldForward,0f,vehicle.kind.brakes *
         (brake ? 1f : Math.abs(drive)) * dt);
      else if (drive != 0f) {
         float command = Math.abs(drive);
         float limit = drive > 0f ? vehicle.kind.topSpeed * command :
                                    -vehicle.kind.reverseSpeed * command;
         // While lining up straight, forward speed is capped at assistSpeed.
         if (drive > 0f && vehicle.straightAssist) limit = Math.min(limit,assistSpeed);
         // Thrust falls to 28% at top speed.
         float thrust = drive > 0f ? vehicle.kind.acceleration * (1f - 0.72f *
            Math.min(1f,speedRatio)) : vehicle.kind.reverseAcceleration;
         vehicle.speed = approach(oldForward,limit,thrust * command * dt);
      } else {
         // Coasting drag; rolling backwards is slowed by a share of the brakes.
         float drag = oldForward < 0f ? vehicle.kind.brakes * 0.68f :
            (vehicle.kind == Kind.CAR ? 0.28f :
             vehicle.kind == Kind.SCOOTER ? 0.46f : 0.37f) + 0.013f * oldSpeed;
         vehicle.speed = approach(oldForward,0f,drag * dt);
      }

      // Trapezoid distance from the speeds at the start and end of the frame.
      float distance = (oldForward + vehicle.speed) * 0.5f * dt;
      boolean assist = vehicle.straightAssist && targetSteer == 0f && vehicle.steer != 0f;
      // Heading change tan(steer) * distance / wheelbase; a car (wheelbase 2.55) at steer 0.2
      // moving 0.5 m turns about 0.0397 rad.
      float stepHeading = assist ? 0f : (float)Math.tan(vehicle.steer) * distance / wheelbase;
      boolean forward = drive > 0f && !braking;
      boolean kicked = false;
      if (vehicle.kind == Kind.CAR) {
         // Slip only builds above assistSpeed and is bounded to 0.19 rad.
         float understeer = Math.max(0f,vehicle.speed - assistSpeed) / vehicle.kind.topSpeed;
         float targetSlip = Math.max(-.19f,Math.min(.19f,-vehicle.steer * understeer * 1.45f));
         // Slip eases towards its target instead of jumping between frames.
         vehicle.slip = understeer == 0f ? 0f : vehicle.slip +
            (targetSlip - vehicle.slip) * Math.min(1f,dt * 5.3f);
      }
      if (distance != 0f) {
         // At low speed, or already lining up, a blocked turn is replaced by a straight move.
         boolean liningUp = oldSpeed <= assistSpeed || vehicle.straightAssist;
         if (liningUp && stepHeading != 0f) {
            // Drive straight instead when a short look-ahead along the arc is blocked.
            float preview = Math.copySign(vehicle.kind == Kind.CAR ? 0.43f : 0.24f,distance);
            float previewSteer = vehicle.steer * targetSteer > 0f &&
               Math.abs(targetSteer) > Math.abs(vehicle.steer) ? targetSteer : vehicle.steer;
            float previewHeading = (float)Math.tan(previewSteer) * preview / wheelbase;
            if (!travel(vehicle,preview,previewHeading,false) &&
                travel(vehicle,preview,0f,false)) {
               stepHeading = 0f; assist = true;
            }
         }
         // The real move; if the arc fails while lining up, a straight move is tried before
         // treating the ride as blocked.
         boolean moved = travel(vehicle,distance,stepHeading,true);
         if (!moved && liningUp && stepHeading != 0f) {
            stepHeading = 0f; assist = true; moved = travel(vehicle,distance,0f,true);
         }
         vehicle.straightAssist = assist;
         // A failed move may become a water drop; otherwise cars, motorcycles, and rides that
         // touched another ride advance up to the contact, which also refreshes the impact fields
         // read next.
         if (!moved) {
            boolean broke = false;
            boolean touchedRide = impactVehicle != null;
            if (water != null && !braking && startWaterDrop(vehicle,distance,stepHeading,water)) {
               advanceWaterDrop(walker,vehicle,water,dt);
               return;
            }
            // Mid-step heading plus slip gives the direction the body was moving.
            float bodyHeading = vehicle.heading + 0.5f * stepHeading + vehicle.slip;
            if (vehicle.kind == Kind.CAR || vehicle.kind == Kind.MOTORCYCLE || touchedRide) {
               travel(vehicle,distance,stepHeading,true,null,true);
               float impactVX = (float)Math.sin(bodyHeading) * distance / dt;
               float impactVZ = -(float)Math.cos(bodyHeading) * distance / dt;
               if (impactVehicle != null) {
                  float yawTarget = stepHeading / dt;
                  float localY = vehicle.kind == Kind.CAR ? vehicle.model.rearAxle : 0f;
                  // Cars turn about the rear axle, which adds a yaw component to the centre's velocity.
                  resolveRideImpact(vehicle,
                     localY * (float)Math.cos(vehicle.heading) * yawTarget + impactVX,
                     (float)Math.sin(vehicle.heading) * localY * yawTarget + impactVZ,yawTarget);
               } else if ((vehicle.kind == Kind.CAR || vehicle.kind == Kind.MOTORCYCLE) &&
                          impactContact) {
                  broke = resolveStaticImpact(vehicle,water,impactVX,impactVZ) == StaticImpact.BROKE;
               }
            }
            // Only breaking through a prop keeps the remaining speed.
            if (!broke) { vehicle.speed = 0f; stepHeading = 0f; vehicle.slip = 0f; }
         } else if (vehicle.kind != Kind.CAR && distance < 0f) {
            // backPhase cycles once per MIN_KICK_CYCLE of reverse travel.
            vehicle.backPhase = (vehicle.backPhase - distance / MIN_KICK_CYCLE) % 1f;
         } else if (vehicle.kind == Kind.BICYCLE && forward) {
            // Pedal angle follows the distance actually travelled.
            vehicle.pedal = (float)Math.IEEEremainder(vehicle.pedal + distance * 1.58f,Math.PI * 2.0);
         } else if (vehicle.kind == Kind.SCOOTER && forward &&
                    vehicle.kickTravel < MIN_KICK_CYCLE) {
            // A scooter kick adds travel until it reaches one full cycle.
            kicked = true;
            vehicle.kickTravel = Math.min(MIN_KICK_CYCLE,vehicle.kickTravel + distance);
         }
      }
      // When this call drives a resident ride whose resident flag is no longer set, the pitch,
      // lean and blend updates below are skipped.
      if (vehicle == residentMoving && !vehicle.residentDriver) {
         finishDryDrive(walker,vehicle,previousX,previousY,previousZ,previousHeading,
                        previousSpin,dt);
         return;
      }

      if (vehicle.kind == Kind.CAR) {
         // Longitudinal load transfer pitches the body.
         float rawPitch = Math.max(-.055f,Math.min(.038f,
            (vehicle.speed - oldForward) / dt * 0.007f));
         vehicle.pitch += (rawPitch - vehicle.pitch) * Math.min(1f,dt * 6.8f);
      } else {
         boolean backwardMotion = vehicle.speed < 0f ||
            drive < 0f && !braking && vehicle.speed == 0f;
         vehicle.backBlend = approach(vehicle.backBlend,backwardMotion ? 1f : 0f,5.5f * dt);
         if (vehicle.kind == Kind.SCOOTER) {
            vehicle.kickBlend = approach(vehicle.kickBlend,kicked ? 1f : 0f,dt * 7f);
            // kickTravel restarts only after the kick blend has faded and the scooter is no longer
            // moving forward.
            if (vehicle.kickBlend == 0f && !kicked && vehicle.speed <= 0f)
               vehicle.kickTravel = 0f;
         }
      }
      float turnRate = vehicle.speed * stepHeading / dt;
      float bank = vehicle.kind == Kind.CAR ? 0.0046f : -0.042f;
      float leanLimit = vehicle.kind == Kind.CAR ? 0.075f : 0.25f;
      // Motorcycles lean into the turn with atan(turnRate / g); other kinds bank linearly, capped
      // at 0.075 for cars and 0.25 otherwise.
      float targetLean = vehicle.kind == Kind.MOTORCYCLE ?
         -(float)Math.atan(turnRate / 9.81f) :
         Math.max(-leanLimit,Math.min(leanLimit,turnRate * bank));
      vehicle.lean += (targetLean - vehicle.lean) * Math.min(1f,dt * 7f);

      finishDryDrive(walker,vehicle,previousX,previousY,previousZ,previousHeading,
                     previousSpin,dt);
   }

   /**
    * A vetoed car move restores pose, spin and support and stops the car; the rider is then
    * snapped to the ride and the move reported.
    */
   private void finishDryDrive(Runner walker,Vehicle vehicle,float previousX,float previousY,
                               float previousZ,float previousHeading,float previousSpin,
                               float dt) {
      if (pedestrianContacts != null && vehicle.kind == Kind.CAR &&
          (previousX != vehicle.x || previousY != vehicle.y || previousZ != vehicle.z ||
           previousHeading != vehicle.heading) &&
          !pedestrianContacts.separate(vehicle,previousX,previousY,previousZ,
                                       previousHeading,dt)) {
         vehicle.x = previousX; vehicle.z = previousZ; vehicle.heading = previousHeading;
         vehicle.spin = previousSpin; vehicle.setGround(beforePedestrianContact);
         vehicle.stop();
      }
      if (walker != null) follow(walker);
      notifyMoved(vehicle,previousX,previousY,previousZ,previousHeading,dt);
   }

   private void notifyMoved(Vehicle vehicle,float previousX,float previousY,
                            float previousZ,float previousHeading,float dt) {
      if (impactListener != null && (previousX != vehicle.x || previousY != vehicle.y ||
                                     previousZ != vehicle.z || previousHeading != vehicle.heading))
         impactListener.moved(vehicle,previousX,previousY,previousZ,previousHeading,dt);
   }

   private void notifyCollision(Vehicle vehicle,Vehicle other,World.Solid solid,float x,float z,
                                float normalX,float normalZ,float strength) {
      // The event height is placed 0.42 above the impact floor.
      if (impactListener != null && strength >= IMPACT_EVENT_SPEED)
         impactListener.collided(vehicle,other,solid,x,impactFloor + 0.42f,z,
                                 normalX,normalZ,strength);
   }

   /**
    * A base car carrying the player has 1 / (1250 + 75) = 1/1325.
    */
   private float inverseMass(Vehicle vehicle) {
      return 1f / (vehicle.model.mass + (vehicle == active ? RIDER_MASS : 0f) +
                   (vehicle.residentDriver || vehicle.motorcycleRider != null ? RIDER_MASS : 0f));
   }

   /**
    * Heading 0 faces -Z, so forward is (sin h, -cos h); slip turns the motion off the heading.
    */
   private static float velocityX(Vehicle vehicle) {
      return vehicle.reboundX + (float)Math.sin(vehicle.heading + vehicle.slip) * vehicle.speed;
   }

   private static float velocityZ(Vehicle vehicle) {
      return vehicle.reboundZ - (float)Math.cos(vehicle.heading + vehicle.slip) * vehicle.speed;
   }

   /**
    * Throws the rider off, then sets the drift to 79% of the current velocity plus 0.80 + 0.85 *
    * strength along the normal (1.65 m/s at full strength), with a spin that grows as the normal
    * turns sideways to the body.
    */
   private boolean dislodgeRider(Vehicle vehicle,float normalX,float normalZ,
                                 float strength) {
      float velocityX = velocityX(vehicle), velocityZ = velocityZ(vehicle);
      if (!ejectRider(vehicle,normalX,normalZ,velocityX,velocityZ,strength)) return false;
      float ejectionSpeed = 0.80f + 0.85f * strength;
      float glanceOmega = 1.30f * ((float)Math.sin(vehicle.heading) * normalZ +
                                   (float)Math.cos(vehicle.heading) * normalX);
      setDrift(vehicle,0.79f * velocityX + ejectionSpeed * normalX,
               0.79f * velocityZ + ejectionSpeed * normalZ,glanceOmega);
      bankAfterEjection(vehicle,normalX,normalZ,strength);
      return true;
   }

   private static boolean ejectRider(Vehicle vehicle,float normalX,float normalZ,
                                     float velocityX,float velocityZ,float strength) {
      // Clearing courier also frees the bike for others.
      if (vehicle.motorcycleRider == null) return false;
      if (!vehicle.motorcycleRider.eject(normalX,normalZ,velocityX,velocityZ,strength))
         return false;
      vehicle.motorcycleRider = null;
      vehicle.courier = false;
      return true;
   }

   /**
    * Sets the lean to 0.31 + 0.23 * strength (0.425 at strength 0.5); its sign comes from the
    * normal's sideways component, or from the current lean when the hit is nearly along the body.
    */
   private static void bankAfterEjection(Vehicle vehicle,float normalX,float normalZ,
                                         float strength) {
      float side = (float)Math.cos(vehicle.heading) * normalX +
                   (float)Math.sin(vehicle.heading) * normalZ;
      vehicle.lean = -Math.copySign(0.31f + 0.23f * strength,
                                    Math.abs(side) > 0.12f ? side : vehicle.lean);
      vehicle.brakeLight = 0f;
   }

   /**
    * Impulse-based collision of two rides using 2D lever arms about each centre; a courier, a
    * ridden traffic bike or the active ride in a water drop acts as fixed with zero inverse mass.
    * With zero arms, a closing speed of 4 between a 1325 kg car and a 283 kg motorcycle gives an
    * impulse of 1.28 * 4 / (1/1325 + 1/283), about 1194, changing their speeds by about 0.90 and
    * 4.22 m/s.
    */
   private boolean resolveRideImpact(Vehicle vehicle,float previousVX,float previousVZ,
                                     float previousYaw) {
      Vehicle other = impactVehicle;
      float normalX = vehicleNX, normalZ = vehicleNZ;
      float armA = (impactX - vehicle.x) * normalZ - (impactZ - vehicle.z) * normalX;
      float armB = (impactX - other.x) * normalZ - (impactZ - other.z) * normalX;
      boolean otherFixed = other.courier ||
         other.traffic && other.motorcycleRider != null ||
         other == active && waterDrop != null;
      float vbx = other.reboundX + (float)Math.sin(other.heading) * other.speed;
      float vbz = other.reboundZ - (float)Math.cos(other.heading) * other.speed;
      float yawB = other.reboundYaw;
      float invA = inverseMass(vehicle);
      float invB = inverseMass(other);
      boolean playerStruckMotorcycle = false;
      boolean playerWasStruck = false;
      float ejectionStrength = 0f;
      // Only hits between the player's ride and a ridden motorcycle can throw a rider off.
      if (vehicle == active && other.motorcycleRider != null ||
          other == active && vehicle.motorcycleRider != null) {
         // A hard enough hit between the active ride and a ridden motorcycle throws its rider off.
         float riderClosing = (vbx - previousVX) * normalX + (vbz - previousVZ) * normalZ -
                              previousYaw * armA + yawB * armB;
         float riderContactY = Math.max(vehicle.y,other.y);
         if (riderClosing >= VEHICLE_EJECTION_SPEED &&
             Math.abs(vehicle.y - other.y) < 0.55f &&
             clearLine(vehicle.x,vehicle.z,other.x,other.z,riderContactY,0.04f)) {
            ejectionStrength = Math.min(1f,0.62f + Math.max(0f,
               riderClosing - VEHICLE_EJECTION_SPEED) * 0.062f);
            if (vehicle == active)
               playerStruckMotorcycle = ejectRider(other,-normalX,-normalZ,vbx,vbz,
                                                   ejectionStrength);
            else playerWasStruck = ejectRider(vehicle,normalX,normalZ,previousVX,previousVZ,
                                              ejectionStrength);
            // A motorcycle whose rider fell off stops being fixed and takes the impulse.
            if (playerStruckMotorcycle) otherFixed = false;
         }
      }
      if (otherFixed) { invB = 0f; vbx = vbz = yawB = 0f; }
      float previousClosing = (vbx - previousVX) * normalX + (vbz - previousVZ) * normalZ -
                              previousYaw * armA + yawB * armB;
      // Weak or separating contacts give no impulse; the caller then stops the ride.
      if (previousClosing < MIN_IMPULSE_SPEED) return false;
      float angularA = invA * vehicle.model.yawFactor;
      float angularB = invB * other.model.yawFactor;
      float restitution = !(previousClosing < REBOUND_THRESHOLD) ? REBOUND_RESTITUTION : 0f;
      float impulse = (1f + restitution) * previousClosing /
         (invA + invB + armA * armA * angularA + armB * armB * angularB);
      // A ridden traffic bike that hits something stops instead of drifting.
      if (vehicle.traffic && vehicle.motorcycleRider != null) vehicle.stop();
      else setDrift(vehicle,previousVX + impulse * invA * normalX,
         previousVZ + impulse * invA * normalZ,previousYaw + impulse * armA * angularA);
      if (!otherFixed) setDrift(other,vbx - impulse * invB * normalX,
         vbz - impulse * invB * normalZ,yawB - impulse * armB * angularB);
      if (playerStruckMotorcycle) bankAfterEjection(other,-normalX,-normalZ,ejectionStrength);
      if (playerWasStruck) bankAfterEjection(vehicle,normalX,normalZ,ejectionStrength);
      notifyCollision(vehicle,other,null,impactX,impactZ,normalX,normalZ,previousClosing);
      return true;
   }

   /**
    * Scales the velocity down to the kind's top speed; a car at (30, 40) has magnitude 50 and
    * becomes (13.2, 17.6). Only vehicles nobody controls join the queue; controlled ones advance
    * their drift in drive.
    */
   private void setDrift(Vehicle vehicle,float vx,float vz,float yaw) {
      // The drift velocity is capped at the kind's top speed.
      float cap = Math.min(1f,vehicle.kind.topSpeed / (float)Math.hypot(vx,vz));
      vehicle.slip = 0f; vehicle.speed = 0f;
      vehicle.reboundX = vx * cap; vehicle.reboundZ = vz * cap;
      vehicle.reboundYaw = Math.max(-MAX_IMPACT_SPIN,Math.min(MAX_IMPACT_SPIN,yaw));
      if (vehicle == active || vehicle.residentDriver || vehicle.queued || !vehicle.drifting()) return;
      vehicle.queued = true;
      drifting[driftingCount++] = vehicle;
   }

   /**
    * Reads contact and impact fields left by the last failed fitsAt, so it must run right after
    * that sweep. It returns NONE when the motion separates or a shore retest finds no contact,
    * BROKE when a car breaks a prop, and BLOCKED otherwise.
    */
   private StaticImpact resolveStaticImpact(Vehicle vehicle,WaterSystem wet,float velocityX,
                                            float velocityZ) {
      World.Solid hit = contact.solid;
      float normalX = contact.nx, normalZ = contact.nz;
      boolean shoreRetest = false;
      if (wet != null && wet.vehicleShoreApproach(vehicle.x,vehicle.z,vehicle.y)) {
         if (!wet.vehicleShoreContact(impactX,impactZ,impactRadius,impactFloor,
                                      vehicle.model.step,contact))
            return StaticImpact.NONE;
         if (hit != contact.solid) {
            // The shore contact replaces the dry obstacle.
            hit = contact.solid;
            normalX = contact.nx; normalZ = contact.nz; shoreRetest = true;
         }
      }
      float impactCenterX = impactX, impactCenterZ = impactZ;

      float carSpeed = (float)Math.hypot(velocityX,velocityZ);
      // Cars and motorcycles refine the normal and point from the chassis outline along the travel
      // direction.
      if ((vehicle.kind == Kind.CAR || vehicle.kind == Kind.MOTORCYCLE) && hit != null &&
          !shoreRetest && carSpeed > 0f &&
          chassis.impact(hit,velocityX / carSpeed,velocityZ / carSpeed)) {
         normalX = chassis.strikeNX; normalZ = chassis.strikeNZ;
         impactCenterX = chassis.strikeX; impactCenterZ = chassis.strikeZ;
      }
      float normalVelocity = velocityX * normalX + velocityZ * normalZ;
      if (normalVelocity >= 0f) return StaticImpact.NONE;
      World.Breakable prop = hit == null ? null : hit.breakable;
      // A car at 12 m/s straight into a tree exceeds 10.2, breaks it and keeps 66% of its motion;
      // a fence needs 6.8 and keeps 82%.
      if (vehicle.kind == Kind.CAR && prop != null) {
         boolean fence = prop.kind == World.BreakableKind.FENCE;
         if (-normalVelocity >= (fence ? FENCE_BREAK_SPEED : TREE_BREAK_SPEED) &&
             world.breakObstacle(hit)) {
            float retained = fence ? 0.82f : 0.66f;
            vehicle.speed *= retained; vehicle.reboundX *= retained;
            vehicle.reboundZ *= retained; vehicle.reboundYaw *= retained;
            // Nose dip grows with impact speed, capped at 0.09 rad.
            vehicle.pitch = -Math.min(0.09f,0.016f - 0.0035f * normalVelocity);
            notifyCollision(vehicle,null,hit,impactCenterX,impactCenterZ,normalX,normalZ,
                            -normalVelocity);
            return StaticImpact.BROKE;
         }
      }
      // At -5 along the normal a car bounces out at 1.4 m/s, keeps 53% of its sliding speed and
      // gets a glance and spin from the lever arm.
      if (vehicle.kind == Kind.CAR && normalVelocity <= -REBOUND_THRESHOLD) {
         float bounce = -normalVelocity * REBOUND_RESTITUTION;
         float impactArm = (impactCenterX - vehicle.x) * normalZ -
                            (impactCenterZ - vehicle.z) * normalX;
         float glance = Math.max(-1.25f,Math.min(1.25f,
            -normalVelocity * impactArm * 0.19f));
         vehicle.reboundX = (velocityX - normalVelocity * normalX) * 0.53f +
                            bounce * normalX - glance * normalZ;
         vehicle.reboundZ = (velocityZ - normalVelocity * normalZ) * 0.53f +
                            bounce * normalZ + glance * normalX;
         // Limits the new rebound to 5.8 m/s; groundSpeed now reads the rebound just set.
         float speedScale = Math.min(1f,5.8f / vehicle.groundSpeed());
         vehicle.reboundX *= speedScale; vehicle.reboundZ *= speedScale;
         vehicle.reboundYaw = Math.max(-1.55f,Math.min(1.55f,
            -normalVelocity * impactArm * 0.16f));
         vehicle.pitch = -Math.min(0.13f,0.028f - 0.006f * normalVelocity);
      } else if (vehicle.kind == Kind.CAR) {
         float tangentX = velocityX - normalVelocity * normalX;
         float tangentZ = velocityZ - normalVelocity * normalZ;
         float tangentSpeed = (float)Math.hypot(tangentX,tangentZ);
         float scale = Math.max(0f,1f + normalVelocity * 0.6f / Math.max(0.001f,tangentSpeed));
         vehicle.reboundX = tangentX * scale; vehicle.reboundZ = tangentZ * scale;
         vehicle.reboundYaw = 0f;
      } else vehicle.reboundX = vehicle.reboundZ = vehicle.reboundYaw = 0f;
      notifyCollision(vehicle,null,hit,impactCenterX,impactCenterZ,normalX,normalZ,-normalVelocity);
      return StaticImpact.BLOCKED;
   }

   /**
    * Slides by the drift for dt; a blocked slide resolves an impact if one was recorded. Without
    * one, spin stops, and translation stops too when there was no spin. Decay then follows, e.g.
    * exp(-2.55 * 0.02), about 0.950, for parked vehicles, and small remnants snap to zero so the
    * vehicle leaves the queue.
    */
   private void advanceRebound(Vehicle vehicle,boolean braking,float dt,WaterSystem wet) {
      float dx = vehicle.reboundX * dt, dz = vehicle.reboundZ * dt;
      float spin = vehicle.reboundYaw * dt;
      if (!slide(vehicle,dx,dz,spin)) {
         boolean impact = impactVehicle != null
            ? resolveRideImpact(vehicle,vehicle.reboundX,vehicle.reboundZ,vehicle.reboundYaw)
            : impactContact && resolveStaticImpact(vehicle,wet,vehicle.reboundX,vehicle.reboundZ)
               != StaticImpact.NONE;
         if (!impact) { vehicle.reboundYaw = 0f; if (spin == 0f) vehicle.reboundX = vehicle.reboundZ = 0f; }
      }
      float drag = braking ? 14f : vehicle == active || vehicle.residentDriver ?
         REBOUND_DRAG : PARKED_DRAG;
      float decay = (float)Math.exp(-drag * dt);
      vehicle.reboundX *= decay; vehicle.reboundZ *= decay; vehicle.reboundYaw *= decay;
      vehicle.pitch *= decay; vehicle.lean *= decay;
      if (vehicle.groundSpeed() < .07f && Math.abs(vehicle.reboundYaw) < .035f)
         vehicle.reboundX = vehicle.reboundZ = vehicle.reboundYaw = 0f;
   }

   /**
    * Sweeps the move in samples; at the first blocked sample six bisections narrow the reachable
    * fraction to 1/64 of a sample. The vehicle moves to the last admitted fraction, and the final
    * probe at the rejected fraction refreshes the impact fields.
    */
   private boolean slide(Vehicle vehicle,float dx,float dz,float spin) {
      int samples = Math.max(1,(int)Math.ceil(((float)Math.hypot(dx,dz) +
         Math.abs(spin) * vehicle.model.length) / MOTION_SAMPLE));
      float admitted = 0f;
      boolean complete = true;
      sweepGround.copyFrom(vehicle.ground);
      for (int sample = 1; sample <= samples; sample++) {
         float amount = sample / (float)samples;
         if (probeSlide(vehicle,dx,dz,spin,amount)) {
            admitted = amount; sweepGround.copyFrom(candidateGround); continue;
         }
         complete = false;
         float rejected = amount;
         for (int bisection = 0; bisection < 6; bisection++) {
            float middle = 0.5f * (admitted + rejected);
            if (probeSlide(vehicle,dx,dz,spin,middle)) {
               admitted = middle; sweepGround.copyFrom(candidateGround);
            } else {
               rejected = middle;
            }
         }
         probeSlide(vehicle,dx,dz,spin,rejected);
         break;
      }
      vehicle.x += dx * admitted; vehicle.z += dz * admitted;
      vehicle.heading = wrap(vehicle.heading + spin * admitted);
      vehicle.setGround(sweepGround);
      // Wheels roll by the part of the slide along the heading.
      vehicle.rollWheels(((float)Math.sin(vehicle.heading) * dx -
                          (float)Math.cos(vehicle.heading) * dz) * admitted);
      return complete;
   }

   private boolean probeSlide(Vehicle vehicle,float dx,float dz,float spin,float amount) {
      return fitsAt(vehicle,vehicle.x + dx * amount,vehicle.z + dz * amount,
         vehicle.heading + spin * amount,sweepGround);
   }

   boolean droppingIntoWater() { return waterDrop != null; }

   /**
    * Airborne once the fall has started.
    */
   boolean airborne() { return waterDrop != null && waterDrop.vy < 0f; }

   /**
    * Needs a shore approach and a move that passes shore contacts. It then marches straight ahead
    * in 0.12 m steps up to body length + 1.15; the first water point where a splash fits starts
    * the drop, recording the distance there and the last dry point as the shore. Dry ground after
    * water cancels it.
    */
   private boolean startWaterDrop(Vehicle vehicle,float stepDistance,float stepHeading,
                                  WaterSystem wet) {
      if (!wet.vehicleShoreApproach(vehicle.x,vehicle.z,vehicle.y) ||
          !travel(vehicle,stepDistance,stepHeading,false,wet))
         return false;
      float heading = vehicle.heading + 0.5f * stepHeading + vehicle.slip;
      float direction = Math.signum(stepDistance);
      float ux = (float)Math.sin(heading) * direction;
      float uz = -(float)Math.cos(heading) * direction;
      float radius = 0.5f * (float)Math.hypot(vehicle.model.length,vehicle.model.width) + 0.08f;
      float maxProbe = vehicle.model.length + 1.15f;
      float lastDryX = vehicle.x, lastDryZ = vehicle.z;
      boolean engulfed = false;
      sweepGround.copyFrom(vehicle.ground);
      for (float distance = MOTION_SAMPLE; distance <= maxProbe; distance += MOTION_SAMPLE) {
         float x = vehicle.x + ux * distance,z = vehicle.z + uz * distance;
         if (!fitsAt(vehicle,x,z,vehicle.heading,sweepGround,wet)) return false;
         sweepGround.copyFrom(candidateGround);
         boolean overSurface = wet.vehicleOverWater(x,z);
         // Dry ground after water has been reached means there is no clean drop ahead.
         if (!overSurface) {
            if (engulfed) return false;
            lastDryX = x; lastDryZ = z; continue;
         }
         engulfed = true;
         if (wet.vehicleSplashFits(x,z,radius)) {
            waterDrop = new WaterDrop(vehicle,ux,uz,distance,lastDryX,lastDryZ,radius);
            return true;
         }
      }
      return false;
   }

   /**
    * Has two phases. First the vehicle rolls to the water edge at drop.speed, checking every
    * sample of the frame before committing any; a failed sample cancels the drop. Then it falls:
    * it moves on while a splash fits, and its height follows gravity until it reaches water level,
    * where the walker is handed to the water system and the vehicle goes back to dry parking.
    */
   private void advanceWaterDrop(Runner walker,Vehicle vehicle,WaterSystem wet,float dt) {
      WaterDrop drop = waterDrop;
      if (wet == null) { cancelWaterDrop(walker,vehicle,drop); return; }
      float previousX = vehicle.x, previousY = vehicle.y, previousZ = vehicle.z;
      float previousHeading = vehicle.heading;
      if (drop.traveled < drop.rollout) {
         float distance = Math.min(drop.rollout - drop.traveled,drop.speed * dt);
         int samples = Math.max(1,(int)Math.ceil(distance / MOTION_SAMPLE));
         // Verify every sample of this frame before committing any of it.
         float probedX = vehicle.x,probedZ = vehicle.z;
         sweepGround.copyFrom(vehicle.ground);
         for (int sample = 1; sample <= samples; sample++) {
            float traveled = drop.traveled + distance * sample / samples;
            probedX = drop.x + drop.ux * traveled; probedZ = drop.z + drop.uz * traveled;
            if (!fitsAt(vehicle,probedX,probedZ,vehicle.heading,sweepGround,wet)) {
               cancelWaterDrop(walker,vehicle,drop); return;
            }
            sweepGround.copyFrom(candidateGround);
         }
         drop.traveled += distance; vehicle.x = probedX; vehicle.z = probedZ;
         vehicle.setGround(sweepGround);
         vehicle.rollWheels(Math.copySign(distance,vehicle.speed));
         follow(walker); notifyMoved(vehicle,previousX,previousY,previousZ,previousHeading,dt);
         return;
      }
      // Past the shore the vehicle keeps its speed while falling.
      float distance = drop.speed * dt;
      int samples = Math.max(1,(int)Math.ceil(distance / MOTION_SAMPLE));
      for (int sample = 0; sample < samples; sample++) {
         float nextX = vehicle.x + drop.ux * distance / samples;
         float nextZ = vehicle.z + drop.uz * distance / samples;
         if (!wet.vehicleSplashFits(nextX,nextZ,drop.radius) ||
             !fitsAt(vehicle,nextX,nextZ,vehicle.heading,vehicle.ground,wet)) {
            vehicle.speed = 0f; drop.speed = 0f; break;
         }
         vehicle.x = nextX; vehicle.z = nextZ;
      }
      index(vehicle);
      // Height never drops below water level; from rest at dt 0.02 it falls about 0.00196 m.
      vehicle.y = Math.max(wet.level(),vehicle.y + drop.vy * dt - .5f * 9.81f * dt * dt);
      drop.vy -= 9.81f * dt;
      vehicle.pitch = approach(vehicle.pitch,Math.signum(vehicle.speed) * -0.12f,0.25f * dt);
      // The rider falls with the vehicle.
      follow(walker); walker.grounded = false; walker.vy = drop.vy;
      if (vehicle.y > wet.level()) {
         notifyMoved(vehicle,previousX,previousY,previousZ,previousHeading,dt);
         return;
      }
      if (wet.enterFromVehicle(walker,drop.shoreX,drop.shoreZ,drop.ux,drop.uz)) {
         notifyMoved(vehicle,previousX,previousY,previousZ,previousHeading,dt);
         // active is cleared before the vehicle is moved back to dry land.
         active = null; waterDrop = null; recoverDryVehicle(vehicle,drop);
      } else cancelWaterDrop(walker,vehicle,drop);
   }

   /**
    * Tries the drop's start pose, then home, then the world spawn, each with the wide search; as a
    * last step it puts the vehicle at home without a fit test, leaving it unplaced.
    */
   private void recoverDryVehicle(Vehicle vehicle,WaterDrop drop) {
      vehicle.placed = false;
      if (!restoreParking(vehicle,new float[]{drop.x,drop.z,drop.heading,drop.y},RESTORE_SEARCH) &&
          !restoreParking(vehicle,new float[]{vehicle.homeX,vehicle.homeZ,vehicle.homeHeading,
                                              vehicle.homeY},RESTORE_SEARCH) &&
          !restoreParking(vehicle,new float[]{world.spawnX,world.spawnZ,vehicle.homeHeading,
                                              world.floor(world.spawnX,world.spawnZ)},
                          RESTORE_SEARCH))
         setParking(vehicle,vehicle.homeX,vehicle.homeZ,vehicle.homeHeading,vehicle.homeY);
      vehicle.stop();
   }
   /**
    * If the vehicle was placed again the rider stays seated; otherwise the rider dismounts and is
    * placed on walkable ground.
    */
   private void cancelWaterDrop(Runner walker,Vehicle vehicle,WaterDrop drop) {
      waterDrop = null; recoverDryVehicle(vehicle,drop);
      if (vehicle.placed) follow(walker);
      else { active = null; restoreWalker(walker); }
   }

   private boolean travel(Vehicle vehicle,float stepDistance,float stepHeading,boolean moveIt) {
      return travel(vehicle,stepDistance,stepHeading,moveIt,null);
   }

   private boolean travel(Vehicle vehicle,float stepDistance,float stepHeading,boolean moveIt,
                          WaterSystem wet) { return travel(vehicle,stepDistance,stepHeading,moveIt,wet,false); }

   // Sweeps the vehicle along an arc. Without resolveImpact a blocked sweep fails at once;
   // with it the blocking point is refined and the vehicle advances up to it.
   private boolean travel(Vehicle vehicle,float stepDistance,float stepHeading,boolean moveIt,
                          WaterSystem verifiedWater,boolean resolveImpact) {
      // Cars pivot about the rear axle; other kinds move their centre directly.
      float rearAxleDistance = vehicle.kind == Kind.CAR ? vehicle.model.rearAxle : 0f;
      float centerX = vehicle.x, centerZ = vehicle.z, heading = vehicle.heading;
      float rearX = centerX - (float)Math.sin(heading) * rearAxleDistance;
      float rearZ = centerZ + (float)Math.cos(heading) * rearAxleDistance;
      int samples = Math.max(1,
         (int)Math.ceil((Math.abs(stepDistance) + Math.abs(stepHeading) * vehicle.model.length) /
                        MOTION_SAMPLE));
      float admitted = 0f, upwardTraction = 0f;
      float workingX = centerX, workingZ = centerZ, workingHeading = heading;
      boolean complete = true;
      sweepGround.copyFrom(vehicle.ground);
      for (int sample = 1; sample <= samples; sample++) {
         float amount = sample / (float)samples;
         if (probeTravel(vehicle,stepDistance,stepHeading,rearAxleDistance,rearX,rearZ,amount,
                         verifiedWater)) {
            admitted = amount; workingX = probeX; workingZ = probeZ; workingHeading = probeHeading;
            if (moveIt && vehicle.kind == Kind.CAR)
               upwardTraction = Math.max(upwardTraction,
                                         candidateGround.riseFrom(sweepGround));
            sweepGround.copyFrom(candidateGround);
         } else if (resolveImpact) {
            complete = false;
            float rejected = amount;
            for (int iteration = 0; iteration < 6; iteration++) {
               float middle = 0.5f * (admitted + rejected);
               if (probeTravel(vehicle,stepDistance,stepHeading,rearAxleDistance,rearX,rearZ,
                               middle,verifiedWater)) {
                  admitted = middle; workingX = probeX; workingZ = probeZ;
                  workingHeading = probeHeading;
                  upwardTraction = Math.max(upwardTraction,
                                            candidateGround.riseFrom(sweepGround));
                  sweepGround.copyFrom(candidateGround);
               } else {
                  rejected = middle;
               }
            }
            // Probe the blocked pose once more so the impact fields describe its contact.
            probeTravel(vehicle,stepDistance,stepHeading,rearAxleDistance,rearX,rearZ,rejected,
                        verifiedWater);
            break;
         } else
            return false;
      }
      // When moveIt is false the sweep is only a test and nothing changes.
      if (moveIt) {
         vehicle.x = workingX; vehicle.z = workingZ;
         vehicle.heading = wrap(workingHeading);
         vehicle.setGround(sweepGround);
         // Climbing costs speed; a rise of 0.135 slows the car by min(0.24, 0.1 * 0.62) = 6.2%.
         if (upwardTraction > 0.035f)
            vehicle.speed *= 1f - Math.min(0.24f,(upwardTraction - 0.035f) * 0.62f);
         vehicle.rollWheels(stepDistance * admitted);
      }
      return complete;
   }

   /**
    * Moves the rear axle along the chord at the mid heading plus slip, then places the centre
    * rearAxleDistance ahead along the new heading. The pose is written to the probe fields and
    * tested against sweepGround.
    */
   private boolean probeTravel(Vehicle vehicle,float stepDistance,float stepHeading,float rearAxleDistance,
                               float rearX,float rearZ,float amount,WaterSystem verifiedWater) {
      float candidateHeading = vehicle.heading + stepHeading * amount;
      float centerHeading = vehicle.heading + stepHeading * amount * 0.5f + vehicle.slip;
      probeX = (float)Math.sin(centerHeading) * stepDistance * amount + rearX +
               (float)Math.sin(candidateHeading) * rearAxleDistance;
      probeZ = rearZ - (float)Math.cos(centerHeading) * stepDistance * amount -
               (float)Math.cos(candidateHeading) * rearAxleDistance;
      probeHeading = candidateHeading;
      return fitsAt(vehicle,probeX,probeZ,probeHeading,sweepGround,verifiedWater);
   }

   /**
    * Requires an active vehicle. The driver sits at its centre and a passenger at the seat offset;
    * the walker takes the ride's height, heading and velocity and is kept grounded.
    */
   private void follow(Runner walker) {
      Vehicle vehicle = active;
      float sine = (float)Math.sin(vehicle.heading), cosine = (float)Math.cos(vehicle.heading);
      if (walker == frontPassenger) {
         walker.x = vehicle.x + cosine * FRONT_SEAT_X - sine * FRONT_SEAT_Z;
         walker.z = vehicle.z + sine * FRONT_SEAT_X + cosine * FRONT_SEAT_Z;
      } else {
         walker.x = vehicle.x; walker.z = vehicle.z;
      }
      walker.y = vehicle.y; walker.heading = vehicle.heading;
      walker.vx = vehicle.speed * sine + vehicle.reboundX;
      walker.vz = -vehicle.speed * cosine + vehicle.reboundZ;
      walker.vy = 0f;
      walker.speed = vehicle.groundSpeed();
      walker.runBlend = 0f; walker.stride = 0f; walker.compression = 0f;
      walker.stepOffset = 0f; walker.tip = 0f; walker.grounded = true;
   }

   /**
    * During a water drop the drop's start pose is saved, so loading never places the vehicle
    * mid-fall.
    */
   float[] snapshot() {
      float[] data = new float[SAVE_HEADER + SAVE_FIELDS * vehicles.length];
      data[0] = SAVE_VERSION;
      // A resident passenger is not saved as the active rider.
      data[1] = active != null && !residentPassenger() ? active.id : -1f;
      for (int i = 0; i < vehicles.length; i++) {
         Vehicle vehicle = vehicles[i];
         int offset = SAVE_HEADER + i * SAVE_FIELDS;
         data[offset] = vehicle.id;
         if (vehicle == active && waterDrop != null) {
            data[offset + 1] = waterDrop.x; data[offset + 2] = waterDrop.z;
            data[offset + 3] = waterDrop.heading; data[offset + 4] = waterDrop.y;
         } else {
            data[offset + 1] = vehicle.x; data[offset + 2] = vehicle.z;
            data[offset + 3] = vehicle.heading; data[offset + 4] = vehicle.y;
         }
      }
      return data;
   }

   void restoreParked(float[] data) { restore(data,null); }

   /**
    * Invalid data or duplicate ids leave every vehicle untouched. Otherwise the seated ride goes
    * back first, then every remembered slot with small nudges, then a wider search around current
    * positions for the rest. If any vehicle still fits nowhere, all go back to their current poses
    * and the seat is dropped.
    */
   void restore(float[] data,Runner walker) {
      if (!validSave(data)) {
         if (walker != null && active == null) restoreWalker(walker); return;
      }
      float[] recovery = snapshot();
      Map<Integer,float[]> parkings = new HashMap<>();
      Vehicle carrier;
      int version = (int)data[0];
      if (version == SAVE_VERSION) {
         // byId holds no id -1, so a -1 seat gives no carrier.
         carrier = byId.get((int)data[1]);
         for (int offset = SAVE_HEADER; offset < data.length; offset += SAVE_FIELDS) {
            int id = (int)data[offset];
            // Ids that match no vehicle are ignored; vehicles missing from the save fall through
            // to the search around their current pose.
            if (parkings.put(id,new float[]{data[offset + 1],data[offset + 2],
               data[offset + 3],data[offset + 4]}) != null) {
               if (walker != null && active == null) restoreWalker(walker); return;
            }
         }
      } else {
         // Legacy ten-number saves hold the seat index and the first three vehicles' positions.
         carrier = version < 0 ? null : vehicles[version];
         for (int i = 0; i < LEGACY_VEHICLES; i++) {
            int offset = 1 + i * 3;
            parkings.put(vehicles[i].id,new float[]{data[offset],data[offset + 1],
               data[offset + 2],world.floor(data[offset],data[offset + 1])});
         }
      }
      waterDrop = null; frontPassenger = null;
      // Unplaced vehicles are invisible to collect, so each placement only tests vehicles already
      // placed again.
      for (Vehicle vehicle : vehicles) { vehicle.placed = false; vehicle.residentDriver = false; }

      if (carrier != null && !restoreParking(carrier,parkings.get(carrier.id),RESTORE_NUDGE))
         carrier = null;
      // Try all remembered slots before searching.
      for (Vehicle vehicle : vehicles) if (!vehicle.placed)
         restoreParking(vehicle,parkings.get(vehicle.id),RESTORE_NUDGE);
      for (int i = 0; i < vehicles.length; i++) {
         Vehicle vehicle = vehicles[i];
         if (vehicle.placed) continue;
         int offset = SAVE_HEADER + i * SAVE_FIELDS;
         float[] fallback = new float[]{recovery[offset + 1],recovery[offset + 2],
            recovery[offset + 3],recovery[offset + 4]};
         if (restoreParking(vehicle,fallback,RESTORE_SEARCH)) continue;

         // If a vehicle fits nowhere, keep every current position and drop the seat.
         for (int j = 0; j < vehicles.length; j++) {
            int recordOffset = SAVE_HEADER + j * SAVE_FIELDS;
            setParking(vehicles[j],recovery[recordOffset + 1],recovery[recordOffset + 2],
               recovery[recordOffset + 3],recovery[recordOffset + 4]);
            vehicles[j].placed = true;
         }
         carrier = null; break;
      }

      // restoreParked passes no walker and so never seats anyone.
      active = walker == null ? null : carrier;
      for (int i = 0; i < driftingCount; i++) {
         // Traffic motorcycles are not in vehicles, so queued ones are stopped here.
         if (drifting[i].traffic) { drifting[i].stop(); drifting[i].queued = false; }
      }
      Arrays.fill(drifting,0,driftingCount,null); driftingCount = 0;
      for (Vehicle vehicle : vehicles) { vehicle.stop(); vehicle.courier = false;
                                         vehicle.queued = false;
                                         vehicle.motorcycleRider = null; }
      if (walker != null) {
         if (active != null) follow(walker); else restoreWalker(walker);
      }
   }

   /**
    * Every value must be finite. The new format needs 2 + 5n floats, a seat of -1 or a valid id,
    * and valid record ids; the ten-number format needs an integer seat from -1 to 2.
    */
   private static boolean validSave(float[] data) {
      if (data == null || data.length < 2) return false;
      for (float value : data) if (!finite(value)) return false;
      if (data[0] == SAVE_VERSION) {
         if ((data.length - SAVE_HEADER) % SAVE_FIELDS != 0 ||
             data[1] != -1f && !validId(data[1])) return false;
         for (int offset = SAVE_HEADER; offset < data.length; offset += SAVE_FIELDS)
            if (!validId(data[offset])) return false;
         return true;
      }
      // The legacy format holds ten numbers and a seat index of -1 to 2.
      return data.length == 10 && Math.floor(data[0]) == data[0] && data[0] >= -1f && data[0] < 3f;
   }

   /**
    * 16,777,215 is 2^24 - 1, up to which a float holds every integer exactly.
    */
   private static boolean validId(float value) {
      return value >= 1f && value <= 16_777_215f && (int)value == value;
   }

   private static boolean finite(float value) {
      return !Float.isNaN(value) && !Float.isInfinite(value);
   }

   /**
    * Wraps into -PI..PI; 4 rad becomes 4 - 2*PI, about -2.283.
    */
   private static float wrap(float angle) { return (float)Math.IEEEremainder(angle,Math.PI * 2.0); }

   /**
    * Tries the slot itself, then each radius in eight directions measured from the saved heading,
    * always keeping the saved heading and floor.
    */
   private boolean restoreParking(Vehicle vehicle,float[] parking,float[] radii) {
      if (parking == null) return false;
      float x = parking[0], z = parking[1], heading = parking[2], floor = parking[3];
      if (placeIfClear(vehicle,x,z,heading,floor)) return true;
      for (float radius : radii) for (int slot = 0; slot < RESTORE_DIRECTIONS; slot++) {
         double angle = heading + slot * Math.PI * 0.25;
         float dx = radius * (float)Math.cos(angle), dz = radius * (float)Math.sin(angle);
         if (placeIfClear(vehicle,x + dx,z + dz,heading,floor)) return true;
      }
      return false;
   }

   /**
    * A failed attempt leaves the vehicle at the tried pose but unplaced. Indoors, settling more
    * than 0.24 away from the saved floor counts as a failure, and cars take the support with body
    * lift found by fits.
    */
   private boolean placeIfClear(Vehicle vehicle,float x,float z,float heading,float floor) {
      setParking(vehicle,x,z,heading,floor);
      if (world.interiorAt(x,z) && Math.abs(vehicle.y - floor) > 0.24f || !fits(vehicle,x,z,heading))
         return false;
      if (vehicle.kind == Kind.CAR) vehicle.setGround(candidateGround);
      vehicle.placed = true; return true;
   }

   private void setParking(Vehicle vehicle,float x,float z,float heading,float floor) {
      vehicle.x = x; vehicle.z = z; vehicle.heading = wrap(heading); vehicle.y = floor;
      vehicle.settle(world);
   }

   /**
    * Keeps the walker in place if clear, else searches nearby, then the spawn, then around the
    * spawn; if everything fails the walker stays put.
    */
   private void restoreWalker(Runner walker) {
      if (walkerClear(walker.x,walker.z,walker.y)) return;
      if (placeWalkerNear(walker,walker.x,walker.z,walker.y)) return;
      float spawnFloor = world.floor(world.spawnX,world.spawnZ);
      if (!placeWalker(walker,world.spawnX,world.spawnZ,spawnFloor))
         placeWalkerNear(walker,world.spawnX,world.spawnZ,spawnFloor);
   }

   /**
    * Directions here are absolute, starting along +X.
    */
   private boolean placeWalkerNear(Runner walker,float x,float z,float preferredFloor) {
      for (float radius : RESTORE_SEARCH) for (int slot = 0; slot < RESTORE_DIRECTIONS; slot++) {
         double angle = slot * Math.PI * 0.25;
         float candidateX = x + radius * (float)Math.cos(angle);
         float candidateZ = z + radius * (float)Math.sin(angle);
         if (placeWalker(walker,candidateX,candidateZ,preferredFloor)) return true;
      }
      return false;
   }

   private boolean placeWalker(Runner walker,float x,float z,float preferredFloor) {
      float floor = world.floorNear(x,z,preferredFloor);
      if (!walkerClear(x,z,floor)) return false;
      walker.x = x; walker.z = z; walker.y = floor;
      walker.grounded = true; walker.speed = 0f; walker.vz = 0f; walker.vy = 0f; walker.vx = 0f;
      return true;
   }

   private boolean walkerClear(float x,float z,float floor) {
      return !Float.isNaN(floor) && !Float.isInfinite(floor) && world.walkable(x,z,floor) &&
             !world.contactHeight(x,z,WALKER_RADIUS,floor + 0.17f,floor,floor + 1.85f,contact) &&
             !overlapsParked(x,z,WALKER_RADIUS,floor);
   }

   /**
    * Writes into the shared pose buffer; the player seated beside a resident gets the passenger
    * variant.
    */
   float[] riderPose() {
      writeRiderPose(active,pose,residentPassenger());
      return pose;
   }

   // The caller owns the buffer, so several resident drivers can be posed independently.
   void residentRiderPose(Vehicle vehicle,float[] out) {
      writeRiderPose(vehicle,out,false);
   }

   /**
    * Clears the buffer, then lets the bicycle, scooter and motorcycle rigs fill it; cars are posed
    * here. In the car branch indices 0..2 and 4..6 hold the legs, 8..10 the body offset and 16..18
    * and 20..22 the arms, and unset entries stay zero.
    */
   private void writeRiderPose(Vehicle vehicle,float[] out,boolean passenger) {
      Arrays.fill(out,0f);
      if (vehicle == null) return;
      if (vehicle.kind == Kind.BICYCLE) {
         BikeRig.pose(vehicle,world,out);
         return;
      }
      if (vehicle.kind == Kind.SCOOTER) {
         scooterPose(vehicle,world,out);
         return;
      }
      if (vehicle.kind == Kind.MOTORCYCLE) {
         MotorcycleRig.pose(vehicle,world,out);
         return;
      }
      // A seated car occupant follows the body's grade, pitch and roll.
      float roll = vehicle.lean + vehicle.crossfall;
      // The driver sits at the mirrored seat offset; the passenger stays at the body origin.
      out[8] = passenger ? 0f : -FRONT_SEAT_X;
      out[9] = vehicle.model.seatHeight - 0.32f;
      out[10] = passenger ? 0f : FRONT_SEAT_Z;
      out[12] = vehicle.grade + 0.020f + vehicle.pitch; out[14] = roll; out[28] = roll * 0.48f;
      for (int side = 0; side < 2; side++) {
         float sign = side == 0 ? 1f : -1f;
         int leg = side * 4, arm = 16 + side * 4;
         out[leg] = out[8] + 0.115f * sign; out[leg + 1] = vehicle.model.seatHeight * 0.33f + 0.34f;
         // A passenger's feet shift by the seat offset.
         out[leg + 2] = -0.58f - (passenger ? FRONT_SEAT_Z : 0f);
         // Steering moves the driver's two hands opposite ways.
         float steerLoad = (float)Math.sin(vehicle.steer) * sign;
         out[arm] = passenger ? 0.16f : 0.65f - 0.22f * steerLoad;
         out[arm + 1] = passenger ? 0.96f : vehicle.model.seatHeight + 1.48f + 0.18f * steerLoad;
         out[arm + 2] = (passenger ? -0.07f : -0.14f) * sign;
      }
   }

   // Rider pose on the scooter: body on the deck, hands on the steered grips, and the
   // rear foot blended towards the ground while standing, kicking or pushing back.
   static void scooterPose(Vehicle scooter,World world,float[] out) {
      // 1 at rest, 0 from 1.1 m/s up; e.g. 0.55 m/s gives 0.5.
      float stationary = Math.max(0f,1f - Math.abs(scooter.speed) / 1.1f);
      float crouch = Math.max(stationary,Math.max(scooter.kickBlend,scooter.backBlend));
      float roll = scooter.lean, pitch = scooter.grade;
      float rearContact = FootPlacement.sole(0f);
      BikeRig.bodyPoint(out,8,0f,0.97f - 0.14f * crouch,0.045f,roll,pitch); out[9] -= 0.90f;
      out[12] = -0.065f - scooter.kickBlend * 0.11f + pitch;
      out[14] = roll; out[28] = 0.52f * roll;
      out[26] = (1f - crouch) * roll; out[27] = (1f - crouch) * pitch;
      float yaw = scooter.steer, yawCos = (float)Math.cos(yaw), yawSin = (float)Math.sin(yaw);
      for (int side = 0; side < 2; side++) {
         float sign = side == 0 ? 1f : -1f;
         float wheelX = 0.210f * sign;
         // The grips turn with the handlebar.
         BikeRig.bodyPoint(out,16 + side * 4,
            wheelX * yawCos - yawSin * 0.035f,1.16f,
            wheelX * yawSin + -0.425f + 0.035f * yawCos,roll,pitch);
         BikeRig.bodyPoint(out,side * 4,0.030f * sign,rearContact + SCOOTER_DECK,
                           side == 0 ? 0.190f : -0.115f,roll,pitch);
      }
      if (stationary > 0f || scooter.kickBlend > 0f) {
         // 0 during the push stroke, rising to 1 at the end of the cycle. At kickTravel 0.59,
         // swing 0.5 eases to 0.5, so kickZ = 0.40 - 0.22 - 0.2 = -0.02.
         float swing = Math.max(0f,(scooter.kickTravel - KICK_STROKE) / (MIN_KICK_CYCLE - KICK_STROKE));
         float kickZ = Math.min(scooter.kickTravel,KICK_STROKE) + -0.22f -
                       0.4f * swing * swing * (3f - 2f * swing);
         float wx = 0.207f;
         float wz = (kickZ - 0.12f) * scooter.kickBlend + 0.12f;
         float cos = (float)Math.cos(scooter.heading), sin = (float)Math.sin(scooter.heading);
         // The foot's body point is turned into world coordinates to find the ground under it.
         float worldX = scooter.x + cos * wx - sin * wz, worldZ = scooter.z + sin * wx + cos * wz;
         float floor = FootPlacement.groundWorld(world,worldX,worldZ,scooter.heading,scooter.y);
         // The foot lifts highest, 0.15 times kickBlend, in the middle of the swing.
         float lift = (float)Math.sin(swing * Math.PI) * 0.15f * scooter.kickBlend;
         float mix = Math.max(stationary,scooter.kickBlend);
         out[0] += (wx - out[0]) * mix;
         out[1] += (floor - scooter.y + rearContact + lift - out[1]) * mix;
         out[2] += (wz - out[2]) * mix;
      }
      // Both feet blend toward push positions while rolling backwards.
      if (scooter.backBlend > 0f) { BikeRig.pushFoot(scooter,world,out,0,0,1f,scooter.backBlend,0.207f); BikeRig.pushFoot(scooter,world,out,4,1,-1f,scooter.backBlend,0.207f); }
   }

   /**
    * Per-kind parameters in the order label, length, width, wheelbase, wheel radius, top speed,
    * acceleration, brakes, maximum steer, reverse speed and reverse acceleration; drive uses
    * speeds in m/s and rates per second.
    */
   enum Kind {
      BICYCLE("Велосипед",1.82f,0.60f,1.10f,0.34f,9.5f,2.0f,5.3f,0.64f,0.85f,1.45f),
      SCOOTER("Электросамокат",1.14f,0.51f,0.85f,0.12f,9.722222f,2.65f,5.8f,0.56f,0.95f,1.60f),
      CAR("Машина",4.24f,1.76f,2.55f,0.32f,22f,4.5f,8.6f,0.54f,2.75f,2.45f),
      MOTORCYCLE("Мотоцикл",2.17f,0.86f,1.44f,0.34f,30.555557f,9.6f,9.2f,0.56f,0.95f,1.45f);

      final String label;
      final float length,width,wheelbase,wheelRadius,topSpeed,acceleration,brakes,maxSteer;
      final float reverseSpeed,reverseAcceleration;

      Kind(String label,float length,float width,float wheelbase,float wheelRadius,
           float topSpeed,float acceleration,float brakes,float maxSteer,
           float reverseSpeed,float reverseAcceleration) {
         this.label=label; this.length=length; this.width=width; this.wheelbase=wheelbase;
         this.wheelRadius=wheelRadius; this.topSpeed=topSpeed; this.acceleration=acceleration;
         this.brakes=brakes; this.maxSteer=maxSteer;
         this.reverseSpeed=reverseSpeed; this.reverseAcceleration=reverseAcceleration;
      }

      /**
       * Cars get a 0.055 margin per side; a car becomes 0.935 wide per side, 1.87 in all.
       */
      float parkedHalfWidth() { return width*0.5f + (this==CAR?0.055f:0f); }
   }

   /**
    * One ride and its motion state. reboundX/Z is a world-space drift velocity and reboundYaw its
    * spin rate; any nonzero makes it drifting. previous, next and cell link it into the grid, and
    * queued marks it in the drift queue.
    */
   static final class Vehicle {
      final int id;
      final Kind kind;
      final Model model;
      final int paint;
      final GroundSample ground = new GroundSample();
      private final RideSystem fleet;
      float x,z,heading,y,speed;
      float slip,spin,rearSpin,steer,lean,pedal,pitch,grade,crossfall;
      final float homeX,homeZ,homeHeading,homeY;
      float kickBlend,kickTravel,backBlend,backPhase,brakeLight;
      boolean courier,placed=true,straightAssist,traffic;
      private boolean queued;
      MotorcycleRider motorcycleRider;
      private float reboundX,reboundZ,reboundYaw;
      private Vehicle previous,next;
      private int cell=-1;
      private boolean residentDriver;

      /**
       * Settles on the floor at the spawn; the home pose is recorded after settling, so homeY is
       * the settled height.
       */
      Vehicle(RideSystem fleet,int id,Model model,int paint,float x,float z,float heading) {
         this.fleet = fleet;
         this.id = id; this.model = model; kind = model.kind; this.paint = paint;
         World world = fleet.world;
         this.x = x; this.z = z; this.heading = heading;
         y = world.floor(x,z); settle(world);
         homeX = x; homeZ = z; homeY = y; homeHeading = heading;
      }

      /**
       * Samples wheel floors up to one step above the current height, with 0.035 more for
       * bicycles.
       */
      void settle(World world) {
         float sine = (float)Math.sin(heading), cosine = (float)Math.cos(heading);
         float maximumRise = model.step + (kind == Kind.BICYCLE ? 0.035f : 0f);
         ground.sample(world,model,x,z,sine,cosine,y + maximumRise,y + maximumRise);
         setGround(ground);
      }

      /**
       * y is the mean wheel height plus body lift; a front 0.1 higher than the rear over 2.55 m
       * gives a grade of about 0.039 rad. Only cars get a crossfall, and each call reindexes the
       * vehicle.
       */
      private void setGround(GroundSample sample) {
         ground.copyFrom(sample);
         float front = ground.front(), rear = ground.rear();
         y = ground.level();
         grade = (float)Math.atan2(front - rear,model.rearAxle - model.frontAxle);
         if (kind == Kind.CAR) {
            float difference = (ground.frontRight + ground.rearRight - ground.frontLeft -
                                ground.rearLeft) * 0.5f;
            crossfall = (float)Math.atan2(difference,model.track * 2f);
         }
         fleet.index(this);
      }

      /**
       * Clears motion and animation blends but keeps pose, flags, pedal and wheel spin.
       */
      void stop() {
         kickBlend=0f; kickTravel=0f; backBlend=0f; backPhase=0f;
         pitch=0f; slip=0f; lean=0f; steer=0f; speed=0f; brakeLight=0f;
         reboundYaw=0f; reboundZ=0f; reboundX=0f;
         straightAssist=false;
      }

      /**
       * While drifting, drift speed replaces the driven speed.
       */
      float groundSpeed() { return reboundX == 0f && reboundZ == 0f ? Math.abs(speed) :
         (float)Math.hypot(reboundX,reboundZ); }
      boolean drifting() { return reboundX != 0f || reboundZ != 0f || reboundYaw != 0f; }

      // Knocks the rider off, pushed away from the source point; returns whether that happened.
      boolean strikeMotorcycleRider(float sourceX,float sourceZ,float strength) {
         float separationX = x - sourceX, separationZ = z - sourceZ;
         float length = (float)Math.hypot(separationX,separationZ);
         if (length < 0.001f) return false;
         return fleet.dislodgeRider(this,separationX / length,separationZ / length,strength);
      }

      /**
       * Motorcycles share one outline; cars index CAR_OUTLINES by their model's offset from CAR.
       * Half the body diagonal is passed as a bounding radius.
       */
      void placeChassis(World.Footprint out,float hullX,float hullZ,float heading) {
         float[] outline = kind == Kind.MOTORCYCLE ? MOTORCYCLE_OUTLINE :
            CAR_OUTLINES[model.ordinal() - Model.CAR.ordinal()];
         out.place(outline,hullX,hullZ,(float)Math.cos(heading),(float)Math.sin(heading),
                   (float)Math.hypot(model.length,model.width) * 0.5f);
      }

      /**
       * Spin decreases by distance over radius; the motorcycle rear wheel uses its own radius.
       */
      private void rollWheels(float distance) {
         spin = wrap(spin - distance / model.radius);
         if (kind == Kind.MOTORCYCLE)
            rearSpin = wrap(rearSpin - distance / GrishaMotorcycles.REAR_RADIUS);
      }

      /**
       * Vertical span from 0.04 below the base to the model height above it; zero-height models
       * cover only a thin band.
       */
      boolean coversHeight(float y,float margin) {
         return y + margin >= this.y - 0.04f && y - margin <= this.y + model.height;
      }

      float gap2(float pointX,float pointZ) { return gap2(pointX,pointZ,x,z,heading); }

      /**
       * Squared distance from a point to the rectangle at the given pose, zero inside; a point
       * 1.235 m to the right of a 1.87 m wide car gives 0.3 squared, 0.09.
       */
      private float gap2(float pointX,float pointZ,float hullX,float hullZ,float hullHeading) {
         float dx = pointX - hullX, dz = pointZ - hullZ;
         float cosine = (float)Math.cos(hullHeading), sine = (float)Math.sin(hullHeading);
         float side = Math.max(0f,Math.abs(cosine*dx + sine*dz) - model.width * 0.5f);
         float longitudinal = Math.max(0f,Math.abs(-sine*dx + cosine*dz) -
                                           model.length * 0.5f);
         return side*side + longitudinal*longitudinal;
      }
   }

   /**
    * Base models take dimensions from their kind, named car models list them in full, and both
    * motorcycle models share the motorcycle kind's size and the shared axle and wheel constants.
    */
   enum Model {
      BICYCLE(Kind.BICYCLE,15f),SCOOTER(Kind.SCOOTER,23f),
      CAR(Kind.CAR,1250f),
      SEDAN("sedan",4.797f,2.127f,-1.40f,1.35f,0.33f,0.810f,-0.080f,1.465f,0.360f,0.190f,1450f),
      HATCHBACK("hatchback",4.097f,2.084f,-1.25f,1.20f,0.32f,0.785f,-0.070f,1.505f,0.350f,0.200f,1150f),
      SUV("suv",4.947f,2.288f,-1.45f,1.45f,0.38f,0.885f,0.160f,1.890f,0.460f,0.270f,1900f),
      SPORTS_CAR("sports_car",4.697f,2.231f,-1.40f,1.35f,0.33f,0.870f,-0.310f,1.215f,0.270f,0.150f,1380f),
      MOTORCYCLE("motorcycle",208f),
      SPORT_MOTORCYCLE("sport_motorcycle",185f);

      final String key;
      final Kind kind;
      final float length,width,frontAxle,rearAxle,radius,track,seatHeight,height,step,clearance,mass,yawFactor;

      /**
       * Key is the lowercase kind name. Cars get track 0.79, height 1.58, step 0.35 and clearance
       * 0.20; bicycles step 0.17 and scooters 0.095. Non-car base models have zero height and
       * track.
       */
      Model(Kind kind,float mass) {
         this(kind.name().toLowerCase(Locale.ROOT),kind,kind.length,kind.parkedHalfWidth()*2f,
              -kind.wheelbase*0.5f,kind.wheelbase*0.5f,kind.wheelRadius,kind==Kind.CAR?0.79f:0f,0f,
              kind==Kind.CAR?1.58f:0f,kind==Kind.CAR?0.35f:kind==Kind.BICYCLE?0.17f:0.095f,
              kind==Kind.CAR?0.20f:0f,mass);
      }
      Model(String key,float length,float width,float frontAxle,float rearAxle,float radius,
            float track,float seatHeight,float height,float step,float clearance,float mass) {
         this(key,Kind.CAR,length,width,frontAxle,rearAxle,radius,track,seatHeight,height,step,clearance,mass);
      }
      Model(String key,float mass) {
         this(key,Kind.MOTORCYCLE,Kind.MOTORCYCLE.length,Kind.MOTORCYCLE.width,GrishaMotorcycles.FRONT_AXLE,GrishaMotorcycles.REAR_AXLE,GrishaMotorcycles.FRONT_RADIUS,0f,0.84f,1.18f,0.16f,0f,mass);
      }
      Model(String key,Kind kind,float length,float width,float frontAxle,float rearAxle,float radius,
            float track,float seatHeight,float height,float step,float clearance,float mass) {
         this.key=key; this.kind=kind; this.length=length; this.width=width;
         this.frontAxle=frontAxle; this.rearAxle=rearAxle; this.radius=radius;
         this.track=track;
         this.seatHeight=seatHeight; this.height=height; this.step=step;
         this.clearance=clearance; this.mass=mass;
         // 12 / (L*L + W*W) is inverse moment of inertia per unit inverse mass of a uniform
         // rectangle; the base car (4.24 x 1.87) gives about 0.559.
         yawFactor = 12f / (length * length + width * width);
      }
   }

   // Floor heights under the four wheel contacts plus any body lift over obstacles.
   static final class GroundSample {
      float frontLeft,frontRight,rearLeft,rearRight,bodyLift;

      void copyFrom(GroundSample other) {
         frontLeft = other.frontLeft; frontRight = other.frontRight;
         rearLeft = other.rearLeft; rearRight = other.rearRight; bodyLift = other.bodyLift;
      }

      /**
       * Probes at front and rear axle, each at +/- track; a zero track uses one centreline probe
       * per axle. The allowed heights cap how high floorBelow may look.
       */
      void sample(World world,Model model,float x,float z,float sine,float cosine,
                  float frontAllowed,float rearAllowed) {
         float frontCenterX = x - model.frontAxle * sine;
         float frontCenterZ = z + model.frontAxle * cosine;
         float rearCenterX = x - model.rearAxle * sine;
         float rearCenterZ = z + model.rearAxle * cosine;
         float sideX = model.track * cosine, sideZ = model.track * sine;
         frontLeft = world.floorBelow(frontCenterX - sideX,frontCenterZ - sideZ,frontAllowed);
         rearLeft = world.floorBelow(rearCenterX - sideX,rearCenterZ - sideZ,rearAllowed);
         frontRight = model.track > 0f ?
            world.floorBelow(frontCenterX + sideX,frontCenterZ + sideZ,frontAllowed) :
            frontLeft;
         rearRight = model.track > 0f ?
            world.floorBelow(rearCenterX + sideX,rearCenterZ + sideZ,rearAllowed) :
            rearLeft;
         bodyLift = 0f;
      }

      float front() { return 0.5f * (frontLeft + frontRight); }
      float rear() { return 0.5f * (rearLeft + rearRight); }
      float level() { return 0.5f * (front() + rear()) + bodyLift; }

      /**
       * Bilinear blend of the four wheel floors; 0.5 and 0.5 gives their mean.
       */
      float floorAt(float rearBlend,float rightBlend) {
         float left = frontLeft + (rearLeft - frontLeft) * rearBlend;
         float right = frontRight + (rearRight - frontRight) * rearBlend;
         return left + (right - left) * rightBlend;
      }

      private static boolean withinStep(float candidate,float previous,
                                        float maximumRise,float maximumDrop) {
         float delta = candidate - previous;
         return delta <= maximumRise && delta >= -maximumDrop;
      }

      /**
       * fitsAt passes its rise limit as maximumRise and the larger car limit as maximumDrop, so
       * all four wheels must pass.
       */
      boolean reachable(GroundSample previous,float maximumRise,float maximumDrop) {
         return withinStep(frontLeft,previous.frontLeft,maximumRise,maximumDrop) &&
                withinStep(frontRight,previous.frontRight,maximumRise,maximumDrop) &&
                withinStep(rearLeft,previous.rearLeft,maximumRise,maximumDrop) &&
                withinStep(rearRight,previous.rearRight,maximumRise,maximumDrop);
      }

      /**
       * Largest rise of any wheel or of the body lift since the previous sample.
       */
      float riseFrom(GroundSample previous) {
         return Math.max(Math.max(frontLeft - previous.frontLeft,frontRight - previous.frontRight),
                         Math.max(Math.max(rearLeft - previous.rearLeft,rearRight - previous.rearRight),
                                  bodyLift - previous.bodyLift));
      }
   }

   /**
    * Outcome of resolveStaticImpact; drive keeps the car's speed only for BROKE.
    */
   private enum StaticImpact { NONE,BLOCKED,BROKE; }

   /**
    * Start pose, unit direction, distance to water and last dry point of a drop; speed is at least
    * 0.85, so even a slow ride reaches the water.
    */
   private static final class WaterDrop {
      final float x,z,y,heading,ux,uz,rollout,shoreX,shoreZ,radius;
      float traveled,speed,vy;

      WaterDrop(Vehicle v,float ux,float uz,float rollout,float shoreX,float shoreZ,float radius) {
         x = v.x; z = v.z; y = v.y; heading = v.heading; this.ux = ux; this.uz = uz;
         this.rollout = rollout; this.shoreX = shoreX; this.shoreZ = shoreZ; this.radius = radius;
         speed = Math.max(0.85f,Math.abs(v.speed));
      }
   }

   /**
    * Count of the fixed rides at indices 0..2 and of the vehicle records in the ten-number save
    * format.
    */
   private static final int LEGACY_VEHICLES = 3;
}
