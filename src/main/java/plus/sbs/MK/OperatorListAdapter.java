/*
 * Shows a list of operators, each row pairing the operator's name with a logo. onCreateViewHolder
 * delegates to createOperatorViewHolder, and onBindViewHolder delegates to bindOperator.
 * bindOperator looks for a PNG named after the normalized operator name in the images folder fixed
 * in the constructor. When no such file exists, it draws up to three letters of the name as a text
 * drawable instead.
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

public class OperatorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<OperatorItem> items = new ArrayList<>();
    /**
     * Computed once in the constructor; bindOperator appends "/<normalized name>.png" to it on
     * every bind.
     */
    private String imageDir;


    public OperatorListAdapter(Context context, ArrayList<OperatorItem> items) {
        this.context = context;
        this.items = items;
        // external folder holding the operator logo images
        imageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" +
                context.getPackageName() + "/images";
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView never asks to bind a position.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createOperatorViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The cast holds because createOperatorViewHolder is the only place holders are made.
        bindOperator(((OperatorViewHolder) viewHolder), position);

    }


    public void bindOperator(OperatorViewHolder viewHolder, int position) {


        final OperatorItem singleItem = this.items.get(position);

        String id = singleItem.getId();
        String name = singleItem.getName();

        // The logo view's id is replaced by the operator's numeric id; an id that is not an
        // integer makes parseInt throw NumberFormatException and the bind fails.
        viewHolder.logoImage.setId(Integer.parseInt(id));
        viewHolder.nameText.setText(name);
        viewHolder.nameText.setTextColor(ContextCompat.getColor(context, R.color.operator_default_color));

        // Lowercase, then strip spaces, hyphens and underscores: "My Op-Net_X" gives "myopnetx",
        // so the lookup is for myopnetx.png.
        String loadImage = name.toLowerCase().replaceAll(" ", "").replaceAll("-", "").replaceAll("_", "");
        String fileDir = imageDir + "/" + loadImage + ".png";

        File imageFile = new File(fileDir);
        if (imageFile.exists()) {

            viewHolder.logoImage.setBackgroundResource(R.drawable.button_background_operator);

            Bitmap bitmap = BitmapFactory.decodeFile(fileDir);
            viewHolder.logoImage.setImageBitmap(bitmap);
            viewHolder.logoImage.setPadding(8,8,8,8);

        } else {
            viewHolder.logoImage.setBackgroundResource(R.drawable.button_background_operator_defult);

            // no logo file: draw the first letters of the name instead
            String text = singleItem.getName();
            String noSpaces = text.replaceAll(" ", "");
            // At most three characters of the name with spaces removed, e.g. "Ab Cd" becomes
            // "AbC"; a shorter name is used whole and an empty name gives an empty string.
            String initials = noSpaces.substring(0, Math.min(3, noSpaces.length()));

            TextDrawable drawable = TextDrawable.builder().beginConfig()
                    .textColor(Color.WHITE)
                    .useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC))
                    .bold()
                    .endConfig()
                    .buildRect(initials, Color.TRANSPARENT);

            viewHolder.logoImage.setImageDrawable(drawable);
            // Each branch sets its own padding (20 here, 8 for a bitmap), so a recycled view does
            // not keep the padding of its previous row.
            viewHolder.logoImage.setPadding(20,20,20,20);
        }


    }



    public OperatorViewHolder createOperatorViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; viewType is ignored
        // since there is one row layout.
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_row_operator, parent, false);

        return new OperatorViewHolder(view);
    }



    public class OperatorViewHolder extends RecyclerView.ViewHolder {
        public ImageView logoImage;
        public TextView nameText;

        public OperatorViewHolder(View itemView) {
            super(itemView);
            logoImage = (ImageView) itemView.findViewById(R.id.operator_image);
            nameText = (TextView) itemView.findViewById(R.id.operator_name);
        }
    }



}
