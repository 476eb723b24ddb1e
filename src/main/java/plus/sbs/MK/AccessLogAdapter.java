/*
 * A RecyclerView adapter for AccessLog rows, where a null entry is drawn as an indeterminate
 * progress footer. A scroll listener attached in the constructor calls the load-more listener when
 * the visible window is near its limit. Each bound row keeps its AccessLog, so a tap can open a
 * full-width dialog with the same four fields.
 */
package plus.sbs.MK;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class AccessLogAdapter extends RecyclerView.Adapter {

    private ArrayList<AccessLog> items;
    /**
     * Set true after the load-more listener fires. While it stays true, the scroll listener makes
     * no further calls.
     */
    private  boolean loading;
    private OnLoadMoreListener loadMoreListener;
    private int totalItemCount, lastVisibleItem;
    /**
     * getItemViewType gives 1 for a real row and 0 for a null entry.
     */
    private final int TYPE_ITEM = 1;
    private final int TYPE_PROGRESS = 0;
    /**
     * A load-more fires when totalItemCount <= lastVisibleItem + 5. With 14 items and 10 last visible,
     * 14 <= 15 fires it.
     */
    private int visibleThreshold = 5;
    private Context context;

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    public class AccessLogViewHolder extends RecyclerView.ViewHolder {
        public TextView ipText, eventText, timeText, activityText;
        /**
         * Set in onBindViewHolder, so the click handler reads the row currently bound to this
         * holder.
         */
        public AccessLog item;

        public AccessLogViewHolder(View view) {
            super(view);
            ipText = (TextView) view.findViewById(R.id.tv_logs_ip);
            timeText = (TextView) view.findViewById(R.id.tv_logs_time);
            eventText = view.findViewById(R.id.tv_event);
            activityText = view.findViewById(R.id.tv_logs_activity);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String ipAddress = item.getIpAddress();
                    final String time = item.getTime();
                    final String event = item.getEvent();
                    final String activity = item.getActivity();
                    final Dialog dialog =  new Dialog(view.getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_details_access_logs);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                    // Back and outside taps do not close the dialog. Only the close button
                    // dismisses it.
                    dialog.setCancelable(false);
                    dialog.show();

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = dialog.getWindow();

                    // Applied after show(): the dialog ends up matching the parent's width, with
                    // its height wrapping the content.
                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);
                    TextView ipAddressText = dialog.findViewById(R.id.tv_ip_address);
                    TextView timeView = dialog.findViewById(R.id.tv_logs_time);
                    TextView eventText = dialog.findViewById(R.id.tv_event);
                    TextView activityView = dialog.findViewById(R.id.tv_activity);
                    Button closeButton = dialog.findViewById(R.id.btn_logs_close);

                    ipAddressText.setText(ipAddress);
                    timeView.setText(time);
                    eventText.setText(event);
                    activityView.setText(activity);

                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * The scroll listener is attached only if the RecyclerView already has a LinearLayoutManager.
     * A manager set after construction gets no load-more behaviour.
     */
    public AccessLogAdapter(final Context context, final ArrayList<AccessLog> items, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

           recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // The loading check keeps continued scrolling from firing the callback
                    // repeatedly.
                    if (!loading && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) != null ? TYPE_ITEM: TYPE_PROGRESS;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;

        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_row_access_logs, parent, false);

            viewHolder = new AccessLogViewHolder(itemView);
        } else { //  Progress Item
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_item, parent, false);

            viewHolder = new ProgressViewHolder(itemView);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // A real row gets its four text fields and its item. A progress holder only has its bar
        // set to indeterminate.
        if (viewHolder instanceof AccessLogViewHolder) {
            AccessLog item = items.get(position);
            final String ipAddress = item.getIpAddress();
            final String timeText = item.getTime();
            final String eventText = item.getEvent();
            final String activityText = item.getActivity();
            final AccessLogViewHolder userViewHolder = (AccessLogViewHolder) viewHolder;
            userViewHolder.ipText.setText(ipAddress);
            userViewHolder.eventText.setText(eventText);
            userViewHolder.activityText.setText(activityText);
            userViewHolder.timeText.setText(timeText);
            userViewHolder.item = item;
        } else {
            ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        }
    }
}
