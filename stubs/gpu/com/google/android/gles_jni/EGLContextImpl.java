package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/** Stand-in for the device's EGL context (the GPU), on the test classpath only; it has no GL. */
public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    public GL getGL() {
        // Always null, unlike Android's EGL context, which gives a GL.
        return null;
    }
}
