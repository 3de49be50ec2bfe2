/*
 * Loads a JSON scene asset into static collision data and answers movement queries against it. The
 * constructor reads the play boundary, support boxes, obstacle and raised polygons, breakable
 * props, climb rails and parked vehicles. It files every polygon collider into a uniform grid of
 * CELL-sized buckets that covers the boundary plus ten units of padding. The contact, solid, floor
 * and walkable queries scan only the bucket under the query point. They combine the boundary, grid
 * solids, support boxes and the optional indoor model into one shared Contact that keeps the
 * deepest penetration. Breaking a prop removes its colliders from the grid, and Footprint adds
 * oriented convex-hull tests for vehicles.
 */
package ru.daltezo.walk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.lang.Math.ceil;
import static java.lang.Math.hypot;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

final class World {
    /**
     * Side length of one square grid cell in world units. Bucket index is cellZ*columns+cellX.
     */
    static final int CELL = 16;
    /**
     * Offset used to probe which side of an edge is inside (doubled there) and to trim the
     * vertical slice handed to the indoor model.
     */
    private static final float CONTACT_SKIN = 0.001f;
    /**
     * Accumulates the single deepest penetration of a query. offer only replaces a result that is
     * shallower, so callers must zero depth before each query. The near, edge and nearestSquared
     * fields are scratch state shared between nearest and offer.
     */
    static final class Contact {
        float depth, nx, nz, edgeX, edgeZ, nearX, nearZ, nearestSquared; boolean obstacle; Solid solid;
        void nearestReset(){nearestSquared=Float.MAX_VALUE;}
        /**
         * Projects the point onto each segment between consecutive points, clamping the parameter
         * to 0..1, and keeps the closest point plus that segment's unit direction. Example: point
         * (1,1) against segment (0,0)-(2,0) gives amount 2/4=.5, point (1,0) and distanceSquared
         * 1. A closing segment counts only if the ring repeats its first point.
         */
        void nearest(float[] poly,float x,float z){
            for(int index=2;index<poly.length;index+=2){final float ax=poly[index-2],az=poly[index-1],bx=poly[index]-ax,bz=poly[index+1]-az,lengthSquared=bx*bx+bz*bz;
                // A zero-length segment would divide by zero, so it is skipped.
                if(lengthSquared<1e-12f)continue;
                final float amount=max(0f,min(1f,((x-ax)*bx+(z-az)*bz)/lengthSquared)),pointX=ax+amount*bx,pointZ=az+amount*bz,ex=x-pointX,ez=z-pointZ,distanceSquared=ex*ex+ez*ez;
                if(distanceSquared<nearestSquared){nearestSquared=distanceSquared;nearX=pointX;nearZ=pointZ;final float invertedLength=1f/(float)sqrt(lengthSquared);edgeX=bx*invertedLength;edgeZ=bz*invertedLength;}
            }
        }
        /**
         * Penetration is margin minus distance for a point outside, and margin plus distance for a
         * point inside. Example: with margin .28 and distance .1, outside gives .18 and inside
         * gives .38. The normal runs from the nearest point toward the query when outside and is
         * reversed when inside, so pushing along it always moves the point out.
         */
        void offer(float x,float z,float margin,boolean intruding,float outwardX,float outwardZ,boolean obstacle){
            // An outside point farther than margin from the outline cannot touch.
            if(!intruding&&nearestSquared>=margin*margin)return;
            final float distance=(float)sqrt(nearestSquared),penetration=(intruding?distance:-distance)+margin;
            if(penetration<=depth)return;
            float normalX,normalZ;
            // When the point lies on the outline, the direction is undefined, so the caller's
            // outward vector is used instead.
            if(distance>1e-6f){final float sign=intruding?-1f:1f;normalX=sign*(x-nearX)/distance;normalZ=sign*(z-nearZ)/distance;}
            else{normalX=outwardX;normalZ=outwardZ;}
            // solid is cleared here. Solid.contact sets it afterwards if its own call deepened the
            // result.
            depth=penetration;this.obstacle=obstacle;solid=null;nx=normalX;nz=normalZ;
        }
        /**
         * Tests an axis-aligned box laid out as minX,minZ,maxX,maxZ. For an inside point, the
         * nearest face wins, with ties going to left, then right, then top, then bottom. Example:
         * box 0..4 by 0..2 and point (1,.5) give toTop .5 as the smallest, so pointZ becomes 0
         * with outwardZ -1. For an outside point, the point is clamped onto the box.
         */
        void box(float[]box,float x,float z,float margin){
            if(x<box[0]-margin||x>box[2]+margin||z<box[1]-margin||z>box[3]+margin)return;
            final boolean insideX=x>box[0]&&x<box[2],insideZ=z>box[1]&&z<box[3],intruding=insideX&&insideZ;
            float outwardX=0f,outwardZ=0f,pointX=max(box[0],min(box[2],x)),pointZ=max(box[1],min(box[3],z));
            if(intruding){final float toLeft=x-box[0],toRight=box[2]-x,toTop=z-box[1],toBottom=box[3]-z,nearest=min(min(toLeft,toRight),min(toTop,toBottom));
                if(nearest==toLeft){pointX=box[0];outwardX=-1f;}else if(nearest==toRight){pointX=box[2];outwardX=1f;}else if(nearest==toTop){pointZ=box[1];outwardZ=-1f;}else{pointZ=box[3];outwardZ=1f;}
            }else{
                // The outside fallback normal matters only when the point sits exactly on the box
                // outline.
                if(x<=box[0])outwardX=-1f;else if(x>=box[2])outwardX=1f;else if(z<=box[1])outwardZ=-1f;else outwardZ=1f;
            }
            final float dx=x-pointX,dz=z-pointZ;nearX=pointX;nearZ=pointZ;nearestSquared=dx*dx+dz*dz;offer(x,z,margin,intruding,outwardX,outwardZ,true);
        }
    }
    /** Oriented convex outline tested against static colliders. */
    static final class Footprint {
        /**
         * Padding added to every plane offset and to the bounding radius, so near-touching shapes
         * count as overlapping.
         */
        private static final float SKIN=0.0015f;
        /**
         * Each vertex becomes five floats: unit normal (-dz,dx)/length of the edge to the next
         * vertex (wrapping at the end), offset SKIN-n·p, and the vertex itself. A plane value is
         * then signed distance plus SKIN. The other methods treat non-negative values as inside,
         * so the ring must be wound to make these normals face inward. Consecutive vertices must
         * differ because the length is divided.
         */
        static float[] planes(float[]ring){float[]planes=new float[ring.length/2*5];for(int index=0,plane=0;index<ring.length;index+=2,plane+=5){int next=(index+2)%ring.length;float x=ring[index],z=ring[index+1],dx=ring[next]-x,dz=ring[next+1]-z,inverseLength=1f/(float)hypot(dx,dz),normalX=-dz*inverseLength,normalZ=dx*inverseLength;planes[plane]=normalX;planes[plane+1]=normalZ;planes[plane+2]=SKIN-normalX*x-normalZ*z;planes[plane+3]=x;planes[plane+4]=z;}return planes;}

