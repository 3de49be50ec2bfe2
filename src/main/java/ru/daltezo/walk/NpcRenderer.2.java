package ru.daltezo.walk;

final class NpcRenderer {

    /**
     * Vertex attributes carry packed values. aUv.w holds the part index scaled by 1/127 and
     * aColor.a holds the material scaled by 1/255. Both are read back with floor(x*k+.5), so part
     * 11 arrives as 11/127. aJointBlend.x names a second part on a 1/255 scale and aJointBlend.y
     * is its weight. The second pose runs only when that weight is above zero, and its mouth
     * output is thrown away.
     */
    private static final String VERTEX =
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
                    + "    float sideShift=part<=3.?uFeet.z:uFeet.w;\n"
                    + "    p.x+=sideShift*(1.-smoothstep(ankle,hip,aPos.y));\n"
                    + "  }else{\n"
                    + "    if(part==11.||part==12.){\n"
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
                    + "void fallenJoint(float part,out vec3 p,out vec3 n){\n"
                    + "  int i=3*int(clamp(part,0.,11.));vec4 point=vec4(aPos,1.);\n"
                    + "  vec4 a=uFallParts[i],b=uFallParts[i+1],c=uFallParts[i+2];\n"
                    + "  p=vec3(dot(a,point),dot(b,point),dot(c,point));\n"
                    + "  n=vec3(dot(a.xyz,aUv.xyz),dot(b.xyz,aUv.xyz),dot(c.xyz,aUv.xyz));\n"
                    + "}\n"
                    + "void main(){\n"
                    + "  vec3 p=aPos,n=aUv.xyz;float part=floor(aUv.w*127.+.5);\n"
                    + "  float second=floor(aJointBlend.x*255.+.5),bias=aJointBlend.y;\n"
                    // Reset the texture layer/UV: non-portrait limbs do not request it.
                    + "  vPortraitUvKind=vec3(0.);\n"
                    + "  jointPose(part,p,n,vPortraitUvKind);\n"
                    + "  if(bias>0.){\n"
                    + "    vec3 q=aPos,m=aUv.xyz,mouth=vec3(0.);jointPose(second,q,m,mouth);\n"
                    + "    p=mix(p,q,bias);n=mix(n,m,bias);\n"
                    + "  }\n"
                    + "  vec3 scale=uPose[7].xyx;p*=scale;n/=scale;\n"
                    + "  if(uStoryPose.z!=0.){\n"
                    + "    vec2 roll=vec2(cos(uStoryPose.z),sin(uStoryPose.z));p.xy=rot(p.xy,roll);n.xy=rot(n.xy,roll);\n"
                    + "  }\n"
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
                    + "  float material=floor(aColor.a*255.+.5);vec3 color=aColor.rgb;\n"
                    + "  if(material==0.)color*=uPalette[0];else if(material==1.)color*=uPalette[1];\n"
                    + "  else if(material==2.)color*=uPalette[2];else if(material==3.)color*=uPalette[3];\n"
                    + "  if(uFaceMode==1.&&material==2.)color=uResidentSkin;\n"
                    + "  float wet=part<11.?uResidentWetness.x:uResidentWetness.y*smoothstep(1.57,1.70,aPos.y);\n"
                    + "  color*=1.-.23*wet;\n"
                    + "  vec3 sun=normalize(uSun);\n"
                    + "  float light=.63+.35*max(dot(n,sun),0.)+.10*max(n.y,0.);\n"
                    + "  vec3 h=normalize(sun+normalize(uEye-world));\n"
                    + "  float sheen=(.052+.039*wet)*pow(max(dot(n,h),0.),14.);\n"
                    + "  vPaint=clamp((color*light+sheen)*uLighting,0.,1.);\n"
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
                    + "  if(uFaceMode==1.&&part==11.&&material!=0.)vPortraitUvKind.z=-2.;\n"
                    + "  gl_Position=uVP*vec4(world,1.);\n"
                    + "}\n";

