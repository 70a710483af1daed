/*
 * Shows the saved servers in a list and lets the user add, edit, remove or refresh them, storing
 * them through KokomeBusiness. onCreate loads all server data into kokomeServerData and gives its
 * server list to a ServerAdapter on the list view, and onResume reloads that data into the
 * adapter. A row click stores serverAdapterPosition and opens SetupServerActivity with that
 * server's values, and onActivityResult uses the returned dataflag to add, update or remove an
 * adapter row. refreshServer re-saves one server by position, or every server when the position is
 * negative, and shows the reloaded records.
 */
package tw.com.weltavo.kokome.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import tw.com.weltavo.kokome.android.activity.view.ServerAdapter;
import tw.com.weltavo.kokome.android.business.BusinessGetter;
import tw.com.weltavo.kokome.android.business.KokomeBusiness;
import tw.com.weltavo.kokome.android.data.helper.KokomeServerData;
import tw.com.weltavo.kokome.android.data.orm.Servervo;

public class SetupActivity extends BasicActivity {
	private static final int SETUP_SERVER_DIALOG = 0;

	private Button btn_back, btn_addserver,btn_updateall;
	private ListView lv_server;
	private ServerAdapter serverAdapter;
	/**
	 * Also read by onActivityResult for the update and delete cases; the add button does not reset
	 * it, so it keeps the last clicked row.
	 */
	private int serverAdapterPosition = 0; // position of the clicked item in the list view

	private KokomeServerData kokomeServerData = null;