        /**
         * Plane table from planes(), in footprint-local coordinates and held by reference.
         */
        private float[] edges;
        /**
         * c and s map world offsets to local ones and back, and should form a cosine/sine pair.
         * radius is the broad-phase bound including SKIN.
         */
        private float x,z,c,s,radius;
        /**
         * Best alignment found so far by the current impact call.
         */
        private float strikeScore;
        /**
         * Averaged strike point and the normal of the first strike kept in the best band.
         */
        float strikeX,strikeZ,strikeNX,strikeNZ;
        /**
         * Number of points summed into strikeX and strikeZ, used to average them.
         */
        private int strikeCount;
        /**
         * Scratch Contact reused for every hull-vertex probe in impact.
         */
        private final Contact vertexContact=new Contact();
        /**
         * Must be called before any test, because every other method reads these fields.
         */
        void place(float[]edges,float x,float z,float c,float s,float radius){this.edges=edges;this.x=x;this.z=z;this.c=c;this.s=s;this.radius=SKIN+radius;}
        /**
         * Rejects by bounding circles, then moves the circle centre into local space. It tracks
         * the smallest plane value and the nearest edge point there. Outside the hull, depth is
         * circle radius minus edge distance: radius .5 at distance .2 gives .3. Inside, depth is
         * radius plus the smallest plane value, and the normal is that plane's inward normal
         * negated. The normal is rotated back to world space before returning.
         */
        boolean circleContact(float px,float pz,float radius,Contact out){
            out.depth=0f;float dx=px-x,dz=pz-z,reach=this.radius+radius;if(dx*dx+dz*dz>=reach*reach)return false;
            float localX=c*dx+s*dz,localZ=c*dz-s*dx,maxPlane=Float.POSITIVE_INFINITY,nearestSquared=Float.POSITIVE_INFINITY,normalX=0f,normalZ=0f;int maxPlaneIndex=0;
            for(int index=0;index<edges.length;index+=5){int next=(index+5)%edges.length;float ax=edges[index+3],az=edges[index+4],bx=edges[next+3]-ax,bz=edges[next+4]-az;float planeValue=edges[index]*localX+edges[index+1]*localZ+edges[index+2]-SKIN;if(planeValue<maxPlane){maxPlane=planeValue;maxPlaneIndex=index;}
                float amount=max(0f,min(1f,((localX-ax)*bx+(localZ-az)*bz)/(bx*bx+bz*bz))),qx=ax+amount*bx,qz=az+amount*bz,ex=localX-qx,ez=localZ-qz,distance=ex*ex+ez*ez;
                if(distance<nearestSquared){nearestSquared=distance;normalX=ex;normalZ=ez;}
            }
            // The negated comparison sends NaN plane values down the inside branch.
            if(!(maxPlane>=0f)&&!(nearestSquared<1e-12f)){if(nearestSquared>=radius*radius)return false;float distance=(float)sqrt(nearestSquared);out.depth=radius-distance;normalX/=distance;normalZ/=distance;}else{out.depth=radius+maxPlane;normalX=-edges[maxPlaneIndex];normalZ=-edges[maxPlaneIndex+1];}
            out.nx=c*normalX-s*normalZ;out.nz=s*normalX+c*normalZ;return out.depth>0f;
        }
        /**
         * Overlap holds when the hull centre is in the solid or when any solid edge clips into the
         * hull. Clipping also catches a solid lying wholly inside the hull.
         */
        boolean overlaps(Solid solid){
            if(x<solid.minX-radius||x>solid.maxX+radius||z<solid.minZ-radius||z>solid.maxZ+radius)return false;
            if(solid.contains(x,z))return true;
            for(float[]ring:solid.rings)for(int index=2;index<ring.length;index+=2)if(segment(ring[index-2],ring[index-1],ring[index],ring[index+1]))return true;
            return false;
        }
        boolean overlapsBox(float[]box){
            float left=box[0],top=box[1],right=box[2],bottom=box[3];
            if(x<left-radius||x>right+radius||z<top-radius||z>bottom+radius)return false;
            return x>left&&x<right&&z>top&&z<bottom||
                    segment(left,top,right,top)||segment(right,top,right,bottom)||
                    segment(right,bottom,left,bottom)||segment(left,bottom,left,top);
        }
        /**
         * Clips the segment against each hull plane in local space. A segment wholly on the
         * negative side of one plane is rejected. Otherwise the entry parameter is raised or the
         * exit parameter lowered where it crosses. Example: values -1 at the start and 1 at the
         * end give amount .5, so enter becomes .5. The segment overlaps while enter stays at or
         * below leave.
         */
        private boolean segment(float ax,float az,float bx,float bz){
            ax-=x;bx-=x;az-=z;bz-=z;if(min(ax,bx)>radius||max(ax,bx)<-radius||min(az,bz)>radius||max(az,bz)<-radius)return false;
            float localAX=c*ax+s*az,localAZ=c*az-s*ax,localBX=c*bx+s*bz,localBZ=c*bz-s*bx,enter=0f,leave=1f;
            for(int index=0;index<edges.length;index+=5){float beginning=edges[index]*localAX+edges[index+1]*localAZ+edges[index+2],end=edges[index]*localBX+edges[index+1]*localBZ+edges[index+2];
                if(beginning>=0f&&end>=0f)continue;if(beginning<0f&&end<0f)return false;float amount=beginning/(beginning-end);if(beginning<0f)enter=max(enter,amount);else leave=min(leave,amount);if(enter>leave)return false;
            }
            return true;
        }
        /**
         * Collects contact points for a hull moving along forward. Solid vertices inside the hull
         * use the nearest hull face's normal, rotated to world. Hull vertices touching the solid
         * within .0035 use the solid's contact normal. offerStrike keeps only the points facing
         * the motion most directly, and their positions are averaged on success.
         */
        boolean impact(Solid solid,float forwardX,float forwardZ){
            strikeCount=0;strikeScore=0f;strikeX=strikeZ=0f;
            // Each ring point except the last one stored is tested.
            for(float[]ring:solid.rings)for(int index=0;index<ring.length-2;index+=2){
                float localX=ring[index]-x,localZ=ring[index+1]-z;if(Math.abs(localX)>radius||Math.abs(localZ)>radius)continue;
                float ringX=c*localX+s*localZ,ringZ=c*localZ-s*localX;int planeIndex=0;float maxPlane=Float.POSITIVE_INFINITY;
                for(int plane=0;plane<edges.length;plane+=5){float distance=edges[plane]*ringX+edges[plane+1]*ringZ+edges[plane+2];if(distance<maxPlane){maxPlane=distance;planeIndex=plane;}}
                // A vertex more than .002 outside any plane is not inside the hull.
                if(maxPlane<-0.002f)continue;offerStrike(ring[index],ring[index+1],c*edges[planeIndex]-s*edges[planeIndex+1],s*edges[planeIndex]+c*edges[planeIndex+1],forwardX,forwardZ);
            }
            for(int index=0;index<edges.length;index+=5){
                float localX=edges[index+3],localZ=edges[index+4],worldX=x+c*localX-s*localZ,worldZ=z+s*localX+c*localZ;vertexContact.depth=0f;
                solid.contact(worldX,worldZ,.0035f,vertexContact,null);
                if(vertexContact.depth>0f)offerStrike(worldX,worldZ,vertexContact.nx,vertexContact.nz,forwardX,forwardZ);
            }
            if(strikeCount==0)return false;strikeX/=strikeCount;strikeZ/=strikeCount;return true;
        }
        /**
         * Alignment is the negated dot of forward with the normal and must be positive. Example
         * with best .9: .92 replaces the best, .88 is dropped, and .895 is averaged in only if its
         * normal is within a .98 dot of the kept one.
         */
        private void offerStrike(float worldX,float worldZ,float normalX,float normalZ,float forwardX,float forwardZ){
            float alignment=-(forwardX*normalX+forwardZ*normalZ),scoreEpsilon=0.012f;
            if(alignment<=0f||alignment<strikeScore-scoreEpsilon)return;
            if(strikeCount==0||alignment>strikeScore+scoreEpsilon){strikeScore=alignment;strikeX=worldX;strikeZ=worldZ;strikeCount=1;strikeNX=normalX;strikeNZ=normalZ;return;}
            if(strikeNX*normalX+strikeNZ*normalZ>.98f){strikeX+=worldX;strikeZ+=worldZ;++strikeCount;}
        }
    }
    /**
     * rings[0] is the outer outline and later rings are holes. Infinite height means a full-height
     * wall. A finite height with step true is a block whose top is ground plus height. A finite
     * height with step false is a rail whose top comes from railTop.
     */
    static final class Solid {
        final float[][] rings; float height = Float.POSITIVE_INFINITY; boolean step = true; float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        Breakable breakable;
        boolean foodCourtWall;
        /**
         * Ground heights at the bounding-box corners, filled by railProfile. They stay zero until
         * it runs.
         */
        private float ground00,ground10,ground11,ground01;
        /**
         * Bounds come from the outer ring only.
         */
        Solid(float[][] rings){this.rings=rings;for(int i=0;i<rings[0].length;i+=2){final float x=rings[0][i],z=rings[0][i+1];minX=min(minX,x);maxX=max(maxX,x);minZ=min(minZ,z);maxZ=max(maxZ,z);}}
        Solid(JSONArray polygon)throws Exception{this(readRings(polygon));}
        private static float[][] readRings(JSONArray polygon)throws Exception{final float[][] rings=new float[polygon.length()][];for(int i=0;i<rings.length;++i)rings[i]=points(polygon.getJSONArray(i));return rings;}
        /**
         * True when the point is within margin of any ring edge, or inside the outer ring and
         * outside every hole.
         */
        boolean hit(float x,float z,float margin){
            if(x<minX-margin||x>maxX+margin||z<minZ-margin||z>maxZ+margin)return false;
            boolean inside=inside(rings[0],x,z);
            for(int ring=0;ring<rings.length;++ring){if(near(rings[ring],x,z,margin))return true;if(ring>0&&inside(rings[ring],x,z))inside=false;}
            return inside;
        }
        boolean contains(float x,float z){
            if(x<minX||x>maxX||z<minZ||z>maxZ||!inside(rings[0],x,z))return false;
            for(int ring=1;ring<rings.length;++ring)if(inside(rings[ring],x,z))return false;
            return true;
        }
        /**
         * Samples the ground at the four bounding-box corners and must run before railTop is used.
         */
        void railProfile(){ground00=GroundRelief.height(minX,minZ);ground10=GroundRelief.height(maxX,minZ);ground11=GroundRelief.height(maxX,maxZ);ground01=GroundRelief.height(minX,maxZ);}
        /**
         * Normalises the point into the bounding box, guarding zero width with 1e-5. It then
         * interpolates over one of the two triangles split along u=v. Example: corners 0,1,2,1
         * (00,10,11,01) at u=.5, v=.25 give 0+1*.5+1*.25=.75, and the rail height is added on top.
         */
        float railTop(float x,float z){final float u=max(0f,min(1f,(x-minX)/max(1e-5f,maxX-minX))),v=max(0f,min(1f,(z-minZ)/max(1e-5f,maxZ-minZ)));
            float ground;if(v<=u)ground=ground00+(ground10-ground00)*u+(ground11-ground10)*v;else ground=ground00+(ground11-ground01)*u+(ground01-ground00)*v;
            return height+ground;
        }
        /**
         * The nearest edge's direction is turned by a quarter turn. A point just off the edge that
         * falls inside the solid flips it, leaving the fallback normal pointing away from the
         * solid. A footprint skips solids its hull does not overlap.
         */
        void contact(float x,float z,float margin,Contact out,Footprint footprint){
            if(x<minX-margin||x>maxX+margin||z<minZ-margin||z>maxZ+margin||footprint!=null&&!footprint.overlaps(this))return;out.nearestReset();for(float[]ring:rings)out.nearest(ring,x,z);
            final float edgeX=out.edgeZ,edgeZ=-out.edgeX;float outwardX=edgeX,outwardZ=edgeZ;if(contains(out.nearX+edgeX*CONTACT_SKIN*2f,out.nearZ+edgeZ*CONTACT_SKIN*2f)){outwardX=-outwardX;outwardZ=-outwardZ;}
            // out.solid names this solid only when its call made the contact deeper.
            final float beforeDepth=out.depth;out.offer(x,z,margin,contains(x,z),outwardX,outwardZ,true);if(out.depth>beforeDepth)out.solid=this;
        }
    }
    enum BreakableKind { TREE, FENCE }
    /** Static collision belonging to one breakable prop. */
    static final class Breakable {
        /**
         * meshRanges stores begin,end pairs. solids are shared with the grid, and broken is set by
         * breakObstacle.
         */
        final BreakableKind kind; final Solid[] solids; final float x,z,span,height,angle; final int[] meshRanges; boolean broken;
        /**
         * Expects [kind, collider indices, x, z, span, height, angle, index ranges]. Trees draw
         * from obstacles and fences from raised solids, which must be non-step. A collider already
         * owned by another breakable is rejected.
         */
        Breakable(JSONArray data,Solid[] obstacles,Solid[] railings)throws Exception{
            final String name=data.getString(0);if("tree".equals(name))kind=BreakableKind.TREE;else if("fence".equals(name))kind=BreakableKind.FENCE;else throw new IOException("Unknown destructible scenery type");
            final Solid[] pool=kind==BreakableKind.TREE?obstacles:railings;final JSONArray input=data.getJSONArray(1);if(input.length()==0)throw new IOException("Destructible scenery without collision");
            solids=new Solid[input.length()];for(int ix=0;ix<solids.length;++ix){final int source=input.getInt(ix);if(source<0||source>=pool.length||pool[source].breakable!=null||kind==BreakableKind.FENCE&&pool[source].step)throw new IOException("Invalid destructible scenery collider");solids[ix]=pool[source];solids[ix].breakable=this;}
            // Summing the values lets one check catch any NaN or infinity. A sum that overflows
            // also fails.
            x=(float)data.getDouble(2);z=(float)data.getDouble(3);span=(float)data.getDouble(4);height=(float)data.getDouble(5);angle=(float)data.getDouble(6);if(!Float.isFinite(x+z+span+height+angle)||span<=0f||height<=0f)throw new IOException("Invalid destructible scenery dimensions");
            // Ranges must ascend without overlap and be non-empty multiples of three.
            // [[0,36],[36,72]] passes, while [[0,36],[30,60]] fails because 30 is below the
            // previous end 36.
            final JSONArray ranges=data.getJSONArray(7);if(ranges.length()==0)throw new IOException("Destructible scenery without geometry");meshRanges=new int[ranges.length()*2];for(int ix=0,previous=0;ix<ranges.length();++ix){final JSONArray range=ranges.getJSONArray(ix);final int begin=range.getInt(0),end=range.getInt(1);if(begin<previous||end<=begin||begin%3!=0||end%3!=0)throw new IOException("Invalid destructible scenery index range");meshRanges[ix*2]=begin;previous=end;meshRanges[ix*2+1]=end;}
        }
    }
    /** One parked vehicle read from the scene. */
    static final class VehicleSpawn { final int id,paint; final String model; final float x,z,heading;
        /**
         * Expects [id, model, paint, x, z, heading]. id must lie in 4..0xffffff, paint in
         * 0..0xffffff, and the coordinates must be finite.
         */
        VehicleSpawn(JSONArray source)throws Exception{this(source.getInt(0),source.getString(1),source.getInt(2),(float)source.getDouble(3),(float)source.getDouble(4),(float)source.getDouble(5));if(id<4||id>0xffffff||paint<0||paint>0xffffff||!finite(x)||!finite(z)||!finite(heading))throw new IOException("Invalid parked vehicle "+id);}
        VehicleSpawn(int id,String model,int paint,float x,float z,float heading){this.id=id;this.model=model;this.paint=paint;this.x=x;this.z=z;this.heading=heading;}
        private static boolean finite(float value){return !Float.isNaN(value)&&!Float.isInfinite(value);}
    }
    /**
     * Each support row holds minX, minZ, maxX, maxZ and an absolute top height.
     */
    final float[] boundary; final float[][] supports; final Breakable[] breakables; final FenceClimb.Rail[] climbFences; final VehicleSpawn[] vehicleSpawns; final float spawnX, spawnZ, spawnYaw; final JSONObject waterData;
    /**
     * cells is row-major with columns*rows buckets, one per grid cell.
     */
    final float originX, originZ; final int columns, rows; final ArrayList<ArrayList<Solid>> cells = new ArrayList<>();
    private final IndoorSupport interior;
    final FoodCourtGlass foodCourtGlass;
    private final Solid roofHayHull;
    /**
     * STEP_UP is the rise a walker may climb, WALK_RADIUS is the walker's clearance, and
     * CONTACT_HEIGHT is the body height used for vertical slices.
     */
    private static final float CONTACT_HEIGHT=1.85f,WALK_RADIUS=.28f,STEP_UP=.17f;
    World(Context context)throws Exception{this(context,"world.json");}
    /**
     * Missing required keys throw from JSONObject, which aborts construction. The grid must exist
     * before indexSolid runs, and obstacles must be read before the wall, hull and breakable steps
     * that look them up.
     */
    World(Context context,String geometryAssetPath)throws Exception{final JSONObject scene=new JSONObject(text(context,geometryAssetPath));waterData=scene.optJSONObject("water");final JSONObject interiorData=scene.optJSONObject("interior");interior=interiorData==null?null:new IndoorSupport(interiorData);boundary=points(scene.getJSONArray("play"));
        float minimumX=boundary[0],minimumZ=boundary[1],maximumX=minimumX,maximumZ=minimumZ;for(int index=2;index<boundary.length;index+=2){minimumX=min(minimumX,boundary[index]);maximumX=max(maximumX,boundary[index]);minimumZ=min(minimumZ,boundary[index+1]);maximumZ=max(maximumZ,boundary[index+1]);}
        // Example: boundary x from 0 to 100 gives originX -10 and columns ceil(120/16)=8.
        originX=minimumX-10;originZ=minimumZ-10;columns=(int)ceil((maximumX+10-originX)/CELL);rows=(int)ceil((maximumZ+10-originZ)/CELL);for(int index=0;index<columns*rows;++index)cells.add(new ArrayList<>());
        final JSONArray supportData=scene.getJSONArray("supports");supports=new float[supportData.length()][5];for(int support=0;support<supports.length;++support)for(int value=0;value<5;++value)supports[support][value]=(float)supportData.getJSONArray(support).getDouble(value);
        final JSONArray rawObstacles=scene.getJSONArray("obstacles");
        // The flag depends on the asset path and on the obstacle and interior wall counts.
        foodCourtGlass=new FoodCourtGlass(context,interiorData!=null&&geometryAssetPath.equals("world.json")&&rawObstacles.length()>412&&interiorData.getJSONArray("walls").length()>283);
        final JSONArray rawRaised=scene.optJSONArray("raised");Solid[]obstacles=new Solid[rawObstacles.length()],raised=new Solid[rawRaised==null?0:rawRaised.length()];
        // Obstacle entries come first, then raised entries of [polygon, height, optional step
        // flag]. Non-step raised solids get their rail profile before indexing.
        for(int item=0;item<obstacles.length+raised.length;++item){final Solid solid;if(item<obstacles.length){solid=new Solid(rawObstacles.getJSONArray(item));obstacles[item]=solid;}else{final JSONArray source=rawRaised.getJSONArray(item-obstacles.length);solid=new Solid(source.getJSONArray(0));solid.height=(float)source.getDouble(1);raised[item-obstacles.length]=solid;solid.step=source.optBoolean(2,true);if(!solid.step)solid.railProfile();}indexSolid(solid,true);}
        if(interior!=null)for(Solid solid:obstacles)solid.foodCourtWall=foodCourtGlass.wallHull(solid);
        // The hay hull is the first obstacle containing a fixed point whose bounds match fixed
        // coordinates within .02. If none matches it stays null, which turns off every roof-hay
        // branch.
        Solid hayHull=null;if(interior!=null)for(Solid solid:obstacles)if(solid.contains(294.5f,379.1f)&&Math.abs(solid.minX-289.909f)<.02f&&Math.abs(solid.minZ-375.017f)<.02f){hayHull=solid;break;}
        roofHayHull=hayHull;
        // Absent optional arrays give empty results.
        breakables=readBreakables(scene.optJSONArray("breakables"),obstacles,raised);climbFences=readClimbFences(scene.optJSONArray("climbFences"),raised);
        final JSONArray vehicles=scene.optJSONArray("vehicles");vehicleSpawns=new VehicleSpawn[vehicles==null?0:vehicles.length()];for(int ix=0;ix<vehicleSpawns.length;++ix)vehicleSpawns[ix]=new VehicleSpawn(vehicles.getJSONArray(ix));
        final JSONArray spawn=scene.getJSONArray("spawn");spawnX=(float)spawn.getDouble(0);spawnZ=(float)spawn.getDouble(1);spawnYaw=(float)scene.getDouble("yaw");
        // Fixtures are indexed only for the default asset with an interior.
        if(interior!=null&&geometryAssetPath.equals("world.json"))for(NpcDailySite site:NpcDailySite.ALL)indexSolid(site.fixture(),true);
    }
    /** Adds or removes a static collider from all current spatial-grid cells it touches. */
    private void indexSolid(Solid solid,boolean add){
        // Bounds are padded by one unit. Example: minX-originX 31.5 and maxX-originX 40 cover
        // columns floor(30.5/16)=1 through floor(41/16)=2.
        final int minimumX=max(0,(int)Math.floor((solid.minX-originX-1)/CELL)),maximumX=min(columns-1,(int)Math.floor((solid.maxX-originX+1)/CELL));
        final int minimumZ=max(0,(int)Math.floor((solid.minZ-originZ-1)/CELL)),maximumZ=min(rows-1,(int)Math.floor((solid.maxZ-originZ+1)/CELL));
        // Removal drops only the first matching entry in each bucket.
        for(int cellZ=minimumZ;cellZ<=maximumZ;++cellZ)for(int cellX=minimumX;cellX<=maximumX;++cellX){ArrayList<Solid>bucket=cells.get(cellZ*columns+cellX);if(add)bucket.add(solid);else bucket.remove(solid);}
    }
    boolean roofHayAvailable(){return roofHayHull!=null;}
    /** Contacts only the rim band of the roof hay hull. */
    private void roofRimContact(float x,float z,float margin,Contact out){
        // The band is tested only when the point lies within margin of the hull's bounds.
        if(x<roofHayHull.minX-margin||x>roofHayHull.maxX+margin||z<roofHayHull.minZ-margin||z>roofHayHull.maxZ+margin)return;
        out.nearestReset();for(float[]ring:roofHayHull.rings)out.nearest(ring,x,z);float outwardX=out.edgeZ,outwardZ=-out.edgeX;
        // After this check, the kept direction points into the hull, so side is the distance
        // inside the edge.
        if(!roofHayHull.contains(out.nearX+outwardX*.002f,out.nearZ+outwardZ*.002f)){outwardX=-outwardX;outwardZ=-outwardZ;}
        // Example: margin .28 and a point .3 inside the edge give depth .53, pushing it further
        // inward. Points more than .83 inside give no positive depth.
        final float side=(x-out.nearX)*outwardX+(z-out.nearZ)*outwardZ,depth=.55f+margin-side;
        if(side>=-margin&&depth>out.depth){out.nx=outwardX;out.nz=outwardZ;out.depth=depth;out.obstacle=true;out.solid=roofHayHull;}
    }
    private static Breakable[]readBreakables(JSONArray data,Solid[]obstacles,Solid[]railings)throws Exception{Breakable[]out=new Breakable[data==null?0:data.length()];for(int ix=0;ix<out.length;++ix)out[ix]=new Breakable(data.getJSONArray(ix),obstacles,railings);return out;}
    /** Marks a breakable prop broken and removes its colliders from the grid. */
    boolean breakObstacle(Solid solid){Breakable broken=solid.breakable;if(broken==null||broken.broken)return false;broken.broken=true;for(Solid part:broken.solids)indexSolid(part,false);return true;}
    /**
     * Expects [rail index, startX, startZ, endX, endZ, grip, clearance]. Bad entries are skipped
     * rather than thrown.
     */
    private static FenceClimb.Rail[]readClimbFences(JSONArray data,Solid[]railings){
        final ArrayList<FenceClimb.Rail>rails=new ArrayList<>();
        if(data==null)return rails.toArray(new FenceClimb.Rail[0]);
        for(int ix=0;ix<data.length();++ix){
            final JSONArray item=data.optJSONArray(ix);if(item==null||item.length()!=7)continue;
            final int index=item.optInt(0,-1);if(index<0||index>=railings.length)continue;
            // The rail must be non-step with a height above .30 and at most 1.5.
            final Solid rail=railings[index];if(rail.step||!(rail.height>.30f&&rail.height<=1.5f))continue;
            final float startX=(float)item.optDouble(1),startZ=(float)item.optDouble(2),endX=(float)item.optDouble(3),endZ=(float)item.optDouble(4),grip=(float)item.optDouble(5),clearance=(float)item.optDouble(6);
            final double length=Math.hypot(endX-startX,endZ-startZ);
            // Written as a negation so that a missing value, read as NaN, fails the test. The span
            // midpoint must also lie within .025 of the rail.
            if(!(length>=1&&length<=120&&grip>.25f&&grip<=rail.height+.025f&&clearance>.009f&&clearance<=.18f&&rail.hit((startX+endX)*.5f,(startZ+endZ)*.5f,.025f)))continue;
            rails.add(new FenceClimb.Rail(rail,startX,startZ,endX,endZ,grip,clearance));
        }
        return rails.toArray(new FenceClimb.Rail[0]);
    }
    /**
     * Reads the asset in 4096-byte chunks and decodes it as UTF-8, and the try block closes both
     * streams.
     */
    static String text(Context context,String path)throws IOException{try(InputStream in=context.getAssets().open(path);ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]input=new byte[4096];int count;while((count=in.read(input))!=-1)out.write(input,0,count);return out.toString("UTF-8");}}
    /**
     * Turns [[x,z],...] into a flat x,z array.
     */
    static float[] points(JSONArray ring)throws Exception{float[]out=new float[ring.length()*2];for(int ix=0;ix<ring.length();++ix){JSONArray point=ring.getJSONArray(ix);out[ix*2]=(float)point.getDouble(0);out[ix*2+1]=(float)point.getDouble(1);}return out;}
    /**
     * Even-odd crossing test over consecutive points. The height comparison skips horizontal
     * edges, so bz-az is never zero there.
     */
    static boolean inside(float[] ring,float x,float z){boolean result=false;for(int ix=2;ix<ring.length;ix+=2){float ax=ring[ix-2],az=ring[ix-1],bx=ring[ix],bz=ring[ix+1];if(((az>z)!=(bz>z))&&x<((bx-ax)*(z-az)/(bz-az)+ax))result=!result;}return result;}
    static boolean near(float[] ring,float x,float z,float margin){
        // The margin test is strict, and a zero-length segment counts as a single point.
        for(int index=2;index<ring.length;index+=2){final float ax=ring[index-2],az=ring[index-1],bx=ring[index]-ax,bz=ring[index+1]-az,lengthSquared=bx*bx+bz*bz,amount=lengthSquared==0?0:max(0,min(1,((x-ax)*bx+(z-az)*bz)/lengthSquared)),nearX=ax+amount*bx,nearZ=az+amount*bz,dx=x-nearX,dz=z-nearZ;if(dx*dx+dz*dz<margin*margin)return true;}
        return false;
    }
    boolean contact(float x,float z,float margin,float entityBaseY,Contact out){return contact(x,z,margin,entityBaseY,entityBaseY,out);}
    boolean contact(float x,float z,float margin,float entityBaseY,float bodyY,Contact out){return contact(x,z,margin,entityBaseY,bodyY,false,out,null,null);}
    /** Applies collision whose vertical extent lies above the traversable height of the entity's local ground. */
    private boolean contact(float x,float z,float margin,float entityBaseY,float bodyY,boolean passableGlass,Contact out,Set<Solid>ignored,Footprint footprint){
        // The boundary is tested first, and a point outside it counts as intruding. The play area
        // thus acts as a wall holding the point in, and obstacle stays false for this contact.
        out.depth=0;out.obstacle=false;out.solid=null;out.nearestReset();out.nearest(boundary,x,z);
        float outwardX=out.edgeZ,outwardZ=-out.edgeX;
        // Flips the fallback normal to point into the play area.
        if(!inside(boundary,out.nearX+outwardX*CONTACT_SKIN*2f,out.nearZ+outwardZ*CONTACT_SKIN*2f)){outwardX=-outwardX;outwardZ=-outwardZ;}
        out.offer(x,z,margin,!inside(boundary,x,z),outwardX,outwardZ,false);
        // Callers pass the body's height as bodyY. Only the query point's cell is scanned,
        // which works because indexSolid pads each collider by one unit; a margin above one unit
        // could miss colliders in a neighbouring cell. Full-height solids always collide. Step
        // solids collide only when their top is more than .001 above entityBaseY, and rails when
        // their top at the nearest edge point is above the body height. Supports use their
        // absolute top box[4] and bypass the grid.
        final int cellX=(int)Math.floor((x-originX)/CELL),cellZ=(int)Math.floor((z-originZ)/CELL);if(cellX>=0&&cellZ>=0&&cellX<columns&&cellZ<rows){ArrayList<Solid>bucket=cells.get(cellZ*columns+cellX);final float groundY=GroundRelief.height(x,z);for(int index=0;index<bucket.size();++index){Solid solid=bucket.get(index);if(ignored!=null&&ignored.contains(solid)||passableGlass&&solid.foodCourtWall)continue;if(solid==roofHayHull&&bodyY>=58.549f){if(bodyY<RoofHaySite.EDGE_Y)roofRimContact(x,z,margin,out);continue;}if(Float.isInfinite(solid.height))solid.contact(x,z,margin,out,footprint);else if(solid.step){if(groundY+solid.height>entityBaseY+.001f)solid.contact(x,z,margin,out,footprint);}else if(x>=solid.minX-margin&&x<=solid.maxX+margin&&z>=solid.minZ-margin&&z<=solid.maxZ+margin){out.nearestReset();for(float[]ring:solid.rings)out.nearest(ring,x,z);if(solid.railTop(out.nearX,out.nearZ)>bodyY+.001f)solid.contact(x,z,margin,out,footprint);}}}for(float[]box:supports)if(box[4]>entityBaseY+.001f&&(footprint==null||footprint.overlapsBox(box)))out.box(box,x,z,margin);
        // Roof props are tested only within a fixed rectangle and body-height band.
        if(roofHayHull!=null&&bodyY>=58.549f&&bodyY<60.55f&&x>290&&x<298&&z>375&&z<383)RoofHaySite.contactProps(x,z,margin,bodyY,out);return out.depth>0;
    }
    /** Whether a full-height collider blocks a circle at this point. */
    boolean solid(float x,float z,float margin){return solid(x,z,margin,Float.NEGATIVE_INFINITY,false);}
    /**
     * Only full-height solids block here, and a point outside the grid is never solid.
     */
    private boolean solid(float x,float z,float margin,float bodyY,boolean passableGlass){
        final int cellX=(int)Math.floor((x-originX)/CELL),cellZ=(int)Math.floor((z-originZ)/CELL);
        if(cellX<0||cellZ<0||cellX>=columns||cellZ>=rows)return false;
        ArrayList<Solid>bucket=cells.get(cellZ*columns+cellX);
        for(int index=0;index<bucket.size();++index){
            Solid solid=bucket.get(index);if(passableGlass&&solid.foodCourtWall)continue;
            // Above ROOF_Y the hay hull blocks only below EDGE_Y, near its rings within margin
            // plus .55.
            if(solid==roofHayHull&&bodyY>=RoofHaySite.ROOF_Y){if(bodyY<RoofHaySite.EDGE_Y&&solid.hit(x,z,margin))for(float[]ring:solid.rings)if(near(ring,x,z,margin+.55f))return true;continue;}
            if(Float.isInfinite(solid.height)&&solid.hit(x,z,margin))return true;
        }
        return false;
    }
    /**
     * The point must be inside the boundary, at least WALK_RADIUS from its edge, and free of
     * full-height solids.
     */
    boolean walkable(float x,float z){return inside(boundary,x,z)&&!near(boundary,x,z,WALK_RADIUS)&&!solid(x,z,WALK_RADIUS);}
    /** Whether a world position lies inside the indoor area. */
    boolean interiorAt(float x,float z){return interior!=null&&interior.contains(x,z);}
    /** Whether the indoor area blocks a vehicle of this radius and hull. */
    boolean blocksVehicle(float x,float z,float radius){return blocksVehicle(x,z,radius,null);}
    boolean blocksVehicle(float x,float z,float radius,Footprint hull){return interior!=null&&interior.overlaps(x,z,radius)&&(hull==null||interior.overlaps(hull));}
    /** The traversable floor the player can immediately occupy from the supplied body height. */
    float floorNear(float x,float z,float referenceY){return floorBelow(x,z,referenceY+STEP_UP,WALK_RADIUS);}
    /** The highest traversable floor under a body within the supplied headroom. */
    float floorBelow(float x,float z,float maximumY){return floorBelow(x,z,maximumY,0);}
    float floorBelow(float x,float z,float maximumY,float margin){
        // The roof-hay floor takes priority, then indoor floors, then the outdoor floor.
        if(roofHayHull!=null&&maximumY>=58.549f&&roofHayHull.contains(x,z))return RoofHaySite.ROOF_Y;
        return interiorAt(x,z)?interior.floorBelow(x,z,maximumY,margin):floor(x,z);
    }
    /** Lowest ceiling above a body slice. */
    float ceilingAbove(float x,float z,float margin,float minimumY){
        // The lower of the glass ceiling and, if present, the interior ceiling.
        float ceiling=foodCourtGlass.ceilingAbove(x,z,margin,minimumY);
        return interior==null?ceiling:min(ceiling,interior.ceilingAbove(x,z,margin,minimumY));
    }
    /** Resolves only contacts overlapping the body's vertical slice. */
    boolean contactHeight(float x,float z,float margin,float entityBaseY,float bodyY,float bodyTop,Contact out){return contactHeightIgnoring(x,z,margin,entityBaseY,bodyY,bodyTop,out,null);}
    boolean contactHeight(float x,float z,float margin,float entityBaseY,float bodyY,float bodyTop,Contact out,boolean mounted){return contactHeight(x,z,margin,entityBaseY,bodyY,bodyTop,out,null,mounted);}
    boolean contactHeightIgnoring(float x,float z,float margin,float entityBaseY,float bodyY,float bodyTop,Contact out,Set<Solid>ignored){return contactHeight(x,z,margin,entityBaseY,bodyY,bodyTop,out,ignored,false);}
    private boolean contactHeight(float x,float z,float margin,float entityBaseY,float bodyY,float bodyTop,Contact out,Set<Solid>ignored,boolean mounted){
        // Glass passability is computed once and shared by the static and indoor tests.
        final boolean passableGlass=foodCourtGlass.permitsPass(x,z,margin,bodyY,bodyTop);
        final boolean overlapsStaticBox=contact(x,z,margin,entityBaseY,bodyY,passableGlass,out,ignored,null);
        // Both contacts write into the same out and both always run. When mounted, the base comes
        // from interior.mountedFloorLimit, and the body slice is trimmed by CONTACT_SKIN at each
        // end.
        return interior==null?overlapsStaticBox:
                (interior.contact(x,z,margin,mounted?interior.mountedFloorLimit(x,z,margin,bodyY,entityBaseY):entityBaseY,bodyY+CONTACT_SKIN,bodyTop-CONTACT_SKIN,out,null,passableGlass)||overlapsStaticBox);
    }
    float mountedProbeY(float x,float z,float currentY,float probeX,float probeZ){return interior==null?currentY:interior.mountedProbeY(x,z,currentY,probeX,probeZ);}
    /** Resolves every discrete collider intersected by one vehicle hull orientation. */
    boolean vehicleContact(float x,float z,float margin,float entityBaseY,float bodyY,Contact out,Footprint hull){
        // The hull filters out static solids it does not overlap.
        final boolean overlapsStaticBox=contact(x,z,margin,entityBaseY,bodyY,false,out,null,hull);
        // The indoor slice runs from bodyY to CONTACT_HEIGHT above it, and both tests run before
        // combining.
        return interior!=null&&interior.contact(x,z,margin,entityBaseY,bodyY+CONTACT_SKIN,bodyY+CONTACT_HEIGHT-CONTACT_SKIN,out,hull)||overlapsStaticBox;
    }
    /**
     * Indoor geometry is tested over a thin slice of CONTACT_SKIN around bodyY with no floor limit
     * and no result output.
     */
    boolean solidAt(float x,float z,float margin,float bodyY){final boolean passableGlass=foodCourtGlass.permitsPass(x,z,margin,bodyY,bodyY);return solid(x,z,margin,bodyY,passableGlass)||interior!=null&&interior.contact(x,z,margin,Float.NEGATIVE_INFINITY,bodyY-CONTACT_SKIN,bodyY+CONTACT_SKIN,null,null,passableGlass);}
    /** Walkability at a given body height, including indoor floors and the roof hay. */
    boolean walkable(float x,float z,float bodyY){
        // On the roof hay, within .18 of ROOF_Y, only the sliced contact test decides.
        if(roofHayHull!=null&&Math.abs(bodyY-RoofHaySite.ROOF_Y)<.18f&&roofHayHull.contains(x,z))return !contactHeight(x,z,WALK_RADIUS,bodyY+STEP_UP,bodyY,bodyY+CONTACT_HEIGHT,new Contact());
        if(!walkable(x,z))return false;final boolean indoors=interiorAt(x,z);final float floorY=indoors?floorNear(x,z,bodyY):floor(x,z);
        // Indoors, the floor must be within .171 of bodyY. The interior must also leave a
        // CONTACT_HEIGHT body above that floor unobstructed.
        return (!indoors||Math.abs(floorY-bodyY)<=.171f)&&(interior==null||!interior.contact(x,z,WALK_RADIUS,floorY+STEP_UP,floorY+CONTACT_SKIN,floorY+CONTACT_HEIGHT,null));
    }
    /**
     * Starts from ground relief and raises it to the highest block top (ground plus height), rail
     * top or support top containing the point. Example: ground 2, a step of height .5 and a
     * support top of 3 give 3. Full-height solids are ignored.
     */
    float floor(float x,float z){float result=GroundRelief.height(x,z),base=result;final int cellX=(int)Math.floor((x-originX)/CELL),cellZ=(int)Math.floor((z-originZ)/CELL);if(cellX>=0&&cellZ>=0&&cellX<columns&&cellZ<rows){ArrayList<Solid>bucket=cells.get(cellZ*columns+cellX);
        for(int index=0;index<bucket.size();++index){Solid solid=bucket.get(index);if(!Float.isInfinite(solid.height)&&x>=solid.minX&&x<=solid.maxX&&z>=solid.minZ&&z<=solid.maxZ&&solid.contains(x,z))result=max(result,solid.step?solid.height+base:solid.railTop(x,z));}}
        // Support tops are absolute and need the point strictly inside the box.
        for(float[]box:supports)if(x>box[0]&&x<box[2]&&z>box[1]&&z<box[3])result=max(result,box[4]);
        return result;
    }
}
