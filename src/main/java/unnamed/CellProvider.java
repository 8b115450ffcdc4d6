package unnamed;

/**
 * Supplies a view object for each cell addressed by (xx, yy).
 */
public interface CellProvider {
     Object getCellView(int xx, int yy);
        void refresh();
}
