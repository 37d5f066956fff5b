/*
 * Forwards each GLSurfaceView renderer callback to native code as a message code plus two integers
 * through PyramidUIJNI.glviewCall, passing the owning PRGLView. GLSurfaceView calls these methods
 * on its GL thread, so the native handler receives them there too.
 */
package com.eltator.pyramidui;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PRGLRenderer implements GLSurfaceView.Renderer
{
    // Message codes passed to the native GL view handler
    private static final int MESSAGE_ON_SURFACE_CREATED = 0;
    private static final int MESSAGE_ON_DRAW_FRAME = 1;
    private static final int MESSAGE_ON_SURF_CHANGE = 3;

    private final PRGLView mGLView;

    PRGLRenderer(PRGLView glView)
    {
        mGLView = glView;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig)
    {
        PyramidUIJNI.glviewCall(mGLView, MESSAGE_ON_SURFACE_CREATED, 0, 0);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Only the size change passes real values. The other messages send zeros.
        PyramidUIJNI.glviewCall(mGLView, MESSAGE_ON_SURF_CHANGE, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        PyramidUIJNI.glviewCall(mGLView, MESSAGE_ON_DRAW_FRAME, 0, 0);
    }
}
