package com.calrilin.lsdeluxe.gpu;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the GPU's GLES 2.0 driver, on the test classpath only: adds to Robolectric's
 * ShadowGLES20 the calls libGDX makes while it compiles shaders. Shaders compile and link, have
 * no active attributes or uniforms, and nothing is drawn.
 */
@Implements(GLES20.class)
public class ShadowGLES20Ext extends ShadowGLES20 {

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        params.put(params.position(), status(pname));
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        params.put(params.position(), status(pname));
    }

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_VERSION ? "OpenGL ES 2.0" : "";
    }

    /**
     * Compile and link status always read GL_TRUE and every other query 0, unlike a real driver.
     */
    private static int status(int pname) {
        return pname == GLES20.GL_COMPILE_STATUS || pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0;
    }
}
