/*
 * Callbacks for drag reordering: one for each step while dragging and one when the drag ends.
 */
package drarano.cylocklite.ui2;

public interface AccountMoveListener {
    void onItemMove(int fromPosition, int toPosition);
    void onItemMoved(int fromPosition, int toPosition);
}
