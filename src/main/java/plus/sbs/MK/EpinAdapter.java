/*
 * Shows a list of EPinService entries in a RecyclerView, one row per service with its name and an
 * icon. Each bind looks for a PNG in the app's images folder on external storage, named after the
 * service. If that file is there it is decoded and shown. Otherwise a text drawable built from up
 * to three letters of the name stands in for the icon.
 */
package plus.sbs.MK;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.File;
import java.util.ArrayList;

public class EpinAdapter extends RecyclerView.Adapter<EpinAdapter.EpinViewHolder> {

    private ArrayList<EPinService> items = new ArrayList<>();
    private Context context;
    /**
     * Built once in the constructor from the external storage root and the package name, then
     * reused by every bind to find the icon files.
     */
    private String imagesDirectory;

    public EpinAdapter(Context context, ArrayList<EPinService> list) {
        this.context = context;
        this.items = list;
        imagesDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/images";
    }

    @Override
    public void onBindViewHolder(final EpinViewHolder holder, int position) {
        EPinService service = items.get(position);
        String serviceID = service.getId();
        String serviceName = service.getName();

        // The icon view's id is set to the service id parsed as an integer, so an id that is not a
        // plain number throws NumberFormatException here during binding.
        holder.icon.setId(Integer.parseInt(serviceID));
        holder.name.setText(serviceName);

        // icon file is named after the service: lower case, without spaces, dashes or underscores
        String imageFileName = serviceName.toLowerCase().replaceAll(" ", "").replaceAll("-", "").replaceAll("_", "");
        // For example, a service named "Top-Up Card_1" gives the file name "topupcard1" and the
        // path "<imagesDirectory>/topupcard1.png".
        String path = imagesDirectory + "/" + imageFileName + ".png";
        File imageFile = new File(path);

        if (imageFile.exists()) {
            // use stored image
            holder.icon.setBackgroundResource(R.drawable.button_background);
            holder.icon.setImageBitmap(BitmapFactory.decodeFile(path));
            // The stored image gets 8 px padding on each side, less than the 20 px used for the
            // text icon below.
            holder.icon.setPadding(8, 8, 8, 8);

        } else {
            // text icon from the first letters of the name
            holder.icon.setBackgroundResource(R.drawable.button_background);
            String compactName = service.getName().replaceAll(" ", "");
            // Spaces are removed before up to three characters are taken. "Gift Card" becomes
            // "Gif", and a two-letter name keeps both letters. Math.min keeps substring in range
            // for names shorter than three characters.
            String iconName = compactName.substring(0, Math.min(3, compactName.length()));
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .textColor(Color.WHITE)
                    .useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC))
                    .bold()
                    .endConfig()
                    .buildRect(iconName, Color.TRANSPARENT);

            holder.icon.setImageDrawable(drawable);
            int spacePx = 20;
            holder.icon.setPadding(spacePx, spacePx, spacePx, spacePx);
        }
    }

    @Override
    public EpinViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_epin, parent, false);
        return new EpinViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return (items != null ? items.size() : 0);
    }

    public class EpinViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;

        public EpinViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.epin_image);
            name = (TextView) view.findViewById(R.id.epin_name);
        }
    }
}
