/*
 * Shows the customer's chat thread with one business as coloured bubbles in a vertical list. Every
 * draw reads the locally stored messages through ChatStore.loadRecentChats. The thread is
 * refreshed by a ChatStore fetch when the view is created and whenever the chat socket reports
 * action 7, and sending goes through btn_send_chat. Each store result lands in onResult, which
 * redraws from the local store rather than from the result object. The socket listener and the
 * activity's message bar are live only between onResume and onPause.
 */
package com.jaltaTix;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.admin.elements.ChatStore;
import com.admin.elements.MembershipDataMapper;
import com.biz.dataManagement.ChatMessage;
import com.biz.dataManagement.DataManager;
import com.paptap.pt429723.R;

import config.Constants;
import devTools.AppUtils;
import devTools.ChatSocket;

/**
 * The customer's chat with the business. The messages are the ones ChatStore keeps (tbl_Chat);
 * the activity's message bar (messagetype, textBox, bt_send) sends with btn_send_chat, and a new
 * message announced on the chat socket (action 7) is fetched and shown.
 */
public class ChatFragment extends BaseFragment implements ChatStore.ChatCallback, ChatSocket.Listener {

    /**
     * Request id given to every ChatStore this fragment creates; onResult ignores the id, so any
     * finished fetch or send triggers a redraw.
     */
    private static final int CHAT_REQUEST = 16;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frame_chat, container, false);
        activity = getActivity();
        layoutInflater = inflater;
        applyBackgroundColor();
        setupToolbar();
        // Draws what is already stored before the fetch answers, so the screen is not blank;
        // onResult redraws once the fetch completes.
        showMessages();
        fetchMessages();
        // The progress indicator is hidden at once; nothing waits for the fetch, which refreshes
        // the list on its own when it returns.
        hideProgress();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment receives socket messages only while resumed; onPause registers null in its
        // place.
        ChatSocket.setChatListener(this);
        // The message bar lives in the activity's layout, not in rootView, so it is looked up
        // through getActivity, which can be null once detached.
        View bar = getActivity() != null ? getActivity().findViewById(R.id.messagetype) : null;
        if (bar != null)
            bar.setVisibility(View.VISIBLE);
        // The chat badge is zeroed both in the session map and through MembershipDataMapper, and
        // only when a "chat" key already exists, so no badge entry is created.
        if (DataManager.SessionHolder.badges != null && DataManager.SessionHolder.badges.containsKey("chat")) {
            DataManager.SessionHolder.badges.put("chat", "0");
            MembershipDataMapper.clearBadge("chat");
        }
    }

    @Override
    public void onPause() {
        ChatSocket.setChatListener(null);
        View bar = getActivity() != null ? getActivity().findViewById(R.id.messagetype) : null;
        if (bar != null)
            bar.setVisibility(View.GONE);
        super.onPause();
    }

    /**
     * Sends the text of the activity's message box.
     */
    public void btn_send_chat() {
        // Whitespace-only text returns early and leaves the box untouched; for example "  hi " is
        // sent as "hi".
        if (getActivity() == null)
            return;
        EditText textBox = (EditText) getActivity().findViewById(R.id.textBox);
        String message = textBox.getText().toString().trim();
        if (message.isEmpty())
            return;
        // The box is cleared before the send finishes; the sent message appears when onResult
        // redraws from the store.
        textBox.setText("");
        new ChatStore(CHAT_REQUEST, this).sendChat(chatBizId(), Constants.getUserId(), message, true);
    }

    private void fetchMessages() {
        // The same store entry point as sending, with empty text; its result also arrives in
        // onResult.
        new ChatStore(CHAT_REQUEST, this).postChat(chatBizId(), Constants.getUserId(), "", true, true);
    }

    private String chatBizId() {
        // Falls back to the session's business id when the fragment's own bizId is empty by
        // AppUtils.isEmpty.
        return AppUtils.isEmpty(bizId) ? DataManager.SessionHolder.session.getBizId() : bizId;
    }

    @Override
    public void onResult(int id, Object result) {
        // rootView is null until onCreateView has run, and showMessages needs it.
        if (rootView != null)
            showMessages();
    }

    @Override
    public void onSocketMessage(int action, String data) {
        // Only action 7 is handled. runOnUiThread moves the fetch onto the UI thread, because the
        // resulting redraw touches views.
        if (action == 7 && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fetchMessages();
                }
            });
        }
    }

    private void showMessages() {
        LinearLayout list = (LinearLayout) rootView.findViewById(R.id.chatList);
        // The list is emptied on every draw, so repeated redraws do not duplicate bubbles.
        list.removeAllViews();
        for (ChatMessage message : ChatStore.loadRecentChats(chatBizId(), Constants.getUserId())) {
            // A sent value of "0" marks the customer's own message: it aligns to the end with the
            // button colours, while every other message aligns to the start with the secondary and
            // text colours.
            boolean mine = "0".equals(message.getSent());
            TextView bubble = new TextView(activity);
            bubble.setText(message.getText());
            bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            int padding = AppUtils.dpToPx(10);
            bubble.setPadding(padding, padding, padding, padding);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(AppUtils.dpToPx(12));
            background.setColor(AppUtils.toColor(mine ? DataManager.SessionHolder.theme.getButtonColor() : DataManager.SessionHolder.theme.getSecondaryColor()));
            bubble.setBackground(background);
            bubble.setTextColor(AppUtils.toColor(mine ? DataManager.SessionHolder.theme.getButtonTextColor() : DataManager.SessionHolder.theme.getTextColor()));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = mine ? Gravity.END : Gravity.START;
            // Half the padding above and below each bubble: where 10dp is 30px, each bubble gets
            // 15px above and below, so neighbours sit 30px apart.
            params.setMargins(padding, padding / 2, padding, padding / 2);
            list.addView(bubble, params);
        }
        final ScrollView scroll = (ScrollView) rootView.findViewById(R.id.chatScroll);
        // Posting defers the scroll until the new bubbles are laid out, so fullScroll reaches the
        // real bottom.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
}
