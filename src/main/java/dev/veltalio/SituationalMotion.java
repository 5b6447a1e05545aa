/*
 * Converts changes in player state between calls into velocity kicks on five damped spring axes,
 * then steps those springs toward targets from smoothed movement input. Each call compares the
 * current input and context with values stored by the previous call and then overwrites them, so
 * calls must come once per frame in order. The first call only records state. The resulting five
 * axis values form the returned pose.
 */
package dev.veltalio;

/** Adds small camera responses to steps, crouching, water, damage and changes in movement input. */
final class SituationalMotion {
    private double responseSpeed=1;
    /**
     * Any value other than 1 also switches the springs to the exact solution.
     */
    void setResponseSpeed(double value){responseSpeed=value;}
    private final Axis pitch=new Axis(),roll=new Axis(),yaw=new Axis(),vertical=new Axis(),lateral=new Axis();
    private boolean initialized,grounded,crouched,water,submerged;
    private double height,downSpeed,forward,sideways;
    private int hurt,events;
    void reset(){initialized=false;downSpeed=sideways=forward=0;hurt=events=0;pitch.reset();roll.reset();yaw.reset();vertical.reset();lateral.reset();}
    MotionModel.Pose update(final MotionModel.Input in,final MotionContext c,double dt,double impacts){return update(in,c,dt,impacts,1.25);}
    MotionModel.Pose update(final MotionModel.Input in,final MotionContext c,double dt,double impacts,double directionStrength){
        // Copying state on the first call means no step, crouch, water or damage event fires on
        // it.
        if(!initialized){grounded=in.grounded();crouched=in.crouching();water=c.water();submerged=c.submerged();height=in.height();hurt=c.hurtTicks();initialized=true;}
        // Deterministic roll direction that varies from event to event.
        double direction=Math.sin((events+1)*2.39996);
        if(!c.water()&&!c.climbing()&&!in.freeFlight()){double dh=in.height()-height;
            // Steps count only when grounded in both frames and the height change is between .015
            // and .65. The square root compresses larger steps: a rise of .5 gives .71 times
            // impacts, adding 3.5 to pitch velocity.
            if(grounded&&in.grounded()&&Double.isFinite(dh)&&Math.abs(dh)>.015&&Math.abs(dh)<=.65){
                double step=Math.copySign(Math.sqrt(Math.abs(dh)),dh)*impacts;pitch.velocity+=step*5;vertical.velocity-=step*.16;roll.velocity+=Math.abs(step)*direction*2;events++;
            }
            // Crouching pitches and drops the view, and standing up reverses both.
            if(crouched!=in.crouching()){double sign=in.crouching()?1:-1;pitch.velocity+=sign*4*impacts;vertical.velocity-=sign*.10*impacts;roll.velocity+=direction*.7*impacts;events++;}
        }
        // Entering water scales with the previous frame's fall speed, from .22 at rest up to 1.8.
        // Leaving uses a fixed .28 and pitches the opposite way.
        if(c.water()!=water){double force=c.water()?Math.min(1.8,.22+downSpeed*.09):.28;pitch.velocity+=force*(c.water()?5:-3)*impacts;vertical.velocity-=force*.16*impacts;roll.velocity+=force*direction*3*impacts;events++;}
        else if(c.water()&&c.submerged()!=submerged){pitch.velocity+=(c.submerged()?1:-1)*1.8*impacts;vertical.velocity+=(c.submerged()?-.04:.04)*impacts;}
        // Only an increase in hurt ticks fires, not a hold or decrease.
        if(c.hurtTicks()>hurt){roll.velocity+=direction*7*impacts;pitch.velocity-=3*impacts;events++;}
        // downSpeed is stored here so the next call's water entry can use this frame's fall speed.
        grounded=in.grounded();crouched=in.crouching();water=c.water();submerged=c.submerged();height=in.height();downSpeed=Math.max(0,-in.verticalSpeed());hurt=c.hurtTicks();
        // Substeps smooth the movement input; its rate of change drives the springs.
        int steps=Math.max(1,(int)Math.ceil(dt*240));
        for(int i=0;i<steps;i++){
            double h=dt/steps;
            double f0=forward,s0=sideways;
            double k=1-Math.exp(-h*5);forward+=(in.forward()-forward)*k;sideways+=(in.sideways()-sideways)*k;
            // These are the smoothed inputs' rates of change per second, so a held key settles
            // toward zero target.
            double fa=(forward-f0)/h,sa=(sideways-s0)/h;
            // Swimming, climbing or free flight zero the targets so the springs settle to rest.
            double gain=!c.water()&&!c.climbing()&&!in.freeFlight()?directionStrength:0;
            pitch.step(Compat.clamp(-fa*.028,-.65,.65)*gain,h*responseSpeed,responseSpeed!=1);roll.step(Compat.clamp(-sa*.035,-.7,.7)*gain,h*responseSpeed,responseSpeed!=1);yaw.step(Compat.clamp(-sa*.012,-.25,.25)*gain,h*responseSpeed,responseSpeed!=1);vertical.step(Compat.clamp(-Math.abs(fa)*.0003,-.012,0)*gain,h*responseSpeed,responseSpeed!=1);lateral.step(Compat.clamp(-sa*.00045,-.014,.014)*gain,h*responseSpeed,responseSpeed!=1);
        }
        return new MotionModel.Pose(pitch.value,yaw.value,roll.value,vertical.value,lateral.value);
    }
    private static final class Axis{double value,velocity;void reset(){value=velocity=0;}
        /** Damped spring toward the target, stepped by Euler or by its exact closed-form solution. */
        void step(double target,double dt,boolean exact){
            // Stiffness 144 and damping 18 give an undamped frequency of 12 and a damping ratio of
            // .75, so it overshoots slightly.
            if(!exact){velocity+=((target-value)*144-velocity*18)*dt;value+=velocity*dt;return;}
            // Decay rate 9 is half the damping, and sqrt(63) = sqrt(144-81) is the damped
            // frequency, so this step matches the Euler spring without step-size error.
            double error=value-target,w=Math.sqrt(63),decay=Math.exp(-9*dt),c=Math.cos(w*dt),s=Math.sin(w*dt);
            value=target+decay*(error*c+(velocity+9*error)*s/w);velocity=decay*(velocity*c-(9*velocity+144*error)*s/w);
        }
    }
}
