package dev.veltalio;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2960;
import net.minecraft.class_332;

import org.lwjgl.opengl.GL14;

/** Draws a translucent noise overlay over the GUI. */
public final class SignalGui {
    private SignalGui(){}

    public static void noise(class_332 g,class_2960 texture,int w,int h,int tile,double amount){
        // Flushes pending GUI draws so they use the state in place before the overlay changes it.
        g.method_51452();
        // Save blend and shader color state so the overlay leaves it as it found it.
        boolean blend=GL14.glIsEnabled(GL14.GL_BLEND);int src=GL14.glGetInteger(GL14.GL_BLEND_SRC_RGB),dst=GL14.glGetInteger(GL14.GL_BLEND_DST_RGB),srcA=GL14.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),dstA=GL14.glGetInteger(GL14.GL_BLEND_DST_ALPHA);float[]color=RenderSystem.getShaderColor().clone();
        // Samples one 1024x512 band of a 1024x2048 texture chosen by tile; the flush runs before
        // finally so the overlay draws with its own blend and alpha.
        try{RenderSystem.enableBlend();RenderSystem.defaultBlendFunc();RenderSystem.setShaderColor(1,1,1,(float)amount);g.method_25293(texture,0,0,w,h,0,tile*512f,1024,512,1024,2048);g.method_51452();}finally{RenderSystem.blendFuncSeparate(src,dst,srcA,dstA);if(!blend)RenderSystem.disableBlend();RenderSystem.setShaderColor(color[0],color[1],color[2],color[3]);}
    }
}
