/**
 * A screen of the game: the group of actors that covers the display, and the listener its actors
 * report to. The canvas ticks, updates and paints it and forwards keys to it.
 */
public abstract class Screen extends ActorGroup {
  /** The state of a screen that has been closed. */
  public static final int CLOSED = 23010805;
  /** The layout unit the canvas picks from the display size. */
  public static int unit;
  public static int[] titleColour;
  public static int[] textColour;
  public static int[] highlightColour;
  public static int[] shadowColour;
  public static int originX;
  public static int overscan;

  protected final Display resources;
  /**
   * -1 means no game is in progress; canPause reads this.
   */
  public int state = -1;
  public int savedState;
  boolean paused;

  protected Screen(Display display) {
    // The screen's box is the whole display, so its pos is its top-left corner and its painting is
    // clipped to the display.
    super(0, 0, Display.width, Display.height);
    resources = display;
  }

  public final void addActor(Actor actor) {
    add(actor);
  }

  /**
   * Layer 0 is the board and 1 the HUD: both paint under everything added with addActor.
   */
  public final void addToLayer(Actor actor, int layer) {
    // Inserts at that index, or appends if there are fewer children, so the layers stay beneath
    // later actors only when layer 0 and layer 1 are added in order.
    addAt(actor, layer);
  }

  /**
   * Shows the text centred for delay ticks, then reports onEvent with the returned actor, whose
   * link is the text actor and whose attrs[2] is the event.
   */
  public Actor showMessage(String text, short event, int delay) {
    TextBox box = new TextBox(resources.getDisplayContext(), resources.getDefaultFont(), text, null);
    // The text is centred on the display; the message group has no box, so its bounds are its
    // child's bounds.
    Actor textActor = new Actor(Display.width / 2, Display.height / 2, new Sprite(box));
    ActorGroup message = new ActorGroup();
    message.add(textActor);
    message.link = textActor;
    schedule(message, event, delay);
    return message;
  }

  /**
   * Reports onEvent with attrs[2] set to the event after delay ticks.
   */
  public final void postEvent(int event, int delay) {
    // A delay of 0 never reports, because a timeout of 0 never ends the actor.
    schedule(new Actor(null), (short)event, delay);
  }

  private void schedule(Actor actor, short event, int delay) {
    actor.attrs[2] = event;
    // With the screen as listener, the actor's end() calls onEvent here.
    actor.listener = this;
    actor.setTimeout((short)delay);
    addActor(actor);
  }

  public void onEvent(Actor actor) {
  }

  public void onTimer(Actor actor, int code) {
  }

  public boolean onActorMoved(Actor actor) {
    // The default handlers do nothing; Actor.update ignores their return values.
    return true;
  }

  public boolean onTweenFinished(Actor actor, int key, int event) {
    return true;
  }

  /** No ticks reach a paused screen. */
  public void setPaused(boolean paused) {
    // While paused, GameCanvas neither ticks the screen nor forwards keys to it.
    this.paused = paused;
  }

  public boolean isInterruptible() {
    return true;
  }

  /** True while a game is in progress. */
  public final boolean canPause() {
    // The state is -1 before a game starts and CLOSED after returnToMenu.
    return state != -1 && state != CLOSED;
  }

  /** Ends the screen and returns to the menu. */
  public final void close() {
    // returnToMenu runs onStop, clears the canvas screen and shows the menu.
    resources.returnToMenu();
  }

  public abstract boolean tick();

  public abstract void keyPressed(int keyCode);

  public abstract void keyReleased(int keyCode);

  public abstract boolean onBack();

  public abstract void onStop();

  public abstract Rect getMenuRect();
}
