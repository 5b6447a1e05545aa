/*
 * Drives a full-screen camera signal overlay from one shared SignalSequence. arm, requestRespawn
 * and reconnect mark the signal lost or ask it to reconnect, and record which player object asked
 * and whether it was dead. observe runs every frame: it passes world, liveness and acknowledgement
 * flags into the sequence. drawReconnect calls observe first, then paints a noisy background and a
 * centered label for the reconnecting or connected phase. line and background take an elapsed
 * nanosecond clock, so the same elapsed value always draws the same glitch pattern.
 */
package dev.veltalio;

import dev.veltalio.mixin.SignalButtonAccessor;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class CameraSignal {
  private static final class_2960 STATIC =
      class_2960.method_60655("veltalio", "textures/gui/signal_noise.png");
  private static final class_2960 FONT = class_2960.method_60655("veltalio", "recorder");
  public static final class_2561 DISCONNECTED = text("CAM DISCONNECTED");
  public static final class_2561 RECONNECT = text("CAM RECONNECT");
  private static final class_2561 CONNECTED = text("CAM CONNECTED");
  private static final class_2561 CONNECTING = text("CAM RECONNECTING");
  public static final SignalSequence SEQUENCE = new SignalSequence();
  /**
   * Player object captured when a reconnect request is accepted. observe compares it by reference,
   * and it is cleared by arm or once the sequence is back to IDLE.
   */
  private static Object requestedPlayer;
  /**
   * Whether the requesting player was dead at request time. If so, the request counts as
   * acknowledged only after that same player is alive again.
   */
  private static boolean requestWasDead;

  private CameraSignal() {}

  private static class_2561 text(String value) {
    return class_2561.method_43470(value).method_27694(s -> s.method_27704(FONT));
  }

  public static boolean available() {
    return VeltaLio.config.enabled
        && VeltaLio.profile() == CameraProfile.FIELDTAPE
        && VeltaLio.settings().signalScreen;
  }

  public static void arm(class_437 screen) {
    // Marks the signal lost right away without checking available(), so callers decide when arming
    // applies.
    requestedPlayer = null;
    SEQUENCE.lost(class_310.method_1551().method_1562(), System.nanoTime());
  }

  public static void requestRespawn() {
    if (!available()) return;
    class_310 mc = class_310.method_1551();
    long now = System.nanoTime();
    // A loss is only started from IDLE with a player present, so a request made mid-sequence does
    // not restart the loss.
    if (SEQUENCE.phase() == SignalSequence.Phase.IDLE && mc.field_1724 != null)
      SEQUENCE.lost(mc.method_1562(), now);
    // Player and death state are recorded only when the sequence accepts the request. A refused
    // request leaves the earlier capture in place.
    if (SEQUENCE.request(mc.method_1562(), now)) {
      requestedPlayer = mc.field_1724;
      requestWasDead = mc.field_1724 != null && mc.field_1724.method_29504();
    }
  }

  public static void reconnect(class_4185 original) {
    // When the button flag is false or the sequence refuses the request, the button's own press
    // action is skipped as well. It only runs after a successful request.
    if (!original.field_22763 || !SEQUENCE.request(class_310.method_1551().method_1562(), System.nanoTime())) return;
    requestedPlayer = class_310.method_1551().field_1724;
    requestWasDead = requestedPlayer != null && class_310.method_1551().field_1724.method_29504();
    ((SignalButtonAccessor) original).bodycam$press().onPress(original);
  }

  public static void observe() {
    class_310 mc = class_310.method_1551();
    boolean world = mc.field_1687 != null && mc.field_1724 != null;
    // The second check lets a dead player still count as alive when that other flag is set.
    boolean alive = world && (!mc.field_1724.method_29504() || mc.field_1724.method_7325());
    // True outside RECONNECTING, when no player was recorded, when the player object has been
    // replaced, or when a dead requester is alive again. For example, a request made while dead,
    // with the same dead object still present, gives false, so the sequence keeps waiting.
    boolean acknowledged = SEQUENCE.phase() != SignalSequence.Phase.RECONNECTING
        || requestedPlayer == null
        || mc.field_1724 != requestedPlayer
        || requestWasDead && alive;
    SEQUENCE.observe(
        mc.method_1562(),
        available(),
        world,
        alive,
        world && mc.field_1755 == null && acknowledged,
        System.nanoTime());
    if (SEQUENCE.phase() == SignalSequence.Phase.IDLE) requestedPlayer = null;
  }

  public static void drawReconnect(class_332 g) {
    observe();
    class_310 mc = class_310.method_1551();
    if (mc.field_1755 != null) return;
    boolean waiting = SEQUENCE.phase() == SignalSequence.Phase.RECONNECTING;
    if (!waiting && SEQUENCE.phase() != SignalSequence.Phase.CONNECTED) return;
    g.method_51448().method_22903();
    // Moves the overlay far forward in depth so it draws over the regular HUD. The pop in the
    // finally block undoes this even if drawing throws.
    g.method_51448().method_46416(0.0F, 0.0F, 500.0F);
    try {
      if (waiting) {
        long elapsed = SEQUENCE.elapsed(System.nanoTime());
        background(g, elapsed, false, 1.0);
        line(g, CONNECTING, g.method_51421() / 2, g.method_51443() / 2 - Math.round(4.5F * scale(g, CONNECTING)),
            scale(g, CONNECTING), 0.94, elapsed);
      } else {
        long elapsed = SEQUENCE.connectedElapsed(System.nanoTime());
        double seconds = elapsed * 0.000000001;
        // Fades out with smoothstep between 0.28 s and 0.55 s. At 0.415 s, t = 0.5, so opacity is
        // 0.5.
        double opacity = 1.0 - smooth((seconds - 0.28) / 0.27);
        background(g, elapsed, false, opacity);
        line(
            g,
            CONNECTED,
            g.method_51421() / 2,
            g.method_51443() / 2 - Math.round(4.5F * scale(g, CONNECTED)),
            scale(g, CONNECTED),
            opacity,
            elapsed + 180_000_000L);
      }
    } finally {
      g.method_51448().method_22909();
    }
  }

  public static float scale(class_332 g, class_2561 label) {
    int width =
        Math.max(
            class_310.method_1551().field_1772.method_27525(DISCONNECTED),
            class_310.method_1551().field_1772.method_27525(label));
    // The label fits both height/180 and the width less a 24 px margin, and is never smaller than
    // 0.20. On a 360x240 screen with text width 100, the result is min(1.333, 3.36) = 1.333.
    return Math.max(0.20F, Math.min(g.method_51443() / 180.0F, (g.method_51421() - 24.0F) / Math.max(1, width)));
  }

  public static void status(class_332 g, int y, long elapsed) {
    class_2561 label = SEQUENCE.phase() == SignalSequence.Phase.RECONNECTING ? CONNECTING : DISCONNECTED;
    line(g, label, g.method_51421() / 2, y, scale(g, label), 0.94, elapsed);
  }

  public static void line(class_332 g, class_2561 label, int center, int y, float scale,
      double opacity, long elapsed) {
    if (opacity < 0.02) return;
    // 66,666,667 ns per frame gives about 15 glitch frames per second.
    int frame = (int) (elapsed / 66_666_667L);
    int seed = noise(frame * 97 + 11);
    double strength = PresentationFeatures.signalGlitch();
    // Tearing happens for the first 260 ms and then on every 43rd frame, and only when glitch
    // strength is positive.
    boolean tear = strength > 0.0 && elapsed > 0L && (elapsed < 260_000_000L || frame % 43 == 0);
    int bands = tear ? 5 : 1;
    int height = Math.max(1, Math.round(9.0F * scale));
    for (int band = 0; band < bands; band++) {
      // Each band reads its own 3-bit slice of the seed, giving an offset of -3..4 that is then
      // scaled by strength and scale.
      int offset = tear
          ? Math.round(
              (((seed >>> (band * 5)) & 7) - 3) * (float) strength * scale)
          : 0;
      // Limits drawing to this band's horizontal strip. The matching call at the end of the loop
      // releases it.
      if (tear)
        g
            .method_44379(
                0, y + height * band / bands, g.method_51421(), y + height * (band + 1) / bands);
      g.method_51448().method_22903();
      g.method_51448().method_46416(center + offset, y, 0.0F);
      g.method_51448().method_22905(scale, scale, 1.0F);
      // Labels are compared by identity, so only these two constants are drawn red.
      int color = label == DISCONNECTED || label == RECONNECT ? 0xFFE52828 : 0xFFF0F2F3;
      g
          .method_51439(
              class_310.method_1551().field_1772,
              label,
              -class_310.method_1551().field_1772.method_27525(label) / 2,
              0,
              alpha(color, opacity),
              false);
      g.method_51448().method_22909();
      if (tear) g.method_44380();
    }
  }

  public static void background(class_332 g, long elapsed, boolean prelude,
      double amount) {
    int w = g.method_51421();
    int h = g.method_51443();
    // The dark base is drawn even when glitch strength is zero. Only the noise layers below are
    // skipped.
    g.method_25294(0, 0, w, h, alpha(0xFF030405, amount));
    double strength = PresentationFeatures.signalGlitch();
    if (strength <= 0.0 || amount < 0.02) return;
    int frame = (int) (elapsed / 66_666_667L);
    int tile = noise(frame) & 3;
    // Columns above the split line stay put; below it they are shifted sideways.
    int columns = 96;
    // The split row changes every third frame.
    int split = Math.floorMod(noise(frame / 3 + 37), Math.max(1, h));
    double columnGain = (prelude ? 0.82 : 0.34) * Math.min(1.0, strength) * amount;
    for (int i = 0; i < columns; i++) {
      int value = noise(i * 53 + frame / 3 * 19);
      int shade = (value >>> 24) & 0xFF;
      int color = alpha(0xFF000000 | shade << 16 | shade << 8 | shade, columnGain);
      int x = i * w / columns;
      int next = (i + 1) * w / columns;
      g.method_25294(x, 0, next, split, color);
      int shift = ((value >>> 12) & 7) - 3;
      // floorMod wraps the shifted column back onto the screen. Its right edge is clipped to w.
      int lower = Math.floorMod(x + shift * Math.max(1, w / 480), w);
      g.method_25294(lower, split, Math.min(w, lower + next - x), h, color);
    }
    double gain = Math.min(1.0, strength) * (prelude ? 0.90 : 0.52) * amount;
    SignalGui.noise(g, STATIC, w, h, tile, gain);
    int count = prelude ? 14 : 5;
    for (int i = 0; i < count; i++) {
      int seed = noise(frame * 131 + i * 47);
      int y = Math.floorMod(seed, Math.max(1, h));
      int x = Math.floorMod(seed >>> 8, Math.max(1, w));
      int length = Math.max(3, w / 16 + Math.floorMod(seed >>> 16, Math.max(1, w / 3)));
      int height = Math.max(1, h / (prelude ? 110 : 240));
      // Strength can double the streak alpha, capped at 2.
      int a = (int) ((prelude ? 38 : 15) * Math.min(2.0, strength) * amount);
      g.method_25294(x, y, Math.min(w, x + length), Math.min(h, y + height), (a << 24) | 0xC4C9CD);
    }
    int band = Math.max(4, h / 18);
    // The band moves one pixel every 7 ms, cycling from -band to h-1 so it enters smoothly from
    // above.
    int roll = (int) ((elapsed / 7_000_000L) % (h + band)) - band;
    if (roll < h)
      g.method_25294(0, Math.max(0, roll), w, Math.min(h, roll + band), alpha(0x32000000, amount));
    int center = h / 2;
    // A darker bar h/9 tall stays centered behind the label.
    g
        .method_25294(
            0,
            Math.max(0, center - h / 18),
            w,
            Math.min(h, center + h / 18),
            alpha(0xCA000000, amount));
    if (prelude && frame % 3 == 0) {
      int y = Math.floorMod(noise(frame + 71), Math.max(1, h));
      g.method_25294(0, y, w, Math.min(h, y + Math.max(1, h / 120)), alpha(0x65CAD0D3, amount * Math.min(1.0, strength)));
    }
  }

  private static double smooth(double t) {
    t = Compat.clamp(t, 0.0, 1.0);
    // Smoothstep: 3t² − 2t³ on t clamped to [0, 1].
    return t * t * (3.0 - 2.0 * t);
  }

  private static int alpha(int color, double amount) {
    // Only the alpha byte is scaled. Because shifts bind tighter than |, the RGB bits are kept
    // unchanged.
    return (int) ((color >>> 24) * Compat.clamp(amount, 0.0, 1.0)) << 24 | color & 0xFFFFFF;
  }

  private static int noise(int x) {
    // Integer bit-mixing hash: nearby inputs such as frame numbers give unrelated outputs, and the
    // same input always gives the same output.
    x = (x ^ (x >>> 16)) * 0x7FEB352D;
    x = (x ^ (x >>> 15)) * 0x846CA68B;
    return x ^ (x >>> 16);
  }
}
