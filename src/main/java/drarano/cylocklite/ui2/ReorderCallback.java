/*
 * Drives ItemTouchHelper drag reordering: a long press starts a vertical drag, and swiping is
 * turned off. Each step of a drag goes straight to the listener's onItemMove. The first source
 * position and the latest target position are held until clearView, which reports them once
 * through onItemMoved and then resets both.
 */
package drarano.cylocklite.ui2;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ReorderCallback extends ItemTouchHelper.Callback {

    private final AccountMoveListener listener;
    /**
     * Set by the first onMove of a drag and null between drags, so it keeps the drag's starting
     * position.
     */
    private Integer fromPosition = null;
    private Integer toPosition = null;
    private boolean dragEnabled = true;

    public ReorderCallback(AccountMoveListener listener) {
        this.listener = listener;

    }

    @Override
    public float getMoveThreshold(RecyclerView.ViewHolder viewHolder) {
        // An item must move over 20% of its size before the move counts.
        return .2f;
    }

    @Override
    public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {

        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Swipe directions are declared, but isItemViewSwipeEnabled returns false, so swiping
        // never happens.
        final int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    public void setDragEnabled(boolean value) {
        dragEnabled = value;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Moves between holders whose getItemViewType() values differ are refused.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        if(fromPosition == null) {
            fromPosition = source.getAdapterPosition();
        }
        // Replaced on every step, so it holds the last position reached.
        toPosition = target.getAdapterPosition();
        listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void clearView(RecyclerView rv, RecyclerView.ViewHolder vh) {
        super.clearView(rv, vh);

        // A drag that never moved leaves both values null and reports nothing.
        if(fromPosition != null && toPosition != null){
            listener.onItemMoved(fromPosition, toPosition);
        }

        toPosition = null;
        fromPosition = null;
    }
}
