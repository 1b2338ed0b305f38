/**
 * The cells of a column from row up to the top, lifted out of the grid. While mode is 3 it falls
 * a row at a time, unit / 4 pixels a tick, and at each row asks the screen whether it lands.
 */
public final class FallingPiece extends ActorGroup {
  public static final int FALLING = 3;

  public final int column;
  /** The row of its lowest cell. */
  public int row;
  public int mode;
  public final int[] cells;
  private final GridScreen screen;
  private int fallen;

  public FallingPiece(GridScreen screen, int column, int row) {
    this.screen = screen;
    this.column = column;
    this.row = row;
    // cells[0] is the cell at row, and higher indices go up to the top row.
    cells = new int[GridScreen.ROWS - row];
    for(int i = 0; i < cells.length; i++) {
      cells[i] = screen.grid[column][row + i];
      // Only cells of 0 or more get an actor, but every lifted grid slot is set to -1.
      if(cells[i] >= 0) {
        add(screen.createCellActor(column, row + i));
      }
      screen.grid[column][row + i] = -1;
    }
  }

  public boolean isFalling() {
    return mode == FALLING;
  }

  public void update() {
    super.update();
    if(!isFalling()) {
      return;
    }
    int rowHeight = GridScreen.tileH + GridScreen.cellSize;
    // Steps by unit / 4 but never past the row boundary: with a row of 20 pixels and unit 24, the
    // steps are 6, 6, 6 and 2.
    int step = Math.min(Screen.unit / 4, rowHeight - fallen);
    pos[1] += step;
    fallen += step;
    if(fallen == rowHeight) {
      fallen = 0;
      // The row number drops as the piece falls, so lower rows have smaller numbers.
      row--;
      if(screen.tryLandPiece(this)) {
        mode = 0;
      }
    }
  }
}
