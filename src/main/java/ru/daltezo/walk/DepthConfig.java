/*
 * Picks an EGL config for a GLSurfaceView window with a depth buffer, and creates a context at the
 * highest GLES version that config allows. chooseConfig tries colour and depth sizes from richest
 * to poorest, asking first for ES3 and ES2 renderable, then for ES2 alone. ContextFactory reads
 * back the renderable bits of the chosen config. It requests a version 3 context when the ES3 bit
 * is present and falls back to version 2.
 */
package ru.daltezo.walk;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

final class DepthConfig implements GLSurfaceView.EGLConfigChooser {
    /**
     * Renderable-type bits and the context-version attribute key, which the EGL10 class does not
     * define.
     */
    private static final int ES2 = 4, ES3 = 64, CONTEXT_VERSION = 0x3098;

    @Override public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] count = new int[1]; EGLConfig[] out = new EGLConfig[1];
        // Tried in order: RGB888 with 24-bit depth, RGB888 with 16-bit depth, then RGB565 with
        // 16-bit depth; six attempts in all.
        int[][] colorAndDepth = {{8,8,8,24},{8,8,8,16},{5,6,5,16}};
        for (int[] sizes : colorAndDepth) for (int api : new int[]{ES3 | ES2, ES2}) {
            int[] attributes = {EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_RENDERABLE_TYPE, api, EGL10.EGL_RED_SIZE, sizes[0],
                EGL10.EGL_GREEN_SIZE, sizes[1], EGL10.EGL_BLUE_SIZE, sizes[2],
                EGL10.EGL_DEPTH_SIZE, sizes[3], EGL10.EGL_NONE};
            if (egl.eglChooseConfig(display, attributes, out, 1, count) && count[0] > 0) return out[0];
            // Clears the pending EGL error so it is not picked up by later EGL calls.
            egl.eglGetError();
        }
        throw new IllegalStateException("No GLES2 window surface with a depth buffer");
    }

    static final class ContextFactory implements GLSurfaceView.EGLContextFactory {
        @Override public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig cfg) {
            int[] rendering = new int[1];
            if (!egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_RENDERABLE_TYPE, rendering)) {
                egl.eglGetError();
            } else if ((rendering[0] & ES3) != 0) {
                EGLContext context = egl.eglCreateContext(display, cfg, EGL10.EGL_NO_CONTEXT,
                        new int[]{CONTEXT_VERSION, 3, EGL10.EGL_NONE});
                if (context != null && context != EGL10.EGL_NO_CONTEXT) return context;
                egl.eglGetError();
            }
            // Reached when the attribute query failed, the ES3 bit is absent, or the version 3
            // context could not be created.
            return egl.eglCreateContext(display, cfg, EGL10.EGL_NO_CONTEXT,
                    new int[]{CONTEXT_VERSION, 2, EGL10.EGL_NONE});
        }
        @Override public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }
}
