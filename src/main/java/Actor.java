/*
 * Keeps a sprite centred on pos, paints it with an optional clip, and runs its per-tick life
 * cycle. The parent group calls paint with its own offset and calls update once per tick. update
 * runs the blink, the timer, the timeout, the tweens, the sprite and the box check in that order,
 * and the first step that ends the actor skips the rest. The edge setters move pos by the distance
 * to the wanted edge, so they work from the centre that getBounds derives.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Anything drawn on a screen: a sprite centred on pos, which is relative to the parent group.
 * Every tick the canvas updates it: blinking, its timer, its timeout, its tweens and its sprite.
 * An actor ends (is removed and reports onEvent to its listener) when its timeout runs out, when
 * its sprite has played out with nothing chained and no tween is running, or when it leaves the
 * box given to setBounds.
 */
public class Actor {
  /**
   * The centre of the actor, in the coordinates of its parent group.
   */
  public int[] pos = new int[2];
  /** attrs[2] is the event code reported to the listener. */
  public short[] attrs = new short[3];
  /**
   * Receives the timer, move, tween and end callbacks; while it is null, none of them are
   * reported.
   */
  public Screen listener;
  public Object link;
  /**
   * Set by ActorGroup.addAt and cleared by removeChild; while it is null, remove() does nothing.
   */
  ActorGroup parent;
  protected Sprite sprite;
  boolean visible = true;
  private int blinkRate;
  private int blinkCount;
  private int timerTicks;
  private byte timerCode;
  private int timeout;
  private final Vector tweens = new Vector();
  private int[] clip;
  private int[] box;
  private byte align;
  private int flags;
  private final int[] values = new int[4];

  public Actor(Sprite sprite) {
    this.sprite = sprite;
  }

  public Actor(int x, int y, Sprite sprite) {
    this(sprite);
    pos[0] = x;
    pos[1] = y;
  }

  public final void setSprite(Sprite sprite) {
    this.sprite = sprite;
  }

  protected int getWidth() {
    return sprite == null ? 0 : sprite.getWidth();
  }

  protected int getHeight() {
    return sprite == null ? 0 : sprite.getHeight();
  }

  /**
   * @return left, top, width and height, relative to the parent group
   */
  public int[] getBounds() {
    int w = getWidth();
    int h = getHeight();
    // The half-sizes round down, so a 5 by 3 sprite centred at (10, 10) gives left 8, top 9, width
    // 5 and height 3.
    return new int[]{pos[0] - w / 2, pos[1] - h / 2, w, h};
  }

  public final int getRight() {
    int[] bounds = getBounds();
    return bounds[0] + bounds[2];
  }

  public final int getBottom() {
    int[] bounds = getBounds();
    return bounds[1] + bounds[3];
  }

  public final void setLeft(int x) {
    // Moves pos by the gap between the current left edge and x, so rounding cannot drift: with
    // left 8 and x 20, pos[0] goes from 10 to 22.
    pos[0] += x - getBounds()[0];
  }

  public final void setRight(int x) {
    pos[0] += x - getRight();
  }

  public final void setTop(int y) {
    pos[1] += y - getBounds()[1];
  }

  public final void setBottom(int y) {
    pos[1] += y - getBottom();
  }

  /**
   * Paints only inside this rectangle, relative to pos.
   */
  public final void setClip(int x, int y, int w, int h) {
    clip = new int[]{x, y, w, h};
  }

