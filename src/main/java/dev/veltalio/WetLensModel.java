/*
 * Simulates water on a camera lens as up to 96 drops, a film grid and a runoff layer, advanced in
 * fixed 1/60 s steps and packed into a float buffer for drawing. update turns frame time into
 * steps; each updateStep handles submersion and surfacing, spawns rain and exit drops, moves the
 * film, lets the film feed drops, then moves, sheds, trims, removes and merges drops. Positions
 * lie in a unit square, gravity pulls toward y = 0 when roll is zero, and x offsets are multiplied
 * by aspect wherever lengths are compared. incoming, evaporated and drained record water gains and
 * losses so balanceError stays near zero. write uses the leftover step time in pending to blend
 * each drop between its last two positions.
 */
package dev.veltalio;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public final class WetLensModel {
  /**
   * Hard cap on live drops; every site that adds a drop checks against it, and write emits exactly
   * this many entries per drop section.
   */
  public static final int LIMIT = 96;
  public static final int GRID_X = 16;
  public static final int GRID_Y = 8;
  public static final int SLOTS = 16;
  public static final int BYTES = 14880;

  /**
   * roll and pitch are in degrees; rain and shake are clamped to 0..1, turnRate to ±240 and aspect
   * mostly to 0.4..5 before use.
   */
  public record Input(
      boolean submerged,
      double rain,
      double roll,
      double pitch,
      double turnRate,
      double shake,
      double drying,
      double aspect) {}

  /**
   * Holds the current step's position and radius, not the interpolated values that write emits.
   */
  public record DropView(double x, double y, double radius, double opacity) {}

  /**
   * old* fields snapshot the start of a step for render blending; mid and tail are lagging trail
   * points; pin, targetPin and nextPin schedule how strongly the drop sticks.
   */
  private static final class Drop {
    double x, y, r, vx, vy, age, seed, contour, stretch, oldStretch, impact;
    double trailTravel, tailX, tailY, midX, midY, oldX, oldY, oldR;
    double nextPin, pin = 1, targetPin = 1, wandering;
  }

  private final ArrayList<Drop> drops = new ArrayList<>();
  private final FilmGrid surface = new FilmGrid();
  /**
   * Beads born inside the drop loop wait here, because adding to drops during its for-each would
   * throw ConcurrentModificationException.
   */
  private final ArrayList<Drop> residueSeeds = new ArrayList<>();

  public final RainResidue runoff = new RainResidue();
  private double fog, condensationStrength = 1;
  private boolean dropletsEnabled = true;
  public int residualBorn;
  /**
   * separationCursor walks film cells round-robin across steps; exitSeeds counts exit drops still
   * to release after surfacing.
   */
  private int separationCursor, exitSeeds;
  private double exitDelay;

  // Water bookkeeping: incoming = live + evaporated + drained.
  private double incoming, evaporated, drained;

  /**
   * Capped at 0.8; for example fog 0.12 with strength 5 gives 0.6.
   */
  public double fog() {
    return Math.min(0.8, fog * condensationStrength);
  }

  /**
   * Switching drops off books all lens water as drained before clearing, so the balance holds; a
   * non-finite strength falls back to 1, otherwise it is clamped to 0..5.
   */
  public void effects(boolean drops, double strength) {
    if (dropletsEnabled && !drops) {
      drained += waterVolume();
      this.drops.clear();
      surface.clear();
      runoff.clear();
      film = 0;
      exitSeeds = 0;
      exitDelay = 0;
    }
    dropletsEnabled = drops;
    condensationStrength = Double.isFinite(strength) ? Math.max(0, Math.min(5, strength)) : 1;
  }

  /**
   * Counts film and drops only; runoff is not included.
   */
  public double waterVolume() {
    double total = surface.volume();
    for (var d : drops) total += DropPhysics.mass(d.r);
    return total;
  }

  /**
   * Near zero while every gain and loss is booked.
   */
  public double balanceError() {
    return incoming - evaporated - drained - waterVolume();
  }

  /**
   * Scratch output for DropPhysics.velocity, reused each step.
   */
  private final double[] velocity = new double[2];
  /**
   * 128 tiles with 16 slots each, 2048 entries written by write.
   */
  private final int[] bins = new int[GRID_X * GRID_Y * SLOTS];
  private final int[] binCounts = new int[GRID_X * GRID_Y];
  /**
   * Per-tile singly linked lists for merging: collisionHeads holds the last drop index in a tile
   * and collisionNext chains back to earlier ones, which works because the drop count never
   * exceeds LIMIT.
   */
  private final int[] collisionHeads = new int[GRID_X * GRID_Y];
  private final int[] collisionNext = new int[LIMIT];
  private final Random random;
  private boolean initialized, under;
  private double immersion, cooldown, rainClock, film, time, filmSeed, filmRoll, splashCooldown;
  private double drySpell;

  public int spawned, merged, rainHits, splashed;

  /**
   * A fixed seed replays the same spawn sequence for the same inputs.
   */
  public WetLensModel(long seed) {
    random = new Random(seed);
  }

  public void reset() {
    exitSeeds = 0;
    exitDelay = 0;
    runoff.clear();
    fog = 0;
    drops.clear();
    residueSeeds.clear();
    residualBorn = 0;
    surface.clear();
    pending = 0;
    separationClock = 0;
    drained = 0;
    evaporated = 0;
    incoming = 0;
    separationCursor = 0;
    rainHits = 0;
    under = false;
    initialized = false;
    drySpell = 0;
    splashCooldown = 0;
    time = 0;
    film = 0;
    rainClock = 0;
    cooldown = 0;
    immersion = 0;
    splashed = 0;
    merged = 0;
    spawned = 0;
  }

  public int count() {
    return drops.size();
  }

  public double film() {
    return film;
  }

  /**
   * Opacity fades in over the first 0.1 s of age and for radii below 0.004.
   */
  public DropView drop(int i) {
    var d = drops.get(i);
    return new DropView(d.x, d.y, d.r, opacity(d));
  }

  public boolean visible() {
    return !drops.isEmpty() || film > 0.002 || runoff.cells() > 0 || fog() > 0.001;
  }

  private double pending;
  private double separationClock;
  /**
   * pending accumulates time, capped at 0.1 s per call, matching the six-step maximum; for example
   * dt 0.05 gives floor(3.0) = 3 steps, the 1e-9 guarding against 2.9999 rounding down, while dt
   * 0.02 gives 1 step and leaves about 0.0033 s pending.
   */
  public void update(Input in, double dt) {
    if (!Double.isFinite(dt) || dt <= 0) return;
    pending += Math.min(dt, 0.1);
    // Fixed 60 Hz steps, at most six per call.
    int steps = (int) Math.min(6, Math.floor(pending * 60 + 1e-9));
    // pending keeps growing, so write still advances the blend between steps.
    if (steps == 0) return;
    double h = 1 / 60.;
    pending = Math.max(0, pending - steps * h);
    for (int step = 0; step < steps; step++) updateStep(in, h);
  }

  /**
   * Order matters: submersion returns early, surfacing coats the film before exit drops draw from
   * it, and the film moves before drops pick from it.
   */
  private void updateStep(Input in, double dt) {
    // Takes the first input's submerged state as the previous one.
    if (!initialized) {
      under = in.submerged;
      initialized = true;
    }
    runoff.update(dt, in.drying);
    // Fog fades with a 5.5 s time constant.
    fog *= Math.exp(-dt / 5.5);
    time += dt;
    cooldown = Math.max(0, cooldown - dt);
    splashCooldown = Math.max(0, splashCooldown - dt);
    if (in.submerged) {
      drySpell = 0;
      fog = 0;
      runoff.clear();
      immersion += dt;
      // Drains on the first submerged step or whenever water remains, so immersion keeps the lens
      // empty.
      if (!under || !drops.isEmpty() || surface.volume() > 0) {
        drained += waterVolume();
        drops.clear();
        surface.clear();
      }
      under = true;
      film = 0;
      rainClock = 0;
      exitSeeds = 0;
      exitDelay = 0;
      return;
    }
    if (under) {
      drySpell = 0;
      // Four steps under water (4/60 ≈ 0.067 s) are needed before surfacing leaves fog or a coat.
      if (immersion >= 0.06) fog = 0.12;
      if (dropletsEnabled && immersion >= 0.06) {
        // Leaving the water coats the lens and queues a batch of exit drops.
        drained += surface.volume();
        surface.coat(random);
        incoming += FilmGrid.INITIAL;
        // 48 to 64 exit drops, released three per step after 0.1 s, so 16 to 22 steps.
        exitSeeds = 48 + random.nextInt(17);
        exitDelay = 0.1;
        film = surface.coverage();
        filmSeed = random.nextDouble() * 100;
      }
      under = false;
      immersion = 0;
    }
    exitDelay = Math.max(0, exitDelay - dt);
    if (exitSeeds > 0 && exitDelay == 0) {
      int batch = Math.min(3, exitSeeds);
      exitSeeds -= batch;
      // Exit drops take their water from the film, so they add nothing to incoming.
      for (int i = 0; i < batch; i++) spawn(true, Compat.clamp(in.aspect, 0.4, 5));
    }
    int previousHits = rainHits;
    double rain = dropletsEnabled ? Compat.clamp(in.rain, 0, 1) : 0;
    if (rain > 0) {
      // Spawns about 40 × rain × exposure drops per second; rain 0.5 at exposure 1 gives one drop
      // every three steps.
      rainClock += dt * rain * 40 * DropPhysics.rainExposure(in.pitch);
      while (rainClock >= 1) {
        spawn(false, Compat.clamp(in.aspect, 0.4, 5));
        rainClock -= 1;
      }
    } else rainClock = 0;
    // Drying speeds up smoothly after a long spell without rain hits.
    drySpell = rainHits > previousHits ? 0 : drySpell + dt;
    // Smoothstep from 12 s to 32 s without hits scales drying from 1× to 6×; at 22 s stage 0.5
    // gives 3.5×.
    double stage = Compat.clamp((drySpell - 12) / 20, 0, 1);
    double drying = in.drying * (1 + 5 * stage * stage * (3 - 2 * stage));
    // With no water on the lens, film and drop physics are skipped.
    if (drops.isEmpty() && surface.volume() == 0) {
      film = 0;
      return;
    }
    filmRoll = Math.toRadians(in.roll);
    double pitch = Math.toRadians(in.pitch);
    // Shake raises film flow by up to 40%; cos(pitch) weakens it as the lens tilts toward level.
    double flow = 0.42 * (1 + 0.4 * Compat.clamp(in.shake, 0, 1)) * Math.cos(pitch);
    surface.update(
        dt, -Math.sin(filmRoll) * flow, -Math.cos(filmRoll) * flow, drying, in.aspect);
    evaporated += surface.evaporated;
    drained += surface.drained;
    // Separation waits for the exit delay, so exit drops get first pick of the coat.
    if (exitDelay == 0) separateFilm(dt * 32, in.aspect);
    film = surface.coverage();
    residueSeeds.clear();
    int steps = 1;
    double aspect = Compat.clamp(in.aspect, 0.4, 5);
    for (int step = 0; step < steps; step++) {
      double h = dt / steps;
      double shake = Compat.clamp(in.shake, 0, 1);
      double gravity = Math.cos(pitch);
      double fx = -Math.sin(filmRoll) * gravity
          - Compat.clamp(in.turnRate, -240, 240) * 0.002;
      // Shake up to triples the pull toward y = 0.
      double fy = -Math.cos(filmRoll) * gravity * (1 + shake * 2);
      // Exponential smoothing factors stay consistent whatever the step length.
      double shapeFollow = -Math.expm1(-h * 16);
      double impactDecay = Math.exp(-h * 14);
      double trailFollow = 1 - Math.exp(-h * 5);
      for (var d : drops) {
        d.oldX = d.x;
        d.oldY = d.y;
        d.oldR = d.r;
        d.oldStretch = d.stretch;
        d.impact *= impactDecay;
        d.age += h;
        // Pinning strength and sideways wandering are re-rolled at irregular intervals.
        if (time >= d.nextPin) {
          double salt = Math.floor(time * 7) + d.seed;
          d.nextPin = time + 0.18 + 0.44 * stable(salt + 11);
          d.targetPin = 0.65 + 0.85 * stable(salt + 3);
          d.wandering = (stable(salt + 7) - 0.5) * 0.12;
        }
        d.pin += (d.targetPin - d.pin) * -Math.expm1(-h * 12);
        // Adds up to ±18% of position-dependent stickiness.
        double pinning = (1 + 0.18 * Math.sin(d.x * 74 + d.seed) * Math.sin(d.y * 47 + d.seed * 0.7))
            * d.pin;
        double wet = Math.max(surface.wetness(d.x, d.y), runoff.wetness(d.x, d.y));
        // Wet surroundings cut grip by up to 55%.
        double grip = (1 + 0.2 * d.contour) * pinning * (1 - 0.55 * wet);
        double side = Math.hypot(d.vx * aspect, d.vy) * d.wandering;
        // Velocity is solved with x scaled by aspect so motion is isotropic, then x is scaled
        // back.
        DropPhysics.velocity(
            d.vx * aspect, d.vy, d.r, fx + side, fy, grip, shake, h, velocity);
        d.vx = velocity[0] / aspect;
        d.vy = velocity[1];
        double beadSpeed = Math.hypot(d.vx * aspect, d.vy);
        // Stretch eases toward 1 + min(0.65, 5 × speed), so speeds of 0.13 or more reach the 1.65
        // cap.
        d.stretch += (1 + Math.min(0.65, beadSpeed * 5) - d.stretch) * shapeFollow;
        double distance = beadSpeed * h;
        d.trailTravel += distance;
        // Sheds 1 − exp(−1.4 × distance) of the mass, half at the drop and half half a step
        // behind.
        double residue = DropPhysics.mass(d.r) * -Math.expm1(-distance * 1.4);
        if (residue > 0) {
          surface.deposit(d.x, d.y, residue * 0.5);
          surface.deposit(d.x - d.vx * h * 0.5, d.y - d.vy * h * 0.5, residue * 0.5);
          d.r = Math.cbrt(Math.max(0, DropPhysics.mass(d.r) - residue));
        }
        // A moving drop picks up film from the cell it crosses and leaves some behind.
        double pickup = surface.take(surface.cell(d.x, d.y), surface.available(surface.cell(d.x, d.y)) * -Math.expm1(-distance * 9));
        double oldMass = DropPhysics.mass(d.r);
        d.vx = DropPhysics.velocityAfterPickup(d.vx, oldMass, pickup);
        d.vy = DropPhysics.velocityAfterPickup(d.vy, oldMass, pickup);
        d.r = Math.cbrt(oldMass + pickup);
        double deposited = DropPhysics.mass(d.r) * (1 - Math.exp(-distance * 0.6));
        surface.deposit(d.x, d.y, deposited);
        d.r = Math.cbrt(Math.max(0, DropPhysics.mass(d.r) - deposited));
        d.x += d.vx * h;
        d.y += d.vy * h;
        // Runoff receives the same amount that was just deposited on the film.
        runoff.stroke(d.oldX, d.oldY, d.x, d.y, d.r, aspect, d.seed, residue + deposited);
        // Radius is capped at 0.018; the excess mass goes back to the film.
        if (d.r > 0.018) {
          double excess = DropPhysics.mass(d.r) - DropPhysics.mass(0.018);
          surface.deposit(d.x, d.y, excess);
          d.r = 0.018;
        }
        // Tail chases the previous mid before mid chases the drop, giving a two-stage lag.
        d.tailX += (d.midX - d.tailX) * trailFollow;
        d.tailY += (d.midY - d.tailY) * trailFollow;
        d.midX += (d.x - d.midX) * trailFollow;
        d.midY += (d.y - d.midY) * trailFollow;
        double tx = (d.x - d.tailX) * aspect;
        double ty = d.y - d.tailY;
        // Bead radius varies from 0.0018 to 0.003 and changes every 1/3 s.
        double seedRadius = 0.0018 + 0.0012 * stable(d.seed + Math.floor(time * 3));
        double clearance = (d.r + seedRadius) * 1.4;
        // A long enough trail leaves a small bead behind at its tail.
        if (d.trailTravel > 0.04 && tx * tx + ty * ty > clearance * clearance
            && drops.size() + residueSeeds.size() < LIMIT) {
          double taken = surface.take(surface.cell(d.tailX, d.tailY), DropPhysics.mass(seedRadius));
          // Beads under the removal radius 0.0015 would be dropped at once, so their water returns
          // to the film.
          if (taken >= DropPhysics.mass(0.0015)) {
            var bead = new Drop();
            bead.x = d.tailX;
            bead.y = d.tailY;
            bead.r = Math.cbrt(taken);
            bead.seed = d.seed + time;
            // Starting past 0.1 s makes a bead fully opaque by age at once.
            bead.age = 0.12;
            initTrail(bead);
            bead.impact = 0;
            residueSeeds.add(bead);
            residualBorn++;
            spawned++;
          } else surface.deposit(d.tailX, d.tailY, taken);
          // The trail distance restarts even when no bead formed.
          d.trailTravel = 0;
        }
        double old = DropPhysics.mass(d.r);
        d.r = DropPhysics.evaporatedRadius(d.r, drying, h);
        evaporated += old - DropPhysics.mass(d.r);
      }
      drops.addAll(residueSeeds);
      residueSeeds.clear();
      var it = drops.iterator();
      while (it.hasNext()) {
        var d = it.next();
        // Drops leaving the unit square count as drained; drops below 0.0015 dissolve into the
        // film.
        if (d.y < 0 || d.x < 0 || d.x > 1 || d.y > 1) {
          drained += DropPhysics.mass(d.r);
          it.remove();
        } else if (d.r < 0.0015) {
          surface.deposit(d.x, d.y, DropPhysics.mass(d.r));
          it.remove();
        }
      }
      // Bucket drops by grid tile, then merge overlapping pairs.
      Arrays.fill(collisionHeads, -1);
      double maxRadius = 0;
      for (int i = 0; i < drops.size(); i++) {
        var d = drops.get(i);
        maxRadius = Math.max(maxRadius, d.r);
        int tile = cellY(d.y) * GRID_X + cellX(d.x);
        collisionNext[i] = collisionHeads[tile];
        collisionHeads[tile] = i;
      }
      for (int i = 0; i < drops.size(); i++) {
        var a = drops.get(i);
        if (a.r <= 0) continue;
        // Widening by the largest radius ensures tiles hold every drop that could overlap a; x is
        // divided by aspect because distances scale x by it.
        double search = a.r + maxRadius;
        int x0 = cellX(a.x - search / aspect), x1 = cellX(a.x + search / aspect);
        int y0 = cellY(a.y - search), y1 = cellY(a.y + search);
        for (int cy = y0; cy <= y1; cy++) for (int cx = x0; cx <= x1; cx++) {
          for (int j = collisionHeads[cy * GRID_X + cx]; j >= 0; j = collisionNext[j]) {
            // Pairs are visited once (j > i), and absorbed drops with radius 0 are skipped.
            if (j <= i || drops.get(j).r <= 0) continue;
            var b = drops.get(j);
            double dx = (a.x - b.x) * aspect, dy = a.y - b.y;
            double reach = a.r + b.r;
            // The negated comparison also rejects NaN distances.
            if (!(dx * dx + dy * dy < reach * reach)) continue;
            double massA = DropPhysics.mass(a.r), massB = DropPhysics.mass(b.r);
            double total = massA + massB;
            // Mass-weighted averages of position, velocity and trail keep momentum and centre of
            // mass.
            a.x = (a.x * massA + b.x * massB) / total;
            a.y = (a.y * massA + b.y * massB) / total;
            a.r = Math.cbrt(total);
            a.impact = Math.min(1, a.impact + 0.45);
            a.vx = (a.vx * massA + b.vx * massB) / total;
            a.vy = (a.vy * massA + b.vy * massB) / total;
            a.midX = (a.midX * massA + b.midX * massB) / total;
            a.midY = (a.midY * massA + b.midY * massB) / total;
            a.tailX = (a.tailX * massA + b.tailX * massB) / total;
            a.tailY = (a.tailY * massA + b.tailY * massB) / total;
            a.age = Math.max(a.age, b.age);
            if (a.r > 0.018) {
              surface.deposit(a.x, a.y, DropPhysics.mass(a.r) - DropPhysics.mass(0.018));
              a.r = 0.018;
            }
            // Absorbed drops are marked with radius 0 and removed after the pass.
            b.r = 0;
            maxRadius = Math.max(maxRadius, a.r);
            merged++;
          }
        }
      }
      drops.removeIf(d -> d.r <= 0);
    }
  }

  /**
   * dt arrives already multiplied by 32, so film drains into drops much faster than the step
   * length suggests.
   */
  private void separateFilm(double dt, double aspect) {
    // Visits a few film cells per step; each feeds the nearest drop or forms a new one.
    for (int visit = 0; visit < 16; visit++) {
      int i = separationCursor++ % FilmGrid.N;
      double available = surface.available(i);
      if (available < 2e-7) continue;
      // Each cell gets a fixed point within 15% to 85% of its span, reshuffled only when filmSeed
      // changes.
      double jitterX = 0.15 + 0.7 * stable(i * 2 + filmSeed);
      double jitterY = 0.15 + 0.7 * stable(i * 2 + 1 + filmSeed);
      double x = (i % FilmGrid.W + jitterX) / FilmGrid.W;
      double y = (i / FilmGrid.W + jitterY) / FilmGrid.H;
      Drop nearest = null;
      // Only drops within 0.055 (aspect-scaled) can take the water.
      double best = 0.055 * 0.055;
      for (var d : drops) {
        double dx = (d.x - x) * aspect, dy = d.y - y, dist = dx * dx + dy * dy;
        if (dist < best) {
          best = dist;
          nearest = d;
        }
      }
      // With the list full, film only feeds existing drops.
      if (nearest == null && drops.size() >= LIMIT) continue;
      // Takes 1 − exp(−k × dt) of the available water, with k between 0.25 and 1.35 per cell.
      double taken = available * -Math.expm1(-(0.25 + 1.1 * stable(i + filmSeed * 3)) * dt);
      // A new drop needs at least the mass of radius 0.004.
      if (nearest == null && taken < DropPhysics.mass(0.004)) continue;
      taken = surface.take(i, taken);
      if (nearest != null) {
        double old = DropPhysics.mass(nearest.r);
        nearest.vx = DropPhysics.velocityAfterPickup(nearest.vx, old, taken);
        nearest.vy = DropPhysics.velocityAfterPickup(nearest.vy, old, taken);
        nearest.r = Math.cbrt(old + taken);
      } else {
        var d = new Drop();
        d.x = x;
        d.y = y;
        d.r = Math.cbrt(taken);
        d.seed = random.nextDouble() * 40;
        initTrail(d);
        drops.add(d);
        spawned++;
      }
    }
  }

  /**
   * Clamping puts positions outside the unit square on the edge tiles.
   */
  private static int cellX(double x) {
    return Compat.clamp((int) Math.floor(x * GRID_X), 0, GRID_X - 1);
  }
  private static int cellY(double y) {
    return Compat.clamp((int) Math.floor(y * GRID_Y), 0, GRID_Y - 1);
  }

  /**
   * At most one splash per 0.6 s; strength 1 gives 20 drops up to radius 0.015, strength 0.5 gives
   * 12 drops.
   */
  public void splash(double strength, double aspect) {
    if (!dropletsEnabled || under || splashCooldown > 0 || strength <= 0) return;
    strength = Compat.clamp(strength, 0, 1);
    splashCooldown = 0.6;
    drySpell = 0;
    int n = 5 + (int) (strength * 15);
    for (int i = 0; i < n; i++) {
      var d = new Drop();
      d.x = 0.05 + random.nextDouble() * 0.9;
      // Splash drops start in the lower part of the lens and move away from y = 0 at first.
      d.y = 0.05 + random.nextDouble() * (0.45 + 0.4 * strength);
      d.r = 0.002 + Math.pow(random.nextDouble(), 1.7) * 0.013 * strength;
      d.seed = random.nextDouble() * 40;
      d.vx = (random.nextDouble() - 0.5) * 0.1 / Compat.clamp(aspect, 0.4, 5);
      d.vy = 0.04 + random.nextDouble() * 0.1;
      // Water is booked as incoming even when the list is full and it goes into the film.
      incoming += DropPhysics.mass(d.r);
      if (drops.size() >= LIMIT) surface.deposit(d.x, d.y, DropPhysics.mass(d.r));
      else {
        initTrail(d);
        drops.add(d);
        spawned++;
        splashed++;
      }
    }
  }

  private void spawn(boolean splash, double aspect) {
    var d = new Drop();
    d.x = 0.015 + random.nextDouble() * 0.97;
    d.y = 0.025 + random.nextDouble() * 0.95;
    double size = random.nextDouble();
    // 72% small (0.0018–0.0063), 23% medium (0.0063–0.011), 5% large (0.011–0.015).
    d.r = size < 0.72
        ? 0.0018 + Math.pow(random.nextDouble(), 1.6) * 0.0045
        : size < 0.95 ? 0.0063 + random.nextDouble() * 0.0047 : 0.011 + random.nextDouble() * 0.004;
    d.seed = random.nextDouble() * 40;
    if (splash) {
      // Exit drops draw their water from the film instead of adding new water.
      d.r = Math.cbrt(
          surface.take(surface.cell(d.x, d.y), DropPhysics.mass(d.r)));
    } else {
      rainHits++;
      incoming += DropPhysics.mass(d.r);
    }
    if (drops.size() >= LIMIT) {
      surface.deposit(d.x, d.y, DropPhysics.mass(d.r));
      return;
    }
    d.vy = splash && d.r > 0.024 ? -0.035 : 0;
    initTrail(d);
    drops.add(d);
    spawned++;
    // Large raindrops sometimes throw off a few small satellites.
    if (!splash && d.r > 0.0115 && random.nextDouble() < 0.55) {
      int n = 2 + random.nextInt(3);
      for (int i = 0; i < n && drops.size() < LIMIT; i++) {
        var child = new Drop();
        double angle = random.nextDouble() * Math.PI * 2;
        child.r = 0.0018 + random.nextDouble() * 0.0018;
        double reach = (d.r + child.r) * 1.4;
        child.x = d.x + Math.cos(angle) * reach / aspect;
        child.y = d.y + Math.sin(angle) * reach;
        child.vx = Math.cos(angle) * 0.05 / aspect;
        child.vy = Math.sin(angle) * 0.05;
        child.seed = random.nextDouble() * 40;
        d.r = Math.cbrt(Math.max(0, DropPhysics.mass(d.r) - DropPhysics.mass(child.r)));
        initTrail(child);
        drops.add(child);
        spawned++;
        splashed++;
      }
    }
  }

  /**
   * Deterministic hash of the seed to a value in [0, 1).
   */
  private static double stable(double seed) {
    double v = Math.sin(seed * 12.9898 + 3.1) * 43758.5453;
    return v - Math.floor(v);
  }

  /**
   * New drops start unstretched with full impact and all trail points at their position.
   */
  private static void initTrail(Drop d) {
    d.oldStretch = 1;
    d.stretch = 1;
    d.impact = 1;
    d.contour = Math.sin(d.seed);
    d.oldX = d.midX = d.tailX = d.x;
    d.oldY = d.midY = d.tailY = d.y;
    d.oldR = d.r;
  }

  /**
   * pending × 60 is the fraction of the next step elapsed; pending 0.0083 blends halfway.
   */
  private double renderX(Drop d) {
    return d.oldX + (d.x - d.oldX) * Compat.clamp(pending * 60, 0, 1);
  }

  private double renderY(Drop d) {
    return d.oldY + (d.y - d.oldY) * Compat.clamp(pending * 60, 0, 1);
  }

  private double renderR(Drop d) {
    return d.oldR + (d.r - d.oldR) * Compat.clamp(pending * 60, 0, 1);
  }

  /**
   * Age 0.05 and radius 0.002 give 0.5 × 0.5 = 0.25.
   */
  private double opacity(Drop d) {
    return Math.min(1, d.age / 0.1) * Math.min(1, d.r / 0.004);
  }

  public void write(ByteBuffer data, int width, int height) {
    write(data, width, height, 90);
  }

  /**
   * Relative puts advance the buffer: 8 header floats, three 96-entry sections of 4 floats, 2048
   * bin floats, then the film grid's data.
   */
  public void write(ByteBuffer data, int width, int height, double fov) {
    data.putFloat(count()).putFloat((float) width / height).putFloat((float) film)
        .putFloat((float) (time % 3600));
    data.putFloat(width).putFloat(height).putFloat((float) filmSeed).putFloat((float) filmRoll);
    for (int i = 0; i < LIMIT; i++) {
      if (i < drops.size()) {
        var d = drops.get(i);
        data.putFloat((float) renderX(d))
            .putFloat((float) renderY(d))
            .putFloat((float) renderR(d))
            .putFloat((float) opacity(d));
      } else data.putFloat(0).putFloat(0).putFloat(0).putFloat(0);
    }
    float tanHalfFov = (float) Math.tan(Math.toRadians(Compat.clamp(fov, 10, 150)) * 0.5);
    for (int i = 0; i < LIMIT; i++) {
      if (i < drops.size()) {
        var d = drops.get(i);
        data.putFloat((float) (d.oldStretch + (d.stretch - d.oldStretch) * Compat.clamp(pending * 60, 0, 1)))
            .putFloat((float) d.contour)
            // Tangent of half the field of view.
            .putFloat(tanHalfFov)
            // Only large drops report their impact.
            .putFloat((float) (d.r > 0.014 ? d.impact : 0));
      } else data.putFloat(0).putFloat(0).putFloat(0).putFloat(0);
    }
    for (int i = 0; i < LIMIT; i++) {
      if (i < drops.size()) {
        var d = drops.get(i);
        data.putFloat((float) d.midX).putFloat((float) d.midY).putFloat((float) d.tailX)
            .putFloat((float) d.tailY);
      } else data.putFloat(0).putFloat(0).putFloat(0).putFloat(0);
    }
    // Per-tile lists of up to 16 drop indices; -1 is empty, -2 marks an overflowing tile.
    Arrays.fill(bins, -1);
    Arrays.fill(binCounts, 0);
    // Uses width / height here rather than the Input aspect.
    double aspect = (double) width / height;
    for (int i = 0; i < drops.size(); i++) {
      var d = drops.get(i);
      double spread = 1 + 0.25 * (d.r > 0.014 ? d.impact : 0);
      // Takes the larger of old and current radius and stretch so the blended drop fits its tiles.
      double ry = Math.max(d.r, d.oldR) * Math.max(d.oldStretch, d.stretch) * 1.35 * spread;
      double rx = ry / aspect;
      double left = renderX(d) - rx, right = renderX(d) + rx;
      double bottom = renderY(d) - ry, top = renderY(d) + ry;
      int x0 = Compat.clamp((int) Math.floor(left * GRID_X), 0, GRID_X - 1);
      int x1 = Compat.clamp((int) Math.floor(right * GRID_X), 0, GRID_X - 1);
      int y0 = Compat.clamp((int) Math.floor(bottom * GRID_Y), 0, GRID_Y - 1);
      int y1 = Compat.clamp((int) Math.floor(top * GRID_Y), 0, GRID_Y - 1);
      for (int y = y0; y <= y1; y++) {
        for (int x = x0; x <= x1; x++) {
          int tile = y * GRID_X + x;
          // The count keeps rising past 16; the first slot becomes −2 while the other 15 keep
          // their indices.
          int n = binCounts[tile]++;
          if (n < SLOTS) bins[tile * SLOTS + n] = i;
          else bins[tile * SLOTS] = -2;
        }
      }
    }
    // Indices up to 95 are exact as floats.
    for (int index : bins) data.putFloat(index);
    surface.write(data);
  }
}
