package com.cyvivik.portunes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

public class InitActivity extends SherlockActivity {

    protected boolean numericKeyboard;
    protected SharedPreferences prefs;
    protected String theme;
    
    private EditText passwordField = null;
    private EditText passwordConfirmField = null;
    private boolean activityParent = false;
    private boolean initFromCloud = false;

    @Override
    public void onBackPressed() {
    	super.onBackPressed();

    	// Only lock if the keyring is FRESH (i.e. no refresh after sync fail)
    	if (!getFileStreamPath(PortunesApplication.keyring.getKeyringName(getApplicationContext(), false)).exists() && !initFromCloud) {
       		PortunesApplication.lock();
        	moveTaskToBack(true);
        }
        else {
        	finish();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Preferences are read before super.onCreate because the theme has to be set before the
    	// window is created.
    	this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	this.numericKeyboard = prefs.getBoolean("numeric_keyboard", false);
    	this.theme = prefs.getString("themes", "light");
    	boolean fresh = true;
    	
    	if (PortunesApplication.keyring != null) {
    		fresh = !getFileStreamPath(PortunesApplication.keyring.getKeyringName(getApplicationContext(), false)).exists();
    	}
      	// With no keyring file, or no keyring object yet, the screen always uses the dark theme,
      	// whatever the preference says.
      	if (this.theme.equals("dark") || fresh) {
    		setTheme(R.style.PortunesThemeDark);
    	}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.passwordField = (EditText)findViewById(R.id.tInitPassword);
        this.passwordConfirmField = (EditText)findViewById(R.id.tInitPassword2);
        this.passwordField.setText("");
        this.passwordConfirmField.setText("");

        // The 400 ms delay gives the field time to be laid out before the input type changes and
        // the soft keyboard is requested.
        passwordField.postDelayed(new Runnable() {
			public void run() {
				if (numericKeyboard) { 
					passwordField.setInputType(InputType.TYPE_CLASS_NUMBER);
					passwordConfirmField.setInputType(InputType.TYPE_CLASS_NUMBER);

				}
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(passwordField, 0);
			}
        }, 400);
        
        // Missing extras or a missing key throw and are ignored, leaving activityParent false. It
        // becomes true only for the exact string "true".
        try {
            String parent = getIntent().getExtras().getString("activityParent");

            if (parent.equals("true")) {
            	this.activityParent = true;
            }
        }
        catch (Exception e) {
        }
        try {
            // Missing extras keep initFromCloud false.
            initFromCloud =  getIntent().getExtras().getBoolean("init_cloud");
        }
        catch (Exception e) {
        }

        // Init keyring
    	findViewById(R.id.bInit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Check password length (at least 4 chars) and confirmation
      	    
            	if (passwordField.getText().toString().equals(passwordConfirmField.getText().toString()) && passwordField.getText().toString().length() >= 4) {
            		// This is a hack. In case there is no master password set. After the init phase..
            		if (PortunesApplication.keyring == null) {
            			// The keyring object is created on demand when none exists yet.
            			PortunesApplication.initKeyring();
            		}
            		// After the branches the result is inverted. For example, a create/change
            		// result of 0 gives retval 1 and the unlock path; any other result gives 0 and
            		// the error dialog.
            		long retval = 0;

            		// If the user had already entered a password...
            		if (PortunesApplication.getPassword() != null) {
	            		// Copy the current keyring file
	            		String file = PortunesApplication.keyring.getKeyringName(getApplicationContext(), false);
	            		// Changing the password works on a copy. The current file (name with
	            		// false) is copied to the name with true, then opened, unlocked with the
	            		// current password and re-keyed. A failed copy is removed and the change stops
	            		// with the error dialog.
	            		File sfile = getFileStreamPath(file);
	            		File dfile = getFileStreamPath(PortunesApplication.keyring.getKeyringName(getApplicationContext(), true));
	            		try {
							PortunesApplication.copyFile(sfile, dfile);
						} catch (IOException e1) {
							e1.printStackTrace();
							dfile.delete();
							PortunesApplication.showAlertDialog(InitActivity.this, R.string.init_keyring_create_err_title, R.string.init_keyring_create_err_text);
							return;
						}

	            		PortunesApplication.keyring.initialize(dfile.toString());

	            		// Open the existing keyring
	                    PortunesApplication.keyring.tpcryptKeyringOpen();
		                PortunesApplication.keyring.tpcryptKeyringUnlock(PortunesApplication.getPassword());

		                retval = PortunesApplication.keyring.tpcryptKeyringCreateOrChange(passwordConfirmField.getText().toString());
            		}
            		// Otherwise this is the first init ever...
            		else {
            			// First init ever: the keyring is created directly at the file named with
            			// true.
            			String file = PortunesApplication.keyring.getKeyringName(getApplicationContext(), true);
                		file = getFileStreamPath(file).toString();
                		PortunesApplication.keyring.initialize(file);
                   		retval = PortunesApplication.keyring.tpcryptKeyringCreateOrChange(passwordConfirmField.getText().toString());
            		}

            		if (retval == 0)
                        retval = 1;
                    else
                        retval = 0;
                    
            		// Saved and closed whatever the result was.
            		PortunesApplication.keyring.tpcryptKeyringSave();
            		PortunesApplication.keyring.tpcryptKeyringClose();
                    	
            		if (retval == 0)
                    	PortunesApplication.showAlertDialog(
                        		InitActivity.this,
                        		R.string.init_keyring_create_err_title,
                        		R.string.init_keyring_create_err_text);
                    else {
                    	// Lock, then unlock with the new password. The next screen opens only if
                    	// this unlock succeeds.
                    	PortunesApplication.lock();
                    	PortunesApplication.unlockKeyring(getApplicationContext(), String.valueOf(passwordField.getText()));
                    	// Only start/finish activity if unlock succeeded.
                    	if(PortunesApplication.isUnlocked()) {
                    		// When opened from another screen, return to it. Otherwise open the
                    		// main screen.
                    		if (activityParent) {
                    			finish();
                    		}
                    		else {
                    			Intent intent = new Intent(getApplicationContext(), PortunesActivity.class);
                    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    			
                    			startActivity(intent);
                    		}
                    	}
                    }
            	}
            	else {
                	PortunesApplication.showAlertDialog(
                		InitActivity.this,
                		R.string.init_password_err_title,
                		R.string.init_password_err_text);

                	passwordField.setText("");
                	passwordField.requestFocus();
                	passwordConfirmField.setText("");
            	}
            }
    	});
    }
    
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	      case android.R.id.home:
	        // This ID represents the Home or Up button.
	    	  // Only lock if the keyring is FRESH (i.e. no refresh after sync fail)
	    	  if (!getFileStreamPath(PortunesApplication.keyring.getKeyringName(getApplicationContext(), false)).exists() && !initFromCloud) {
	           	PortunesApplication.lock();
	            	moveTaskToBack(true);
	    	  }
	    	  else {
	    		finish();
	          }
	        break;
	    }
	    // Always returns false, so no selection is reported as handled.
	    return false;
	  }

    @Override
	protected void onResume() {
		super.onResume();
		
		// When not opened from a parent and a keyring file exists, this screen is skipped. It goes
		// to the main screen if unlocked, to the lock screen otherwise. The keyring object is created
		// on demand, as the button does, when the screen comes back in a new process.
		if (PortunesApplication.keyring == null)
			PortunesApplication.initKeyring();
		File file = getFileStreamPath(PortunesApplication.keyring.getKeyringName(getApplicationContext(), false));
		boolean unlocked = PortunesApplication.isUnlocked();
		boolean keyringExists = file.exists();
		
		// When we are unlocked and there is an existing keyring -> show main
		if (!activityParent && unlocked && keyringExists) {
			Intent intent = new Intent(getApplicationContext(), PortunesActivity.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);
		}
		// When we are locked and there is an existing keyring -> show lock screen
		else if (!activityParent && !unlocked && keyringExists) {
			Intent intent = new Intent(getApplicationContext(), LockActivity.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);
		}
	}
}