	@Override
	public void onCreate(Bundle bsavedInstanceState) {
		super.onCreate(bsavedInstanceState);
		setContentView(R.layout.setup);
		// get components
		initComponent();
		// get data
		try {
			if (kokomeServerData == null) {
				try {

					KokomeBusiness business = BusinessGetter.getKokomeBusiness(cf);
					kokomeServerData = business.getAllKokomeServerData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// for btn_addserver
		btn_addserver.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Sends a null name and host with port 0, whereas a row click sends that row's
				// stored values.
				gotoSetupServer(null, null, 0);
			}
		});

		// back to main when press back button
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toActivity(MainActivity.class);
			}
		});
		
		// update all servers when press update all button
		btn_updateall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Any negative position takes the update-all branch of refreshServer.
						refreshServer(-1);
					}
				});
		
		// set server list
		serverAdapter = new ServerAdapter(SetupActivity.this, SetupActivity.this, kokomeServerData.getServervos());
		lv_server.setAdapter(serverAdapter);
		// for click server -> update server
		lv_server.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
				// Saved here so the update or remove in onActivityResult targets this row once the
				// edit screen returns.
				serverAdapterPosition = position;
				Servervo svo = serverAdapter.getItemAtPosition(position);
				Log.i("setOnItemClickListener", svo.getServername() + ":" + svo.getHost());
				gotoSetupServer(svo.getServername(), svo.getHost(),svo.getWebport());
			}
		});

		// refresh list
		serverAdapter.notifyDataSetChanged();
	}

	/**
	 * A position of 0 or more refreshes that one row; a negative one refreshes all loaded servers.
	 * Each path shows a toast and redraws the list.
	 */
	public void refreshServer(int position) {
		if (position >= 0) {
			try {
				// single server call
				Servervo svo  = serverAdapter.getItemAtPosition(position);
				try {
					KokomeBusiness business = BusinessGetter.getKokomeBusiness(cf);
					// Host and port are joined as "host:port", so host h with port 80 is passed as
					// "h:80".
					business.saveOrUpdateKokomeServerData(svo.getServername(), svo.getHost() + ":" + svo.getWebport());
					// Reads the record back by name so the row shows what the save stored, not the
					// values sent.
					Servervo newsvo = business.getServervoByServername(svo.getServername());
					serverAdapter.updateServervo(position, newsvo);
					serverAdapter.notifyDataSetChanged();
					Toast.makeText(SetupActivity.this, svo.getServername()+getResources().getString(R.string.setup_updated), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(SetupActivity.this, svo.getServername()+getResources().getString(R.string.setup_updated_fail), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// update all
			try {
				// With a null list nothing is saved, no toast is shown and the list is not
				// redrawn.
				if (kokomeServerData.getServervos() != null) {
					KokomeBusiness business = BusinessGetter.getKokomeBusiness(cf);
					for (Servervo svo : kokomeServerData.getServervos()) {
						// Each save has its own try, so one failing server does not stop the rest.
						try {
							business.saveOrUpdateKokomeServerData(svo.getServername(), svo.getHost() + ":" + svo.getWebport());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					// Reloads once after all saves and matches rows by server name, so the adapter
					// order need not match the loaded list's order.
					KokomeServerData tempkokomeServerData = business.getAllKokomeServerData();
					for (int i = 0; i < serverAdapter.getCount(); i++) {
						Servervo svo = (Servervo) serverAdapter.getItem(i);
						serverAdapter.updateServervo(i, tempkokomeServerData.getServervo(svo.getServername()));
					}
					Toast.makeText(SetupActivity.this, getResources().getString(R.string.setup_updated_all), Toast.LENGTH_SHORT).show();
					serverAdapter.notifyDataSetChanged();
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("SetupActivity", "onResume");
		try {
			Log.d("SetupActivity", "getAllKokomeServerData");
			KokomeBusiness business = BusinessGetter.getKokomeBusiness(cf);
			kokomeServerData = business.getAllKokomeServerData();
			// Replaces the whole adapter list, so rows changed in onActivityResult are overwritten
			// by the reloaded data.
			serverAdapter.updateServervoListvos(kokomeServerData.getServervos());
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		// Runs even when the reload fails, redrawing the current adapter contents.
		serverAdapter.notifyDataSetChanged(); // refresh list
	}

	// ////////////////////////////////////////
	// / setup server dialog
	// ////////////////////////////////////////
	/**
	 * Goto setup server activity
	 */
	private void gotoSetupServer(String servername, String host,int webport) {
		Bundle b = new Bundle();
		b.putString("servername", servername);
		b.putString("host", host);
		b.putInt("webport", webport);
		// SETUP_SERVER_DIALOG is the request code that onActivityResult checks for the result.
		toActivityForResult(SetupServerActivity.class, SETUP_SERVER_DIALOG, b);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SETUP_SERVER_DIALOG:
			if (resultCode == Activity.RESULT_OK) {
				Log.d("setup server", "Coming back from the dialog..");
				String servername = data.getStringExtra("servername");
				// 1 = added, 2 = updated, 3 = deleted
				final int dataflag = data.getIntExtra("dataflag", 0);
				Log.d("setup server", "new or update servername" + servername + ", dataflag=" + dataflag);
				// get data

				KokomeBusiness business = BusinessGetter.getKokomeBusiness(cf);
				try {
					// Reloading before the switch lets getServervo find the record that the setup
					// screen just saved; if loading fails, the previous data is used.
					kokomeServerData = business.getAllKokomeServerData();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A missing flag reads as 0 and falls to default, so the list is left unchanged.
				switch (dataflag) {
				case 1:
					serverAdapter.add(kokomeServerData.getServervo(servername));
					serverAdapter.notifyDataSetChanged(); // cause list refresh
					break;
				case 2:
					// Updates the row at serverAdapterPosition, the one last clicked.
					serverAdapter.updateServervo(serverAdapterPosition, kokomeServerData.getServervo(servername));
					serverAdapter.notifyDataSetChanged(); // cause list refresh
					break;
				case 3:
					// Removes the row at serverAdapterPosition rather than searching by the
					// returned server name.
					serverAdapter.remove(serverAdapterPosition);
					serverAdapter.notifyDataSetChanged(); // cause list refresh
					break;
				default:

				}
			}
			break;
		}
	}

	/**
	 * Must run after setContentView, because findViewById only finds views in the layout that is
	 * already set.
	 */
	public void initComponent() {
		// /////top bar///////////////////
		btn_back = (Button) findViewById(R.id.setup_btn_back);
		btn_addserver = (Button) findViewById(R.id.setup_btn_addserver);

		// ////////server list//////////
		lv_server = (ListView) findViewById(R.id.serverlist);

		// ///updateallserver/////////
		btn_updateall = (Button) findViewById(R.id.setup_btn_updateall);

	}

}
