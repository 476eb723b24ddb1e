/*
 * Feeds a RecyclerView of Reseller rows with endless scrolling. A null entry in the list draws as
 * a progress row, and a scroll listener calls the load-more listener once the last visible row is
 * within five of the end. The loading flag blocks further calls until the owner calls setLoaded
 * after adding results. Tapping a row opens ResellerRateEditActivity for that reseller, passing
 * ResellersActivity's static userKey along with the reseller's id and name.
 */
package plus.sbs.MK;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class ResellerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The constructor replaces this with the caller's list reference, so the caller adds or
     * removes rows (including the null progress entry) in that same list and then notifies the
     * adapter.
     */
    private ArrayList<Reseller> items = new ArrayList<>();
    private OnLoadMoreListener loadMoreListener;
    private boolean loading;
    private int visibleThreshold = 5;
    private int totalItemCount;
    private int lastVisibleItem;

    /**
     * Values returned by getItemViewType: a real Reseller gives 1, and a null placeholder gives 0.
     */
    private final int viewTypeItem = 1;
    private final int viewTypeProgress = 0;

    public ResellerAdapter(Context context, ArrayList<Reseller> items, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;

        // The scroll listener is attached only if a LinearLayoutManager, or a subclass of it, is
        // already set when the adapter is built; otherwise load-more never fires.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // With 20 rows and the last visible at position 15, 20 <= 15 + 5 triggers a
                    // load; at position 14, 20 <= 19 does not.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // Close to the end of the list: ask for more items
                        if (loadMoreListener != null) {

                            loadMoreListener.onLoadMore();
                        }

                        // The flag is raised even when no listener is set, so after one trigger
                        // nothing fires again until setLoaded is called.
                        loading = true;
                    }
                }
            });
        }

    }


    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The null check here is what pairs placeholder entries with the progress layout in
        // onCreateViewHolder.
        return this.items.get(position) != null ? viewTypeItem : viewTypeProgress;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;
        if (viewType == viewTypeItem) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_reseller, parent, false);

            vh = new ResellerViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);

            vh = new ProgressViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class reflects the view type it was created for, so a ResellerViewHolder
        // always sits at a non-null position.
        if (holder instanceof ResellerViewHolder) {

            final Reseller singleItem = this.items.get(position);

            ResellerViewHolder resellerViewHolder = (ResellerViewHolder) holder;

            resellerViewHolder.serialText.setText(String.valueOf(singleItem.getSerial()));
            resellerViewHolder.usernameText.setText(singleItem.getUsername());
            resellerViewHolder.balanceText.setText(singleItem.getBalance());
            resellerViewHolder.mobileText.setText(singleItem.getMobile());
            resellerViewHolder.emailText.setText(singleItem.getEmail());
            resellerViewHolder.statusText.setText(singleItem.getStatus() == 1 ? "Active" : "Inactive");

            // The bound reseller is saved on the holder, because the click listener, set once in
            // the constructor, reads it at click time.
            resellerViewHolder.item = singleItem;

        } else {
            ProgressViewHolder loadingViewHolder = (ProgressViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }


    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.loadMoreListener = onLoadMoreListener;
    }

    /**
     * The owner must call this after it appends a page; until then the scroll listener will not
     * ask for more.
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


    /**
     * This class is non-static so the click listener can use the adapter's context. A recycled
     * holder opens whichever reseller was bound to it last.
     */
    public class ResellerViewHolder extends RecyclerView.ViewHolder {
        public TextView serialText;
        public TextView usernameText;
        public TextView balanceText;
        public TextView mobileText;
        public TextView emailText;
        public TextView statusText;
        public Reseller item;

        public ResellerViewHolder(View itemView) {
            super(itemView);

            serialText = (TextView) itemView.findViewById(R.id.tv_rs_serial);
            usernameText = (TextView) itemView.findViewById(R.id.tv_rs_username);
            balanceText = (TextView) itemView.findViewById(R.id.tv_rs_balance);
            mobileText = (TextView) itemView.findViewById(R.id.tv_rs_mobile);
            emailText = (TextView) itemView.findViewById(R.id.tv_rs_email);
            statusText = (TextView) itemView.findViewById(R.id.tv_rs_status);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ResellerRateEditActivity.class);
                    intent.putExtra("KEY_userKey", ResellersActivity.userKey);
                    intent.putExtra("KEY_rsId", item.getId());
                    intent.putExtra("KEY_rsName", item.getUsername());
                    context.startActivity(intent);
                }
            });
        }
    }


}
