/*
 * Renders reseller menu rows from TextHolder labels, setting the title colour and icon for Add
 * Reseller, History and Resellers.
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

public class ResellerMenuAdapter extends ArrayAdapter<TextHolder> {

    private int layoutResId;
    private Context context;
    private ArrayList<TextHolder> items = new ArrayList<TextHolder>();
    ImageView iconView;
    TextView titleView;

    public ResellerMenuAdapter(Context context, int layoutResId, ArrayList<TextHolder> data) {
        super(context, layoutResId, data);
        this.layoutResId = layoutResId;
        this.context = context;
        this.items = data;
    }

    /**
     * Binds rows like the main menu adapter, except that only the icon image is set, not its
     * background, and History uses history_desh here. A label that matches none of the three
     * leaves a recycled row's previous title and icon in place.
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
        if (text == "Add Reseller") {
            titleView.setText(text);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.add_user_color));
            iconView.setImageResource(R.drawable.reseller_add);
        }

        if (text == "History") {
            titleView.setText(text);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.history_color));
            iconView.setImageResource(R.drawable.history_desh);
        }

        if (text == "Resellers") {
            titleView.setText(text);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.resellers_color));
            iconView.setImageResource(R.drawable.resellers);
        }
        return v;
    }

}
