/*
 * Shows a dialog-style screen that either adds a new server entry or edits and deletes an existing
 * one. Which mode it uses depends on whether the launching intent carries a server name. In add
 * mode, a click checks that name and host are non-empty and that the name is unused before saving.
 * In update mode, the name is fixed and only the host can be changed. Each successful action hands
 * the server name and the `dataflag` code back through `returnSetupActivity` and closes the
 * screen.
 */
package tw.com.weltavo.kokome.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.UnknownHostException;

import tw.com.weltavo.kokome.android.business.BusinessGetter;
import tw.com.weltavo.kokome.android.business.KokomeBusiness;

public class SetupServerActivity extends BasicActivity {
	public static final String BUNDLE_SERVERNAME  = "servername";
	public static final String BUNDLE_HOST        = "host";
	public static final String BUNDLE_WEBPORT     = "webport";
	public static final String BUNDLE_DATAFLAG    = "dataflag";
	private EditText servername;
	private EditText host;
    private TextView servernameError;
    private TextView hostError;
    private Button serverOkButton;
	private Button serverCancelButton;
	private TextView updateservername;
	private String servernameToUpdate;
	private EditText updatehost;
    private TextView updatehostError;
    private Button updateserverOkButton;
    private Button updateserverDeleteButton;
	private Button updateserverCancelButton;
	/**
	 * Result code sent to the caller: 1 after an add, 2 after an update, 3 after a delete, and 0
	 * when a delete fails.
	 */
	private int dataflag=0;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    						 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// `getInt` yields 0 when the webport extra is absent, which later suppresses the port
		// suffix in update mode.
		Bundle bundle = getIntent().getExtras();
		String mservername = bundle.getString(SetupServerActivity.BUNDLE_SERVERNAME);
		String mhost = bundle.getString(SetupServerActivity.BUNDLE_HOST);
		int webport = bundle.getInt(SetupServerActivity.BUNDLE_WEBPORT);
		// A missing server name selects add mode; otherwise the name is kept in
		// `servernameToUpdate` for the update and delete handlers.
		if (mservername == null) {
            setContentView(R.layout.setupserver);
			initSetupserverComponent();
		}else {
			servernameToUpdate = mservername;
            setContentView(R.layout.setupserver_update);
			initSetupserverUpdateComponent(mservername,mhost,webport);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
							 WindowManager.LayoutParams.FLAG_BLUR_BEHIND); //背景模糊
    }
	
	/**
	 * The intent only carries the result extras back to the caller; the screen closes with
	 * `RESULT_OK` right after.
	 */
	private void returnSetupActivity(String sname){
		Intent resultIntent = new Intent(this, SetupServerActivity.class);
        resultIntent.putExtra(SetupServerActivity.BUNDLE_SERVERNAME, sname);
		resultIntent.putExtra(SetupServerActivity.BUNDLE_DATAFLAG, dataflag);
        setResult(RESULT_OK, resultIntent);
        finish();
		
	}
	/**
	 * No result is set here, so the caller receives `RESULT_CANCELED` with no extras.
	 */
	private void cancelDialog(){
		
		finish();
	}
	/**
	 * Either returns true or throws, never false, so callers treat any exception as a failed save.
	 * `UnknownHostException` is rethrown without printing a trace.
	 */
	public boolean saveOrUpdateServer( String servername,String host)throws Exception{
		    try {
		    	KokomeBusiness kokomeBiz = BusinessGetter.getKokomeBusiness(cf);
				kokomeBiz.saveOrUpdateKokomeServerData(servername,host);
				return true;
			}
		    catch (UnknownHostException ue) {
		    	throw ue;
		    }
            catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
	}
	/**
	 * Failures are only printed and give false, so the delete button then returns dataflag 0.
	 */
	public boolean deleteServer(String servername, String host) {
    	try {
    		KokomeBusiness kokomeBiz = BusinessGetter.getKokomeBusiness(cf);
    		kokomeBiz.deleteKokomeServerData(servername,host);
    		return true;
    	}
		catch (Exception e){
			e.printStackTrace();
			return false;
		}		
	}

	/**
	 * Wires the add-mode buttons; the fields they read are looked up at the end of this method,
	 * before any click can occur.
	 */
	public void initSetupserverComponent(){
		serverOkButton = (Button)this.findViewById(R.id.serverOkButton);
		serverOkButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// Clears messages from an earlier click so that only the current problem is shown.
				if (servernameError!=null) 
					{
					servernameError.setText("");
					}
				if (hostError!=null) 
					{
					hostError.setText("");
					}
				// Only one error shows per click, with the name checked first; if both fields are
				// empty, only the name error appears.
				if(servername.getText().toString().equals("")){
					servernameError.setText(getResources().getString(R.string.setupserver_data_error));
                    servernameError.setTextColor(Color.RED);
				}
				else if(host.getText().toString().equals("")){
					hostError.setText(getResources().getString(R.string.setupserver_data_error));
                    hostError.setTextColor(Color.RED);
				}
				else {
					// An existing entry with this name stops the save with a name error. A failed
					// lookup also stops the save, with only a printed trace.
					KokomeBusiness kokomeBiz = BusinessGetter.getKokomeBusiness(cf);
                    try {
                        Log.d("getServervoByServername", servername.getText().toString());
                        if (kokomeBiz.getServervoByServername(servername.getText().toString()) != null) {
                            if (servernameError != null) {
                                servernameError.setText(getResources().getString(R.string.setupserver_servername_error));
                            }
                            return;
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                        return;
                    }
					try {
						// Only on success does the screen close; on failure it stays open for
						// another attempt.
						if (saveOrUpdateServer(servername.getText().toString(),host.getText().toString())) {
							dataflag=1;
							returnSetupActivity(servername.getText().toString());
						} 
						
					}					
					catch (UnknownHostException ue) {
				    	if (hostError!=null) 
			    		{
				    		hostError.setText(getResources().getString(R.string.setupserver_host_error));
				    		hostError.setTextColor(Color.RED);
			    		}
						ue.printStackTrace();
				    }					
					catch (Exception e) {
						if (hostError!=null) 
			    		{
			    			hostError.setText(getResources().getString(R.string.setupserver_host_error));
			    			hostError.setTextColor(Color.RED);
			    		}
						e.printStackTrace();
					}														
				}
			}
		});
		serverCancelButton = (Button)this.findViewById(R.id.serverCancelButton);
		serverCancelButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				dataflag=0;
				cancelDialog();
			}
		});
		// The error labels start empty and red; the inputs start empty with suggestions turned
		// off.
		servernameError = (TextView)this.findViewById(R.id.servernameError);
		servernameError.setText("");
		servernameError.setTextColor(Color.RED);
		servername = (EditText)this.findViewById(R.id.servername);
		servername.setText("");
		servername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hostError = (TextView)this.findViewById(R.id.hostError);
        hostError.setText("");
        hostError.setTextColor(Color.RED);
        host = (EditText)this.findViewById(R.id.host);
        host.setText("");
        host.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}
	/**
	 * Wires the update-mode buttons and pre-fills the host field from the passed values.
	 */
	public void initSetupserverUpdateComponent(String mservername,String mhost,int webport){
		updateserverOkButton = (Button)this.findViewById(R.id.updateserverOkButton);
		updateserverOkButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				if (updatehostError!=null) 
				{
				updatehostError.setText("");
				}
				if(updatehost.getText().toString().equals("")){
					updatehostError.setText(getResources().getString(R.string.setupserver_data_error));
					updatehostError.setTextColor(Color.RED);
				}
				else {
						try {
                            Log.d("SetupServerActivity", "before updatehostError");
                            // The stored name is used rather than anything typed, because in this
                            // layout the name is shown read-only.
                            if (saveOrUpdateServer(servernameToUpdate,updatehost.getText().toString())) {
								dataflag=2;
								returnSetupActivity(servernameToUpdate);
							}
							}
						catch (UnknownHostException ue) {
                            Log.d("SetupServerActivity", "updatehostError");
							if (updatehostError!=null) 
				    		{
                                Log.d("Error", "updatehostError not null");
                                updatehostError.setText(getResources().getString(R.string.setupserver_host_error));
							updatehostError.setTextColor(Color.RED);
				    		}
							ue.printStackTrace();
					    }
						catch (Exception e) {
                            Log.d("SetupServerActivity", "updatehostError");
							if (updatehostError!=null) 
				    		{
                                Log.d("Error", "updatehostError not null");
                                updatehostError.setText(getResources().getString(R.string.setupserver_host_error));
							updatehostError.setTextColor(Color.RED);
				    		}
							e.printStackTrace();
						}					
					}
			}
		});
		updateserverDeleteButton = (Button)this.findViewById(R.id.updateserverDeleteButton);
		updateserverDeleteButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {											
					// The host text is passed as typed, so it may include a ":port" suffix added
					// below. The screen returns `RESULT_OK` even when the delete fails.
					dataflag = deleteServer(servernameToUpdate,updatehost.getText().toString()) ? 3 : 0;
					returnSetupActivity(servernameToUpdate);
			}
		});		
		updateserverCancelButton = (Button)this.findViewById(R.id.updateserverCancelButton);
		updateserverCancelButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				dataflag=0;
				cancelDialog();
			}
		});
		updateservername = (TextView)this.findViewById(R.id.updateservername);
		updateservername.setText(mservername);
		updateservername.setTextColor(Color.BLACK);
		updatehostError = (TextView)this.findViewById(R.id.updatehostError);
		updatehostError.setText("");
		updatehostError.setTextColor(Color.RED);
        updatehost = (EditText)this.findViewById(R.id.updatehost);
        updatehost.setText(mhost);
        // The port is appended only when it is positive and not 80. For example, host "srv" with
        // port 8080 shows "srv:8080", while port 80 or 0 shows "srv".
        if(webport>0&&webport!=80)
        updatehost.setText(mhost+":"+webport);
        updatehost.setTextColor(Color.BLACK);
        updatehost.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}
	
}
