/*
 * Renders service buttons in a RecyclerView, where each row is an icon plus a title taken from a
 * ServiceItem. bindBar picks the look from the item's type. Types 1, 2 and 4, and certain type 8
 * titles, get built-in drawables and colors. Every other item looks for a downloaded PNG named
 * after its title in the app's external images folder, and if none exists it draws the title's
 * first letters instead. The images path is built once in the constructor and shared by every
 * bind.
 */
package plus.sbs.MK;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.File;
import java.util.ArrayList;

public class BarAdapter extends RecyclerView.Adapter
{
    private Context context;
    private String imagesPath;
    private ArrayList<ServiceItem> items = new ArrayList<ServiceItem>();

    public BarAdapter(Context _c, ArrayList<ServiceItem> _items)
    {
        context = _c;
        items = _items;
        // The folder is the external storage root plus /Android/data/<package name>/images. Each
        // icon inside it is expected to be named after the title, lower-cased with spaces removed,
        // plus ".png".
        imagesPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/images";
    }

    @Override
    public int getItemCount()
    {
        // A null list is treated as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createBarHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindBar((BarHolder) holder, position);
    }

    public class BarHolder extends RecyclerView.ViewHolder
    {
        public TextView title;
        public ImageView image;


        public BarHolder(View view)
        {
            super(view);
            //Define the views
            title = (TextView) view.findViewById(R.id.title);
            image = (ImageView) view.findViewById(R.id.image);
        }
    }

    public void bindBar(BarHolder holder, int position)
    {
        ServiceItem barItem = this.items.get(position);
        String title = barItem.getTitle();
        int type = barItem.getType();

        // The image view's id is set to the item's type, so each bound view carries the service
        // type it shows.
        holder.image.setId(type);
        holder.title.setText(title);
        if (type == 1)
        {
            holder.image.setBackgroundResource(R.drawable.button_background_sms);
            holder.image.setImageResource(R.drawable.sms);
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.sms_color));
        }
        else if (type == 2)
        {
            holder.image.setBackgroundResource(R.drawable.button_background_prepaid);
            holder.image.setImageResource(R.drawable.buycard);
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.prepaidcard_color));
        }
        else if (type == 4)
        {
            holder.image.setBackgroundResource(R.drawable.button_background_billpay);
            holder.image.setImageResource(R.drawable.billpay);
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.billpay_color));
        }
        else if (type == 8 && "Global".equals(title))
        {
            holder.image.setBackgroundResource(R.drawable.button_background_flexi);
            holder.image.setImageResource(R.drawable.global);
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.flexi_color));
        }
        else if (type == 8 && title==("Package"))
        {
            holder.image.setBackgroundResource(R.drawable.button_background_flexi);
            holder.image.setImageResource(R.drawable.packag);
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.flexi_color));
        }
        else
        {
            // Use a downloaded icon if present, otherwise a lettered placeholder
            String title1=(title.toLowerCase()).replaceAll(" ", "");
            String imageName = imagesPath + "/" + title1 + ".png";
            // This file check and the decode below run again every time a row is bound.
            if (new File(imageName).exists())
            {
                holder.title.setTextColor(ContextCompat.getColor(context, R.color.service_default_color));
                holder.image.setBackgroundResource(R.drawable.button_background_service);
                Bitmap bitmap = BitmapFactory.decodeFile(imageName);
                holder.image.setImageBitmap(bitmap);
                holder.image.setPadding(8,8,8,8);
                // Returning here skips the 4-pixel padding at the end; a downloaded icon gets 8
                // pixels instead.
                return;
            }
            else
            {
                holder.title.setTextColor(ContextCompat.getColor(context, R.color.service_default_color));
                holder.image.setBackgroundResource(R.drawable.button_background_service_defult);
                // Spaces are removed and at most three characters are kept, so "Mobile Bank" draws
                // "Mob" and a two-letter title such as "TV" draws "TV".
                String compactTitle = barItem.getTitle().replaceAll(" ", "");
                String substring = compactTitle.substring(0, Math.min(3, compactTitle.length()));
                // The letters are drawn in bold italic white on a transparent rectangle, so the
                // default service background shows through.
                TextDrawable drawable = TextDrawable.builder().beginConfig().textColor(Color.WHITE).useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC)).bold().endConfig().buildRect(substring, Color.TRANSPARENT);
                holder.image.setImageDrawable(drawable);
                holder.image.setPadding(20,20,20,20);
                return;
            }
        }
        // Only the built-in type branches reach this line, because both the downloaded-icon path
        // and the placeholder path return early.
        holder.image.setPadding(4,4,4,4);
    }
    public BarHolder createBarHolder(ViewGroup parent, int viewType)
    {
        // The row is inflated unattached, so the RecyclerView adds it itself.
        ViewGroup group = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_bar, parent, false);
        return new BarHolder(group);
    }
}
