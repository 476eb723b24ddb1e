/*
 * Shows a paged list of payment records, with a spinner row while more are fetched. A null entry
 * in the list marks a loading row: getItemViewType maps it to the progress type,
 * onCreateViewHolder inflates the spinner layout, and onBindViewHolder starts the indeterminate
 * bar. The scroll listener from the constructor calls the load-more listener once the last visible
 * row is within five rows of the end. It then stays quiet until the owner calls resetLoading. Each
 * payment row is tinted and given an icon according to words in its pay type.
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

public class PaymentHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<PaymentHistoryItem2> items = new ArrayList<>();
    private OnLoadMoreListener loadMoreListener;
    /**
     * Set once a page request has fired and cleared only by resetLoading, so one scroll burst
     * triggers one request.
     */
    private boolean loading;
    /**
     * How many rows before the end the next page is requested.
     */
    private int visibleThreshold = 5;
    private int totalItemCount;
    private int lastVisibleItem;

    /**
     * Returned for non-null entries; viewTypeProgress is returned for null ones.
     */
    private final int viewTypeItem = 1;
    private final int viewTypeProgress = 0;

    public PaymentHistoryAdapter(Context context, ArrayList<PaymentHistoryItem2> items, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;

        // The scroll listener is attached only for a LinearLayoutManager; with any other layout
        // manager, load-more never fires.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // Example: with 20 rows and the last visible at position 15, 20 <= 15 + 5
                    // holds and a page is requested; at position 14 it does not.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // Close to the end of the list: ask for more items
                        if (loadMoreListener != null) {

                            loadMoreListener.onLoadMore();
                        }

                        // Set even when no listener is registered, so a listener added later is
                        // not called until resetLoading runs.
                        loading = true;
                    }
                }
            });
        }

    }


    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry selects the progress row, any other entry the payment row.
        return this.items.get(position) != null ? viewTypeItem : viewTypeProgress ;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;
        if (viewType == viewTypeItem) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_payment_history, parent, false);

            vh = new PaymentViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);

            vh = new ProgressViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Chosen by holder class; any holder that is not a PaymentViewHolder is treated as the
        // progress holder.
        if (holder instanceof PaymentViewHolder) {

            final PaymentHistoryItem2 singleItem = this.items.get(position);

            String addedTo = singleItem.getAddedTo();
            String amount = singleItem.getAmount();
            String balance = singleItem.getBalance();
            String time = singleItem.getTime();
            String note = singleItem.getNote();
            String payType = singleItem.getPayType();

            PaymentViewHolder myOrderViewHolder = (PaymentViewHolder) holder;

            // The three checks are independent and case-sensitive, so when several words appear
            // the last matching block wins, e.g. "transfer return" ends with the returned colour
            // and icon; lowercase "canceled" matches none.
            if (payType.contains("transfer")) {
                myOrderViewHolder.layout.setBackgroundColor(ContextCompat.getColor(context, R.color.transfer_color));
                myOrderViewHolder.image.setBackgroundColor(ContextCompat.getColor(context, R.color.transfer_color));
                myOrderViewHolder.image.setImageResource(R.drawable.payment);
            }
            if (payType.contains("return")) {
                myOrderViewHolder.layout.setBackgroundColor(ContextCompat.getColor(context, R.color.returned_color));
                myOrderViewHolder.image.setBackgroundColor(ContextCompat.getColor(context, R.color.returned_color));
                myOrderViewHolder.image.setImageResource(R.drawable.returned);
            }
            if (payType.contains("Canceled")) {
                myOrderViewHolder.layout.setBackgroundColor(ContextCompat.getColor(context, R.color.refund_color));
                myOrderViewHolder.image.setBackgroundColor(ContextCompat.getColor(context, R.color.refund_color));
                myOrderViewHolder.image.setImageResource(R.drawable.refund);
            }

            myOrderViewHolder.addedToText.setText(addedTo);
            myOrderViewHolder.amountText.setText(amount);
            myOrderViewHolder.balanceText.setText(balance);
            myOrderViewHolder.noteText.setText(note);
            myOrderViewHolder.timeText.setText(time);

            myOrderViewHolder.item = singleItem;

        } else {
            ProgressViewHolder loadingViewHolder = (ProgressViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }


    /**
     * Receives the callback fired by the scroll listener; may be set after construction.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.loadMoreListener = onLoadMoreListener;
    }

    /**
     * Must be called after a page has been handled, otherwise the scroll listener never requests
     * another.
     */
    public void resetLoading() {
        this.loading = false;
    }

    /**
     * Static because it needs no adapter state; it holds only the spinner from progress_item.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }


    public class PaymentViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;
        public ImageView image;
        public TextView addedToText;
        public TextView amountText;
        public TextView balanceText;
        public TextView noteText;
        public TextView timeText;
        public PaymentHistoryItem2 item;

        public PaymentViewHolder(View itemView) {
            super(itemView);

            layout = (LinearLayout) itemView.findViewById(R.id.image_layout);
            image = (ImageView) itemView.findViewById(R.id.image_payment_history);
            addedToText = (TextView) itemView.findViewById(R.id.tv_added_to);
            amountText = (TextView) itemView.findViewById(R.id.tv_pay_amount);
            balanceText = (TextView) itemView.findViewById(R.id.tv_pay_balance);
            noteText = (TextView) itemView.findViewById(R.id.tv_pay_note);
            timeText = (TextView) itemView.findViewById(R.id.tv_pay_time);

        }
    }


}
