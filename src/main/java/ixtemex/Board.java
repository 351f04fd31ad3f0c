/*
 * Holds the state of one level of an area-claiming game: a packed cell map, the sprites, the
 * floating texts and the timers that drive them. The map is a 156 by 120 playfield inside a
 * five-cell margin. loadLevel reads a header, an enemy list, a run-length map and background
 * pixels from a record store or a resource stream, then renders the board into the back image.
 * While the player draws, revealCell lays trail cells. updateTerritory then walks that trail and
 * flood-fills the regions on each side; a region holding no enemy becomes claimed cells through
 * redraw. Claimed cells feed bonusPending, which update turns into score and a claimed percentage,
 * while pause, resume, start and restart carry the deadlines across interruptions.
 */
package ixtemex;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Board {
  Ixtemex app = null;
  byte phase = 0;

  int gridWidth;
  int gridHeight;

  static final byte CELL_EMPTY = 0;
  static final byte CELL_NONE = 0;

  // 2 bits per cell, 4 cells packed into each byte along x
  byte[][] cellBits = null;
  /**
   * Marks, in playfield coordinates (no margin offset), the cells reached by the current flood
   * fill; redraw(true) turns them into claimed cells.
   */
  boolean[][] visited = null;
  /**
   * Playfield cells covered by the shape of a moving enemy, rebuilt by updateTerritory; a fill
   * that reaches one gives up.
   */
  boolean[][] blocked = null;
  
  /**
   * Index of the top entry of the fill stack, -1 when it is empty.
   */
  int pathLen = -1;

  /**
   * Explicit stack of the flood fill with one entry per visited cell, so gridWidth*gridHeight
   * entries are always enough; the two flags of an entry record which neighbour is tried next.
   */
  byte[] pathX = null, pathY = null;
  boolean[] pathTurned = null, pathSide = null;

  byte spawnerCount = 0;
  /**
   * Item templates; update copies a random one into a free sprite slot.
   */
  Actor[] spawners = null;

  byte slotCount = 0;
  /**
   * Slot 0 is the player, slots 1 to the enemy count hold the level's enemies, and the rest stay
   * null until update spawns an item there.
   */
  Actor[] sprites = null;

  byte messageCount = 0;
  FloatingText[] messages = null;

  Image bufferImage = null;
  Graphics bufferGraphics = null;
  DirectGraphics bufferDirect = null;
  /**
   * Background of the level, one 4444-format pixel per board cell, 166 by 130.
   */
  short[] pixelBuffer = null;

  Image backImage = null;
  Graphics backGraphics = null;
  DirectGraphics backDirect = null;
  /**
   * Composed board frame that redraw and setCell write and redraw copies onto the back image.
   */
  short[] screenPixels = null;

  int pendingKey = 0;
  /**
   * Board coordinates of the newest trail cell, -1 while there is none; updateTerritory starts its
   * walk here and resets them.
   */
  int curX = -1;
  int curY = -1;
  /**
   * Board coordinates of the last cell revealCell refused because it was not empty.
   */
  int hitX = -1;
  int hitY = -1;

  /**
   * Number of redraw calls since updateTerritory reset it; at 0 redraw leaves trail cells as
   * trail, after that it claims them.
   */
  byte passCount = 0;
  boolean visitedCleared = false;
  byte lives = 3;

  int score = 0;
  /**
   * Claimed cells and bonus units not yet paid out as score.
   */
  int bonusPending = 0;
  /**
   * Tenths of a point paid per pending unit; a level header may set it from 1 to 10.
   */
  int scoreFactor = 3;

  int claimedCells = 0;
  /**
   * One hundredth of the cells the level requires, so claimedCells / targetCells is the percent
   * shown.
   */
  int targetCells = 0;

  long lastTick = 0L;
  long tickInterval = 0L;
  /**
   * lastTick minus the pause time, kept while paused and added back by resume.
   */
  long savedTickDelta = 0L;
  byte timerTicks = 0;
  long nextSpawn = 0L;
  /**
   * Bound in seconds for the random gap between spawns; delays run from 0 to one less than this.
   */
  long spawnDelayMax = 0L;
  long pausedSpawn = 0L;
  long nextSpeedTick = 0L;
  long speedPeriod = 0L;
  long pausedSpeed = 0L;

  boolean freezeRequested = false;
  /**
   * Time at which frozen enemies resume, 0 while no freeze runs; freezeRequested is turned into it
   * by update.
   */
  long freezeUntil = 0L;

  Random random;

  /**
   * Fixes the playfield size, allocates the fill arrays and loads the level, throwing a
   * RuntimeException if loading fails. It then builds seven item templates with kinds KIND_ITEM to
   * KIND_ITEM+6 and images "b1" to "b7", and three floating texts.
   */
  public Board(Ixtemex app, boolean unusedFlag, boolean fromStore, int levelPos) {
    this.app=app;
    phase=0;
    random = new Random();

    gridWidth = 156;
    gridHeight = 120;

    visited = new boolean[gridWidth][gridHeight];
    blocked = new boolean[gridWidth][gridHeight];

    pathX = new byte[gridWidth * gridHeight];
    pathY = new byte[gridWidth * gridHeight];
    pathTurned = new boolean[gridWidth * gridHeight];
    pathSide = new boolean[gridWidth * gridHeight];

    tickInterval = 1000;
    if(!this.loadLevel(unusedFlag, fromStore, levelPos)) {
      throw new RuntimeException(Commands.msgCantOpenFile);
    }
    this.spawnerCount = 7;
    this.spawners = new Actor[this.spawnerCount];

    for(int spawner = 0; spawner < this.spawnerCount; ++spawner) {
      this.spawners[spawner] = new Actor(this, -1, (byte)(Actor.KIND_ITEM + spawner), (byte)0, new StringBuffer().append("b").append(spawner+1).toString());
    }

    this.messageCount = 3;
    this.messages = new FloatingText[this.messageCount];

    for(int message = 0; message < this.messageCount; ++message) {
      this.messages[message] = new FloatingText();
    }

    ((Player)this.sprites[0]).died = true;
    app.state = Ixtemex.STATE_LOADING;
  }

  /**
   * Returns false after closing its sources if anything throws, true otherwise. Six header bytes
   * give the enemy count, a player factor, spare slots, spawn delay bound in seconds, speed period
   * in seconds and score factor; two bytes per enemy and a big-endian map length follow. A stored
   * level keeps these in record levelPos and the map plus an encoded image in the next record; a
   * resource keeps them in sequence after levelPos bytes, with raw pixels instead of an image.
   */
  public boolean loadLevel(boolean unusedFlag, boolean fromStore, int levelPos) {
    RecordStore store = null;
    DataInputStream stream = null;
    byte[] mapData = null;
    int wallCells = 0;
    int columns = 42;

    // Forty-two columns of four cells cover 168 cells, enough for the 166-cell board width; 130
    // rows match the board height.
    this.cellBits =new byte[columns][130];
    Hud.initBoard(cellBits, columns);

    byte enemyCount;
    int mapLength;
    try {
      byte[] data = new byte[6];
      if(fromStore) {
        store = RecordStore.openRecordStore("lp", false);
        data = store.getRecord(levelPos);
      } else {
        InputStream in = (new Object()).getClass().getResourceAsStream(app.demoPath);
        if(in == null) {
          throw new IOException(Commands.msgCantOpenFile);
        }

        stream = new DataInputStream(in);
        if(stream == null) {
          throw new IOException(Commands.msgCantOpenFile);
        }

        stream.skip(levelPos);
        stream.readFully(data);
      }

      int offset = 0;
      enemyCount = data[0];
      // Player plus enemies plus data[2] spare slots for spawned items; a header of 4 enemies and
      // 3 spares gives 8 slots.
      this.slotCount = (byte)(data[0] + data[2] + 1);
      this.spawnDelayMax = data[3];
      this.speedPeriod = data[4] * 1000;
      if(data[5] > 0 && data[5] <= 10) {
        this.scoreFactor = data[5];
      }

      this.sprites = new Actor[this.slotCount];
      // With data[1] = 13 the value passed to Player ranges from 70 to 129.
      this.sprites[0] = new Player(this, 0, (70 + Math.abs(this.random.nextInt()) % 60) * data[1] / 13);
      // Stored enemy pairs follow the header in the same record from offset 6; streamed ones are
      // read into a fresh array starting at 0.
      if(fromStore) {
        offset = 6;
      } else {
        data = new byte[enemyCount * 2];
        stream.readFully(data);
      }

      for(int enemy = 0; enemy < enemyCount; ++enemy) {
        String imageName;
        switch(data[offset + enemy * 2]) {
        case Actor.KIND_ENEMY:
          switch(Math.abs(this.random.nextInt()) % 3) {
          case 0:
            imageName = "gb";
            break;
          case 1:
            imageName = "rb";
            break;
          default:
            imageName = "bb";
            break;
          }
          break;
        case Actor.KIND_BOUNCER:
          imageName = "hb";
          break;
        case Actor.KIND_FIXED:
          imageName = "br";
          break;
        default:
          imageName = null;
          break;
        }

        this.sprites[enemy + 1] = new Actor(this, enemy + 1, data[offset + enemy * 2], data[offset + enemy * 2 + 1], imageName);
      }

      if(fromStore) {
        offset += enemyCount * 2;
      } else {
        data = new byte[2];
        stream.readFully(data);
      }

      // Bytes 0x01 and 0x2C give 300; the mask on the low byte keeps its sign extension out of the
      // result.
      mapLength = (data[offset] << 8 & '\uff00') | data[offset + 1] & 255;
      if(fromStore) {
        // the map data is followed by the background image in the same record
        byte[] record = store.getRecord(levelPos + 1);
        int imageOffset;
        if(mapLength > 0) {
          mapData = new byte[mapLength];

          for(int index = 0; index < mapLength; ++index) {
            mapData[index] = record[index];
          }
          imageOffset = mapLength;
        } else {
          imageOffset = 0;
        }

        // A decoded image is immutable and has no Graphics, so it is drawn onto a mutable copy
        // whose Graphics feed DirectGraphics.getPixels.
        Image renderedImage = Image.createImage(record, imageOffset, record.length - imageOffset);
        Image sourceImage = Image.createImage(renderedImage.getWidth(), renderedImage.getHeight());
        Graphics imageGraphics = sourceImage.getGraphics();
        imageGraphics.drawImage(renderedImage, 0, 0, 20);
        DirectGraphics imageDirect = DirectUtils.getDirectGraphics(imageGraphics);
        this.pixelBuffer = new short[renderedImage.getWidth() * renderedImage.getHeight()];
        imageDirect.getPixels(this.pixelBuffer, 0, renderedImage.getWidth(), 0, 0, renderedImage.getWidth(), renderedImage.getHeight(), 4444);
      } else {
        if(mapLength > 0) {
          mapData = new byte[mapLength];
          stream.readFully(mapData);
        }

        // 21580 is 166 times 130, one pixel per board cell.
        this.pixelBuffer = SpriteImage.readPixels(stream, 21580);
      }

      this.backImage =Image.createImage(Hud.screenWidth, Hud.screenHeight);
      this.backGraphics = this.backImage.getGraphics();
      this.backDirect = DirectUtils.getDirectGraphics(this.backGraphics);
      // 166 x 130 board pixels
      this.screenPixels = new short[21580];
      if(fromStore) {
        store.closeRecordStore();
      } else {
        stream.close();
      }
    } catch (Exception e) {
      try {
        if(store != null) {
          store.closeRecordStore();
        }
        if(stream != null) {
          stream.close();
        }
      } catch (Exception closing) {
      }
      return false;
    }

    // run-length encoded map: 15-bit run length, top bit selects empty or wall
    if(mapData != null) {
      int runPos = 0;
      // Bytes 0x80 and 0x9C give a wall run of 156 cells, one full playfield row; runs carry over
      // row ends.
      int runLength = (mapData[0] << 8 & 0x7f00) | mapData[1] & 255;
      int readPos = 2;
      byte runType = (byte)((mapData[0] & 128) == 0?0:3);
      int y = 0;
      decode:
      while(true) {
        if(y >= this.gridHeight) {
          break;
        }

        int x = 0;

        while(x < this.gridWidth) {
          if(runPos >= runLength) {
            // Running out of runs leaves the remaining cells as they were.
            if(readPos >= mapLength) {
              break decode;
            }

            runLength = (mapData[readPos] << 8 & 0x7f00) | mapData[readPos + 1] & 255;
            runType = (byte)((mapData[readPos] & 128) == 0?0:3);
            readPos += 2;
            runPos = 0;
          }

          if(runType != 0) {
            ++wallCells;
          }

          // Map cells land inside the five-cell margin, and each wall cell is counted for the
          // target.
          this.setCell(5 + x, 5 + y, runType);
          ++x;
          ++runPos;
        }

        ++y;
      }
    }

    for(int enemy = 0; enemy < enemyCount; ++enemy) {
      if(this.sprites[enemy + 1].kind == Actor.KIND_ENEMY || this.sprites[enemy + 1].kind == Actor.KIND_BOUNCER) {
        // Moving enemies are placed at random playfield positions until both isBlocked checks
        // report false; fixed ones keep their place.
        while(this.sprites[enemy + 1].isBlocked(true) || this.sprites[enemy + 1].isBlocked(false)) {
          this.sprites[enemy + 1].startX = this.sprites[enemy + 1].posX = Math.abs(this.random.nextInt()) % (this.gridWidth - this.sprites[enemy + 1].width) + 5;
          this.sprites[enemy + 1].startY = this.sprites[enemy + 1].posY = Math.abs(this.random.nextInt()) % (this.gridHeight - this.sprites[enemy + 1].height) + 5;
        }
      }
    }

    // With no walls and 4 enemies, 18720 × 12 / 20 = 11232, and dividing by 100 gives 112, so
    // 11200 claimed cells show 100 percent; more than 8 enemies sets the goal at half the free
    // cells.
    this.targetCells = enemyCount > 8 ? (this.gridWidth * this.gridHeight - wallCells) / 2 : (this.gridWidth * this.gridHeight - wallCells) * (16 - enemyCount) / 20;
    this.targetCells /= 100;
    Hud.drawBackground(this.backGraphics, this.backDirect);
    this.app.gameCanvas.drawLives(this.backDirect, this.lives);
    this.redraw(false);
    this.phase = 0;
    return true;
  }

  /**
   * Rebuilds screenPixels for the whole board row by row and copies it onto the back image at the
   * board offset. Empty cells get the fixed empty colour, walls and claimed cells the background
   * pixel, and trail cells their trail pixel on the first pass only. Because setCell counts each
   * cell set to claimed, cells converted here add to bonusPending and claimedCells.
   */
  public void redraw(boolean fillVisited) {
    int pixel = 0;
    int y = 0;

    while(true) {
      while(y < 130) {
        int x = 0;

        while(x < 166) {
          byte cell = 0;
          // visited is indexed without the margin, so board cell (x, y) maps to visited[x - 5][y -
          // 5].
          if(fillVisited && x >= 5 && x < 161 && y >= 5 && y < 125 && this.visited[x - 5][y - 5]) {
            this.setCell(x, y, (byte)2);
            cell = 2;
          } else {
            cell = this.getCell(x, y);
          }

          if(cell == 1) {
            // trail cells become claimed once a pass has been drawn
            if(this.passCount > 0) {
              this.setCell(x, y, (byte)2);
              this.screenPixels[pixel] = this.pixelBuffer[pixel];
            }
          } else {
            this.screenPixels[pixel] = cell == 0?-4096:this.pixelBuffer[pixel];
          }

          ++x;
          ++pixel;
        }

        ++y;
      }

      this.backDirect.drawPixels(this.screenPixels, false, 0, 166, this.app.gameCanvas.boardX, this.app.gameCanvas.boardY, 166, 130, 0, 4444);
      ++this.passCount;
      return;
    }
  }

  public void revealCell(int x, int y) {
    // The bits are read directly, without getCell's range check, so x and y must lie on the board.
    if((byte)(this.cellBits[x/4][y]>> (3 - x % 4) * 2 & 3) == 0) {
      // An empty cell becomes trail, gets a one-pixel mark on the back image and becomes the trail
      // head.
      this.setCell(x, y, (byte)1);
      this.backGraphics.setColor(16777215);
      this.backGraphics.fillRect(this.app.gameCanvas.boardX + x, this.app.gameCanvas.boardY + y, 1, 1);
      this.curX = x;
      this.curY = y;
    } else {
      this.hitX = x;
      this.hitY = y;
    }

  }

  public void setCell(int x, int y, byte value) {
    if(x < 0 || x >= 166 || y < 0 || y >= 130) {
      return;
    }

    // For x = 5 the cell sits in column 1 at shift (3 - 1) × 2 = 4, bits 4 and 5; the leftmost of
    // four cells uses the top bits. Values are expected in 0..3.
    cellBits[x / 4][y] &= ~(3 << (3 - x % 4) * 2);
    cellBits[x / 4][y] |= value << (3 - x % 4) * 2;
    // Empty and trail cells set their pixel at once; a claimed cell counts toward score and
    // percent on every call, whatever the cell held before; a wall changes only the bits.
    if(value == 0) {
      this.screenPixels[y*166+x]=-4096;
    } else if(value == 1) {
      this.screenPixels[y*166+x]=-1;
    } else if(value == 2) {
      ++this.bonusPending;
      ++this.claimedCells;
    }
  }

  public byte getCell(int x, int y) {
    // -1 off the board, which callers treat as neither blank nor trail.
    return x >= 0 && x < 166 && y >= 0 && y < 130?(byte)(cellBits[x / 4][y] >> (3 - x % 4) * 2 & 3):-1;
  }

  public boolean isBlank(int x, int y, boolean includeCursor) {
    // With includeCursor the trail head counts as blank even though it holds trail.
    return includeCursor && x == this.curX && y == this.curY?true:this.getCell(x, y) == 0;
  }

  public boolean isTrail(int x, int y) {
    return this.getCell(x, y) == 1;
  }

  // direction of the next trail cell: 0 up, 1 right, 2 down, 3 left, -1 none
  public byte nextStep(int x, int y, int prevX, int prevY) {
    // Skipping the previous cell keeps the walk from turning back; where several trail cells
    // touch, the first in the listed order wins.
    if(this.getCell(x, y) != 1) {
      return -1;
    }
    if((x != prevX || y - 1 != prevY) && this.getCell(x, y - 1) == 1) {
      return 0;
    }
    if((x + 1 != prevX || y != prevY) && this.getCell(x + 1, y) == 1) {
      return 1;
    }
    if((x != prevX || y + 1 != prevY) && this.getCell(x, y + 1) == 1) {
      return 2;
    }
    if((x - 1 != prevX || y != prevY) && this.getCell(x - 1, y) == 1) {
      return 3;
    }
    return -1;
  }

  /**
   * Walks the trail one cell at a time from its head. At each step it floods the cells beside the
   * current cell, perpendicular to the step, on both sides until each side's fill has reached an
   * empty cell. Unless the fills already redrew twice, a last redraw with passCount 2 turns the
   * trail itself into claimed cells.
   */
  public void updateTerritory() {
    for(int x = 0; x < this.gridWidth; ++x) {
      for(int y = 0; y < this.gridHeight; ++y) {
        this.blocked[x][y] = false;
      }
    }

    // cells covered by enemies stop the fill of their region
    for(int slot = 1; slot < this.slotCount; ++slot) {
      if(this.sprites[slot] != null && this.sprites[slot].kind != Actor.KIND_FIXED && this.sprites[slot].kind < Actor.KIND_ITEM) {
        int left = this.sprites[slot].posX - 5;
        int top = this.sprites[slot].posY - 5;

        for(int dx = 0; dx < this.sprites[slot].width; ++dx) {
          for(int dy = 0; dy < this.sprites[slot].height; ++dy) {
            if(this.sprites[slot].shape[dx][dy] && dx + left >= 0 && dx + left < this.gridWidth && dy + top >= 0 && dy + top < this.gridHeight) {
              this.blocked[dx + left][dy + top] = true;
            }
          }
        }
      }
    }

    boolean leftDone = false;
    boolean rightDone = false;
    int x = this.curX;
    int y = this.curY;
    int prevX = -1;
    int prevY = -1;
    byte steps = 0;
    this.passCount = 0;
    walk:
    while(!leftDone || !rightDone) {
      byte direction = this.nextStep(x, y, prevX, prevY);
      int rightX = x;
      int leftX = x;
      prevX = x;
      int rightY = y;
      int leftY = y;
      prevY = y;
      // Moving up from (10, 20), the left cell is (9, 20), the right cell (11, 20) and the next
      // trail cell (10, 19).
      switch(direction) {
      case 0:
        leftX = x - 1;
        rightX = x + 1;
        --y;
        break;
      case 1:
        leftY = y - 1;
        rightY = y + 1;
        ++x;
        break;
      case 2:
        leftX = x + 1;
        rightX = x - 1;
        ++y;
        break;
      case 3:
        leftY = y + 1;
        rightY = y - 1;
        --x;
        break;
      default:
        this.clearVisited();
        break walk;
      }

      // The walk ends once previousSteps reaches 101, so at most 101 steps run fills and the byte
      // counter never overflows.
      byte previousSteps = steps++;
      if(previousSteps > 100) {
        break;
      }

      // floodFillRegion takes playfield coordinates, hence the -5; a side is done once its fill
      // visited any cell, whether it claimed the region or stopped at an enemy.
      if(!leftDone && this.floodFillRegion(leftX - 5, leftY - 5)) {
        leftDone = true;
      }

      if(!rightDone && this.floodFillRegion(rightX - 5, rightY - 5)) {
        rightDone = true;
      }
    }

    // Fewer than two redraws means trail cells may still be trail.
    if(this.passCount < 2) {
      this.passCount = 2;
      this.clearVisited();
      this.redraw(true);
    }

    this.curY = -1;
    this.curX = -1;
  }

  public void clearVisited() {
    // visitedCleared makes the clear run once until a completed fill resets it, so repeated
    // calls inside one walk keep the visited marks.
    if(this.visitedCleared) {
      return;
    }

    this.visitedCleared = true;

    for(int x = 0; x < this.gridWidth; ++x) {
      for(int y = 0; y < this.gridHeight; ++y) {
        this.visited[x][y] = false;
      }
    }
  }

  // iterative fill using the path arrays as an explicit stack
  public boolean floodFillRegion(int startX, int startY) {
    // Depth-first fill of the empty playfield region holding the start cell, trying neighbours up,
    // right, down, left. It returns true if any cell was visited. It stops without claiming when
    // it meets a blocked cell or an empty cell outside the playfield; when the stack empties
    // normally it claims the region through redraw(true). A start cell that is not empty returns
    // false at once.
    boolean filled = false;
    int resumed = 0;
    int x = startX;
    int y = startY;
    this.pathLen = -1;
    // States: 0 tests the current cell, 1 pushes it and steps up, 2, 3 and 4 step right, down and
    // left from the top entry, 5 picks the next direction or pops, -1 aborts.
    byte state = 0;
    this.clearVisited();

    while(true) {
      switch(state) {
      case -1:
        break;
      case 0: {
        boolean blank = this.isBlank(5 + x, 5 + y, false);
        if(x < 0 || x >= this.gridWidth || y < 0 || y >= this.gridHeight) {
          if(blank) {
            state = -1;
            continue;
          }

          // A non-blank cell outside the playfield acts like a wall.
          state = 5;
        } else {
          if(blank && !this.visited[x][y]) {
            if(this.blocked[x][y]) {
              state = -1;
              continue;
            }

            filled = true;
            this.visited[x][y] = true;
            state = 1;
            continue;
          }

          state = 5;
        }
        continue;
      }
      case 1:
        ++this.pathLen;
        // stored shifted by 120 so the coordinates fit in a byte
        this.pathX[this.pathLen] = (byte)(x - 120);
        this.pathY[this.pathLen] = (byte)(y - 120);
        this.pathTurned[this.pathLen] = false;
        this.pathSide[this.pathLen] = false;
        y--;
        state = 0;
        continue;
      case 2:
        if(resumed != 0) {
          resumed = 0;
        } else {
          // Unless just resumed, y + 1 undoes the step up so x + 1 reaches the entry's right
          // neighbour.
          ++y;
        }

        ++x;
        this.pathSide[this.pathLen] = true;
        state = 0;
        continue;
      case 3:
        if(resumed != 0) {
          resumed = 0;
        } else {
          --x;
        }

        ++y;
        this.pathTurned[this.pathLen] = true;
        this.pathSide[this.pathLen] = false;
        state = 0;
        continue;
      case 4:
        if(resumed != 0) {
          resumed = 0;
        } else {
          --y;
        }

        --x;
        this.pathSide[this.pathLen] = true;
        state = 0;
        continue;
      case 5:
        if(this.pathLen < 0) {
          break;
        }
        // Flag pairs in order: both false after up, side only after right, turned only after down,
        // both true once all four are done.
        if(!this.pathTurned[this.pathLen] && !this.pathSide[this.pathLen]) {
          state = 2;
          continue;
        }
        if(!this.pathTurned[this.pathLen] && this.pathSide[this.pathLen]) {
          state = 3;
          continue;
        }
        if(this.pathTurned[this.pathLen] && !this.pathSide[this.pathLen]) {
          state = 4;
          continue;
        }
        if(this.pathTurned[this.pathLen] && this.pathSide[this.pathLen]) {
          --this.pathLen;
          if(this.pathLen < 0) {
            break;
          }

          // After a pop, x and y are the parent's own cell, so resumed skips the undo step of the
          // next move.
          x = this.pathX[this.pathLen] + 120;
          y = this.pathY[this.pathLen] + 120;
          resumed = 1;
        }
        continue;
      default:
        continue;
      }

      // Resetting visitedCleared makes the next fill clear these marks; only a normal finish
      // (state 5) claims the region.
      if(filled) {
        this.visitedCleared = false;
        if(state == 5) {
          this.redraw(true);
        }
      }

      return filled;
    }
  }

  /**
   * Sets each deadline from now: the first spawn 0 to spawnDelayMax - 1 seconds ahead (0 to 4 s
   * for a bound of 5), the first speed-up one period ahead. It also zeroes the timer and draws
   * score, percent, timer and lives.
   */
  public void start() {
    long now = System.currentTimeMillis();
    this.nextSpawn = now + Math.abs(this.random.nextInt() % this.spawnDelayMax) * 1000L;
    this.nextSpeedTick = now + this.speedPeriod;
    this.lastTick = now;
    this.savedTickDelta = 0L;
    this.timerTicks = 0;

    int index;
    for(index = 0; index < this.slotCount; ++index) {
      if(this.sprites[index] != null) {
        this.sprites[index].setTime(now);
      }
    }

    for(index = 0; index < this.messageCount; ++index) {
      this.messages[index].stop(now);
    }

    Hud.drawScore(this.backGraphics,score);
    Hud.drawPercent(this.backGraphics,this.claimedCells / this.targetCells);
    Hud.drawTimer(this.backGraphics,this.timerTicks);
    this.app.gameCanvas.drawLives(this.backDirect, this.lives);
  }

  /**
   * Zeroes the board deadlines and resets sprite and message timing to now; the deadlines stay 0
   * until start, resume or restart sets them.
   */
  public void resetTimers() {
    long now = System.currentTimeMillis();
    this.savedTickDelta = 0L;
    this.lastTick = 0L;
    this.nextSpeedTick = 0L;
    this.nextSpawn = 0L;

    int index;
    for(index = 0; index < this.slotCount; ++index) {
      if(this.sprites[index] != null) {
        this.sprites[index].resetTime(now);
      }
    }

    for(index = 0; index < this.messageCount; ++index) {
      this.messages[index].reset(now);
    }

  }

  /**
   * Stores the time left to each deadline as an offset from now. If the last tick was 300 ms ago,
   * savedTickDelta is -300, so resume sets lastTick 300 ms before its own now and the partial
   * second is kept. With enemiesOnly only sprites that are neither the player nor items are
   * paused, as the freeze item does.
   */
  public void pause(boolean enemiesOnly) {
    long now = System.currentTimeMillis();
    if(!enemiesOnly) {
      this.pausedSpawn = this.nextSpawn - now;
      this.pausedSpeed = this.nextSpeedTick - now;
      this.nextSpawn = 0L;
      this.savedTickDelta = this.lastTick - now;
      this.lastTick = 0L;

      for(int message = 0; message < this.messageCount; ++message) {
        this.messages[message].pause(now);
      }
    }

    for(int slot = 0; slot < this.slotCount; ++slot) {
      if(this.sprites[slot] != null && (!enemiesOnly || this.sprites[slot].kind != Actor.KIND_PLAYER && this.sprites[slot].kind < Actor.KIND_ITEM)) {
        this.sprites[slot].saveRemainder(now);
      }
    }

  }

  /**
   * Adds the offsets saved by pause to the current time, with the same enemiesOnly rule.
   */
  public void resume(boolean enemiesOnly) {
    long now = System.currentTimeMillis();
    if(!enemiesOnly) {
      this.nextSpawn = now + this.pausedSpawn;
      this.nextSpeedTick = now + this.pausedSpeed;
      this.lastTick = now + this.savedTickDelta;
      this.savedTickDelta = 0L;

      for(int message = 0; message < this.messageCount; ++message) {
        this.messages[message].resume(now);
      }
    }

    for(int slot = 0; slot < this.slotCount; ++slot) {
      if(this.sprites[slot] != null && (!enemiesOnly || this.sprites[slot].kind != Actor.KIND_PLAYER && this.sprites[slot].kind < Actor.KIND_ITEM)) {
        this.sprites[slot].applyRemainder(now);
      }
    }

  }

  /**
   * Like start, but also resets each sprite's state and leaves the HUD and messages alone;
   * nextLife uses it.
   */
  public void restart() {
    long now = System.currentTimeMillis();
    this.nextSpawn = now + Math.abs(this.random.nextInt() % this.spawnDelayMax) * 1000L;
    this.nextSpeedTick = now + this.speedPeriod;
    this.lastTick = now;
    this.savedTickDelta = 0L;
    this.timerTicks = 0;

    for(int slot = 0; slot < this.slotCount; ++slot) {
      if(this.sprites[slot] != null) {
        this.sprites[slot].resetState();
        this.sprites[slot].setTime(now);
      }
    }

  }

  public void update(long now) {
    int index;
    // lastTick moves by one interval rather than to now, so after a stall the missed ticks are
    // counted one per call.
    if(now > this.lastTick + this.tickInterval) {
      this.lastTick += this.tickInterval;
      if(this.app.state == Ixtemex.STATE_PLAYING) {
        // The level counter wraps after 99 ticks, which erases the player's trail.
        if(this.timerTicks < 0 || this.timerTicks > 99) {
          this.timerTicks = 0;
          ((Player)this.sprites[0]).eraseTrail();
        }

        // The value drawn is the count before the increment.
        Hud.drawTimer(this.backGraphics, this.timerTicks++);
      }
    }

    // A first freeze pauses the enemies for 5 s; another freeze while one runs adds 5 s more.
    if(this.freezeRequested) {
      if(this.freezeUntil == 0L) {
        this.pause(true);
        this.freezeUntil = now + 5000L;
      } else {
        this.freezeUntil += 5000L;
      }

      this.freezeRequested = false;
    }

    if(this.freezeUntil != 0L && this.freezeUntil < now) {
      this.resume(true);
      this.freezeUntil = 0L;
    }

    for(index = 0; index < this.slotCount; ++index) {
      if(this.sprites[index] != null) {
        this.sprites[index].update(now);
      }
    }

    for(index = 0; index < this.messageCount; ++index) {
      if(this.messages[index] != null) {
        this.messages[index].update(now);
      }
    }

    int slot;
    int spawner;
    // The item goes into the first null slot; with every slot taken nothing appears, yet the next
    // spawn is still scheduled.
    if(now > this.nextSpawn) {
      spawner = Math.abs(this.random.nextInt() % this.spawnerCount);

      for(slot = 0; slot < this.slotCount; ++slot) {
        if(this.sprites[slot] == null) {
          break;
        }
      }

      if(slot < this.slotCount) {
        this.sprites[slot] = this.spawners[spawner].copyAt(Math.abs(this.random.nextInt()), Math.abs(this.random.nextInt()), slot);
      }

      this.nextSpawn = now + Math.abs(this.random.nextInt() % this.spawnDelayMax) * 1000L;
    }

    // Every sprite, the player included, speeds up; the deadline moves one period from its old
    // value, keeping the rhythm.
    if(now > this.nextSpeedTick) {
      slot = 0;

      while(true) {
        if(slot >= this.slotCount) {
          this.nextSpeedTick += this.speedPeriod;
          break;
        }

        if(this.sprites[slot] != null) {
          this.sprites[slot].speedUp();
        }

        ++slot;
      }
    }

    // Points are bonusPending*scoreFactor/10; only whole points are paid and the remainder is
    // kept. With 25 cells and factor 3, 7 points are paid and 25-70/3=2 cells remain.
    if(this.bonusPending * this.scoreFactor / 10 > 0) {
      this.showMessage(this.sprites[0].posX, this.sprites[0].posY, new StringBuffer().append("+").append(this.bonusPending * this.scoreFactor / 10).toString());
      int points = this.bonusPending * this.scoreFactor / 10;
      this.score += points;
      // The units spent are points × 10 / scoreFactor, rounded down.
      this.bonusPending -= points * 10 / this.scoreFactor;
      Hud.drawScore(this.backGraphics,this.score);
      Hud.drawPercent(this.backGraphics,this.claimedCells / this.targetCells);
      // Reaching 100 percent ends the level: a win while more levels remain, game over after the
      // last.
      if(this.claimedCells / this.targetCells >= 100) {
        if(this.app.levelIndex < this.app.levelCount - 1) {
          this.app.state = Ixtemex.STATE_WIN;
        } else {
          this.app.state = Ixtemex.STATE_GAME_OVER;
        }
      }
    }

    if(this.app.state == Ixtemex.STATE_GAME_OVER || this.app.state == Ixtemex.STATE_NEXT_LEVEL) {
      this.sprites[0] = null;
    }

  }

  /**
   * Effects apply only when the collector is slot 0, the player; the item slot is emptied
   * afterwards either way, and slot 0 is never cleared. The points bonus adds 1000 units, which at
   * factor 3 update pays as 300 points and shows as "+300" instead of a text here.
   */
  public void applyBonus(int slot, int bonusType, int collector) {
    if(collector == 0) {
      String message = null;
      int index = 0;
      switch(bonusType) {
      case Actor.KIND_POINTS:
        bonusPending += 1000;
        break;
      case Actor.KIND_TIME:
        message = "+time";
        // Forty ticks come off the timer, never below 0.
        timerTicks -= 40;
        if(timerTicks < 0) {
          timerTicks = 0;
        }
        break;
      case Actor.KIND_LIFE:
        message = "+life";
        // Lives stop at Hud.maxLives; the count is drawn after the increment.
        if(lives < Hud.maxLives) {
          this.app.gameCanvas.drawLives(backDirect,++lives);
        }
        break;
      case Actor.KIND_FREEZE:
        freezeRequested = true;
        message = "stop";
        break;
      case Actor.KIND_SPEED_UP:
        message = "speed up";

        for(index = 0; index < this.slotCount; ++index) {
          if(this.sprites[index] != null) {
            this.sprites[index].speedUpFast();
          }
        }
        break;
      case Actor.KIND_SPEED_DOWN:
        message = "speed down";

        for(index = 0; index < this.slotCount; ++index) {
          if(this.sprites[index] != null) {
            this.sprites[index].slowDown();
          }
        }
        break;
      case Actor.KIND_RICOCHET:
        message = "recochet";

        // Ricochet starts at slot 1, so the player is not affected, while both speed effects reach
        // every sprite.
        for(index = 1; index < this.slotCount; ++index) {
          if(this.sprites[index] != null) {
            this.sprites[index].forceTurn = true;
          }
        }
        break;
      default:
        break;
      }

      if(message != null) {
        this.showMessage(this.sprites[slot].posX, this.sprites[slot].posY, message);
      }
    }

    if(slot != 0) {
      this.sprites[slot] = null;
    }

  }

  /**
   * Lives are checked before the decrement: with one life left play goes on at 0, and the next
   * call ends the game. The sprites are reset in both cases.
   */
  public void nextLife() {
    this.restart();
    if(this.lives > 0) {
      Hud.drawTimer(this.backGraphics, this.timerTicks);
      this.app.gameCanvas.drawLives(this.backDirect, --this.lives);
    } else {
      this.app.state = Ixtemex.STATE_GAME_OVER;
    }

  }

  public void showMessage(int x, int y, String text) {
    int message = 0;

    // The first free message shows the text; if all three are busy the text is dropped.
    do {
      if(message >= this.messageCount) {
        return;
      }
    } while(!this.messages[message++].start(x, y, text));

  }

}
