/*
 * Lists amount strings in a RecyclerView, one row per AmountItem that shows only its amount.
 * onCreateViewHolder inflates item_row_amount into an AmountHolder, which finds its text view
 * once. onBindViewHolder casts the holder back and writes the item's amount into that view.
 */
package plus.sbs.MK;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AmountAdapter extends RecyclerView.Adapter
{
    private Context context;
    private ArrayList<AmountItem> items = new ArrayList<AmountItem>();

    public AmountAdapter(Context _c, ArrayList<AmountItem> _items)
    {
        context = _c;
        items = _items;
    }

    @Override
    public int getItemCount()
    {
        // A null list is treated as zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createAmountHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast is valid because createAmountHolder is the only factory for rows.
        bindAmount((AmountHolder) holder, position);
    }

    public class AmountHolder extends RecyclerView.ViewHolder
    {
        public TextView amount;

        public AmountHolder(View view)
        {
            super(view);
            //Define the views
            amount = (TextView) view.findViewById(R.id.amount);
        }
    }

    public void bindAmount(AmountHolder holder, int position)
    {
        String amount = this.items.get(position).getAmount();
        holder.amount.setText(amount);
    }

    public AmountHolder createAmountHolder(ViewGroup parent, int viewType)
    {
        // The row is inflated without being attached, so the RecyclerView adds it itself and it
        // keeps the parent's layout params.
        ViewGroup group = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_amount, parent, false);
        return new AmountHolder(group);
    }
}
