/*
 * Lists widget items, each with a switch. Turning a switch changes the item in memory and saves
 * the flag through AccountDatabase.setWidgetFlag. At most three items can be enabled at once:
 * turning on a fourth flips its switch back.
 */
package drarano.cylocklite.ui2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import drarano.cylocklite.R;
import drarano.cylocklite.account.AccountDatabase;
import drarano.cylocklite.account.WidgetItem;

import java.util.ArrayList;

public class WidgetAdapter extends RecyclerView.Adapter {

    /**
     * Taken from the parent view when holders are created, and used to save the widget flag.
     */
    Context context;

    private ArrayList<WidgetItem> items;

    public WidgetAdapter(ArrayList<WidgetItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createWidgetViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((WidgetViewHolder)holder, position);
    }

    public void bindItem(WidgetViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public WidgetViewHolder createWidgetViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.list_item_widget, parent, false);

        return new WidgetViewHolder(view);
    }

    public class WidgetViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

        TextView nameView;
        Switch toggle;

        public WidgetViewHolder(View view) {
            super(view);

            nameView = (TextView) view.findViewById(R.id.wid_item_name);
            toggle = (Switch) view.findViewById(R.id.wid_item_switch);
            toggle.setOnCheckedChangeListener(this);
        }

        public void bind(WidgetItem item) {
            nameView.setText(item.label);
            toggle.setChecked(item.enabled);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // bind's setChecked also fires this listener. The equality check skips those calls,
            // because the switch then already matches the item.
            if(items.get(getAdapterPosition()).enabled != isChecked) {

                int count = 0;
                for(WidgetItem item : items) {
                    if(item.enabled)
                        count++;
                }

                // The count is taken before this change. With three already on, turning on a
                // fourth flips the switch back. That re-enters this method with false, which now
                // equals the item's stored false, so nothing is saved.
                if(isChecked && count >= 3) {

                    buttonView.setChecked(!isChecked);
                } else {
                    items.get(getAdapterPosition()).enabled = isChecked;
                    AccountDatabase.setWidgetFlag(context, items.get(getAdapterPosition()).key, isChecked);
                }
            }
        }
    }
}
