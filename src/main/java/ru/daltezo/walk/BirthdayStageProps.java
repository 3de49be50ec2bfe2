/*
 * Draws story props as lit triangle meshes with OpenGL ES. load reads a mesh bank and a PNG sign
 * atlas, validates both, then creates the shader program, one interleaved vertex buffer, an
 * optional vertex array object and the ink texture; any failure releases whatever was already
 * created. Each draw call renders one group of props: either the opaque ones in list order, or the
 * translucent ones sorted farthest first. A GL context must be current for load, draw and release,
 * and draw does nothing until load has produced a program.
 */
package ru.daltezo.walk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Lit primitive renderer for story props. The mesh data is uploaded once into one interleaved
 * buffer.
 */
final class BirthdayStageProps {

    /**
     * Each vertex is eight floats (position xyz, normal xyz, texture uv), 32 bytes; the attribute
     * offsets 0, 12 and 24 and the eight floats per vertex in readMeshes depend on this layout.
     */
    private static final int STRIDE = 8 * 4;
    /**
     * Cap on the vertex total across all mesh kinds; it also sets the byte limit for reading the
     * mesh asset.
     */
    private static final int MAX_MESH_VERTICES = 160_000;
    /**
     * Size of the reusable arrays that hold one transparent pass's sorted props.
     */
    private static final int TRANSPARENT_CAPACITY = 384;
    /**
     * Texture unit that holds the ink atlas; saveTexture and restoreTexture switch to it so the
     * bindings on other units stay untouched.
     */
    private static final int INK_UNIT = 2;
    /**
     * The first little-endian int of the mesh asset must equal this value.
     */
    private static final int MESH_MAGIC = 0x31504350;

    /**
     * Shared by both shaders so the varying declarations match; position, normal and object
     * position use high precision where the fragment stage supports it.
     */
    private static final String VARYINGS =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
                    + "varying highp vec3 p,n,q;\n"
                    + "#else\n"
                    + "varying mediump vec3 p,n,q;\n"
                    + "#endif\n"
                    + "varying mediump vec2 uv;\n";

    /**
     * The model transform arrives as three rows of a 3x4 affine, and world position is each row
     * dotted with (aPos,1); q carries the object-space position for the fragment noise.
     */
    private static final String VERTEX =
            "attribute vec3 aPos,aNormal;attribute vec2 aTex;\n"
                    + "uniform mat4 uVP;uniform vec4 uRows[3];uniform mat3 uNormal;\n"
                    + VARYINGS
                    + "void main(){\n"
                    + "  vec4 local=vec4(aPos,1.);\n"
                    + "  vec3 world=vec3(dot(uRows[0],local),dot(uRows[1],local),dot(uRows[2],local));\n"
                    + "  p=world;n=normalize(uNormal*aNormal);q=aPos;uv=aTex;\n"
                    + "  gl_Position=uVP*vec4(world,1.);\n"
                    + "}\n";

