/**
 * Moves the actor toward the target (keys 201211211 for x, 201211212 for y) by the step on each
 * axis every tick, and finishes on the target.
 */
public final class MoveTween extends Tween {
  public static final int TARGET_X = 201211211;
  public static final int TARGET_Y = 201211212;

  public MoveTween(Actor actor) {
    super(actor);
  }

  public boolean step() {
    // The sign of the step is ignored, and both axes use the same step, so on a diagonal move one
    // axis can reach its target before the other.
    int step = Math.abs(get(STEP));
    actor.pos[0] = approach(actor.pos[0], get(TARGET_X), step);
    actor.pos[1] = approach(actor.pos[1], get(TARGET_Y), step);
    return actor.pos[0] == get(TARGET_X) && actor.pos[1] == get(TARGET_Y);
  }

  private static int approach(int value, int target, int step) {
    if(value < target) {
      // Clamped to the target so it never overshoots: 10 moving toward 13 with a step of 5 gives
      // 13.
      return Math.min(value + step, target);
    }
    return Math.max(value - step, target);
  }
}
