/*
 * Draws every NPC figure with one GLES program whose vertex shader bends a shared jointed body by
 * part index, using 32 pose floats (uPose[8]) that the CPU fills for each actor. load builds the
 * procedural and asset meshes through MeshData and PortraitMesh, uploads them to buffer pairs
 * (with vertex arrays when asked), links the program and caches uniform locations; release frees
 * whatever load created, and load calls it itself when a required step throws. draw walks the
 * actor slots, culls, picks an index range and Style, writes the pose through setPose and its
 * helpers into the shared pose, socialPose, dailyGrip and dailyArmYaw fields, uploads uniforms and
 * draws, then zeroes each per-actor uniform in a finally block so the next actor starts neutral.
 * drawSeryoga and drawStory draw single figures on the same program. After binding a portrait,
 * face or resident texture, each path rebinds bodyTexture to texture unit 2.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** GLES rendering of NPC figures and pedestrians. */
final class NpcRenderer {
    /**
     * Asset names. PortraitMesh.read keys its checks on them: PORTRAIT_HEAD or PORTRAIT_BODY pick
     * the expected header when no name is given, the two SERYOGA names switch to the archive
     * rules, PORTRAIT_HEAD also admits part 12, and ARTEM_HEAD rejects lens triangles.
     */
    private static final String PORTRAIT_HEAD = "grisha-head.bin", PORTRAIT_BODY = "grisha-body.bin",
        ARTEM_HEAD = "artem-head.bin", ARTEM_ATLAS = "artem-portrait.webp", SERYOGA_ACTOR = "seryoga-actor.bin",
        SERYOGA_THIMBLE = "seryoga-thimble.bin", PEDESTRIANS = "pedestrians.bin";
    /**
     * Squared horizontal distances, compared with dx*dx + dz*dz from the camera; 100 means faces
     * are drawn within 10 units.
     */
    private static final float FACE_DETAIL_DISTANCE_SQUARED = 100f;
    /**
     * Residents whose fitted bodies are loaded keep their faces out to 13 units, since 169 is 13
     * squared.
     */
    private static final float RESIDENT_DETAIL_DISTANCE_SQUARED = 169f;
    /**
     * Pedestrians that are not spectators switch to their own mesh inside 30 units (900 is 30
     * squared); farther out they use the stock human block.
     */
    private static final float PEDESTRIAN_DETAIL_DISTANCE_SQUARED = 900f;
    /**
     * Unlike the other thresholds, glassesNear measures this one in three dimensions, from the eye
     * to a point 1.62 above the actor's y.
     */
    private static final float GLASS_DISTANCE_SQUARED = 100f;
    /**
     * Multiplies SERYOGA's width and height into pose[28] and pose[29]; .98 and .95 give scales of
     * about .156 and .151, so the figure is drawn at roughly 0.15 of the stock size.
     */
    private static final float SERYOGA_SCALE = .159f;
    /**
     * STRIDE is the 20-byte vertex: three position floats, three normal bytes plus the part byte,
     * three colour bytes plus the material byte. PORTRAIT_UNIT is texture unit 2. TORSO to HAIR,
     * PAINT, PORTRAIT and GLASS are material codes (byte 19); only materials 0 to 3 are tinted by
     * the palette.
     */
    private static final int STRIDE = 20, PORTRAIT_UNIT = 2, TORSO = 0, TROUSERS = 1, SKIN = 2, HAIR = 3;
    /**
     * LEFT_ARM here and RIGHT_ARM, HEAD and the thigh codes on the next line are part codes (byte
     * 15) that the vertex shader switches on: 1 to 3 are left thigh, shin and foot, 4 to 6 the
     * right leg, 7 and 8 the left upper arm and forearm, 9 and 10 the right arm, 11 the head.
     */
    private static final int PAINT = 4, PORTRAIT = 5, GLASS = 6, LEFT_ARM = 7, COAT = 0;
    private static final int HEAD = 11, RIGHT_ARM = 9, LEFT_THIGH = 1, RIGHT_THIGH = 4;
    /**
     * Joint heights in unposed model units, the same values the shader declares as constants;
     * STOCK_MOUTH_HEIGHT matches the y of the mouth strip laid by standardHead.
     */
    private static final float SHOULDER = 1.395f, STOCK_MOUTH_HEIGHT = 1.543f;
    private static final float HIP = .875f, ELBOW = 1.112f, KNEE = .485f, ANKLE = .112f;
    private static final float PALM_Y = .850f, PALM_Z = .018f, TOE_REACH = .170f, SERYOGA_SOLE = .009f;
    private static final float RIGHT_PALM_X = .196f;
    private static final float PI = (float) Math.PI;

    /**
     * Varyings declared identically in both shader stages. The packed texture coordinate and kind
     * use highp where the fragment stage supports it and mediump otherwise; the lighting varyings
     * are mediump.
     */
    private static final String PORTRAIT_VARYINGS = "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
        + "varying highp vec3 vPortraitUvKind;\n"
        + "#else\n"
        + "varying mediump vec3 vPortraitUvKind;\n"
        + "#endif\n"
        + "varying mediump vec3 vPortraitNormal,vPortraitView,vPortraitSun,vPortraitLighting;\n";

    /**
     * Fragment stage keyed on vPortraitUvKind.z. The vertex stage sets it to material minus 4 for
     * textured materials, 0 otherwise, -2 to hide a head, and jointPose writes minus the mouth
     * opening for lips. Below -1 the fragment is discarded; up to .5 it is the flat vPaint,
     * darkened along a seam when negative; 2 is translucent glass; above 6.5 bumped skin; about 6
     * alpha strands; about 5 alpha-tested; about 4 glossy; the remaining kinds sample uPortrait
     * and bump the normal from its alpha height near the camera.
     */
    private static final String FRAGMENT = "#ifdef GL_OES_standard_derivatives\n"
        + "#extension GL_OES_standard_derivatives : enable\n"
        + "#endif\n"
        + "precision mediump float;"
        + "varying lowp vec3 vPaint;"
        + "uniform sampler2D uPortrait;\n"
        + PORTRAIT_VARYINGS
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
        + "}\n";

    /**
     * Vertex stage. It reads the part from aUv.w times 127 and the material from aColor.a times
     * 255, poses the vertex with jointPose, optionally blends in a second part's pose by
     * aJointBlend, scales by uPose[7].xyx, rolls by uStoryPose.z, turns by the heading pair
     * uPose[0].w and uPose[1].x, tilts along the axis in uPose[6], translates by uPose[0].xyz and
     * blends toward the ragdoll transforms by uFallWeight. Lighting is baked into vPaint; textured
     * materials pass normal, view, sun and lighting on to the fragment stage.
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
     * All-white colour: each channel becomes 1.0 in the palette, so palette-tinted vertices keep
     * the colour stored in the mesh.
     */
    private static final int WHITE = 0xFFFFFF;
    /**
     * Mouth heights for the six pedestrian meshes, indexed by pedestrianModel and sent as
     * uSocialPose.w, the y around which the shader opens the mouth.
     */
    private static final float[] PEDESTRIAN_MOUTH_HEIGHTS =
            {1.58f, 1.547f, 1.592f, 1.559f, 1.575f, 1.548f};
    /**
     * Face bank entries for the story spectators, indexed by storySpectator; drawStory uses entry
     * 1, which is face 2.
     */
    private static final int[] SPECTATOR_FACES = {0, 2, 8, 4, 10};
    private static final Style PEDESTRIAN_STYLE =
            new Style(WHITE, WHITE, WHITE, WHITE, 1.00f, 1.00f);
    /**
     * Styles indexed by storySpectator; every entry keeps white colours and only the height and
     * width scales differ, for example .94 and .96 for entry 4.
     */
    private static final Style[] SPECTATORS = {PEDESTRIAN_STYLE,
            new Style(WHITE, WHITE, WHITE, WHITE, .99f, 1.02f), PEDESTRIAN_STYLE,
            new Style(WHITE, WHITE, WHITE, WHITE, 1.07f, .98f),
            new Style(WHITE, WHITE, WHITE, WHITE, .94f, .96f),
            new Style(WHITE, WHITE, WHITE, WHITE, 1.03f, .97f)};
    /**
     * Arguments are coat, trousers, skin and hair colours as 0xRRGGBB, then the height and width
     * scales that setPose writes to pose[29] and pose[28].
     */
    private static final Style GRISHA = new Style(0x202124, 0x353b46, 0xd3a991, 0x231e1d,
            1, 1);
    /**
     * A width of 1.19 widens both x and z of this figure, since the shader multiplies positions by
     * uPose[7].xyx.
     */
    private static final Style ARTEM = new Style(0x5d7d8a, 0x353b47, 0xc29c83, 0x403238,
            1, 1.19f);
    private static final Style SERYOGA = new Style(0xd3c7d6, 0x343238, 0xca9d85, 0x422c24,
            .98f, .95f);
    /**
     * Used for a story actor with appearance 8; draw adds the clinic cap and badge over this body.
     */
    private static final Style CLINIC_NURSE = new Style(0xe2ece8, 0x487a84, 0xc49879,
            0x3c2c26, .99f, .90f);
    /**
     * NIKA_RUN, PASHA_RUN and TIKHON_RUN are the tracksuits that tracksuit picks for resident
     * joggers by persona.
     */
    private static final Style NIKA_RUN = new Style(0x227f77, 0x1d343a, 0xc69e80,
            0x362725, 1, 1);
    private static final Style PASHA_RUN = new Style(0xb34d36, 0x2f383f, 0xb9856f,
            0x322c27, 1, 1);
    private static final Style TIKHON_RUN = new Style(0x496db0, 0x243247, 0xc69d81,
            0x322b27, 1, 1);
    /**
     * Traffic actors index this array by appearance with no modulo, so their appearance must be 0
     * or 1 here.
     */
    private static final Style[] TRAFFIC_RIDERS =
            {new Style(0x3b4b58, 0x3c4654, 0x49515a, 0x343941, 1, 1),
                    new Style(0x744f3d, 0x3c4654, 0x49515a, 0x343941, 1, 1)};
    /**
     * Default styles, picked by appearance modulo the array length; a negative remainder is moved
     * back into range, so appearance -1 picks the last entry.
     */
    private static final Style[] HUMANS =
            {new Style(0x3f728a, 0x364354, 0xb9856f, 0x322c27, 1, 1),
                    new Style(0xa76c55, 0x373e46, 0xd6a78f, 0x5d4034, .95f, .91f),
                    new Style(0x667c58, 0x494944, 0x815d4e, 0x302e2c, 1.04f, 1.02f),
                    new Style(0x77657d, 0x3c4b55, 0xc39579, 0x3a2d2a, .98f, .92f),
                    new Style(0xb09668, 0x52504c, 0xc6a597, 0x535251, 1.02f, 1.05f),
                    new Style(0x68848a, 0x4b4648, 0x9a7264, 0x463933, .96f, .94f)};
    /**
     * Styles for RIVAL actors, picked the same way as HUMANS; with nine entries appearance 10
     * picks entry 1.
     */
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

    /**
     * Draws the story dog after the crowd; load, release and draw forward to it.
     */
    private final MarkDogRenderer markDog = new MarkDogRenderer();
    /**
     * Linked program handle; 0 means not loaded, and every draw method returns early on it.
     */
    private int program;
    /**
     * Main vertex and index buffers holding the human, rival, grisha, artem and pedestrian blocks
     * in that order.
     */
    private final int[] buffers = new int[2];
    /**
     * Vertex array of the main mesh, or 0 without vertex arrays, in which case bindMesh sets the
     * attribute pointers on every bind.
     */
    private final int[] vao = new int[1];
    private int matrix;
    /**
     * Index count of the thimble, which sits right after the actor's indices in the seryoga
     * buffers.
     */
    private int thimbleIndices;
    private int rivalIndices;
    /**
     * Index counts of the first blocks; later ranges start from sums such as humanIndices +
     * rivalIndices, so draw, drawStory and drawGlasses derive offsets from these.
     */
    private int humanIndices;
    private int paletteUniform, lightingUniform, sunUniform, eyeUniform, poseUniform;
    /**
     * Texture kept bound to unit 2 between draws; the caller passes it in, and release clears the
     * field without deleting it.
     */
    private int bodyTexture;
    /**
     * Index count of the whole grisha block, including the lens triangles that close it.
     */
    private int grishaIndices;
    private int artemIndices;
    /**
     * Paddle range inside the activity index buffer, counted in indices.
     */
    private int paddleFirst;
    private int paddleCount;
    /**
     * Per-actor flags cleared by uploadPose and set by residentTravel, then read by draw for the
     * same actor.
     */
    private boolean residentPaddle;
    /**
     * Byte offsets and index counts of each resident body, from NpcResidentBodies.
     */
    private int[] residentVertexOffsets;
    private int[] residentIndexOffsets;
    private int[] residentCounts;
    private boolean residentSwimmer;
    private int residentTexture;
    private int faceTexture;
    private int artemTexture;
    private int portraitTexture;
    /**
     * Index start and count of each pedestrian mesh in the main buffer; empty arrays when the
     * pedestrian asset is missing.
     */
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
    /**
     * Location of aJointBlend, or -1 when the linked program lacks it; resident bodies cannot load
     * without it.
     */
    private int jointBlend;
    /**
     * Index ranges of the jogger variants in the activity buffer: entry 0 wears the stock head,
     * entry i + 1 the head of pedestrian mesh i.
     */
    private int[] joggerStarts;
    private int[] joggerCounts;
    private final int[] clinicBuffers = new int[2];
    private final int[] clinicVao = new int[1];
    private final int[] seryogaBuffers = new int[2];
    private final int[] seryogaVao = new int[1];
    private final int[] activityBuffers = new int[2];
    private final int[] activityVao = new int[1];
    private final int[] faceBuffers = new int[2];
    /**
     * One vertex array per face entry, since each face has its own vertex byte offset baked into
     * its attribute pointers; all stay 0 without vertex arrays.
     */
    private final int[] faceArrays = new int[13];
    /**
     * Byte offsets into the face index buffer, passed straight to glDrawElements without scaling.
     */
    private final int[] faceStarts = new int[13];
    private final int[] faceVertexOffsets = new int[13];
    private final int[] faceCounts = new int[13];
    private int faceSkinUniform;
    private final int[] residentBuffers = new int[2];
    private final int[] residentArrays = new int[13];
    /**
     * Mouth height per face entry, used as uSocialPose.w when an actor with that face speaks.
     */
    private final float[] faceMouth = new float[13];
    /**
     * Skin colour per face entry as three floats, uploaded to uResidentSkin from offset face * 3.
     */
    private final float[] faceSkin = new float[13 * 3];
    private int faceModeUniform;
    /**
     * Pose sent as uPose[8]: 0-2 root position, 3-4 cos and sin of heading, 5 hip drop, 6-7 torso
     * pitch, 8-11 left thigh and shin, 12-15 right leg, 16-19 left upper arm and forearm, 20-23
     * right arm, 24-25 tilt direction, 26-27 tilt angle, 28-29 width and height scale, 30-31 head
     * yaw; rotation stores each angle as a cos and sin pair.
     */
    private final float[] pose = new float[32];
    /**
     * Sent as uSocialPose: x head pitch, y arm turn about the shoulder (the sign picks the arm), z
     * mouth opening, w mouth height.
     */
    private final float[] socialPose = new float[4];
    /**
     * Scratch frame filled by NpcDailyClips.sample in applyDailyPose.
     */
    private final float[] dailyFrame = new float[16];
    /**
     * Props held this frame, filled by captureDailyProp; the first dailyPropCount entries are
     * valid, and draw resets the count at its start.
     */
    final DailyPropPose[] dailyProps = new DailyPropPose[13];
    /**
     * Parallel to NpcDailySite.ALL: set when an actor sipping or picking up coffee stands within
     * 0.45 of a coffee site on both axes; cleared each draw.
     */
    final boolean[] dailyCoffeeTaken = new boolean[NpcDailySite.ALL.length];
    /**
     * Cutscene that storyArtemMotion last followed; a different one resets the motion before
     * sampling.
     */
    private LiveCutscene artemMotionClip;
    /**
     * Written by applyDailyPose; above 0.5 the held prop is captured and coffee sites checked.
     * dailyArmYaw goes to uSeryogaGrip to turn the right arm.
     */
    private float dailyGrip;
    private float dailyArmYaw;
    /**
     * Opening pose of the wake scene, read once; while it is null, sleeping actors are skipped.
     */
    private BirthdayStageData.Npc sleepingArtem;
    private NpcDailyClips dailyClips;
    /**
     * Scratch filled by the vehicle rigs and by the ride system's resident rider pose.
     */
    private final float[] grips = new float[32];
    /**
     * Two motions built from one response array, so world actors and cutscenes keep separate swing
     * state.
     */
    private ArtemMotion worldArtemMotion;
    private ArtemMotion storyArtemMotion;
    private final NpcTravelPose travelPose = new NpcTravelPose();
    /**
     * Per-slot swim state; 13 * 3 + 10 = 49 matches the slot count walked by draw.
     */
    private final ResidentSwim[] swims = new ResidentSwim[13 * 3 + 10];
    /**
     * Per-slot walking solvers, created on first use by settleSteps.
     */
    private final NpcWalkingPose[] walking = new NpcWalkingPose[13 * 3 + 10];
    /**
     * Filled by scene.applyHallOpponentPose: entries 0 to 3 go to uStoryPose and entry 4 to
     * uSeryogaGrip.
     */
    private final float[] hallExtra = new float[5];
    /**
     * Ragdoll rows: 12 parts times 3 affine rows of 4 floats is 144 floats, matching
     * uFallParts[36].
     */
    private final float[] ragdollPose = new float[48 * 3];
    /**
     * Slots whose lenses wait until all bodies are drawn; the count lives in draw's local glasses.
     */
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
     * Id of the world actor the world jacket motion last followed; -1 forces a reset on the next
     * sample.
     */
    private int artemWorldId = -1;

    /**
     * World position, heading and tilt of a prop held in the right hand, and whether that prop is
     * a phone.
     */
    static final class DailyPropPose {
        float x, y, z, heading, tilt;
        boolean phone;
    }

    /**
     * Swim state of one resident, tied to a water session and actor id; residentTravel replaces it
     * when either changes.
     */
    private static final class ResidentSwim {
        final WaterSystem session;
        final int id;
        final SwimPose pose = new SwimPose();
        /**
         * Elapsed time of the last sample, from which residentTravel derives a step clamped to
         * 0..0.1.
         */
        float lastFrame;

        ResidentSwim(NpcSystem.Actor actor) {
            session = actor.residentWater;
            id = actor.id;
            lastFrame = actor.elapsed;
        }
    }

    // Diffuse multipliers for materials 0-3: coat, trousers, skin, hair.
    private static final class Style {
        /**
         * Three floats per material 0 to 3, uploaded as uPalette[4] and multiplied into the vertex
         * colour by the shader.
         */
        final float[] palette = new float[12];
        final float height, width;

