/*
 * Cuts one image into a rest sprite and a reaction sprite. The reaction is chained back to the
 * rest sprite, so after playing it the actor shows the rest frame again.
 */
import javax.microedition.lcdui.Image;

/**
 * A host character. Its image holds two frames side by side: at rest, and its reaction, which
 * animate() shows for half a second before the host comes back to rest.
 */
public final class Resources extends Actor {
  private final Sprite reaction;

  public Resources(Image image) {
    super(new Sprite(image, 0, 0, image.getWidth() / 2, image.getHeight(), 1));
    reaction = new Sprite(image, image.getWidth() / 2, 0, image.getWidth() / 2, image.getHeight(), 1);
    // A delay of 12 ticks is half a second at 24 ticks a second, and a loop count of 1 plays it
    // once.
    reaction.setDelay(12);
    reaction.setLoop(1);
    reaction.setChain(sprite);
  }

  public void animate() {
    setSprite(reaction.copy());
  }
}
