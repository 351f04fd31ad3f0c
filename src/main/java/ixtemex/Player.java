package ixtemex;

import javax.microedition.lcdui.Canvas;

/**
 * Player-controlled actor: stays still until a direction key arrives, can reverse freely on land
 * but not while drawing a trail at sea.
 */
public class Player extends Actor {
    boolean started = false;
    boolean moving = false;
    boolean keyPressed = false;
    boolean died = false;
    boolean onLand = true;

    public Player(Board boardArg, int indexArg, int speedArg) {
        // Difficulty 0 is passed because the speed set here overrides the
        // random one the base constructor computes.
        super(boardArg, indexArg, KIND_PLAYER, (byte) 0, "c");
        baseStepX = stepX = speedArg;
        baseStepY = stepY = speedArg;

        /* stop movement */
        dirX = 0;
        dirY = 0;

        startDirX = 0;
        startDirY = 0;

        /*  starting position */
        posX = startX = (166 - width) / 2;
        posY = startY = 130 - height;
    }

    public void update(long time) {
        /* get key state */
        if (board.pendingKey != 0) {
            // board.pendingKey holds the last raw key code; it is consumed once per update and
            // cleared below so a key acts only once.
            switch (board.app.gameCanvas.getGameAction(board.pendingKey)) {
                case Canvas.LEFT:
                    // Off land, reversing straight into the trail (right to left) is refused; on
                    // land any direction is accepted.
                    if (onLand || dirX != 1) {
                        frame = 3;
                        dirX = -1;
                        dirY = 0;

                        keyPressed = true;
                    }
                    break;
                case Canvas.RIGHT:
                    if (onLand || dirX != -1) {
                        frame = 1;
                        dirX = 1;
                        dirY = 0;

                        keyPressed = true;
                    }
                    break;
                case Canvas.UP:
                    if (onLand || dirY != 1) {
                        frame = 0;
                        dirX = 0;
                        dirY = -1;

                        keyPressed = true;
                    }
                    break;
                case Canvas.DOWN:
                    if (onLand || dirY != -1) {
                        frame = 2;
                        dirX = 0;
                        dirY = 1;

                        keyPressed = true;
                    }
                    break;
            }

            // Cleared even when the key maps to no direction, so unknown keys are dropped rather
            // than retried.
            board.pendingKey = 0;
        }

        /* begin moving */
        if (!started && (dirX != 0 || dirY != 0)) {
            moving = true;
        }

        super.update(time);

        if (!started && moving) {
            started = true;
        }
    }

    /**
     * Player rule: on land blank cells block unless a key was just pressed, which lets the player
     * leave land; at sea a trail cell erases the trail, any other non-blank cell means landing.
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

        if (onLand) {
            /* ignore walls while on land */
            if (board.isBlank(dX + 2, dY + 2, true)) {
                if (!keyPressed) {
                    return true;
                } else {
                    /* leaving land */
                    onLand = false;
                }
            }
        } else {
            if (!board.isBlank(dX + 2, dY + 2, true)) {
                if (board.isTrail(dX + 2, dY + 2)) {
                    eraseTrail();
                } else {
                    // Steps onto the land cell before claiming territory so the landing cell is
                    // revealed too.
                    advance(horizontal);

                    // Pause and resume only when no freeze is active, so a running freeze is not
                    // cut short by the territory update.
                    if (board.freezeUntil == 0) {
                        board.pause(false);
                    }

                    board.updateTerritory();

                    if (board.freezeUntil == 0) {
                        board.resume(false);
                    }

                    /* on land */
                    onLand = true;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Before start, a block only cancels the pending start; after start or at an edge the player
     * stops dead.
     */
    public void applyBounce(boolean horizontal) {
        if (started || blockedByEdge) {
            dirX = dirY = 0;
        } else {
            /* back off */
            moving = false;
        }
    }

    public void collideWith(int otherI, boolean horizontal) {
        /* sanity */
        if (board.sprites[otherI] == null) {
            return;
        }

        // Kinds below KIND_ITEM are enemies: the enemy is made to turn and the player's trail is
        // resolved; items receive the event instead.
        if (board.sprites[otherI].kind < Actor.KIND_ITEM) {
            /* hit enemy */
            board.sprites[otherI].forceTurn = true;

            /* hit */
            eraseTrail();
        } else {
            board.sprites[otherI].handleEvent(index);
        }
    }

    /**
     * Returns 1 so the caller (an enemy hitting the player) bounces via Actor.collideWith.
     */
    public byte handleEvent(int otherI) {
        eraseTrail();

        return 1;
    }

    public void advance(boolean horizontal) {
        /* fill border */
        board.revealCell(posX + 2, posY + 2);

        super.advance(horizontal);

        keyPressed = false;
    }

    /**
     * Walks the trail from board.curX/curY, rewriting each trail cell to 0 (blank) and painting it
     * black, following one adjacent trail cell at a time; stops when none remain.
     */
    public void eraseTrail() {
        /* start at current position */
        int x = this.board.curX;
        int y = this.board.curY;

        /* background drawing */
        board.backGraphics.setColor(0x000000);

        // Bounds keep isTrail and setCell inside the 166x130 grid.
        while (x >= 0 && x < 166 && y >= 0 && y < 130) {
            /* mark current cell */
            board.setCell(x, y, Board.CELL_EMPTY);

            /* draw to background */
            board.backGraphics.fillRect(board.app.gameCanvas.boardX + x, board.app.gameCanvas.boardY + y, 1, 1);

            if (isTrail(x - 1, y)) {
                /* trail to left */
                --x;
            } else if (isTrail(x + 1, y)) {
                /* trail to right */
                ++x;
            } else if (isTrail(x, y - 1)) {
                /* trail above */
                --y;
            } else if (isTrail(x, y + 1)) {
                /* trail below */
                ++y;
            } else {
                break;
            }
        }

        // Only while playing does this count as a death: the life is lost, trail origin cleared and
        // the player returned to land, ready again.
        if (board.app.state == Ixtemex.STATE_PLAYING) {
            /* filled */
            board.curY = board.curX = -1;

            dirX = dirY = 0;

            board.app.state = Ixtemex.STATE_READY;
            died = true;

            board.nextLife();
            frame = 0;
            onLand = true;
        }
    }

    /**
     * cellBits packs four 2-bit cells per byte, most significant pair first; value 1 marks trail.
     * Example: x=5 reads byte 1, shift (3-1)*2=4.
     */
    public boolean isTrail(int x, int y) {
        return ((board.cellBits[(x / 4)][y] >> ((3 - (x % 4)) * 2)) & 0x03) == 0x01;
    }
}
