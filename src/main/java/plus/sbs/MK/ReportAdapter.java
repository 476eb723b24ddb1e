/*
 * Fills each row of a report list by taking a recycled row view or inflating a new one, then
 * styling its text and icon from the item's title. The title is tested against a fixed series of
 * phrases, and the first match picks one color. That color is used both for the text and for the
 * icon's background. A title that matches no phrase gets no text or styling, so a reused row keeps
 * whatever it showed before.
 */
package plus.sbs.MK;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ReportAdapter extends ArrayAdapter<ReportItem> {

    private Context context;
    private int layoutResource;
    private ArrayList<ReportItem> items = new ArrayList<ReportItem>();
    /**
     * These fields are overwritten on every getView call, so they only ever refer to the views of
     * the row rendered most recently.
     */
    TextView textView;
    ImageView iconView;


    /**
     * The same list is passed to the base adapter and kept here, so getView reads from the list
     * the adapter counts.
     */
    public ReportAdapter(Context context, int layoutResource, ArrayList<ReportItem> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
        this.context = context;
        this.items = items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The context is cast to Activity to get its inflater, so this adapter must be built
            // with an Activity or this line throws.
            LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
            // The row is inflated without attaching it to the parent, because the list attaches it
            // itself after getView returns.
            view = layoutInflater.inflate(layoutResource, parent, false);
        }
        textView = (TextView) view.findViewById(R.id.text1);
        iconView = (ImageView)view.findViewById(R.id.image1);
        // The title must not be null, because every branch below calls contains on it.
        String item = items.get(position).getTitle();

        // The phrases are tested in this order, so a title with two of them takes the earlier one;
        // for example, "Last Month Bank Report" gets the last-month color, not the bank color.
        if( item.contains("Daily Report")){
            textView.setText(item);
            textView.setTextColor(ContextCompat.getColor(context, R.color.report_daily_color));
            iconView.setImageResource(R.drawable.reports);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_daily_color));

        }
        else if(item.contains("30 Days")){
            textView.setText(item);
            textView.setTextColor(ContextCompat.getColor(context, R.color.report_30day_color));
            iconView.setImageResource(R.drawable.reports);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_30day_color));
        }
        else if(item.contains("This Month")){
            textView.setText(item);
            textView.setTextColor(ContextCompat.getColor(context, R.color.report_thisMonth_color));
            iconView.setImageResource(R.drawable.reports);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_thisMonth_color));
        }
        else if(item.contains("Last Month")){
            textView.setText(item);
            textView.setTextColor(ContextCompat.getColor(context, R.color.report_lastMonth_color));
            iconView.setImageResource(R.drawable.reports);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_lastMonth_color));
        }
        else if(item.contains("3 Month")){
            textView.setText(item);
            textView.setTextColor(ContextCompat.getColor(context, R.color.report_3Month_color));
            iconView.setImageResource(R.drawable.reports);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_3Month_color));
        }
        else if(item.contains("Total Report")){
            textView.setText(item);
            textView.setTextColor(ContextCompat.getColor(context, R.color.report_total_color));
            iconView.setImageResource(R.drawable.reports);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_total_color));
        }
        else if(item.contains("Bank Report")){
            textView.setText(item);
            textView.setTextColor(ContextCompat.getColor(context, R.color.report_bank_color));
            iconView.setImageResource(R.drawable.reports);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_bank_color));

        }
        else if(item.contains("Reseller Report")){
            // This is the only branch that uses a different icon drawable; its background is still
            // tinted with the branch's color.
            textView.setText(item);
            textView.setTextColor(ContextCompat.getColor(context, R.color.report_reseller_color));
            iconView.setImageResource(R.drawable.report_reseller);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_reseller_color));

        }

        // The returned view may be the recycled convertView, now carrying this row's text, icon
        // and colors.
        return view;
    }


}
