/*
 * Builds the address-book screen. It loads all stored data through the business layer, lets each
 * stored server refresh its data, and reloads if any did. It then shows the contacts in a
 * filterable list. Typing or pressing search filters the adapter, and the clear button empties the
 * box, which refilters to the full list. A tap starts the call screen with the contact's ids and
 * the display rotation, then closes this screen; the about and setup buttons leave the same way.
 */
package tw.com.weltavo.kokome.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import tw.com.weltavo.kokome.android.activity.view.AddressBookAdapter;
import tw.com.weltavo.kokome.android.business.BusinessGetter;
import tw.com.weltavo.kokome.android.business.KokomeBusiness;
import tw.com.weltavo.kokome.android.data.helper.KokomeData;
import tw.com.weltavo.kokome.android.data.orm.Servervo;
import tw.com.weltavo.kokome.android.data.orm.Sipuservo;

/**
 * The address book: every stored contact, filtered by name; a tap calls the contact.
 */
public class MainActivity extends BasicActivity {

	private EditText edit_search;
	private AddressBookAdapter addressBookAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// cf is the base class's connection factory built on this activity, so the business object
		// works on the app's database.
		KokomeBusiness business = BusinessGetter.getKokomeBusiness(cf);
		// Starting from an empty KokomeData keeps the list buildable if loading throws before any
		// data is assigned.
		KokomeData kokomeData = new KokomeData();
		try {
			kokomeData = business.getAllKokomeData();
			// Each server's data is refreshed once a day; the list is reloaded when one was.
			boolean updated = false;
			for (Servervo svo : kokomeData.getServervos()) {
				// |= rather than || so that every server is updated even after one reports a
				// change; short-circuiting would skip the rest.
				updated |= business.updateKokomeServerData(svo);
			}
			if (updated) {
				kokomeData = business.getAllKokomeData();
			}
		} catch (Exception e) {
			// On failure the screen still opens with whatever data was last assigned, possibly the
			// empty default.
			e.printStackTrace();
		}
		addressBookAdapter = new AddressBookAdapter(this, kokomeData.getSipuservos());
		ListView lv_address_book = (ListView) findViewById(R.id.main_lv_address_book);
		lv_address_book.setAdapter(addressBookAdapter);
		lv_address_book.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The shown (filtered) list's item.
				Sipuservo vo = (Sipuservo) addressBookAdapter.getItem(position);
				Intent intent = new Intent(MainActivity.this, KokomeActivity.class);
				intent.putExtra(KokomeActivity.SIPUUID, vo.getSipuuid());
				intent.putExtra(KokomeActivity.SERVERNAME, vo.getServername());
				// The display's current rotation constant travels with the contact's uuid and
				// server name.
				intent.putExtra(KokomeActivity.ORIENTATION, getWindowManager().getDefaultDisplay().getRotation());
				startActivity(intent);
				// This screen is finished, so returning from the call screen has to start
				// MainActivity anew.
				finish();
			}
		});

		edit_search = (EditText) findViewById(R.id.main_edit_search);
		edit_search.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering on each change also serves the clear button: setting the text to empty
				// fires this with an empty sequence and restores the full list.
				addressBookAdapter.getFilter().filter(s);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		((Button) findViewById(R.id.searchButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Refilters on demand with the box's current text; the result matches what the
				// watcher already produced.
				addressBookAdapter.getFilter().filter(edit_search.getText());
			}
		});
		((Button) findViewById(R.id.removeButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				edit_search.setText("");
			}
		});
		((Button) findViewById(R.id.main_btn_about)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toActivity(AboutActivity.class);
			}
		});
		((Button) findViewById(R.id.main_btn_setup)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toActivity(SetupActivity.class);
			}
		});
	}
}
