/*
 * Models one actor on the board: an enemy, bouncer, fixed mover, the player or a bonus item. Each
 * actor keeps a separate clock per axis, and update moves it one pixel on an axis whenever time
 * passes that clock plus the axis step, so a smaller step means faster motion. Each pixel move
 * runs through step, which asks isBlocked (and fillArea for bouncers) about the next position,
 * checks other actors with findCollision, turns through computeBounce and applyBounce, then calls
 * advance. Collisions read and write the board's cells and the other actors held in board.sprites.
 */
package ixtemex;

import com.nokia.mid.ui.DirectGraphics;

public class Actor {
    /*
Actor
- kind - Kind of Object (Enemy, Player, Item, etc)
- posX, posY
  - top-left position of the sprite
- dirX, dirY
  - current direction of movement (-1, 0 or 1)
 */
    Board board = null;

    /**
     * Time between one-pixel moves on X, so a larger value is slower; speedUp and slowDown change
     * it relative to baseStepX.
     */
    int stepX = 0; /* step size */
    int stepY = 0;

    /* time */
    long timeX = 0;
    long timeY = 0;
    long lastTime = 0; // last time update was called

    /**
     * How far each axis clock was ahead of the pause time, kept so applyRemainder restores the
     * same phase after a pause.
     */
    long remainderX = 0; // time remainder (compared to supplied timestamps)
    long remainderY = 0;

    /**
     * Slot of this actor in board.sprites; findCollision skips it and handleEvent calls pass it to
     * the other side.
     */
    int index = 0;
    byte kind = 0;

    static final byte KIND_NONE = 0;
    static final byte KIND_ENEMY = 1;
    static final byte KIND_BOUNCER = 2;
    static final byte KIND_FIXED = 3;
    static final byte KIND_PLAYER = 4;

    /**
     * Kinds from 11 up are items: they never move and deliver bonuses through handleEvent.
     * KIND_POINTS shares value 11.
     */
    static final byte KIND_ITEM = 11;

    static final byte KIND_POINTS = 11; // KIND_ITEM
    static final byte KIND_TIME = 12;
    static final byte KIND_LIFE = 13;
    static final byte KIND_FREEZE = 14;
    static final byte KIND_SPEED_UP = 15;
    static final byte KIND_SPEED_DOWN = 16;
    static final byte KIND_RICOCHET = 17;

    /* initial state */
    int startX = 0;
    /**
     * resetState restores these only for player and fixed kinds, while step and direction are
     * restored for every kind.
     */
    int startY = 0;

    byte startDirX = 0;
    byte startDirY = 0;

    int baseStepX = 0;
    int baseStepY = 0;

    /* state */
    int posX = 0;
    int posY = 0;

    /**
     * Set from the sprite by loadShape and left at 0 when no shape is given, as during copyAt
     * before it copies them.
     */
    byte width = 0;
    byte height = 0;

    byte dirX = 0;
    byte dirY = 0;

    /* bounce simulation */
    boolean planned = false;
    /**
     * Direction chosen by computeBounce; planned marks it as pending so isBlocked does not compute
     * it again, and applyBounce clears planned when it uses it.
     */
    byte bounceDirX = 0;
    byte bounceDirY = 0;

    /* contents */
    SpriteImage sprite = null;

    /**
     * Indexed [x][y]; true where the sprite pixel's alpha nibble exceeds 3.
     */
    boolean[][] shape = null;
    /**
     * A value of -1 marks a column or row with no solid pixel.
     */
    byte[][] edges = null; // [0] top y and [2] bottom y per column, [3] left x and [1] right x per row

    static final boolean ALWAYS = true;
    static final boolean NEVER = false;

    /**
     * Counter shared by isBlocked and fillArea: 0 means no overlap, DIR_BACK follows a wall hit,
     * and 1, 2, 3 count blocked steps of a bouncer.
     */
    byte collisionState = 0;

    static final byte DIR_NONE = 0;
    static final byte DIR_BACK = -1;

    /* temp */
    boolean blockedByEdge = false; // last hit an edge

    /**
     * Set by Player.collideWith; step then bounces without checking cells, and computeBounce also
     * reverses the other axis.
     */
    boolean forceTurn = false; // used to simulate getting hit (forced turn around)

    /**
     * Selects the rotation in SpriteImage.draw: 0 none, 1, 2 and 3 rotate by 270, 180 and 90
     * degrees.
     */
    byte frame = 0;

