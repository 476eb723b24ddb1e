/*
 * Lists amount packs in a RecyclerView, where each row shows the pack's amount and its offer text.
 * onCreateViewHolder inflates item_row_amount_pack into an AmountPackHolder that holds the two
 * text views. onBindViewHolder casts the holder back, and bindAmountPack fills the views from the
 * item at that position.
 */
package plus.sbs.MK;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AmountPackAdapter extends RecyclerView.Adapter
{
    private Context context;
    private ArrayList<AmountPackItem> items = new ArrayList<AmountPackItem>();

    public AmountPackAdapter(Context _c, ArrayList<AmountPackItem> _items)
    {
        context = _c;
        items = _items;
    }

    @Override
    public int getItemCount()
    {
        // A null list gives zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createAmountPackHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because createAmountPackHolder is the only holder this adapter creates.
        bindAmountPack((AmountPackHolder) holder, position);
    }

    public class AmountPackHolder extends RecyclerView.ViewHolder
    {
        public TextView amount,offer;

        public AmountPackHolder(View view)
        {
            super(view);
            //Define the views
            amount = (TextView) view.findViewById(R.id.tv_amount);
            offer = (TextView) view.findViewById(R.id.tv_offer);
        }
    }

    public void bindAmountPack(AmountPackHolder holder, int position)
    {
        AmountPackItem amountItem = this.items.get(position);
        String amount = amountItem.getAmount();
        String offer = amountItem.getOffer();
        // A label is put before the amount, so an amount of 50 shows as "Amount: 50".
        holder.amount.setText("Amount: "+amount);
        // A long offer is cut to three lines with an ellipsis at the end. Both settings are
        // applied again on every bind, so a recycled row keeps the same limit.
        holder.offer.setEllipsize(TextUtils.TruncateAt.END);
        holder.offer.setMaxLines(3);
        holder.offer.setText(offer);
    }

    public AmountPackHolder createAmountPackHolder(ViewGroup parent, int viewType)
    {
        // The row is not attached here; the RecyclerView adds it later using the parent's layout
        // params.
        ViewGroup group = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_amount_pack, parent, false);
        return new AmountPackHolder(group);
    }
}
