package unnamed;

/**
 * Thrown by a board for a square that is off the board or a move it cannot read.
 */
public class BoardException extends Exception {

    public BoardException() {
        super();
    }

    public BoardException(String msg) {
        super(msg);
    }
}
