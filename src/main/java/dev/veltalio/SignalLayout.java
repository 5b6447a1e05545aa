package dev.veltalio;

/** Title, action and exit positions for the signal screen, independent of Minecraft types. */
public final class SignalLayout {
    private SignalLayout(){}
    public record Layout(int left,int width,int titleY,int actionY,int actionHeight,int exitY){}

    public static Layout fit(int w,int h){
        // Three-quarter width, keeping an 8-pixel margin on each side and at least 1 pixel.
        int width=Math.max(1,Math.min(w-16,Math.round(w*.75f)));
        // Action height is an eighth of the screen within 18..52.
        int height=Math.max(18,Math.min(52,h/8));
        int action=Math.max(0,(h-height)/2);
        // The title sits a fortieth of the height above center.
        int title=Math.max(0,h/2-Math.round(h/40f));
        return new Layout((w-width)/2,width,title,action,height,Math.max(0,h-30));
    }
}
