/*
 * Feeds a RecyclerView with payment history rows and shows a progress row wherever the list holds
 * a null entry. When the user scrolls near the end, it asks its listener for more data. The
 * constructor attaches a scroll listener only when the layout manager is linear. That listener
 * calls onLoadMore once and then sets loading, which blocks further calls until the owner calls
 * resetLoading. Each row is tinted and given an icon according to words found in its type text.
 */
package plus.sbs.MK;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class HistoryAdapter2 extends RecyclerView.Adapter {

    /**
     * After construction this holds the caller's list by reference. The owner appends items, or a
     * null placeholder for the footer, to that same list and then notifies the adapter.
     */
    private ArrayList<PaymentHistoryItem> items = new ArrayList<PaymentHistoryItem>();
    private Context context;

    private final int TYPE_ITEM = 1;

    /**
     * View type returned for null entries. onCreateViewHolder treats every type other than
     * TYPE_ITEM as a progress row.
     */
    private final int TYPE_PROGRESS = 0;
    private OnLoadMoreListener loadMoreListener;
    /**
     * True from the moment a load is requested until resetLoading is called. It keeps continued
     * scrolling from firing onLoadMore again for the same page.
     */
    private boolean loading;
    private int lastVisiblePosition, totalItemCount;
    /**
     * Number of rows before the end at which loading starts. With 20 items, a load fires once the
     * last visible position reaches 15.
     */
    private int visibleThreshold =5;

    /* adapter constructor */
    public HistoryAdapter2(Context context, ArrayList<PaymentHistoryItem> items, RecyclerView recyclerView) {

        this.context = context;
        this.items = items;

        // With any other layout manager no scroll listener is added, so onLoadMore never fires.
        if(recyclerView.getLayoutManager() instanceof LinearLayoutManager){

            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    // Example: totalItemCount 20 and lastVisiblePosition 15 gives 20 <= 15 + 5,
                    // which is true, so a load is requested if none is pending.
                    if (!loading && totalItemCount <= (lastVisiblePosition + visibleThreshold)) {
                        // End has been reached
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        // This is set even when no listener is registered, so later scrolls stay
                        // blocked until resetLoading.
                        loading = true;
                    }
                }
            });
        }
    }

    /* total number of records */
    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is drawn.
        return items != null ? items.size() : 0;
    }

    /* View type either footer or item */
    @Override
    public int getItemViewType(int position) {

        // A null slot in the list marks the progress footer.
        return (items.get(position) != null? TYPE_ITEM : TYPE_PROGRESS);
    }

    /* create footer or view layout */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

         if (viewType == TYPE_ITEM) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_reseller_payment_history, parent, false);

            viewHolder = new PaymentViewHolder(v);

        } else {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);

            viewHolder = new ProgressViewHolder(v);
        }

        return viewHolder;
    }

    /* set data or binding view */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PaymentViewHolder) {

            //Amount, Balance, Note, Time, Type

            final PaymentHistoryItem item = items.get(position);
            String amount = item.getAmount();
            String balance = item.getBalance();
            String time = item.getTime();
            String note = item.getNote();
            String type = item.getType();

            PaymentViewHolder paymentViewHolder = (PaymentViewHolder) holder;
            // Views are recycled, so the colour and icon are cleared first. Otherwise a row whose
            // type matches none of the words below would keep the look of an earlier item.
            paymentViewHolder.imageLayout.setBackgroundColor(Color.TRANSPARENT);
            paymentViewHolder.paymentImage.setBackgroundColor(Color.TRANSPARENT);
            paymentViewHolder.paymentImage.setImageDrawable(null);

            // The three checks are independent and case-sensitive. A type containing several of
            // the words ends with the colour and icon of the last match, and "Canceled" is checked
            // last.
            if (type.contains("transfer")) {

                paymentViewHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.transfer_color));
                paymentViewHolder.paymentImage.setBackgroundColor(ContextCompat.getColor(context, R.color.transfer_color));
                paymentViewHolder.paymentImage.setImageResource(R.drawable.payment);
            }

            if (type.contains("return")) {

                paymentViewHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.returned_color));
                paymentViewHolder.paymentImage.setBackgroundColor(ContextCompat.getColor(context, R.color.returned_color));
                paymentViewHolder.paymentImage.setImageResource(R.drawable.returned);
            }

            if (type.contains("Canceled")) {

                paymentViewHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.refund_color));
                paymentViewHolder.paymentImage.setBackgroundColor(ContextCompat.getColor(context, R.color.refund_color));
                paymentViewHolder.paymentImage.setImageResource(R.drawable.refund);
            }

            paymentViewHolder.amountText.setText(amount);
            paymentViewHolder.balanceText.setText(balance);
            paymentViewHolder.noteText.setText(note);
            paymentViewHolder.timeText.setText(time);

            // Keeps the bound item on the holder so code holding the view holder can reach the
            // row's data.
            paymentViewHolder.item = item;

        } else {

            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }


    /**
     * Registers the callback run from the scroll listener. It replaces any earlier one.
     */
    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public class PaymentViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout imageLayout;
        public ImageView paymentImage;
        public TextView amountText, balanceText, noteText, timeText;

        public PaymentHistoryItem item;

        public PaymentViewHolder(View v){

            super(v);

            imageLayout = (LinearLayout) v.findViewById(R.id.image_layout);
            paymentImage = (ImageView) v.findViewById(R.id.image_rs_payment_history);

            amountText = (TextView) v.findViewById(R.id.tv_pay_amount);
            balanceText = (TextView) v.findViewById(R.id.tv_pay_balance);
            noteText = (TextView) v.findViewById(R.id.tv_pay_note);
            timeText = (TextView) v.findViewById(R.id.tv_pay_time);
        }
    }

    /**
     * Static, so it holds no reference to the adapter. It only needs the progress bar from the
     * progress_item layout.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {

            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * The owner must call this after new data has been added. Until then the scroll listener will
     * not request another page.
     */
    public void resetLoading() {

        loading =false;
    }
}
