/*
 * Holds an actor and a table of integer settings. Callers fill the table with set before the tween
 * runs, and subclasses read it with has and get. step is called once per tick until it returns
 * true.
 */
import java.util.Hashtable;

/**
 * Moves an actor a little each tick. Settings are keyed numbers: 3 is the step per tick and 4 the
 * event reported to the actor's listener when the tween finishes; the subclasses read their own.
 */
public abstract class Tween {
  public static final int STEP = 3;
  public static final int EVENT = 4;

  protected final Actor actor;
  private final Hashtable values = new Hashtable();

  protected Tween(Actor actor) {
    this.actor = actor;
  }

  public final void set(int key, int value) {
    values.put(new Integer(key), new Integer(value));
  }

  protected final boolean has(int key) {
    return values.containsKey(new Integer(key));
  }

  protected final int get(int key) {
    Integer value = (Integer)values.get(new Integer(key));
    // A key that was never set reads as 0, so use has to tell an explicit 0 from a missing key.
    return value == null ? 0 : value.intValue();
  }

  /**
   * Moves the actor one tick.
   *
   * @return true once the tween has finished
   */
  public abstract boolean step();
}
