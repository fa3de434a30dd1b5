/*
 * Shows the device's phone contacts in a RecyclerView, with live search and a fast-scroll letter
 * bubble. Contacts whose id appears in the local HalaContacts table are badged. onCreateView first
 * reads those ids from SQLite and then loads the contacts, so the membership check has data. It
 * then wires the adapter, layout manager, click listener and search watcher. The fragment field
 * visibleContacts holds the rows currently shown. The adapter, click handler and bubble all read
 * it, the filter replaces it with narrowed lists, and showAllContacts points it back at the
 * adapter's full list.
 */
package com.mileza.halaapp.contacts;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.mileza.halaapp.ContactDetails;
import com.mileza.halaapp.LinphoneHelper;
import com.mileza.halaapp.LinphonePreferences;
import com.mileza.halaapp.R;
import com.mileza.halaapp.RecyclerClickListener;
import com.mileza.halaapp.ui.CircularImageView;
import com.mileza.halaapp.ui.ContactImage;
import com.mileza.halaapp.ui.RecyclerViewFastScroller;
import com.mileza.halaapp.ui.RevtalkTextView;

import java.util.ArrayList;
import java.util.List;

public class allContactFragment extends Fragment {

    List<Contact> contacts;
    ArrayList<Contact> contactList;
    ContactAdapter adapter;

    public LayoutInflater inflater;

    LinphonePreferences preferences;
    /**
     * Contact ids, as strings, read from the HalaContacts table. loadContacts compares each
     * provider contact id against this list.
     */
    private List<String> halaContactIds;
    /**
     * The list currently on screen. It starts as the full loaded list and is reassigned by the
     * filter and by showAllContacts.
     */
    private List<Contact> visibleContacts;
    private String localUsername;

    private TextView emptyView;
    private EditText searchField;

