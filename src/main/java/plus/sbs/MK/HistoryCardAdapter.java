/*
 * Binds CardItem rows into a RecyclerView, where a null entry in the list stands for a loading
 * row, and asks for more rows when the user scrolls near the end. The constructor hooks a scroll
 * listener that calls the registered OnLoadMoreListener. It then blocks further calls through the
 * loading flag until setLoaded clears it. getItemViewType picks the card or progress type from
 * whether the entry is null, onCreateViewHolder inflates the matching holder and onBindViewHolder
 * fills it.
 */
package plus.sbs.MK;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class HistoryCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Replaced by the caller's list in the constructor; the list is shared, so additions made by
     * the caller show after a notify call.
     */
    private ArrayList<CardItem> items = new ArrayList<>();
    private OnLoadMoreListener loadMoreListener;
    /**
     * Set once a load-more fires and left true until setLoaded, so one scroll burst triggers one
     * request.
     */
    private boolean loading;
    /**
     * How many rows may remain below the last visible one before more are requested.
     */
    private int visibleThreshold = 5;
    private int totalItemCount;
    private int lastVisibleItem;

    private final int viewTypeItem = 1;
    private final int viewTypeProgress = 0;

    public HistoryCardAdapter(Context context, ArrayList<CardItem> items, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;

        // The scroll listener is attached only if the RecyclerView already has a
        // LinearLayoutManager here, so the layout manager must be set before this adapter is
        // built.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // E.g. 20 items with position 15 last visible: 20 <= 15 + 5 triggers, while
                    // position 14 does not.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // Close to the end of the list: ask for more items
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so loading stays blocked until
                        // setLoaded is called.
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry, such as a placeholder a caller appends before loading more, maps to the
        // progress type 0.
        return this.items.get(position) != null ? viewTypeItem : viewTypeProgress;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;
        if (viewType == viewTypeItem) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_card_history, parent, false);

            vh = new CardViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);

            vh = new ProgressViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CardViewHolder) {

            // Reached only for non-null entries, since null entries get a ProgressViewHolder.
            CardItem card = this.items.get(position);

            CardViewHolder cardViewHolder = (CardViewHolder) holder;
            cardViewHolder.layout.setBackgroundColor(ContextCompat.getColor(context, R.color.prepaidcard_color));
            cardViewHolder.image.setBackgroundColor(ContextCompat.getColor(context, R.color.prepaidcard_color));
            cardViewHolder.image.setImageResource(R.drawable.buycard);
            cardViewHolder.titleText.setText(card.getTitle());
            cardViewHolder.amountText.setText(card.getAmount());
            cardViewHolder.costText.setText(card.getCost());
            cardViewHolder.balanceText.setText(card.getBalance());
            cardViewHolder.serialText.setText(card.getSerial());
            cardViewHolder.pinText.setText(card.getPin());
            cardViewHolder.timeText.setText(card.getTime());

        } else {
            ProgressViewHolder loadingViewHolder = (ProgressViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.loadMoreListener = onLoadMoreListener;
    }

    /**
     * Callers must call this after appending a page, or the scroll listener never asks for more
     * again.
     */
    public void setLoaded() {
        this.loading = false;
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    public class CardViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;
        public ImageView image;
        public TextView titleText, amountText, costText, balanceText, serialText, pinText, timeText;

        public CardViewHolder(View itemView) {
            super(itemView);

            layout = (LinearLayout) itemView.findViewById(R.id.image_layout);
            image = (ImageView) itemView.findViewById(R.id.image_card_history);
            titleText = (TextView) itemView.findViewById(R.id.tv_card_title);
            amountText = (TextView) itemView.findViewById(R.id.tv_card_amount);
            costText = (TextView) itemView.findViewById(R.id.tv_card_cost);
            balanceText = (TextView) itemView.findViewById(R.id.tv_card_bal);
            serialText = (TextView) itemView.findViewById(R.id.tv_card_serial);
            pinText = (TextView) itemView.findViewById(R.id.tv_card_pin);
            timeText = (TextView) itemView.findViewById(R.id.tv_card_time);
        }
    }
}
