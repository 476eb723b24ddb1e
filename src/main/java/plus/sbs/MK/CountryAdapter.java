/*
 * Lists countries in a RecyclerView, with a flag image and a name in each row. bindCountry looks
 * for a PNG named after the country in the app's external images folder and shows it if present.
 * Otherwise it draws the first letters of the name as the image. The folder path is computed once
 * in the constructor and reused by every bind.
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

public class CountryAdapter extends RecyclerView.Adapter
{
    private Context context;
    private String imagesPath;
    private ArrayList<CountryItem> items = new ArrayList<CountryItem>();

    public CountryAdapter(Context _c, ArrayList<CountryItem> _items)
    {
        context = _c;
        items = _items;
        // The path is the external storage root plus /Android/data/<package name>/images.
        imagesPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"+context.getPackageName()+"/images";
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
        return createCountryHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because createCountryHolder is the only holder factory.
        bindCountry((CountryHolder) holder, position);
    }

    public class CountryHolder extends RecyclerView.ViewHolder
    {
        public ImageView countryImage;
        public TextView countryName;

        public CountryHolder(View view)
        {
            super(view);
            //Define the views
            countryImage  = (ImageView) view.findViewById(R.id.country_image);
            countryName = (TextView) view.findViewById(R.id.country_name);

        }
    }

    public void bindCountry(CountryHolder holder, int position)
    {
        CountryItem countryItem = this.items.get(position);
        String imageId = countryItem.getId();
        String countryName = countryItem.getCountryName();
        // The item's id must parse as an integer, or Integer.parseInt throws NumberFormatException
        // during binding; the parsed number becomes the flag view's id.
        holder.countryImage.setId(Integer.parseInt(imageId));
        holder.countryName.setText(countryName);
        holder.countryName.setTextColor(ContextCompat.getColor(context, R.color.country_default_color));

        // Use a downloaded flag if present, otherwise a lettered placeholder
        String title1=(countryName.toLowerCase()).replaceAll(" ", "");
        String imageName = imagesPath + "/"+ title1 + ".png";
        if(new File(imageName).exists())
        {
            holder.countryImage.setBackgroundResource(R.drawable.button_background_country);
            Bitmap bitmap = BitmapFactory.decodeFile(imageName);
            holder.countryImage.setImageBitmap(bitmap);
            // Downloaded flags get 8-pixel padding and placeholders get 20, so the letters sit
            // further inside the background.
            holder.countryImage.setPadding(8,8,8,8);
        }
        else
        {
            holder.countryImage.setBackgroundResource(R.drawable.button_background_country_defult);
            String substring = countryItem.getCountryName().replaceAll(" ", "");
            // At most three characters are kept: "United States" draws "Uni" and "UK" draws "UK".
            substring = substring.substring(0, Math.min(3, substring.length()));
            // The letters are drawn in bold italic white on a transparent rectangle, so the
            // default country background shows behind them.
            TextDrawable drawable = TextDrawable.builder().beginConfig().textColor(Color.WHITE).useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC)).bold().endConfig().buildRect(substring, Color.TRANSPARENT);
            holder.countryImage.setImageDrawable(drawable);
            holder.countryImage.setPadding(20,20,20,20);
        }
    }

    public CountryHolder createCountryHolder(ViewGroup parent, int viewType)
    {
        // The row is inflated unattached, so the RecyclerView adds it with the parent's layout
        // params.
        ViewGroup group = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_country, parent, false);
        return new CountryHolder(group);
    }
}
