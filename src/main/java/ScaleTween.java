/**
 * Moves the actor along one axis (15 x, 16 y) by the step every tick. It finishes once the
 * position is past the upper bound (key 0) or below the lower bound (key 1); without bounds it
 * runs until the actor goes.
 */
public final class ScaleTween extends Tween {
  public static final int AXIS_X = 15;
  public static final int UPPER = 0;
  public static final int LOWER = 1;

  private final int index;

  public ScaleTween(Actor actor, int axis) {
    super(actor);
    // Any axis other than 15 moves y.
    index = axis == AXIS_X ? 0 : 1;
  }

  public boolean step() {
    int value = actor.pos[index] += get(STEP);
    // Both bounds are strict, so with UPPER at 100 a position of exactly 100 keeps moving; either
    // bound can be set on its own.
    return has(UPPER) && value > get(UPPER) || has(LOWER) && value < get(LOWER);
  }
}