    /**
     * The random step is (70 + 0..59) * difficulty / 13, so difficulty 13 gives 70..129,
     * difficulty 26 gives 140..258, and difficulty 0 gives 0.
     */
    public Actor(Board boardArg, int indexArg, byte kindArg, byte difficultyArg, String shapeArg) {
        board = boardArg;

        index = indexArg;
        kind = kindArg;

        /* shape first, so the position can keep it inside the grid */
        if (shapeArg != null) {
            loadShape(shapeArg);
        }

        /* initial position */
        posX = startX = Math.abs(board.random.nextInt()) % (board.gridWidth - width) + 5;

        // Fixed actors always start on row 0; only their column is random.
        if (kindArg == KIND_FIXED) {
            posY = startY = 0;
        } else {
            posY = startY = Math.abs(board.random.nextInt()) % (board.gridHeight - height) + 5;
        }

        // Items get no step or direction; update returns early for these kinds anyway.
        if (kindArg >= KIND_ITEM) /* item */ {
            baseStepX = stepX = 0;
            baseStepY = stepY = 0;
        } else {
            /* speed */
            baseStepX = stepX = (70 + Math.abs(board.random.nextInt()) % 60) * difficultyArg / 13;
            baseStepY = stepY = (70 + Math.abs(board.random.nextInt()) % 60) * difficultyArg / 13;

            /* direction */
            startDirX = dirX = (byte) ((board.random.nextInt() % 2 == 0 ? -1 : 1));
            // nextInt() % 2 is 0 for even values and -1 or 1 for odd ones, so even gives -1 and
            // odd gives 1.
            startDirY = dirY = (byte) ((board.random.nextInt() % 2 == 0 ? -1 : 1));
        }
    }

    /**
     * Builds a duplicate in slot i with difficulty 0 and no shape, so its base steps are 0; x and
     * y are wrapped like the constructor's random values, and the sprite, shape and edge arrays
     * are shared rather than reloaded.
     */
    public Actor copyAt(int x, int y, int i) {
        Actor sprite = new Actor(board, i, kind, (byte) 0, null);

        sprite.posX = x % (board.gridWidth - width) + 5;
        sprite.posY = y % (board.gridHeight - height) + 5;

        sprite.width = width;
        sprite.height = height;

        sprite.sprite = this.sprite;
        sprite.shape = this.shape;
        sprite.edges = this.edges;

        return sprite;
    }

