/*
 * Shows the contacts recorded in the local HalaContacts table as a searchable list sorted by name,
 * with a fast-scroll bubble, and opens a details screen when a row is tapped. loadContacts reads
 * one row per contact id, resolves each display name, gives the contact a random color and
 * initials, sorts the list and refreshes the adapter. It runs when the view is created, if
 * contacts may be read, and again on every EventContactSync posted over EventBus. The adapter
 * keeps a reference to the loaded list and swaps the fragment's displayedContacts between that
 * list and filter results as the search text changes. Binding, clicks, the bubble letter and the
 * item count all read displayedContacts.
 */
package com.mileza.halaapp.contacts;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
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
import com.mileza.halaapp.ContactHelper;
import com.mileza.halaapp.LinphoneHelper;
import com.mileza.halaapp.LinphonePreferences;
import com.mileza.halaapp.R;
import com.mileza.halaapp.RecyclerClickListener;
import com.mileza.halaapp.event.EventContactSync;
import com.mileza.halaapp.ui.CircularImageView;
import com.mileza.halaapp.ui.ContactImage;
import com.mileza.halaapp.ui.RecyclerViewFastScroller;
import com.mileza.halaapp.ui.RevtalkTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class freeContactFragment extends Fragment
{
    public EditText searchBox;
    public TextView emptyView;
    List<Contact> allContacts;
    /**
     * List bound to the RecyclerView. It is either the list object filled by loadContacts, which
     * the adapter also holds as its full list, or the latest non-empty filter result, so code that
     * refills it must call restoreContacts first.
     */
    List<Contact> displayedContacts;
    /**
     * Opened at the start of each loadContacts and closed once its cursor is read; it is not held
     * between loads.
     */
    SQLiteDatabase contactsDb;
    ContactAdapter adapter;
    public LayoutInflater inflater;
    private RecyclerView contactsRecycler;
    LinphonePreferences preferences;
    String userId;
    private RecyclerViewFastScroller fastScroller;
    boolean isLoading=false;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater=inflater;
        View view = inflater.inflate(R.layout.contact_fragment, container, false);
        userId = LinphoneHelper.getUserId(getActivity());

        setHasOptionsMenu(true);

        preferences = LinphonePreferences.instance();

        emptyView = (TextView) view.findViewById(R.id.empty_search);
        contactsRecycler = (RecyclerView) view.findViewById(R.id.contact_recyclerview);
        fastScroller = (RecyclerViewFastScroller) view.findViewById(R.id.contactFastScroller);

        displayedContacts = new ArrayList<>();
        allContacts = new ArrayList<>();

        // On API 23 and above the list loads only if READ_CONTACTS is already granted; otherwise
        // it stays empty until a sync event calls loadContacts. Older versions grant permissions
        // at install, so they load unconditionally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Log.e("TAG", "Build.VERSION.SDK_INT 23");

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED)
            {
                Log.e("TAG", "READ_CONTACTS GRANTED");

                loadContacts();
            }
        }
        else
            {
            loadContacts();
        }

        // Built after the first load, so its constructor captures the displayedContacts object,
        // filled or still empty, as its full list.
        adapter = new ContactAdapter();
        contactsRecycler.setAdapter(adapter);

        // After each layout pass, shows the fast scroller only when the list starts at the top and
        // holds more items than fit on screen.
        contactsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false)
        {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
            {
                super.onLayoutChildren(recycler, state);

                final int firstVisibleItemPosition = findFirstVisibleItemPosition();

                // Scrolled away from the top, the visibility is left as it was; NO_POSITION means
                // nothing is laid out, as with an empty list, so the scroller is hidden.
                if (firstVisibleItemPosition != 0)
                {
                    if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
                    {
                        fastScroller.setVisibility(View.GONE);
                    }

                }
                else
                    {
                    final int lastVisibleItemPosition = findLastVisibleItemPosition();
                    // Example: 30 contacts with rows 0 to 11 visible give itemsShown 12, and 30 >
                    // 12 shows the scroller; 8 contacts that are all visible hide it.
                    int itemsShown = lastVisibleItemPosition - firstVisibleItemPosition + 1;
                    if (adapter.getItemCount() > itemsShown)
                    {
                        fastScroller.setVisibility(View.VISIBLE);
                    }
                    else {
                        fastScroller.setVisibility(View.GONE);
                    }

                }
            }
        });

        fastScroller.setRecyclerView(contactsRecycler);
        fastScroller.setViewsToUse(R.layout.capitallettertextbox_view,
                R.id.fastscroller_bubble,
                R.id.fastscroller_handle);

        // position indexes displayedContacts, so after a search it refers to the filtered row the
        // user actually sees.
        contactsRecycler.addOnItemTouchListener(new RecyclerClickListener(getActivity(), new RecyclerClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position)
            {
                Intent intent = new Intent(getActivity(),ContactDetails.class);
                intent.putExtra("ExtraDetails",true);
                intent.putExtra("ContactName",displayedContacts.get(position).getName());
                intent.putExtra("ContactNo",displayedContacts.get(position).getNumber());
                intent.putExtra("ContactID",displayedContacts.get(position).getId());
                intent.putExtra("ContactIndex",1);
                intent.putExtra("ContactNameText",displayedContacts.get(position).getInitials());
                intent.putExtra("ContactColor",displayedContacts.get(position).getColor());

                getActivity().startActivity(intent);

            }
        }));

        searchBox = (EditText) view.findViewById(R.id.store_contacts_filter);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // before > 0 means characters were removed or typed over. The full list has to
                // come back before filtering, or the changed query would search only the already
                // narrowed results.
                if (before > 0) {
                    adapter.restoreContacts();
                }
                adapter.getFilter().filter(s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {



            }
        });

        // Guarded because onCreateView can run again on the same fragment instance when its view
        // is recreated, while unregistering happens only in onDestroy; EventBus throws if the same
        // subscriber registers twice.
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
            LinphoneHelper.log("SYNC","Register EventBus @ freeContactsFragment");

        }

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Paired with the registration in onCreateView; the check covers a fragment destroyed
        // before any view was created.
        if(EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this);
            LinphoneHelper.log("SYNC","Unregister EventBus @ freeContactsFragment");
        }
    }

    /**
     * Each sync rebuilds the list from the database and shows the full list again, even if the
     * search box still holds text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventContactSync eventContactSync)
    {
        LinphoneHelper.log("SYNC","EventContactSync @ freeContactsFragment");
        loadContacts();

    }


    public void loadContacts()
    {
        isLoading=true;
        // A reload starts again from the full list, emptied, and reopens the database closed below.
        if (adapter != null) adapter.restoreContacts();
        displayedContacts.clear();
        // CREATE_IF_NECESSARY creates an empty database file when none exists; if HalaContacts is
        // missing, rawQuery throws and the catch below only logs it.
        contactsDb = getActivity().openOrCreateDatabase("ZutephoneContact.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);

        try
        {
            // GROUP BY contact_id yields one row per contact; when a contact has several numbers,
            // SQLite takes contactNo from one row of that group, so only one number per contact
            // reaches the list.
            Cursor c =  contactsDb.rawQuery("SELECT contact_id, contactNo FROM HalaContacts GROUP BY contact_id",null);

            Log.e("logs","FREE COUNT"+c.getCount()+DatabaseUtils.dumpCursorToString(c));

            if (c.moveToFirst())
            {
                do {
                    Contact thisContact = new Contact();

                    Log.e("ContactFREE","FREE  id "+c.getString(0));

                    // Rows whose name resolves to null are dropped, so every listed contact has a
                    // non-null name, which NameComparator depends on.
                    String name = ContactHelper.getDisplayName(getActivity(), c.getString(0));

                    if(name!=null)
                    {
                        thisContact.name =name;

                        Log.e("ContactName","ContactNmae: "+thisContact.name);

                        thisContact.number =c.getString(1);
                        thisContact.halaUser =true;
                        // contact_id is read as text; a non-numeric value makes parseLong throw,
                        // which ends the whole load in the catch below.
                        thisContact.id = Long.parseLong(c.getString(0));


                        // Colors are drawn again on every load, so a contact's initials circle can
                        // change color after a sync; the same color is passed to the details
                        // screen.
                        thisContact.setColor(LinphoneHelper.randomColor());
                        thisContact.setInitials(thisContact.name);



                        displayedContacts.add(thisContact);
                    }

                }
                while (c.moveToNext());
            }
            c.close();
            // This closes the handle opened at the top of this method; the next load opens it again.
            contactsDb.close();

            // Names are compared ignoring case, so "adam" sorts before "Zed".
            Collections.sort(displayedContacts, new NameComparator());

            // During the first load from onCreateView the adapter does not exist yet, so this
            // notification is skipped. The adapter built afterwards reads the filled list
            // directly. Sync events are delivered on the main thread (ThreadMode.MAIN), so the
            // list is never changed while the RecyclerView reads it.
            if(getActivity()!=null&&adapter!=null)
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

        }

        catch (Exception e)
        {
            // Any failure ends here: contacts added before it stay in the list, and neither the
            // sort nor the adapter refresh runs.
            e.printStackTrace();
            Log.e("logs", "Exception @ allContactsFragment : " + e);

        }

    }

    /**
     * Binds displayedContacts to contact_cell rows, supplies the fast-scroll letter and filters by
     * name or number. Its own allContacts field hides the fragment's field of the same name and
     * holds the original list object.
     */
    class ContactAdapter extends RecyclerView.Adapter implements Filterable, RecyclerViewFastScroller.BubbleTextGetter {

        private List<Contact> allContacts;
        /**
         * Created on first use by getFilter and reused for every later query.
         */
        private Filter filter;

        public ContactAdapter()
        {

            List<String> levels = new ArrayList<>();

            // The same object, not a copy: loadContacts clears and refills it in place, so the
            // adapter's full list follows each reload.
            allContacts = displayedContacts;

            Random r = new Random();
            for (int i = 0; i < allContacts.size(); i++)
            {
                levels.add((char) (r.nextInt(25) + 65) + " " + Integer.toString(i));
            }

            Collections.sort(levels);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder

                (ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);

        }

        public final class ViewHolder extends RecyclerView.ViewHolder
        {

            RevtalkTextView nameView;
            ImageView badgeView;
            ImageView initialsView;
            ImageView iconView;
            CircularImageView photoView;

            private ViewHolder(View v)
            {
                super(v);
                nameView = (RevtalkTextView) v.findViewById(R.id.contact_name);
                badgeView = (ImageView) v.findViewById(R.id.HalaBadge);
                initialsView = (ImageView) v.findViewById(R.id.contact_nameInitials);
                iconView = (ImageView) v.findViewById(R.id.contact_def_call_button);
                photoView = (CircularImageView) v.findViewById(R.id.contact_Photo);
            }
        }

        public ViewHolder inflateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_cell, parent
                    , false);
            ViewHolder vh = new ViewHolder(v);

            return vh;
        }


        /**
         * Rows are recycled, so each branch sets the visibility of both the photo and the
         * initials; otherwise a photo from an earlier contact could stay visible.
         */
        public void bindContact(final ViewHolder holder, int position)
        {

           {
                Contact c = displayedContacts.get(position);

                holder.nameView.setText(c.getName());

                Bitmap b = null;

                // The photo is looked up by contact id on every bind, on the main thread where
                // binding runs.
                b = new ContactImage(c.getId()).getBitmap(getActivity());


                if (b != null)
                {

                    holder.initialsView.setVisibility(View.GONE);
                    holder.photoView.setImageBitmap(b);
                    holder.photoView.setVisibility(View.VISIBLE);
                }
                else {

                    try
                    {

                        // With no photo, a round badge shows the initials in the color that
                        // loadContacts stored.
                        TextDrawable drawable = TextDrawable.builder()
                                .beginConfig()
                                .fontSize(35)
                                .endConfig()
                                .round()
                                .build(c.getInitials(), c.getColor());

                        holder.initialsView.setImageDrawable(drawable);

                        holder.initialsView.setVisibility(View.VISIBLE);
                        holder.photoView.setVisibility(View.GONE);

                    } catch (Exception e)
                    {
                        // If the drawable cannot be built, the initials view is still shown,
                        // holding whatever drawable the recycled row had before.
                        e.printStackTrace();
                        LinphoneHelper.log("CONTACT", "Exception @ freeContact.onBindViewHolder : " + e);

                        holder.initialsView.setVisibility(View.VISIBLE);
                        holder.photoView.setVisibility(View.GONE);

                    }

                }

                // Every contact here comes from HalaContacts and is marked halaUser, so the badge
                // is always shown and the call button hidden.
                holder.badgeView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.GONE);


            }

        }

        @Override
        public int getItemCount() {
            return displayedContacts.size();
        }

        /**
         * Returns the first character of the name as stored, without changing case, so "adam"
         * shows "a". A null or empty name, or any exception such as an out-of-range position,
         * gives "h".
         */
        @Override
        public String getTextToShowInBubble(int pos) {

            String s="h";

            try
            {

                if (displayedContacts.get(pos).getName() == null || displayedContacts.get(pos).getName().isEmpty())
                    s="h";
                else
                    s = Character.toString(displayedContacts.get(pos).getName().charAt(0));
            }

            catch (Exception e)
            {
                e.printStackTrace();

                LinphoneHelper.log("CONTACT", "Exception @ freeContact.getTextToShowInBubble : " + e);





            }

            return s;

        }

        /**
         * Points displayedContacts back at the full list after a filter replaced it; the filter's
         * result list is dropped.
         */
        void restoreContacts() {
            displayedContacts = allContacts;
        }

        @Override
        public Filter getFilter() {

            if (filter == null) {
                filter = new ContactFilter();
            }

            return filter;
        }




        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindContact((ViewHolder) holder, position);

        }

        /**
         * Android's Filter runs performFiltering on a worker thread and publishResults on the main
         * thread, so only publishResults changes displayedContacts and the views.
         */
        public class ContactFilter extends Filter

        {

            @Override

            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults filteredResults = new FilterResults();
                // An empty query returns the full list, which is how clearing the search box
                // brings every contact back.
                if (constraint == null || constraint.length() == 0)
                {
                    // set the Original result to return
                    filteredResults.values = allContacts;
                    filteredResults.count = allContacts.size();

                }
                else
                {
                    List<Contact> matches = new ArrayList<Contact>();

                    for (Contact c : displayedContacts)
                    {
                        // The number must contain the query as typed, while the name match ignores
                        // case: "ann" matches "Joanne" by name, and "055" matches any number
                        // containing those digits.
                        if (c.getNumber().contains(constraint.toString()) || c.getName().toUpperCase().contains(constraint.toString().toUpperCase()))
                            matches.add(c);


                    }

                    filteredResults.values = matches;
                    filteredResults.count = matches.size();

                }
                return filteredResults;

            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {

                // With no matches, displayedContacts is left as it was and the recycler is hidden
                // behind the empty view, so the next narrowing query still searches the last
                // non-empty result.
                if (results.count == 0)
                {

                    contactsRecycler.setVisibility(View.GONE);
                    ContactAdapter.this.notifyDataSetChanged();
                    emptyView.setVisibility(View.VISIBLE);
                    Log.e("Search","Failed Search Visible");
                }
                else {

                    // performFiltering puts a List of Contact in values in both branches, which
                    // this unchecked cast relies on.
                    displayedContacts = (List<Contact>) results.values;
                    ContactAdapter.this.notifyDataSetChanged();
                    contactsRecycler.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

            }

        }
    }

    /**
     * Typed on Object, but every element must be a Contact with a non-null name, or the cast or
     * compareToIgnoreCase throws.
     */
    public class NameComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByName((Contact) o1, (Contact) o2);
        }

        public int compareByName(Contact c1, Contact c2) {
            Log.e("names","Names:::"+c1.name+":"+c2.name);

            return c1.name.compareToIgnoreCase(c2.name);
        }
    }

}