    /**
     * A palette of 1.0 in every channel leaves the vertex colours unchanged, so styles built only
     * from WHITE differ just in height and width.
     */
    private static final int WHITE = 0xFFFFFF;
    private static final float[] PEDESTRIAN_MOUTH_HEIGHTS =
            {1.58f, 1.547f, 1.592f, 1.559f, 1.575f, 1.548f};
    private static final int[] SPECTATOR_FACES = {0, 2, 8, 4, 10};
    private static final Style PEDESTRIAN_STYLE =
            new Style(WHITE, WHITE, WHITE, WHITE, 1.00f, 1.00f);
    /**
     * Entries 0 and 2 share the PEDESTRIAN_STYLE instance.
     */
    private static final Style[] SPECTATORS = {PEDESTRIAN_STYLE,
            new Style(WHITE, WHITE, WHITE, WHITE, .99f, 1.02f), PEDESTRIAN_STYLE,
            new Style(WHITE, WHITE, WHITE, WHITE, 1.07f, .98f),
            new Style(WHITE, WHITE, WHITE, WHITE, .94f, .96f),
            new Style(WHITE, WHITE, WHITE, WHITE, 1.03f, .97f)};
    /**
     * Arguments are coat, trousers, skin and hair as 0xRRGGBB, then the height and width factors.
     */
    private static final Style GRISHA = new Style(0x202124, 0x353b46, 0xd3a991, 0x231e1d,
            1, 1);
    private static final Style ARTEM = new Style(0x5d7d8a, 0x353b47, 0xc29c83, 0x403238,
            1, 1.19f);
    private static final Style SERYOGA = new Style(0xd3c7d6, 0x343238, 0xca9d85, 0x422c24,
            .98f, .95f);
    private static final Style CLINIC_NURSE = new Style(0xe2ece8, 0x487a84, 0xc49879,
            0x3c2c26, .99f, .90f);
    private static final Style NIKA_RUN = new Style(0x227f77, 0x1d343a, 0xc69e80,
            0x362725, 1, 1);
    private static final Style PASHA_RUN = new Style(0xb34d36, 0x2f383f, 0xb9856f,
            0x322c27, 1, 1);
    private static final Style TIKHON_RUN = new Style(0x496db0, 0x243247, 0xc69d81,
            0x322b27, 1, 1);
    private static final Style[] TRAFFIC_RIDERS =
            {new Style(0x3b4b58, 0x3c4654, 0x49515a, 0x343941, 1, 1),
                    new Style(0x744f3d, 0x3c4654, 0x49515a, 0x343941, 1, 1)};
    private static final Style[] HUMANS =
            {new Style(0x3f728a, 0x364354, 0xb9856f, 0x322c27, 1, 1),
                    new Style(0xa76c55, 0x373e46, 0xd6a78f, 0x5d4034, .95f, .91f),
                    new Style(0x667c58, 0x494944, 0x815d4e, 0x302e2c, 1.04f, 1.02f),
                    new Style(0x77657d, 0x3c4b55, 0xc39579, 0x3a2d2a, .98f, .92f),
                    new Style(0xb09668, 0x52504c, 0xc6a597, 0x535251, 1.02f, 1.05f),
                    new Style(0x68848a, 0x4b4648, 0x9a7264, 0x463933, .96f, .94f)};
    private static final Style[] COURIERS =
            {new Style(0x598b59, 0x414c48, 0xbd896d, 0x383d3e, 1, 1),
                    new Style(0x46754c, 0x414744, 0x8f624f, 0x333b40, .97f, .97f),
                    new Style(0x639360, 0x45514b, 0xd8ab90, 0x465144, 1.04f, 1.05f),
                    new Style(0xbc537a, 0x3d3f4b, 0xc89477, 0x4a4147, 1, 1),
                    new Style(0xa44067, 0x494650, 0xb48271, 0x5c4a51, 1.05f, .96f),
                    new Style(0xd36b8b, 0x443941, 0xd3a085, 0x4d3943, .95f, 1.02f),
                    new Style(0x4884be, 0x313e50, 0xcf9f83, 0x3d4855, 1, 1),
                    new Style(0x4677ad, 0x394752, 0xa36d58, 0x333b4b, 1.02f, 1.05f),
                    new Style(0x5795c7, 0x414b59, 0xc28f77, 0x45505a, .98f, .97f)};

