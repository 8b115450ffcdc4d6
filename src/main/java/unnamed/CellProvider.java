package unnamed;

/**
 * Supplies a view object for each cell value and square colour.
 */
public interface CellProvider {
     Object getCellView(int value, int color);
        void refresh();
}
