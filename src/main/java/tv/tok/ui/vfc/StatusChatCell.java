/*
 * Shows a status chat message as a single line of text produced by ChatStatusMessage, or as a
 * placeholder when the content is not a status or cannot be rendered. refresh casts the content,
 * renders it, and then listens to every user the status mentions so that onUserUpdated can render
 * again. unbind removes those listeners and clears the text.
 */
package tv.tok.ui.vfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.chat.ChatStatusMessage;
import tv.tok.chat.Message;
import tv.tok.user.User;
import tv.tok.user.UserManager;

@SuppressLint("ViewConstructor")
class StatusChatCell extends ChatCellView implements UserManager.UserListener {
    private TextView statusView;

    // current
    private User[] users;
    private Message.Content.Status status;

    public StatusChatCell(Activity activity) {
        super(activity);
    }

    private void renderStatus() {
        // generate new status message
        String statusMessage = null;
        if (status != null) {
            try { statusMessage = ChatStatusMessage.render(activity, status); }
            catch (Exception e) {/* no messages to be displayed */}
        }
        // Covers both a null status and a render that threw or returned null.
        if (statusMessage == null) {
            statusMessage = "<unsupported message type>";
        }

        // update status
        statusView.setText(statusMessage);
    }

    @Override
    protected View createView(ViewGroup parent) {
        View view = LayoutInflater.from(activity).inflate(R.layout.toktv_view_vfc_chat_cell_status, parent, false);
        statusView = (TextView) view.findViewById(R.id.toktv_message);
        return view;
    }

    @Override
    protected void refresh() {
        // load status message
        try { status = (Message.Content.Status) message.getContent(); }
        catch (Exception e) { status = null; }

        // render respective status
        renderStatus();

        // resolve used users
        if (status != null) {
            // Users are extracted only for a valid status; the array is kept so that unbind
            // removes exactly these listeners.
            User[] extraUsers = ChatStatusMessage.extractUsers(AppConfig.appContext, status);
            if (extraUsers.length > 0) {
                users = extraUsers;
                for (User user : users) {
                    UserManager.addUserListener(user, this);
                }
            }
        }
    }

    @Override
    protected void unbind() {
        // clean up additional users
        if (users != null) {
            for (User user : users) {
                UserManager.removeUserListener(user, this);
            }
            users = null;
        }

        // clean up status fields
        this.status = null;
        this.message = null;

        if (statusView != null) {
            statusView.setText("");
        }
    }

    @Override
    public void onUserUpdated(User user) { renderStatus(); }
}
