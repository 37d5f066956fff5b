/*
 * GLSurfaceView set up for OpenGL ES 2 whose renderer forwards to native code. setup installs the
 * renderer once, and setFrameInterval switches between continuous and on-demand drawing.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class PRGLView extends GLSurfaceView
{
    public PRGLView(Context context)
    {
        super(context);
        setEGLContextClientVersion(2);
    }

    void setup(int cObject)
    {
        // A second call returns early, because GLSurfaceView accepts setRenderer only once per
        // view.
        if (mRenderer != null)
        {
            return;
        }

        mRenderer = new PRGLRenderer(this);
        // 8-bit red, green and blue, with no alpha, depth or stencil bits.
        setEGLConfigChooser(8, 8, 8, 0, 0, 0);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    void setFrameInterval(int interval)
    {
        // Any interval of zero or more redraws continuously, and a negative one draws only on
        // request. The value itself sets no rate.
        if (interval >= 0)
        {
            setRenderMode(RENDERMODE_CONTINUOUSLY);
        }
        else
        {
            setRenderMode(RENDERMODE_WHEN_DIRTY);
        }
    }

    private PRGLRenderer mRenderer;
}
