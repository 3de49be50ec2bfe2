package ru.daltezo.walk;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * The pretend device's GL answers what a context names itself, as a current ES2 context on a
 * device does; Robolectric's own GLES20 shadow leaves glGetString out. robolectric.properties
 * puts it under every test.
 */
@Implements(GLES20.class)
public final class DeviceGles extends ShadowGLES20 {
    @Implementation protected static String glGetString(int name) {
        return switch (name) {
            case GLES20.GL_VERSION -> "OpenGL ES 2.0";
            case GLES20.GL_RENDERER -> "Robolectric";
            case GLES20.GL_VENDOR -> "Robolectric";
            default -> "";
        };
    }
}
