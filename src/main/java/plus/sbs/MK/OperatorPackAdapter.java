/*
 * A RecyclerView adapter that shows a list of operators, each row with the operator's name and a
 * logo. The logo is a PNG file named after the operator in the app's external images folder, or
 * drawn initials when no such file exists. The caller's list is kept by reference, not copied.
 * onBindViewHolder hands each position to bindOperator, which picks the image source.
 */
package plus.sbs.MK;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

public class OperatorPackAdapter extends RecyclerView.Adapter<OperatorPackAdapter.OperatorViewHolder> {
    private Context context;
    private ArrayList<OperatorItem2> items = new ArrayList<>();
    private String imagesDir;

    public class OperatorViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView name;

        public OperatorViewHolder(View view) {
            super(view);
            this.image = (ImageView) view.findViewById(R.id.operator_image);
            this.name = (TextView) view.findViewById(R.id.operator_name);
        }
    }

    public OperatorPackAdapter(Context context, ArrayList<OperatorItem2> arrayList) {
        this.context = context;
        this.items = arrayList;
        // Built once. It resolves to the external storage root plus
        // /Android/data/<package>/images.
        this.imagesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/images";
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows rather than throwing.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public OperatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(OperatorViewHolder holder, int position) {
        bindOperator(holder, position);
    }

    public void bindOperator(OperatorViewHolder viewHolder, int i) {
        OperatorItem2 operatorItem = this.items.get(i);
        String id = operatorItem.getId();
        String name = operatorItem.getName();
        // The operator id must parse as a decimal int, or NumberFormatException escapes binding.
        viewHolder.image.setId(Integer.parseInt(id));
        viewHolder.name.setText(name);
        // Reset on every bind, because recycled holders keep the state of earlier rows.
        viewHolder.name.setTextColor(ContextCompat.getColor(this.context, R.color.operator_default_color));
        // With the default locale, a name such as "Grameen-Phone X" becomes "grameenphonex", so
        // the file looked up is imagesDir/grameenphonex.png.
        name = name.toLowerCase().replaceAll(" ", "").replaceAll("-", "").replaceAll("_", "");
        String imagePath = this.imagesDir + "/" + name + ".png";
        File file = new File(imagePath);
        // Use the stored logo if present, otherwise draw the first letters of the operator name
        if (file.exists()) {
            viewHolder.image.setBackgroundResource(R.drawable.button_background_operator);
            viewHolder.image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            // Padding and background are set in both branches so a recycled view never keeps the
            // other branch's values.
            viewHolder.image.setPadding(8, 8, 8, 8);
            return;
        }
        viewHolder.image.setBackgroundResource(R.drawable.button_background_operator_defult);
        // Only spaces are stripped here, and case is kept: "Air tel" gives "Airtel", then "Air".
        // An empty name gives empty text.
        String initials = this.items.get(i).getName().replaceAll(" ", "");
        initials = initials.substring(0, Math.min(3, initials.length()));
        Drawable textDrawable = TextDrawable.builder().beginConfig().textColor(Color.WHITE).useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC)).bold().endConfig().buildRect(initials, Color.TRANSPARENT);
        viewHolder.image.setPadding(20, 20, 20, 20);
        viewHolder.image.setImageDrawable(textDrawable);
    }

    public OperatorViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new OperatorViewHolder((ViewGroup) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_row_operator_pack, viewGroup, false));
    }
}
