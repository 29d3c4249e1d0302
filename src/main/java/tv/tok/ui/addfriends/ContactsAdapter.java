/*
 * Merges three sources into one flat list of rows: the server search results, the typed query, and
 * a device-contacts cursor. The list is rebuilt in full on every updateResults call, and every row
 * binds to the same item layout. A row's kind decides both how its picture is loaded and which
 * InviteListener method a tap calls. The listener is read when the tap happens, so setting or
 * replacing it later still takes effect for rows already bound.
 */
package tv.tok.ui.addfriends;

import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.tok.R;
import tv.tok.search.UserSearch;
import tv.tok.util.StringUtils;
import tv.tok.view.WebImageView;

/**
 * The add-friends list: users found on the server (a tap asks for friendship), then an email
 * query to invite, then the matching device contacts (a tap invites the contact).
 */
class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.RowHolder> {

    /**
     * The id passed to these callbacks is the server user id, the typed email, or the contact's
     * _ID, depending on the row tapped.
     */
    interface InviteListener {
        void showFriendRequestDialog(String username, String name);
        void showInviteDialog(String contactId, String displayName);
        void inviteByEmail(String email);
    }

    private enum Kind {
        USER, EMAIL, CONTACT
    }

    /**
     * id holds the server user id, the email itself, or the contact _ID. picture is a web URL for
     * users, a content URI string for contacts, and null for the email row.
     */
    private static class Row {
        final Kind kind;
        final String id;
        final String name;
        final String picture;

        Row(Kind kind, String id, String name, String picture) {
            this.kind = kind;
            this.id = id;
            this.name = name;
            this.picture = picture;
        }
    }

    private final List<Row> rows = new ArrayList<>();
    private InviteListener listener;

    void setListener(InviteListener listener) {
        this.listener = listener;
    }

    /**
     * The contacts cursor belongs to the loader, so its rows are copied here. Columns are _ID,
     * DISPLAY_NAME and PHOTO_THUMBNAIL_URI, in the loader's projection order.
     */
    void updateResults(UserSearch.SearchResult[] results, Cursor contacts, String query) {
        // Earlier rows are dropped, then the three groups are appended in a fixed order: users,
        // email, contacts.
        rows.clear();
        if (results != null) {
            for (UserSearch.SearchResult result : results) {
                rows.add(new Row(Kind.USER, result.getId(), result.getName(), result.getImageUrl()));
            }
        }
        if (query != null && StringUtils.isValidEmail(query)) {
            rows.add(new Row(Kind.EMAIL, query, query, null));
        }
        // A null, closed or empty cursor adds no contact rows. moveToFirst both checks that rows
        // exist and moves to the first one.
        if (contacts != null && !contacts.isClosed() && contacts.moveToFirst()) {
            do {
                rows.add(new Row(Kind.CONTACT, contacts.getString(0), contacts.getString(1), contacts.getString(2)));
            } while (contacts.moveToNext());
        }
        // The whole list is notified, because rows can change anywhere after a rebuild.
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.toktv_activity_addfriends__item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final Row row = rows.get(position);
        holder.name.setText(StringUtils.nullToEmpty(row.name));
        // Contact photos are content URIs; the web loader only takes the server users' URLs.
        if (row.kind != Kind.CONTACT && (row.picture == null || !row.picture.equals(holder.picture.getImageUrl()))) {
            holder.picture.setImageDrawable(null);
        }
        // Contact rows pass null, so the web loader has no URL to load for them.
        holder.picture.setImageUrl(row.kind == Kind.CONTACT ? null : row.picture);
        if (row.kind == Kind.CONTACT) holder.picture.setImageURI(row.picture != null ? Uri.parse(row.picture) : null);
        // Each bind captures its own row, so a recycled holder's tap always acts on the row it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                switch (row.kind) {
                    case USER:
                        listener.showFriendRequestDialog(row.id, row.name);
                        break;
                    case EMAIL:
                        listener.inviteByEmail(row.id);
                        break;
                    case CONTACT:
                        listener.showInviteDialog(row.id, row.name);
                        break;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final WebImageView picture;
        final TextView name;

        RowHolder(View itemView) {
            super(itemView);
            picture = (WebImageView) itemView.findViewById(R.id.toktv_picture);
            name = (TextView) itemView.findViewById(R.id.toktv_displayname);
        }
    }
}