        /**
         * Unpacks each 0xRRGGBB into 0..1 floats; for example 0x202124 becomes about .125, .129
         * and .141.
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

    /**
     * Needs a current GLES context. Every handle is zeroed first, so if a required step throws,
     * the catch at the end calls release, which frees only what this call created, and rethrows.
     * Face, resident body, seryoga and dog assets are optional: each has its own try and a failure
     * is only logged. On success unit 2 holds bodyTexture.
     */
    void load(Scene scene, boolean vertexArrays, int sharedBodyTexture) throws Exception {
        Arrays.fill(buffers, 0); vao[0] = 0;
        Arrays.fill(clinicBuffers, 0); clinicVao[0] = 0; clinicNurseIndices = 0;
        Arrays.fill(seryogaBuffers, 0); seryogaVao[0] = 0; thimbleIndices = 0; seryogaIndices = 0;
        Arrays.fill(activityBuffers, 0); activityVao[0] = 0; paddleCount = 0;
        Arrays.fill(faceBuffers, 0); Arrays.fill(faceArrays, 0); faceTexture = 0;
        Arrays.fill(residentBuffers, 0); Arrays.fill(residentArrays, 0); residentTexture = 0;
        artemTexture = portraitTexture = program = 0;
        bodyTexture = sharedBodyTexture;
        // Read only while null, so a later load keeps the first result.
        if (sleepingArtem == null) sleepingArtem = readSleepingArtem(scene);
        // Rebuilt on every load, which also clears the cached actor and cutscene.
        loadArtemMotion(scene);
        if (dailyClips == null) {
            try {
                dailyClips = NpcDailyClips.read(scene.context.getAssets().open(NpcDailyClips.ASSET));
            } catch (IOException e) {
                Log.w("PearlWalk", "Daily resident animations unavailable", e);
            }
        }
        // Any failure in this block releases everything made so far and rethrows the same
        // exception.
        try {
            // The head mesh is required: open throws when the asset is missing, whereas
            // readOptional turns a missing asset into null.
            final PortraitMesh grisha = PortraitMesh.read(scene.context.getAssets().open(PORTRAIT_HEAD), false);
            final PortraitMesh artem = readOptional(scene, ARTEM_HEAD, false);
            // Builds one vertex and index stream; the index ranges read back below depend on its
            // block order.
            final MeshData data = new MeshData(
                    grisha,
                    readOptional(scene, PORTRAIT_BODY, true),
                    artem,
                    readPedestrians(scene));
            humanIndices = data.humanIndices;
            rivalIndices = data.rivalIndices;
            grishaIndices = data.grishaIndices;
            grishaGlassIndices = grisha.glassIndices;
            artemIndices = data.artemIndices;
            // remaining() counts bytes and each index takes two.
            clinicNurseIndices = data.clinicIndices.remaining() / 2;
            pedestrianStarts = data.pedestrianStarts;
            pedestrianCounts = data.pedestrianCounts;
            joggerStarts = data.joggerStarts;
            joggerCounts = data.joggerCounts;
            paddleFirst = data.paddleFirst;
            paddleCount = data.paddleCount;
            // Links the program used by every draw method. Uniform locations are looked up by name
            // below; a name that matches nothing gives -1, and GLES ignores uploads to location -1
            // without an error, so a mismatch only shows as a missing effect.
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
            // With no array enabled for aJointBlend the shader reads this constant (0, 0), and
            // bias 0 skips the second-part blend for all 20-byte meshes.
            jointBlend = GLES20.glGetAttribLocation(program, "aJointBlend");
            if (jointBlend >= 0) GLES20.glVertexAttrib2f(jointBlend, 0, 0);
            matrix = GLES20.glGetUniformLocation(program, "uVP");
            // Array uniforms are located through their first element and uploaded with a count: 8
            // vec4 for uPose, 36 or 3 for uFallParts, 4 vec3 for uPalette.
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
            // Three buffer pairs; the clinic and activity data are the tails MeshData split off
            // the main stream.
            uploadMesh(vertexArrays, buffers, vao, data.vertices, data.indices);
            uploadMesh(vertexArrays, clinicBuffers, clinicVao, data.clinicVertices, data.clinicIndices);
            uploadMesh(vertexArrays, activityBuffers, activityVao, data.activityVertices, data.activityIndices);
            try {
                // Textures load on unit 2; the finally step rebinds bodyTexture there even when
                // one throws, which later draws rely on.
                portraitTexture = scene.texture("grisha-portrait.webp", PORTRAIT_UNIT, false);
                if (artem != null) artemTexture = scene.texture(ARTEM_ATLAS, PORTRAIT_UNIT, false);
            } finally {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bodyTexture);
            }
            GLES20.glUseProgram(program);
            // The sampler reads unit 2, where the draws bind portrait, face, resident or body
            // textures.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uPortrait"), PORTRAIT_UNIT);
            // A face failure is logged and leaves faceTexture 0, which turns face profiles off in
            // draw and drawStory.
            try { loadResidentFaces(scene, vertexArrays); }
            catch (Exception failure) { Log.w("PearlWalk", "Detailed resident faces could not be loaded", failure); }
            try {
                // Bodies are only tried once faces loaded, since draw only draws a fitted body
                // together with a face profile.
                if (faceTexture != 0) loadResidentBodies(scene, vertexArrays);
            } catch (Exception failure) {
                Log.w("PearlWalk", "Detailed resident bodies could not be loaded", failure);
            }
            try { loadSeryoga(scene, vertexArrays); }
            catch (IOException failure) { Log.w("PearlWalk", "Seryoga\u2019s miniature could not be loaded", failure); }
            try { markDog.load(scene, vertexArrays, bodyTexture); }
            catch (Exception failure) { Log.w("PearlWalk", "Mark\u2019s park skin could not be loaded", failure); }
        } catch (Exception failure) {
            release();
            throw failure;
        }
    }

