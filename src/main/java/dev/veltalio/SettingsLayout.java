package dev.veltalio;

/** Centered settings page geometry kept independent of Minecraft. */
public final class SettingsLayout {
    private SettingsLayout(){}
    /**
     * 222 is the page height being centered; the top is never above 5.
     */
    public static int top(int height){return Math.max(5,(height-222)/2);}
    /**
     * Row stride stays within 20..32 for six rows below the content top.
     */
    public static int settingsFooter(int height,int contentTop){int stride=Math.max(20,Math.min(32,(height-contentTop-48)/6));return footerY(height,contentTop+5*stride+20);}
    public record Content(int rowStep,int headerStep,int footer){}
    /**
     * Rows stay within 20..27 and headers within 10 up to the row height; rows take space before
     * headers do.
     */
    public static Content groupedContent(int height,int contentTop,int groups){int footer=settingsFooter(height,contentTop),available=footer-contentTop-1,row=Math.max(20,Math.min(27,(available-10*groups)/4)),header=Math.max(10,Math.min(row,(available-4*row)/groups));return new Content(row,header,footer);}
    /** Places the footer midway below the content, kept above the window bottom where there is room. */
    public static int footerY(int height,int contentBottom){return Math.max(contentBottom+4,Math.min(height-24,contentBottom+(height-contentBottom-20)/2));}
    /** Text-based button widths with the spare row width split evenly across the three buttons. */
    public static int[] footerWidths(int available,int resetText,int helpText,int doneText){int[] widths={resetText+12,helpText+12,doneText+12};int spare=available-8-widths[0]-widths[1]-widths[2];for(int i=0;i<3;i++){int share=spare/(3-i);widths[i]+=share;spare-=share;}return widths;}
}
