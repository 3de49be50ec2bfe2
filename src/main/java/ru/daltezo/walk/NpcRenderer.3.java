package ru.daltezo.walk;

import android.opengl.GLES20;
import android.util.Log;
import java.io.IOException;
import java.util.Arrays;

/**
 * Owns the GL program, meshes and textures for the walking characters. load() rebuilds all of it,
 * while sleepingArtem and dailyClips are read once and kept across loads.
 */
final class NpcRenderer {
    private NpcDailyClips dailyClips;
    private BirthdayStageData.Npc sleepingArtem;
    /**
     * Uniform locations are filled in after linking. A uniform the compiler drops comes back as
     * -1, and GL ignores glUniform calls made with -1.
     */
    private int program, matrix, poseUniform, paletteUniform, lightingUniform, sunUniform, eyeUniform;
    private int feetUniform;
    private int stepTurningUniform;
    private int faceModeUniform;
    private int faceSkinUniform;
    private int seryogaFaceUniform;
    private int seryogaGripUniform;
    private int grishaEarUniform;
    private int ragdollUniform;
    private int ragdollWeightUniform;
    private int wetnessUniform;
    private int markSeatUniform;
    private int jointBlend;
    private int storyPoseUniform;
    private int storyHeadLiftUniform;
    private int socialPoseUniform;
    private int artemClothUniform;
    private int portraitTexture;
    private int faceTexture;
    private int residentTexture;
    private int artemTexture;
    private int bodyTexture;
    /**
     * Each pair takes the two ids that uploadMesh creates for one mesh's vertices and indices. A
     * zero means that mesh was never created in the current load.
     */
    private final int[] buffers = {0, 0}, vao = {0};
    private final int[] clinicBuffers = {0, 0}, clinicVao = {0};
    private final int[] seryogaBuffers = {0, 0}, seryogaVao = {0};
    private final int[] activityBuffers = {0, 0}, activityVao = {0};
    private final int[] faceBuffers = {0, 0}, faceArrays = new int[13];
    private final int[] residentBuffers = {0, 0}, residentArrays = new int[13];
    private final MarkDogRenderer markDog = new MarkDogRenderer();
    private int humanIndices, rivalIndices, grishaIndices, grishaGlassIndices, artemIndices, clinicNurseIndices;
    private int thimbleIndices, seryogaIndices;
    private int[] pedestrianStarts, pedestrianCounts, joggerStarts, joggerCounts;
    private int paddleFirst, paddleCount;

