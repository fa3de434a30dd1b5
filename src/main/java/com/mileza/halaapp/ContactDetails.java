/*
 * Shows one device contact's phone numbers in a list, taking the contact's id, name, initials and
 * colour from the launching intent's extras. With contacts permission, onCreate first loads the
 * numbers saved for that id in a local SQLite table into contactNumbers, then reads the contact's
 * phones from the Contacts provider. Each phone becomes a Contact row flagged by isSavedNumber, so
 * the saved numbers must be loaded before the provider read. Tapping a row starts ZutephoneCall
 * with that number. The header shows the contact's photo when one exists, otherwise a round
 * initials drawable.
 */
package com.mileza.halaapp;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.mileza.halaapp.contacts.Contact;
import com.mileza.halaapp.ui.CircularImageView;
import com.mileza.halaapp.ui.ContactImage;
import com.mileza.halaapp.ui.RevtalkTextView;

import java.util.ArrayList;

public class ContactDetails extends FragmentActivity {
	 ListView contactList;
	 ArrayList<Contact> contacts;
	 ContactDetAdapter adapter;
	public LayoutInflater inflater;
	private ImageView backButton;
	/**
	 * Numbers from the local table for this contact; stays null when the lookup is skipped or
	 * finds no rows, and isSavedNumber then reports false for every number.
	 */
	String [] contactNumbers;
	
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	CircularImageView avatarView;
	ImageView placeholderImage;
	RevtalkTextView nameText;
	Long contactId = null;
	
