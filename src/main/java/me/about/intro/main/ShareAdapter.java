/*
 * Backs a RecyclerView list of shared contacts where each row is either a text row showing a phone
 * number or email, or a graphic row showing a name and picture. All rows come from one item list,
 * and the item's subclass decides both the layout and the menu entries. Holders look up their item
 * by current adapter position only when an event fires. Menu choices, profile taps and swipe
 * dismissals go to the three listeners passed to the constructor. The list changes only through
 * setItems, add and remove, and each change is followed by the matching notify call.
 */
package me.about.intro.main;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.about.intro.R;
import me.about.intro.ui.PicassoUtil;
import me.about.intro.ui.SwipeDismissTouchListener;

public class ShareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Items order by time alone, using comparisons rather than subtraction so large values cannot
     * overflow; for example, times 5 and 9 give -1, and equal times give 0 whatever the other
     * fields hold.
     */
    public static class Item implements Comparable<Item> {

        Long id;
        String date;
        String place;
        String phone;
        String email;
        String key;
        long time;

        @Override
        public int compareTo(Item item) {
            return time > item.time ? 1 : (time < item.time ? -1 : 0);
        }
    }


    /**
     * Being a GraphicItem is enough to get the graphic layout, profile clicks and the visit-page
     * menu entry.
     */
    public static class GraphicItem extends Item {

        String name;
        String profileUrl;
        String bio;
        String imageUrl;
        String header;
    }


    /**
     * The returned boolean is passed back to PopupMenu as whether the menu click was handled.
     */
    public interface OnMenuItemClickListener {

        boolean onMenuItemClick (Item item, MenuItem menuItem);
    }


    public interface OnProfileClickListener {

        void onProfileClick (GraphicItem item);
    }


    /**
     * Only reports a swipe; the adapter does not change its list here, so the row stays until
     * remove is called.
     */
    public interface OnItemRemoveListener {

        void onItemRemove(int position, Item item);
    }


    /**
     * These view type values are produced by getItemViewType and matched in onCreateViewHolder.
     */
    private static final int ITEM_TYPE_TEXT = 0;

    private static final int ITEM_TYPE_GRAPHIC = 1;


    private Context context;

    /**
     * The single source for positions; setItems refills it in place, so the reference never
     * changes.
     */
    private ArrayList<Item> items = new ArrayList<>();

    /**
     * The full display width in pixels, measured once in the constructor and used as the requested
     * picture width.
     */
    private int profilePicWidth;

    private int profilePicHeight;

    private OnMenuItemClickListener onMenuItemClickListener;

    private OnItemRemoveListener onItemRemoveListener;

    private OnProfileClickListener onProfileClickListener;


    public class TextViewHolder extends ViewHolder {

        View textView;

        ImageView phoneSymbol;

        TextView textSymbol;

        TextView textContact;

        ImageView textMenu;


        public TextViewHolder (View rootView) {
            super(rootView);

            textView = rootView.findViewById(R.id.text_view);

            // The holder acts as the swipe callbacks, so its canDismiss and onDismiss decide and
            // report the dismissal; the token is null.
            SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(
                    textView, null, this);

            textView.setOnTouchListener(touchListener);

            phoneSymbol = (ImageView) rootView.findViewById(R.id.phone_symbol);

            textSymbol = (TextView) rootView.findViewById(R.id.text_symbol);

            textContact = (TextView) rootView.findViewById(R.id.text_contact);

            textMenu = (ImageView) rootView.findViewById(R.id.text_menu);

            // Clicks on the menu icon go to ViewHolder.onClick, which builds the popup.
            textMenu.setOnClickListener(this);
        }
    }


    public class GraphicViewHolder extends ViewHolder {

        View graphicView;

        TextView name;

        ImageView graphicMenu;

        ImageView profilePic;


        public GraphicViewHolder (View rootView) {
            super(rootView);

            graphicView = rootView.findViewById(R.id.graphic_view);

            graphicView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick (View view) {
                    // The item is looked up when clicked, not when bound, so rows shifted by add
                    // or remove still map to the right item. A row being removed has none.
                    if (getPosition() < 0) {
                        return;
                    }
                    Item item = items.get(getPosition());

                    if ((item instanceof GraphicItem) && onProfileClickListener != null) {
                        onProfileClickListener.onProfileClick((GraphicItem) item);
                    }
                }
            });

            SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(
                    graphicView, null, this);

            graphicView.setOnTouchListener(touchListener);

            profilePic = (ImageView) rootView.findViewById(R.id.profile_pic);

            name = (TextView) rootView.findViewById(R.id.graphic_name);

            graphicMenu = (ImageView) rootView.findViewById(R.id.graphic_menu);

            // The menu icon opens the same popup as text rows, but with the visit-page entry
            // enabled.
            graphicMenu.setOnClickListener(this);
        }
    }


    /**
     * Shared row behaviour for both layouts: every handler resolves its item from getPosition at
     * event time, and a negative position, as for a row being removed, makes the handler do
     * nothing.
     */
    private abstract class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                                                            PopupMenu.OnMenuItemClickListener,
                                                             SwipeDismissTouchListener.DismissCallbacks {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onClick(View view) {
            if (getPosition() < 0) {
                return;
            }
            Item item = items.get(getPosition());
            PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
            popupMenu.setOnMenuItemClickListener(this);
            // The menu is inflated before setUpMenu, which only turns entries visible, so the
            // entries shown depend on the item's email, phone and type.
            popupMenu.inflate(R.menu.menu_profile);
            setUpMenu(item, popupMenu);
            popupMenu.show();
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Short-circuiting returns false without touching the list when there is no listener
            // or the position is negative.
            return onMenuItemClickListener != null && getPosition() >= 0 &&
                    onMenuItemClickListener.onMenuItemClick(items.get(getPosition()), menuItem);
        }


        @Override
        public boolean canDismiss (Object token) {

            // Every row can be swiped away, whatever its type.
            return true;
        }


        @Override
        public void onDismiss (View view, Object token) {

            if (onItemRemoveListener != null) {
                int position = getPosition();

                // Both bounds are checked because the list may have changed since the swipe began.
                if (position >= 0 && position < items.size()) {
                    onItemRemoveListener.onItemRemove(position, items.get(position));
                }
            }
        }
    }


    public ShareAdapter(Context context,
                        OnMenuItemClickListener onMenuItemClickListener,
                        OnProfileClickListener onProfileClickListener,
                        OnItemRemoveListener onItemRemoveListener) {
        this.context = context;
        this.onMenuItemClickListener = onMenuItemClickListener;
        this.onProfileClickListener = onProfileClickListener;
        this.onItemRemoveListener = onItemRemoveListener;

        // Stable ids come from getItemId, which returns each Item's id.
        setHasStableIds(true);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        profilePicWidth = size.x;
        // getDimension gives a float pixel size, and the cast truncates it.
        profilePicHeight = (int) context.getResources().getDimension(
                R.dimen.share_item_graphic_height);
    }


    @Override
    public int getItemViewType(int position) {

        // Picks the layout by subclass; a GraphicItem gets ITEM_TYPE_GRAPHIC, and any other Item
        // gets ITEM_TYPE_TEXT.
        return items.get(position) instanceof GraphicItem ? ITEM_TYPE_GRAPHIC : ITEM_TYPE_TEXT;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewHolder holder = null;

        if (viewType == ITEM_TYPE_GRAPHIC) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.share_item_graphic, parent, false);

            holder = new GraphicViewHolder(view);

        } else if (viewType == ITEM_TYPE_TEXT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.share_item_text, parent, false);

            holder = new TextViewHolder(view);
        }

        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        Item item = items.get(position);

        if (item instanceof GraphicItem && viewHolder instanceof GraphicViewHolder) {
            GraphicViewHolder holder = (GraphicViewHolder) viewHolder;
            GraphicItem graphicItem = (GraphicItem) item;
            holder.name.setText(graphicItem.name);

            // The picture is requested at the display width and the configured height, so every
            // graphic row loads the same size.
            PicassoUtil.load(context, graphicItem.imageUrl,
                    profilePicWidth,
                    profilePicHeight,
                    holder.profilePic,
                    this);
        } else if (viewHolder instanceof TextViewHolder) {
            TextViewHolder holder = (TextViewHolder) viewHolder;

            // Phone wins over email, so an item with both shows only the phone with the phone
            // icon.
            if (hasPhone(item)) {
                holder.phoneSymbol.setVisibility(View.VISIBLE);
                holder.textSymbol.setVisibility(View.GONE);
                holder.textContact.setText(item.phone.trim());

            } else if (hasEmail(item)) {
                // Trimmed once so the symbol and the shown text agree; for example, an email with
                // a leading space still shows its first real character as the symbol.
                String email = item.email.trim();
                // The first character becomes the round symbol; a blank email leaves it empty.
                String symbol = email.isEmpty() ? "" : email.substring(0, 1);
                holder.phoneSymbol.setVisibility(View.GONE);
                holder.textSymbol.setVisibility(View.VISIBLE);
                holder.textSymbol.setText(symbol);
                holder.textContact.setText(email);
            }
        }
    }


    @Override
    public long getItemId (int position) {

       // Out-of-range or empty lookups return -1 instead of throwing; otherwise the item's own id
       // is returned.
       return items.size() == 0 || position < 0 || position >= items.size() ?
                    -1 : items.get(position).id;
    }


    @Override
    public int getItemCount() {

        return items.size();
    }


    /**
     * A null list is ignored and leaves the current rows unchanged; otherwise the contents are
     * copied and the whole list is redrawn.
     */
    public void setItems(List<Item> items) {

        if (items != null) {
            this.items.clear();
            this.items.addAll(items);

            notifyDataSetChanged();
        }
    }


    public void remove (int position) {
        items.remove(position);

        // The list is updated before the notify call, so lookups made during the removal animation
        // already see the new positions.
        notifyItemRemoved(position);
    }


    public void add (int position, Item item) {
        items.add(position, item);

        // The item is inserted before the notify call so that the following rows shift by one.
        notifyItemInserted(position);
    }


    private String getContact(Item item) {

        // Prefers a trimmed email, then a trimmed phone, then an empty string.
        return hasEmail(item) ? item.email.trim() : hasPhone(item) ? item.phone.trim() : "";
    }


    private boolean hasPhone(Item item) {

        // Presence means non-null only, so an empty or blank string still counts, which is why
        // bind guards against a blank email.
        return item.phone != null;
    }


    private boolean hasEmail(Item item) {

        return item.email != null;
    }


    private void setUpMenu (Item item, PopupMenu popupMenu) {

        if (hasEmail(item)) {
            popupMenu.getMenu().findItem(R.id.action_send_email).setVisible(true);
        }

        if (hasPhone(item)) {
            MenuItem menuItem = popupMenu.getMenu().findItem(R.id.action_call);
            menuItem.setVisible(true);
            // The title embeds the phone exactly as stored, without trimming, unlike the row text.
            menuItem.setTitle(context.getString(R.string.call_to, item.phone));

            menuItem = popupMenu.getMenu().findItem(R.id.action_text);
            menuItem.setVisible(true);
            menuItem.setTitle(context.getString(R.string.text_to, item.phone));
        }

        if (item instanceof GraphicItem) {
            popupMenu.getMenu().findItem(R.id.action_visit_page).setVisible(true);
        }
    }
}