    /**
     * Builds everything the characters need. A failure in the core meshes, program or portrait
     * textures releases what was made so far and rethrows. Failures in the optional extras at the
     * end are only logged.
     */
    void load(Scene scene, boolean vertexArrays, int sharedBodyTexture) throws Exception {
        // All handles go back to zero before anything is created. A handle that is still zero
        // after a failure was never made by this attempt, and no id from an earlier load is left
        // behind.
        Arrays.fill(buffers, 0); vao[0] = 0;
        Arrays.fill(clinicBuffers, 0); clinicVao[0] = 0; clinicNurseIndices = 0;
        Arrays.fill(seryogaBuffers, 0); seryogaVao[0] = 0; thimbleIndices = 0; seryogaIndices = 0;
        Arrays.fill(activityBuffers, 0); activityVao[0] = 0; paddleCount = 0;
        Arrays.fill(faceBuffers, 0); Arrays.fill(faceArrays, 0); faceTexture = 0;
        Arrays.fill(residentBuffers, 0); Arrays.fill(residentArrays, 0); residentTexture = 0;
        artemTexture = portraitTexture = program = 0;
        // The shared body texture comes from the caller. It is put back on texture unit 2 after
        // the portrait loads below.
        bodyTexture = sharedBodyTexture;
        // Read only on the first load; later loads keep the same data.
        if (sleepingArtem == null) sleepingArtem = readSleepingArtem(scene);
        loadArtemMotion(scene);
        // A missing clips asset only logs a warning and leaves dailyClips null. The next load
        // tries to read it again.
        if (dailyClips == null) {
            try {
                dailyClips = NpcDailyClips.read(scene.context.getAssets().open("npc-daily-clips.bin"));
            } catch (IOException e) {
                Log.w("PearlWalk", "Daily resident animations unavailable", e);
            }
        }
        try {
            // The Grisha head is required: an exception here aborts the whole load. The Artem head
            // may be null, which also skips its portrait texture below.
            final PortraitMesh grisha = PortraitMesh.read(scene.context.getAssets().open("grisha-head.bin"), false);
            final PortraitMesh artem = readOptional(scene, "artem-head.bin", false);
            final MeshData data = new MeshData(
                    grisha,
                    readOptional(scene, "grisha-body.bin", true),
                    artem,
                    readPedestrians(scene));
            humanIndices = data.humanIndices;
            rivalIndices = data.rivalIndices;
            grishaIndices = data.grishaIndices;
            grishaGlassIndices = grisha.glassIndices;
            artemIndices = data.artemIndices;
            // Each index takes two units of clinicIndices, so 600 remaining give 300 indices.
            clinicNurseIndices = data.clinicIndices.remaining() / 2;
            pedestrianStarts = data.pedestrianStarts;
            pedestrianCounts = data.pedestrianCounts;
            joggerStarts = data.joggerStarts;
            joggerCounts = data.joggerCounts;
            paddleFirst = data.paddleFirst;
            paddleCount = data.paddleCount;
            program = scene.link(
                    "attribute vec3 aPos;attribute vec4 aUv,aColor;attribute vec2 aJointBlend;\n"
                    + "uniform mat4 uVP;uniform vec4 uPose[8];uniform vec3 uPalette[4],uLighting,uSun,uEye;\n"
                    + "uniform vec4 uSocialPose;\n"
                    + "uniform vec2 uResidentWetness;\n"
                    + "uniform vec2 uSeryogaFace;uniform float uSeryogaGrip;\n"
                    + "uniform vec2 uArtemCloth;\n"
                    + "uniform vec4 uStoryPose;uniform float uStoryHeadLift;\n"
                    + "uniform float uGrishaEarAngle,uMarkSeat;\n"
                    + "uniform vec4 uFallParts[36];uniform float uFallWeight;\n"
                    + "uniform vec4 uFeet;uniform vec3 uStepTurning;\n"
                    + "uniform float uFaceMode;uniform vec3 uResidentSkin;\n"
                    + "varying lowp vec3 vPaint;\n"
                    + "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
                    + "varying highp vec3 vPortraitUvKind;\n"
                    + "#else\n"
                    + "varying mediump vec3 vPortraitUvKind;\n"
                    + "#endif\n"
                    + "varying mediump vec3 vPortraitNormal,vPortraitView,vPortraitSun,vPortraitLighting;\n"
                    + "const float hip=0.875,knee=0.485,ankle=0.112,shoulder=1.395,elbow=1.112;\n"
                    + "vec2 rot(vec2 v,vec2 r){return vec2(r.x*v.x-r.y*v.y,r.y*v.x+r.x*v.y);}\n"
                    // jacketRamp gives a smoothstep and its derivative; moveJacket pushes the
                    // jacket's front panel out by uArtemCloth and bends the normals to match.
                    + "vec2 jacketRamp(float value,float lo,float hi){\n"
                    + "  float t=clamp((value-lo)/(hi-lo),0.,1.);return vec2(t*t*(3.-2.*t),6.*t*(1.-t)/(hi-lo));\n"
                    + "}\n"
                    + "void moveJacket(inout vec3 p,inout vec3 n){\n"
                    + "  vec2 front=jacketRamp(-p.z,.057,.151),base=jacketRamp(p.y,1.035,1.181);\n"
                    + "  vec2 neck=jacketRamp(p.y,1.325,1.447),edge=jacketRamp(abs(p.x),.134,.184);\n"
                    + "  vec2 split=jacketRamp(p.x,-.074,.074);\n"
                    + "  float band=base.x*(1.-neck.x),rim=1.-edge.x;\n"
                    + "  float panel=mix(uArtemCloth.x,uArtemCloth.y,split.x);\n"
                    + "  vec3 slope=vec3(front.x*band*(rim*(uArtemCloth.y-uArtemCloth.x)*split.y\n"
                    + "                     -sign(p.x)*edge.y*panel),\n"
                    + "                  front.x*rim*(base.y*(1.-neck.x)-base.x*neck.y)*panel,\n"
                    + "                  -front.y*band*rim*panel);\n"
                    + "  vec3 axis=vec3(0.,1.,-.56);\n"
                    + "  n-=slope*dot(n,axis)/max(.4,1.+dot(slope,axis));\n"
                    + "  p+=axis*(front.x*band*rim*panel);\n"
                    + "}\n"
                    + "void jointPose(float part,inout vec3 p,inout vec3 n,inout vec3 mouth){\n"
                    + "  if(part==0.&&(uArtemCloth.x!=0.||uArtemCloth.y!=0.))moveJacket(p,n);\n"
                    + "  vec2 loweredHip=vec2(hip-uPose[1].y,0.);\n"
                    + "  if(part>=1.&&part<=6.){\n"
                    // uMarkSeat spreads the legs sideways below the hip.
                    + "    p.x+=(part<=3.?-1.:1.)*.23*uMarkSeat*clamp((hip-p.y)*2.28,0.,1.);\n"
                    + "    vec4 legs=part<=3.?uPose[2]:uPose[3];\n"
                    + "    float section=part<=3.?part:part-3.;\n"
                    + "    vec2 kneecap=loweredHip+rot(vec2(knee-hip,0.),legs.xy);\n"
                    + "    if(section==1.){p.yz=loweredHip+rot(p.yz-vec2(hip,0.),legs.xy);n.yz=rot(n.yz,legs.xy);}\n"
                    + "    else if(section==2.){p.yz=kneecap+rot(p.yz-vec2(knee,0.),legs.zw);n.yz=rot(n.yz,legs.zw);}\n"
                    + "    else{\n"
                    + "      bool left=part<=3.;float pitch=left?uFeet.x:uFeet.y,turn=left?uStepTurning.x:uStepTurning.y;\n"
                    + "      vec2 roll=vec2(cos(pitch),sin(pitch)),yaw=vec2(cos(turn),sin(turn));\n"
                    + "      vec2 joint=kneecap+rot(vec2(ankle-knee,0.),legs.zw);\n"
                    + "      p.yz=joint+rot(p.yz-vec2(ankle,0.),roll);n.yz=rot(n.yz,roll);\n"
                    + "      vec2 pivot=vec2(left?-.102:.102,joint.y);p.xz=pivot+rot(p.xz-pivot,yaw);\n"
                    + "      n.xz=rot(n.xz,yaw);\n"
                    + "    }\n"
                    // uFeet.zw shift each leg sideways, fading out toward the hip.
                    + "    float sideShift=part<=3.?uFeet.z:uFeet.w;\n"
                    + "    p.x+=sideShift*(1.-smoothstep(ankle,hip,aPos.y));\n"
                    + "  }else{\n"
                    // Parts 11 and 12 belong to the head, parts 7 to 10 to the arms.
                    + "    if(part==11.||part==12.){\n"
                    // Swings and lifts the ears (part 12) around a root beside the head.
                    + "      if(part==12.&&uGrishaEarAngle!=0.){\n"
                    + "        float side=sign(p.x);vec3 root=vec3(side*.071,1.597+.0011*side,.019);\n"
                    + "        vec3 offset=p-root;float flex=smoothstep(.012,.082,length(offset));\n"
                    + "        float sweep=uGrishaEarAngle*flex;\n"
                    + "        vec2 hinge=vec2(cos(sweep),side*sin(sweep));\n"
                    + "        p.xz=root.xz+rot(offset.xz,hinge);n.xz=rot(n.xz,hinge);\n"
                    + "        float lift=.30*sweep;vec2 tilt=vec2(cos(lift),side*sin(lift));\n"
                    + "        p.xy=root.xy+rot(p.xy-root.xy,tilt);n.xy=rot(n.xy,tilt);\n"
                    + "      }\n"
                    + "      if(uSeryogaFace.y!=0.){\n"
                    + "        float y=p.y-(uSeryogaFace.y<0.?.018:0.);\n"
                    + "        float jaw=smoothstep(1.486,1.523,y)*(1.-smoothstep(1.529,1.539,y));\n"
                    + "        float lip=(1.-smoothstep(.015,.041,abs(p.x)))*smoothstep(.059,.088,-p.z);\n"
                    + "        p.y-=.014*jaw*lip*abs(uSeryogaFace.y);\n"
                    + "      }\n"
                    // uSocialPose.z opens the mouth; the offset is handed back through mouth.
                    + "      if(uSocialPose.z>0.){\n"
                    + "        float y=p.y-uSocialPose.w;\n"
                    + "        float front=smoothstep(.059,.095,-p.z);\n"
                    + "        float lip=(1.-smoothstep(.014,.042,abs(p.x)))*front;\n"
                    + "        float lower=smoothstep(-.046,-.025,y)*(1.-smoothstep(-.012,.006,y));\n"
                    + "        p.y-=.015*uSocialPose.z*lower*lip;\n"
                    + "        p.z+=.004*uSocialPose.z*lower*lip;\n"
                    + "        mouth=vec3(p.x,p.y-uSocialPose.w,-front*uSocialPose.z);\n"
                    + "      }\n"
                    + "      float headPitch=uSeryogaFace.x+uStoryPose.y+uSocialPose.x;\n"
                    + "      if(headPitch!=0.){\n"
                    + "        vec2 pivot=vec2(1.52,-.014),tilt=vec2(cos(headPitch),sin(headPitch));\n"
                    + "        p.yz=pivot+rot(p.yz-pivot,tilt);n.yz=rot(n.yz,tilt);\n"
                    + "      }\n"
                    + "      p.z-=uStoryHeadLift*smoothstep(1.462,1.531,p.y);\n"
                    + "      vec2 neck=vec2(0.,-.014);p.xz=neck+rot(p.xz-neck,uPose[7].zw);n.xz=rot(n.xz,uPose[7].zw);\n"
                    + "    }else if(part>=7.){\n"
                    + "      vec4 arms=part<=8.?uPose[4]:uPose[5];\n"
                    + "      if(part==7.||part==9.){p.yz=vec2(shoulder,0.)+rot(p.yz-vec2(shoulder,0.),arms.xy);n.yz=rot(n.yz,arms.xy);}\n"
                    + "      else{p.yz=vec2(shoulder,0.)+rot(vec2(elbow-shoulder,0.),arms.xy)+rot(p.yz-vec2(elbow,0.),arms.zw);n.yz=rot(n.yz,arms.zw);}\n"
                    // uSocialPose.y turns one arm around its shoulder, chosen by the sign.
                    + "      float turn=uSocialPose.y;\n"
                    + "      if((part<=8.&&turn<0.)||(part>=9.&&turn>0.)){\n"
                    + "        vec2 joint=vec2(sign(turn)*.196,0.),sweep=vec2(cos(turn),sin(turn));\n"
                    + "        p.xz=joint+rot(p.xz-joint,sweep);n.xz=rot(n.xz,sweep);\n"
                    + "      }\n"
                    + "      if((part==9.||part==10.)&&uSeryogaGrip!=0.){\n"
                    + "        vec2 pivot=vec2(.194,0.),turn=vec2(cos(uSeryogaGrip),sin(uSeryogaGrip));\n"
                    + "        p.xz=pivot+rot(p.xz-pivot,turn);n.xz=rot(n.xz,turn);\n"
                    + "      }\n"
                    + "      if(uStoryPose.x!=0.){\n"
                    + "        float side=part<=8.?-1.:1.;vec2 joint=vec2(side*.196,shoulder);\n"
                    + "        vec2 outward=vec2(cos(uStoryPose.x),side*sin(uStoryPose.x));\n"
                    + "        p.xy=joint+rot(p.xy-joint,outward);n.xy=rot(n.xy,outward);\n"
                    + "      }\n"
                    + "    }\n"
                    + "    p.yz=loweredHip+rot(p.yz-vec2(hip,0.),uPose[1].zw);n.yz=rot(n.yz,uPose[1].zw);\n"
                    + "    float sway=uStepTurning.z*smoothstep(hip,1.39,aPos.y);vec2 lean=vec2(cos(sway),sin(sway));\n"
                    + "    p.xy=vec2(0.,loweredHip.x)+rot(p.xy-vec2(0.,loweredHip.x),lean);n.xy=rot(n.xy,lean);\n"
                    + "  }\n"
                    + "}\n"
                    // Each part's fallen pose is three affine rows in uFallParts.
                    + "void fallenJoint(float part,out vec3 p,out vec3 n){\n"
                    + "  int i=3*int(clamp(part,0.,11.));vec4 point=vec4(aPos,1.);\n"
                    + "  vec4 a=uFallParts[i],b=uFallParts[i+1],c=uFallParts[i+2];\n"
                    + "  p=vec3(dot(a,point),dot(b,point),dot(c,point));\n"
                    + "  n=vec3(dot(a.xyz,aUv.xyz),dot(b.xyz,aUv.xyz),dot(c.xyz,aUv.xyz));\n"
                    + "}\n"
                    + "void main(){\n"
                    + "  vec3 p=aPos,n=aUv.xyz;float part=floor(aUv.w*127.+.5);\n"
                    + "  float second=floor(aJointBlend.x*255.+.5),bias=aJointBlend.y;\n"
                    + "  vPortraitUvKind=vec3(0.);\n"
                    + "  jointPose(part,p,n,vPortraitUvKind);\n"
                    + "  if(bias>0.){\n"
                    // Vertices near a joint blend toward the pose of a second part.
                    + "    vec3 q=aPos,m=aUv.xyz,mouth=vec3(0.);jointPose(second,q,m,mouth);\n"
                    + "    p=mix(p,q,bias);n=mix(n,m,bias);\n"
                    + "  }\n"
                    + "  vec3 scale=uPose[7].xyx;p*=scale;n/=scale;\n"
                    // uStoryPose.z rolls the whole body in the XY plane.
                    + "  if(uStoryPose.z!=0.){\n"
                    + "    vec2 roll=vec2(cos(uStoryPose.z),sin(uStoryPose.z));p.xy=rot(p.xy,roll);n.xy=rot(n.xy,roll);\n"
                    + "  }\n"
                    // Facing yaw first, then the tilt given by uPose[6].
                    + "  vec2 yaw=vec2(uPose[0].w,uPose[1].x);p.xz=rot(p.xz,yaw);n.xz=rot(n.xz,yaw);\n"
                    + "  vec2 away=uPose[6].xy,r=uPose[6].zw;float depth=dot(p.xz,away),normalDepth=dot(n.xz,away);\n"
                    + "  p.xz+=away*(p.y*r.y+depth*(r.x-1.));p.y=r.x*p.y-r.y*depth+.19*r.y;\n"
                    + "  p.y+=.19*r.y*uStoryPose.w;\n"
                    + "  n.xz+=away*(n.y*r.y+normalDepth*(r.x-1.));n.y=r.x*n.y-r.y*normalDepth;\n"
                    + "  vec3 world=p+uPose[0].xyz;\n"
                    + "  if(uFallWeight>0.){\n"
                    + "    vec3 fallen,fallenNormal;fallenJoint(part,fallen,fallenNormal);\n"
                    + "    if(bias>0.){\n"
                    + "      vec3 q,m;fallenJoint(second,q,m);\n"
                    + "      fallen=mix(fallen,q,bias);fallenNormal=mix(fallenNormal,m,bias);\n"
                    + "    }\n"
                    + "    world=mix(world,fallen,uFallWeight);n=mix(n,fallenNormal,uFallWeight);\n"
                    + "  }\n"
                    + "  n=normalize(n);\n"
                    // Colour alpha selects the material; materials 0-3 are tinted by the palette.
                    + "  float material=floor(aColor.a*255.+.5);vec3 color=aColor.rgb;\n"
                    + "  if(material==0.)color*=uPalette[0];else if(material==1.)color*=uPalette[1];\n"
                    + "  else if(material==2.)color*=uPalette[2];else if(material==3.)color*=uPalette[3];\n"
                    + "  if(uFaceMode==1.&&material==2.)color=uResidentSkin;\n"
                    // Wetness darkens the body, and the head only near its top.
                    + "  float wet=part<11.?uResidentWetness.x:uResidentWetness.y*smoothstep(1.57,1.70,aPos.y);\n"
                    + "  color*=1.-.23*wet;\n"
                    + "  vec3 sun=normalize(uSun);\n"
                    + "  float light=.63+.35*max(dot(n,sun),0.)+.10*max(n.y,0.);\n"
                    + "  vec3 h=normalize(sun+normalize(uEye-world));\n"
                    + "  float sheen=(.052+.039*wet)*pow(max(dot(n,h),0.),14.);\n"
                    + "  vPaint=clamp((color*light+sheen)*uLighting,0.,1.);\n"
                    // Materials 5 and up are textured; except for material 6 their UV is packed
                    // into the colour bytes, 12 bits per coordinate.
                    + "  vPortraitNormal=vec3(0.);vPortraitView=vec3(0.);\n"
                    + "  vPortraitSun=vec3(0.);vPortraitLighting=vec3(0.);\n"
                    + "  if(material>=5.){\n"
                    + "    vPortraitUvKind.z=material-4.;\n"
                    + "    if(material!=6.){\n"
                    + "      vec3 bytes=floor(aColor.rgb*255.+.5);\n"
                    + "      vec2 low=vec2(floor(bytes.b/16.),mod(bytes.b,16.));\n"
                    + "      vPortraitUvKind.xy=(bytes.rg*16.+low)/4095.;\n"
                    + "    }\n"
                    + "    vPortraitNormal=n;vPortraitView=uEye-world;vPortraitSun=sun;\n"
                    + "    vPortraitLighting=uLighting*(1.-.23*wet);\n"
                    + "  }\n"
                    // Kind -2 makes the fragment shader discard these head fragments in face mode.
                    + "  if(uFaceMode==1.&&part==11.&&material!=0.)vPortraitUvKind.z=-2.;\n"
                    + "  gl_Position=uVP*vec4(world,1.);\n"
                    + "}\n",
                    "#ifdef GL_OES_standard_derivatives\n"
                    + "#extension GL_OES_standard_derivatives : enable\n"
                    + "#endif\n"
                    + "precision mediump float;varying lowp vec3 vPaint;uniform sampler2D uPortrait;\n"
                    + "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
                    + "varying highp vec3 vPortraitUvKind;\n"
                    + "#else\n"
                    + "varying mediump vec3 vPortraitUvKind;\n"
                    + "#endif\n"
                    + "varying mediump vec3 vPortraitNormal,vPortraitView,vPortraitSun,vPortraitLighting;\n"
                    // Tilts n by a height slope, using screen-space derivatives when the extension
                    // is available and a fixed tangent frame otherwise.
                    + "vec3 bumpNormal(vec3 n,vec2 slope){\n"
                    + "#ifdef GL_OES_standard_derivatives\n"
                    + "  vec3 dx=-256.*dFdx(vPortraitView),dy=-256.*dFdy(vPortraitView);\n"
                    + "  vec2 ux=256.*dFdx(vPortraitUvKind.xy),uy=256.*dFdy(vPortraitUvKind.xy);\n"
                    + "  vec3 x=cross(dy,n),y=cross(n,dx);\n"
                    + "  vec3 t=x*ux.x+y*uy.x,b=x*ux.y+y*uy.y;\n"
                    + "  float q=max(dot(t,t),dot(b,b));\n"
                    + "  if(q>.0001&&q<8192.)return normalize(n-(t*slope.x+b*slope.y)*inversesqrt(q));\n"
                    + "#endif\n"
                    + "  vec3 tangent=cross(n,vec3(0.,1.,0.));\n"
                    + "  if(dot(tangent,tangent)<.01)tangent=cross(n,vec3(1.,0.,0.));\n"
                    + "  tangent=normalize(tangent);\n"
                    + "  return normalize(n-tangent*slope.x-cross(n,tangent)*slope.y);\n"
                    + "}\n"
                    + "vec4 glassColor(vec3 n,vec3 view,vec3 halfway){\n"
                    + "  n=faceforward(n,-view,n);\n"
                    + "  float fresnel=pow(1.-clamp(dot(n,view),0.,1.),4.);\n"
                    + "  float horizon=reflect(-view,n).y;\n"
                    + "  float sky=smoothstep(-.035,.16,horizon)*(1.-smoothstep(.32,.57,horizon));\n"
                    + "  float glint=pow(max(dot(n,halfway),0.),52.);\n"
                    + "  vec3 reflection=mix(vec3(.48,.57,.70),vec3(.72,.81,.95),sky);\n"
                    + "  reflection=reflection*(.50+.50*vPortraitLighting)+.30*glint;\n"
                    + "  float opacity=min(.115,.022+.052*fresnel+.024*sky+.032*glint);\n"
                    + "  return vec4(clamp(reflection,0.,1.),opacity);\n"
                    + "}\n"
                    + "void main(){\n"
                    + "  float kind=vPortraitUvKind.z;\n"
                    + "  if(kind< -1.)discard;\n"
                    + "  if(kind<.5){\n"
                    + "    vec3 paint=vPaint;\n"
                    + "    if(kind<0.&&abs(vPortraitUvKind.y)<.024){\n"
                    + "      float open=-kind;\n"
                    // Negative kinds darken a seam line that widens as the mouth opens.
                    + "      vec2 seam=vec2(vPortraitUvKind.x/.033,(vPortraitUvKind.y+.006*open)/(.002+.010*open));\n"
                    + "      paint*=1.-.58*open*(1.-smoothstep(.40,1.,dot(seam,seam)));\n"
                    + "    }\n"
                    + "    gl_FragColor=vec4(paint,1.);return;\n"
                    + "  }\n"
                    + "  vec3 n=normalize(vPortraitNormal),view=normalize(vPortraitView);\n"
                    + "  vec3 sun=normalize(vPortraitSun),sum=sun+view;\n"
                    + "  vec3 halfway=sum*inversesqrt(max(dot(sum,sum),.0001));\n"
                    + "  if(kind>1.5&&kind<2.5){gl_FragColor=glassColor(n,view,halfway);return;}\n"
                    + "  vec4 skin=texture2D(uPortrait,vPortraitUvKind.xy);\n"
                    // Kinds above 6.5: skin bumped by the alpha height map, fading with distance.
                    + "  if(kind>6.5){\n"
                    + "    float relief=1.-smoothstep(2.5,32.,dot(vPortraitView,vPortraitView));\n"
                    + "    if(relief>0.){\n"
                    + "      const float texel=1./2048.;\n"
                    + "      float du=texture2D(uPortrait,vPortraitUvKind.xy+vec2(texel,0.)).a-skin.a;\n"
                    + "      float dv=skin.a-texture2D(uPortrait,vPortraitUvKind.xy-vec2(0.,texel)).a;\n"
                    + "      n=bumpNormal(n,clamp(vec2(du,dv)*1.75,-.095,.095)*relief);\n"
                    + "    }\n"
                    + "    float light=.57+.35*smoothstep(-.28,.95,dot(n,sun))+.09*max(0.,n.y);\n"
                    + "    float sheen=kind<7.5?.017:.037;\n"
                    + "    float glint=sheen*pow(max(dot(n,halfway),0.),kind<7.5?11.:25.);\n"
                    + "    gl_FragColor=vec4(clamp((skin.rgb*light+glint)*vPortraitLighting,0.,1.),1.);return;\n"
                    + "  }\n"
                    + "  if(kind>5.5){\n"
                    + "    float strands=skin.a;if(strands<.025)discard;\n"
                    + "    float light=.73+.27*smoothstep(-.35,.90,dot(n,sun));\n"
                    + "    gl_FragColor=vec4(skin.rgb*light*vPortraitLighting,.76*strands);return;\n"
                    + "  }\n"
                    + "  if(kind>4.5){\n"
                    + "    if(skin.a<.42)discard;\n"
                    + "    n=faceforward(n,-view,n);\n"
                    + "    float light=.72+.27*max(dot(n,sun),0.)+.10*max(n.y,0.);\n"
                    + "    float shine=.023*pow(max(dot(n,halfway),0.),21.);\n"
                    + "    gl_FragColor=vec4(clamp((skin.rgb*light+shine)*vPortraitLighting,0.,1.),1.);return;\n"
                    + "  }\n"
                    + "  if(kind>3.5){\n"
                    + "    float light=.69+.33*smoothstep(-.3,.9,dot(n,sun));\n"
                    + "    float shine=.071*pow(max(dot(n,halfway),0.),36.);\n"
                    + "    gl_FragColor=vec4(clamp((skin.rgb*light+shine)*vPortraitLighting,0.,1.),1.);return;\n"
                    + "  }\n"
                    // Remaining kinds: alpha is a height map whose slopes bump the normal near the camera.
                    + "  float relief=1.-smoothstep(9.,64.,dot(vPortraitView,vPortraitView));\n"
                    + "  if(relief>0.){\n"
                    + "    float texel=kind>2.5?1./2048.:1./1024.;\n"
                    + "    float du=texture2D(uPortrait,vPortraitUvKind.xy+vec2(texel,0.)).a-skin.a;\n"
                    + "    float dv=skin.a-texture2D(uPortrait,vPortraitUvKind.xy-vec2(0.,texel)).a;\n"
                    + "    n=bumpNormal(n,clamp(vec2(du,dv)*2.1,-.069,.069)*relief);\n"
                    + "  }\n"
                    + "  float light=.64+.29*smoothstep(-.20,.88,dot(n,sun))+.07*max(n.y,0.);\n"
                    + "  float glint=.034*pow(max(dot(n,halfway),0.),33.);\n"
                    + "  vec3 fill=kind>2.5?vec3(.051,.028,.018)*(1.-max(dot(n,sun),0.)):vec3(0.);\n"
                    + "  vec3 color=(skin.rgb*(light+fill)+glint)*vPortraitLighting;\n"
                    + "  gl_FragColor=vec4(clamp(color,0.,1.),1.);\n"
                    + "}\n");
            // The attribute may be absent from the linked program, so the location can be -1. The
            // constant (0, 0) is what any mesh drawn without a blend array reads. That gives a
            // blend weight of 0, so only the primary part's pose applies.
            jointBlend = GLES20.glGetAttribLocation(program, "aJointBlend");
            if (jointBlend >= 0) GLES20.glVertexAttrib2f(jointBlend, 0, 0);
            matrix = GLES20.glGetUniformLocation(program, "uVP");
            // Uniform arrays are looked up by their first element so that uPose, uFallParts and
            // uPalette can each be uploaded in one call starting at index 0.
            poseUniform = GLES20.glGetUniformLocation(program, "uPose[0]");
            socialPoseUniform = GLES20.glGetUniformLocation(program, "uSocialPose");
            feetUniform = GLES20.glGetUniformLocation(program, "uFeet");
            stepTurningUniform = GLES20.glGetUniformLocation(program, "uStepTurning");
            faceModeUniform = GLES20.glGetUniformLocation(program, "uFaceMode");
            faceSkinUniform = GLES20.glGetUniformLocation(program, "uResidentSkin");
            ragdollUniform = GLES20.glGetUniformLocation(program, "uFallParts[0]");
            ragdollWeightUniform = GLES20.glGetUniformLocation(program, "uFallWeight");
            wetnessUniform = GLES20.glGetUniformLocation(program, "uResidentWetness");
            markSeatUniform = GLES20.glGetUniformLocation(program, "uMarkSeat");
            seryogaFaceUniform = GLES20.glGetUniformLocation(program, "uSeryogaFace");
            seryogaGripUniform = GLES20.glGetUniformLocation(program, "uSeryogaGrip");
            storyPoseUniform = GLES20.glGetUniformLocation(program, "uStoryPose");
            storyHeadLiftUniform = GLES20.glGetUniformLocation(program, "uStoryHeadLift");
            grishaEarUniform = GLES20.glGetUniformLocation(program, "uGrishaEarAngle");
            artemClothUniform = GLES20.glGetUniformLocation(program, "uArtemCloth");
            paletteUniform = GLES20.glGetUniformLocation(program, "uPalette[0]");
            lightingUniform = GLES20.glGetUniformLocation(program, "uLighting");
            sunUniform = GLES20.glGetUniformLocation(program, "uSun");
            eyeUniform = GLES20.glGetUniformLocation(program, "uEye");
            // Each mesh gets its own buffer pair and array object. The Seryoga pair is filled
            // later by loadSeryoga.
            uploadMesh(vertexArrays, buffers, vao, data.vertices, data.indices);
            uploadMesh(vertexArrays, clinicBuffers, clinicVao, data.clinicVertices, data.clinicIndices);
            uploadMesh(vertexArrays, activityBuffers, activityVao, data.activityVertices, data.activityIndices);
            try {
                // The portraits are loaded on unit 2, the unit uPortrait samples. A failure here
                // is not caught locally and aborts the load.
                portraitTexture = scene.texture("grisha-portrait.webp", 2, false);
                if (artem != null) artemTexture = scene.texture("artem-portrait.webp", 2, false);
            } finally {
                // Runs whether or not the portrait loads succeed, so unit 2 ends up holding the
                // shared body texture rather than the last portrait bound.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bodyTexture);
            }
            // glUniform1i applies to the program in use, so the program must be bound first. The
            // sampler unit is set once here and stays with the program.
            GLES20.glUseProgram(program);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uPortrait"), 2);
            // Detailed faces are optional: any failure is logged and loading goes on.
            try { loadResidentFaces(scene, vertexArrays); }
            catch (Exception failure) { Log.w("PearlWalk", "Detailed resident faces could not be loaded", failure); }
            try {
                // Resident bodies are loaded only when the faces produced a texture; faceTexture
                // was reset to zero at the start of this load.
                if (faceTexture != 0) loadResidentBodies(scene, vertexArrays);
            } catch (Exception failure) {
                Log.w("PearlWalk", "Detailed resident bodies could not be loaded", failure);
            }
            // Only an IOException is absorbed here. Any other exception from loadSeryoga reaches
            // the outer catch and aborts the whole load.
            try { loadSeryoga(scene, vertexArrays); }
            catch (IOException failure) { Log.w("PearlWalk", "Seryoga\u2019s miniature could not be loaded", failure); }
            // The dog is given the same shared body texture. Any failure is logged and does not
            // stop the characters from loading.
            try { markDog.load(scene, vertexArrays, bodyTexture); }
            catch (Exception failure) { Log.w("PearlWalk", "Mark\u2019s park skin could not be loaded", failure); }
        } catch (Exception failure) {
            // Frees whatever this attempt created before rethrowing, so the caller sees the
            // original failure.
            release();
            throw failure;
        }
    }

}
