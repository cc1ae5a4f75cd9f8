/*
 * Keeps a RenderScript context and a FrameRenderer in static fields set by init, plus a public
 * static list of byte buffers shared across the process.
 */
package com.mimero.driver;

import android.renderscript.RenderScript;

import java.util.ArrayList;
import java.util.List;

public class RenderScriptHolder {

    private static RenderScriptHolder instance = null;
    private static RenderScript renderScript = null;
    private static FrameRenderer renderer;
    public static List<byte[]> buffers = new ArrayList<>();

    public static void init(RenderScript renderScript, FrameRenderer renderer){
        RenderScriptHolder.renderScript = renderScript;
        RenderScriptHolder.renderer = renderer;
    }


}