    /**
     * Copies 13 face entries: index start in bytes, index count, vertex start in bytes and mouth
     * height, then the 39 skin floats. Any read or upload failure propagates to load, which logs
     * it.
     */
    private void loadResidentFaces(Scene scene, boolean vao) throws Exception {
        NpcResidentFaces bank = NpcResidentFaces.read(scene.context.getAssets().open("resident-faces.npf"));
        try {
            // The finally step rebinds bodyTexture on the unit that scene.texture left active.
            faceTexture = scene.texture("resident-faces.webp", PORTRAIT_UNIT, false);
        } finally {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bodyTexture);
        }
        for (int i = 0; i < faceArrays.length; i++) {
            faceStarts[i] = bank.indexBytes[i];
            faceCounts[i] = bank.count[i];
            faceVertexOffsets[i] = bank.vertexBytes[i];
            faceMouth[i] = bank.mouth[i];
        }
        System.arraycopy(bank.skin, 0, faceSkin, 0, faceSkin.length);
        // Faces use the 20-byte layout, so residentBatch is false.
        uploadDetailBank(vao, faceBuffers, faceArrays, faceVertexOffsets, bank.vertices, bank.indices, false);
    }

    /**
     * Resident bodies use the 24-byte layout with joint blend bytes and so need the aJointBlend
     * location; without it this throws and load logs the failure.
     */
    private void loadResidentBodies(Scene scene, boolean vao) throws Exception {
        if (jointBlend < 0) throw new IOException("Resident joint attribute is unavailable");
        NpcResidentBodies bank = NpcResidentBodies.read(
                scene.context.getAssets().open("resident-bodies.npb"));
        residentVertexOffsets = bank.vertexOffsets;
        residentIndexOffsets = bank.indexOffsets;
        residentCounts = bank.counts;
        uploadDetailBank(vao, residentBuffers, residentArrays, residentVertexOffsets,
                bank.vertices, bank.indices, true);
        try {
            residentTexture = scene.texture("resident-bodies.webp", PORTRAIT_UNIT, false);
        } finally {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bodyTexture);
        }
    }

    /**
     * One buffer pair holds every entry. With vertex arrays each array records the attribute
     * pointers at its own vertex offset, so a draw only binds the array; without them the arrays
     * stay 0 and draws set pointers from the offsets each time.
     */
    private void uploadDetailBank(boolean vao, int[] buffers, int[] arrays, int[] offsets,
                                  ByteBuffer vertices, ByteBuffer indices, boolean residentBatch) {
        GLES20.glGenBuffers(2, buffers, 0);
        if (vao) {
            GLES30.glGenVertexArrays(arrays.length, arrays, 0);
            GLES30.glBindVertexArray(arrays[0]);
        }
        bindBuffers(buffers);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.remaining(), vertices, GLES20.GL_STATIC_DRAW);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.remaining(), indices, GLES20.GL_STATIC_DRAW);
        if (vao) for (int i = 0; i < arrays.length; i++) {
            GLES30.glBindVertexArray(arrays[i]);
            bindBuffers(buffers);
            if (residentBatch) residentAttributes(offsets[i]); else attributes(offsets[i]);
        }
        // The vertex array is unbound before anything else, since the element buffer binding
        // belongs to it and unbinding that buffer first would detach it from the array.
        if (vao) GLES30.glBindVertexArray(0); else GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Clears the cached actor and clip first, so a failed read leaves both motions null and turns
     * jacket motion off.
     */
    private void loadArtemMotion(Scene scene) {
        artemWorldId = -1;
        artemMotionClip = null;
        storyArtemMotion = null;
        worldArtemMotion = null;
        try {
            float[] response = ArtemMotion.readResponse(scene.context.getAssets().open("artem-jacket-motion.bin"));
            worldArtemMotion = new ArtemMotion(response);
            storyArtemMotion = new ArtemMotion(response);
        } catch (IOException failure) {
            Log.w("PearlWalk", "Artem’s jacket motion could not be loaded", failure);
        }
    }

    /**
     * Samples the wake scene at time 0 and returns the first npc with model 2; returns null on a
     * read failure or when none matches.
     */
    private static BirthdayStageData.Npc readSleepingArtem(Scene scene) {
        try {
            InputStream input = scene.context.getAssets().open("story/artem_wakes.bin");
            BirthdayStageData.Frame opening = BirthdayStageData.read(input).sample(0f);
            for (int i = 0; i < opening.npcCount; i++) if (opening.npcs[i].model == 2) {
                return opening.npcs[i];
            }
            Log.w("PearlWalk", "Artem is missing from the opening of his wake scene");
        } catch (IOException failure) {
            Log.w("PearlWalk", "Artem’s sleeping pose could not be loaded", failure);
        }
        return null;
    }

    /**
     * Packs the actor and optional thimble into one buffer pair: actor vertices then thimble
     * vertices, actor indices then thimble indices shifted by the actor's vertex count. A missing
     * actor leaves seryogaIndices 0, which turns drawSeryoga off; a broken thimble is logged and
     * left out.
     */
    private void loadSeryoga(Scene scene, boolean vao) throws IOException {
        PortraitMesh mesh = readOptional(scene, SERYOGA_ACTOR, false);
        if (mesh == null) return;
        PortraitMesh thimble = null;
        try {
            thimble = readOptional(scene, SERYOGA_THIMBLE, false);
        } catch (IOException propFailure) {
            Log.w("PearlWalk", "Seryoga’s thimble could not be loaded", propFailure);
        }
        // Each PortraitMesh buffer holds its vertex bytes first and its 16-bit indices right after
        // them.
        int vertexBytes = mesh.vertexCount * STRIDE;
        int thimbleBytes = thimble == null ? 0 : thimble.vertexCount * STRIDE;
        thimbleIndices = thimble == null ? 0 : thimble.indexCount;
        // Vertex bytes are copied raw from the little-endian source, so only the index buffer,
        // written with putShort, needs an explicit order.
        ByteBuffer vertices = ByteBuffer.allocateDirect(vertexBytes + thimbleBytes);
        ByteBuffer indices = ByteBuffer.allocateDirect((mesh.indexCount + thimbleIndices) * 2)
                .order(ByteOrder.LITTLE_ENDIAN);
        vertices.put(mesh.data.array(), 0, vertexBytes);
        indices.put(mesh.data.array(), vertexBytes, mesh.indexCount * 2);
        if (thimble != null) {
            vertices.put(thimble.data.array(), 0, thimbleBytes);
            // Thimble indices follow the actor's vertices in the shared buffer.
            for (int at = thimbleBytes; at < thimble.data.limit(); at += 2) {
                // Example: with 1,200 actor vertices, thimble index 5 becomes 1,205; the mask
                // reads the source index as unsigned first.
                indices.putShort((short) (mesh.vertexCount + (thimble.data.getShort(at) & 0xffff)));
            }
        }
        ((Buffer) vertices).flip();
        ((Buffer) indices).flip();
        uploadMesh(vao, seryogaBuffers, seryogaVao, vertices, indices);
        // Set last, so an exception above leaves it 0 and drawSeryoga returns early.
        seryogaIndices = mesh.indexCount;
    }

    /**
     * Creates the buffer pair and, with vertex arrays, one array recording the 20-byte attribute
     * layout from offset 0.
     */
    private static void uploadMesh(boolean vao, int[] buffers, int[] arrays,
                                   ByteBuffer vertices, ByteBuffer indices) {
        GLES20.glGenBuffers(2, buffers, 0);
        if (vao) {
            GLES30.glGenVertexArrays(1, arrays, 0);
            GLES30.glBindVertexArray(arrays[0]);
        }
        bindBuffers(buffers);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.remaining(), vertices,
                GLES20.GL_STATIC_DRAW);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.remaining(), indices,
                GLES20.GL_STATIC_DRAW);
        if (vao) {
            attributes();
            GLES30.glBindVertexArray(0);
        } else {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Only a missing asset yields null; a present but malformed one throws IOException from
     * PortraitMesh.read.
     */
    private static PortraitMesh readOptional(Scene scene, String name, boolean skinned)
            throws IOException {
        InputStream source;
        try {
            source = scene.context.getAssets().open(name);
        } catch (FileNotFoundException e) {
            return null;
        }
        return PortraitMesh.read(source, skinned, name);
    }

    /**
     * A missing bank gives no pedestrian meshes, so draw's customPedestrian test fails and
     * pedestrians use the stock human block.
     */
    private static PortraitMesh[] readPedestrians(Scene scene) throws IOException {
        InputStream source;
        try {
            source = scene.context.getAssets().open(PEDESTRIANS);
        } catch (FileNotFoundException e) {
            return new PortraitMesh[0];
        }
        return PortraitMesh.readPedestrians(source);
    }

    /**
     * Deletes only non-zero handles and then zeroes every field, so repeated calls and calls after
     * a partial load do no harm. bodyTexture is cleared without being deleted.
     */
    void release() {
        markDog.release();
        if (vao[0] != 0) GLES30.glDeleteVertexArrays(1, vao, 0);
        if (buffers[0] != 0 || buffers[1] != 0) GLES20.glDeleteBuffers(2, buffers, 0);
        if (clinicVao[0] != 0) GLES30.glDeleteVertexArrays(1, clinicVao, 0);
        if (clinicBuffers[0] != 0 || clinicBuffers[1] != 0) GLES20.glDeleteBuffers(2, clinicBuffers, 0);
        if (seryogaVao[0] != 0) GLES30.glDeleteVertexArrays(1, seryogaVao, 0);
        if (seryogaBuffers[0] != 0 || seryogaBuffers[1] != 0) GLES20.glDeleteBuffers(2, seryogaBuffers, 0);
        if (activityVao[0] != 0) GLES30.glDeleteVertexArrays(1, activityVao, 0);
        if (activityBuffers[0] != 0 || activityBuffers[1] != 0) GLES20.glDeleteBuffers(2, activityBuffers, 0);
        // Face and resident arrays are generated all at once, so the first handle tells whether
        // any exist.
        if (faceArrays[0] != 0) GLES30.glDeleteVertexArrays(faceArrays.length, faceArrays, 0);
        if (faceBuffers[0] != 0 || faceBuffers[1] != 0) GLES20.glDeleteBuffers(2, faceBuffers, 0);
        if (residentArrays[0] != 0) GLES30.glDeleteVertexArrays(residentArrays.length, residentArrays, 0);
        if (residentBuffers[0] != 0 || residentBuffers[1] != 0) GLES20.glDeleteBuffers(2, residentBuffers, 0);
        if (program != 0) GLES20.glDeleteProgram(program);
        if (portraitTexture != 0) GLES20.glDeleteTextures(1, new int[]{portraitTexture}, 0);
        if (artemTexture != 0) GLES20.glDeleteTextures(1, new int[]{artemTexture}, 0);
        if (faceTexture != 0) GLES20.glDeleteTextures(1, new int[]{faceTexture}, 0);
        if (residentTexture != 0) GLES20.glDeleteTextures(1, new int[]{residentTexture}, 0);
        bodyTexture = portraitTexture = artemTexture = vao[0] = buffers[1] = buffers[0] = program = 0;
        clinicVao[0] = clinicBuffers[1] = clinicBuffers[0] = 0; clinicNurseIndices = 0;
        seryogaVao[0] = seryogaBuffers[1] = seryogaBuffers[0] = 0; thimbleIndices = seryogaIndices = 0;
        activityVao[0] = activityBuffers[1] = activityBuffers[0] = 0; paddleCount = 0;
        faceBuffers[0] = faceBuffers[1] = faceTexture = 0;
        residentBuffers[0] = residentBuffers[1] = residentTexture = 0;
        Arrays.fill(faceArrays, 0);
        Arrays.fill(residentArrays, 0);
    }

    private static void bindBuffers(int[] buffers) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
    }

    private static void attributes() {
        attributes(0);
    }

    private static void attributes(int offset) {
        attributes(STRIDE, offset);
    }

    /**
     * Location 0 reads three position floats; 1 reads the normal and part as signed normalized
     * bytes at +12, so part 11 arrives as 11/127 and the shader multiplies by 127; 2 reads colour
     * and material as unsigned normalized bytes at +16, decoded by 255.
     */
    private static void attributes(int stride, int offset) {
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, stride, offset);
        GLES20.glVertexAttribPointer(1, 4, GLES20.GL_BYTE, true, stride, offset + 12);
        GLES20.glVertexAttribPointer(2, 4, GLES20.GL_UNSIGNED_BYTE, true, stride, offset + 16);
    }

    /**
     * Resident vertices are 24 bytes: the 20-byte layout plus two bytes at +20 holding the second
     * part index, decoded by 255 in the shader, and the blend weight.
     */
    private void residentAttributes(int offset) {
        attributes(24, offset);
        GLES20.glEnableVertexAttribArray(jointBlend);
        GLES20.glVertexAttribPointer(jointBlend, 2, GLES20.GL_UNSIGNED_BYTE,
                true, 24, offset + 20);
    }

    /**
     * Array 0 means vertex arrays are off: both buffers are bound and the 20-byte layout is set
     * from offset 0.
     */
    private static void bindMesh(int array, int[] buffers) {
        if (array != 0) GLES30.glBindVertexArray(array); else {
            bindBuffers(buffers);
            attributes();
        }
    }

    /**
     * Without arrays this disables the three attributes and unbinds both buffers, leaving no state
     * for later passes.
     */
    private static void unbindMesh(int array) {
        if (array != 0) GLES30.glBindVertexArray(0); else {
            GLES20.glDisableVertexAttribArray(0);
            GLES20.glDisableVertexAttribArray(1);
            GLES20.glDisableVertexAttribArray(2);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Picks a face bank entry: a HUMAN's dialogue persona, a spectator's table entry, TAMARA for
     * the nurse, SEVA or LEV for story actors by appearance, and otherwise the odd entry 1 + 2 *
     * floorMod(appearance, 6), so appearance 7 gives 3 and -1 gives 11.
     */
    private static int faceProfile(NpcSystem.Actor actor, boolean nurse) {
        if (actor.kind == NpcSystem.Kind.HUMAN) return actor.dialoguePersona;
        if (actor.storySpectator >= 0) return SPECTATOR_FACES[actor.storySpectator];
        if (nurse) return NpcDialogue.Actor.TAMARA.ordinal();
        if (actor.kind == NpcSystem.Kind.STORY)
            return (actor.appearance == 0 ? NpcDialogue.Actor.SEVA : NpcDialogue.Actor.LEV).ordinal();
        return 1 + 2 * Math.floorMod(actor.appearance, 6);
    }

    /**
     * Mode 2 matches neither of the shader's mode-1 branches, so the face keeps its own colours
     * and none of its triangles are hidden. Blending is on for this draw only; afterwards
     * restoreTexture is rebound, the caller's mesh bound again and the mode set back to 0.
     */
    private void drawResidentFace(int face, int array, int[] buffers, int restoreTexture) {
        GLES20.glUniform1f(faceModeUniform, 2f);
        if (faceArrays[face] != 0) GLES30.glBindVertexArray(faceArrays[face]); else {
            bindBuffers(faceBuffers);
            attributes(faceVertexOffsets[face]);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, faceTexture);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, faceCounts[face],
                GLES20.GL_UNSIGNED_SHORT, faceStarts[face]);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, restoreTexture);
        bindMesh(array, buffers);
        GLES20.glUniform1f(faceModeUniform, 0f);
    }

    /**
     * Mode 1 makes the shader paint skin material with this face's skin colour and give head
     * vertices of every material but coat kind -2, so the fragment stage discards the stock head
     * and the face mesh drawn next replaces it.
     */
    private void prepareResidentBody(int face) {
        GLES20.glUniform1f(faceModeUniform, 1f);
        GLES20.glUniform3fv(faceSkinUniform, 1, faceSkin, face * 3);
    }

    /**
     * Draws one fitted resident body from the resident bank, then rebinds bodyTexture and the
     * caller's mesh. Without arrays the aJointBlend array is disabled afterwards so later 20-byte
     * draws read the constant (0, 0) set in load.
     */
    private void drawResidentBody(int resident, int restoreArray, int[] restoreBuffers) {
        int array = residentArrays[resident];
        if (array != 0) GLES30.glBindVertexArray(array); else {
            bindBuffers(residentBuffers);
            residentAttributes(residentVertexOffsets[resident]);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, residentTexture);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, residentCounts[resident],
                GLES20.GL_UNSIGNED_SHORT, residentIndexOffsets[resident]);
        if (array == 0) GLES20.glDisableVertexAttribArray(jointBlend);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bodyTexture);
        bindMesh(restoreArray, restoreBuffers);
    }

    /**
     * Any persona other than NIKA or PASHA falls back to TIKHON_RUN.
     */
    private static Style tracksuit(int persona) {
        switch(NpcDialogue.Actor.forIndex(persona)) {
            case NIKA:
                return NIKA_RUN;
            case PASHA:
                return PASHA_RUN;
            default:
                return TIKHON_RUN;
        }
    }

    /**
     * Runs each frame once the scene's matrices and planes are current. lighting[0] is night, [1]
     * dusk, [2] and [3] the sun's x and z. Program setup waits for the first visible actor, so a
     * frame with none sets no GL state here; any throwable is rethrown unchanged through
     * sneakyThrow.
     */
    void draw(Scene scene, NpcSystem npcs, float x, float y, float z, float[] lighting) {
        try {
            // Outputs read by other systems are reset even when nothing is drawn.
            dailyPropCount = 0;
            Arrays.fill(dailyCoffeeTaken, false);
            if(program == 0) return;
            // -1 until the program is set up; afterwards the lighting variant last uploaded, 0
            // outdoors or 1 indoors, so lighting is sent only when it changes between actors.
            int bound = -1;
            int glasses = 0;
            NpcSystem.Actor held = null;
            // 49 slots, the size of swims, walking and glassSlots.
            for(int slot = 0; slot < 49; slot++) {
                NpcSystem.Actor a = npcs.actorAt(slot);
                // Swim state is dropped once its slot is empty or the actor has left the water.
                if(swims[slot] != null && (a == null || a.residentWater == null)) swims[slot] = null;
                if(a == null) continue;
                // A sleeping actor is posed only from sleepingArtem, so it cannot be drawn without
                // it.
                if(a.storyAsleep && sleepingArtem == null) continue;
                if(a.kind == NpcSystem.Kind.TRAFFIC && a.onBicycle) continue;
                // The story dog takes the dog path only when its renderer has loaded; otherwise it
                // is drawn as a figure.
                boolean storyDog = a.kind == NpcSystem.Kind.STORY && a.storyDog && markDog.available();
                if(!visible(a, scene.planes, x, z, storyDog)) continue;
                // The story dog is drawn by its own renderer after the crowd.
                if(storyDog) {
                    // Only the last visible dog is kept for the draw after the loop.
                    held = a;
                    continue;
                }
                if(bound < 0) {
                    GLES20.glUseProgram(program);
                    // The view-projection matrix and eye go out once per frame, before the first
                    // actor.
                    GLES20.glUniformMatrix4fv(matrix, 1, false, scene.vp, 0);
                    // Sun direction from lighting[2] and lighting[3] with a fixed y of 0.92; the
                    // shader normalizes it.
                    GLES20.glUniform3f(sunUniform, lighting[2], 0.92f, lighting[3]);
                    GLES20.glUniform3f(eyeUniform, x, y, z);
                    bindMesh(vao[0], buffers);
                }
                boolean indoors = scene.insideGrishaHall()
                        || scene.world.interiorAt(a.x, a.z);
                int lightingVariant = indoors ? 1 : 0;
                if(lightingVariant != bound) {
                    uploadLighting(lighting, indoors);
                    bound = lightingVariant;
                }
                boolean rider = a.kind == NpcSystem.Kind.RIVAL;
                boolean grisha = a.kind == NpcSystem.Kind.STORY && a.appearance == 6;
                boolean artem = a.kind == NpcSystem.Kind.STORY && a.appearance == 7;
                boolean clinicNurse = a.kind == NpcSystem.Kind.STORY && a.appearance == 8;
                boolean spectator = a.storySpectator >= 0;
                boolean resident = a.residentJogger();
                // Spectators map through VladCrowd; other HUMAN actors ask for their own model; -1
                // means none.
                int pedestrianModel = spectator
                        ? VladCrowd.model(a.storySpectator)
                        : a.kind == NpcSystem.Kind.HUMAN ? a.pedestrianModel() : -1;
                // Horizontal distance only; height is ignored for face and pedestrian detail.
                float dx = a.x - x;
                float dz = a.z - z;
                float distanceSq = dx * dx + dz * dz;
                // pool covers HUMAN actors once the resident body texture exists, and widens their
                // face range.
                boolean pool = a.kind == NpcSystem.Kind.HUMAN && residentTexture != 0;
                // Residents keep their faces over a wider range than other actors.
                float detailRange = pool ? RESIDENT_DETAIL_DISTANCE_SQUARED : FACE_DETAIL_DISTANCE_SQUARED;
                // Face entry or -1; never for the grisha or artem figures or traffic, and only
                // within the detail range.
                int faceProfile = faceTexture != 0 && !grisha && !artem
                        && a.kind != NpcSystem.Kind.TRAFFIC
                        && distanceSq <= detailRange
                        ? faceProfile(a, clinicNurse)
                        : -1;
                // A fitted body replaces the stock body only for a HUMAN actor that also has a
                // face.
                boolean fittedBody = pool && faceProfile >= 0;
                // Spectators always use their dedicated mesh; other pedestrians only up close.
                boolean customPedestrian = pedestrianModel >= 0
                        && pedestrianModel < pedestrianCounts.length
                        && (spectator || distanceSq <= PEDESTRIAN_DETAIL_DISTANCE_SQUARED);
                // Style priority is grisha, artem, nurse, then custom pedestrians (spectator style
                // or all white), then HUMANS or COURIERS by appearance; the traffic and resident
                // overrides below win over all of these.
                Style[] styles = rider ? COURIERS : HUMANS;
                // Java's % keeps the sign, so -1 % 6 is -1 and the next line adds the length to
                // get 5.
                int appearance = a.appearance % styles.length;
                Style style = grisha ? GRISHA
                        : artem ? ARTEM
                        : clinicNurse ? CLINIC_NURSE
                        : customPedestrian ? spectator
                        ? SPECTATORS[a.storySpectator] : PEDESTRIAN_STYLE
                        : styles[appearance < 0 ? appearance + styles.length : appearance];
                if(a.kind == NpcSystem.Kind.TRAFFIC) style = TRAFFIC_RIDERS[a.appearance];
                if(resident) style = tracksuit(a.dialoguePersona);
                // guestSeat gives a blend above 0 while the actor sits; 0 leaves uMarkSeat
                // untouched.
                float seat = scene.birthday.mark.guestSeat(a);
                // Sleeping actors use the stored story pose and palette instead of their style.
                if(a.storyAsleep) {
                    uploadStoryPose(sleepingArtem.model,
                            sleepingArtem.pose, sleepingArtem.extra);
                    GLES20.glUniform3fv(paletteUniform, 4,
                            sleepingArtem.palette, 0);
                } else {
                    uploadPose(scene, a, rider, style, seat, slot);
                    GLES20.glUniform3fv(paletteUniform, 4, style.palette, 0);
                    // Reads the pose uploadPose has just written, so it must run before the next
                    // actor overwrites it.
                    if(dailyGrip > 0.5f) captureDailyProp(a);
                    if(dailyClips != null && dailyGrip > 0.5f
                            && (a.dailyClip == NpcDailyClip.COFFEE_SIP
                            || a.dailyClip == NpcDailyClip.COFFEE_PICKUP)) {
                        for(int i = 0; i < NpcDailySite.ALL.length; i++) {
                            NpcDailySite site = NpcDailySite.ALL[i];
                            // Marks each coffee site within 0.45 on both axes of an actor holding
                            // coffee.
                            if(site.kind == NpcDailySite.Kind.COFFEE
                                    && Math.abs(a.x - site.x) < 0.45f
                                    && Math.abs(a.z - site.z) < 0.45f) {
                                dailyCoffeeTaken[i] = true;
                            }
                        }
                    }
                }
                // Main buffer layout is human, rival, grisha, artem, pedestrians. grisha skips the
                // first two blocks and leaves out its trailing lens indices; a rider draws the
                // rival block; everyone else starts at 0 with the human block.
                int first = grisha ? humanIndices + rivalIndices
                        : rider ? humanIndices : 0;
                int count = grisha ? grishaIndices - grishaGlassIndices
                        : rider ? rivalIndices : humanIndices;
                int colorTexture = grisha ? portraitTexture : 0;
                // Within GLASS_DISTANCE_SQUARED the slot is recorded for the lens pass; farther
                // out the lenses are skipped while the body still draws.
                if(grisha && grishaGlassIndices > 0 && glassesNear(a, x, y, z)) {
                    // Glasses are drawn after the crowd.
                    glassSlots[glasses++] = slot;
                } else if(artem && artemIndices > 0) {
                    // artem starts after the whole grisha block, lenses included.
                    first += humanIndices + rivalIndices + grishaIndices;
                    count = artemIndices;
                    colorTexture = artemTexture;
                } else if(resident) {
                    // Jogger ranges are relative to the activity buffer, which the resident branch
                    // binds below; model 0 wears the stock head.
                    int model = customPedestrian ? pedestrianModel + 1 : 0;
                    first = joggerStarts[model];
                    count = joggerCounts[model];
                } else if(customPedestrian) {
                    first = pedestrianStarts[pedestrianModel];
                    count = pedestrianCounts[pedestrianModel];
                }
                // A portrait texture goes to unit 2 for this actor only; the finally step rebinds
                // bodyTexture.
                if(colorTexture != 0) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, colorTexture);
                }
                SeryogaStaging staging = scene.seryogaStaging;
                boolean stagedSeryoga = a.id == staging.passerId;
                boolean facilitySpeaker = scene.clinic.speaking(a.id);
                // socialPose was written by setPose during uploadPose; draw uploads and resets it
                // only when some entry is set.
                boolean socialPart = !a.storyAsleep && (socialPose[0] != 0f
                        || socialPose[1] != 0f || socialPose[2] > 0f);
                boolean artemCloth = artem && artemIndices > 0
                        && worldArtemMotion != null && !a.storyAsleep;
                boolean carryingCoffee = !a.storyAsleep && dailyArmYaw != 0f;
                // residentSwimmer and residentPaddle describe this actor, since uploadPose cleared
                // them before residentTravel could set them.
                boolean swimming = !a.storyAsleep && residentSwimmer;
                boolean freestyle = swimming && residentPaddle;
                // Each uniform set in this block is zeroed in the finally step, so the next actor
                // starts from neutral values even after an exception.
                try {
                    if(swimming) GLES20.glUniform2f(wetnessUniform,
                            a.residentWater.clothingWet(),
                            a.residentWater.hairWet());
                    // Resident joggers draw from the activity buffers; the finally step binds the
                    // main mesh back.
                    if(resident) bindMesh(activityVao[0], activityBuffers);
                    if(carryingCoffee) GLES20.glUniform1f(seryogaGripUniform,
                            dailyArmYaw);
                    if(socialPart) {
                        if(socialPose[2] > 0f) {
                            // Mouth height for the opening: the face entry's own value, else the
                            // pedestrian table, else the stock head's 1.543.
                            socialPose[3] = faceProfile >= 0 ? faceMouth[faceProfile]
                                    : customPedestrian
                                    ? PEDESTRIAN_MOUTH_HEIGHTS[pedestrianModel]
                                    : STOCK_MOUTH_HEIGHT;
                        }
                        // Head pitch and arm turn go up together with the mouth values in one
                        // vec4.
                        GLES20.glUniform4fv(socialPoseUniform, 1,
                                socialPose, 0);
                    }
                    if(artemCloth) {
                        // A different actor restarts the jacket motion so it does not carry over
                        // another actor's swing.
                        if(artemWorldId != a.id) {
                            worldArtemMotion.reset();
                            artemWorldId = a.id;
                        }
                        // Sampled at the actor's elapsed time against the current pose; the left
                        // and right results drive the two jacket panels in moveJacket.
                        worldArtemMotion.sample(a.elapsed, 10f,
                                pose, 0f);
                        GLES20.glUniform2f(artemClothUniform,
                                worldArtemMotion.left, worldArtemMotion.right);
                    }
                    // Spreads the legs of a seated guest; reset in the finally step.
                    if(seat > 0f) GLES20.glUniform1f(markSeatUniform, seat);
                    // The staged passer gets only a head pitch. A clinic speaker also gets a jaw
                    // value, negated so the shader shifts its jaw band 0.018 higher before
                    // lowering the lip.
                    if(stagedSeryoga) {
                        GLES20.glUniform2f(seryogaFaceUniform,
                                staging.headPitch, 0f);
                    } else if(facilitySpeaker) {
                        GLES20.glUniform2f(seryogaFaceUniform,
                                scene.clinic.nod(),
                                -scene.clinic.jaw());
                    }
                    // A fitted body draws from the resident bank and then rebinds the mesh this
                    // actor uses, main or activity.
                    if(fittedBody) drawResidentBody(faceProfile,
                            resident ? activityVao[0] : vao[0],
                            resident ? activityBuffers : buffers);
                    else {
                        // A stock body that will get a face hides its own head through face mode
                        // 1.
                        if(faceProfile >= 0) prepareResidentBody(faceProfile);
                        // first counts indices, so the byte offset is first * 2.
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, count,
                                GLES20.GL_UNSIGNED_SHORT, first * 2);
                    }
                    // The face draws after the body and rebinds this actor's portrait texture if
                    // it had one, else bodyTexture.
                    if(faceProfile >= 0) {
                        drawResidentFace(faceProfile,
                                resident ? activityVao[0] : vao[0],
                                resident ? activityBuffers : buffers,
                                colorTexture != 0 ? colorTexture
                                : bodyTexture);
                    }
                    // The paddle is drawn dry from the activity mesh.
                    if(freestyle) {
                        // Paddle vertices are part 0, so only the first three ragdoll rows are
                        // sent; uploadPose left uFallWeight at 1 for a swimmer, which places the
                        // paddle fully by that transform. Wetness is cleared so the paddle is
                        // shaded dry.
                        if(!resident) bindMesh(activityVao[0], activityBuffers);
                        GLES20.glUniform2f(wetnessUniform, 0f, 0f);
                        travelPose.paddle();
                        GLES20.glUniform4fv(ragdollUniform, 3,
                                travelPose.parts, 0);
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, paddleCount,
                                GLES20.GL_UNSIGNED_SHORT, paddleFirst * 2);
                    }
                    // The nurse's cap and badge draw from the clinic buffers over the posed body
                    // with the same uniforms, then the main mesh is bound again.
                    if(clinicNurse) {
                        bindMesh(clinicVao[0], clinicBuffers);
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, clinicNurseIndices,
                                GLES20.GL_UNSIGNED_SHORT, 0);
                        bindMesh(vao[0], buffers);
                    }
                } finally {
                    // Runs even when a draw throws, so no actor's settings leak to the next.
                    if(faceProfile >= 0) {
                        GLES20.glUniform1f(faceModeUniform, 0f);
                    }
                    // Resident and paddle draws switched to the activity buffers, so the main mesh
                    // is bound back.
                    if(resident || freestyle) bindMesh(vao[0], buffers);
                    if(swimming) GLES20.glUniform2f(wetnessUniform, 0f, 0f);
                    if(carryingCoffee) GLES20.glUniform1f(seryogaGripUniform, 0f);
                    if(socialPart) GLES20.glUniform4f(socialPoseUniform,
                            0f, 0f, 0f, 0f);
                    if(artemCloth) GLES20.glUniform2f(artemClothUniform,
                            0f, 0f);
                    if(stagedSeryoga || facilitySpeaker) {
                        GLES20.glUniform2f(seryogaFaceUniform, 0f, 0f);
                    }
                    if(seat > 0f) GLES20.glUniform1f(markSeatUniform, 0f);
                    // The sleeping pose set story uniforms that other actors must not keep.
                    if(a.storyAsleep) resetStoryPose();
                    if(colorTexture != 0) {
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bodyTexture);
                    }
                }
            }
            // Only when the program was set up this frame.
            if(bound >= 0) {
                // Lenses draw after every opaque body so blending shows the bodies behind them.
                if(glasses != 0) drawGlasses(scene, npcs, lighting, glasses);
                // Inside the hall uploadPose sets uStoryPose and uSeryogaGrip for each actor
                // without a per-actor reset, so they are cleared once here.
                if(scene.insideGrishaHall()) {
                    GLES20.glUniform4f(storyPoseUniform,
                            0f, 0f, 0f, 0f);
                    GLES20.glUniform1f(seryogaGripUniform, 0f);
                }
                // Leaves no vertex array or buffers bound for the dog and later passes.
                unbindMesh(vao[0]);
            }
            // The dog draws with its own renderer once the crowd's mesh state is unbound.
            if(held != null) markDog.draw(scene, held, x, y, z, lighting,
                    bodyTexture);
        } catch(Throwable failure) {
            // Rethrows checked exceptions unchanged without draw declaring them.
            throw sneakyThrow(failure);
        }
    }

    // Renders Seryoga with the shared skeleton shader, including the seated pose.
    void drawSeryoga(Scene scene, float x, float y, float z,
            float[] lighting, float worldX, float worldY, float worldZ,
            float yaw, float seated, float speaking, float irritated,
            float time, float toasting) {
        // Inputs are clamped to 0..1, and toasting only counts while seated since it is multiplied
        // by seat. The pose, face and grip are computed here, then both meshes draw from the
        // seryoga buffers; afterwards face and grip are reset, while uPose and uPalette keep these
        // values until the next figure sets its own.
        if(program == 0 || seryogaIndices == 0) return;
        float seat = unit(seated);
        float talking = unit(speaking);
        float annoyance = unit(irritated);
        float toastGrip = seat * unit(toasting);
        setSeryogaPose(worldX, worldY, worldZ, yaw,
                seat, talking, annoyance, time, toastGrip);
        // mouthBeat swings between 0.12 and 1: a sine of 0 gives 0.12 and a sine of plus or minus
        // 1 gives 1. A full toast cuts the opening to 17%.
        float mouthWave = (float) Math.sin(time * 10.7f);
        float mouthBeat = 0.12f + 0.88f * mouthWave * mouthWave;
        float mouthOpen = talking * mouthBeat * (1f - toastGrip * 0.83f);
        // Head pitch: an idle sway plus seated, flinch, speech and toast offsets.
        float headPitch = (float) Math.sin(time * 2.22f) * 0.015f
                + (-seat * 0.079f
                + annoyance * 0.170f
                - mouthOpen * 0.021f
                - toastGrip * 0.140f);
        // clearWalking zeroes foot pitch, side shift and step turning, which the shared program
        // may still hold from the crowd.
        GLES20.glUseProgram(program);
        clearWalking();
        GLES20.glUniformMatrix4fv(matrix, 1, false, scene.vp, 0);
        GLES20.glUniform3f(sunUniform, lighting[2], 0.92f, lighting[3]);
        GLES20.glUniform3f(eyeUniform, x, y, z);
        // Indoor or outdoor lighting is chosen at the figure's world position.
        uploadLighting(lighting, scene.world.interiorAt(worldX, worldZ));
        GLES20.glUniform4fv(poseUniform, 8, pose, 0);
        GLES20.glUniform3fv(paletteUniform, 4, SERYOGA.palette, 0);
        // Weight 0 keeps the shader from blending toward any fallen transforms left from the
        // crowd.
        GLES20.glUniform1f(ragdollWeightUniform, 0f);
        // x is head pitch and y the mouth opening; a positive y leaves the jaw band at its
        // unshifted height.
        GLES20.glUniform2f(seryogaFaceUniform, headPitch, mouthOpen);
        // Turns the right arm about x 0.194 in the shader; seated and toasting fully gives -0.095
        // - 0.255 = -0.35.
        GLES20.glUniform1f(seryogaGripUniform,
                -seat * 0.095f - toastGrip * 0.255f);
        bindMesh(seryogaVao[0], seryogaBuffers);
        try {
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, seryogaIndices,
                    GLES20.GL_UNSIGNED_SHORT, 0);
            // The thimble mesh follows his indices and is shown only while seated.
            if(seat > 0.02f && thimbleIndices != 0) {
                // Thimble indices start right after the actor's, at byte seryogaIndices * 2.
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, thimbleIndices,
                        GLES20.GL_UNSIGNED_SHORT, seryogaIndices * 2);
            }
        } finally {
            GLES20.glUniform2f(seryogaFaceUniform, 0f, 0f);
            GLES20.glUniform1f(seryogaGripUniform, 0f);
            unbindMesh(seryogaVao[0]);
        }
    }

    // Seated / talking pose for Seryoga; the feet are kept on the ground at y.
    private void setSeryogaPose(float x, float y, float z, float heading, float seated, float speech,
                                float flinch, float time, float raised) {
        // Writes every pose entry. breath is a slow sine; gesture stays between 0.12 and 1 times
        // speech.
        float breath = (float) Math.sin(2.22f * time);
        float gesture = ((float) Math.sin(4.6f * time) * 0.44f + 0.56f) * speech;
        pose[0] = x;
        pose[2] = z;
        rotation(3, heading);
        // Hip drop: 0.248 when fully seated, breathing only while seated, plus a flinch term.
        float drop = (0.007f * breath + 0.248f) * seated + 0.021f * flinch;
        pose[5] = drop;
        rotation(6, -0.025f - 0.32f * seated + 0.17f * flinch + 0.014f * breath + 0.027f * gesture);
        // Thigh and shin angles of both legs, absolute in the body frame; seated, the thighs swing
        // forward by 1.64 and 1.7 and the shins back.
        rotation(8, 1.64f * seated);
        rotation(10, -1.2f * seated);
        rotation(12, 1.7f * seated);
        rotation(14, -1.11f * seated);
        rotation(16, 0.44f * seated + 0.04f + flinch * 0.16f + 0.08f * gesture);
        rotation(18, 0.65f * seated + 0.16f + flinch * 0.24f + gesture * 0.13f);
        // The right arm also rises with raised, the toast grip.
        rotation(20, 0.26f * seated + 0.06f + 0.18f * flinch + 0.11f * gesture + 0.62f * raised);
        rotation(22, 1.26f * seated + 0.21f + 0.24f * flinch + 0.13f * gesture + 1.53f * raised);
        // No tilt: direction zero and angle zero.
        pose[24] = pose[25] = 0f;
        rotation(26, 0f);
        // Width and height scales; pose[29] also scales the ground offset below.
        pose[28] = SERYOGA.width * SERYOGA_SCALE;
        pose[29] = SERYOGA.height * SERYOGA_SCALE;
        // Head yaw: a slow idle sway plus a faster one while speaking.
        rotation(30,
                -0.05f * seated + (float) Math.sin(0.94f * time) * 0.04f
                + 0.045f * speech * (float) Math.sin(3.1f * time));
        // Vertical extent of each leg: thigh 0.39 and shin 0.373 times the cosines of their
        // angles.
        float left = pose[8] * 0.39f + pose[10] * 0.37300003f;
        float right = pose[12] * 0.39f + pose[14] * 0.37300003f;
        // 0.772 equals HIP - ANKLE + SERYOGA_SOLE. Standing still with no flinch both legs are
        // straight, so left is 0.763, sole is 0.009 and the root sits 0.009 * 0.151 below y.
        float sole = 0.772f - drop - Math.max(left, right);
        pose[1] = y - pose[29] * sole;
    }

    /**
     * Clamps to the range 0 to 1.
     */
    private static float unit(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Gives callers the dog renderer that this class loads and releases.
     */
    MarkDogRenderer storyDog() {
        return markDog;
    }

    /**
     * Draws one cutscene figure from a complete 32-float pose. section picks the mesh: 0 stock
     * human with the SEVA face, 1 grisha with portrait texture and lenses, 2 artem (the stock
     * human when that mesh is absent), 3 the seryoga buffers, 4 spectator 1's pedestrian mesh and
     * style; other values draw nothing. A width or height of zero in position[28] or position[29]
     * also draws nothing.
     */
    void drawStory(Scene scene, float cameraX, float cameraY, float cameraZ,
                   float[] lighting, boolean interior, int section, float[] color,
                   float[] position, float[] animation) {
        if (program == 0 || position[28] <= 0f || position[29] <= 0f) {
            return;
        }
        int first = 0;
        int count = humanIndices;
        int texture = 0;
        int glasses = 0;
        int residentOwner = -1;
        switch (section) {
            case 0 -> residentOwner = NpcDialogue.Actor.SEVA.ordinal();
            case 1 -> {
                first = humanIndices + rivalIndices;
                glasses = grishaGlassIndices;
                count = grishaIndices - glasses;
                texture = portraitTexture;
            }
            case 2 -> {
                if (artemIndices != 0) {
                    first = humanIndices + rivalIndices + grishaIndices;
                    count = artemIndices;
                    texture = artemTexture;
                }
            }
            // Section 3 draws from index 0 of the seryoga buffers chosen below.
            case 3 -> count = seryogaIndices;
            case 4 -> {
                residentOwner = SPECTATOR_FACES[1];
                int model = VladCrowd.model(1);
                // Without that pedestrian mesh the stock human block draws with the given colour.
                if (model < pedestrianCounts.length && pedestrianCounts[model] > 0) {
                    first = pedestrianStarts[model];
                    count = pedestrianCounts[model];
                    color = SPECTATORS[1].palette;
                }
            }
            default -> {
                return;
            }
        }
        // count is 0 when the chosen mesh did not load.
        if (count == 0) {
            return;
        }
        float deltaX = position[0] - cameraX;
        float deltaZ = position[2] - cameraZ;
        // Faces only within 10 units and only for sections that set an owner.
        int face = faceTexture == 0 || deltaX * deltaX + deltaZ * deltaZ > FACE_DETAIL_DISTANCE_SQUARED ? -1 : residentOwner;
        int array = section == 3 ? seryogaVao[0] : vao[0];
        int[] handles = section == 3 ? seryogaBuffers : buffers;
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(matrix, 1, false, scene.vp, 0);
        GLES20.glUniform3f(sunUniform, lighting[2], 0.92f, lighting[3]);
        GLES20.glUniform3f(eyeUniform, cameraX, cameraY, cameraZ);
        uploadLighting(lighting, interior);
        uploadStoryPose(section, position, animation);
        GLES20.glUniform3fv(paletteUniform, 4, color, 0);
        if (texture != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        }
        bindMesh(array, handles);
        LiveCutscene cutscene = scene.liveCutscene;
        // Jacket motion only for the artem mesh during a cutscene; the clip is tracked so a new
        // one resets the motion.
        boolean artem = section == 2 && artemIndices > 0
                && storyArtemMotion != null && cutscene != null;
        boolean fisherman = section == 0
                && cutscene != null && cutscene.shot == LiveCutscene.Shot.CANAL_FISHERMAN;
        try {
            if (artem) {
                if (artemMotionClip != cutscene) {
                    storyArtemMotion.reset();
                    artemMotionClip = cutscene;
                }
                // Passes the cutscene time, the story pose and animation[0].
                storyArtemMotion.sample(
                        cutscene.seconds(), 0f, position, animation[0]);
                GLES20.glUniform2f(artemClothUniform,
                        storyArtemMotion.left, storyArtemMotion.right);
            }
            if (fisherman) {
                // A negative jaw value makes the shader move its jaw band 0.018 higher before
                // lowering the lip.
                GLES20.glUniform2f(seryogaFaceUniform, 0,
                        -CanalFisherman.mouth(cutscene.seconds()));
            }
            if (face >= 0) {
                prepareResidentBody(face);
            }
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, count,
                    GLES20.GL_UNSIGNED_SHORT, first * 2);
            if (face >= 0) {
                drawResidentFace(face, array, handles, bodyTexture);
            }
            if (glasses != 0) {
                // Lenses follow the body indices, so they start at first + count.
                drawStoryGlasses(first + count, glasses);
            }
        } finally {
            if (face >= 0) {
                GLES20.glUniform1f(faceModeUniform, 0);
            }
            if (artem) {
                GLES20.glUniform2f(artemClothUniform, 0f, 0f);
            }
            if (fisherman) {
                GLES20.glUniform2f(seryogaFaceUniform, 0f, 0f);
            }
            // Always undone, since uploadStoryPose set story uniforms that other figures must not
            // keep.
            resetStoryPose();
            if (texture != 0) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bodyTexture);
            }
            unbindMesh(array);
        }
    }

    /**
     * Uploads a ready pose and story animation: animation[0] spreads the arms, [1] pitches the
     * head, [2] rolls the body, [3] minus 1 scales an extra lift of 0.19 times the tilt sine (1
     * adds nothing), and [4] pushes the head, or sets the ear angle for section 1.
     */
    private void uploadStoryPose(int section, float[] position, float[] animation) {
        clearWalking();
        GLES20.glUniform4fv(poseUniform, 8, position, 0);
        GLES20.glUniform1f(ragdollWeightUniform, 0f);
        GLES20.glUniform4f(storyPoseUniform,
                animation[0], animation[1], animation[2], animation[3] - 1f);
        GLES20.glUniform1f(storyHeadLiftUniform,
                section == 1 ? 0f : animation[4]);
        GLES20.glUniform1f(grishaEarUniform,
                section == 1 ? animation[4] : 0f);
    }

    /**
     * Zeroes the story uniforms that uploadStoryPose and the hall branch of uploadPose set.
     */
    private void resetStoryPose() {
        GLES20.glUniform4f(storyPoseUniform, 0f, 0f, 0f, 0f);
        GLES20.glUniform1f(storyHeadLiftUniform, 0f);
        GLES20.glUniform1f(grishaEarUniform, 0f);
    }

    /**
     * Lenses blend over what lies behind them; depth writes are off during the draw so they hide
     * nothing drawn later, and come back on in finally.
     */
    private static void drawStoryGlasses(int first, int count) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDepthMask(false);
        try {
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, count,
                    GLES20.GL_UNSIGNED_SHORT, first * 2);
        } finally {
            GLES20.glDepthMask(true);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    /**
     * Outdoors, night darkens red most: night 1 with dusk 0 gives (0.31, 0.38, 0.54), and dusk
     * warms red and cools blue. Indoors the tint changes little: night 1 gives (0.96, 0.89, 0.77).
     */
    private void uploadLighting(float[] lighting, boolean interior) {
        float night = lighting[0];
        float dusk = lighting[1];
        if (interior) {
            GLES20.glUniform3f(lightingUniform,
                    0.99f - 0.03f * night, 0.95f - 0.06f * night,
                    0.88f - 0.11f * night);
        } else {
            GLES20.glUniform3f(lightingUniform,
                    (1f - 0.69f * night) * (1f + 0.16f * dusk),
                    (1f - 0.62f * night) * (1f - 0.08f * dusk),
                    (1f - 0.46f * night) * (1f - 0.17f * dusk));
        }
    }

    /**
     * Builds the pose on the CPU and uploads it. setPose writes the base; a resident in transport
     * is posed by residentTravel, which returns early; otherwise hall, bicycle, seat, walking and
     * cigarette reach adjust the pose in that order before the upload and the ragdoll weight.
     */
    private void uploadPose(Scene scene, NpcSystem.Actor actor,
                            boolean rival, Style style, float guest, int slot) {
        // Cleared for every actor; residentTravel sets them again.
        residentSwimmer = false;
        residentPaddle = false;
        clearWalking();
        setPose(actor, rival, style.height, style.width);
        NpcRagdoll ragdoll = actor.ragdoll;
        // An impact reaction or an active ragdoll takes priority over the travel pose.
        if (actor.inResidentTransport()
                && !actor.reactingToImpact()
                && (ragdoll == null || !ragdoll.active())
                && residentTravel(scene, actor, style, slot)) {
            return;
        }
        if (scene.insideGrishaHall()) {
            scene.applyHallOpponentPose(actor, pose, hallExtra);
            // Hall uniforms are not reset per actor here; draw clears them after its loop.
            GLES20.glUniform4fv(storyPoseUniform, 1, hallExtra, 0);
            GLES20.glUniform1f(seryogaGripUniform, hallExtra[4]);
        }
        RideSystem.Vehicle cycle = scene.couriers.bicycleFor(actor);
        if (cycle != null) {
            setCourierRidePose(cycle, scene.world, style);
        }
        if (guest > 0f) {
            setMarkSeat(style, guest);
        }
        // Walking only applies on foot, unseated and outside the hall; otherwise any solver for
        // the slot is cleared so it starts fresh later.
        if (cycle == null && guest <= 0f && !scene.insideGrishaHall()) {
            settleSteps(scene, actor, style, slot);
        } else if (walking[slot] != null) {
            walking[slot].clear();
        }
		SeryogaStaging staging = scene.seryogaStaging;
		// Runs after the other edits so the arm reaches out from the final torso pose.
		if (actor.id == staging.passerId
				&& staging.armWeight > 0f
				&& !actor.reactingToImpact()) {
			reachSeryogaCigarette(staging);
		}
        GLES20.glUniform4fv(poseUniform, 8, pose, 0);
        // A ragdoll on a bicycle is not blended.
        float ragdollWeight = ragdoll != null && cycle == null
                ? ragdoll.weight()
                : 0f;
        GLES20.glUniform1f(ragdollWeightUniform, ragdollWeight);
        if (ragdollWeight > 0f) {
            ragdoll.writeTransforms(ragdollPose);
            // All 36 vec4 rows are uploaded.
            GLES20.glUniform4fv(ragdollUniform,
                    ragdollPose.length / 4, ragdollPose, 0);
        }
    }

    /**
     * Neutral foot pitch, side shift and step turning.
     */
    private void clearWalking() {
        GLES20.glUniform4f(feetUniform, 0f, 0f, 0f, 0f);
        GLES20.glUniform3f(stepTurningUniform, 0f, 0f, 0f);
    }

    /**
     * Fits the feet to the ground with NpcWalkingPose for a walking actor within 18 units of the
     * runner (324 is 18 squared), faster than 0.06 and in no special pose; otherwise clears the
     * slot's solver and leaves the feet uniforms neutral.
     */
    private void settleSteps(Scene scene, NpcSystem.Actor actor, Style style,
                             int slot) {
        NpcWalkingPose solver = walking[slot];
        float playerX = actor.x - scene.runner.x;
        float playerZ = actor.z - scene.runner.z;
        if (playerX * playerX + playerZ * playerZ > 324f
                || actor.speed <= 0.06f
                || actor.onBicycle
                || actor.outingPitch != 0f
                || actor.storyDance > 0f
                || actor.outingDance > 0f
                || actor.storyCrouch > 0f
                || actor.fall > 0f
                || actor.kneel > 0f
                || actor.reactingToImpact()
                || actor.attackPose != 0f
                || actor.socialBrace > 0f
                || actor.dailyClip != NpcDailyClip.NONE
                || Float.isFinite(actor.conversationPoseTime())
                || Float.isFinite(actor.mantlePoseTime())
                || Float.isFinite(actor.descentPoseTime())) {
            if (solver != null) {
                solver.clear();
            }
            return;
        }
        if (solver == null) {
            walking[slot] = solver = new NpcWalkingPose();
        }
        solver.sample(scene.world, actor,
                style.width, style.height,
                actor.running, actor.swing);
        // Each foot target is raised by the solver's height for that side, so solveLimb bends the
        // knee more where the ground is higher.
        solveLimb(8, solver.forward[0],
                HIP - pose[5] - solver.height[0],
                0.39f, 0.37300003f, 1f);
        solveLimb(12, solver.forward[1],
                HIP - pose[5] - solver.height[1],
                0.39f, 0.37300003f, 1f);
        // x and y pitch the two feet; z and w shift each leg sideways, fading toward the hip.
        GLES20.glUniform4f(feetUniform,
                solver.pitch[0], solver.pitch[1],
                solver.shift[0], solver.shift[1]);
        // crossing sways the upper body in step with the stride, at most 0.036 times swing.
        float crossing = actor.swing * 0.036f
                * (float) Math.sin(actor.phase * 2.0f * PI);
        GLES20.glUniform3f(stepTurningUniform,
                solver.twist[0], solver.twist[1], crossing);
    }

	/**
	 * Poses a resident on a ride or in the water and uploads it with ragdoll weight 1, so the
	 * shader places every part by travelPose.parts instead of the joint chain. Returns false when
	 * the water session or craft is missing, letting uploadPose continue.
	 */
	private boolean residentTravel(Scene scene, NpcSystem.Actor actor,
	                               Style style, int actorSlot) {
        if (actor.residentRide != null) {
            scene.rides.residentRiderPose(actor.residentRide, grips);
            travelPose.vehicle(actor.residentRide, grips,
                    style.height, style.width);
        } else {
            WaterSystem session = actor.residentWater;
            Runner craft = actor.residentWaterRunner;
            if (session == null || craft == null) {
                return false;
            }
            ResidentSwim swim = swims[actorSlot];
            if (swim == null || swim.session != session
                    || swim.id != actor.id) {
                swims[actorSlot] = swim = new ResidentSwim(actor);
            }
            // Step since the last sample, clamped to 0..0.1, so a paused or first frame does not
            // jump.
            float delta = Math.max(0f, Math.min(0.1f,
                    actor.elapsed - swim.lastFrame));
            swim.lastFrame = actor.elapsed;
            travelPose.water(session, craft, swim.pose, delta,
                    pose, style.height, style.width);
            residentSwimmer = true;
            // The paddle shows only while the session is riding and the seated weight passes 0.18.
            residentPaddle = session.riding()
                    && swim.pose.seatedWeight() > 0.18f;
        }
        // Social and daily state from setPose is dropped so draw does not act on it.
        socialPose[0] = socialPose[1] = socialPose[2] = 0f;
        dailyGrip = 0f;
        dailyArmYaw = 0f;
        GLES20.glUniform4fv(poseUniform, 8, pose, 0);
        GLES20.glUniform1f(ragdollWeightUniform, 1f);
        GLES20.glUniform4fv(ragdollUniform,
                travelPose.parts.length / 4, travelPose.parts, 0);
        return true;
    }

    /**
     * Two-bone reach of the right arm toward the staged grip, blended by armWeight. The grip is
     * turned into the body frame by the inverse heading and the scales, measured from the hip,
     * then turned by the torso angle. 0.520 is shoulder height above the hip (1.395 - 0.875),
     * 0.283 the upper arm (1.395 - 1.112), and the forearm runs 0.262 down and 0.018 forward.
     */
    private void reachSeryogaCigarette(SeryogaStaging staging) {
        float localX = (pose[3] * (staging.gripZ - pose[2]) - pose[4] * (staging.gripX - pose[0])) / pose[28];
        float localY = (staging.gripY - pose[1]) / pose[29] - HIP + pose[5];
		float limbForward = pose[7] * localY - pose[6] * localX;
		float limbDown = 0.520f - (pose[6] * localY + pose[7] * localX);
		float upperLength = 0.283f;
		float lowerRight = 0.26199996f;
		float lowerForward = 0.018f;
		float lowerLength = (float) Math.hypot(lowerRight, lowerForward);
		float targetDistance = (float) Math.hypot(limbForward, limbDown);
		// Reach is kept above zero and within the arm's full length.
		targetDistance = Math.max(0.001f, Math.min(targetDistance, upperLength + lowerLength));
		float baseAngle = (float) Math.atan2(limbForward, limbDown);
		blendRotation(20, baseAngle - angleBetween(upperLength, targetDistance,
				lowerLength), staging.armWeight);
		// The forearm angle is corrected by the forward slant of the forearm vector, atan2(0.018,
		// 0.262).
		blendRotation(22, baseAngle
				+ angleBetween(lowerLength, targetDistance, upperLength)
				- (float) Math.atan2(lowerForward, lowerRight), staging.armWeight);
	}

    /**
     * Compares the eye with a point 1.62 above the actor's y.
     */
    private static boolean glassesNear(NpcSystem.Actor actor,
                                       float x, float y, float z) {
        float deltaX = actor.x - x;
        float deltaY = actor.y + 1.62f - y;
        float deltaZ = actor.z - z;
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ <= GLASS_DISTANCE_SQUARED;
    }

    /**
     * Lens indices are the tail of the grisha block. Each deferred actor is posed again with
     * uploadPose, because later actors overwrote pose and the uniforms, and uMarkSeat is set
     * outright from its guest seat.
     */
    private void drawGlasses(Scene scene, NpcSystem npcs, float[] lighting, int total) {
        int first = humanIndices + rivalIndices + grishaIndices - grishaGlassIndices;
        // Standard alpha blending with depth writes off, both restored in finally.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDepthMask(false);
        try {
            for (int viewed = 0; viewed < total; viewed++) {
                NpcSystem.Actor actor = npcs.actorAt(glassSlots[viewed]);
                uploadLighting(lighting,
                        scene.world.interiorAt(actor.x, actor.z));
                float guest = scene.birthday.mark.guestSeat(actor);
                uploadPose(scene, actor, false, GRISHA, guest,
                        glassSlots[viewed]);
                GLES20.glUniform1f(markSeatUniform, guest);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, grishaGlassIndices,
                        GLES20.GL_UNSIGNED_SHORT, first * 2);
            }
        } finally {
            GLES20.glUniform1f(markSeatUniform, 0f);
            GLES20.glDepthMask(true);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    /**
     * Culls by range (64 units) and against the six frustum planes in p, four floats each. The
     * body is a box centred 0.9 above the feet with half-width side on x and z and half-height
     * top; it is culled when its signed distance plus the box's projected radius is negative for
     * any plane. Example: for a plane (0, 0, 1, d) the radius is side, 0.79 for a plain walker.
     */
    private static boolean visible(NpcSystem.Actor a, float[] p, float cx, float cz, boolean storyDog) {
        float dx = a.x - cx, dz = a.z - cz;
        if (dx * dx + dz * dz > 64 * 64) return false;
        // Cull when the body, padded by its pose radius, lies fully outside any of the six view planes.
        boolean unstableBounds = a.fall > 0 || a.ragdoll != null && a.ragdoll.active();
        // Boxes grow for poses that reach out: stretch raises the top to 1.34, falls, ragdolls and
        // sleep widen to 2.1, and pointing, waving, attacks and daily clips to 1.08.
        boolean armsOut = a.gesture == NpcAgent.Gesture.POINT
                || a.gesture == NpcAgent.Gesture.WAVE || a.attackPose != 0 || a.dailyClip != NpcDailyClip.NONE;
        float top = a.dailyClip == NpcDailyClip.STRETCH ? 1.34F : 1.07F;
        float side = storyDog ? 1.14F: (unstableBounds || a.storyAsleep) ? 2.1F : armsOut ? 1.08F : 0.79F;
        // Water and ride poses override the box.
        if (a.residentWater != null) { side = 1.8F; top = 1.55F; }
        else if (a.residentRide != null) side = 1.34F;
        for (int i = 0; i < 24; i += 4) {
            float sdf = p[i] * a.x + p[i + 1] * (a.y + 0.9F) + p[i + 2] * a.z + p[i + 3];
            float radius = (Math.abs(p[i]) + Math.abs(p[i + 2])) * side + Math.abs(p[i + 1]) * top;
            if (sdf + radius < 0) return false;
        }
        return true;
    }

    /**
     * Builds the base pose from gait and state: root, dip, torso pitch, both legs through leg,
     * arms, fall or outing tilt, scales and head yaw; then overlays jump, mantle or descent frames
     * and, for a plain living human, a daily clip or a social pose. The social and daily outputs
     * are reset first.
     */
    private void setPose(NpcSystem.Actor a, boolean rival, float scale, float bodyAspect) {
        socialPose[0] = socialPose[1] = socialPose[2] = socialPose[3] = 0;
        dailyGrip = 0;
        dailyArmYaw = 0;
        // slow fades gait and gestures out as fall rises to 1.
        float slow = 1 - a.fall;
        float swing = a.swing * slow;
        // wave follows the stride cycle, bob runs at twice its rate.
        float wave = (float) Math.cos(a.phase * 2 * PI);
        float bob = (float) Math.cos(a.phase * 4 * PI);
        float run = a.running;
        // attackPose below 0 is the wind-up, above 0 the thrust.
        float wind = Math.max(0, -a.attackPose);
        float thrust = Math.max(0, a.attackPose);
        float impact = a.reactingToImpact() ? a.recoil : 0;
        boolean storyActor = a.kind == NpcSystem.Kind.STORY;
        // Dance weight comes from the story field for story actors and from the outing field for
        // the rest.
        float movementAnticipation = (storyActor ? a.storyDance : a.outingDance) * slow;
        float clipCrouch = storyActor ? a.storyCrouch * slow : 0;
        boolean moving = movementAnticipation > 0 || clipCrouch > 0;
        float clipTime = storyActor ? a.elapsed : a.dailyClipTime;
        float anticipation = movementAnticipation > 0 ? (float) Math.sin(clipTime * 3.2F * PI) : 0;
        float clipDance = movementAnticipation * anticipation;
        // Hip dip: a stride bob plus terms for swing, kneeling and attack; dance and crouch add to
        // it below.
        float dip = (0.011F + 0.016F * run) * bob * swing + 0.061F * swing
                + 0.27F * a.kneel + 0.09F * wind + 0.05F * thrust;
        if (moving) dip += 0.068F * clipDance * anticipation + 0.24F * clipCrouch;

        pose[0] = a.x; pose[1] = a.y; pose[2] = a.z;
        pose[3] = (float) Math.cos(a.heading);
        pose[4] = (float) Math.sin(a.heading);
        pose[5] = dip;
        float breathe = (float) Math.sin(a.elapsed * 0.6F * PI) * 0.018F;
        // Torso pitch: rivals lean with run, aggression and attack; others with swing, run,
        // startle and guard.
        float torso = rival ? -0.05F - 0.16F * run - 0.07F * a.aggression + 0.36F * a.recoil
                - 0.20F * wind + 0.45F * thrust : -0.020F - 0.045F * swing - 0.130F * run
                + 0.23F * a.startle - 0.080F * a.guard;
        torso += 0.11F * impact;
        if (moving) torso += 0.12F * clipDance - 0.36F * clipCrouch;
        float grapple = a.storyGrapple * slow;
        torso -= 0.34F * grapple;
        rotation(6, (torso + breathe) * slow);

        // Stride length and step reach are bounded by the body box and the leg's free length.
        float strideBase = rival ? 1.18F + (a.appearance & 3) * 0.15F + run * 0.32F : 1.19F + run * 0.45F;
        // Stance fraction of the cycle passed to leg: 0.55 walking and 0.475 at a full run.
        float length = 0.55F - run * 0.075F;
        // Half stride in model units; a walker with bodyAspect 1 gets 0.55 * 0.5 * 1.19 = 0.327.
        float halfStride = length * 0.5F * strideBase / bodyAspect;
        float boxReach = (rival ? 0.455F : 0.55F) / bodyAspect;
        // The body box can cap reach before the run term does. With bodyAspect 1, rival gives
        // 0.455 − 0.17 = 0.285, so running adds nothing there; the other style gives 0.38, which a
        // full run (0.285 + 0.095) just reaches.
        float maxReach = Math.min(0.285F + 0.095F * run, boxReach - 0.17F);
        // stepClearance scales reach between 0.115 and maxReach.
        float clearedReach = 0.115F + (maxReach - 0.115F) * a.stepClearance;
        float reach = clearedReach * swing;
        float lift = (0.116F + 0.09F * run) * swing;
        // Hip height above the ankle after the dip; the square root gives how far forward a
        // straight 0.763 leg can reach. With dip 0 that is 0, and with dip 0.05 it is the root of
        // 0.763 squared minus 0.713 squared, about 0.27.
        float legVerticalBase = 0.500F + 0.375F - dip;
        float maxLegVertical = legVerticalBase - ANKLE;
        float legLength = 0.763F;
        float corridor = (float) Math.sqrt(Math.max(0, legLength * legLength - maxLegVertical * maxLegVertical));
        // Foot reach is the smallest of half stride, the swing-scaled reach and that corridor.
        float reach2 = Math.min(halfStride, Math.min(reach, corridor));
        leg(8, a.phase, length, dip, halfStride, reach2, lift);
        // The right leg runs half a cycle behind.
        float phase2 = a.phase < 0.5F ? a.phase + 0.5F : a.phase - 0.5F;
        leg(12, phase2, length, dip, halfStride, reach2, lift);

        // Arms counter-swing with the legs (classic gait); combat arms are raised forward.
        float arm = wave * swing * (0.43F + run * 0.14F);
        // Arm swing opposes the legs; rivals raise both arms with aggression, others with startle.
        float left = rival ? 0.05F + 0.36F * a.aggression - arm
                        : -0.04F - arm + 0.48F * a.startle;
        float right = rival ? 0.08F + 0.29F * a.aggression + arm
                        : -0.04F + arm + 0.61F * a.startle;
        // Elbow bend, added to the upper arm angle below to give the forearm's absolute angle.
        float elbow = rival ? 0.27F + 0.35F * a.recoil + 0.31F * wind - 0.19F * thrust
                        : 0.18F + 0.53F * a.guard;
        // Joggers bend the elbows sharply while running.
        if (a.residentJogger()) {
            left += 0.13F * run;
            right += 0.13F * run;
            elbow += 0.80F * run;
        }
        if (moving) {
            float raise = 0.52F * movementAnticipation + 0.23F * clipCrouch;
            left += raise - 0.62F * clipDance;
            right += raise + 0.62F * clipDance;
            elbow += 0.42F * movementAnticipation + 0.32F * clipCrouch;
        }
        float cheer = a.storyCheer * slow;
        left += 0.68F * cheer;
        right += 1.02F * cheer;
        elbow += 0.62F * cheer;
        left += -0.74F * wind + 0.10F * thrust;
        right += -1.56F * wind + 0.31F * thrust;
        left -= 0.47F * impact;
        right -= 0.61F * impact;
        // Grapple pulls both arms and the elbow toward fixed angles.
        left += (1.14F - left) * grapple;
        right += (1.27F - right) * grapple;
        elbow += (0.52F - elbow) * grapple;

        rotation(16, left);
        // An extra 14% of a positive upper-arm angle bends the forearm further when the arm is
        // raised.
        rotation(18, left + elbow + Math.max(0, left * 0.14F));
        rotation(20, right);
        rotation(22, right + elbow + Math.max(0, right * 0.14F));
        // Outing pitch replaces the fall tilt axis and angle.
        pose[24] = a.impactX;
        pose[25] = a.impactZ;
        // Fall tilts the body along the impact direction, up to 1.53 radians at fall 1.
        rotation(26, 1.53F * a.fall);
        // The tilt direction becomes the facing direction (sin, -cos), the same one along which
        // the daily root offset moves.
        if (a.outingPitch != 0 || a.outingLift != 0) {
            pose[1] += a.outingLift;
            pose[24] = pose[4];
            pose[25] = -pose[3];
            rotation(26, -a.outingPitch);
        }
        pose[28] = bodyAspect; pose[29] = scale;
        float look = a.lookYaw;
        if (moving) look += 0.13F * clipDance;
        rotation(30, look);
        // Finite times switch on the jump, mantle and descent overlays; an infinite time means
        // off.
        float kitchenJump = a.conversationPoseTime();
        if (Float.isFinite(kitchenJump)) conversationJumpPose(kitchenJump);
        float mantle = a.mantlePoseTime();
        if (Float.isFinite(mantle)) mantlePose(mantle);
        float descent = a.descentPoseTime();
        if (Float.isFinite(descent)) descentPose(descent);
        // Daily clips and social poses only overlay a plain living human on foot and in no other
        // special pose.
        boolean proceduralPose = a.livingHuman() && !a.onBicycle && !a.storyOnMark
                && !a.reactingToImpact() && a.fall == 0 && a.kneel == 0
                && (a.ragdoll == null || !a.ragdoll.active())
                && !Float.isFinite(kitchenJump) && !Float.isFinite(mantle) && !Float.isFinite(descent);
        // A daily clip takes precedence over social gestures.
        if (proceduralPose && dailyClips != null && a.dailyClip != NpcDailyClip.NONE) applyDailyPose(a);
        else if (proceduralPose && (a.gesture != NpcAgent.Gesture.NONE || a.socialListen > 0
                || a.socialBrace > 0 || a.speechEnergy > 0)) applySocialPose(a);
    }

    /** Applies the sampled daily clip frame over the base pose. */
    private void applyDailyPose(NpcSystem.Actor a) {
        // Overrides root, hip drop, torso, legs, arms and head yaw from the clip frame and leaves
        // head pitch, right-arm yaw and prop grip in the shared fields for draw.
        dailyClips.sample(a.dailyClip, a.dailyClipTime, dailyFrame);
        float rootForward = dailyFrame[NpcDailyClips.ROOT_FORWARD] * pose[28];
        // The root forward offset moves the body along its heading, scaled by bodyAspect.
        pose[0] += pose[4] * rootForward;
        // Forward is (sin, -cos) of heading: with heading 0 the body moves toward -z.
        pose[2] -= pose[3] * rootForward;
        pose[5] = dailyFrame[NpcDailyClips.HIP_DROP];
        rotation(6, dailyFrame[NpcDailyClips.TORSO_PITCH]);
        // Leg drop from hip to ankle is 0.763 minus the hip drop, less each side's lift.
        float lift = 0.763F - pose[5];
        solveLimb(8, dailyFrame[NpcDailyClips.LEFT_STEP], lift - dailyFrame[NpcDailyClips.LEFT_LIFT], 0.390F, 0.37300003F, 1);
        solveLimb(12, dailyFrame[NpcDailyClips.RIGHT_STEP], lift - dailyFrame[NpcDailyClips.RIGHT_LIFT], 0.390F, 0.37300003F, 1);
        rotation(16, dailyFrame[NpcDailyClips.LEFT_UPPER]); rotation(18, dailyFrame[NpcDailyClips.LEFT_FOREARM]);
        rotation(20, dailyFrame[NpcDailyClips.RIGHT_UPPER]); rotation(22, dailyFrame[NpcDailyClips.RIGHT_FOREARM]);
        rotation(30, dailyFrame[NpcDailyClips.HEAD_YAW]);
        socialPose[0] = dailyFrame[NpcDailyClips.HEAD_PITCH];
        dailyArmYaw = dailyFrame[NpcDailyClips.RIGHT_ARM_YAW];
        dailyGrip = dailyFrame[NpcDailyClips.PROP_GRIP];
    }

    /**
     * Forward kinematics of the right hand: the shoulder and elbow angles in pose[20..23] place it
     * relative to the hip, the arm yaw turns it about x 0.194 as the shader's grip does, the torso
     * angle and scales place it in the body, and the heading in the world.
     */
    private void captureDailyProp(NpcSystem.Actor a) {
        float sy = pose[20], sz = pose[21], cy = pose[22], cz = pose[23];
        float armY = SHOULDER + (-0.283F) * sy + (-0.26199996F) * cy - 0.018F * cz - HIP;
        float armZ = (-0.283F) * sz + (-0.26199996F) * cz + 0.018F * cy;
        // hz is a fixed sideways offset of the hand that turns with the arm's forward reach under
        // dailyArmYaw.
        float hz = 0.0019999892F, c = (float) Math.cos(dailyArmYaw), s = (float) Math.sin(dailyArmYaw);
        float z1 = armZ * c + hz * s;
        float localX = (0.194F - armZ * s + hz * c) * pose[28];
        float localZ = (pose[6] * z1 + pose[7] * armY) * pose[28];
        float localY = (HIP - pose[5] + pose[6] * armY - pose[7] * z1) * pose[29];
        // Entries are reused across frames and created on first use.
        DailyPropPose p = dailyProps[dailyPropCount];
        if (p == null) dailyProps[dailyPropCount] = p = new DailyPropPose();
        dailyPropCount++;
        // Body x and z turn into world space through the heading's cos and sin.
        p.x = pose[0] + pose[3] * localX - pose[4] * localZ;
        p.y = pose[1] + localY;
        p.z = pose[2] + pose[4] * localX + pose[3] * localZ;
        p.heading = a.heading;
        p.phone = a.dailyClip == NpcDailyClip.PHONE;
        p.tilt = dailyFrame[NpcDailyClips.PROP_TILT];
    }

    /** Convert social affordances into torso-continuous arm/head/pelvis offsets after base gait. */
    private void applySocialPose(NpcSystem.Actor a) {
        // The mouth follows speech energy even when the overlay below returns early.
        socialPose[2] = unit(a.speechEnergy);
        // still fades the overlay with speed: 1 at 0.12 and below, 0 from 0.64, 0.5 at 0.38.
        float still = 1 - easePose((a.speed - 0.12F) / 0.52F);
        if (still == 0) return;
        // Weights: seated comes from socialBrace, loose is the standing share, and listen and talk
        // scale with it.
        float seated = unit(a.socialBrace) * still, loose = still * (1 - seated), listen = unit(a.socialListen)
                * loose, talk = socialPose[2] * loose;
        if (listen + talk > 0) {
            // signal adds a speech rhythm of 7.2 radians per second.
            float signal = (float) Math.sin(a.elapsed * 7.2F + 0.4F) * talk;
            offsetRotation(6, -0.068F * listen - 0.041F * talk + 0.023F * signal);
            // Listening turns the head back toward the front by 72% of its look yaw.
            if (listen > 0 && a.lookYaw != 0) offsetRotation(30, -0.72F * listen * a.lookYaw);
            socialPose[0] = -0.055F * listen - 0.026F * talk + 0.028F * signal;
        }
        // Seated: the hips sink by up to 0.128, both feet brace, the torso leans and the arms
        // fold.
        if (seated > 0) {
            float sink = 0.128F * seated;
            float shin = 0.763F - pose[5];
            pose[5] += sink;
            braceLeg(8, -0.205F, shin, sink, seated);
            braceLeg(12, 0.175F, shin, sink, seated);
            offsetRotation(6, 0.16F * seated);
            blendRotation(16, 0.64F, seated); blendRotation(18, 2.54F, seated);
            blendRotation(20, 0.78F, seated); blendRotation(22, 2.45F, seated);
            socialPose[0] -= 0.13F * seated;
        }
        // Gesture envelope: eases in over the first 23% of the phase, holds, then fades from 70%
        // to the end.
        float t = unit(a.gesturePhase), hold = easePose(t / 0.23F) * (1 - easePose((t - 0.70F) / 0.30F));
        float influence = hold * loose * (1 - seated);
        if (influence == 0) return;
        switch (a.gesture) {
            // Nod: the head first rises by 0.11, then dips to a net -0.34 and returns.
            case NOD -> { float dip = easePose((t - 0.12F) / 0.22F) * (1 - easePose((t - 0.44F) / 0.34F));
                socialPose[0] += (0.11F - 0.45F * dip) * influence;
                offsetRotation(6, -0.038F * dip * influence); }
            // Two full shakes over the phase, up to 0.45 radians.
            case SHAKE_HEAD -> { offsetRotation(30, (float) Math.sin((t - 0.10F) * 4 * PI) * 0.45F * influence);
                socialPose[0] += 0.034F * influence; }
            // Raises the right arm and passes an arm turn to uSocialPose.y, where a positive value
            // turns the right arm.
            case WAVE -> { float hand = (float) Math.sin(4 * t * PI);
                blendRotation(20, 1.20F + 0.075F * hand, influence);
                blendRotation(22, 2.76F + 0.350F * hand, influence);
                socialPose[1] = (0.80F + 0.140F * hand) * influence; }
            case POINT -> pointPose(a, t, influence);
            default -> {}
        }
    }

    /** Blends one thigh-shin chain toward a braced foot target, lowered by the given drop. */
    private void braceLeg(int i, float forward, float vertical, float drop, float weight) {
        // The current foot position comes from the cos and sin of both angles; the target is
        // blended from it by weight and lowered by drop, and solveLimb finds the new angles.
        float thigh = 0.390F, shin = 0.37300003F;
        float localForward = pose[i + 1] * thigh + pose[i + 3] * shin;
        float localDown = pose[i] * thigh + pose[i + 2] * shin;
        solveLimb(i, localForward + (forward - localForward) * weight,
                vertical * weight + localDown * (1 - weight) - drop, thigh, shin, 1);
    }

    /**
     * Points toward gestureYaw. The relative angle is wrapped to -pi..pi and clamped to 1.13; a
     * negative one uses the left arm (16). Whatever exceeds the clamp turns the whole heading.
     * Example: angle 1.5 gives 1.13 for the arm, 0.37 of body turn and 0.41 of head turn at full
     * influence.
     */
    private void pointPose(NpcSystem.Actor a, float t, float influence) {
        float yaw = a.gestureYaw - a.heading;
        float angle = (float) Math.atan2(Math.sin(yaw), Math.cos(yaw));
        float clamped = Math.max(-1.13F, Math.min(1.13F, angle));
        int arm = angle < 0 ? 16 : 20;
        float extend = 1 - easePose((t - 0.13F) / 0.23F);
        blendRotation(arm, 1.52F - 0.75F * extend, influence);
        blendRotation(arm + 2, 1.47F + 0.55F * extend, influence);
        offsetRotation(3, (angle - clamped) * influence);
        offsetRotation(30, 0.36F * clamped * influence);
        socialPose[1] = clamped * influence;
    }

    /** Stateless wall-climb frame for the given mantle progress. */
    private void mantlePose(float t) {
        // Three overlapping windows over progress 0..1: lean early, press mid-way, rise late, each
        // eased in and out.
        float lean = easePose(t / 0.16F) * (1 - easePose((t - 0.34F) / 0.31F));
        float press = easePose((t - 0.20F) / 0.27F) * (1 - easePose((t - 0.65F) / 0.30F));
        float rise = easePose((t - 0.68F) / 0.16F) * (1 - easePose((t - 0.84F) / 0.16F));
        pose[5] += 0.20F * lean + 0.15F * press + 0.08F * rise;
        offsetRotation(6, -0.68F * lean - 0.36F * press - 0.15F * rise);
        float shin = 0.763F - pose[5];
        solveLimb(8, 0.07F * lean + 0.27F * press, shin - 0.09F * press, 0.390F, 0.37300003F, 1);
        solveLimb(12, -0.07F * lean - 0.17F * press, shin - 0.035F * press, 0.390F, 0.37300003F, 1);
        offsetRotation(16, 0.50F * lean + 0.15F * press); offsetRotation(18, 1.02F * lean - 0.13F * press);
        offsetRotation(20, 0.46F * lean - 0.12F * press); offsetRotation(22, 0.96F * lean + 0.21F * press);
    }

    /** Stateless descent frame: the jump arc plus extra airborne torso and arm offsets. */
    private void descentPose(float t) {
        // Reuses the jump frame, then adds offsets that peak at t 0.5.
        conversationJumpPose(t);
        float impact = t > 0 && t < 1 ? (float) Math.sin(PI * t) : 0;
        offsetRotation(6, -0.16F * impact);
        offsetRotation(16, -0.23F * impact);
        offsetRotation(22, 0.13F * impact);
    }

    /** A stateless pre-lift and compression/landing arc for a jump. */
    private void conversationJumpPose(float t) {
        // t below 0 is the wind-up, 0 to 1 the time in the air, above 1 the landing. anticipate
        // eases in over the unit before take-off and out over the first 0.22 of the air time; land
        // peaks at t 1.5.
        float anticipate = t < 0 ? easePose(t + 1) : 1 - easePose(t / 0.22F);
        float lift = t > 0 && t < 1 ? (float) Math.sin(t * PI) : 0;
        float land = t > 1 ? (float) Math.sin((t - 1) * PI) : 0;
        float load = anticipate + 0.56F * land;
        float squash = 0.16F * load + 0.041F * lift;
        pose[5] += squash;
        offsetRotation(6, -0.29F * load + 0.084F * lift);
        // Legs shorten in the air by up to 0.074 to tuck the feet.
        float shin = 0.763F - pose[5] - 0.074F * lift * lift;
        solveLimb(8, 0.035F * load + 0.057F * lift, shin, 0.390F, 0.37300003F, 1);
        solveLimb(12, -0.03F * load + 0.027F * lift, shin, 0.390F, 0.37300003F, 1);
        float arm = -0.46F * load + 0.94F * lift + 0.27F * land;
        offsetRotation(16, 0.90F * arm); offsetRotation(18, 0.92F * arm + 0.26F * lift + 0.16F * land);
        offsetRotation(20, arm); offsetRotation(22, arm + 0.31F * lift + 0.19F * land);
    }

    /**
     * Recovers the angle from the stored cos and sin and adds delta.
     */
    private void offsetRotation(int i, float delta) {
        rotation(i, (float) Math.atan2(pose[i + 1], pose[i]) + delta);
    }

    /**
     * Smoothstep of the clamped input: 0.5 maps to 0.5 and 0.25 to 0.156.
     */
    private static float easePose(float t) {
        float u = unit(t);
        return u * u * (3 - 2 * u);
    }

    /**
     * Body variants built by person.
     */
    private enum Model {HUMAN, RIVAL, GRISHA}

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception pass through a method that does not declare
        // it; the return type lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Interleaved vertex data (position, normal and part, colour and material; 20 bytes each) and
     * 16-bit triangle indices.
     */
    private static final class MeshData {
        /**
         * Control heights for chestContour; the lift and depth tables give values at each of them.
         */
        private final static float[] ARTEM_CHEST_Y = {1.031f, 1.094f, 1.158f, 1.216f, 1.271f, 1.315f, 1.349f, 1.380f, 1.405f, 1.435f};
        private final static float[] ARTEM_CHEST_LIFT = {0.000f, -0.009f, -0.011f, 0.002f, 0.014f, 0.021f, 0.021f, 0.017f, 0.008f, 0.000f};
        private final static float[] ARTEM_CHEST_DEPTH = {0.000f, 0.044f, 0.114f, 0.182f, 0.222f, 0.205f, 0.169f, 0.117f, 0.054f, 0.000f};
        /**
         * Main stream; after construction its limits end before the clinic and activity tails.
         */
        final ByteBuffer vertices, indices;
        final int humanIndices, rivalIndices, grishaIndices, artemIndices;
        final int[] pedestrianStarts, pedestrianCounts;
        /**
         * Subtracted by triangle, so the clinic and activity blocks index from their own first
         * vertex; 0 while the main stream is built.
         */
        private int indexBase;
        final int[] joggerStarts, joggerCounts;
        final int paddleFirst, paddleCount;
        final ByteBuffer activityVertices, activityIndices, clinicVertices, clinicIndices;

        MeshData(PortraitMesh head, PortraitMesh body) {
            this(head, body, null);
        }

        MeshData(PortraitMesh head, PortraitMesh body, PortraitMesh artem) {
            this(head, body, artem, new PortraitMesh[0]);
        }

        /**
         * Appends blocks in fixed order: human, rival, grisha body and head, artem, pedestrians,
         * then the clinic and activity blocks, which are split off into their own buffers at the
         * end.
         */
        MeshData(
                PortraitMesh head,
                PortraitMesh body,
                PortraitMesh artem,
                PortraitMesh[] pedestrians
        ) {
            // Exact space for the asset meshes; the procedural blocks use the fixed byte budgets
            // below.
            int extraVertices = body == null ? 0 : body.vertexCount;
            int extraIndices = body == null ? 0 : body.indexCount;
            extraVertices += artem == null ? 0 : artem.vertexCount;
            extraIndices += artem == null ? 0 : artem.indexCount;
            int pedestrianFaceVertices = 0;
            int pedestrianFaceIndices = 0;
            for (PortraitMesh mesh : pedestrians) {
                extraVertices += mesh.vertexCount;
                extraIndices += mesh.indexCount;
                // Counts vertices at or above 1.43, the only ones appendJoggerHead copies, to size
                // the jogger heads.
                for (int i = 0; i < mesh.vertexCount; i++)
                    if (mesh.data.getFloat(i * STRIDE + 4) >= 1.43f)
                        pedestrianFaceVertices++;
                pedestrianFaceIndices += mesh.indexCount;
            }
            int activityVertexBytes = (artem == null ? 92000 : 98000) + 28000
                    + pedestrianFaceVertices * STRIDE;
            int activityIndexBytes = (artem == null ? 49000 : 88000)
                    + 46000 + pedestrianFaceIndices * 2;
            vertices = ByteBuffer.allocateDirect(
                    (head.vertexCount + extraVertices) * STRIDE
                            + activityVertexBytes
            ).order(ByteOrder.nativeOrder());
            indices = ByteBuffer.allocateDirect(
                    (head.indexCount + extraIndices) * 2
                            + activityIndexBytes
            ).order(ByteOrder.nativeOrder());
            person(Model.HUMAN);
            // Ranges are read from the index position after each block, in indices.
            humanIndices = indices.position() / 2;
            person(Model.RIVAL);
            rivalIndices = indices.position() / 2 - humanIndices;
            // Without a body asset grisha gets the procedural 14-sided body. The head comes last,
            // so its lens triangles, which readPayload requires to close a mesh, are the last
            // grishaGlassIndices of the grisha range.
            if (body == null) person(Model.GRISHA);
            else appendMesh(body);
            appendMesh(head);
            grishaIndices = indices.position() / 2 - humanIndices - rivalIndices;
            // artemFirst is a byte position; artemIndices stays 0 without the artem mesh.
            int artemFirst = indices.position();
            if (artem != null) {
                // Clothes first: appendArtemClothes reads the human block through absolute index
                // offsets.
                appendArtemClothes();
                appendMesh(artem);
            }
            artemIndices = (indices.position() - artemFirst) / 2;
            pedestrianStarts = new int[pedestrians.length];
            pedestrianCounts = new int[pedestrians.length];
            for (int i = 0; i < pedestrians.length; i++) {
                pedestrianStarts[i] = indices.position() / 2;
                pedestrianCounts[i] = pedestrians[i].indexCount;
                appendMesh(pedestrians[i]);
            }
            // The main stream must fit unsigned 16-bit indices.
            if (vertexCount() > 65536)
                throw new IllegalStateException(
                        "NPC mesh exceeds unsigned short index range"
                );
            // Byte positions where the clinic block starts.
            int clinicFirstVertex = vertices.position();
            int clinicFirstIndex = indices.position();
            // indexBase moves to the clinic's first vertex, so its indices start at 0 in its own
            // buffer.
            indexBase = vertexCount();
            appendClinicNurse();
            int activityFirstVertex = vertices.position();
            // first is the activity block's first index byte; the ranges below are relative to it.
            int first = indices.position();
            indexBase = vertexCount();
            joggerStarts = new int[pedestrians.length + 1];
            joggerCounts = new int[pedestrians.length + 1];
            appendTracksuit();
            int clothesEnd = indices.position();
            standardHead(false);
            // Variant 0 is the tracksuit with the standard head.
            joggerCounts[0] = (indices.position() - first) / 2;
            for (int i = 0; i < pedestrians.length; i++) {
                int variantFirst = indices.position();
                // Jogger starts count from the activity block's first index.
                joggerStarts[i + 1] = (variantFirst - first) / 2;
                // Each jogger variant reuses the tracksuit triangles with its own head.
                for (int index = first; index < clothesEnd; index += 2)
                    indices.putShort(indices.getShort(index));
                // Each variant repeats the tracksuit indices, read back from the buffer by
                // absolute byte offset, then adds its own head.
                appendJoggerHead(pedestrians[i]);
                joggerCounts[i + 1] = (indices.position() - variantFirst) / 2;
            }
            paddleFirst = (indices.position() - first) / 2;
            appendPaddle();
            paddleCount = (indices.position() - first) / 2 - paddleFirst;
            ((Buffer) vertices).flip();
            ((Buffer) indices).flip();
            // Tails are split from the end first: each split lowers the parent's limit, so the
            // clinic slice, taken second, ends where the activity block starts.
            activityVertices = splitTail(vertices, activityFirstVertex);
            activityIndices = splitTail(indices, first);
            clinicVertices = splitTail(vertices, clinicFirstVertex);
            clinicIndices = splitTail(indices, clinicFirstIndex);
        }

        /**
         * Wraps ready buffers with no ranges or tails.
         */
        MeshData(ByteBuffer vertices, ByteBuffer indices) {
            this.vertices = vertices;
            this.indices = indices;
            humanIndices = rivalIndices = grishaIndices = artemIndices = paddleFirst = paddleCount = 0;
            pedestrianStarts = pedestrianCounts = joggerStarts = joggerCounts = new int[0];
            activityVertices = activityIndices = clinicVertices = clinicIndices = null;
        }

        /**
         * Returns the bytes from splitByte up to the current limit as a new buffer with the same
         * order, and cuts the original off at splitByte.
         */
        private static ByteBuffer splitTail(ByteBuffer buffer, int splitByte) {
            ByteBuffer view = buffer.duplicate();
            ((Buffer) view).position(splitByte);
            ((Buffer) buffer).limit(splitByte);
            return view.slice().order(buffer.order());
        }

        /**
         * Copies the head of a pedestrian mesh into the jogger block: a triangle is kept when at
         * least one vertex is part HEAD and all three lie at y 1.43 or above. remap shares each
         * copied vertex between triangles.
         */
        private void appendJoggerHead(PortraitMesh mesh) {
            ByteBuffer data = mesh.data;
            int[] remap = new int[mesh.vertexCount];
            Arrays.fill(remap, -1);
            for (int index = mesh.vertexCount * STRIDE;
                 index < data.limit(); index += 6) {
                int a = data.getShort(index) & 65535;
                int b = data.getShort(index + 2) & 65535;
                int c = data.getShort(index + 4) & 65535;
                if ((data.get(a * STRIDE + 15) != HEAD
                        && data.get(b * STRIDE + 15) != HEAD
                        && data.get(c * STRIDE + 15) != HEAD)
                        || data.getFloat(a * STRIDE + 4) < 1.43f
                        || data.getFloat(b * STRIDE + 4) < 1.43f
                        || data.getFloat(c * STRIDE + 4) < 1.43f)
                    continue;
                triangle(
                        joggerVertex(data, a, remap),
                        joggerVertex(data, b, remap),
                        joggerVertex(data, c, remap)
                );
            }
        }

        private int joggerVertex(
                ByteBuffer data,
                int oldIndex,
                int[] remap
        ) {
            // A vertex already copied is reused.
            if (remap[oldIndex] >= 0) return remap[oldIndex];
            int vertex = vertexCount();
            int source = oldIndex * STRIDE;
            vertices.putFloat(data.getFloat(source))
                    .putFloat(data.getFloat(source + 4))
                    .putFloat(data.getFloat(source + 8));
            // Copies normal, part and colour bytes; skin is recoded to PAINT, so neither the
            // palette nor the face-mode skin override changes its stored colour.
            vertices.put(data.array(), source + 12, 7);
            byte material = data.get(source + 19);
            vertices.put(material == SKIN ? (byte) PAINT : material);
            remap[oldIndex] = vertex;
            return vertex;
        }

        /**
         * Builds the jogger tracksuit: pelvis, torso, collar and neck, a zipper, chest panels and
         * stripes, and limbs with side panels, shoes and hands.
         */
        private void appendTracksuit() {
            int shirt = 0x00FFFFFF;
            // Rings are (y, z centre, x radius, z radius) quadruples.
            profile(0, 1, shirt, 12, 0, 0.817f, 0.007f, 0.117f, 0.069f, 0.863f, 0.007f, 0.146f, 0.087f, 0.973f, 0.007f, 0.140f, 0.092f);
            profile(0, 0, shirt, 16, 0, 0.908f, 0.006f, 0.150f, 0.101f, 0.935f, 0.006f, 0.154f, 0.103f, 1.081f, 0.003f, 0.155f, 0.105f, 1.241f, 0.003f, 0.173f, 0.110f, 1.374f, 0.005f, 0.187f, 0.107f, 1.438f, 0.005f, 0.129f, 0.081f, 1.455f, 0.003f, 0.065f, 0.059f);
            profile(0, 0, 0x00B2BDC0, 12, 0, 1.423f, 0.004f, 0.071f, 0.061f, 1.465f, 0.004f, 0.069f, 0.058f, 1.479f, 0.004f, 0.059f, 0.052f);
            profile(0, 2, shirt, 10, 0, 1.445f, 0.004f, 0.050f, 0.046f, 1.532f, -0.010f, 0.049f, 0.054f);

            int zipper = 0x00B1BBB7;
            strip(0, 4, zipper, 0, 0.914f, -0.100f, 0, 1.080f, -0.104f, 0.007f);
            strip(0, 4, zipper, 0, 1.080f, -0.104f, 0, 1.380f, -0.107f, 0.007f);
            strip(0, 4, zipper, 0, 1.380f, -0.107f, 0, 1.465f, -0.061f, 0.007f);

            int panel = 0x00DED6BC;
            for (int side = -1; side <= 1; side += 2) {
                int thigh = side < 0 ? LEFT_THIGH : RIGHT_THIGH;
                int arm = side < 0 ? LEFT_ARM : RIGHT_ARM;
                float x = side * 0.089f;
                float shoulder = side * 0.196f;

                strip(0, 4, panel, side * 0.022f, 1.333f, -0.110f, side * 0.146f, 1.387f, -0.069f, 0.021f);
                strip(0, 4, 0x009CAEAA, side * 0.059f, 1.121f, -0.104f, side * 0.120f, 1.146f, -0.081f, 0.012f);

                sportLimb(thigh, 1, panel, x, side, 0.453f, 0.000f, 0.051f, 0.051f, 0.573f, 0.007f, 0.058f, 0.057f, 0.727f, 0.013f, 0.075f, 0.071f, 0.890f, 0.009f, 0.078f, 0.079f);
                sportLimb(thigh + 1, 1, panel, x, side, 0.108f, 0.000f, 0.035f, 0.036f, 0.218f, 0.004f, 0.043f, 0.042f, 0.386f, 0.006f, 0.051f, 0.050f, 0.516f, 0.000f, 0.055f, 0.050f);
                profile(thigh + 2, 4, 0x0038484E, 10, x, 0.009f, -0.034f, 0.065f, 0.128f, 0.031f, -0.033f, 0.064f, 0.131f, 0.065f, -0.037f, 0.060f, 0.113f, 0.113f, -0.010f, 0.046f, 0.061f);
                profile(thigh + 2, 4, 0x00DFDEDA, 10, x, 0.011f, -0.034f, 0.066f, 0.129f, 0.027f, -0.034f, 0.066f, 0.132f);

                sportLimb(arm, 0, panel, shoulder, side, 1.081f, 0.002f, 0.048f, 0.047f, 1.205f, 0.004f, 0.052f, 0.054f, 1.343f, 0.005f, 0.060f, 0.061f, 1.422f, 0.006f, 0.055f, 0.053f);
                sportLimb(arm + 1, 0, panel, shoulder, side, 0.906f, 0.001f, 0.033f, 0.035f, 1.027f, 0.004f, 0.039f, 0.040f, 1.147f, 0.002f, 0.048f, 0.049f);
                profile(arm + 1, 2, shirt, 8, shoulder, 0.798f, -0.006f, 0.021f, 0.023f, 0.843f, -0.004f, 0.033f, 0.025f, 0.900f, 0.000f, 0.030f, 0.025f, 0.919f, 0.000f, 0.027f, 0.024f);
            }
        }

        // Limb profile with a coloured side panel running along its outer edge.
        private void sportLimb(int part, int baseMaterial, int panel, float center, int side, float... rings) {
            // The limb is laid white, then each ring gets two vertices 0.002 outside it at angles
            // -0.21 and 0.16 from the outer side (pi for the left). Ring k's pair starts at first
            // + 2k, so low is the previous ring's pair.
            profile(part, baseMaterial, 0x00FFFFFF, 12, center, rings);
            int first = vertexCount();
            for (int at = 0;
                 at < rings.length;
                 at += 4) {
                for (int edge = 0;
                     edge < 2;
                     edge++) {
                    float angle = side < 0 ? PI : 0;
                    angle += edge == 0 ? -0.210f : 0.160f;
                    float c = (float) Math.cos(angle);
                    float s = (float) Math.sin(angle);
                    vertex(center + (rings[at + 2] + 0.002f) * c, rings[at], rings[at + 1] + (rings[at + 3] + 0.002f) * s, c, 0, s, part, 4, panel);
                }
                if (at > 0) {
                    int low = at / 2 + first - 2;
                    triangle(low, low + 2, low + 3);
                    triangle(low, low + 3, low + 1);
                }
            }
        }

        /**
         * Shaft and grip run along x. The blade outline is laid twice at z plus and minus 0.009 as
         * triangle fans wound opposite ways so both faces point out, and the rim loop joins them.
         */
        private void appendPaddle() {
            paddleTube(-0.653f, 0.723f, 0.015f, 0x00354248);
            paddleTube(-0.655f, -0.581f, 0.025f, 0x00657579);
            int blade = 0x00267E83;
            float[] shape = {0.612f, -0.015f, 0.777f, -0.065f, 0.936f, -0.093f, 1.007f, -0.071f, 1.035f, -0.020f, 1.028f, 0.052f, 0.988f, 0.086f, 0.905f, 0.092f, 0.764f, 0.057f, 0.612f, 0.015f,
            };
            int low = vertexCount();
            int size = shape.length / 2;
            for (int side = -1;
                 side <= 1;
                 side += 2) {
                int base;
                for (int i = 0;
                     i < size;
                     i++) {
                    vertex(shape[i * 2], shape[i * 2 + 1], side * 0.009f, 0, 0, side, 0, 4, blade);
                }
                base = low + (side < 0 ? 0 : size);
                for (int i = 1;
                     i < size - 1;
                     i++) {
                    if (side > 0) {
                        triangle(base, base + i, base + i + 1);
                    } else {
                        triangle(base, base + i + 1, base + i);
                    }
                }
            }
            // Close the rim between the two faces of the blade.
            for (int i = 0;
                 i < size;
                 i++) {
                int next = (i + 1) % size;
                triangle(low + i, low + next, low + size + next);
                triangle(low + i, low + size + next, low + size + i);
            }
        }

        /**
         * An open 8-sided tube along x between from and to, without caps.
         */
        private void paddleTube(float from, float to, float radius, int color) {
            int first = vertexCount();
            int sides = 8;
            for (int ring = 0;
                 ring < 2;
                 ring++) {
                for (int i = 0;
                     i < sides;
                     i++) {
                    float angle = i * 6.2831855f / sides;
                    float c = (float) Math.cos(angle);
                    float s = (float) Math.sin(angle);
                    vertex(ring == 0 ? from : to, radius * c, radius * s, 0, c, s, 0, 4, color);
                }
            }
            for (int i = 0;
                 i < sides;
                 i++) {
                int next = (i + 1) % sides;
                triangle(first + i, first + next, first + sides + next);
                triangle(first + i, first + sides + next, first + sides + i);
            }
        }

        /**
         * Cap made of head rings, three crosses on the cap and a striped badge on the chest, all
         * in the clinic block.
         */
        private void appendClinicNurse() {
            profile(HEAD, 3, 0x00FFFFFF, 8, 0, 1.633f, 0.116f, 0.018f, 0.013f, 1.685f, 0.128f, 0.044f, 0.040f, 1.729f, 0.110f, 0.014f, 0.013f);
            profile(HEAD, 4, 0x00F1F5F2, 12, 0, 1.710f, 0.012f, 0.090f, 0.099f, 1.720f, 0.012f, 0.097f, 0.108f, 1.812f, 0.010f, 0.111f, 0.114f, 1.824f, 0.010f, 0.108f, 0.111f);
            profile(HEAD, 4, 0x005D9598, 12, 0, 1.721f, 0.012f, 0.099f, 0.110f, 1.732f, 0.012f, 0.101f, 0.112f);
            nurseCapCross(0, -1, 0.032f);
            nurseCapCross(1, 0, 0.022f);
            nurseCapCross(-1, 0, 0.022f);
            strip(0, 4, 0x00F2F6EF, -0.102f, 1.309f, -0.106f, -0.053f, 1.309f, -0.114f, 0.034f);
            strip(0, 4, 0x00397D79, -0.091f, 1.309f, -0.109f, -0.064f, 1.309f, -0.114f, 0.005f);
            strip(0, 4, 0x00397D79, -0.078f, 1.320f, -0.113f, -0.078f, 1.298f, -0.113f, 0.005f);
        }

        /**
         * A plus sign: a full-width bar and two short arms above and below it; the bar's
         * half-width is 34% of reach.
         */
        private void nurseCapCross(float nx, float nz, float reach) {
            float bar = reach * 0.34f;
            nurseCapStripe(nx, nz, -reach, reach, -bar, bar);
            nurseCapStripe(nx, nz, -bar, bar, bar, reach);
            nurseCapStripe(nx, nz, -bar, bar, -reach, -bar);
        }

        /**
         * One quad on the cap facing (nx, 0, nz); left and right run along the surface, low and
         * high are heights above 1.775.
         */
        private void nurseCapStripe(float nx, float nz, float left, float right, float low, float high) {
            float y = 1.775f;
            float z = 0.011f;
            float lowX = nx * (low * 0.150f + 0.107f);
            float highX = nx * (0.150f * high + 0.107f);
            float lowZ = z + (low * 0.065f + 0.113f) * nz;
            float highZ = z + (0.065f * high + 0.113f) * nz;
            int base = vertexCount();
            int ink = 0x0017616A;
            vertex(lowX - nz * left, y + low, nx * left + lowZ, nx, 0, nz, HEAD, 4, ink);
            vertex(highX - nz * left, y + high, highZ + nx * left, nx, 0, nz, HEAD, 4, ink);
            vertex(highX - nz * right, y + high, highZ + nx * right, nx, 0, nz, HEAD, 4, ink);
            vertex(lowX - nz * right, y + low, lowZ + nx * right, nx, 0, nz, HEAD, 4, ink);
            triangle(base, base + 1, base + 2);
            triangle(base, base + 2, base + 3);
        }

        private void appendArtemClothes() {
            // Append again the body triangles of the trousers and the hands.
            for (int at = 0; at < humanIndices * 2; at += 6) {
                // Only the first vertex of each triangle decides; the human block comes first in
                // the buffer, so offsets below humanIndices * 2 are its triangles.
                int index = indices.getShort(at) & 0xffff;
                int base = index * STRIDE;
                int part = vertices.get(base + 15);
                int material = vertices.get(base + 19);
                // Trousers are parts 1 to 6 and the pelvis (part 0 with material 1); hands are
                // skin on the forearms, parts 8 and 10.
                boolean trousers = part >= 1 && part < 7 || part == 0 && material == 1;
                boolean hands = (part == 8 || part == 10) && material == SKIN;
                if (trousers || hands) {
                    indices.putShort(indices.getShort(at))
                            .putShort(indices.getShort(at + 2))
                            .putShort(indices.getShort(at + 4));
                }
            }
            jacket();
        }

        private void jacket() {
            int chestStart = vertexCount();
            float[] chest = {
                    0.904f, 0.004f, 0.151f, 0.091f,
                    0.923f, 0.003f, 0.157f, 0.093f,
                    0.951f, 0.005f, 0.159f, 0.093f,
                    1.003f, 0.007f, 0.151f, 0.086f,
                    1.063f, 0.006f, 0.151f, 0.093f,
                    1.128f, 0.002f, 0.160f, 0.102f,
                    1.180f, 0.001f, 0.167f, 0.104f,
                    1.248f, 0.001f, 0.181f, 0.105f,
                    1.311f, 0.005f, 0.189f, 0.101f,
                    1.365f, 0.006f, 0.193f, 0.094f,
                    1.404f, 0.004f, 0.175f, 0.087f,
                    1.432f, 0.004f, 0.132f, 0.073f,
                    1.450f, 0.004f, 0.077f, 0.061f
            };

            // Inserts extra rings so the chest shaping has more rows to bend.
            float[] fitted = refineJacketProfile(chest);
            profile(0, 0, 0x00FFFFFF, 32, 0, fitted);
            profile(0, 0, 0x00A5B3BB, 32, 0, 0.898f, 0.004f, 0.148f, 0.089f, 0.907f, 0.004f, 0.153f, 0.093f, 0.925f, 0.003f, 0.158f, 0.095f, 0.941f, 0.004f, 0.159f, 0.094f);
            profile(0, 0, 0x00B8C4C9, 32, 0, 1.443f, 0.005f, 0.081f, 0.063f, 1.451f, 0.005f, 0.075f, 0.063f, 1.461f, 0.006f, 0.066f, 0.060f, 1.469f, 0.007f, 0.061f, 0.056f);

            // Centre seam: x = 0 at the heights of the refined rings.
            float[] seam = new float[fitted.length / 2 - 2];
            // fitted has 20 rings, 80 floats, giving 19 points: x stays 0 and y runs from 0.941
            // through the heights fitted[8] to fitted[72] and ends at 1.449.
            seam[1] = 0.941F;
            for (int index = 8; index < fitted.length - 4; index += 4) {
                seam[index / 2 - 1] = fitted[index];
            }
            seam[seam.length - 1] = 1.449F;
            // Seams follow the chest front; inset puts each seam that far in front of the surface.
            jacketSeam(chest, 0, 0x00B3C0C7, 0.013F, 0.0018F, seam);
            jacketSeam(chest, 4, 0x00354148, 0.0048F, 0.0028F, seam);
            jacketSeam(chest, 4, 0x007E8C91, 0.0064F, 0.0036F, 0.002f, 1.415f, 0.0035F, 1.435F);

            for (int side = -1; side <= 1; side += 2) {
                float pocketTop = side * 0.081F;
                float pocketMiddle = side * 0.101F;
                float pocketBottom = side * 0.119F;
                float[] pocket = {
                        pocketTop, 1.162F,
                        pocketMiddle, 1.133F,
                        pocketBottom, 1.104F
                };
                jacketSeam(chest, 0, 0x00A7B6BF, 0.012F, 0.0014F, pocket);
                jacketSeam(chest, 4, 0x0036474F, 0.0033F, 0.0023F, pocket);

                float yokeInner = side * 0.017F;
                float yokeMiddle = side * 0.066F;
                float yokeOuter = side * 0.111F;
                float yokeEnd = side * 0.149F;
                jacketSeam(chest, 0, 0x00AEBCC5, 0.0036F, 0.0015F,
                        yokeInner, 1.305F,
                        yokeMiddle, 1.306F,
                        yokeOuter, 1.310F,
                        yokeEnd, 1.319F);

                // The sleeve is bent by fitSleeve right after it is laid.
                int arm = side < 0 ? LEFT_ARM : RIGHT_ARM;
                float axis = side * 0.196F;
                int sleeve = vertexCount();
                profile(arm, 0, 0x00FFFFFF, 20, axis,
                        1.090F, 0.003F, 0.046F, 0.049F,
                        1.136F, 0.002F, 0.049F, 0.051F,
                        1.191F, 0.003F, 0.052F, 0.055F,
                        1.250F, 0.004F, 0.057F, 0.061F,
                        1.316F, 0.004F, 0.064F, 0.064F,
                        1.366F, 0.006F, 0.067F, 0.064F,
                        1.398F, 0.007F, 0.061F, 0.057F,
                        1.429F, 0.008F, 0.020F, 0.028F);

                fitSleeve(sleeve, side);

                profile(arm + 1, 0, 0x00FFFFFF, 20, axis,
                        0.913F, -0.001F, 0.034F, 0.036F,
                        0.949F, 0.001F, 0.038F, 0.040F,
                        0.994F, 0.003F, 0.042F, 0.044F,
                        1.052F, 0.005F, 0.047F, 0.046F,
                        1.106F, 0.004F, 0.050F, 0.050F,
                        1.146F, 0.002F, 0.049F, 0.050F);
                profile(arm + 1, 0, 0x00B4C0C5, 20, axis,
                        0.907F, -0.001F, 0.033F, 0.034F,
                        0.915F, -0.001F, 0.035F, 0.036F,
                        0.941F, 0.001F, 0.038F, 0.041F,
                        0.948F, 0.001F, 0.037F, 0.040F);
            }
            // Shapes the front torso vertices laid since chestStart.
            shapeArtemTorso(chestStart);
        }

        // Inserts interpolated rings at fixed heights into a profile of (height, offset, width, depth) rings.
        private static float[] refineJacketProfile(float[] chest) {
            // Example: 1.031 lies between the rings at 1.003 and 1.063, so amount is 0.028 / 0.06,
            // about 0.467, and the inserted centre is 0.007 + (0.006 - 0.007) * 0.467, about
            // 0.0065. Heights must ascend.
            float[] heights = { 1.031F, 1.094F, 1.156F, 1.217F, 1.274F, 1.341F, 1.385F };
            float[] refined = new float[chest.length + heights.length * 4];
            int source = 0;
            int target = 0;
            int next = 0;
            while (source < chest.length) {
                System.arraycopy(chest, source, refined, target, 4);
                target += 4;
                while (source + 4 < chest.length && next < heights.length && heights[next] < chest[source + 4]) {
                    float height = heights[next++];
                    float amount = (height - chest[source]) / (chest[source + 4] - chest[source]);
                    refined[target++] = height;
                    for (int component = 1; component < 4; component++) {
                        refined[target++] = chest[source + component]
                                + (chest[source + component + 4] - chest[source + component]) * amount;
                    }
                }
                source += 4;
            }
            return refined;
        }

        // Moves the front torso vertices onto the chest surface and rebuilds their normals from nearby samples.
        // Vertex layout: position floats at 0, 4, 8, normal bytes at 12..14, part byte at 15.
        private void shapeArtemTorso(int start) {
            // For each front torso vertex between heights 1.023 and 1.443 with z below -0.007,
            // moves it onto artemSurface and rebuilds its normal from four samples 0.0008 away
            // along two tangents, as the cross product of their differences. x is never changed.
            float[] source = new float[15];
            for (int offset = start * STRIDE; offset < vertices.position(); offset += STRIDE) {
                float x = vertices.getFloat(offset);
                float height = vertices.getFloat(offset + 4);
                float z = vertices.getFloat(offset + 8);
                boolean chest = vertices.get(offset + 15) == 0
                        && !(height <= 1.023F)
                        && !(height >= 1.443F)
                        && !(z >= -0.007F);
                if (!chest) {
                    continue;
                }
                float nx = vertices.get(offset + 12);
                float ny = vertices.get(offset + 13);
                float nz = vertices.get(offset + 14);
                float length = 1.0F / (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                nx *= length;
                ny *= length;
                nz *= length;
                // Near-vertical normals take a tangent in the y-z plane, others one in the x-z
                // plane, so the cross product never collapses.
                boolean vertical = Math.abs(ny) > 0.82F;
                float tx = vertical ? 0.0F : nz;
                float ty = vertical ? -nz : 0.0F;
                float tz = vertical ? ny : -nx;
                length = 0.0008F / (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
                tx *= length;
                ty *= length;
                tz *= length;
                float bx = ny * tz - nz * ty;
                float by = nz * tx - nx * tz;
                float bz = nx * ty - ny * tx;
                artemSurface(source, 0, x, height, z);
                artemSurface(source, 3, x + tx, height + ty, z + tz);
                artemSurface(source, 6, x - tx, height - ty, z - tz);
                artemSurface(source, 9, x + bx, height + by, z + bz);
                artemSurface(source, 12, x - bx, height - by, z - bz);

                vertices.putFloat(offset + 4, source[1]);
                vertices.putFloat(offset + 8, source[2]);

                float alx = source[3] - source[6];
                float aly = source[4] - source[7];
                float alz = source[5] - source[8];
                float blx = source[9] - source[12];
                float bly = source[10] - source[13];
                float blz = source[11] - source[14];
                float shadedX = aly * blz - alz * bly;
                float shadedY = alz * blx - alx * blz;
                float shadedZ = alx * bly - aly * blx;
                length = (float) Math.sqrt(shadedX * shadedX + shadedY * shadedY + shadedZ * shadedZ);
                // A near-zero result keeps the old normal.
                if (length > 1e-10F) {
                    float scale = 127.0F / length;
                    vertices.put(offset + 12, (byte) Math.round(shadedX * scale));
                    vertices.put(offset + 13, (byte) Math.round(shadedY * scale));
                    vertices.put(offset + 14, (byte) Math.round(shadedZ * scale));
                }
            }
        }

        /**
         * Front height and depth offsets: two Gaussian lobes left and right of centre, eased in
         * from z -0.007 to -0.070, shaped by the contour tables and narrowed at the sides, plus a
         * faint ripple.
         */
        private static void artemSurface(float[] output, int offset, float x, float height, float z) {
            float depth = smoothRange(-z, 0.007f, 0.070f);
            float left = (x - 0.073F) / 0.136F;
            float right = (0.069131f + x) / 0.128F;
            left = (float) Math.exp(-left * left);
            right = (float) Math.exp(-right * right) * 0.93F;
            float cleavage = left - right;
            float chest = 0.92F * depth * ((right + left) * 0.79F + (float) Math.sqrt(cleavage * cleavage + 0.0144f) * 0.21f);
            float crease = smoothRange(x, -0.083f, 0.083f) * 2.0F - 1.0F;
            float curveHeight = crease * 0.008F + height;
            float lateral = 1.0F - smoothRange(Math.abs(x), 0.150F, 0.187F) * 0.83F;
            float alongX = smoothRange(height, 1.031F, 1.150F)
                    * depth * (1.0F - smoothRange(height, 1.379F, 1.435F));
            float hillWave = (float) Math.sin((height + Math.abs(x) * 0.28F) * 118F);
            float texture = 0.0041f * alongX * hillWave * smoothRange(Math.abs(x), 0.050F, 0.16F);
            output[offset] = x;
            output[offset + 1] = chestContour(curveHeight, ARTEM_CHEST_LIFT) * chest * lateral
                    + height;
            output[offset + 2] = z - chestContour(curveHeight, ARTEM_CHEST_DEPTH) * chest * lateral
                    + texture;
        }

        /**
         * Smoothstep between edge0 and edge1, clamped at both ends.
         */
        private static float smoothRange(float value, float edge0, float edge1) {
            float amount = NpcRenderer.unit((value - edge0) / (edge1 - edge0));
            return amount * amount * (3.0F - 2.0F * amount);
        }

        /** Smooth monotone interpolation of values sampled at ARTEM_CHEST_Y. */
        private static float chestContour(float height, float[] values) {
            // Finds the segment, then blends its two values with a smoothstep plus a Hermite
            // correction from the tangents; heights outside the table give its end values.
            int segment = 0;
            while (segment < ARTEM_CHEST_Y.length - 2 && height > ARTEM_CHEST_Y[segment + 1]) {
                segment++;
            }
            float span = ARTEM_CHEST_Y[segment + 1] - ARTEM_CHEST_Y[segment];
            float t = NpcRenderer.unit((height - ARTEM_CHEST_Y[segment]) / span);
            float blend = t * t * (3.0F - 2.0F * t);
            return (1.0F - blend) * values[segment] + values[segment + 1] * blend + span * t * (1.0F - t)
                    * ((1.0F - t) * chestTangent(segment, values) - chestTangent(segment + 1, values) * t);
        }

        /** Harmonic-mean slope at a sample; zero at the ends and at local extrema. */
        private static float chestTangent(int index, float[] values) {
            // Ends and sign changes give 0, which keeps the curve from overshooting; otherwise the
            // harmonic mean of the neighbouring slopes.
            if (index == 0 || index == values.length - 1) {
                return 0.0F;
            }
            float before = (values[index] - values[index - 1]) / (ARTEM_CHEST_Y[index] - ARTEM_CHEST_Y[index - 1]);
            float after = (values[index + 1] - values[index]) / (ARTEM_CHEST_Y[index + 1] - ARTEM_CHEST_Y[index]);
            if (before * after <= 0.0F) {
                return 0.0F;
            }
            return 2.0F * before * after / (before + after);
        }

        /** Bends vertices above the shoulder line inward and tilts their normals to match. */
        private void fitSleeve(int start, int side) {
            // Vertices from y 1.378 to 1.426 shift toward the body centre by up to 0.048 along a
            // smoothstep; slope is that shift's derivative in y (the 0.048 cancels) and tilts the
            // normal to match.
            for (int offset = start * STRIDE; offset < vertices.position(); offset += STRIDE) {
                float t = Math.max(0.0F, Math.min(1.0F, (vertices.getFloat(offset + 4) - 1.378F) / 0.048F));
                if (t == 0.0F) {
                    continue;
                }
                float shift = side * -0.048F * t * t * (3.0F - 2.0F * t);
                float slope = side * -6.0F * t * (1.0F - t);
                vertices.putFloat(offset, vertices.getFloat(offset) + shift);
                float nx = vertices.get(offset + 12);
                float ny = vertices.get(offset + 13) - slope * nx;
                float nz = vertices.get(offset + 14);
                float scale = 127.0F / (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                vertices.put(offset + 12, (byte) Math.round(nx * scale));
                vertices.put(offset + 13, (byte) Math.round(ny * scale));
                vertices.put(offset + 14, (byte) Math.round(nz * scale));
            }
        }

        /** Lays a seam along a polyline of (x, y) points, following the jacket front surface. */
        private void jacketSeam(float[] fit, int material, int color, float width, float inset, float... line) {
            // Each polyline segment is split into steps no longer than 0.045, each a strip whose
            // end depths come from jacketFront.
            for (int point = 2; point < line.length; point += 2) {
                float ax = line[point - 2];
                float ay = line[point - 1];
                float bx = line[point];
                float by = line[point + 1];
                int steps = Math.max(1, (int) Math.ceil(Math.hypot(bx - ax, by - ay) / 0.045F));
                float x = ax;
                float y = ay;
                for (int step = 1; step <= steps; step++) {
                    float t = (float) step / steps;
                    float nextX = (bx - ax) * t + ax;
                    float nextY = (by - ay) * t + ay;
                    strip(0, material, color, x, y, jacketFront(fit, x, y) - inset, nextX, nextY,
                            jacketFront(fit, nextX, nextY) - inset, width);
                    x = nextX;
                    y = nextY;
                }
            }
        }

        /** Front depth of the jacket at (x, y); fit holds (y, centre, width, depth) quadruples. */
        private static float jacketFront(float[] fit, float x, float y) {
            // Finds the ring pair around y and interpolates centre, width and depth; the front is
            // the ellipse point at x, so x = 0 gives centre - depth and x at or past width gives
            // centre.
            int index = 0;
            while (index + 8 < fit.length && fit[index + 4] < y) {
                index += 4;
            }
            float t = (y - fit[index]) / (fit[index + 4] - fit[index]);
            float centre = fit[index + 1] + (fit[index + 5] - fit[index + 1]) * t;
            float width = fit[index + 2] + (fit[index + 6] - fit[index + 2]) * t;
            float depth = fit[index + 3] + (fit[index + 7] - fit[index + 3]) * t;
            return centre - (float) Math.sqrt(Math.max(0.0F, 1.0F - x * x / (width * width))) * depth;
        }

        /**
         * Copies an asset mesh: positions are read as little-endian floats and written in the
         * stream's native order, the eight byte fields copied as they are, and indices offset by
         * the first vertex.
         */
        private void appendMesh(PortraitMesh mesh) {
            int first = vertexCount();
            int vertexBytes = mesh.vertexCount * STRIDE;
            if (mesh.vertexCount + first > 65536) {
                throw new IllegalStateException("NPC mesh exceeds unsigned short index range");
            }
            for (int offset = 0; offset < vertexBytes; offset += STRIDE) {
                vertices.putFloat(mesh.data.getFloat(offset))
                        .putFloat(mesh.data.getFloat(offset + 4))
                        .putFloat(mesh.data.getFloat(offset + 8));
                vertices.put(mesh.data.array(), offset + 12, 8);
            }
            // Indices follow the vertex block in the source buffer.
            for (int offset = vertexBytes; offset < mesh.data.limit(); offset += 2) {
                indices.putShort((short) ((mesh.data.getShort(offset) & 0xFFFF) + first));
            }
        }

        /** Torso, legs and arms for every model; all but Grisha also get the standard head. */
        private void person(Model model) {
            // Builds pelvis, torso, limbs and hands. Rivals get an extra block behind the torso, a
            // strip behind it and two strips down the front; grisha gets finer rings and no
            // standard head.
            boolean rival = model == Model.RIVAL;
            boolean grisha = model == Model.GRISHA;
            // grisha limbs have 14 sides, the others 6.
            int limbSides = grisha ? 14 : 6;
            profile(0, 1, 0xFFFFFF, grisha ? 16 : 8, 0.0F, 0.790F, 0.007F, 0.116F, 0.064F, 0.860F, 0.010F, 0.158F,
                    0.085F, 0.980F, 0.005F, 0.137F, 0.090F);
            if (grisha) {
                profile(0, 0, 0xFFFFFF, 24, 0.0F, 0.900F, 0.003F, 0.153F, 0.093F, 0.922F, 0.004F, 0.159F, 0.096F,
                        1.035F, 0.008F, 0.150F, 0.095F, 1.160F, 0.004F, 0.160F, 0.103F, 1.290F, -0.002F, 0.175F,
                        0.108F, 1.365F, 0.001F, 0.179F, 0.101F, 1.410F, 0.002F, 0.162F, 0.087F, 1.437F, 0.007F,
                        0.123F, 0.076F, 1.459F, 0.006F, 0.073F, 0.065F);
                profile(0, 0, 0xD3D4D6, 24, 0.0F, 1.447F, 0.006F, 0.073F, 0.067F, 1.453F, 0.006F, 0.071F, 0.066F,
                        1.461F, 0.006F, 0.064F, 0.062F);
            } else {
                profile(0, 0, 0xFFFFFF, 10, 0.0F, 0.900F, 0.004F, 0.165F, 0.111F, 1.020F, 0.007F, 0.159F, 0.105F,
                        1.200F, -0.008F, 0.176F, 0.114F, 1.370F, -0.004F, 0.196F, 0.108F, 1.439F, 0.004F, 0.147F,
                        0.074F, 1.460F, 0.005F, 0.082F, 0.062F);
                profile(0, 0, 0xC4CBD0, 8, 0.0F, 1.422F, 0.003F, 0.082F, 0.067F, 1.474F, 0.003F, 0.066F, 0.062F);
                profile(0, 2, 0xFFFFFF, 6, 0.0F, 1.449F, 0.000F, 0.052F, 0.046F, 1.531F, -0.010F, 0.052F, 0.052F);
            }
            if (rival) {
                profile(0, 0, 0xE0E4E7, 8, 0.0F, 1.020F, 0.197F, 0.157F, 0.098F, 1.050F, 0.204F, 0.181F, 0.115F,
                        1.300F, 0.206F, 0.181F, 0.115F, 1.350F, 0.196F, 0.170F, 0.103F);
                strip(0, 4, 0xE8DDD0, -0.140F, 1.220F, 0.309F, 0.140F, 1.220F, 0.309F, 0.018F);
                for (int sign = -1; sign <= 1; sign += 2) {
                    strip(0, 4, 0x454951, sign * 0.143F, 1.373F, -0.060F, sign * 0.129F, 1.059F, -0.086F, 0.030F);
                }
            }
            if (!grisha) {
                // Front zipper.
                int zipper = 0x95A2A3;
                strip(0, 4, zipper, 0.0F, 0.931F, -0.101F, 0.0F, 1.020F, -0.096F, 0.005F);
                strip(0, 4, zipper, 0.0F, 1.020F, -0.096F, 0.0F, 1.200F, -0.120F, 0.005F);
                strip(0, 4, zipper, 0.0F, 1.200F, -0.120F, 0.0F, 1.370F, -0.110F, 0.005F);
                strip(0, 4, zipper, 0.0F, 1.370F, -0.110F, 0.0F, 1.436F, -0.073F, 0.005F);
            }
            for (int sign = -1; sign <= 1; sign += 2) {
                if (!grisha) {
                    strip(0, 0, 0xC4CAD1, sign * 0.052F, 1.122F, -0.117F, sign * 0.122F, 1.075F, -0.084F,
                            0.011F);
                }
                // Part indices: thigh, shin and foot follow the thigh; forearm follows the upper arm.
                int thigh = sign < 0 ? LEFT_THIGH : RIGHT_THIGH;
                int arm = sign < 0 ? LEFT_ARM : RIGHT_ARM;
                float x = sign * 0.089F;
                float sleeveX = sign * (grisha ? 0.183F : 0.196F);
                profile(thigh, 1, 0xFFFFFF, limbSides, x, 0.447F,
                        -0.002F, 0.056F, 0.051F, 0.570F, 0.005F, 0.067F, 0.063F, 0.730F, 0.012F, 0.083F,
                        0.073F, 0.897F, 0.008F, 0.079F, 0.079F);
                profile(thigh + 1, 1, 0xE8EAF0, limbSides, x, 0.099F, 0.000F, 0.041F, 0.042F,
                        0.240F, 0.004F, 0.049F, 0.051F, 0.400F, 0.005F, 0.059F, 0.059F,
                        0.522F, -0.004F, 0.055F, 0.053F);
                profile(thigh + 2, 4, 0x353A3E, limbSides, x, 0.009F, -0.039F, 0.066F, 0.128F,
                        0.044F, -0.040F, 0.068F, 0.130F, 0.087F, -0.041F, 0.064F, 0.116F,
                        0.126F, -0.012F, 0.051F, 0.070F);
                profile(thigh + 2, 4, 0x778187, limbSides, x, 0.010F, -0.039F, 0.067F, 0.129F,
                        0.025F, -0.039F, 0.069F, 0.132F);
                if (grisha) {
                    profile(arm, 0, 0xFFFFFF, limbSides, sleeveX, 1.232F, 0.000F, 0.055F, 0.056F,
                            1.243F, 0.000F, 0.059F, 0.059F, 1.296F, 0.001F, 0.061F, 0.063F,
                            1.357F, 0.003F, 0.063F, 0.064F, 1.400F, 0.002F, 0.055F, 0.055F,
                            1.428F, 0.003F, 0.038F, 0.041F);
                    profile(arm, 2, 0xFFFFFF, limbSides, sleeveX, 1.079F, 0.000F, 0.043F, 0.045F,
                            1.152F, 0.000F, 0.047F, 0.047F, 1.213F, 0.001F, 0.049F, 0.051F,
                            1.260F, 0.003F, 0.051F, 0.051F);
                    profile(arm + 1, 2, 0xFFFFFF, limbSides, sleeveX, 0.914F, 0.000F, 0.029F,
                            0.031F, 0.962F, 0.001F, 0.034F, 0.035F, 1.034F, 0.003F, 0.041F,
                            0.046F, 1.097F, 0.003F, 0.044F, 0.047F, 1.152F, 0.001F, 0.043F,
                            0.045F);
                } else {
                    profile(arm, 0, 0xFFFFFF, 6, sleeveX, 1.079F, 0.000F, 0.049F, 0.049F, 1.205F,
                            0.000F, 0.062F, 0.061F, 1.348F, 0.005F, 0.073F, 0.073F, 1.415F,
                            0.006F, 0.064F, 0.062F);
                    profile(arm + 1, 0, 0xFFFFFF, 6, sleeveX, 0.914F, 0.000F, 0.035F, 0.036F,
                            1.041F, 0.004F, 0.046F, 0.049F, 1.152F, 0.001F, 0.050F, 0.052F);
                    // Sleeve cuff.
                    profile(arm + 1, 0, 0xAFB6BD, 6, sleeveX, 0.910F, 0.000F, 0.037F, 0.040F,
                            0.946F, 0.000F, 0.038F, 0.042F);
                }
                // Hand.
                profile(arm + 1, 2, 0xFFFFFF, limbSides, sleeveX, 0.803F,
                        -0.007F, 0.022F, 0.026F, 0.835F, -0.007F, 0.037F, 0.029F,
                        0.886F, -0.002F, 0.036F, 0.029F, 0.924F, 0.000F, 0.029F, 0.027F);
            }
            if (!grisha) {
                standardHead(rival);
            }
        }

        /**
         * Head, hair, optional rival cap, nose, mouth strip, ears, eyes and brows, all part HEAD.
         */
        private void standardHead(boolean rival) {
            // Head, hair and, for the rival, a cap.
            profile(HEAD, 2, 0xFFFFFF, 12, 0.0F,
                    1.488F, -0.020F, 0.034F, 0.042F, 1.534F, -0.013F, 0.066F, 0.074F, 1.576F, -0.017F, 0.087F, 0.076F,
                    1.635F, -0.007F, 0.093F, 0.089F, 1.692F, 0.002F, 0.087F, 0.089F, 1.746F, 0.011F, 0.055F, 0.064F,
                    1.765F, 0.010F, 0.021F, 0.023F);
            profile(HEAD, 3, 0xFFFFFF, 12, 0.0F, 1.647F, 0.016F, 0.094F, 0.090F, 1.696F, 0.016F, 0.094F, 0.108F,
                    1.748F, 0.016F, 0.067F, 0.073F, 1.778F, 0.013F, 0.021F, 0.023F);
            if (rival) {
                profile(HEAD, 0, 0xE5E8F0, 12, 0.0F, 1.686F, 0.012F, 0.103F, 0.110F, 1.711F,
                        0.015F, 0.109F, 0.114F, 1.765F, 0.019F, 0.082F, 0.094F, 1.806F, 0.019F, 0.031F, 0.049F);
            }
            // Nose and mouth.
            profile(HEAD, 2, 0xEDDDD3, 5, 0.0F,
                    1.554F, -0.091F, 0.012F, 0.011F, 1.577F, -0.100F, 0.018F, 0.021F, 1.616F, -0.091F,
                    0.010F, 0.013F);
            // Mouth at y 1.543 to 1.544, the height STOCK_MOUTH_HEIGHT refers to.
            strip(HEAD, 4, 0x855C52, -0.023F, 1.543F, -0.0895F, 0.022F, 1.544F, -0.0895F, 0.007F);
            for (int side = -1; side <= 1; side += 2) {
                // Ear.
                profile(HEAD, 2, 0xE6DBD2, 5, side * 0.086F,
                        1.570F, -0.002F, 0.008F, 0.018F, 1.599F, 0.003F, 0.018F, 0.023F, 1.632F, 0.002F, 0.013F, 0.018F);
                // Eye and brow.
                float x = side * 0.038F;
                profile(HEAD, 4, 0x554941, 4, x, 1.604F, -0.087F, 0.010F, 0.006F,
                        1.614F, -0.092F, 0.018F, 0.008F, 1.622F, -0.087F, 0.013F, 0.004F);
                strip(HEAD, 3, 0xA9A6A0, x - 0.018F, 1.631F, -0.092F, x + 0.018F, 1.635F, -0.090F, 0.008F);
            }
        }

        /**
         * A closed surface through elliptical rings given as (y, z centre, x radius, z radius)
         * quadruples, capped at both ends. Normals take the change of the rings between neighbours
         * into account, so the surface shades smoothly.
         */
        private void profile(int part, int material, int color, int sides, float centerX, float... rings) {
            // Each ring gets sides vertices around an ellipse at centerX. The normal starts from
            // the ellipse's outward direction and gets a y term from how x radius, z centre and z
            // radius change between the neighbouring rings, divided by their height gap; quads
            // join neighbouring rings and cap closes both ends. At least two rings with distinct
            // heights are needed, since dy divides.
            int ringCount = rings.length / 4;
            int first = vertexCount();
            for (int ring = 0; ring < ringCount; ring++) {
                int index = ring * 4;
                int before = Math.max(0, index - 4);
                int after = Math.min(rings.length - 4, index + 4);
                float dy = rings[after] - rings[before];
                for (int side = 0; side < sides; side++) {
                    double angle = Math.PI * 2.0D * side / sides;
                    double cos = Math.cos(angle);
                    double sin = Math.sin(angle);
                    float nx = rings[index + 3] * (float) cos;
                    float nz = rings[index + 2] * (float) sin;
                    float ny = -((rings[after + 2] - rings[before + 2]) * nx * (float) cos
                            + ((rings[after + 1] - rings[before + 1])
                                    + (rings[after + 3] - rings[before + 3]) * (float) sin) * nz) / dy;
                    float scale = 1.0F / (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                    vertex(centerX + rings[index + 2] * (float) cos, rings[index],
                            rings[index + 1] + rings[index + 3] * (float) sin, nx * scale,
                            ny * scale, nz * scale, part, material, color);
                }
            }
            for (int ring = 0; ring < ringCount - 1; ring++) {
                int lower = first + ring * sides;
                int upper = lower + sides;
                for (int side = 0; side < sides; side++) {
                    int next = (side + 1) % sides;
                    triangle(lower + side, upper + side, upper + next);
                    triangle(lower + side, upper + next, lower + next);
                }
            }
            cap(first, sides, centerX, rings[0], rings[1], -1.0F, part, material, color);
            cap(first + (ringCount - 1) * sides, sides, centerX, rings[ringCount * 4 - 4],
                    rings[ringCount * 4 - 3], 1.0F, part, material, color);
        }

        /**
         * A flat quad of the given width along a to b, offset in x and y only, with normals facing
         * -z toward the front.
         */
        private void strip(int part, int material, int color, float ax, float ay, float az, float bx,
                float by, float bz, float width) {
            float slope = (float) Math.hypot(bx - ax, by - ay);
            float nx = (by - ay) * (0.5F * width / slope);
            float ny = (ax - bx) * (0.5F * width / slope);
            int first = vertexCount();
            vertex(ax - nx, ay - ny, az, 0.0F, 0.0F, -1.0F, part, material, color);
            vertex(bx - nx, by - ny, bz, 0.0F, 0.0F, -1.0F, part, material, color);
            vertex(bx + nx, by + ny, bz, 0.0F, 0.0F, -1.0F, part, material, color);
            vertex(ax + nx, ay + ny, az, 0.0F, 0.0F, -1.0F, part, material, color);
            triangle(first, first + 1, first + 2);
            triangle(first, first + 2, first + 3);
        }

        /**
         * Adds a centre vertex and a copy of the ring at height y with flat normals along y;
         * winding flips with direction so the cap faces outward.
         */
        private void cap(int ring, int sides, float x, float y, float z, float direction, int part, int material, int color) {
            int center = vertexCount();
            vertex(x, y, z, 0.0F, direction, 0.0F, part, material, color);
            for (int side = 0; side < sides; side++) {
                int ringVertex = (ring + side) * STRIDE;
                vertex(vertices.getFloat(ringVertex), y, vertices.getFloat(ringVertex + 8),
                        0.0F, direction, 0.0F, part, material, color);
                int first = center + 1 + side;
                int second = center + 1 + (side + 1) % sides;
                if (direction > 0.0F) {
                    triangle(center, second, first);
                } else {
                    triangle(center, first, second);
                }
            }
        }

        private int vertexCount() {
            return vertices.position() / STRIDE;
        }

        /**
         * indexBase is subtracted and the result stored in 16 bits; GL reads them unsigned, so
         * values up to 65535 survive the cast.
         */
        private void triangle(int first, int second, int third) {
            indices.putShort((short) (first - indexBase))
                    .putShort((short) (second - indexBase))
                    .putShort((short) (third - indexBase));
        }

        /**
         * Normals are stored as signed bytes times 127, colours as the three bytes of 0xRRGGBB,
         * and the material as one byte.
         */
        private void vertex(float x, float y, float z, float nx, float ny, float nz, int part, int material, int color) {
            vertices.putFloat(x).putFloat(y).putFloat(z);
            vertices.put((byte) Math.round(nx * 127.0F)).put((byte) Math.round(ny * 127.0F))
                    .put((byte) Math.round(nz * 127.0F)).put((byte) part);
            vertices.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) material);
        }
    }

    /**
     * An asset mesh as one little-endian buffer of vertices then 16-bit indices, with its counts
     * and the number of trailing lens indices.
     */
    private static final class PortraitMesh {
        /**
         * Upper bounds checked before the payload is allocated.
         */
        private static final int MAX_VERTICES = 16000;
        private static final int MAX_INDICES = 96000;

        final ByteBuffer data;
        final int vertexCount;
        final int indexCount;
        final int glassIndices;

        private PortraitMesh(ByteBuffer data, int vertexCount,
                             int indexCount, int glassIndices) {
            this.data = data;
            this.vertexCount = vertexCount;
            this.indexCount = indexCount;
            this.glassIndices = glassIndices;
        }

        static PortraitMesh read(
                InputStream source,
                boolean body
        )
                throws IOException {
            return read(source, body,
                    body ? PORTRAIT_BODY : PORTRAIT_HEAD);
        }

        /**
         * Checks the header for the asset kind, reads the payload and rejects trailing bytes; the
         * stream is closed in every case.
         */
        static PortraitMesh read(
                InputStream source,
                boolean body,
                String resourceName
        )
                throws IOException {
            boolean seryogaThimble =
                    SERYOGA_THIMBLE.equals(resourceName);
            boolean archiveMesh = seryogaThimble ||
                    SERYOGA_ACTOR.equals(resourceName);
            int expectedMagic = seryogaThimble ? 0x54484d31 :
                    archiveMesh ? 0x53455231 :
                            body ? 0x47524231 : 0x47525031;
            try (DataInputStream in = new DataInputStream(source)) {
                if (in.readInt() != expectedMagic)
                    throw new IOException(
                            "Invalid magic in " + resourceName);
                PortraitMesh mesh = readPayload(
                        in, body, archiveMesh, resourceName);
                if (in.read() != -1)
                    throw new IOException(
                            "Trailing data in " + resourceName);
                return mesh;
            }
        }

        /**
         * A bank of exactly six meshes after its header and count byte.
         */
        static PortraitMesh[] readPedestrians(InputStream source)
                throws IOException {
            try (DataInputStream in = new DataInputStream(source)) {
                if (in.readInt() != 0x4e504331
                        || in.readUnsignedByte() != 6)
                    throw new IOException(
                            "Invalid NPC1 pedestrian mesh bank");
                PortraitMesh[] meshes = new PortraitMesh[6];
                for (int i = 0; i < meshes.length; i++)
                    meshes[i] = readPayload(
                            in, false, true, PEDESTRIANS);
                if (in.read() != -1)
                    throw new IOException(
                            "Trailing pedestrian mesh data");
                return meshes;
            }
        }

        private static PortraitMesh readPayload(
                DataInputStream in,
                boolean body,
                boolean archiveMesh,
                String resourceName
        )
                throws IOException {
            // Part 12 is only accepted in the grisha head asset.
            boolean grishaHeadLayer = PORTRAIT_HEAD.equals(resourceName);
            // Counts are little-endian, unlike the big-endian header that readInt reads.
            int vertexCount = Integer.reverseBytes(in.readInt());
            int indexCount = Integer.reverseBytes(in.readInt());
            if (vertexCount <= 0 || vertexCount > MAX_VERTICES ||
                    indexCount <= 0 || indexCount > MAX_INDICES ||
                    indexCount % 3 != 0) {
                throw new IOException(
                        "Invalid counts in " + resourceName);
            }
            // 20 bytes per vertex plus 2 per index.
            byte[] payload = new byte[
                    vertexCount * STRIDE + indexCount * 2];
            in.readFully(payload);
            ByteBuffer data = ByteBuffer.wrap(payload).order(
                    ByteOrder.LITTLE_ENDIAN);
            // Vertices are 20 bytes: position, normal, part at 15, material at 19.
            for (int i = 0; i < vertexCount * STRIDE;
                 i += STRIDE) {
                int region = data.get(i + 15) & 255;
                int renderMaterial = data.get(i + 19) & 255;
                // Archive meshes allow any part up to HEAD; head assets only HEAD (and 12 for the
                // grisha head); bodies only parts below HEAD. Materials above PAINT are rejected
                // for archive and body meshes and above GLASS for heads; a zero normal or a
                // non-finite position also fails.
                boolean validRegion = archiveMesh
                        ? region <= HEAD
                        : !body ? region == HEAD || grishaHeadLayer &&
                        region == 12 :
                        region < HEAD;
                if (!finite(data.getFloat(i)) ||
                        !finite(data.getFloat(i + 4)) ||
                        !finite(data.getFloat(i + 8)) ||
                        (data.get(i + 12) | data.get(i + 13)
                                | data.get(i + 14)) == 0
                        || !validRegion
                        || renderMaterial > (archiveMesh || body ? PAINT : GLASS)) {
                    throw new IOException(
                            "Invalid vertex " + (i / STRIDE)
                                    + " in " + resourceName
                    );
                }
            }
            // Glass triangles must all come after the other triangles, so the lens range is the
            // tail of the index list; their index count is returned.
            int lensIndices = 0;
            for (int i = vertexCount * STRIDE; i < payload.length;
                 i += 6) {
                int a = data.getShort(i) & 65535;
                int b = data.getShort(i + 2) & 65535;
                int c = data.getShort(i + 4) & 65535;
                if (a >= vertexCount || b >= vertexCount
                        || c >= vertexCount) {
                    throw new IOException(
                            "Index outside " + resourceName
                                    + " vertex range");
                }
                int material = renderMaterial(data, a);
                if (renderMaterial(data, b) != material ||
                        renderMaterial(data, c) != material) {
                    throw new IOException(
                            "Mixed rendering materials in "
                                    + resourceName + " triangle");
                }
                if (material == GLASS) {
                    lensIndices += 3;
                } else if (lensIndices != 0) {
                    throw new IOException(
                            "Lenses must form the final triangles in "
                                    + resourceName);
                }
            }
            if (resourceName.equals(ARTEM_HEAD)
                    && lensIndices != 0)
                throw new IOException(
                        "Unexpected lenses in " + resourceName);
            return new PortraitMesh(
                    data, vertexCount, indexCount, lensIndices);
        }

        private static boolean finite(float value) {
            return !Float.isNaN(value) && !Float.isInfinite(value);
        }

        /**
         * Materials below PAINT count as PAINT, so a triangle may mix palette materials but not
         * textured or glass ones.
         */
        private static int renderMaterial(ByteBuffer data, int vertex) {
            return Math.max(PAINT, data.get(vertex * STRIDE + 19));
        }
    }

    /**
     * Seats a courier on its vehicle from the rig's grips: the root moves by the seat offset, the
     * hips drop to the seat, the torso leans, the legs reach the pedals and the arms the handles.
     */
    private void setCourierRidePose(
            RideSystem.Vehicle vehicle,
            World world,
            Style style
    ) {
        if (vehicle.kind == RideSystem.Kind.MOTORCYCLE) {
            MotorcycleRig.pose(vehicle, world, grips);
        } else if (vehicle.kind == RideSystem.Kind.SCOOTER) {
            RideSystem.scooterPose(vehicle, world, grips);
        } else {
            BikeRig.pose(vehicle, world, grips);
        }
        // grips is filled by the vehicle rig. Slot 9 gives the seat height (plus 0.9), slot 10 the
        // seat's fore-aft offset, slot 12 the lean, slots 0..7 the feet and slots 16..23 the hands.
        float seat = grips[9] + 0.9f;
        float seatZ = grips[10];
        // Moves the root along the facing direction by seatZ.
        pose[0] -= pose[4] * seatZ;
        pose[2] += pose[3] * seatZ;
        // Example: with grips[9] at 0 and height 1, seat is 0.9 and the hip drop 0.875 - 0.9 =
        // -0.025, raising the hips slightly.
        pose[5] = HIP - seat / style.height;
        float lean = grips[12];
        rotation(6, lean);
        float leanCos = pose[6];
        float leanSin = pose[7];
        for (int side = 0; side < 2; side++) {
            // side 0 reads grips 4 to 7 and poses the left leg (pose 8), side 1 reads grips 0 to 3
            // and the right leg (pose 12); hands sit at grips i + 16.
            int i = (1 - side) * 4;
            int hand = i + 16;
            float footForward = -(grips[i + 2] - seatZ) / style.width;
            float footDrop = seat - grips[i + 1];
            // Each foot target is raised by 0.033 before scaling.
            solveLimb(side * 4 + 8, footForward, (footDrop - 0.033f) / style.height,
                    0.390f, 0.37300003f, 1f);
            float localY = (grips[hand + 1] - seat) / style.height;
            float localZ = (grips[hand + 2] - seatZ) / style.width;
            float limbForward = leanSin * localY - leanCos * localZ;
            float limbDown = 0.520f - leanCos * localY
                    - leanSin * localZ;
            // Arms bend the other way from legs (bendSign -1), with a 0.283 upper arm and a 0.271
            // forearm.
            solveLimb(side * 4 + 16, limbForward, limbDown, 0.283f, 0.271f, -1f);
        }
        rotation(30, 0f);
    }

    /**
     * Blends toward a seated pose: the hips drop toward HIP - 1.2 / height, and thighs, shins,
     * torso, arms and head yaw turn toward fixed angles.
     */
    private void setMarkSeat(Style style, float blend) {
        pose[5] += (HIP - 1.2f / style.height - pose[5]) * blend;
        blendRotation(6, -0.28f, blend);
        blendRotation(8, 1.03f, blend);
        blendRotation(10, -0.42f, blend);
        blendRotation(12, 0.95f, blend);
        blendRotation(14, -0.46f, blend);
        blendRotation(16, 0.65f, blend);
        blendRotation(18, 1.67f, blend);
        blendRotation(20, 0.73f, blend);
        blendRotation(22, 1.57f, blend);
        blendRotation(30, 0f, blend);
    }

    /**
     * Interpolates linearly between the current angle, as atan2 gives it in -pi..pi, and the
     * target, so blend 0 keeps the pose and 1 sets the target.
     */
    private void blendRotation(int i, float target, float blend) {
        float current = (float) Math.atan2(pose[i + 1], pose[i]);
        rotation(i, current + (target - current) * blend);
    }

    /**
     * Stores an angle as cos and sin in two neighbouring entries, the pair the shader's rot
     * expects.
     */
    private void rotation(int i, float angle) {
        pose[i] = (float) Math.cos(angle);
        pose[i + 1] = (float) Math.sin(angle);
    }

    /**
     * Foot path of one leg over a phase of 0..1: during the stance fraction the foot slides back
     * through plantedForward; in the swing it returns along a smoothstep and rises by lift on a
     * sine arc. The ankle target is then solved with the thigh and shin lengths.
     */
    private void leg(
            int i,
            float phase,
            float stance,
            float bob,
            float stroke,
            float length,
            float lift
    ) {
        float y = ANKLE;
        float contactX;
        if (phase < stance) {
            contactX = plantedForward(1f - 2f * phase / stance,
                    stroke, length);
        } else {
            float sweep = (phase - stance) / (1f - stance);
            contactX = length * (-1f + 2f * sweep * sweep * (3f - 2f * sweep));
            y += lift * (float) Math.sin(PI * sweep);
        }
        // Drop from hip to the foot point: HIP minus bob minus the foot height.
        solveLimb(i, contactX, HIP - bob - y,
                0.390f, 0.37300003f, 1f);
    }

    /**
     * Two-bone solver: reach is clamped to 0.001..upper + lower; the upper angle is the direction
     * to the target plus the law-of-cosines angle at the root times bendSign, the lower one the
     * direction minus the angle at the far end. Example: a target straight down at full length
     * 0.763 gives both angles 0.
     */
    private void solveLimb(
            int i,
            float forward,
            float drop,
            float upper,
            float lower,
            float bendSign
    ) {
        float reach = Math.max(0.001f, Math.min(
                (float) Math.hypot(forward, drop), upper + lower));
        float base = (float) Math.atan2(forward, drop);
        float hipAngle =
                angleBetween(upper, reach, lower);
        float kneeAngle =
                angleBetween(lower, reach, upper);
        rotation(i, base + hipAngle * bendSign);
        rotation(i + 2, base - kneeAngle * bendSign);
    }

    /**
     * Stance foot position: limit * through, plus a correction toward the full stride that is
     * whole while the absolute value of through is below 0.40 and gone beyond 0.68; the correction
     * is capped at 14% of limit.
     */
    private static float plantedForward(
            float through,
            float stride,
            float limit
    ) {
        float liftedDistance = Math.abs(through);
        float footUp =
                Math.max(0f, Math.min(1f, (0.68f - liftedDistance) / 0.28f));
        float correction = Math.max(-0.14f * limit, Math.min(
                0.14f * limit, (stride - limit) * through));
        return limit * through + correction * footUp * footUp * (3f - 2f * footUp);
    }

    /**
     * Law of cosines: the angle between the near side and reach, opposite the far side; the cosine
     * is clamped to -1..1 so rounding never yields NaN.
     */
    private static float angleBetween(float near, float reach, float far) {
        return (float) Math.acos(Math.max(-1f, Math.min(1f,
                (near * near + reach * reach - far * far)
                        / (2f * near * reach))));
    }
}
