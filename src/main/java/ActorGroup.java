/*
 * Holds child actors in a Vector whose order is the paint order, so later children cover earlier
 * ones. addAt detaches an actor from any group it was in before inserting it, so an actor belongs
 * to at most one group. update runs the group's own Actor update first, then each child's update.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Actors painted and updated in order, offset by the group's position. A group made with a box
 * clips to it and takes it as its bounds; otherwise its bounds are its children's.
 */
public class ActorGroup extends Actor {
  private final Vector children = new Vector();
  private int[] box;

  public ActorGroup() {
    super(null);
  }

  public ActorGroup(int x, int y, int w, int h) {
    super(x, y, null);
    // Only the width and height are kept; the clip is relative to pos, so the pos of a boxed group
    // is its top-left corner, not its centre.
    box = new int[]{w, h};
    setClip(0, 0, w, h);
  }

  public final void add(Actor actor) {
    addAt(actor, children.size());
  }

  /**
   * An index past the end appends.
   */
  public final void addAt(Actor actor, int index) {
    // Removing first means that adding an actor again to the same group moves it, and the index
    // then counts the children without it.
    actor.remove();
    actor.parent = this;
    children.insertElementAt(actor, Math.min(index, children.size()));
  }

  final void removeChild(Actor actor) {
    children.removeElement(actor);
    actor.parent = null;
  }

  public int[] getBounds() {
    if(box != null) {
      return new int[]{pos[0], pos[1], box[0], box[1]};
    }
    if(children.isEmpty()) {
      return new int[]{pos[0], pos[1], 0, 0};
    }
    int left = Integer.MAX_VALUE;
    int top = Integer.MAX_VALUE;
    int right = Integer.MIN_VALUE;
    int bottom = Integer.MIN_VALUE;
    for(int i = 0; i < children.size(); i++) {
      int[] bounds = ((Actor)children.elementAt(i)).getBounds();
      left = Math.min(left, bounds[0]);
      top = Math.min(top, bounds[1]);
      right = Math.max(right, bounds[0] + bounds[2]);
      bottom = Math.max(bottom, bounds[1] + bounds[3]);
    }
    // Child bounds are relative to the group, so their union is shifted by pos: children spanning
    // x -5 to 15 in a group at x 100 give left 95 and width 20.
    return new int[]{pos[0] + left, pos[1] + top, right - left, bottom - top};
  }

  protected void draw(int x, int y, Graphics g) {
    for(int i = 0; i < children.size(); i++) {
      ((Actor)children.elementAt(i)).paint(x, y, g);
    }
  }

  public void update() {
    super.update();
    // The update runs over a copy, and the parent check skips a child that an earlier child's
    // update removed during this tick.
    Actor[] current = new Actor[children.size()];
    children.copyInto(current);
    for(int i = 0; i < current.length; i++) {
      if(current[i].parent == this) {
        current[i].update();
      }
    }
  }
}
