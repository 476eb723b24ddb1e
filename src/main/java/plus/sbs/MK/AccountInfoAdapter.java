/*
 * Shows a list of bank accounts in a RecyclerView, one row per AccountInfo with its account
 * number, account name and bank name. When the RecyclerView needs a row, onCreateViewHolder
 * inflates item_row_acc_info and wraps it in an AccountHolder, which looks up its three text views
 * once. onBindViewHolder then casts that holder back and fills the views from the item at the
 * given position. The constructor keeps a reference to the caller's list, so rows show whatever
 * that list holds at bind time.
 */
package plus.sbs.MK;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AccountInfoAdapter extends RecyclerView.Adapter
{
    private Context context;
    private ArrayList<AccountInfo> items = new ArrayList<AccountInfo>();

    public AccountInfoAdapter(Context _c, ArrayList<AccountInfo> _items)
    {
        context = _c;
        items = _items;
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty, so the RecyclerView shows no rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createAccountHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder builds only AccountHolder rows.
        bindAccount((AccountHolder) holder, position);
    }

    public class AccountHolder extends RecyclerView.ViewHolder
    {
        public TextView accountNumber, accountName, bankName;

        public AccountHolder(View view)
        {
            super(view);
            //Define the views
            accountNumber = (TextView) view.findViewById(R.id.tv_acc_number);
            accountName = (TextView) view.findViewById(R.id.tv_acc_name);
            bankName = (TextView) view.findViewById(R.id.tv_bank_name);
        }
    }

    public void bindAccount(AccountHolder holder, int position)
    {
        AccountInfo accountInfo = this.items.get(position);
        String accName = accountInfo.getAccountName();
        String accNum = accountInfo.getAccountNumber();
        String bankName = accountInfo.getBankName();
        holder.accountNumber.setText(accNum);
        holder.accountName.setText(accName);
        holder.bankName.setText(bankName);
    }

    public AccountHolder createAccountHolder(ViewGroup parent, int viewType)
    {
        // Passing false for attachToRoot lets the RecyclerView add the row itself while the row
        // still gets the parent's layout params.
        ViewGroup group = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_acc_info, parent, false);
        return new AccountHolder(group);
    }
}
