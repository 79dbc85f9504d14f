/*
 * Supplies sticky header views showing an item's place and date, keyed by position. It keeps its
 * own item list, so positions match the rows only if callers apply the same setItems, add and
 * remove calls as on the row adapter.
 */
package me.about.intro.main;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter;

import java.util.ArrayList;
import java.util.List;

import me.about.intro.R;

public class ShareHeaderAdapter implements StickyHeadersAdapter<ShareHeaderAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView placeView;

        private TextView dateView;

        public ViewHolder(View itemView) {
            super(itemView);

            placeView = (TextView) itemView.findViewById(R.id.place);

            dateView = (TextView) itemView.findViewById(R.id.date);
        }
    }

    /**
     * A separate copy of the row data; nothing here notifies the view when it changes.
     */
    private List<ShareAdapter.Item> items = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.share_item_header, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Out-of-range positions leave the header showing whatever it was last bound to.
        if (items.size() > 0 && position >= 0 && position < items.size()) {
            ShareAdapter.Item item = items.get(position);
            holder.placeView.setText(item.place);
            holder.dateView.setText(item.date);
        }
    }

    public void remove (int position) {

        // Throws IndexOutOfBoundsException for a position outside the list.
        items.remove(position);
    }

    public void add (int position, ShareAdapter.Item item) {

        items.add(position, item);
    }

    @Override
    public long getHeaderId (int position) {

       // The header id is the item's id, or -1 when the position is outside the list.
       return items.size() == 0 || position < 0 || position >= items.size() ?
                    -1 : items.get(position).id;
    }

    public void setItems(List<ShareAdapter.Item> items) {
        // A null argument is ignored and leaves the current items unchanged.
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
        }
    }
}