    /**
     * Builds the collision mask from the sprite's 4444 ARGB pixels row by row, in storage order,
     * then finds the first and last solid pixel of every column and row.
     */
    public void loadShape(String shapeArg) {
        /* pixel index */
        int pixelI = 0;

        sprite = SpriteImage.loadSprite(shapeArg, 1);

        width = (byte) sprite.width;
        height = (byte) sprite.height;

        shape = new boolean[width][height];

        /* copy color pixels to boolean map */
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                shape[x][y] = ((sprite.pixels[(pixelI++)] >> 12) & 0x000f) > 3;
            }
        }

        // Sized by the longer side so the per-column and per-row tables both fit.
        edges = new byte[4][Math.max(width, height)];

        /* determine edges */
        for (int x = 0; x < width; ++x) {
            edges[0][x] = edges[2][x] = -1;

            /* above */
            for (int y = 0; y < height; ++y) {
                if (shape[x][y]) {
                    edges[0][x] = (byte) y;
                    break;
                }
            }

            /* below */
            for (int y = height - 1; y >= 0; --y) {
                if (shape[x][y]) {
                    edges[2][x] = (byte) y;
                    break;
                }
            }
        }

        for (int y = 0; y < height; ++y) {
            edges[1][y] = edges[3][y] = -1;

            /* left */
            for (int x = 0; x < width; ++x) {
                if (shape[x][y]) {
                    edges[3][y] = (byte) x;
                    break;
                }
            }

            /* right */
            for (int x = width - 1; x >= 0; --x) {
                if (shape[x][y]) {
                    edges[1][y] = (byte) x;
                    break;
                }
            }
        }
    }

    /**
     * Starting the clocks makes update active, since update does nothing while timeX is 0.
     */
    public void setTime(long time) {
        timeX = timeY = time;

        /* no remainders */
        remainderX = remainderY = 0;
    }

    /**
     * Zero clocks halt this actor in update until setTime or applyRemainder gives them a time
     * again.
     */
    public void resetTime(long time) {
        /* no time elapsed */
        timeX = timeY = 0;

        remainderX = remainderY = 0;
    }

    /**
     * Example: timeX 1050 at time 1000 keeps remainderX 50, and a later applyRemainder(2000) sets
     * timeX to 2050; the zeroed clocks keep update idle in between.
     */
    public void saveRemainder(long time) {
        remainderX = timeX - time;
        remainderY = timeY - time;

        /* null times */
        timeX = timeY = 0;
    }

    public void applyRemainder(long time) {
        timeX = time + remainderX;
        timeY = time + remainderY;

        remainderX = remainderY = 0;

    }

    public void resetState() {
        if (kind == KIND_PLAYER || kind == KIND_FIXED) {
            posX = startX;
            posY = startY;
        }

        stepX = baseStepX;
        stepY = baseStepY;

        dirX = startDirX;
        dirY = startDirY;
    }

    /**
     * A forced turn or a blocked path bounces first. A bouncer whose fillArea returns false (first
     * overlap) is treated as free and only checks actors. Either way the actor then advances one
     * pixel in its possibly new direction.
     */
    public void step(boolean horizontal) {
        byte collisionI = -1;
        if (!forceTurn && (!isBlocked(horizontal) || (kind == KIND_BOUNCER && !fillArea(horizontal)))) {
            if ((collisionI = findCollision(horizontal)) != -1) {
                collideWith(collisionI, horizontal);
            }
        } else {
            /* turn around */
            applyBounce(horizontal);
            forceTurn = false;
        }

        advance(horizontal);
    }

    /**
     * Each axis steps at most once per call and its clock moves by exactly one step, so lag is
     * worked off over later calls. Example: timeX 1000, stepX 100, time 1250 steps and leaves
     * timeX 1100; a call at 1260 steps again.
     */
    public void update(long time) {
        if (timeX == 0 || kind >= KIND_ITEM) {
            return;
        }

        this.lastTime = time; /* last frame */

        if (time > timeX + stepX) {
            timeX += stepX;

            // With dirX 0 the clock still moves, but there is no step.
            if (dirX != 0) {
                step(true);
            }
        }

        if (time > timeY + stepY) {
            timeY += stepY;

            if (dirY != 0) {
                step(false);
            }
        }
    }

    public void advance(boolean horizontal) {
        if (horizontal) {
            posX += dirX;
        } else {
            posY += dirY;
        }
    }

    /**
     * Reports an edge only in the direction of travel, so an actor touching the right side can
     * still move left. Example: width 8 moving right is stopped once posX reaches 158.
     */
    public boolean atEdge(boolean horizontal) {
        /* right edge */
        if (horizontal) {
            if (dirX > 0 && posX + width >= 166) {
                return true;
            }
            /* left edge */
            else if (dirX < 0 && posX <= 0) {
                return true;
            }
        } else {
            /* bottom edge */
            if (dirY > 0 && posY + height >= 130) {
                return true;
            }
            /* top edge */
            else if (dirY < 0 && posY <= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests the shape at the next one-pixel position. Fixed actors block as soon as any solid
     * pixel would lie on a cell that isBlank reports as blank. Other actors block on any non-zero
     * cell. A trail cell (1) notifies slot 0 through handleEvent and ends the scan. A wall (3, or
     * -1 read as 3) sets collisionState to DIR_BACK. When blocked, the bounce is planned before
     * anything moves.
     */
    public boolean isBlocked(boolean horizontal) {
        if (atEdge(horizontal)) {
            /* hit edge */
            blockedByEdge = true;
            return true;
        }

        /* next position with direction */
        int dX = posX + (horizontal ? dirX : 0);
        int dY = posY + (!horizontal ? dirY : 0);

        if (kind == KIND_FIXED) {
            /* check all shape pixels */
            for (int x = 0; x < width; ++x) {
                for (int y = 0; y < height; ++y) {
                    if (shape[y][x] && board.isBlank(dX + y, dY + x, NEVER)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /* check cells under the shape */
        int intersect = 0;

        scan:
        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                if (shape[y][x]) {
                    byte value = board.getCell(dX + y, dY + x);
                    if (value == -1) {
                        value = 0x3;
                    }

                    if (value != 0) {
                        intersect = 1;

                        if (value == 0x1) {
                            board.sprites[0].handleEvent(index);

                            /* player trail hit, stop scanning */
                            break scan;
                        }

                        if (value == 0x3) {
                            /* wall hit */
                            collisionState = DIR_BACK;
                        }
                    }
                }
            }
        }

        if (intersect != 0) {
            if (!planned) {
                computeBounce(horizontal);
            }

            return true;
        } else {
            // Leaving the overlap resets the fillArea sequence for the next hit.
            collisionState = 0;
            return false;
        }
    }

    /**
     * Box test of the next position against every other occupied slot, returning the first slot
     * found or -1. A hit needs a left or right edge of this box in the other's x range and a top
     * or bottom edge in its y range. Example: x span 10..18 against 15..20 misses with dX 10 but
     * hits with dX2 18, since 18 lies in (15, 20].
     */
    public byte findCollision(boolean horizontal) {
        /* next position with direction */
        int dX = posX + (horizontal ? dirX : 0);
        int dY = posY + (!horizontal ? dirY : 0);

        /* simple collision check */
        int dX2 = posX + (horizontal ? dirX : 0) + width;
        int dY2 = posY + (!horizontal ? dirY : 0) + height;

        for (byte i = 0; i < board.slotCount; ++i) {
            if (i != index && board.sprites[i] != null) {
                int left = board.sprites[i].posX;
                int top = board.sprites[i].posY;
                int right = board.sprites[i].posX + board.sprites[i].width;
                int bottom = board.sprites[i].posY + board.sprites[i].height;
                if ((dX >= left && dX < right && ((dY >= top && dY < bottom) || (dY2 > top && dY2 <= bottom))) || (dX2 > left && dX2 <= right && ((dY >= top && dY < bottom) || (dY2 > top && dY2 <= bottom)))) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * On the first blocked step (collisionState 0) it clears the cells under the next position,
     * paints them black on the background and returns false, so the bouncer moves in. Later calls
     * move the counter from 1 to 2 to 3 and return true, as DIR_BACK does, so step turns it.
     */
    public boolean fillArea(boolean horizontal) {
        boolean overlap = false;

        switch (collisionState) {
            // Cases 2 and 1 fall through into an overlap branch after advancing the counter.
            case 2:
                collisionState = 3;
            case Actor.DIR_BACK:
                overlap = true;
                break;
            /* first hit, clear the cells */
            case 0:
                collisionState = 1;
                break;
            case 1:
                collisionState = 2;
            case 3:
                overlap = true;
                break;
        }

        if (overlap) {
            return true;
        }

        board.backGraphics.setColor(0x000000);

        /* next position with direction */
        int dX = posX + (horizontal ? dirX : 0);
        int dY = posY + (!horizontal ? dirY : 0);

        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                if (shape[x][y]) {
                    board.setCell(dX + x, dY + y, (byte) 0);

                    // Background coordinates are the board origin on the canvas plus the cell
                    // position.
                    board.backGraphics.fillRect(board.app.gameCanvas.boardX + dX + x, board.app.gameCanvas.boardY + dY + y, 1, 1);
                }
            }
        }

        return overlap;
    }

    /**
     * Marks which border of the shape's box would sit on non-blank cells: top row, right column,
     * bottom row, left column. An axis flips only if the touched side lies ahead. Example: dirX 1
     * and dirY -1 with only the right column touching gives bounceDirX -1 and bounceDirY -1.
     */
    public void computeBounce(boolean horizontal) {
        if (planned) {
            return;
        }

        planned = true;

        /* sides beyond edge */
        boolean[] sides = {false, false, false, false};

        /* next position */
        int dX = posX + (horizontal ? dirX : 0);
        int dY = posY + (!horizontal ? dirY : 0);

        for (int x = 0; x < width; ++x) {
            if (shape[x][0] && !board.isBlank(dX + x, dY, NEVER)) /* above */ {
                sides[0] = true;
            }

            if (shape[x][height - 1] && !board.isBlank(dX + x, dY + height - 1, NEVER)) /* below */ {
                sides[2] = true;
            }
        }

        /* left and right columns */
        for (int y = 0; y < height; ++y) {
            if (shape[0][y] && !board.isBlank(dX, dY + y, NEVER)) /* left */ {
                sides[3] = true;
            }

            if (shape[width - 1][y] && !board.isBlank(dX + width - 1, dY + y, NEVER)) /* right */ {
                sides[1] = true;
            }
        }

        /* SPECIAL CASE: a forced turn also reverses the other axis */
        if ((dirX > 0 && sides[1]) || (dirX < 0 && sides[3]) || (forceTurn && !horizontal)) {
            bounceDirX = (byte) -dirX;
        } else {
            bounceDirX = dirX;
        }

        if ((dirY > 0 && sides[2]) || (dirY < 0 && sides[0]) || (forceTurn && horizontal)) {
            bounceDirY = (byte) -dirY;
        } else {
            bounceDirY = dirY;
        }
    }

    /**
     * The struck actor reacts first through handleEvent. A result of 0, from a non-item, bounces
     * this actor if both move the same way; otherwise the two swap steps and directions. A result
     * of 1, as Player.handleEvent returns, bounces. A result of 2, from items, does nothing more
     * here.
     */
    public void collideWith(int collisionI, boolean horizontal) {
        /* sanity */
        if (board.sprites[collisionI] == null) {
            return;
        }

        switch (board.sprites[collisionI].handleEvent(this.index)) {
            case 0: {
                /* collided with same direction, so bounce instead */
                if (this.dirX == board.sprites[collisionI].dirX && this.dirY == board.sprites[collisionI].dirY) {
                    /* always bounce */
                    applyBounce(horizontal);
                } else /* opposite direction */ {
                    /* SPECIAL CASE: exchange speed */
                    int tmp = this.stepX;
                    this.stepX = board.sprites[collisionI].stepX;
                    board.sprites[collisionI].stepX = tmp;

                    tmp = this.stepY;
                    this.stepY = board.sprites[collisionI].stepY;
                    board.sprites[collisionI].stepY = tmp;

                    /* SPECIAL CASE: exchange direction */
                    byte tmpDir = this.dirX;
                    this.dirX = board.sprites[collisionI].dirX;
                    board.sprites[collisionI].dirX = tmpDir;

                    tmpDir = this.dirY;
                    this.dirY = board.sprites[collisionI].dirY;
                    board.sprites[collisionI].dirY = tmpDir;

                    /* draw update */
                    board.app.gameCanvas.refresh();
                }
            }
            break;
            case 1: {
                applyBounce(horizontal);
            }
            break;
        }
    }

    /**
     * Fixed actors flip only the current axis. Others take the planned direction, computing it now
     * if isBlocked did not, then clear planned so the next block is computed again.
     */
    public void applyBounce(boolean horizontal) {
        if (kind == KIND_FIXED) /* only one direction */ {
            if (horizontal) {
                dirX = (byte) -dirX;
            } else {
                dirY = (byte) -dirY;
            }
        } else {
            if (!planned) {
                computeBounce(horizontal);
            }

            planned = false;

            dirX = bounceDirX;
            dirY = bounceDirY;

            /* draw update */
            board.app.gameCanvas.refresh();
        }
    }

    /**
     * Items hand their own slot, kind and the other slot to board.applyBonus.
     */
    public byte handleEvent(int otherI) {
        if (kind >= KIND_ITEM) {
            board.applyBonus(index, kind, otherI);

            return 2;
        } else {
            return 0; /* bounce, don't forward */
        }
    }

    /**
     * Only enemy, bouncer and fixed kinds change speed. Example: base 100 drops by 10 a call to 20
     * after eight calls and then stays there; base 95 drops by 9 with a floor of 19.
     */
    public void speedUp() {
        if (kind < KIND_ENEMY || kind > KIND_FIXED) {
            return;
        }

        /* shorten step by 10% of the base step */
        stepX -= baseStepX / 10;

        /* cap */
        if (stepX < baseStepX / 5) {
            stepX = baseStepX / 5;
        }

        /* shorten step by 10% of the base step */
        stepY -= baseStepY / 10;

        /* cap */
        if (stepY < baseStepY / 5) {
            stepY = baseStepY / 5;
        }
    }

    /**
     * Three tenths of the base step per call, with the same floor.
     */
    public void speedUpFast() {
        speedUp();
        speedUp();
        speedUp();
    }

    /**
     * Example: base 100 goes 130, 160, 190, then is capped at 200.
     */
    public void slowDown() {
        if (kind < KIND_ENEMY || kind > KIND_FIXED) {
            return;
        }

        /* lengthen step by 30% of the base step */
        stepX += (baseStepX / 10) * 3;

        /* cap */
        if (stepX > baseStepX * 2) {
            stepX = baseStepX * 2;
        }

        /* lengthen step by 30% of the base step */
        stepY += (baseStepY / 10) * 3;

        /* cap */
        if (stepY > baseStepY * 2) {
            stepY = baseStepY * 2;
        }
    }

    public void paint(DirectGraphics directGraphics, int offsetX, int offsetY) {
        int x = offsetX + posX;
        int y = offsetY + posY;

        sprite.draw(directGraphics, x, y, frame);
    }
}