	String contactNo = null;
	String initialsText = "hala";
	String contactName;
	private int retryCount = 0;
	/**
	 * An index of -1 from the intent skips the local saved-number lookup.
	 */
	int contactIndex = 0;
	int contactColor = 0;
	private Bitmap contactImage = null;
	LinearLayout containerLayout;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_details_layout);
		
		prefs=getSharedPreferences("registerPref", MODE_PRIVATE);
		prefsEditor=prefs.edit();
		containerLayout = (LinearLayout) findViewById(R.id.containerLayout);
		inflater=getLayoutInflater();
		
		getActionBar().hide();
		
		contactList = (ListView) findViewById(R.id.contactDetails);
		
		// One intent is built here and reused; each row click overwrites its "SipUri1" extra
		// before starting the call screen.
		final Intent intent =  new Intent(ContactDetails.this, ZutephoneCall.class);
		avatarView = (CircularImageView) findViewById(R.id.profileImage);
		placeholderImage = (ImageView) findViewById(R.id.placeHolderImage);
		nameText = (RevtalkTextView) findViewById(R.id.tv_name);
		
		backButton = (ImageView) findViewById(R.id.button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		
		findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		adapter = new ContactDetAdapter();
		
		contactList = (ListView) findViewById(R.id.contactDetails);
		
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				String sipUri = contacts.get(position).getNumber();
								
				intent.putExtra("SipUri1", sipUri);
				
				startActivity(intent);			
			}
		});
		
		contactId = getIntent().getExtras().getLong("ContactID");
		System.out.println("Contact Id "+contactId.toString());
		contactIndex=getIntent().getExtras().getInt("ContactIndex");
		contactName = getIntent().getExtras().getString("ContactName");
		if(getIntent().getExtras().getString("ContactNo")!=null)
		{
			contactNo = getIntent().getExtras().getString("ContactNo");
		}
		if(getIntent().getExtras().getString("ContactNameText")!=null)
		{
			initialsText = getIntent().getExtras().getString("ContactNameText");
		}
		// getInt yields 0 when the extra is absent, and -1 leaves contactColor at its default of
		// 0.
		if(getIntent().getExtras().getInt("ContactColor")!=-1)
		{
			contactColor = getIntent().getExtras().getInt("ContactColor");
		}
		
		contacts = new ArrayList<Contact>();
		// Without this permission no rows are loaded and no adapter is attached, so the list stays
		// empty and the initials drawable is shown.
		if (LinphoneHelper.isPermissionGranted(Manifest.permission.READ_CONTACTS, this)) {
			if(contactIndex!=-1){
				// Must run before loadPhoneNumbers, which reads contactNumbers through
				// isSavedNumber for each phone row.
				contactNumbers = loadSavedNumbers(contactId);
			}
			ContactImage contImg = new ContactImage(contactId);
			contactImage = contImg.getBitmap(this.getBaseContext());
			Log.e("cont",contactId+"");
			loadPhoneNumbers(contactId);
		}
		
		if(contactImage!=null)
		{
			avatarView.setImageBitmap(contactImage);
			placeholderImage.setVisibility(View.GONE);
			avatarView.setVisibility(View.VISIBLE);
		}
		else
		{
			TextDrawable tdrawable = TextDrawable.builder().beginConfig().fontSize(65).endConfig().round().build(initialsText,contactColor);
			placeholderImage.setImageDrawable(tdrawable);
			placeholderImage.setVisibility(View.VISIBLE);
			avatarView.setVisibility(View.GONE);
		}
		
		// Falls back to the raw number as the title when no name was passed.
		if(contactName!=null)
		{
			nameText.setText(contactName);
		}
		else
		{
			nameText.setText(contactNo);
		}
		
	}
	
	// Checks whether the number is one of the numbers saved for this contact
	public Boolean isSavedNumber(String number) {

		try {
			// A null number makes stripNumber throw inside this try, so the method returns false.
			// The stripped number is compared exactly against the stored strings, which are not
			// stripped here, so a stored "+1 555-1234" would not match "+15551234".
			number = stripNumber(number);
			if (contactNumbers != null) {
				for (int i = 0; i < contactNumbers.length; i++) {

					if (contactNumbers[i].contentEquals(number))
						return true;
				}

			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	// Removes every character that is not a digit, '+', '*' or '#'
	public static String stripNumber(String number)
	{
		StringBuilder s = new StringBuilder(number);
		
		// Walks from the end so that deleting a character never shifts the indexes still to be
		// visited. Example: "+1 (555) 123-4567" becomes "+15551234567".
		for (int i = s.length() - 1; i >= 0; i--) {
			try
			{

				if (!("0123456789+*#".contains(s.substring(i, i + 1)))) {
					s.deleteCharAt(i);
					
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				LinphoneHelper.log("CONTACT", "Exception @ strip." + "ContactDetails : " + e);
			}
		}
		return s.toString();		
	}
	
	/**
	 * Appends to contacts rather than replacing it and attaches the adapter only once all rows are
	 * added.
	 */
	public void loadPhoneNumbers(Long contactId) {
	 
	    ContentResolver cr = getContentResolver(); // Content resolver is used to connect to the main provider
	    Cursor contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, // Uri of the content provider to query: contacts.
	            null,   //projeciton: Which columns to return
	            ContactsContract.Contacts._ID + " = '" + contactId + "'", // Selection: The rows to return for this object based on a selection criteria
	            null,         
	            null);
	    if ((contactCursor != null) && (contactCursor.moveToFirst())) {
	 
	        // The id is re-read from the first matching contact row and then used as the
	        // CONTACT_ID filter on the phone data table.
	        String contactID = contactCursor.getString(contactCursor.
	                getColumnIndex(ContactsContract.Contacts._ID)); // The contact ID will be used later to query phone numbers
	 
	        // Now that we have a contact Id, use it to query the data phone table
	        Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
	                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactID, null, null);
	        if (phoneCursor.getCount() == 0){ // This is just for debugging
	            Log.e("Count","Logs : 0");
	        }     
	        while (phoneCursor.moveToNext()) {
	            // Get the phone number
	            String phoneNum = phoneCursor
	                    .getString(phoneCursor
	                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	            int type = phoneCursor.getInt(phoneCursor.getColumnIndex
						(ContactsContract.CommonDataKinds.Phone.TYPE));
			    
			    // The empty string is the custom-label fallback passed to getTypeLabel.
			    String label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),type,"").toString();
			    
			    Contact contact = new Contact();
				contact.setNumber(phoneNum);
				contact.setLabel(label);
				// Marks the row when its stripped number matches one saved locally; the adapter
				// uses this to show the extra icon.
				contact.setHalaUser(isSavedNumber(phoneNum));
				this.contacts.add(contact);
	        }
	        // And finally close the phone cursor
	        phoneCursor.close();
	    }
	    contactCursor.close();
	    contactList.setAdapter(adapter);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public void onBackPressed() {
		// finish is called after the default back handling.
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onResume() {
	    super.onResume();  // Always call the superclass method first
	    
	    // The flag is cleared and committed every time it is found set, but only tablet layouts
	    // actually close the screen in response.
	    Boolean finishNow=prefs.getBoolean("finish_now", false);
	    if(finishNow) {
	    	prefsEditor.putBoolean("finish_now", false);
	    	prefsEditor.commit();
	    	if(getResources().getBoolean(R.bool.isTablet)==true){
	    		finish();
	    	}
	    	
	    }
	    
	 }
	
	/**
	 * Opens (creating if needed) the local contacts database and returns the contactNo values
	 * stored for this id in cursor order, or null when there are none. Both the cursor and the
	 * database are closed before returning.
	 */
	public String[] loadSavedNumbers(Long contactID) {
		SQLiteDatabase db;
		String contactId = contactID.toString();
		String[] array = null;
		db = openOrCreateDatabase("ZutephoneContact.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
		Cursor cur = db.rawQuery("SELECT contactNo "
		  		  + " FROM HalaContacts where contact_id = " +contactId, null);
		  int count = cur.getCount();
		  if(count!=0)
		  {		  
			  // Sized to the row count so each row fills one slot; three rows fill indexes 0 to 2.
			  array = new String[cur.getCount()];
			  int i = 0;			  
			  if(cur.moveToFirst()) {
				  while (!cur.isAfterLast()) {
			    		array[i] = cur.getString(0);
			    		Log.e("Contact","CONTACT: "+cur.getString(0));
			    		i++;
			    		cur.moveToNext();
			    	}
			  }
		  }	  
		  cur.close();
		  db.close();
		return array;
	}
	
	/**
	 * Binds the contacts list to rows; every method reads the activity's contacts field directly,
	 * so rows match whatever loadPhoneNumbers has added.
	 */
	class ContactDetAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			// The item is the number string rather than the Contact object.
			return getContactNumber(position);
		}
		 
		@Override
		public int getCount() {
			return contacts.size();
		}

		public String getContactNumber(int position) {
			return contacts.get(position).getNumber();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled views are reused as they are; every field is reset below, including the
			// icon visibility, so a reused row shows no state from its previous position.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_contact, parent, false);
			}
		    TextView contactType = (TextView) convertView.findViewById(R.id.contactType);
		    
			TextView contactPhone = (TextView) convertView.findViewById(R.id.contactPhone);
			ImageView contactHalaImage = (ImageView) convertView.findViewById(R.id.contactHalaIcon);
			contactPhone.setText(contacts.get(position).getNumber());
		    contactType.setText(contacts.get(position).getLabel());
			contactPhone.setSelected(true);
			contactType.setSelected(true);
			if (contacts.get(position).getHalaUser()) {
				contactHalaImage.setVisibility(View.VISIBLE);
			}
			else {
				contactHalaImage.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler looks rows up by position, not by id.
			return 0;
		}
	}
	
}
