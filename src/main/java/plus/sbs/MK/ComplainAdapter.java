/*
 * Shows a paged list of complaints in a RecyclerView and asks for more when the user scrolls near
 * the end. A null entry in the list stands for a loading row: getItemViewType returns the progress
 * type for it, onCreateViewHolder inflates a spinner layout, and onBindViewHolder only starts the
 * spinner. Real entries bind into a ComplainHolder, and clicking one opens ChatActivity for that
 * complaint. The scroll listener raises a loading flag after calling onLoadMore, and resetLoading
 * must be called before another page can be requested.
 */
package plus.sbs.MK;

import android.content.Context;
import android.content.Intent;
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

public class ComplainAdapter extends RecyclerView.Adapter
{
    private Context context;
    private ArrayList<ComplainItem> items = new ArrayList<ComplainItem>();
    /**
     * These are the view type codes that getItemViewType returns; the values only need to differ
     * from each other.
     */
    private final int viewTypeItem = 1;
    private final int viewTypeProgress = 0;
    /**
     * visibleThreshold is how many rows may remain unseen past the last visible one before more
     * are requested. The other two values are refreshed on each scroll event.
     */
    private int totalItemCount, lastVisibleItem, visibleThreshold = 5;
    private boolean loading;
    /**
     * If no listener is set, a trigger still raises the loading flag, so resetLoading is still
     * needed before the next trigger.
     */
    private OnLoadMoreListener loadMoreListener;


    public ComplainAdapter(Context _c, ArrayList<ComplainItem> _items, RecyclerView rv)
    {
        context = _c;
        items = _items;
        // Request more items once scrolling gets near the end of the list
        if (rv.getLayoutManager() instanceof LinearLayoutManager)
        {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
            rv.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Example: with 20 items and the last visible row at position 15, 20 <= 15 + 5
                    // holds, so more are requested; at position 14 the test fails. The loading
                    // check stops later scroll events from firing again until resetLoading is
                    // called.
                    if (!(loading) && (totalItemCount <= lastVisibleItem + visibleThreshold))
                    {
                        if (loadMoreListener != null)
                        {
                            loadMoreListener.onLoadMore();
                        }
                        loading = true;
                    }
                }
            });
        }
    }


    @Override
    public int getItemCount()
    {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Placing null in the list at a position shows a spinner row there instead of a complaint.
        return items.get(position) != null ? viewTypeItem : viewTypeProgress;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder holder = null;
        if (viewType == viewTypeItem)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_complain, parent, false);
            holder = new ComplainHolder(view);
        }
        else
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
            holder = new ProgressHolder(view);
        }
        return holder;
    }

    public static class ProgressHolder extends RecyclerView.ViewHolder
    {
        public ProgressBar progressBar;

        public ProgressHolder(View view)
        {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    public class ComplainHolder extends RecyclerView.ViewHolder
    {
        /**
         * This is set on each bind, so the click handler reads the complaint the row shows now and
         * not the one it showed before being recycled.
         */
        public ComplainItem item;
        public TextView subject,sender,time,status;
        public ImageView complainImage;
        public LinearLayout imageLayout;
        public ComplainHolder(View view)
        {
            super(view);
            //Define the views
           view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The user key is read from a static field on ComplainActivity, so that field
                    // must be set before a row is clicked.
                    String userKey = ComplainActivity.userKey;
                    String complainId = item.getComplainId();
                    Intent intent = new Intent(context, ChatActivity.class);
                    // Both values are passed as string extras under the keys KEY_userKey and
                    // KEY_complainId.
                    intent.putExtra("KEY_userKey", userKey);
                    intent.putExtra("KEY_complainId", complainId);
                    context.startActivity(intent);
                }
            });
            imageLayout = (LinearLayout) view.findViewById(R.id.image_layout);
            complainImage  = (ImageView) view.findViewById(R.id.image_complain);
            subject = (TextView) view.findViewById(R.id.tv_sub);
            sender = (TextView) view.findViewById(R.id.tv_sender);
            time = (TextView) view.findViewById(R.id.tv_complain_time);
            status = (TextView) view.findViewById(R.id.tv_complain_status);

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof ComplainHolder)
        {
            ComplainItem complainItem = this.items.get(position);
            String complainId = complainItem.getComplainId();
            String subject = complainItem.getSubject();
            String message = complainItem.getMessage();
            String time = complainItem.getTime();
            String sender = complainItem.getSender();
            int status = complainItem.getStatus();
            ComplainHolder complainHolder = (ComplainHolder) holder;

            // Every row gets the bill-pay color and icon, whatever its status.
            complainHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.billpay_color));
            complainHolder.complainImage.setBackgroundColor(ContextCompat.getColor(context, R.color.billpay_color));
                complainHolder.complainImage.setImageResource(R.drawable.billpay);
            complainHolder.subject.setText(subject);
            complainHolder.sender.setText(sender);
            complainHolder.time.setText(time);
            // Status codes map to labels: 1 Open, 2 Answered, 3 In Progress, 4 On Hold and 5
            // Close. Close uses text size 11, and the others use 10, both in scaled pixels. Any
            // other code leaves the label as it was.
            if (status == 1)
            {
                complainHolder.status.setText("Open");
                complainHolder.status.setTextSize(10);
                complainHolder.status.setTextColor(ContextCompat.getColor(context, R.color.pending_color));
            }
            if (status == 2)
            {
                complainHolder.status.setText("Answered");
                complainHolder.status.setTextSize(10);
                complainHolder.status.setTextColor(ContextCompat.getColor(context, R.color.completed_color));
            }
            if (status == 3)
            {
                complainHolder.status.setText("In Progress");
                complainHolder.status.setTextSize(10);
                complainHolder.status.setTextColor(ContextCompat.getColor(context, R.color.processed_color));
            }
            if (status == 4)
            {
                complainHolder.status.setText("On Hold");
                complainHolder.status.setTextSize(10);
                complainHolder.status.setTextColor(ContextCompat.getColor(context, R.color.processed_color));
            }
            if (status == 5)
            {
                complainHolder.status.setText("Close");
                complainHolder.status.setTextSize(11);
                complainHolder.status.setTextColor(ContextCompat.getColor(context, R.color.failed_color));
            }
            // The item is stored on the holder so a click after binding opens the right complaint
            // id.
            complainHolder.item = complainItem;
        }
        else
        {
            ((ProgressHolder) holder).progressBar.setIndeterminate(true);
        }

    }

    /**
     * Clears the loading flag, so the next scroll near the end can call onLoadMore again; call it
     * once the requested items are in the list.
     */
    public void resetLoading()
    {
        loading = false;
    }

}
