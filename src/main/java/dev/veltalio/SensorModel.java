/*
 * Turns a sampled image into a light reading and eases exposure, white balance and darkness toward
 * it over time. measure reduces an ARGB buffer to a Reading, accept stores a clamped copy, and
 * each update(dt) moves the outputs toward targets taken from the latest stored reading.
 * outputExposure combines exposure with a short boost that fires when light jumps up from a dark
 * adapted level. update does nothing until the first reading arrives, and that reading seeds the
 * adapted light so no boost fires at start.
 */
package dev.veltalio;

/** Light meter with smoothed exposure, white balance and darkness derived from sampled readings. */
public final class SensorModel {
    public double exposure=1,whiteBalance,darkness;
    private double sunlight;
    /**
     * The two-argument form derives bright coverage from light, rising from 0 at .15 to 1 at .65;
     * for example, light .4 gives .5.
     */
    public record Reading(double light,double warmth,double brightCoverage){public Reading(double light,double warmth){this(light,warmth,Compat.clamp((light-.15)/.5,0,1));}}
    private Reading reading=new Reading(.3,0);
    private boolean sampled;
    /**
     * Non-finite input sets sunlight to 0 rather than keeping the old value.
     */
    public void sunlight(double value){sunlight=Double.isFinite(value)?Compat.clamp(value,0,1):0;}
    /**
     * External output keeps only 14% of the gain's distance from 1; for example, gain 1.5 becomes
     * 1.07.
     */
    public double outputExposure(boolean external){double gain=Compat.clamp(exposure*(1+transitionBoost),0.55,1.9);return external?1+(gain-1)*.14:gain;}
    /** Slowly adapted light level; a sudden brightening from a dark level briefly boosts exposure. */
    private double adaptedLight=.3;
    private double transitionBoost;
    public void reset(){sampled=false;transitionBoost=sunlight=0;adaptedLight=.3;reading=new Reading(.3,0);exposure=1;darkness=whiteBalance=0;}
    /**
     * A single non-finite component discards the whole reading and leaves the previous one in
     * place.
     */
    public void accept(Reading value){if(!Double.isFinite(value.light)||!Double.isFinite(value.warmth)||!Double.isFinite(value.brightCoverage))return;reading=new Reading(Compat.clamp(value.light,0,1),Compat.clamp(value.warmth,-.12,.12),Compat.clamp(value.brightCoverage,0,1));if(!sampled)adaptedLight=reading.light;sampled=true;}
    public double meteredLight(){return reading.light;}
    /**
     * The boost target reaches at most .3. Each smoothstep factor requires something: light at
     * least .06 above the adapted level, an adapted level below .28, and some bright coverage. The
     * boost rises at rate 10 and falls at rate 4. Adapted light rises with a 2 s constant and
     * falls with a .6 s constant.
     */
    public void update(double dt){if(!sampled||!Double.isFinite(dt)||dt<=0)return;double target=.3*smooth((reading.light-adaptedLight-.06)/.22)*smooth((.28-adaptedLight)/.18)*smooth((reading.brightCoverage-.05)/.25);transitionBoost+=(target-transitionBoost)*-Math.expm1(-dt*(target>transitionBoost?10:4));adaptedLight+=(reading.light-adaptedLight)*-Math.expm1(-dt/(reading.light>adaptedLight?2:.6));
        // A reading of .3 gives gain 1, and .075 gives 4^.34, about 1.60. Full sunlight trims gain
        // by 16%. Exposure falls faster than it rises. Darkness is 1 at light .025 or below and 0
        // at .275 or above.
        double gain=Compat.clamp(Math.pow(.30/Math.max(.015,reading.light),.34),.68,1.65);gain*=1-.16*sunlight;exposure+=(gain-exposure)*(1-Math.exp(-dt*(gain<exposure?2.8:.8)));whiteBalance+=(reading.warmth-whiteBalance)*(1-Math.exp(-dt*.55));double dark=1-Compat.clamp((reading.light-.025)/.25,0,1);darkness+=(dark-darkness)*(1-Math.exp(-dt*1.4));}

    /**
     * Weights run from 1.2 at the centre down to .2 wherever 2r² is at least 1, which includes the
     * corners. The light value is a weighted geometric mean, offset by .02 so black pixels avoid
     * log(0). Warmth averages only near-grey mid-tone pixels and counts only if they hold over 12%
     * of the total weight. An empty buffer or one of the wrong size throws.
     */
    public static Reading measure(final int[] argb,final int width,final int height){if(width<1||height<1||argb.length!=width*height)throw new IllegalArgumentException("Invalid meter image");double light=0,weight=0,warmth=0,neutralWeight=0,bright=0;for(int y=0;y<height;y++)for(int x=0;x<width;x++){int rgb=argb[y*width+x];double r=((rgb>>>16)&255)/255.,g=((rgb>>>8)&255)/255.,b=(rgb&255)/255.,l=0.2126*r+0.7152*g+0.0722*b,px=(x+.5)/width-.5,py=(y+.5)/height-.5,w=1.2-Math.min(1,2*(px*px+py*py));light+=Math.log(.02+l)*w;weight+=w;bright+=smooth((l-.25)/.35)*w;double mx=Math.max(r,Math.max(g,b)),mn=Math.min(r,Math.min(g,b));if(l>.08&&l<.88&&(mx-mn)<.18){warmth+=((r-b)/Math.max(.15,r+b))*w;neutralWeight+=w;}}return new Reading(Math.max(0,Math.exp(light/weight)-.02),neutralWeight>weight*.12?Compat.clamp(warmth/neutralWeight*.35,-.12,.12):0,bright/weight);}
    private static double smooth(double t){t=Compat.clamp(t,0,1);return t*t*(3-2*t);}}
