/*
 * Holds an 8 by 8 checkers position as byte codes in cells[x][y], and checks and applies moves for
 * the side whose turn it is. makeMove checks who owns the piece and what is on the target square,
 * then calls computeCaptureState to choose between a plain move and a capture. It then logs the
 * move, promotes men on the far rows, checks whether the opponent has any piece left, and either
 * passes or keeps the turn. jumpChain and chainSquare carry a multi-capture across calls, so after
 * a result of 0 the next call must move the same piece again. The constructor colours the squares,
 * places twelve men per side and gives side 127 the first move.
 */
package unnamed;

/**
 * Side 127 moves pieces 11 (man) and 12 (king), side 1 moves pieces 13 (man) and 14 (king).
 * 127 also marks an empty dark square, 1 a light square.
 */
public class CheckersBoard implements GameBoard {

    private boolean winCheckEnabled = true;
    /**
     * Indexed [x][y], with x the column and y the row; squares hold the codes described in the
     * class comment.
     */
    private byte[][] cells;
    /**
     * Side to move, 127 or 1; the starting 0 lasts only until placeStartPieces sets 127.
     */
    private int turn = 0;
    /**
     * 1 when the next makeMove call starts a new turn, 0 while a capture chain is in progress;
     * makeMove stores its result 0 or 1 here.
     */
    private byte jumpChain = 1;
    /**
     * Square {x, y} of the piece that must continue a capture chain; it is read only while
     * jumpChain is 0.
     */
    private byte[] chainSquare = new byte[2];
    /**
     * Moves of the current turn, created anew at the start of each turn; null until the first move
     * and again after reset.
     */
    private RecordTable history;

    public CheckersBoard() {
        initBoard();
        placeStartPieces();
    }