    private RecyclerViewFastScroller fastScroller;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.fragment_contacts, container, false);
        setHasOptionsMenu(true);

        localUsername = LinphoneHelper.getUserId(getActivity());
        preferences = LinphonePreferences.instance();

        contactList = new ArrayList<Contact>();
        contacts = new ArrayList<Contact>();
        // Must be assigned before loadContacts, which sets an adapter on this view.
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        fastScroller = (RecyclerViewFastScroller) v.findViewById(R.id.fastscroller);

        halaContactIds = new ArrayList<String>();
        visibleContacts = new ArrayList<Contact>();

        // If the query fails, for example because the table does not exist, the catch closes the
        // database and halaContactIds stays empty. No contact is badged in that case.
        SQLiteDatabase db = getActivity().openOrCreateDatabase("ZutephoneContact.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
        try {
            // GROUP BY yields each contact_id once, even if the table has several rows for it.
            Cursor cursor = db.rawQuery("SELECT contact_id FROM HalaContacts GROUP BY contact_id", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    halaContactIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("logs", "Exception @ allContactsFragment : " + e);
            db.close();
        }

        // On API 23 and above, contacts load only if READ_CONTACTS is already granted at runtime.
        // Otherwise the list stays empty. Below API 23 the permission is granted at install, so
        // contacts load unconditionally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e("TAG", "Build.VERSION.SDK_INT 23");
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                Log.e("TAG", "READ_CONTACTS GRANTED");
                loadContacts();
            }
        } else {
            loadContacts();
        }

        // Replaces the adapter that loadContacts set. It wraps the same visibleContacts list
        // object, so the loaded rows carry over.
        adapter = new ContactAdapter(visibleContacts);

        recyclerView.setAdapter(adapter);

        // After each layout pass, when row 0 is the first visible row, the fast scroller shows
        // only if there are more items than fit on screen. With 30 contacts and rows 0 to 9
        // visible, the range is 10 and the scroller shows; with 8 contacts all visible, it is
        // hidden. An empty list gives NO_POSITION and hides it. Any other first position leaves
        // the visibility unchanged.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);

                int firstVisibleItemPosition = findFirstVisibleItemPosition();
                switch (firstVisibleItemPosition) {
                    case 0:
                        int visibleRange = findLastVisibleItemPosition() - firstVisibleItemPosition + 1;
                        fastScroller.setVisibility(adapter.getItemCount() > visibleRange ? View.VISIBLE : View.GONE);
                        break;

                    case RecyclerView.NO_POSITION:
                        fastScroller.setVisibility(View.GONE);
                        break;
                }
            }
        });

        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.capitallettertextbox_view, R.id.fastscroller_bubble, R.id.fastscroller_handle);

        // Reads visibleContacts at the tapped position, so after a search the position refers to
        // the filtered row the user actually sees.
        recyclerView.addOnItemTouchListener(new RecyclerClickListener(getActivity(), new RecyclerClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                Intent intent = new Intent(getActivity(), ContactDetails.class);
                intent.putExtra("ExtraDetails", true);
                intent.putExtra("ContactName", visibleContacts.get(position).getName());
                intent.putExtra("ContactNo", visibleContacts.get(position).getNumber());
                intent.putExtra("ContactID", visibleContacts.get(position).getId());
                intent.putExtra("ContactNameText", visibleContacts.get(position).getInitials());
                intent.putExtra("ContactColor", visibleContacts.get(position).getColor());
                getActivity().startActivity(intent);
            }
        }));

        emptyView = (TextView) v.findViewById(R.id.empty_view);
        searchField = (EditText) v.findViewById(R.id.search_contacts);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Backspace reports before=1, count=0, and typing over a selection before=1,
                // count=1. performFiltering searches visibleContacts, so without the reset a
                // changed query would only search the list the last query had already narrowed.
                if (before > 0) {
                    // We're deleting or replacing chars so we need to reset the adapter data
                    adapter.showAllContacts();
                }
                // Android's Filter runs performFiltering off the main thread and then delivers
                // publishResults on the main thread.
                adapter.getFilter().filter(s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return v;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads every phone-number row from the contacts provider and builds one Contact per contact
     * id into visibleContacts. Each contact gets its hala flag, a random color and initials.
     */
    public void loadContacts() {

        Cursor phones = null;
        try {
            // Sorting by name, then by contact, keeps a contact's rows together even when another
            // contact shares its display name. The duplicate check below compares only adjacent
            // rows.
            phones = getActivity().getContentResolver().query(Phone.CONTENT_URI, null, null, null, Phone.DISPLAY_NAME + " ASC, " + Phone.CONTACT_ID);
            // Id of the previous kept row. The duplicate check relies on the sort order that keeps
            // a contact's rows adjacent.
            String lastId = null;
            while (phones != null && phones.moveToNext()) {
                Contact contact = new Contact();
                String name = phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));
                String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
                String id = phones.getString(phones.getColumnIndex(Phone.CONTACT_ID));
                // Consecutive rows of the same contact: only the first number is kept
                if (lastId != null && id.equals(lastId)) {
                    continue;
                }
                try {
                    if (halaContactIds.contains(id)) {
                        contact.setHalaUser(true);
                    } else {
                        contact.setHalaUser(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A contact with no display name is listed under its phone number, which also
                // drives its initials and bubble letter.
                if (name != null) {
                    contact.name = name;
                } else {
                    contact.name = phoneNumber;
                }
                contact.number = phoneNumber;
                // A non-numeric id throws NumberFormatException, which is caught outside the loop.
                // Loading stops there, but contacts already added stay in the list.
                contact.id = Long.parseLong(id);
                // A new random color is chosen on every load, so a contact's avatar color can
                // change between visits.
                contact.setColor(LinphoneHelper.randomColor());
                contact.setInitials(contact.name);

                visibleContacts.add(contact);
                lastId = id;

            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            LinphoneHelper.log("CONTACT", "Exception @ allContact : " + e);
        } finally {
            // The cursor is closed whether the loop finishes normally or exits early.
            if (phones != null) phones.close();
        }

        // Rebinds the view so the rows just loaded are displayed.
        adapter = new ContactAdapter(visibleContacts);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Keeps only digits and the characters + * #, so "+1 (555) 12-34" becomes "+15551234". The
     * loop walks from the end so that deleting index i does not shift the characters it has yet to
     * visit.
     */
    static public String stripNonDialable(String aString) {
        StringBuilder ret = new StringBuilder(aString);
        for (int i = ret.length() - 1; i >= 0; i--) {
            try {
                if (!(("0123456789+*#").contains(ret.substring(i, i + 1)))) {
                    ret.deleteCharAt(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LinphoneHelper.log("CONTACT", "Exception @ strip.allContactsFragment : " + e);
            }
        }
        return ret.toString();
    }

    /**
     * Its own contacts field is only the full-list reference. Row count, binding and bubble text
     * all read the fragment's visibleContacts, which the filter swaps.
     */
    class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> implements Filterable, RecyclerViewFastScroller.BubbleTextGetter {

        /**
         * The list given at construction. The filter returns it for an empty query, and
         * showAllContacts restores it.
         */
        private List<Contact> contacts;
        private Filter filter;


        public ContactAdapter(List<Contact> contacts) {
            this.contacts = contacts;
        }


        @Override
        public ContactAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View doubleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_cell, parent, false);
            ContactAdapter.ViewHolder viewHolder = new ContactAdapter.ViewHolder(doubleView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ContactAdapter.ViewHolder viewHolder, int i) {
            Contact contact = visibleContacts.get(i);
            viewHolder.nameView.setText(contact.getName());
            ContactImage ci = new ContactImage(contact.getId());
            Bitmap b = ci.loadBitmap(getActivity());

            // A stored contact photo takes precedence. Without one, a round drawable shows the
            // initials in the contact's color.
            if (b != null) {
                viewHolder.initialsImage.setVisibility(View.GONE);
                viewHolder.photoImage.setImageBitmap(b);
                viewHolder.photoImage.setVisibility(View.VISIBLE);
            } else {


                try {
                    TextDrawable initials = TextDrawable.builder().beginConfig().fontSize(35).endConfig().round().build(contact.getInitials(), contact.getColor());
                    viewHolder.initialsImage.setImageDrawable(initials);
                    viewHolder.initialsImage.setVisibility(View.VISIBLE);
                    viewHolder.photoImage.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    LinphoneHelper.log("CONTACT", "Exception @ allContact.onBibdViewHolder : " + e);
                    viewHolder.initialsImage.setVisibility(View.VISIBLE);
                    viewHolder.photoImage.setVisibility(View.GONE);

                }

            }


            // Hala users get the badge. The call button is hidden in both branches.
            if (contact.getHalaUser()) {
                viewHolder.halaBadge.setVisibility(View.VISIBLE);
                viewHolder.callButton.setVisibility(View.GONE);

            } else {
                viewHolder.halaBadge.setVisibility(View.GONE);
                viewHolder.callButton.setVisibility(View.GONE);


            }
        }

        @Override
        public int getItemCount() {
            return visibleContacts.size();
        }

        public final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            RevtalkTextView nameView;
            ImageView callButton, initialsImage, halaBadge;
            CircularImageView photoImage;

            private ViewHolder(View itemView) {
                super(itemView);
                nameView = (RevtalkTextView) itemView.findViewById(R.id.contact_name);
                callButton = (ImageView) itemView.findViewById(R.id.contact_def_call_button);
                halaBadge = (ImageView) itemView.findViewById(R.id.HalaBadge);
                initialsImage = (ImageView) itemView.findViewById(R.id.contact_nameInitials);
                photoImage = (CircularImageView) itemView.findViewById(R.id.contact_Photo);
                callButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
            }
        }

        @Override
        public String getTextToShowInBubble(int position) {
            // "h" is returned when the row is null, the name is null or empty, or the lookup
            // throws.
            String nameText = "h";
            try {
                if (visibleContacts.get(position) != null && visibleContacts.get(position).getName() != null && !visibleContacts.get(position).getName().isEmpty()) {
                    nameText = Character.toString(visibleContacts.get(position).getName().charAt(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
                LinphoneHelper.log("CONTACT", "Exception @ allContact.getTextToShowInBubble : " + e);
            }
            return nameText;
        }


        public class ContactFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // An empty query returns the full list, which also restores every row after the
                // search field is cleared.
                if (constraint == null || constraint.length() == 0) {
                    results.values = contacts;
                    results.count = contacts.size();
                } else {
                    List<Contact> filteredList = new ArrayList<>();
                    // Searches visibleContacts, which may already be narrowed by an earlier query.
                    // A row matches if its dialable number contains the query, or if its name
                    // contains the query ignoring case. For example, "555" matches "+1 (555) 123"
                    // and "an" matches "Ana".
                    for (Contact c : visibleContacts) {
                        final String number = stripNonDialable(c.getNumber());
                        if ((number != null && number.contains(constraint.toString())) || c.getName().toUpperCase().contains(constraint.toString().toUpperCase())) {
                            filteredList.add(c);
                        }
                    }
                    results.values = filteredList;
                    results.count = filteredList.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {


                // With no matches, the list is hidden and the empty view shown, but
                // visibleContacts keeps its previous rows. Deleting characters afterwards resets
                // it through showAllContacts.
                if (results.count == 0) {

                    recyclerView.setVisibility(View.GONE);
                    notifyDataSetChanged();
                    emptyView.setVisibility(View.VISIBLE);
                    Log.e("Search", "Failed Search Visible");

                } else {

                    // Matches replace the shown list, and the adapter then redraws from it.
                    visibleContacts = (List<Contact>) results.values;
                    notifyDataSetChanged();

                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);

                }
            }
        }

        @Override
        public Filter getFilter() {
            // One filter is created lazily and reused for every query.
            if (filter == null) {
                filter = new ContactAdapter.ContactFilter();
            }
            return filter;
        }

        /**
         * Only repoints visibleContacts at the full list without notifying the view. The filter
         * call that follows in onTextChanged publishes the redraw.
         */
        void showAllContacts() {
            visibleContacts = contacts;
        }
    }


}
