/*
 * Renders menu rows from a list of TextHolder labels, giving six known labels their own title
 * colour, icon and icon background colour.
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

public class MainMenuAdapter extends ArrayAdapter<TextHolder> {

    private int layoutResId;
    private Context context;
    private ArrayList<TextHolder> items = new ArrayList<TextHolder>();
    /**
     * These hold the views of the row bound most recently; every getView call reassigns them
     * before use.
     */
    ImageView iconView;
    TextView titleView;

    public MainMenuAdapter(Context context, int layoutResId, ArrayList<TextHolder> data) {
        super(context, layoutResId, data);
        this.layoutResId = layoutResId;
        this.context = context;
        this.items = data;
    }

    /**
     * Reuses convertView when one is passed and inflates layoutResId only otherwise. Each if block
     * handles one label: History, SMS, Prepaid, BillPay, Payment or Receive. Payment and Receive
     * share the payreceive icon but use different colours. When no block applies, the row's views
     * are left untouched, so a recycled row keeps what it showed before.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            // The context passed to the constructor must be an Activity for this cast to succeed.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResId, parent, false);
        }
        titleView = (TextView) v.findViewById(R.id.text1);
        iconView = (ImageView) v.findViewById(R.id.image1);

        TextHolder item = items.get(position);
        String text = item.getText();
        if (text == "History") {
            titleView.setText(text);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.history_color));
            iconView.setImageResource(R.drawable.history_report);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.history_color));
        }

        if (text == "SMS") {
            titleView.setText(text);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.sms_color));
            iconView.setImageResource(R.drawable.sms);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.sms_color));
        }

        if (text == "Prepaid") {
            titleView.setText(text);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.prepaidcard_color));
            iconView.setImageResource(R.drawable.buycard);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.prepaidcard_color));
        }

        if (text == "BillPay") {
            titleView.setText(text);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.billpay_color));
            iconView.setImageResource(R.drawable.billpay);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.billpay_color));
        }

        if (text == "Payment") {
            titleView.setText(text);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.payment_color));
            iconView.setImageResource(R.drawable.payreceive);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.payment_color));

        }

        if (text == "Receive") {
            titleView.setText(text);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.received_color));
            iconView.setImageResource(R.drawable.payreceive);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.received_color));
        }
        return v;
    }

}
