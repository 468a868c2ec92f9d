/*
 * Builds the search panel from R.layout.location_search_view and turns each button press, text
 * edit, row tap, long press and swipe into a dispatch on one of its public EventDispatcher fields.
 * The items list is shared by the RecyclerView adapter, the swipe callback and the row holders.
 * Whoever replaces it decides whether the list is redrawn: setItems notifies the adapter at once,
 * while updateItems waits for updateItem or moveItem. The list and the message section are shown
 * one at a time. showText hides the list, and showList hides the message; setItems, setState(1)
 * and onOpen all call showList.
 */
package yo.host.ui.location.organizer;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.locale.RsLocale;

import yo.app.R;

/**
 * The location search panel: a text field with back, clear and voice buttons, and below it a
 * list of items (home, recent locations or search suggestions), or a message. It only shows
 * things and tells what the user does through its signals; LocationSearchController decides.
 * Swiping a removable row away tells removeRecentSignal with the row's position, then drops it.
 */
public class LocationSearchView extends LinearLayout {

    /**
     * A row of the list.
     */
    public static class Item {
        /**
         * Marks the home row; only such a row can show the follow button, and its long press sends
         * nothing.
         */
        public boolean home;
        /**
         * While set, the row shows its spinner instead of the action icon and hides the follow
         * button.
         */
        public boolean inProgress;
        /**
         * Home detection was asked for; the row then offers to follow the device's location.
         */
        public boolean detectStarted;
        /**
         * A recent location; with a locationId it gets the info button and, unless it is the home
         * row, a long press sends recentInfoSignal.
         */
        public boolean recent;
        public boolean favorite;
        /**
         * The icon is a button: the favorite star, or home detection on the home row.
         */
        public boolean actionVisible;
        /**
         * Only rows with this set can be swiped away; getSwipeDirs returns 0 for the rest.
         */
        public boolean removable;
        public int index;
        /**
         * Drawable resource for the action button; 0 hides the button.
         */
        public int iconId;
        public String title;
        public String locationId;
        public String name;
        public String json;
        /**
         * Shown under the title unless it is null or detectStarted is set.
         */
        public String description;

        @Override
        public String toString() {
            return "title=" + title + ", locationId=" + locationId + ", home=" + home + ", recent=" + recent;
        }
    }

    /**
     * Sent by infoSignal when a row's info button is pressed, carrying that row's current item.
     */
    public static class InfoEvent extends Event {
        public Item item;

        public InfoEvent(Item item) {
            super("info");
            this.item = item;
        }
    }

    /**
     * Sent by itemSelectSignal on a tap anywhere on a row.
     */
    public static class ItemSelectEvent extends Event {
        public Item item;

        public ItemSelectEvent(Item item) {
            super("itemSelect");
            this.item = item;
        }
    }

    /**
     * Sent by itemActionSignal when the row's action icon is pressed; listeners may change the
     * item in place.
     */
    public static class ItemActionEvent extends Event {
        public Item item;

        public ItemActionEvent(Item item) {
            super("itemAction");
            this.item = item;
        }
    }

    /**
     * Sent on a long press of a recent row that is not home and has a location id.
     */
    public static class RecentInfoEvent extends Event {
        public String locationId;

        public RecentInfoEvent(String locationId) {
            super("recentInfo");
            this.locationId = locationId;
        }
    }

    /**
     * The swiped row's position in items before removal; the view removes that row right after the
     * dispatch.
     */
    public static class RemoveRecentEvent extends Event {
        public int index;

        public RemoveRecentEvent(int index) {
            super("removeRecent");
            this.index = index;
        }
    }

    /**
     * The field's whole text after every edit, including edits made by setText, the clear button
     * and onClose.
     */
    public static class TextChangeEvent extends Event {
        public String text;

        public TextChangeEvent(String text) {
            super("textChange");
            this.text = text;
        }
    }

    /**
     * closeSignal, clearSignal, voiceSignal, retrySignal and geoLocationSignal dispatch null; the
     * others carry the event classes above.
     */
    public EventDispatcher closeSignal = new EventDispatcher();
    public EventDispatcher textChangeSignal = new EventDispatcher();
    public EventDispatcher clearSignal = new EventDispatcher();
    public EventDispatcher infoSignal = new EventDispatcher();
    public EventDispatcher voiceSignal = new EventDispatcher();
    public EventDispatcher itemSelectSignal = new EventDispatcher();
    public EventDispatcher recentInfoSignal = new EventDispatcher();
    /**
     * Fires from the retry button, which showError shows and showMessage hides.
     */
    public EventDispatcher retrySignal = new EventDispatcher();
    public EventDispatcher itemActionSignal = new EventDispatcher();
    public EventDispatcher removeRecentSignal = new EventDispatcher();
    public EventDispatcher geoLocationSignal = new EventDispatcher();

