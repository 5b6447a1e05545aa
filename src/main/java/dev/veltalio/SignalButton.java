/*
 * Draws a button's label as camera-signal lettering instead of the vanilla frame. The label is
 * dimmed when unfocused or inactive and gets a thin underline while the button is active and
 * hovered or focused.
 */
package dev.veltalio;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** Button drawn with camera-signal lettering and a hover underline instead of the vanilla frame. */
public final class SignalButton extends class_4185 {
    private final boolean primary;
    public SignalButton(int x,int y,int w,int h,class_2561 message,class_4185.class_4241 press,boolean primary){super(x,y,w,h,message,press,field_40754);this.primary=primary;}
    @Override protected void method_48579(class_332 g,int mx,int my,float partialTick){
        // Opacity is 1 when focused, .78 when active but unfocused, and .27 when inactive.
        boolean focus=method_25405(mx,my)||method_25370();double opacity=field_22763?(focus?1.0:0.78):0.27;
        // Non-primary buttons scale with GUI height divided by 400, never below .75.
        float scale=primary?CameraSignal.scale(g,method_25369()):Math.max(0.75f,g.method_51443()/400f);
        CameraSignal.line(g,method_25369(),method_46426()+method_25368()/2,method_46427()+(method_25364()-Math.round(9*scale))/2,scale,opacity,0L);
        // The underline's half-width is half the scaled text width, capped so it stays at least 8
        // px inside each edge.
        if(field_22763&&focus){int half=Math.min(method_25368()/2-8,Math.round(class_310.method_1551().field_1772.method_27525(method_25369())*scale/2f));g.method_25294(method_46426()+method_25368()/2-half,method_46427()+method_25364()-3,method_46426()+method_25368()/2+half,method_46427()+method_25364()-2,0xc0f0f2f3);}
    }
}
