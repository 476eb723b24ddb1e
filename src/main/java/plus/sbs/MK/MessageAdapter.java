/*
 * A ListView adapter that shows ChatMessage items as chat bubbles from list_item_chat_message.
 * Each row's views are kept in a ViewHolder stored in the row's tag and reused on recycling. A
 * message's position and sender decide the bubble's side, background and gravity. Its sender and
 * time go in the info line below the text.
 */
package plus.sbs.MK;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter for the conversation messages
 */
public class MessageAdapter extends BaseAdapter {

    /**
     * Held by reference, so the caller and addMessage share the same list.
     */
    private final List<ChatMessage> messages;
    private Activity activity;

    public MessageAdapter(Activity activity, List<ChatMessage> messages) {
        this.activity = activity;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of throwing.
        if (messages != null) {
            return messages.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ChatMessage chatMessage = getMessage(position);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // A row is inflated only when no recycled view is offered. Otherwise the holder is read
        // from the tag that the first inflation set.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_chat_message, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String from = chatMessage.getFrom();
        applyAlignment(holder,  chatMessage.getPosition(), from);

        applyMessage(holder, chatMessage.getMessage());
        applyInfo(holder, chatMessage.getCreatedAt(), from);

        return convertView;
    }

    private static class ViewHolder {
        public TextView messageText;
        public LinearLayout contentWithBackground;
        public LinearLayout contentLayout;
        public TextView infoText;
    }

    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.messageText = (TextView) v.findViewById(R.id.txtMessage);
        holder.contentLayout = (LinearLayout) v.findViewById(R.id.content);
        holder.contentWithBackground = (LinearLayout) v.findViewById(R.id.contentWithBackground);
        holder.infoText = (TextView) v.findViewById(R.id.txtInfo);

        return holder;
    }

    /**
     * A position containing "right" puts the bubble on the right, with reply_admin when the
     * sender contains "Super Admin" and reply otherwise. Anything else goes left with the complain
     * background.
     */
    private void applyAlignment(ViewHolder holder, String position, String from) {
        int float_direction;

        if (position.contains("right")) {
            if (from.contains("Super Admin")) {
                holder.contentWithBackground.setBackgroundResource(R.drawable.reply_admin);
            } else {
                holder.contentWithBackground.setBackgroundResource(R.drawable.reply);
            }
            LinearLayout.LayoutParams layoutParam1 = (LinearLayout.LayoutParams) holder.contentWithBackground.getLayoutParams();
            layoutParam1.gravity = Gravity.RIGHT;
            float_direction = Gravity.RIGHT;
            holder.contentWithBackground.setLayoutParams(layoutParam1);

            RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) holder.contentLayout.getLayoutParams();
            // Each branch clears the opposite parent-alignment rule. A recycled row may still
            // carry the rule from its previous message.
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            holder.contentLayout.setLayoutParams(layoutParam);
        } else {
            holder.contentWithBackground.setBackgroundResource(R.drawable.complain);

            LinearLayout.LayoutParams layoutParam1 = (LinearLayout.LayoutParams) holder.contentWithBackground.getLayoutParams();
            layoutParam1.gravity = Gravity.LEFT;
            holder.contentWithBackground.setLayoutParams(layoutParam1);
            float_direction = Gravity.LEFT;

            RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) holder.contentLayout.getLayoutParams();
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

            holder.contentLayout.setLayoutParams(layoutParam);
        }

        //Apply gravity to detail view
        LinearLayout.LayoutParams layoutParam1 = (LinearLayout.LayoutParams) holder.messageText.getLayoutParams();
        // The message text and info line take the same side as the bubble, using the direction
        // picked above.
        layoutParam1.gravity = float_direction;
        holder.messageText.setLayoutParams(layoutParam1);

        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) holder.infoText.getLayoutParams();
        layoutParam.gravity = float_direction;
        holder.infoText.setLayoutParams(layoutParam);
    }

    private void applyMessage(ViewHolder holder, String message) {
        holder.messageText.setText(message);
    }

    private void applyInfo(ViewHolder holder, String createdAt, String from) {
        // The info line is the sender and creation time joined by one space.
        holder.infoText.setText(from + " " + createdAt);
    }

    public ChatMessage getMessage(int i) {
        // Returns null when no list was given instead of throwing.
        if (messages != null) {
            return messages.get(i);
        } else {
            return null;
        }
    }

    /**
     * Does not call notifyDataSetChanged itself.
     */
    public void addMessage(ChatMessage message) {
        messages.add(message);
    }
}
