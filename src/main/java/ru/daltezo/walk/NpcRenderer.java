package ru.daltezo.walk;

/** GLES rendering of NPC figures and pedestrians. */
final class NpcRenderer {
    private static final String PORTRAIT_HEAD = "grisha-head.bin", PORTRAIT_BODY = "grisha-body.bin",
        ARTEM_HEAD = "artem-head.bin", ARTEM_ATLAS = "artem-portrait.webp", SERYOGA_ACTOR = "seryoga-actor.bin",
        SERYOGA_THIMBLE = "seryoga-thimble.bin", PEDESTRIANS = "pedestrians.bin";
    /**
     * These are squared distances, so they compare with squared lengths without a root. 100 is 10
     * units, 169 is 13 and 900 is 30.
     */
    private static final float FACE_DETAIL_DISTANCE_SQUARED = 100f;
    private static final float RESIDENT_DETAIL_DISTANCE_SQUARED = 169f;
    private static final float PEDESTRIAN_DETAIL_DISTANCE_SQUARED = 900f;
    /**
     * Glass uses the same 10-unit reach as face detail.
     */
    private static final float GLASS_DISTANCE_SQUARED = 100f;
    private static final float SERYOGA_SCALE = .159f;
    private static final int STRIDE = 20, PORTRAIT_UNIT = 2, TORSO = 0, TROUSERS = 1, SKIN = 2, HAIR = 3;
    /**
     * COAT has the same value as TORSO (0).
     */
    private static final int PAINT = 4, PORTRAIT = 5, GLASS = 6, LEFT_ARM = 7, COAT = 0;
    /**
     * These reuse values of the part constants above (LEFT_THIGH = TROUSERS = 1, RIGHT_THIGH =
     * PAINT = 4), so a bare value does not tell which set is meant.
     */
    private static final int HEAD = 11, RIGHT_ARM = 9, LEFT_THIGH = 1, RIGHT_THIGH = 4;
    /**
     * Joint heights ascend: ANKLE < KNEE < HIP < ELBOW < SHOULDER < STOCK_MOUTH_HEIGHT.
     */
    private static final float SHOULDER = 1.395f, STOCK_MOUTH_HEIGHT = 1.543f;
    private static final float HIP = .875f, ELBOW = 1.112f, KNEE = .485f, ANKLE = .112f;
    private static final float PALM_Y = .850f, PALM_Z = .018f, TOE_REACH = .170f, SERYOGA_SOLE = .009f;
    private static final float RIGHT_PALM_X = .196f;
    private static final float PI = (float) Math.PI;

    /**
     * The uv asks for highp where the fragment stage has it. Mediump only guarantees about 1/1024
     * relative precision, which is coarser than the 1/2048 texel offsets sampled below.
     */
    private static final String PORTRAIT_VARYINGS = "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
        + "varying highp vec3 vPortraitUvKind;\n"
        + "#else\n"
        + "varying mediump vec3 vPortraitUvKind;\n"
        + "#endif\n"
        + "varying mediump vec3 vPortraitNormal,vPortraitView,vPortraitSun,vPortraitLighting;\n";

    /**
     * The material kind travels in vPortraitUvKind.z and selects the branch. Below -1 discards,
     * below .5 uses flat vPaint, 2 is glass, and 4 through 8 are textured variants. Remaining
     * kinds, such as 1 and 3, take the final skin path. Each test sits halfway between whole
     * kinds, so one kind picks exactly one branch.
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

}
