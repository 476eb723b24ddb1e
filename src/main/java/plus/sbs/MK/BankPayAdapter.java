/*
 * Shows bank payment records in a RecyclerView, one row per BankPayItem, with its short name,
 * amount, submit date and a colored status label. onCreateViewHolder inflates item_row_bank_pay
 * into a BankPayHolder that finds the four text views once. onBindViewHolder casts it back, and
 * bindBankPay fills those views. The stored Context is used to resolve the status colors, so it
 * must be non-null before any row is bound.
 */
package plus.sbs.MK;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class BankPayAdapter extends RecyclerView.Adapter
{
    private Context context;
    private ArrayList<BankPayItem> items = new ArrayList<BankPayItem>();

    public BankPayAdapter(Context _c, ArrayList<BankPayItem> _items)
    {
        context = _c;
        items = _items;
    }

    @Override
    public int getItemCount()
    {
        // A null list is shown as zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createBankPayHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because createBankPayHolder is the only holder factory.
        bindBankPay((BankPayHolder) holder, position);
    }

    public class BankPayHolder extends RecyclerView.ViewHolder
    {
        public TextView submitDate,status,amount,shortName;
        public BankPayHolder(View view)
        {
            super(view);
            //Define the views
            shortName  = (TextView) view.findViewById(R.id.tv_short_name);
            amount  = (TextView) view.findViewById(R.id.tv_amount);
            submitDate = (TextView) view.findViewById(R.id.tv_submit_date);
            status = (TextView) view.findViewById(R.id.tv_status);
        }
    }

    public void bindBankPay(BankPayHolder holder, int position)
    {
        BankPayItem bankPayItem = this.items.get(position);
        String amount = bankPayItem.getAmount();
        String account = bankPayItem.getAccount();
        String transactionId = bankPayItem.getTransactionId();
        String updatedDate = bankPayItem.getUpdatedDate();
        String note = bankPayItem.getNote();
        String submitDate = bankPayItem.getSubmitDate();
        String shortName = bankPayItem.getShortName();
        int status = bankPayItem.getStatus();
        holder.shortName.setText(shortName);
        holder.amount.setText(amount);
        holder.submitDate.setText(submitDate);
        // Status codes map to a label and a color: 0 is Pending, 4 is Complete and 5 is Cancel.
        // The three checks are independent, so a row whose code is, say, 2 gets no status text or
        // color from this method.
        if (status == 0)
        {
            holder.status.setText("Pending");
            // ContextCompat.getColor resolves the color resource through the stored context and
            // works on older API levels as well.
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.pending_color));
        }
        if (status == 4)
        {
            holder.status.setText("Complete");
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.completed_color));
        }
        if (status == 5)
        {
            holder.status.setText("Cancel");
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.canceled_color));
        }

    }

    public BankPayHolder createBankPayHolder(ViewGroup parent, int viewType)
    {
        // The row is inflated unattached, so the RecyclerView adds it itself with the parent's
        // layout params.
        ViewGroup group = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_bank_pay, parent, false);
        return new BankPayHolder(group);
    }
}
