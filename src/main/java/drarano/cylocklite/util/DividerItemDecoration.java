/*
 * Reserves a gap below every row but the last and paints the divider into it. getItemOffsets makes
 * the gap at layout time and onDraw fills it, and both go through hasDivider and dividerHeight so
 * the gap and the drawing always match.
 */
package drarano.cylocklite.util;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the drawable, at its intrinsic height, as a divider between rows of a vertical list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public DividerItemDecoration(Drawable divider) {
        this.divider = divider;
    }

    /**
     * At least one pixel, so a drawable with no intrinsic height (which reports -1) or with zero
     * height still leaves a line.
     */
    private int dividerHeight() {
        return Math.max(1, divider.getIntrinsicHeight());
    }

    /**
     * Only the last item, at position itemCount - 1, and views with no adapter position
     * (NO_POSITION) go without a divider. With 3 items, positions 0 and 1 get one and position 2
     * does not.
     */
    private boolean hasDivider(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        return position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (hasDivider(view, parent, state)) {
            outRect.set(0, 0, 0, dividerHeight());
        } else {
            // Zero offsets keep the last row flush with the bottom of the list.
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The divider spans the list's padded width, not the child's own width.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // bottomMargin puts the divider at the top of the gap that getItemOffsets reserved,
            // and translationY makes it follow a row while the row is animated.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + dividerHeight());
            divider.draw(canvas);
        }
    }
}