    private final MarkDogRenderer markDog = new MarkDogRenderer();
    private int program;
    private final int[] buffers = new int[2];
    private final int[] vao = new int[1];
    private int matrix;
    private int thimbleIndices;
    private int rivalIndices;
    private int humanIndices;
    private int paletteUniform, lightingUniform, sunUniform, eyeUniform, poseUniform;
    private int bodyTexture;
    private int grishaIndices;
    private int artemIndices;
    private int paddleFirst;
    private int paddleCount;
    private boolean residentPaddle;
    private int[] residentVertexOffsets;
    private int[] residentIndexOffsets;
    private int[] residentCounts;
    private boolean residentSwimmer;
    private int residentTexture;
    private int faceTexture;
    private int artemTexture;
    private int portraitTexture;
    private int[] pedestrianStarts;
    private int[] pedestrianCounts;
    private int seryogaIndices;
    private int grishaGlassIndices;
    private int clinicNurseIndices;
    private int socialPoseUniform;
    private int artemClothUniform;
    private int grishaEarUniform;
    private int markSeatUniform;
    private int seryogaFaceUniform;
    private int seryogaGripUniform;
    private int jointBlend;
    private int[] joggerStarts;
    private int[] joggerCounts;
    private final int[] clinicBuffers = new int[2];
    private final int[] clinicVao = new int[1];
    private final int[] seryogaBuffers = new int[2];
    private final int[] seryogaVao = new int[1];
    private final int[] activityBuffers = new int[2];
    private final int[] activityVao = new int[1];
    private final int[] faceBuffers = new int[2];
    private final int[] faceArrays = new int[13];
    private final int[] faceStarts = new int[13];
    private final int[] faceVertexOffsets = new int[13];
    private final int[] faceCounts = new int[13];
    private int faceSkinUniform;
    private final int[] residentBuffers = new int[2];
    private final int[] residentArrays = new int[13];
    private final float[] faceMouth = new float[13];
    /**
     * One RGB triple for each of the 13 face slots.
     */
    private final float[] faceSkin = new float[13 * 3];
    private int faceModeUniform;
    /**
     * Eight vec4s, the size of uPose[8].
     */
    private final float[] pose = new float[32];
    /**
     * Four floats, the size of uSocialPose.
     */
    private final float[] socialPose = new float[4];
    private final float[] dailyFrame = new float[16];
    final DailyPropPose[] dailyProps = new DailyPropPose[13];
    /**
     * One flag per NpcDailySite.ALL entry, sized when the renderer is built.
     */
    final boolean[] dailyCoffeeTaken = new boolean[NpcDailySite.ALL.length];
    private LiveCutscene artemMotionClip;
    private float dailyGrip;
    private float dailyArmYaw;
    private BirthdayStageData.Npc sleepingArtem;
    private NpcDailyClips dailyClips;
    private final float[] grips = new float[32];
    private ArtemMotion worldArtemMotion;
    private ArtemMotion storyArtemMotion;
    private final NpcTravelPose travelPose = new NpcTravelPose();
    /**
     * 13*3+10 = 49 slots; walking and glassSlots use the same count.
     */
    private final ResidentSwim[] swims = new ResidentSwim[13 * 3 + 10];
    private final NpcWalkingPose[] walking = new NpcWalkingPose[13 * 3 + 10];
    private final float[] hallExtra = new float[5];
    /**
     * 48*3 = 144 floats = 36 vec4s, the size of uFallParts.
     */
    private final float[] ragdollPose = new float[48 * 3];
    private final int[] glassSlots = new int[13 * 3 + 10];
    private int ragdollUniform;
    private int ragdollWeightUniform;
    int dailyPropCount;
    private int wetnessUniform;
    private int stepTurningUniform;
    private int feetUniform;
    private int storyPoseUniform;
    private int storyHeadLiftUniform;
    /**
     * Starts at -1, which no non-negative id matches.
     */
    private int artemWorldId = -1;

    static final class DailyPropPose {
        float x, y, z, heading, tilt;
        boolean phone;
    }

    private static final class ResidentSwim {
        final WaterSystem session;
        final int id;
        final SwimPose pose = new SwimPose();
        float lastFrame;

        /**
         * lastFrame starts at the actor's elapsed time when this record is made.
         */
        ResidentSwim(NpcSystem.Actor actor) {
            session = actor.residentWater;
            id = actor.id;
            lastFrame = actor.elapsed;
        }
    }

    // Diffuse multipliers for materials 0-3: coat, trousers, skin, hair.
    private static final class Style {
        /**
         * Four RGB triples in coat, trousers, skin, hair order, matching uPalette[4].
         */
        final float[] palette = new float[12];
        final float height, width;

        /**
         * Bits above 0xFFFFFF are masked off and each channel maps to 0-1. For example 0x202124
         * gives (32, 33, 36)/255 ≈ (.125, .129, .141).
         */
        Style(int coat, int trousers, int skin, int hair, float height, float width) {
            int[] colors = {coat, trousers, skin, hair};
            for (int i = 0; i < colors.length; i++) {
                palette[i * 3] = ((colors[i] >> 16) & 255) / 255f;
                palette[i * 3 + 1] = ((colors[i] >> 8) & 255) / 255f;
                palette[i * 3 + 2] = (colors[i] & 255) / 255f;
            }
            this.height = height;
            this.width = width;
        }
    }
}