    /**
     * Colours the squares by parity: x + y even gives a light square 1 and odd gives an empty dark
     * square 127, so (0,0) is light and (1,0) is dark.
     */
    private void initBoard() {
        this.cells = new byte[8][8];
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                if ((x + y) % 2 == 0) {
                    this.cells[x][y] = 1;
                } else {
                    this.cells[x][y] = 127;
                }
            }
        }
    }

    /**
     * Men go only on dark squares: 11 on rows 0 to 2 and 13 on rows 5 to 7, four per row. Every
     * coordinate here is in range, so the empty catch block is not reached.
     */
    private void placeStartPieces() {
        try {
            this.setCell(1, 0, (byte) 11);
            this.setCell(3, 0, (byte) 11);
            this.setCell(5, 0, (byte) 11);
            this.setCell(7, 0, (byte) 11);
            this.setCell(0, 1, (byte) 11);
            this.setCell(2, 1, (byte) 11);
            this.setCell(4, 1, (byte) 11);
            this.setCell(6, 1, (byte) 11);
            this.setCell(1, 2, (byte) 11);
            this.setCell(3, 2, (byte) 11);
            this.setCell(5, 2, (byte) 11);
            this.setCell(7, 2, (byte) 11);
            this.setCell(0, 5, (byte) 13);
            this.setCell(2, 5, (byte) 13);
            this.setCell(4, 5, (byte) 13);
            this.setCell(6, 5, (byte) 13);
            this.setCell(1, 6, (byte) 13);
            this.setCell(3, 6, (byte) 13);
            this.setCell(5, 6, (byte) 13);
            this.setCell(7, 6, (byte) 13);
            this.setCell(0, 7, (byte) 13);
            this.setCell(2, 7, (byte) 13);
            this.setCell(4, 7, (byte) 13);
            this.setCell(6, 7, (byte) 13);
            this.setSide((byte) 127);
        } catch (BoardException ex) {
        }
    }

    /**
     * Shared by setCell and getCellValue; both coordinates must lie in 0..7, otherwise a
     * BoardException is thrown.
     */
    private void checkBounds(int x, int y) throws BoardException {
        if (!((x >= 0) && (x <= 7))) {
            throw new BoardException();
        }
        if (!((y >= 0) && (y <= 7))) {
            throw new BoardException();
        }
    }

    /**
     * sets the piece which is placed on a given cell
     *
     * @param x x coordinate of the cell
     * @param y y coordinate of the cell
     * @param value the piece to be placed on the cell (including empty piece)
     */
    public void setCell(int x, int y, byte value) throws BoardException {
        checkBounds(x, y);
        this.cells[x][y] = value;
    }

    /**
     * returns the piece which is placed on a given cell
     *
     * @param x x coordinate of the cell
     * @param y y coordinate of the cell
     * @return the piece on the cell (including empty piece)
     *
     */
    public int getCellValue(int x, int y) throws BoardException {
        checkBounds(x, y);
        return this.cells[x][y];
    }

    /**
     * Only the pieces of the side to move are scanned. A king capture returns 2 at once, while a
     * man capture only records 1 and the scan goes on, so 2 is returned whenever any king can
     * capture, wherever it lies in the scan order.
     */
    private int computeCaptureState() throws BoardException {//return 0 if no capture is possible, 1 if a man can capture, 2 if a king can capture
        int result = 0;
        if (getSide() == 127) {
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {

                    if (getCellValue(x, y) == 11) {
                        if (canCaptureForward(x, y)) {
                            result = 1;
                        }
                    }
                    if (getCellValue(x, y) == 12) {
                        if (hasKingCapture(x, y)) {
                            return 2;
                        }
                    }
                }
            }
        }
        if (getSide() == 1) {
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    if (getCellValue(x, y) == 13) {
                        if (canCaptureBackward(x, y)) {
                            result = 1;
                        }
                    }
                    if (getCellValue(x, y) == 14) {
                        if (hasKingCaptureOpponent(x, y)) {
                            return 2;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Men 11 move toward higher y. The test y < 6 keeps the landing row y + 2 on the board, and x
     * > 1 or x < 6 is tested before the read, so x - 2 or x + 2 never throws. Example: a man at
     * (2,2) with 13 at (3,3) and 127 at (4,4) returns true.
     */
    private boolean canCaptureForward(int x, int y) throws BoardException {
        if (y < 6) {
            if (x > 1 && getCellValue(x - 2, y + 2) == 127 && 
                    (getCellValue(x - 1, y + 1) == 13 || 
                    getCellValue(x - 1, y + 1) == 14)) {
                return true;
            }
            if (x < 6 && getCellValue(x + 2, y + 2) == 127 && 
                    (getCellValue(x + 1, y + 1) == 13 || 
                    getCellValue(x + 1, y + 1) == 14)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of canCaptureForward for men 13, which move toward lower y and jump 11 or 12; y > 1
     * keeps the landing row y - 2 on the board.
     */
    private boolean canCaptureBackward(int x, int y) throws BoardException {
        if (y > 1) {
            if (x > 1 && getCellValue(x - 2, y - 2) == 127 && 
                    (getCellValue(x - 1, y - 1) == 11 || 
                    getCellValue(x - 1, y - 1) == 12)) {
                return true;
            }
            if (x < 6 && getCellValue(x + 2, y - 2) == 127 && 
                    (getCellValue(x + 1, y - 1) == 11 || 
                    getCellValue(x + 1, y - 1) == 12)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the four diagonals in turn and returns at the first one that allows a capture.
     */
    private boolean hasKingCapture(int x, int y) throws BoardException {
        if (hasCaptureAlongRay(x, y, 1, 1)) {
            return true;
        }
        if (hasCaptureAlongRay(x, y, -1, 1)) {
            return true;
        }
        if (hasCaptureAlongRay(x, y, 1, -1)) {
            return true;
        }
        if (hasCaptureAlongRay(x, y, -1, -1)) {
            return true;
        }
        return false;
    }

    /**
     * The same four diagonals for a king 14, with own and enemy codes swapped.
     */
    private boolean hasKingCaptureOpponent(int x, int y) throws BoardException {
        if (hasCaptureAlongRayOpponent(x, y, 1, 1)) {
            return true;
        }
        if (hasCaptureAlongRayOpponent(x, y, -1, 1)) {
            return true;
        }
        if (hasCaptureAlongRayOpponent(x, y, 1, -1)) {
            return true;
        }
        if (hasCaptureAlongRayOpponent(x, y, -1, -1)) {
            return true;
        }
        return false;
    }

    /**
     * Walks from the square next to (x, y) along (dx, dy), passing over empty squares. The first
     * enemy 13 or 14 decides the ray: true if the square just beyond it is on the board and empty,
     * otherwise the ray is given up, so two pieces in a row block the capture. An own piece or the
     * board edge also ends the ray. Example: a king at (0,1), with (1,2) empty, 13 at (2,3) and
     * (3,4) empty, gives true for dx = dy = 1.
     */
    private boolean hasCaptureAlongRay(int x, int y, int dx, int dy) throws BoardException {
        int cx = x + dx, cy = y + dy;
        boolean stop = false;
        while (!stop) {
            if (cx < 0 || cx >= 8 || cy < 0 || cy >= 8) {
                stop = true;
                // continue goes straight to the loop test, which sees stop and ends the ray
                // without reading off the board.
                continue;
            }
            if (getCellValue(cx, cy) == 13 || 
                    getCellValue(cx, cy) == 14) {
                int lx = cx + dx, ly = cy + dy;
                if (lx >= 0 && lx < 8 && ly >= 0 && ly < 8 && 
                        getCellValue(lx, ly) == 127) {
                    return true;
                }
                stop = true;
            }
            if (getCellValue(cx, cy) == 11 || 
                    getCellValue(cx, cy) == 12) {
                stop = true;
            }
            cx += dx;
            cy += dy;
        }
        return false;
    }

    /**
     * Same ray walk for a king 14: the enemies are 11 and 12, and 13 or 14 blocks the ray.
     */
    private boolean hasCaptureAlongRayOpponent(int x, int y, int dx, int dy) throws BoardException {
        int cx = x + dx, cy = y + dy;
        boolean stop = false;
        while (!stop) {
            if (cx < 0 || cx >= 8 || cy < 0 || cy >= 8) {
                stop = true;
                continue;
            }
            if (getCellValue(cx, cy) == 11 || 
                    getCellValue(cx, cy) == 12) {
                int lx = cx + dx, ly = cy + dy;
                if (lx >= 0 && lx < 8 && ly >= 0 && ly < 8 && 
                        getCellValue(lx, ly) == 127) {
                    return true;
                }
                stop = true;
            }
            if (getCellValue(cx, cy) == 13 || 
                    getCellValue(cx, cy) == 14) {
                stop = true;
            }
            cx += dx;
            cy += dy;
        }
        return false;
    }

    public int getSide() {
        return turn;
    }

    /**
     * Writes the same field as setTurn and does not check the value.
     */
    public void setSide(byte sid) {
        this.turn = sid;
    }

    /**
     * (fromX, fromY) holds the moving piece and (toX, toY) is the destination. The result is 2
     * if rejected, with the board untouched; 0 if the same piece must capture again; 1 if the turn
     * passes; 3 if the opponent has no pieces left.
     */
    public byte makeMove(byte fromY, byte fromX, byte toY, byte toX) throws BoardException {
        // Stays 1 unless the moved piece can capture again from its landing square.
        int endOfTurn = 1;
        // Arguments arrive as (fromY, fromX, toY, toX), but the board is indexed [x][y]. An
        // off-board square throws rather than returning 2.
        if (!isOnBoard(fromX, fromY) || !isOnBoard(toX, toY)) {
            throw new BoardException();
        } else if ((getSide() == 127 && getCellValue(fromX, fromY) != 12 && 
                getCellValue(fromX, fromY) != 11)) {
            return 2;
        } else if ((getSide() == 1 && getCellValue(fromX, fromY) != 14 && 
                getCellValue(fromX, fromY) != 13)) {
            return 2;
        } else if ((getCellValue(toX, toY) == 1)) {
            return 2;
        } else if (!(getCellValue(toX, toY) == 127)) {
            return 2;
        } else if ((jumpChain == 0 && (chainSquare[0] != fromX || chainSquare[1] != fromY))) {
            return 2;
        }
        int jumpResult = computeCaptureState();
        // When any capture exists the jump branch is taken, so a plain move is rejected. When a
        // king can capture, moving a man is rejected as well, but not a man in a capture chain.
        if ((jumpChain == 1 && getSide() == 127 && jumpResult == 2 && getCellValue(fromX, fromY) != 12)) {
            return 2;
        } else if ((jumpChain == 1 && getSide() == 1 && jumpResult == 2 && getCellValue(fromX, fromY) != 14)) {
            return 2;
        }
        // Plain move: a king slides any distance along a diagonal whose squares between from and
        // to are all empty, and a man steps one square diagonally forward.
        if (jumpResult == 0) {//move with no jump
            if (getSide() == 127) {
                if (getCellValue(fromX, fromY) == 12) {

                    int diffx = toX - fromX, diffy = toY - fromY;
                    if (Math.abs(diffx) != Math.abs(diffy)) {
                        return 2;
                    }

                    // Reduces each difference to a unit step of +1 or -1. Example: from (2,3) to
                    // (5,0) gives dx 3 and dy -3, so the step is (1,-1) and the squares checked
                    // are (3,2) and (4,1).
                    diffx = diffx / Math.abs(diffx);
                    diffy = diffy / Math.abs(diffy);

                    int cy = fromY + diffy;

                    // The loop stops at toX; since |dx| = |dy|, cy reaches toY on the same step.
                    for (int cx = fromX + diffx; cx != toX; cx += diffx) {
                        if (getCellValue(cx, cy) != 127) {
                            return 2;
                        }
                        cy += diffy;
                    }
                    setCell(toX, toY, (byte) 12);
                } else {
                    // A side 127 man must raise y by exactly one and shift x by one.
                    if (toY - fromY != 1 || Math.abs(fromX - toX) != 1) {
                        return 2;
                    }
                    setCell(toX, toY, (byte) 11);
                }
            } else {
                if (getCellValue(fromX, fromY) == 14) {

                    int diffx = toX - fromX, diffy = toY - fromY;
                    if (Math.abs(diffx) != Math.abs(diffy)) {
                        return 2;
                    }

                    diffx = diffx / Math.abs(diffx);
                    diffy = diffy / Math.abs(diffy);

                    int cy = fromY + diffy;

                    for (int cx = fromX + diffx; cx != toX; cx += diffx) {
                        if (getCellValue(cx, cy) != 127) {
                            return 2;
                        }
                        cy += diffy;
                    }
                    setCell(toX, toY, (byte) 14);
                } else {
                    // A side 1 man must lower y by exactly one and shift x by one.
                    if (fromY - toY != 1 || Math.abs(fromX - toX) != 1) {
                        return 2;
                    }
                    setCell(toX, toY, (byte) 13);
                }
            }
            // The origin is emptied only after every check has passed and the destination is
            // written, so a rejected move leaves the board as it was.
            setCell(fromX, fromY, (byte) 127);
        } else {//moves with a jump
            if (getSide() == 127) {
                if (getCellValue(fromX, fromY) == 12) {

                    int diffx = toX - fromX;
                    int diffy = toY - fromY;
                    if (Math.abs(diffx) != Math.abs(diffy)) {
                        return 2;
                    }

                    diffx = diffx / Math.abs(diffx);
                    diffy = diffy / Math.abs(diffy);

                    int cy = fromY + diffy;
                    // The path may hold exactly one enemy piece and no own piece; empty squares
                    // may lie on either side of it, so a king can land any distance beyond the
                    // piece it takes.
                    boolean encounteredEnemy = false;
                    int beatenx = 0, beatenY = 0;

                    for (int cx = fromX + diffx; cx != toX; cx += diffx) {
                        if (getCellValue(cx, cy) == 11 || 
                                getCellValue(cx, cy) == 12) {
                            return 2;
                        }
                        if (getCellValue(cx, cy) == 13 || 
                                getCellValue(cx, cy) == 14) {
                            if (encounteredEnemy) {
                                return 2;
                            }
                            encounteredEnemy = true;
                            beatenx = cx;
                            beatenY = cy;
                        }
                        cy += diffy;
                    }
                    // While a capture is pending, a king move with no enemy in its path is
                    // rejected.
                    if (!encounteredEnemy) {
                        return 2;
                    }
                    setCell(beatenx, beatenY, (byte) 127);
                    setCell(toX, toY, (byte) 12);
                    // Only the landing square is tested; if a further capture exists there, the
                    // turn stays with this side and chainSquare pins this king.
                    if (hasKingCapture(toX, toY)) {
                        endOfTurn = 0;
                        chainSquare[0] = toX;
                        chainSquare[1] = toY;
                    }
                } else {
                    // A capturing man 11 must move exactly two rows up and two columns sideways,
                    // jumping the midpoint. Example: from (2,2) to (4,4) the jumped square is
                    // (3,3).
                    if (toY - fromY != 2 || Math.abs(fromX - toX) != 2) {
                        return 2;
                    }
                    if (!(getCellValue(fromX + ((toX - fromX) / 2), fromY + 1) == 13 || 
                            getCellValue(fromX + ((toX - fromX) / 2), fromY + 1) == 14)) {
                        return 2;
                    }
                    setCell(fromX + ((toX - fromX) / 2), fromY + 1, (byte) 127);
                    setCell(toX, toY, (byte) 11);
                    // Whether this man can jump again from its landing square decides if the chain
                    // goes on.
                    if (canCaptureForward(toX, toY)) {
                        endOfTurn = 0;
                        chainSquare[0] = toX;
                        chainSquare[1] = toY;
                    }
                }
            } else {
                if (getCellValue(fromX, fromY) == 14) {

                    int diffx = toX - fromX;
                    int diffy = toY - fromY;
                    if (Math.abs(diffx) != Math.abs(diffy)) {
                        return 2;
                    }

                    diffx = diffx / Math.abs(diffx);
                    diffy = diffy / Math.abs(diffy);

                    int cy = fromY + diffy;
                    boolean encounteredEnemy = false;
                    int beatenx = 0, beatenY = 0;

                    for (int cx = fromX + diffx; cx != toX; cx += diffx) {
                        if (getCellValue(cx, cy) == 13 || 
                                getCellValue(cx, cy) == 14) {
                            return 2;
                        }
                        if (getCellValue(cx, cy) == 11 || 
                                getCellValue(cx, cy) == 12) {
                            if (encounteredEnemy) {
                                return 2;
                            }
                            encounteredEnemy = true;
                            beatenx = cx;
                            beatenY = cy;
                        }
                        cy += diffy;
                    }
                    if (!encounteredEnemy) {
                        return 2;
                    }
                    setCell(beatenx, beatenY, (byte) 127);
                    setCell(toX, toY, (byte) 14);
                    if (hasKingCaptureOpponent(toX, toY)) {
                        endOfTurn = 0;
                        chainSquare[0] = toX;
                        chainSquare[1] = toY;
                    }
                } else {
                    // Side 1 men capture downward and jump the midpoint on row fromY - 1.
                    if (fromY - toY != 2 || Math.abs(fromX - toX) != 2) {
                        return 2;
                    }
                    if (!(getCellValue(fromX + ((toX - fromX) / 2), fromY - 1) == 11 || 
                            getCellValue(fromX + ((toX - fromX) / 2), fromY - 1) == 12)) {
                        return 2;
                    }

                    setCell(fromX + ((toX - fromX) / 2), fromY - 1, (byte) 127);
                    setCell(toX, toY, (byte) 13);
                    if (canCaptureBackward(toX, toY)) {
                        endOfTurn = 0;
                        chainSquare[0] = toX;
                        chainSquare[1] = toY;
                    }
                }
            }
            // Every accepted capture empties the origin here.
            setCell(fromX, fromY, (byte) 127);
        }
        // jumpChain still holds the previous call's value, so the jumps of one chain build up in a
        // single history and a new turn discards them.
        if (jumpChain == 1) {
            history = new RecordTable();
        }//reset history when it is a new move(not a jump)
        // Logged in the same (fromY, fromX, toY, toX) order that makeMove accepts, so replaying
        // the entries repeats the moves.
        history.addEntry(fromY, fromX, toY, toX);
        // Promotion runs after logging and covers the whole row: any 11 on row 7 becomes 12 and
        // any 13 on row 0 becomes 14.
        for (int temp_x = 0; temp_x < 8; temp_x++) {
            setCell(temp_x, 7, (getCellValue(temp_x, 7) == 11) ?
                    (byte) 12 : (byte) getCellValue(temp_x, 7));
            setCell(temp_x, 0, (getCellValue(temp_x, 0) == 13) ?
                    (byte) 14 : (byte) getCellValue(temp_x, 0));
        }
        // Looks for any opponent piece in row-major order, i = y * 8 + x. Finding one sets i to 70
        // and the increment makes it 71; with none the loop ends at 64, so i != 71 means the
        // opponent has no pieces left.
        if (getSide() == 127) {
            int i = 0;
            while (i < 64) {
                if (getCellValue(i % 8, i / 8) == 14) {
                    i = 70;
                } else if (getCellValue(i % 8, i / 8) == 13) {
                    i = 70;
                }
                i++;
            }
            if (i != 71) {
                // Returning 3 here skips the turn change and the jumpChain update.
                return 3;
            }
        } else {
            int i = 0;
            while (i < 64) {
                if (getCellValue(i % 8, i / 8) == 12) {
                    i = 70;
                } else if (getCellValue(i % 8, i / 8) == 11) {
                    i = 70;
                }
                i++;
            }
            if (i != 71) {
                return 3;
            }
        }
        // Switches between 127 and 1 only when the turn ends; during a chain the same side moves
        // again.
        turn = (endOfTurn == 1) ?
                ((this.turn == 127) ? 1 : 127) : this.turn;
        // Kept for the next call: 0 makes it require the chainSquare piece and keep the history.
        jumpChain = (byte) endOfTurn;
        return (byte) endOfTurn;
    }

    /**
     * Returns a copy, so changing the array does not change the board. All indices are in range,
     * so the catch is not entered.
     */
    public byte[][] getBoard() {
        byte[][] gboard = new byte[8][8];
        try {
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    gboard[x][y] = (byte) getCellValue(x, y);
                }
            }
        } catch (BoardException he) {
        }
        return gboard;
    }

    /**
     * Gets the side that should make a move
     *
     * @return the side (1 or 127)
     */
    public int getTurn() {
        return turn;
    }

    /**
     * The last move is not tracked on this board.
     *
     * @return always null
     */
    @Override
    public byte[][] getLastMove() {
        return null;
    }

    /**
     * The arguments are swapped: getCell(xx, yy) reads cells[yy][xx]. Both kinds of empty square,
     * light 1 and dark 127, come back as 0, and any other code is returned as stored.
     */
    @Override
    public byte getCell(byte xx, byte yy) throws BoardException {
        if ((getCellValue(yy, xx) != 1) && (getCellValue(yy, xx) != 127)) {
            return (byte) getCellValue(yy, xx);
        } else {
            return 0;
        }
    }

    @Override
    public RecordTable getHistory() {
        return this.history;
    }

    /**
     * The colour depends only on parity: xx + yy odd gives dark 127 and even gives light 1, as in
     * initBoard. The rule is symmetric, so swapped arguments give the same colour.
     */
    @Override
    public byte getSquareColor(byte xx, byte yy) throws BoardException {
        if (yy < 0 || yy > 7 || xx < 0 || xx > 7) {
            throw new BoardException();
        }

        if ((xx % 2) == 0) {
            if ((yy % 2) == 1) {
                return 127;
            } else {
                return 1;
            }
        } else {
            if ((yy % 2) == 1) {
                return 1;
            } else {
                return 127;
            }
        }
    }

    @Override
    public boolean isOnBoard(byte x, byte y) {
        return (x >= 0 && x <= 7 && y >= 0 && y <= 7);
    }

    @Override
    public void setTurn(int color) {
        this.turn = color;
    }

    @Override
    public void setWinCheckEnabled(boolean enable) {
        this.winCheckEnabled = enable;
    }

    /**
     * Clears only the history; pieces, turn and chain state are left as they are.
     */
    @Override
    public void reset() {
        this.history = null;
    }
}
