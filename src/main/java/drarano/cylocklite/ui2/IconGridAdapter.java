/*
 * Shows a grid of provider icons from a SparseIntArray that maps a key to a drawable resource id,
 * in the array's ascending key order. Each cell's position indexes the array directly, both for
 * the image and for the key and id reported when the cell is tapped. Taps reach the listener given
 * to setListener, and are dropped while none is set.
 */
package drarano.cylocklite.ui2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import drarano.cylocklite.R;

public class IconGridAdapter extends RecyclerView.Adapter {
    Context context;
    IconClickListener listener;
    SparseIntArray icons;

    public IconGridAdapter(SparseIntArray icons) {
        this.icons = icons;
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createIconViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindIcon((IconViewHolder)holder, position);
    }

    public void setListener(IconClickListener listener) {
        this.listener = listener;
    }

    public void bindIcon(IconViewHolder holder, int position) {

        // The value at this position is a drawable resource id. A value of 0 or less shows prov_0
        // instead.
        int resId = icons.valueAt(position);

        if(resId > 0) {
            holder.iconView.setImageResource(resId);
        } else {
            holder.iconView.setImageResource(R.drawable.prov_0);
        }
    }

    /**
     * The context is kept for the adapter, but nothing shown here reads it.
     */
    public IconViewHolder createIconViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simplegrid_item, parent, false);
        return new IconViewHolder(view);
    }

    public interface IconClickListener {
        void onIconSelected(int prvKey, int prvId);
    }

    public class IconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        public IconViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.simplegrid_image);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(listener != null){
                // Both the key and the resource id are read at the same index, so the listener
                // gets the pair for the tapped cell.
                int prvKey = icons.keyAt(getAdapterPosition());
                int prvId = icons.valueAt(getAdapterPosition());
                listener.onIconSelected(prvKey, prvId);

            }
        }
    }
}