  public final void paint(int x, int y, Graphics g) {
    if(!visible) {
      return;
    }
    x += pos[0];
    y += pos[1];
    if(clip == null) {
      draw(x, y, g);
      return;
    }
    // clipRect can only narrow the current clip, so the caller's clip is saved here and restored
    // after drawing; without that, every later paint would stay clipped.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    g.clipRect(x + clip[0], y + clip[1], clip[2], clip[3]);
    draw(x, y, g);
    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Draws the actor centred on (x, y).
   */
  protected void draw(int x, int y, Graphics g) {
    if(sprite != null) {
      sprite.paint(g, x, y);
    }
  }

  public final void hide() {
    visible = false;
    // Hiding also stops the blink, which would otherwise make the actor visible again on its next
    // toggle.
    blinkRate = 0;
  }

  public final void show() {
    visible = true;
  }

  public final void blink(int rate) {
    visible = true;
    // A rate of 0 or less leaves the actor visible and does not toggle it.
    blinkRate = rate;
    blinkCount = 0;
  }

  public final void remove() {
    if(parent != null) {
      parent.removeChild(this);
    }
  }

  /**
   * Calls listener.onTimer(this, code) after that many ticks; 0 cancels.
   */
  public final void startTimer(int ticks, byte code) {
    timerTicks = ticks;
    timerCode = code;
  }

  public final void setTimeout(short ticks) {
    timeout = ticks;
  }

  public final void addTween(Tween tween) {
    tweens.addElement(tween);
  }

  public final void setTween(Tween tween) {
    // Drops every running tween, without reporting them as finished.
    tweens.removeAllElements();
    tweens.addElement(tween);
  }

  /**
   * The actor ends once its centre leaves this box vertically; with an alignment it is kept
   * inside the box horizontally.
   */
  public final void setBounds(int x, int y, int w, int h) {
    box = new int[]{x, y, w, h};
  }

  public final void setAlign(byte align) {
    this.align = align;
  }

  public final void setFlag(int flag, boolean on) {
    flags = on ? flags | flag : flags & ~flag;
  }

  public final void setValue(int index, int value) {
    values[index] = value;
  }

  public final int getValue(int index) {
    return values[index];
  }

  /**
   * The actor leaves its group before onEvent runs, so a listener that adds it again puts it in a
   * fresh place.
   */
  protected final void end() {
    remove();
    if(listener != null) {
      listener.onEvent(this);
    }
  }

  public void update() {
    // With rate 6, blinkCount counts 1 to 6, then visibility flips and the count restarts, so the
    // toggle happens every sixth tick.
    if(blinkRate > 0 && ++blinkCount >= blinkRate) {
      blinkCount = 0;
      visible = !visible;
    }
    // The timer fires once and then stays at 0 until startTimer is called again; it counts down
    // even when there is no listener.
    if(timerTicks > 0 && --timerTicks == 0 && listener != null) {
      listener.onTimer(this, timerCode);
    }
    // A timeout of 0 never ends the actor, and 1 ends it on the next update; this return also
    // skips the tweens and the sprite.
    if(timeout > 0 && --timeout == 0) {
      end();
      return;
    }
    // The tweens are stepped from a copy, so a listener can add or replace tweens in its callbacks
    // without breaking this loop; a tween it removes is still stepped this tick.
    Tween[] running = new Tween[tweens.size()];
    tweens.copyInto(running);
    for(int i = 0; i < running.length; i++) {
      boolean finished = running[i].step();
      if(listener != null) {
        // Called after every step, including the finishing one, and its return value is ignored.
        listener.onActorMoved(this);
      }
      if(finished) {
        tweens.removeElement(running[i]);
        if(listener != null) {
          listener.onTweenFinished(this, Tween.EVENT, running[i].get(Tween.EVENT));
        }
      }
    }
    // When the sprite reports it has played out, a chained sprite takes over; with no chain, the
    // actor ends only when no tween is running, so a moving actor outlives its animation.
    if(sprite != null && sprite.update()) {
      if(sprite.chain != null) {
        sprite = sprite.chain;
      } else if(tweens.isEmpty()) {
        end();
        return;
      }
    }
    if(box != null) {
      int[] bounds = getBounds();
      // Any non-zero align pulls the actor back inside the box horizontally, and the left edge is
      // checked first.
      if(align != 0 && bounds[0] < box[0]) {
        setLeft(box[0]);
      } else if(align != 0 && bounds[0] + bounds[2] > box[0] + box[2]) {
        setRight(box[0] + box[2]);
      }
      // Only the centre is tested, and both limits count as inside: a pos[1] equal to box[1] +
      // box[3] does not end the actor.
      if(pos[1] < box[1] || pos[1] > box[1] + box[3]) {
        end();
      }
    }
  }
}
