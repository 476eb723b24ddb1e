/*
 * Covers the complaint screens. complaints() opens the list from the dashboard menu; rows() and
 * thread() wait until the list or the conversation holds a given count; each step moves on with
 * start() on the intent that the previous screen started. One test files a complaint, replies in
 * its conversation and checks the complaint stored on server. The other checks refusals of an
 * empty subject, an empty or blank reply, and a reply sent while server is stopped.
 */
package plus.sbs.MK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ComplainTest extends StandInTest {

    /** Opens the complaints from the dashboard's menu. */
    private static Activity complaints(Intent dashboard) {
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class, dashboard).setup().get();
        // Waiting for the balance text means the dashboard's first reply has arrived before the
        // menu is used.
        await(() -> text(second.findViewById(R.id.user_balance)).length() > 0);
        shadowOf(second).clickMenuItem(R.id.action_complain);
        return start(shadowOf(second).getNextStartedActivity());
    }

    /** Waits until the complaint list holds count rows. */
    private static RecyclerView rows(Activity screen, int count) {
        RecyclerView list = screen.findViewById(R.id.recycler_view_complain);
        await(() -> list.getAdapter().getItemCount() == count);
        // A fixed 480x4000 measure and layout makes the list create its rows; without them
        // findViewHolderForAdapterPosition has no holders to return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Waits until the conversation holds count messages. */
    private static ListView thread(Activity chat, int count) {
        ListView messages = chat.findViewById(R.id.messagesContainer);
        await(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == count);
        return messages;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String cell(View row, int id) {
        return text(row.findViewById(id));
    }

    private static View bubble(ListView messages, int position) {
        // Passing null as convertView builds a fresh row from the adapter's current data rather
        // than reading what is on screen.
        return messages.getAdapter().getView(position, null, messages);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void newComplainIsListedAndItsConversationTakesAReply() throws Exception {
        Activity list = complaints(login("rahim", "rahim123", "1234"));
        // rahim starts with one complaint, so filing one should make two rows.
        rows(list, 1);
        list.findViewById(R.id.btn_add_complain).performClick();
        Activity form = start(shadowOf(list).getNextStartedActivity());
        type(form, R.id.et_complain_title, "Card PIN, not working");
        type(form, R.id.et_complain_message, "The 100 Tk card shows used=yes.");
        form.findViewById(R.id.btn_complain_submit).performClick();
        // Submitting finishes the form and starts the list again, which is then built fresh from
        // that intent.
        await(form::isFinishing);

        Activity listed = start(shadowOf(form).getNextStartedActivity());
        RecyclerView rows = rows(listed, 2);
        View top = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Card PIN, not working", cell(top, R.id.tv_sub));
        assertEquals("Open", cell(top, R.id.tv_complain_status));
        // The new complaint comes first with status Open; the older one follows as Answered.
        assertEquals("Answered", cell(rows.findViewHolderForAdapterPosition(1).itemView, R.id.tv_complain_status));

        top.performClick();
        Activity chat = start(shadowOf(listed).getNextStartedActivity());
        ListView messages = thread(chat, 1);
        assertEquals("The 100 Tk card shows used=yes.", cell(bubble(messages, 0), R.id.txtMessage));

        ((EditText) chat.findViewById(R.id.messageEdit)).setText("Any news? ধন্যবাদ");
        chat.findViewById(R.id.chatSendButton).performClick();
        await(chat::isFinishing);
        // Sending finishes the chat and starts it again, now with two messages and the reply at
        // position 1; the non-ASCII letters show the text survives the round trip.
        View reply = bubble(thread(start(shadowOf(chat).getNextStartedActivity()), 2), 1);
        assertEquals("Any news? ধন্যবাদ", cell(reply, R.id.txtMessage));
        // The info line begins with the sender's name followed by a space.
        assertEquals("rahim", cell(reply, R.id.txtInfo).split(" ")[0]);

        JSONArray stored = server.list("complaints");
        JSONObject complaint = stored.getJSONObject(stored.length() - 1);
        assertEquals("rahim", complaint.getString("user"));
        assertEquals(2, complaint.getJSONArray("messages").length());
    }

    @Test
    public void emptySubjectAndBlankRepliesAreRefused() throws Exception {
        Activity list = complaints(login("rahim", "rahim123", "1234"));
        rows(list, 1);
        list.findViewById(R.id.btn_add_complain).performClick();
        Activity form = start(shadowOf(list).getNextStartedActivity());
        type(form, R.id.et_complain_message, "No subject here.");
        form.findViewById(R.id.btn_complain_submit).performClick();
        assertEquals("Enter the subject",
                ((TextInputLayout) form.findViewById(R.id.input_layout_complain_title)).getError().toString());
        assertFalse(form.isFinishing());
        assertEquals(1, server.list("complaints").length());

        // Conversation 401 is opened directly with the key ComplainActivity holds; it already has
        // two messages.
        Activity chat = start(new Intent(list, ChatActivity.class)
                .putExtra("KEY_userKey", ComplainActivity.userKey).putExtra("KEY_complainId", "401"));
        thread(chat, 2);
        View send = chat.findViewById(R.id.chatSendButton);
        send.performClick();
        // With nothing typed the button stays visible, so nothing is sent.
        assertEquals(View.VISIBLE, send.getVisibility());
        type(chat, R.id.messageEdit, "   ");
        send.performClick();
        // Whitespace alone passes the first check: the button hides while the request is pending,
        // then the toast refuses it and the button comes back, with no message stored.
        assertEquals(View.INVISIBLE, send.getVisibility());
        await(() -> "Write a message.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, send.getVisibility());
        assertFalse(chat.isFinishing());
        assertEquals(2, server.list("complaints").getJSONObject(0).getJSONArray("messages").length());

        // With server stopped the send fails, yet the button must return and the chat must stay
        // open.
        server.stop();
        type(chat, R.id.messageEdit, "Any news?");
        send.performClick();
        await(() -> send.getVisibility() == View.VISIBLE);
        assertFalse(chat.isFinishing());
    }
}
