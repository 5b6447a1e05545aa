/*
 * Replaces the target screen's presentation while CameraSignal is available. The first init
 * records a start time, arms CameraSignal, clears field_22764 on the original entries of
 * field_33809 and adds SignalButton replacements that forward to them. While bodycam$started is
 * non-zero, render draws the signal background and status in place of the target's own render, and
 * the title and mouse handling switch as well. If the signal becomes unavailable, the state is
 * cleared and the screen is set up again in its plain form.
 */
package dev.veltalio.mixin;

import dev.veltalio.CameraSignal;
import dev.veltalio.SignalButton;
import dev.veltalio.SignalLayout;
import dev.veltalio.SignalSequence;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_418;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_418.class)
public abstract class DeathScreenMixin extends class_437 {
    @Shadow @Final private List<class_4185> field_33809;
    @Shadow private int field_2451;
    /**
     * Carries field_2451 across a re-run of init; it is 0 before the first start.
     */
    @Unique
    private int bodycam$savedDelay;

    /**
     * System.nanoTime at the first armed init; 0 means not started, and every hook then leaves the
     * original behaviour alone.
     */
    @Unique
    private long bodycam$started;
    @Unique
    private SignalButton bodycam$reconnect;
    @Unique
    private SignalButton bodycam$quit;

    protected DeathScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "init", at = @At("HEAD"))
    private void bodycam$saveDelay(CallbackInfo ci) {
        // Read at HEAD and written back at TAIL, so a re-run of init keeps the counter value it
        // had.
        bodycam$savedDelay = bodycam$started != 0L ? field_2451 : 0;
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void bodycam$init(CallbackInfo ci) {
        if (!CameraSignal.available()) return;
        if (field_33809.isEmpty()) return;
        if (bodycam$started == 0L) {
            bodycam$started = System.nanoTime();
            CameraSignal.arm(this);
        }
        field_2451 = bodycam$savedDelay;
        // At a counter of 20 or more every original entry gets field_22763 set.
        if (field_2451 >= 20)
            for (class_4185 vanilla : field_33809) vanilla.field_22763 = true;
        for (class_4185 vanilla : field_33809) vanilla.field_22764 = false;

        SignalLayout.Layout layout = SignalLayout.fit(field_22789, field_22790);
        class_4185 original = field_33809.get(0);
        // Forwards to the first original entry and starts with field_22763 off; render enables it
        // later.
        bodycam$reconnect = method_37063(new SignalButton(
            layout.left(), layout.actionY(), layout.width(), layout.actionHeight(),
            CameraSignal.RECONNECT, button -> CameraSignal.reconnect(original), true
        ));
        bodycam$reconnect.field_22763 = false;
        // Without a second entry bodycam$quit stays null, and render skips it.
        if (field_33809.size() > 1) {
            class_4185 quit = field_33809.get(1);
            bodycam$quit = method_37063(new SignalButton(
                layout.left(), layout.exitY(), layout.width(), 20, quit.method_25369(),
                button -> {
                    // Acts only while the second original entry has field_22763 set, clearing
                    // SEQUENCE before invoking that entry's own press action through the accessor.
                    if (quit.field_22763) {
                        CameraSignal.SEQUENCE.clear();
                        ((SignalButtonAccessor) quit).bodycam$press().onPress(quit);
                    }
                }, false
            ));
        }
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void bodycam$render(class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (bodycam$started == 0L) return;
        // Signal lost: reset the start, clear the sequence, call method_37067 and run setup again
        // through method_25423. ci is not cancelled, so the original render runs.
        if (!CameraSignal.available()) {
            bodycam$started = 0L;
            CameraSignal.SEQUENCE.clear();
            method_37067();
            method_25423(field_22787, field_22789, field_22790);
            return;
        }
        long elapsed = System.nanoTime() - bodycam$started;
        CameraSignal.observe();
        // The flag is true for the first 0.42 seconds (420,000,000 ns).
        CameraSignal.background(graphics, elapsed, elapsed < 420_000_000L, 1D);

        bodycam$reconnect.field_22763 = elapsed >= 420_000_000L && field_33809.get(0).field_22763
            && CameraSignal.SEQUENCE.phase() == SignalSequence.Phase.DISCONNECTED;
        if (bodycam$quit != null) bodycam$quit.field_22763 = field_33809.get(1).field_22763;
        // Visibility follows enablement, so the status text is drawn whenever reconnect is not
        // offered.
        bodycam$reconnect.field_22764 = bodycam$reconnect.field_22763;
        if (!bodycam$reconnect.field_22764)
            CameraSignal.status(graphics, SignalLayout.fit(field_22789, field_22790).titleY(), elapsed);
        // Focus moves to reconnect when nothing is focused or the focused original entry has
        // field_22764 off.
        if (bodycam$reconnect.field_22763
            && (method_25399() == null || method_25399() instanceof class_4185 old && !old.field_22764))
            method_25395(bodycam$reconnect);
        // Calls the superclass render directly and cancels, so the target's own render body never
        // runs while started.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        ci.cancel();
    }

    @Override
    public class_2561 method_25435() {
        return bodycam$started != 0L ? CameraSignal.DISCONNECTED : super.method_25435();
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void bodycam$mouse(double mouseX, double mouseY, int button,
                               CallbackInfoReturnable<Boolean> ci) {
        // While started, clicks go to the superclass handler and its result is returned.
        if (bodycam$started != 0L)
            ci.setReturnValue(super.method_25402(mouseX, mouseY, button));
    }
}