    private EditText input;
    private View progress;
    private View clearButton;
    private View voiceButton;
    private RecyclerView list;
    private View messageSection;
    private TextView messageView;
    private Button retryButton;
    /**
     * Replaced by reference in setItems and updateItems, so a swipe removes the row from the
     * caller's own list too.
     */
    private List<Item> items = new ArrayList<Item>();
    private Adapter adapter = new Adapter();
    /**
     * False until setVoiceEnabled is called, so the voice button starts hidden.
     */
    private boolean voiceEnabled;

    public LocationSearchView(Context context) {
        super(context);
        init();
    }

    public LocationSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Shared by both constructors; the layout is inflated into this view itself, so the ids below
     * are found among its children.
     */
    private void init() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.location_search_view, this, true);
        input = (EditText) findViewById(R.id.search_input);
        input.setHint(RsLocale.translate("Search"));
        progress = findViewById(R.id.search_progress);
        clearButton = findViewById(R.id.clear_button);
        voiceButton = findViewById(R.id.voice_button);
        list = (RecyclerView) findViewById(R.id.search_list);
        messageSection = findViewById(R.id.message_section);
        messageView = (TextView) findViewById(R.id.search_message);
        retryButton = (Button) findViewById(R.id.retry_button);
        retryButton.setText(RsLocale.translate("Retry"));

        findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSignal.dispatch(null);
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field runs the TextWatcher first, so textChangeSignal with "" fires
                // before clearSignal.
                input.setText("");
                clearSignal.dispatch(null);
            }
        });
        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                voiceSignal.dispatch(null);
            }
        });
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                retrySignal.dispatch(null);
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs for every change, including programmatic setText, so the clear and voice
                // buttons always follow the field's content.
                updateButtons();
                textChangeSignal.dispatch(new TextChangeEvent(s.toString()));
            }
        });

        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        // Rows can be swiped left or right but never dragged: the drag flags are 0 and onMove
        // returns false.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder) {
                int position = holder.getAdapterPosition();
                // A holder being removed has NO_POSITION; returning 0 keeps it, and every row
                // without removable, from being swiped.
                if (position == RecyclerView.NO_POSITION || !items.get(position).removable) return 0;
                return super.getSwipeDirs(recyclerView, holder);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
                int position = holder.getAdapterPosition();
                // The event goes out before the row leaves items, so a listener reading getItems
                // still finds the swiped row at that position.
                removeRecentSignal.dispatch(new RemoveRecentEvent(position));
                items.remove(position);
                adapter.notifyItemRemoved(position);
            }
        }).attachToRecyclerView(list);
        // Sets the starting state: the field is empty and voiceEnabled is false, so clear and
        // voice are both hidden.
        updateButtons();
    }

    /**
     * Clear shows while there is text, the voice button while there is none.
     */
    private void updateButtons() {
        boolean empty = TextUtils.isEmpty(input.getText());
        clearButton.setVisibility(empty ? GONE : VISIBLE);
        voiceButton.setVisibility(empty && voiceEnabled ? VISIBLE : GONE);
    }

    public void setVoiceEnabled(boolean value) {
        voiceEnabled = value;
        updateButtons();
    }

    /**
     * The shown items; a change to one shows after updateItem.
     */
    public List<Item> getItems() {
        return items;
    }

    /**
     * Replaces the list and redraws every row, hiding any message; scrollToTop jumps to row 0.
     */
    public void setItems(List<Item> value, boolean scrollToTop) {
        items = value;
        showList();
        adapter.notifyDataSetChanged();
        if (scrollToTop) list.scrollToPosition(0);
    }

    /**
     * Takes the items without redrawing the list; updateItem and moveItem then show the changes.
     */
    public void updateItems(List<Item> value) {
        // getItemCount reads this list directly, so the notifications the caller sends afterwards
        // must match how the new list differs from the old.
        items = value;
    }

    public void updateItem(int position) {
        adapter.notifyItemChanged(position);
    }

    /**
     * Only tells the adapter; the list must already hold the item at position to.
     */
    public void moveItem(int from, int to) {
        adapter.notifyItemMoved(from, to);
    }

    public void clearItems() {
        // A fresh list, so the caller's previous list is left as it was; unlike setItems, the
        // message section keeps its visibility.
        items = new ArrayList<Item>();
        adapter.notifyDataSetChanged();
    }

    /**
     * 0 idle, 1 in progress.
     */
    public void setState(int state) {
        // Any state other than 1 hides the progress and leaves the list or message as it is.
        progress.setVisibility(state == 1 ? VISIBLE : GONE);
        if (state == 1) showList();
    }

    public void showMessage(String text) {
        showText(text, false);
    }

    /**
     * The message with a retry button.
     */
    public void showError(String text) {
        showText(text, true);
    }

    /**
     * retry picks whether the retry button shows; items are kept, so the next showList brings the
     * same rows back.
     */
    private void showText(String text, boolean retry) {
        messageView.setText(text);
        retryButton.setVisibility(retry ? VISIBLE : GONE);
        messageSection.setVisibility(VISIBLE);
        list.setVisibility(GONE);
    }

    private void showList() {
        messageSection.setVisibility(GONE);
        list.setVisibility(VISIBLE);
    }

    /**
     * Puts the cursor at the end of the new text; the change also reaches textChangeSignal through
     * the watcher.
     */
    public void setText(String text) {
        input.setText(text);
        input.setSelection(input.getText().length());
    }

    public void onOpen() {
        showList();
    }

    /**
     * Empties the field and hides the keyboard; the signals' listeners are gone by then.
     */
    public void onClose() {
        input.setText("");
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    public void focusInput() {
        input.requestFocus();
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * A Holder's click listeners are made once, but item is set on every bind, so each click acts
     * on the item the row shows now.
     */
    private class Holder extends RecyclerView.ViewHolder {
        ImageButton action;
        View itemProgress;
        TextView title;
        TextView description;
        Button auto;
        ImageButton info;
        Item item;

        Holder(View view) {
            super(view);
            action = (ImageButton) view.findViewById(R.id.item_action);
            itemProgress = view.findViewById(R.id.item_progress);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            auto = (Button) view.findViewById(R.id.item_auto);
            auto.setText(RsLocale.translate("Follow my location"));
            info = (ImageButton) view.findViewById(R.id.item_info);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemSelectSignal.dispatch(new ItemSelectEvent(item));
                }
            });
            view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false lets the long press fall through when the row has no recent
                    // info to offer.
                    if (!item.recent || item.home || item.locationId == null) return false;
                    recentInfoSignal.dispatch(new RecentInfoEvent(item.locationId));
                    return true;
                }
            });
            action.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemActionSignal.dispatch(new ItemActionEvent(item));
                    // the favorite star is redrawn from the item the listener changed
                    adapter.notifyItemChanged(getAdapterPosition());
                }
            });
            auto.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Carries no item; only the home row can show this button.
                    geoLocationSignal.dispatch(null);
                }
            });
            info.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    infoSignal.dispatch(new InfoEvent(item));
                }
            });
        }

        /**
         * Sets every view's content and visibility from the item, since a recycled row keeps what
         * its last item set.
         */
        void bind(Item value) {
            item = value;
            title.setText(item.title);
            // Home detection hides the description: a home row with detectStarted shows only its
            // title and the follow button.
            boolean hasDescription = item.description != null && !item.detectStarted;
            description.setText(item.description);
            description.setVisibility(hasDescription ? VISIBLE : GONE);
            // With iconId 0 the old image stays, but the next line hides the button anyway.
            if (item.iconId != 0) action.setImageResource(item.iconId);
            action.setVisibility(item.iconId != 0 && !item.inProgress ? VISIBLE : GONE);
            // The icon can be visible yet disabled: without actionVisible it is shown as a plain
            // icon and ignores taps.
            action.setEnabled(item.actionVisible);
            itemProgress.setVisibility(item.inProgress ? VISIBLE : GONE);
            // The follow button needs all four: the home row, detection asked, not in progress,
            // and the action enabled.
            auto.setVisibility(item.home && item.detectStarted && !item.inProgress && item.actionVisible ? VISIBLE : GONE);
            // The same test as the long-press handler without its home check: a recent home row
            // gets the info button but no long press.
            info.setVisibility(item.recent && item.locationId != null ? VISIBLE : GONE);
        }
    }

    /**
     * Reads the outer items field on every call, so it always works on the current list, which it
     * redraws only when notified.
     */
    private class Adapter extends RecyclerView.Adapter<Holder> {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.location_search_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
