/*
 * Lock screen that locks the app on every resume, points the keyring object at the local keyring
 * file, and unlocks with the typed password. Unlocking happens on the button or, with the
 * quick_unlock preference, on each text change. On success it finishes when it was started with
 * activityParent "true", otherwise it opens the main screen. When the shared locked flag from
 * AppBaseActivity is set, a keyring-changed message is shown, and closing that message clears the
 * flag. When no keyring file exists and the flag is clear, it opens the cloud init screen.
 */
package com.cyvivik.portunes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;

public class LockActivity extends SherlockActivity {

	private Intent launchIntent = null;
	/**
	 * Once set from the intent extra it stays true for the life of this instance.
	 */
	private boolean finishOnUnlock = false;
    private EditText passwordField = null;
    /**
     * Keeps repeated resumes from stacking a second message dialog while the locked flag is still
     * set.
     */
    private boolean dialogShowing = false;

    public void showMessageDialog(int title, int message) {
    	if (!dialogShowing) {
	    	// Dialog stuff
	        AlertDialog alertDialog;
	        alertDialog = new AlertDialog.Builder(this).create();
	        alertDialog.setTitle(title);
	        alertDialog.setMessage(getString(message));
	        alertDialog.setCancelable(true);
	        // dialog.cancel() also fires the cancel listener below, so the flag reset runs on both
	        // paths. The delayed block then hides and reshows the keyboard on the password field.
	        alertDialog.setButton(
	            DialogInterface.BUTTON_NEGATIVE,
	            getString(R.string.button_ok),
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    dialog.cancel();
	                    dialogShowing = false;
	              		  
	                    // Reset state variable
	                    AppBaseActivity.setLocked(false);
	                    passwordField.postDelayed(new Runnable() {
	                        public void run() {
	                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                            imm.hideSoftInputFromWindow(passwordField.getApplicationWindowToken(), 0);
	                            imm.showSoftInput(passwordField, 0);
	                        }
	                    }, 400);
	                }
	        });
	        // Back or a tap outside closes the dialog without the button, and resets the same state.
	        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	                dialogShowing = false;
	                AppBaseActivity.setLocked(false);
	            }
	        });
	        alertDialog.show();
	        
	        // Set after show, and cleared only by the button or cancel paths.
	        dialogShowing = true;
    	}
    }
    
    @Override
    public void onBackPressed() {
        // Back locks and hides the task rather than finishing, so this screen stays on top when
        // the app returns.
        PortunesApplication.lock();
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Applied before super.onCreate so the dark theme takes effect.
    	setTheme(R.style.PortunesThemeDark);
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.lock_activity);
        
    }

    @Override
    protected void onPause() {
        PortunesApplication.setLockPending(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
    	PortunesApplication.clearUnlockTime();
    	// Every return to this screen locks the keyring, so a password is needed again.
    	PortunesApplication.lock();
    	super.onResume();
    	
		if (AppBaseActivity.getLocked()) { 
			showMessageDialog(R.string.sync_cloud, R.string.sync_db_keyring_changed);
		}

	    // Missing extras throw here and are ignored, leaving finishOnUnlock unchanged.
	    try {
	        String parent = getIntent().getExtras().getString("activityParent");
	        
	        if (parent.equals("true")) {
	        	finishOnUnlock = true;
	        }
	    }
	    catch (Exception e) {
	    }
	    
        if(PortunesApplication.keyring == null) {
        	PortunesApplication.initKeyring();
        }
        
        File file = getFileStreamPath(PortunesApplication.keyring.getKeyringName(getApplicationContext(), false));
    	// If not existing keyring file found, show init screen
        if(!file.exists() && !AppBaseActivity.getLocked()) {
        	Intent initIntent = new Intent(getApplicationContext(), InitCloudActivity.class);
        	
      	    startActivity(initIntent);
        }
  		
        String keyringFile = file.toString();

        PortunesApplication.keyring.initialize(keyringFile);

        this.passwordField = (EditText)findViewById(R.id.tLockPassword);
        passwordField.setText("");
        
        // Auto unlock
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean numericKeyboard = prefs.getBoolean("numeric_keyboard", false);
        boolean autoUnlock = prefs.getBoolean("quick_unlock", false);
        // With quick unlock, each keystroke tries to unlock with the whole current text. Focus is
        // disabled during the attempt and restored afterwards.
        if (autoUnlock) {
        	// Register for changes in the password field
        	passwordField.addTextChangedListener(new TextWatcher() {
	        	@Override
	        	public void	afterTextChanged(Editable s) {
	
	        	}

	        	@Override
	        	public	void beforeTextChanged(CharSequence s, int start, int count, int after) {

	        	}

	        	@Override
	        	public	void onTextChanged(CharSequence s, int start, int before, int count) {
	        		// Once unlocked, further text changes are ignored.
	        		if (!PortunesApplication.isUnlocked()) {
	                    passwordField.setFocusable(false);
	                    passwordField.setFocusableInTouchMode(false);

		        		PortunesApplication.unlockKeyring(getApplicationContext(), String.valueOf(passwordField.getText()));

		                if(PortunesApplication.isUnlocked()) {
		                	// This path clears the unlock time, while the button path clears the
		                	// pending lock instead.
		                	PortunesApplication.clearUnlockTime();
		                	if (finishOnUnlock) {
		                		finish();
		                	}
		                	else {
			            		launchIntent = new Intent(getApplicationContext(), PortunesActivity.class);
			            		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			            		startActivity(launchIntent);
		            		}
		                }

	                    passwordField.setFocusable(true);
	                    passwordField.setFocusableInTouchMode(true);
	                    passwordField.requestFocus();
	        		}
	        	}
	        });
        }

        if (numericKeyboard) {        	
        	// Numeric password input, which keeps the typed characters masked.
        	passwordField.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        
        // The keyboard is toggled after 400 ms, by which time the field is shown.
        passwordField.postDelayed(new Runnable() {
			public void run() {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordField.getApplicationWindowToken(), 0);
                imm.showSoftInput(passwordField, 0);
			}
        }, 400);
        
        // Unlock button
    	findViewById(R.id.bUnlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                PortunesApplication.unlockKeyring(getApplicationContext(), String.valueOf(passwordField.getText()));
                // If we're unlocked.
                if(PortunesApplication.isUnlocked()) {
                	PortunesApplication.setLockPending(false);
                	if (finishOnUnlock) {
                		finish();
                	}
                	else {
	            		launchIntent = new Intent(getApplicationContext(), PortunesActivity.class);
	            		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            		startActivity(launchIntent);
	            	}
                }
                else {
                	final TextView text = (TextView)findViewById(R.id.tvUnlockMessage);
                	text.setText(R.string.lock_wrong_password);
                	passwordField.setText("");
                	// Total 2000 ms with 500 ms ticks and an empty onTick, so the wrong-password
                	// text is cleared after 2 seconds.
                	new CountDownTimer(2000, 500) {
                        public void onTick(long millisUntilFinished) { }
                        public void onFinish() {
                        	text.setText("");
                        }
                    }.start();
                }
            }
        });
    }
}