    /**
     * uSurface.w selects the material: 2 is a dark disc whose alpha falls off radially (uv centre
     * gives alpha uSurface.z, distance 1 gives 0); 3 is a noisy puff in uColor; all others get sun
     * diffuse, a sky term, a glint scaled by uSurface.x and emission scaled by uSurface.y.
     * Material 1 samples the atlas inside uInkRect, and material 4 darkens toward low uv.x.
     */
    private static final String FRAGMENT =
            "precision mediump float;\n"
                    + "uniform vec3 uColor,uEye,uLight,uSun;uniform vec4 uSurface,uInkRect;uniform sampler2D uInk;\n"
                    + VARYINGS
                    + "void main(){\n"
                    + "  if(uSurface.w==2.){\n"
                    + "    float distance=length(2.*uv-1.);\n"
                    + "    gl_FragColor=vec4(.095,.103,.12,uSurface.z*(1.-smoothstep(.10,1.,distance)));return;\n"
                    + "  }\n"
                    + "  if(uSurface.w==3.){\n"
                    + "    vec2 here=2.*uv-1.;float density=1.-smoothstep(.03,1.,length(here));\n"
                    + "    density*=.78+.22*sin(5.2*here.x+4.3*here.y)*cos(7.9*here.y);\n"
                    + "    gl_FragColor=vec4(uColor,uSurface.z*density);return;\n"
                    + "  }\n"
                    + "  vec3 direction=normalize(n),view=normalize(uEye-p),sun=normalize(uSun);\n"
                    + "  float lit=.52+.41*max(dot(direction,sun),0.)+.16*max(direction.y,0.);\n"
                    + "  float glint=pow(max(dot(direction,normalize(sun+view)),0.),26.);\n"
                    + "  vec4 ink=uSurface.w==1.?texture2D(uInk,mix(uInkRect.xy,uInkRect.zw,uv)):vec4(1.);\n"
                    + "  float coarse=sin(dot(q,vec3(277.2,146.1,91.1)))*sin(dot(q,vec3(55.7,271.6,135.9)));\n"
                    + "  vec3 base=uColor*ink.rgb;\n"
                    + "  if(uSurface.w==4.)base*=mix(vec3(1.),vec3(.77,.58,.55),1.-smoothstep(.42,.80,uv.x));\n"
                    + "  vec3 color=(base*(lit+.020*coarse)+uSurface.x*glint*.38)*uLight+base*uSurface.y;\n"
                    + "  gl_FragColor=vec4(clamp(color,0.,1.),uSurface.z*ink.a);\n"
                    + "}\n";

    /**
     * Result of readMeshes: the first vertex and vertex count of each mesh kind, plus all vertices
     * in a direct native-order buffer positioned for upload.
     */
    private static final class MeshBank {

        final int[] first,counts;
        final ByteBuffer vertices;

        MeshBank(final int[]first,final int[]counts,final ByteBuffer vertices){
            this.first=first;this.counts=counts;this.vertices=vertices;
        }
    }

    /**
     * Indexed by Prop.kind; drawable rejects any kind at or past counts.length.
     */
    private int[]first,counts;
    private int program;

    /**
     * Uniform locations, looked up once after linking.
     */
    private int vpUniform,eyeUniform,lightUniform,sunUniform,modelUniform,normalUniform,colorUniform;
    private int surfaceUniform,rectUniform;
    /**
     * GL object names, where zero means not created; vertexArray stays zero on non-ES-3 contexts,
     * and draw then sets the attribute pointers on every call.
     */
    private int vertices,vertexArray,ink;
    /**
     * Parallel arrays reused by every transparent pass, kept sorted by descending distance.
     */
    private final BirthdayStageData.Prop[]translucent=new BirthdayStageData.Prop[TRANSPARENT_CAPACITY];
    /**
     * normal is a 3x3 scratch matrix that normalMatrix refills for each prop.
     */
    private final float[]distances=new float[TRANSPARENT_CAPACITY],normal=new float[9];
    /**
     * state[0] is the previously active texture unit and state[1] is the texture that was bound on
     * INK_UNIT.
     */
    private final int[]state=new int[2];

    /**
     * Zeroes the names first so that a failing inner load's release deletes only objects this call
     * created; try-with-resources closes both assets even on failure.
     */
    void load(final Context context)throws IOException{
        ink=vertexArray=vertices=program=0;
        try(InputStream meshes=context.getAssets().open("story/props.bin");
                InputStream letters=context.getAssets().open("story/ink.png")){
            load(meshes,letters);
        }
    }

