package tv.tok.ui.addfriends;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.permission.PermissionHelper;
import tv.tok.search.UserSearch;
import tv.tok.util.KeyboardUtils;
import tv.tok.util.PhoneNumbers;
import tv.tok.xmpp.TokTvClient;

/**
 * Lists device contacts filtered by the search box, merged with server search results, and invites
 * a chosen contact by email or SMS.
 */
public class AddFriendsActivity
extends BaseActivity
implements
        LoaderManager.LoaderCallbacks<Cursor>,
        ContactsAdapter.InviteListener {

    /**
     * Distinct words of searchQuery; onCreateLoader adds one LIKE clause per word.
     */
    private final List<String> searchTerms = new ArrayList<>();

    /**
     * Lowercased, trimmed query, or null when there is no filter. Async search results are kept
     * only if they match this value.
     */
    String searchQuery;

    private EditText searchEditText;
    private UserSearch contactSearcher;
    /**
     * Null rather than empty when there are no matches.
     */
    UserSearch.SearchResult[] matchedContacts;

    Cursor contactsCursor;
    ContactsAdapter contactsAdapter;
    private boolean contactsLogged;

    public AddFriendsActivity() {
        super(R.layout.toktv_activity_addfriends);
    }

    private void buildSearchMenu() {
        List<MenuEntry> menuEntries = new ArrayList<>();
        menuEntries.add(
                new MenuEntry(
                        R.drawable.toktv_action_search,
                        R.string.toktv_action_search,
                        true,
                        new BackPressListener() {
                            @Override
                            public void onBackPressed2() {
                                showSearchView();
                            }
                        }
                )
        );
        setMenuItemList(menuEntries);
    }

    @SuppressLint("InflateParams")
    private void showSearchView() {
        // Add the custom view to the actionbar
        View searchView = getLayoutInflater().inflate(R.layout.toktv_view_actionbar_search, null);
        searchEditText = (EditText) searchView.findViewById(R.id.toktv_action_search_et);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable charSequence) {
            // Trimmed so that a whitespace-only query clears the filter.
            String query = charSequence.toString().trim();
                filterContacts(query);
            }
        });
        setCustomView(searchView);

        // Define custom Back-button action
        setBackPressListener(new BackPressListener() {
            @Override
            public void onBackPressed2() {
                clearSearch();
            }
        });

        List<MenuEntry> menuEntries = new ArrayList<>();
        menuEntries.add(
                new MenuEntry(
                        R.drawable.toktv_action_clear,
                        R.string.toktv_action_clear,
                        true,
                        new BackPressListener() {
                            @Override
                            public void onBackPressed2() {
                                searchEditText.setText("");
                            }
                        }
                )
        );
        setMenuItemList(menuEntries);

        // Display the keyboard
        BaseActivity.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                searchEditText.requestFocus();
                KeyboardUtils.showKeyboard(searchEditText);
            }
        });
    }

    /**
     * The keyboard must be hidden before the field reference is dropped. The filter is reset last,
     * once the search view is gone.
     */
    private void clearSearch() {
        // Hide keyboard
        if (searchEditText != null) {
            KeyboardUtils.hideKeyboard(searchEditText);
            searchEditText = null;
        }

        // Remove custom view and its listeners
        setBackPressListener(null);
        setCustomView(null);

        // Reinflate menu
        buildSearchMenu();

        // Clear the search filter
        filterContacts(null);
    }

    /**
     * A null or empty query removes the filter. A query equal to the current one, ignoring case,
     * changes nothing.
     */
    private void filterContacts(String query) {
        if (query == null || query.length() == 0) {
            searchQuery = null;
            searchTerms.clear();

            // The adapter is refreshed only if there were matches to drop.
            if (matchedContacts != null) {
                matchedContacts = null;
                contactsAdapter.updateResults(matchedContacts, contactsCursor, searchQuery);
            }

            restartContactsLoader();
        } else if (!query.equalsIgnoreCase(searchQuery)) {
            String previousQuery = searchQuery;

            searchQuery = query.toLowerCase();

            searchTerms.clear();
            // A run of whitespace produces an empty term, which matches every name; duplicates are
            // stored once.
            for (String term : searchQuery.split("\\s")) {
                term = term.toLowerCase();
                if (!searchTerms.contains(term)) {
                    searchTerms.add(term);
                }
            }

            // A shorter query that is a prefix of the old one keeps the old matches until server
            // results arrive. A shorter query that is not a prefix drops them. A same-length or
            // longer query filters them in place; for example, going from "ann" to "anna" keeps
            // only names containing "anna".
            if (matchedContacts != null && previousQuery != null) {
                if (previousQuery.length() > searchQuery.length()) {
                    if (!previousQuery.startsWith(searchQuery)) {
                        matchedContacts = null;
                        contactsAdapter.updateResults(matchedContacts, contactsCursor, searchQuery);
                    }
                } else {
                    // The query did not get shorter, narrow down the current matchedContacts array
                    List<UserSearch.SearchResult> newMatches = new ArrayList<>();
                    for (UserSearch.SearchResult contact : matchedContacts) {
                        // Matches the whole query as one substring, unlike the loader, which
                        // matches each term separately.
                        if (contact.getName() != null && contact.getName().toLowerCase().contains(searchQuery)) {
                            newMatches.add(contact);
                        }
                    }

                    if (newMatches.size() > 0) {
                        matchedContacts = newMatches.toArray(new UserSearch.SearchResult[newMatches.size()]);
                    } else {
                        matchedContacts = null;
                    }

                    contactsAdapter.updateResults(matchedContacts, contactsCursor, searchQuery);
                }
            }

            // Shorter queries rely only on local narrowing and the contacts cursor.
            if (searchQuery.length() >= 3) { // don't bother searching with 1 or 2-character strings
                contactSearcher.search(searchQuery);
            }
            restartContactsLoader();
        }
    }

    /**
     * Uses restart, not init, so onCreateLoader rebuilds the selection from the current
     * searchTerms. Nothing loads without READ_CONTACTS.
     */
    private void restartContactsLoader() {
        if (PermissionHelper.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Builds "mailto:<first>,<second>". Null recipients give a bare "mailto:". Nothing happens if
     * no app handles the intent.
     */
    private void sendInviteEmail(String[] recipients, String subject, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append("mailto:");
        if (recipients != null) {
            for (int i = 0; i < recipients.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append('<');
                sb.append(recipients[i]);
                sb.append('>');
            }
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(sb.toString()));
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void sendInviteSms(String phoneNumber) {
        // fromParts encodes the number into the sms URI; the body is passed separately.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));
        intent.putExtra(
                "sms_body",
                getString(
                    R.string.toktv_invite_sms_text,
                    getString(R.string.toktv_app_name),
                    getString(R.string.toktv_app_download_url)));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Returns the contact's normalized numbers formatted for display, with duplicates after
     * formatting dropped and query order kept.
     */
    private List<String> getPhoneNumbers(String contactId) {
        List<String> numbers = new ArrayList<>();

        final String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
        };

        final String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        final String[] selectionArgs = new String[] { contactId };

        Cursor cursor = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Index 1 follows the projection order: NORMALIZED_NUMBER.
                    String normalizedNumber = cursor.getString(1);
                    if (normalizedNumber != null) {
                        normalizedNumber = normalizedNumber.trim().toUpperCase();

                        String number;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            number = PhoneNumberUtils.formatNumber(normalizedNumber, Locale.getDefault().getCountry());
                        } else {
                            //noinspection deprecation
                            number = PhoneNumberUtils.formatNumber(normalizedNumber);
                        }

                        if (!numbers.contains(number)) {
                            numbers.add(number);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return numbers;
    }

    /**
     * Returns trimmed, lowercased addresses without duplicates, in query order.
     */
    private List<String> getEmailAddresses(String contactId) {
        List<String> emails = new ArrayList<>();

        final String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DATA
        };

        final String selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
        final String[] selectionArgs = new String[] { contactId };

        Cursor cursor = getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String address = cursor.getString(1);
                    if (address != null) {
                        address = address.trim().toLowerCase();
                        if (!emails.contains(address)) {
                            emails.add(address);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return emails;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRecreating()) {
            return;
        }

        setTitleRes(R.string.toktv_addfriends_title);
        setHomeUpEnabled(true);

        buildSearchMenu();

        contactsAdapter = new ContactsAdapter();
        contactsAdapter.setListener(this);

        RecyclerView listView = (RecyclerView) findViewById(R.id.toktv_list);
        listView.setAdapter(contactsAdapter);

        contactSearcher = new UserSearch();
        contactSearcher.setListener(new UserSearch.SearchListener() {
            @Override
            public void onSearchResults(String query, UserSearch.SearchResult[] results) {
                // Results for a superseded query are dropped. An empty result is stored as null.
                if (query.equals(searchQuery)) {
                    matchedContacts = (results != null && results.length > 0) ? results : null;
                    contactsAdapter.updateResults(matchedContacts, contactsCursor, searchQuery);
                }
            }
        });

        if (PermissionHelper.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            // show the list without contacts while the permission is pending
            contactsAdapter.updateResults(matchedContacts, contactsCursor, searchQuery);

            // Until the permission is granted, the list shows without device contacts. On grant,
            // the loader is started and the roster refreshed.
            PermissionHelper.requestContactsWithRationale(this, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    getLoaderManager().restartLoader(0, null, AddFriendsActivity.this);
                    TokTvClient.getInstance().refreshRoster();
                }

                @Override
                public void onDenied() {}
            });
        }

        TokTvAnalyticsHelper.trackScreenView(this, "Add Friends");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] projection = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        };

        // Every term must appear in DISPLAY_NAME. Only contacts with a phone number are included,
        // and the user's own profile is excluded. For example, "ann lee" gives two clauses bound
        // to "%ann%" and "%lee%". A % or _ inside a term acts as a wildcard.
        int numTerms = searchTerms.size();

        String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 AND " +
                ContactsContract.Data.IS_USER_PROFILE + " = 0";

        String[] selectionArgs = null;

        if (numTerms > 0) {
            selectionArgs = new String[numTerms];
            for (int i = 0; i < numTerms; i++) {
                selection += " AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
                selectionArgs[i] = "%" + searchTerms.get(i) + "%";
            }
        }

        return new CursorLoader(
                this,
                ContactsContract.Contacts.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor contacts) {
        // The LoaderManager owns this cursor, so it is not closed here.
        contactsCursor = contacts;
        contactsAdapter.updateResults(matchedContacts, contactsCursor, searchQuery);
        if (contacts != null && !contactsLogged) {
            contactsLogged = true;
            logContacts(getApplicationContext());
        }
    }

    /**
     * Once the device contacts have been read, the user's own e-mails and phones (the device
     * profile) and the contacts' e-mails and phones go to the server, phones in E.164.
     */
    private static void logContacts(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[][] me = readEmailsAndPhones(context, Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY));
                String[][] friends = readEmailsAndPhones(context, ContactsContract.Data.CONTENT_URI);
                TokTvClient.getInstance().logFriends(me[0], me[1], friends[0], friends[1]);
            }
        }).start();
    }

    /**
     * The distinct e-mails and the distinct phones (those toE164 can place) of the contact data at
     * uri.
     */
    private static String[][] readEmailsAndPhones(Context context, Uri uri) {
        List<String> emails = new ArrayList<>();
        List<String> phones = new ArrayList<>();
        String email = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
        Cursor c = context.getContentResolver().query(uri,
                new String[] {ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1},
                ContactsContract.Data.MIMETYPE + " IN (?, ?)",
                new String[] {email, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String value = c.getString(1);
                    if (value != null && email.equals(c.getString(0))) {
                        if (!emails.contains(value)) {
                            emails.add(value);
                        }
                    } else if (value != null && (value = PhoneNumbers.toE164(context, value)) != null
                            && !phones.contains(value)) {
                        phones.add(value);
                    }
                }
            } finally {
                c.close();
            }
        }
        return new String[][] {emails.toArray(new String[emails.size()]), phones.toArray(new String[phones.size()])};
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The previous cursor is being released, so the reference is dropped and the adapter
        // refreshed without it.
        contactsCursor = null;
        contactsAdapter.updateResults(matchedContacts, contactsCursor, searchQuery);
    }

    @Override
    public void showFriendRequestDialog(final String username, final String name) {
        // The username is handed to EmailInviteListener as its email value.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.TokTv_Dialog));

        builder.setTitle(getString(R.string.toktv_addfriends_friendshiprequest_dialog_title));
        builder.setMessage(getString(R.string.toktv_addfriends_friendshiprequest_dialog_message, name));
        builder.setPositiveButton(getString(android.R.string.yes), new EmailInviteListener(this, username));
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Emails come first, then phone numbers, but the numbers are offered only on devices with
     * telephony. An index below emails.size() sends email; higher indices send SMS. With 2 emails
     * and 1 number, indices 0 and 1 send email and index 2 sends SMS.
     */
    @Override
    public void showInviteDialog(String contactId, String displayName) {
        final List<String> emails = getEmailAddresses(contactId);
        final List<String> phoneNumbers = getPhoneNumbers(contactId);

        final List<String> choices = new ArrayList<>();

        choices.addAll(emails);

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            choices.addAll(phoneNumbers);
        }

        if (choices.size() == 0) {
            Toast.makeText(this, R.string.toktv_addfriends_invitecontact_noemail, Toast.LENGTH_LONG).show();
            return;
        }

        // Single-element array so the anonymous listener can update it. It starts at 0 to match
        // the preselected item.
        final int[] selected = new int[] {0};

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.TokTv_Dialog));

        builder.setTitle(getString(R.string.toktv_addfriends_invitecontact_dialog_title, displayName));
        builder.setSingleChoiceItems(choices.toArray(new String[choices.size()]), 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selected[0] = which;
            }
        });
        builder.setPositiveButton(R.string.toktv_addfriends_invitecontact_dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (selected[0] >= 0 && selected[0] < emails.size()) {
                    inviteByEmail(choices.get(selected[0]));
                } else if (selected[0] >= emails.size() && (selected[0] - emails.size()) < phoneNumbers.size()) {
                    sendInviteSms(choices.get(selected[0]));
                }
            }
        });
        builder.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);

        builder.show();
    }

    @Override
    public void inviteByEmail(final String email) {
        showProgressSafely();
        TokTvClient.getInstance().sendEmailInvite(email, new TokTvClient.Callback<Void,Exception>() {
            @Override
            public void onSuccess(Void value) {
                dismissProgressSafely();
                Toast.makeText(AddFriendsActivity.this, R.string.toktv_addfriends_emailadded, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Exception e) {
                dismissProgressSafely();
                String subject = getString(R.string.toktv_invite_mail_subject, getString(R.string.toktv_app_name));
                String appName = getString(R.string.toktv_app_name);
                String appDownloadUrl = getString(R.string.toktv_app_download_url);
                String text = getString(R.string.toktv_invite_mail_body, appName, appDownloadUrl);
                sendInviteEmail(new String[]{email}, subject, text);
            }
        });
    }

}