    /**
     * Both assets are read and the meshes validated before any GL call, so a malformed or
     * oversized file fails with no GL objects created.
     */
    private void load(final InputStream meshes,final InputStream letters)throws IOException{
        final MeshBank bank=readMeshes(meshes);
        // Caps the atlas file at 8 MiB.
        final byte[]atlas=readBytes(letters,8<<20);
        try{
            first=bank.first;counts=bank.counts;
            program=link();
            vpUniform=GLES20.glGetUniformLocation(program,"uVP");
            eyeUniform=GLES20.glGetUniformLocation(program,"uEye");
            lightUniform=GLES20.glGetUniformLocation(program,"uLight");
            sunUniform=GLES20.glGetUniformLocation(program,"uSun");
            // The location of element 0 addresses the whole array, so glUniform4fv with count 3
            // fills rows 0 to 2.
            modelUniform=GLES20.glGetUniformLocation(program,"uRows[0]");
            normalUniform=GLES20.glGetUniformLocation(program,"uNormal");
            colorUniform=GLES20.glGetUniformLocation(program,"uColor");
            surfaceUniform=GLES20.glGetUniformLocation(program,"uSurface");
            rectUniform=GLES20.glGetUniformLocation(program,"uInkRect");
            // The sampler must be set while the program is in use; it is set once because the unit
            // never changes.
            GLES20.glUseProgram(program);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program,"uInk"),INK_UNIT);
            final int[]ids=new int[1];
            GLES20.glGenBuffers(1,ids,0);vertices=ids[0];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,vertices);
            // remaining() equals total*STRIDE because readMeshes flipped the buffer.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,bank.vertices.remaining(),bank.vertices,
                    GLES20.GL_STATIC_DRAW);
            final String suppliedVersion=GLES20.glGetString(GLES20.GL_VERSION);
            // A VAO is created only when the version string reports ES 3.x; it records the
            // attribute pointers with the vertex buffer bound.
            if(suppliedVersion!=null&&suppliedVersion.startsWith("OpenGL ES 3.")){
                GLES30.glGenVertexArrays(1,ids,0);vertexArray=ids[0];
                GLES30.glBindVertexArray(vertexArray);attributes();
                GLES30.glBindVertexArray(0);
            }
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);
            loadAtlas(atlas,ids);
        }catch(final RuntimeException|IOException e){release();throw e;}
    }

    /**
     * Decodes bounds first, then doubles inSampleSize until the larger side fits
     * GL_MAX_TEXTURE_SIZE: a 5000-pixel side with limit 2048 gives 5000, then 2500, then 1250, so
     * inSampleSize is 4.
     */
    private void loadAtlas(final byte[]bytes,final int[]ids)throws IOException{
        final BitmapFactory.Options options=new BitmapFactory.Options();
        // Unpremultiplied pixels keep straight alpha, which matches the shader's use of ink.a with
        // SRC_ALPHA blending.
        options.inScaled=false;options.inPremultiplied=false;options.inJustDecodeBounds=true;
        BitmapFactory.decodeByteArray(bytes,0,bytes.length,options);
        if(options.outWidth<=0||options.outHeight<=0)throw new IOException("Invalid story sign atlas");
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE,ids,0);
        // Never below 64, even if the query reports a smaller value.
        final int limit=Math.max(64,ids[0]);
        options.inJustDecodeBounds=false;options.inSampleSize=1;
        while(Math.max(options.outWidth,options.outHeight)/options.inSampleSize>limit)
            options.inSampleSize*=2;
        final Bitmap bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length,options);
        if(bitmap==null)throw new IOException("Could not decode story sign atlas");
        // saveTexture makes INK_UNIT active, so the new texture binds there; finally restores the
        // previous binding and unit and recycles the bitmap after texImage2D.
        saveTexture();
        try{
            GLES20.glGenTextures(1,ids,0);ink=ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,ink);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D,0,bitmap,0);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_CLAMP_TO_EDGE);
        }finally{
            restoreTexture();bitmap.recycle();
        }
    }

    /**
     * lighting holds snow, aurora and the sun's x and z; transparent selects which group this call
     * draws, using the split made by translucent.
     */
    void draw(final float[]vp,final float[]lighting,final float eyeX,final float eyeY,final float eyeZ,
            final BirthdayStageData data,final BirthdayStageData.Frame frame,
            final boolean transparent){
        if(program==0||data.staticProps.length+frame.propCount==0)return;
        int count=0;boolean inked=false;
        // Insertion sort by squared distance, descending, so blending composites back to front:
        // inserting 9 after 4 shifts 4 back and gives [9,4].
        if(transparent)
            for(int i=0;i<data.staticProps.length+frame.propCount;++i){
                final BirthdayStageData.Prop item=propAt(data,frame,i);
                if(!drawable(item)||!translucent(item))continue;
                // Only set in this loop; material 1 is always translucent, so the opaque pass
                // never needs the atlas.
                if(item.material==1)inked=true;
                // affine[3], affine[7] and affine[11] form the translation column of the row-major
                // 3x4 transform.
                final float dx=item.affine[3]-eyeX,dy=item.affine[7]-eyeY,dz=item.affine[11]-eyeZ;
                // Material 2 always sorts farthest, so it is drawn first.
                final float distance=item.material==2
                        ?Float.POSITIVE_INFINITY:dx*dx+dy*dy+dz*dz;
                int position=count++;
                while(position>0&&distances[position-1]<distance){
                    translucent[position]=translucent[position-1];
                    distances[position]=distances[position-1];
                    --position;
                }
                translucent[position]=item;distances[position]=distance;
            }
        // A transparent pass with nothing to draw skips every state change.
        if(transparent&&count==0)return;

        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(vpUniform,1,false,vp,0);
        GLES20.glUniform3f(eyeUniform,eyeX,eyeY,eyeZ);
        // The sun's y is fixed and the shader normalizes it, so only the direction of lighting[2],
        // lighting[3] matters.
        GLES20.glUniform3f(sunUniform,lighting[2],.92f,lighting[3]);
        final float snow=lighting[0],aurora=lighting[1];
        // Frame flag bit 0 selects the light tint; with snow and aurora at 0 it is (.98,.99,1.0)
        // when set and (1.11,1.04,.95) when clear, and snow lowers every channel.
        if((frame.flags&1)!=0)
            GLES20.glUniform3f(lightUniform,.98f-.55f*snow+.07f*aurora,
                    .99f-.48f*snow-.05f*aurora,1.f-.35f*snow-.10f*aurora);
        else GLES20.glUniform3f(lightUniform,1.11f-.14f*snow,1.04f-.13f*snow,.95f-.11f*snow);
        // Without a VAO, the buffer is bound and the three attributes are enabled on every call.
        if(vertexArray!=0)GLES30.glBindVertexArray(vertexArray);else attributes();
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        if(inked){saveTexture();GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,ink);}
        try{
            if(transparent){
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);
                // Translucent props still test depth but don't write it, so overlapping
                // translucent props all blend.
                GLES20.glDepthMask(false);
                for(int i=0;i<count;++i)draw(translucent[i]);
            }else {
                GLES20.glDisable(GLES20.GL_BLEND);GLES20.glDepthMask(true);
                for(int i=0;i<data.staticProps.length+frame.propCount;++i){
                    final BirthdayStageData.Prop item=propAt(data,frame,i);
                    if(drawable(item)&&!translucent(item))draw(item);
                }
            }
        }finally{
            // Restores depth writes, turns blending off and clears the prop references so the
            // reused array holds none after the pass.
            if(transparent){
                GLES20.glDepthMask(true);GLES20.glDisable(GLES20.GL_BLEND);
                Arrays.fill(translucent,0,count,null);
            }
            if(inked)restoreTexture();
            // Unbinds whichever attribute setup was used, so GL code that runs later starts from
            // no bound vertex state.
            if(vertexArray!=0)GLES30.glBindVertexArray(0);
            else {
                GLES20.glDisableVertexAttribArray(0);GLES20.glDisableVertexAttribArray(1);
                GLES20.glDisableVertexAttribArray(2);
            }
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);
        }
    }

    /**
     * Index space is the static props first, then frame.props up to frame.propCount.
     */
    private static BirthdayStageData.Prop propAt(final BirthdayStageData data,
            final BirthdayStageData.Frame frame,final int index){
        return index<data.staticProps.length?data.staticProps[index]
                :frame.props[index-data.staticProps.length];
    }

    private boolean drawable(final BirthdayStageData.Prop item){
        // Requires a mesh for the kind and an alpha above 1e-4, so fully faded props are skipped
        // in both passes.
        return item.kind<counts.length&&item.rgba[3]>1e-4f;
    }

    private static boolean translucent(final BirthdayStageData.Prop item){
        final int material=item.material;final float alpha=item.rgba[3];
        // Alpha below .999 or materials 1 to 3, whose shader paths produce varying alpha, go to
        // the blended pass.
        return alpha<.999f||material==1
                ||material==2
                ||material==3;
    }

    /**
     * Pointer offsets follow the STRIDE layout and locations 0 to 2 follow the bindings made in
     * link.
     */
    private void attributes(){
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,vertices);
        GLES20.glVertexAttribPointer(0,3,GLES20.GL_FLOAT,false,STRIDE,0);
        GLES20.glVertexAttribPointer(1,3,GLES20.GL_FLOAT,false,STRIDE,12);
        GLES20.glVertexAttribPointer(2,2,GLES20.GL_FLOAT,false,STRIDE,24);
        GLES20.glEnableVertexAttribArray(0);GLES20.glEnableVertexAttribArray(1);
        GLES20.glEnableVertexAttribArray(2);
    }

    private void draw(final BirthdayStageData.Prop item){
        // A prop with a singular transform is skipped entirely.
        if(!normalMatrix(item.affine,normal))return;
        GLES20.glUniform4fv(modelUniform,3,item.affine,0);
        GLES20.glUniformMatrix3fv(normalUniform,1,false,normal,0);
        // glUniform3fv reads only rgba[0..2]; alpha goes through uSurface.z.
        GLES20.glUniform3fv(colorUniform,1,item.rgba,0);
        // Material is passed as a float so the shader's equality tests against 1., 2., 3. and 4.
        // match.
        GLES20.glUniform4f(surfaceUniform,item.shine,item.glow,item.rgba[3],item.material);
        if(item.material==1)
            GLES20.glUniform4fv(rectUniform,1,item.inkRect,0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES,first[item.kind],counts[item.kind]);
    }

    /**
     * Computes the inverse-transpose of the 3x3 part of a row-major 3x4 affine as cofactors over
     * the determinant, stored column-major for glUniformMatrix3fv without transpose; scale
     * diag(2,1,1) gives cofactors diag(1,2,2), determinant 2 and diag(.5,1,1), so normals stay
     * perpendicular under non-uniform scale.
     */
    private static boolean normalMatrix(final float[]m,final float[]result){
        result[0]=m[5]*m[10]-m[9]*m[6];result[1]=m[9]*m[2]-m[1]*m[10];
        result[2]=m[1]*m[6]-m[5]*m[2];result[3]=m[6]*m[8]-m[10]*m[4];
        result[4]=m[10]*m[0]-m[2]*m[8];result[5]=m[2]*m[4]-m[6]*m[0];
        result[6]=m[4]*m[9]-m[8]*m[5];result[7]=m[8]*m[1]-m[0]*m[9];
        result[8]=m[0]*m[5]-m[4]*m[1];
        // Expands along the first column using the cofactors just computed.
        final float determinant=m[0]*result[0]+m[4]*result[1]+m[8]*result[2];
        if(Math.abs(determinant)<1e-18f)return false;
        final float scale=1/determinant;
        for(int i=0;i<result.length;++i)result[i]*=scale;
        return true;
    }

    /**
     * Leaves INK_UNIT active, so the next glBindTexture targets it; restoreTexture must follow.
     */
    private void saveTexture(){
        GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE,state,0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0+INK_UNIT);
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D,state,1);
    }

    private void restoreTexture(){
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,state[1]);
        GLES20.glActiveTexture(state[0]);
    }

    /**
     * Deletes the objects that exist and zeroes their names, so a second call does nothing and
     * draw returns early until load runs again.
     */
    void release(){
        if(vertexArray!=0)GLES30.glDeleteVertexArrays(1,new int[]{vertexArray},0);
        if(vertices!=0)GLES20.glDeleteBuffers(1,new int[]{vertices},0);
        if(ink!=0)GLES20.glDeleteTextures(1,new int[]{ink},0);
        if(program!=0)GLES20.glDeleteProgram(program);
        ink=vertexArray=vertices=program=0;
    }

    /**
     * The layout is an int magic, an int kind count from 1 to 32, then each kind's int vertex
     * count followed by its vertices; the byte limit covers that header, 32 counts and the maximum
     * vertex total. A first pass validates the counts and records offsets; a second copies the
     * floats, rejecting NaN and infinities.
     */
    private static MeshBank readMeshes(final InputStream source)throws IOException{
        final byte[]bytes=readBytes(source,8+32*4+MAX_MESH_VERTICES*STRIDE);
        final ByteBuffer wire=ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        try{
            if(wire.getInt()!=MESH_MAGIC)
                throw new IOException("Invalid PCP1 prop meshes identifier");
            final int kinds=wire.getInt();
            if(kinds<1||kinds>32)throw new IOException("Invalid prop mesh count");
            final int[]offsets=new int[kinds],first=new int[kinds],counts=new int[kinds];
            int total=0;
            for(int i=0;i<kinds;++i){
                final int count=wire.getInt();
                // Triangles need a multiple of 3; comparing with MAX_MESH_VERTICES-total keeps the
                // sum from overflowing, and count*STRIDE stays at most 5,120,000, well within int.
                if(count<3||count%3!=0||count>MAX_MESH_VERTICES-total||count*STRIDE>wire.remaining())
                    throw new IOException("Invalid prop vertex count");
                offsets[i]=wire.position();((Buffer)wire).position(wire.position()+count*STRIDE);
                first[i]=total;counts[i]=count;total+=count;
            }
            // Trailing bytes after the last mesh make the asset invalid.
            if(wire.hasRemaining())throw new IOException("Unexpected data after prop meshes");
            final ByteBuffer vertices=ByteBuffer.allocateDirect(total*STRIDE)
                    .order(ByteOrder.nativeOrder());
            for(int i=0;i<kinds;++i){
                ((Buffer)wire).position(offsets[i]);
                for(int element=0,elements=counts[i]*8;element<elements;++element){
                    final float value=wire.getFloat();
                    if(!Float.isFinite(value))throw new IOException("Invalid prop vertex");
                    vertices.putFloat(value);
                }
            }
            ((Buffer)vertices).flip();
            return new MeshBank(first,counts,vertices);
        }catch(final BufferUnderflowException truncated){
            throw new IOException("Truncated PCP1 prop meshes",truncated);
        }
    }

    /**
     * Reads 16 KiB blocks and rejects the input once the total would pass maximum, so the buffer
     * never grows beyond it; an empty stream yields an empty array.
     */
    private static byte[]readBytes(final InputStream source,final int maximum)throws IOException{
        final ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        final byte[]block=new byte[16<<10];int length;
        while((length=source.read(block))!=-1){
            if(length>maximum-bytes.size())throw new IOException("Story prop asset too large");
            bytes.write(block,0,length);
        }
        return bytes.toByteArray();
    }

    /**
     * Attribute locations are bound before linking to match attributes(); the shader objects are
     * deleted after linking, the program is deleted on failure, and the info log goes into the
     * exception.
     */
    private static int link(){
        final int[]status=new int[1];
        int vertex=0,fragment=0,linked=0;
        boolean succeeded=false;
        try{
            vertex=compile(GLES20.GL_VERTEX_SHADER,VERTEX,status);
            fragment=compile(GLES20.GL_FRAGMENT_SHADER,FRAGMENT,status);
            linked=GLES20.glCreateProgram();
            GLES20.glAttachShader(linked,vertex);GLES20.glAttachShader(linked,fragment);
            GLES20.glBindAttribLocation(linked,0,"aPos");GLES20.glBindAttribLocation(linked,1,"aNormal");
            GLES20.glBindAttribLocation(linked,2,"aTex");GLES20.glLinkProgram(linked);
            GLES20.glGetProgramiv(linked,GLES20.GL_LINK_STATUS,status,0);
            if(status[0]==0)throw new IllegalStateException(GLES20.glGetProgramInfoLog(linked));
            succeeded=true;
            return linked;
        }finally{
            if(vertex!=0)GLES20.glDeleteShader(vertex);
            if(fragment!=0)GLES20.glDeleteShader(fragment);
            if(!succeeded&&linked!=0)GLES20.glDeleteProgram(linked);
        }
    }

    /**
     * On a compile error the shader is deleted and its info log thrown; status is scratch storage
     * shared with link.
     */
    private static int compile(final int type,final String source,final int[]status){
        final int shader=GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader,source);GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader,GLES20.GL_COMPILE_STATUS,status,0);
        if(status[0]==0){
            final String error=GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException(error);
        }
        return shader;
    }
}
