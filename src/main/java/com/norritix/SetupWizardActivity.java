/*
 * Runs a multi-screen setup flow inside one activity by swapping layouts with setContentView.
 * After each swap, getButtonsAndConnectToListeners looks up views by id and wires only the
 * controls the current layout contains. Login goes through vault nodes from NodeFactory. Their
 * NodeMessage updates reach update(), which moves through online authentication, direct login and
 * a content check, and picks the next screen at each stage. Choices made along the way collect in
 * resultIntent, which is returned with RESULT_OK only from the continue-to-app button. Static
 * helpers read the same login database and preference files so callers can decide whether to show
 * the wizard at startup.
 */
package com.norritix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norritix.core.Helper;
import com.jalrorio.providers.LoginDatabase;
import com.jalrorio.providers.LoginInfo;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeMessage;
import com.jalrorio.providers.NodeVault;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that update() can receive the NodeMessage values that drive the login
 * chain; each vault node is created with this activity as its last argument.
 */
public class SetupWizardActivity extends Activity implements Observer 
{
	/**
	 * View references are fetched again after every layout change. Any of them is null when the
	 * current layout lacks that id, which is why each use below is guarded.
	 */
	private Button continueToChoiceScreenBtn;
	private ToggleButton setupBackupBtn;
	private ToggleButton setupWifiBtn;
	private ToggleButton setupSNBtn; 
	private Button skipLoginBtn;
	private Button registerBtn;
	private Button iforgotBtn;
	private Button loginBtn;
	private Button continueToDoneScreenBtn;
	private Button continueToAppBtn;
	private Button sendWifiEmailAndContinueBtn;
	private Button sendBackupEmailAndContinueBtn;
	private EditText loginEdit;
	private EditText passwordEdit;
	private CheckBox facebookChk;
	private CheckBox picasaChk;
	private CheckBox flickrChk;
	private CheckBox photobucketChk;
	private CheckBox youtubeChk;
	/**
	 * Created once in onCreate and filled in by several screens, so extras added on different
	 * screens all end up in the same result.
	 */
	private Intent resultIntent;
	
	/**
	 * Set from the FOR_BACKUP launch extra in onStart. When true, a login that finds vault content
	 * adds showBackup to the result.
	 */
	private boolean m_bBackup;

	/**
	 * Set just before an email chooser opens, so the next onStart shows the done screen instead of
	 * reading the launch intent again. onStart clears it at once, so it applies to a single
	 * return.
	 */
	private boolean proceedToDone = false;
	
	// Setup items
	private String username = "";
	private String password = "";
	
	/**
	 * Boolean extra keys read in onStart; either one set to true opens the login screen first.
	 */
	public static String GOTO_LOGIN = "GoToLogin";
	public static String FOR_BACKUP = "ForBackup";
	
	/**
	 * Records whether DIALOG_LOGIN_PROGRESS was shown, so a hide request only dismisses a dialog
	 * this activity opened.
	 */
	private boolean loginProgressDialogShowing = false;
	/**
	 * Id passed to showDialog and dismissDialog and matched in onCreateDialog.
	 */
	public static final int DIALOG_LOGIN_PROGRESS = 10002;
	

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_wizard_choice_screen);

        // Built here and not in onStart, so returning from a browser or chooser does not lose
        // extras gathered earlier.
        resultIntent = new Intent();
        
        // Lock screen rotation to the current orientation
        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * Runs on first launch and each time the activity comes back to the foreground. When neither
     * branch swaps the layout, the screen already showing stays.
     */
    @Override
    protected void onStart()
    {
    	super.onStart();
    	
    	// True only after a send-email button; the done screen replaces the screen that launched
    	// the chooser.
    	if( proceedToDone )
    	{
    		proceedToDone = false;
    		
    		setContentView(R.layout.setup_wizard_done_screen);
    	}
    	else
    	{
	        // See if we need to go directly to login screen
	        Intent launchIntent = getIntent();
	        // getIntent returns whatever onNewIntent last stored, so a relaunch with new extras
	        // takes effect on the next onStart.
	        boolean gotologin = launchIntent.getBooleanExtra(GOTO_LOGIN, false);
	        m_bBackup = launchIntent.getBooleanExtra(FOR_BACKUP, false);
	        
			Log.d("HubSync", "SetupWizard: gotologin = " + String.valueOf(gotologin) + ", backup = " + String.valueOf(m_bBackup));

	        // With both flags false, the choice screen set in onCreate, or the screen already
	        // showing, is kept.
	        if( gotologin || m_bBackup )
	        {
	        	setContentView(R.layout.setup_wizard_login_screen);
	        }
    	}
    }
    
    /**
     * Without setIntent, onStart would keep reading the extras of the first launch intent.
     */
    @Override
    public void onNewIntent(Intent newIntent)
    {
    	// Save the new intent
    	setIntent(newIntent);
    }
    
    /**
     * Views are looked up here, after onStart may have just replaced the layout, so listeners
     * attach to the screen actually shown.
     */
    @Override
    protected void onResume()
    {
    	super.onResume();
    	    	
    	getButtonsAndConnectToListeners();
    }
    
    /**
     * Must run after every setContentView, because the old layout's views and their listeners are
     * gone. Each findViewById returns null for ids the current layout lacks, so only the current
     * screen's controls get wired. Every screen-changing click handler below calls this method
     * again for the new layout.
     */
    private void getButtonsAndConnectToListeners()
    {
    	continueToChoiceScreenBtn = (Button)findViewById(R.id.button_continue_to_choice_screen);
        setupBackupBtn = (ToggleButton)findViewById(R.id.button_setup_backup);
        setupWifiBtn = (ToggleButton)findViewById(R.id.button_setup_wifi);
        setupSNBtn = (ToggleButton)findViewById(R.id.button_setup_sn);
        
        registerBtn = (Button)findViewById(R.id.button_register);
        iforgotBtn = (Button)findViewById(R.id.button_iforgot);
        skipLoginBtn = (Button)findViewById(R.id.button_skip_login);
        loginBtn = (Button)findViewById(R.id.button_login);
        
        continueToDoneScreenBtn = (Button)findViewById(R.id.button_continue_to_done_screen);
        continueToAppBtn = (Button)findViewById(R.id.button_continue_to_app);
        sendBackupEmailAndContinueBtn = (Button)findViewById(R.id.button_send_backup_email_and_continue);
        sendWifiEmailAndContinueBtn = (Button)findViewById(R.id.button_send_wifi_email_and_continue);
       
        loginEdit = (EditText)findViewById(R.id.username);
        passwordEdit = (EditText)findViewById(R.id.password);
        
        // Only the login screen has both fields. It is prefilled from stored vault credentials
        // when a record with a non-null user exists.
        if( (loginEdit != null) && (passwordEdit != null) )
        {
        	LoginDatabase ogdb = new LoginDatabase(getApplicationContext());
        	
            // This is the same lookup key hasVaultAccount uses, so the record shown here is the
            // one that marks the vault step as done.
            String hashString = NodeFactory.CreateHash(NodeFactory.NodeType.Vault, "0");
            
            LoginInfo info = ogdb.getCredentials(hashString);
            if( info != null )
            {
            	// The raw user is checked for null before the decrypted user and password are put
            	// into the fields.
            	if ((info.getUser() != null) ) 
            	{
            		loginEdit.setText(info.getDecryptedUser());
            		passwordEdit.setText(info.getDecryptedPassword());
            	}
            }    
        }

        facebookChk = (CheckBox)findViewById(R.id.facebook);
        flickrChk = (CheckBox)findViewById(R.id.flickr);
        photobucketChk = (CheckBox)findViewById(R.id.photobucket);
        youtubeChk = (CheckBox)findViewById(R.id.youtube);
        picasaChk = (CheckBox)findViewById(R.id.picasa);
        
        // facebookChk is the only box checked for null; the other four are used without checks, so
        // any layout with facebookChk must contain all five.
        if( facebookChk != null )
        {
            // Each stored value is parsed as a node type name and the matching box is checked, so
            // the boxes show nodes already set up. The preference keys are ignored.
            SharedPreferences sp = getSharedPreferences("NodeType", Activity.MODE_PRIVATE);
        	if( sp != null )
        	{
    			Map <String, ?> allEntries = sp.getAll();
        		for (String s : allEntries.keySet())
        		{
        			String val = allEntries.get(s).toString();
        		
        			try
        			{
                		// A value that names no node type makes valueOf throw
                		// IllegalArgumentException. It is printed and skipped, so one bad entry
                		// does not stop the loop.
                		NodeFactory.NodeType nt = NodeFactory.NodeType.valueOf(val);
                		// Only types for which MustHaveId is false can check a box; any other type
                		// that parses is ignored.
                		if( !NodeFactory.MustHaveId(nt) )
                		{
                			switch( nt )
                			{
	           					case Facebook:
	        	  					facebookChk.setChecked(true);
	        						break;
	                			case Picasa:
	        	  					picasaChk.setChecked(true);
	        	  					break;
	                			case Photobucket:
	        	  					photobucketChk.setChecked(true);
	        	  					break;
	                			case YouTube:
	        	  					youtubeChk.setChecked(true);
	        	  					break;
	                			case Flickr:
	        	  					flickrChk.setChecked(true);
	        	  					break;
                			}
                		}
        			}
        			catch( Exception e )
        			{
        				e.printStackTrace();
        			}
        		}		            		
        	}
        }

        if( continueToChoiceScreenBtn != null )
    	{
            continueToChoiceScreenBtn.setOnClickListener
            (
            	new OnClickListener()
            	{
            		@Override
            		public void onClick(View v) 
            		{
            			setContentView(R.layout.setup_wizard_choice_screen);
            	        getButtonsAndConnectToListeners();
            		}            	    
            	}
            );
    	}

        if( continueToAppBtn != null )
    	{
            continueToAppBtn.setOnClickListener
            (
            	new OnClickListener()
            	{
            		@Override
            		public void onClick(View v) 
            		{
            			// setResult is called only here. Leaving through the back key finishes
            			// without it, so the caller then gets the default canceled result.
            			SetupWizardActivity.this.setResult(Activity.RESULT_OK, resultIntent);
            			back();
            		}            	    
            	}
            );
    	}

        if( setupBackupBtn != null )
    	{
        	// Each toggle shows whether its step is already done; tapping it opens that step's
        	// screen either way.
        	setupBackupBtn.setChecked(hasVaultAccount(getApplicationContext()));
        		
            setupBackupBtn.setOnClickListener
            (
            	new OnClickListener()
            	{
            		@Override
            		public void onClick(View v) 
            		{
            			setContentView(R.layout.setup_wizard_login_screen);
            	        getButtonsAndConnectToListeners();
            		}            	    
            	}
            );
    	}

        if( setupWifiBtn != null )
    	{
        	// Reflects the flag the Wi-Fi email button writes to the Setup preferences.
        	setupWifiBtn.setChecked(hasSentWifiEmail(this.getApplicationContext()));
        		
            setupWifiBtn.setOnClickListener
            (
            	new OnClickListener()
            	{
            		@Override
            		public void onClick(View v) 
            		{
            			setContentView(R.layout.setup_wizard_connect_to_wifi_screen);
            	        getButtonsAndConnectToListeners();
            		}            	    
            	}
            );
    	}

        if( setupSNBtn != null )
    	{
        	// Checked when the NodeType preferences hold at least one of the five social-network
        	// types.
        	setupSNBtn.setChecked(hasAtLeastOneSN(getApplicationContext()));
        		
            setupSNBtn.setOnClickListener
            (
            	new OnClickListener()
            	{
            		@Override
            		public void onClick(View v) 
            		{
            			setContentView(R.layout.setup_wizard_connect_to_social_networks_screen);
            	        getButtonsAndConnectToListeners();
            		}            	    
            	}
            );
    	}

        if( skipLoginBtn != null )
    	{
            skipLoginBtn.setOnClickListener
            (
            	new OnClickListener()
            	{
            		@Override
            		public void onClick(View v) 
            		{
            			// Skipping login goes straight to the done screen without touching
            			// resultIntent.
            			setContentView(R.layout.setup_wizard_done_screen);
            	        getButtonsAndConnectToListeners();
            		}            	    
            	}
            );
    	}

        if( loginBtn != null )
    	{
            loginBtn.setOnClickListener
            (
            	new OnClickListener()
            	{
            		@Override
            		public void onClick(View v) 
            		{
						// Kept in fields so the backup-email button can use the user name later,
						// after the screen has changed.
						username = loginEdit.getText().toString();
			        	password = passwordEdit.getText().toString();
			        	
			        	checkLogin(username, password);
            		}            	    
            	}
            );
    	}

        if( continueToDoneScreenBtn != null )
    	{
            continueToDoneScreenBtn.setOnClickListener
            (
            	new OnClickListener()
            	{
            		@Override
            		public void onClick(View v) 
            		{
            			// Builds two complementary lists from the five boxes: each type goes into
            			// addNodes when checked and into removeNodes otherwise, so every type
            			// appears in exactly one list. For example, with two boxes checked,
            			// addNodes gets those two names and removeNodes the other three.
            			if( facebookChk != null )
            			{
                			ArrayList<String> addNodes = new ArrayList<String>();
                			ArrayList<String> removeNodes = new ArrayList<String>();

                			if( facebookChk.isChecked() )
                			{
                				// String.valueOf on an enum gives its name, the same form
                				// NodeType.valueOf parses when the boxes are restored.
                				addNodes.add(String.valueOf(NodeFactory.NodeType.Facebook));
                    		}
                			else
                			{
                				removeNodes.add(String.valueOf(NodeFactory.NodeType.Facebook));
                			}

                			if( picasaChk.isChecked() )
                			{
                				addNodes.add(String.valueOf(NodeFactory.NodeType.Picasa));
                			}
                			else
                			{
                				removeNodes.add(String.valueOf(NodeFactory.NodeType.Picasa));
                			}

                			if( flickrChk.isChecked() )
                			{
                				addNodes.add(String.valueOf(NodeFactory.NodeType.Flickr));
                			}
                			else
                			{
                				removeNodes.add(String.valueOf(NodeFactory.NodeType.Flickr));
                			}

                			if( youtubeChk.isChecked() )
                			{
                				addNodes.add(String.valueOf(NodeFactory.NodeType.YouTube));
                			}
                			else
                			{
                				removeNodes.add(String.valueOf(NodeFactory.NodeType.YouTube));
                			}

                			if( photobucketChk.isChecked() )
                			{
                				addNodes.add(String.valueOf(NodeFactory.NodeType.Photobucket));
                			}
                			else
                			{
                				removeNodes.add(String.valueOf(NodeFactory.NodeType.Photobucket));
                			}
                			
                			// Putting the extras again replaces earlier lists, so only the last
                			// pass through this screen counts.
                			resultIntent.putStringArrayListExtra("activeNodes", addNodes);
                			resultIntent.putStringArrayListExtra("inactiveNodes", removeNodes);
            			}
            			
            			setContentView(R.layout.setup_wizard_done_screen);
            	        getButtonsAndConnectToListeners();
            		}            	    
            	}
            );
    	}

        if( registerBtn != null )
    	{
            registerBtn.setOnClickListener
            (
            	new OnClickListener()
            	{
            		@Override
            		public void onClick(View v) 
            		{
            			// The register address comes from a string resource and opens in whatever
            			// app handles ACTION_VIEW for it.
            			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.setup_register_url))));
            		}            	    
            	}
            );
    	}

        if( iforgotBtn != null )
    	{
            iforgotBtn.setOnClickListener
            (
            	new OnClickListener()
            	{
            		@Override
            		public void onClick(View v) 
            		{
            			String firstPartOfURL = getString(R.string.setup_iforgot_url_part_1);
            			String secondPartOfURLAfterAmpersand = getString(R.string.setup_iforgot_url_part_2);
            			String fullURL;
            			// The second part is optional. An empty resource yields only the first
            			// part; otherwise the parts are joined by an ampersand, so "a?x=1" and
            			// "y=2" give "a?x=1&y=2".
            			if( secondPartOfURLAfterAmpersand.length() > 0 )
            				fullURL = firstPartOfURL + "&" + secondPartOfURLAfterAmpersand;
            			else
            				fullURL = firstPartOfURL;
            			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fullURL)));
            		}            	    
            	}
            );
    	}

        if( sendWifiEmailAndContinueBtn != null )
    	{
            sendWifiEmailAndContinueBtn.setOnClickListener
            (
            	new OnClickListener()
            	{
            		@Override
            		public void onClick(View v) 
            		{
            			// Set before the chooser opens, so onStart shows the done screen when the
            			// user comes back.
            			proceedToDone = true;
            			
            			// doSetupEmail runs this markup through Html.fromHtml, so the tags become
            			// styled text in EXTRA_TEXT rather than literal characters.
            			String emailBody = 
            			"<p><p><a href='http://products.example/index.aspx?id=fnd_backupAssistantPlus&download=1'>Install the Backup Assistant Plus desktop app</a></p></p>" + 
            			"<p><p>Follow the steps below to share content between your computer and tablet with Backup Assistant Plus.</p></p>" + 
            			"<p><p>1. Ensure your computer and tablet are connected to the same Wi-Fi network, then tap Backup Assistant Plus on your tablet to open the app.</p></p>" +
            			"<p><p>2. The tablet app will detect your computer and display a Passcode/PIN  (this may take a minute).</p></p>" +
            			"<p><p>3. Enter the Passcode/PIN when prompted by the desktop app. The setup is complete!</p></p>" +
            			"<p><p>4. The computer will show as a connected device in the tablet app while the tablet displays as a connected device within the desktop ap..</p></p>" +
            			"<p><p>Now that you're set up, sharing content between your computer and tablet is very easy!</p>" +
            			"<p><p><a href='http://help.example/help/backup_assistant_plus/computer-over-wi-fi/'>Click here</a> for additional help.</p></p>";

            			// Get email addresses from google account and just take first one
            			String mailTo="";
            			// The loop keeps only the first account returned. With no accounts, mailTo
            			// stays empty and the mailto URI carries no recipient.
            			AccountManager accountManager = (AccountManager)getSystemService(ACCOUNT_SERVICE);
						Account[] accounts = accountManager.getAccountsByType("com.google");
						for (Account currentAccount : accounts) 
						{
						    mailTo = currentAccount.name;				    

						    // Just take first one
						    break;
						}
						
            			// Need a subject
            			String subject = "Backup Assistant Plus Download Instructions";		            			
            			
            			doSetupEmail(emailBody, mailTo, subject);

            			// The flag is written right after the chooser is started, not after a send
            			// is confirmed. hasSentWifiEmail and shouldShowWizardOnStartup read it.
            			SharedPreferences sp = SetupWizardActivity.this.getSharedPreferences("Setup", Activity.MODE_PRIVATE);
            			SharedPreferences.Editor ed = sp.edit();                	                
            			ed.putBoolean("SentWifiEmail", true);                	                
            			ed.commit();
            		}            	    
            	}
            );
    	}
        
        if( sendBackupEmailAndContinueBtn != null )
    	{
            sendBackupEmailAndContinueBtn.setOnClickListener
            (
            	new OnClickListener()
            	{
            		@Override
            		public void onClick(View v) 
            		{
            			// Unlike the Wi-Fi button, no preference flag is written here, so this
            			// button does not change any of the three setup checks.
            			proceedToDone = true;
            			
            			// Send SMS
            			String emailBody = "<p>" + 
            			"https://market.android.com/search?q=com.norritix" +
            			"</p>";
            			
            			// Email-to-SMS address built from the user name
            			String mailTo = username + "@sms.example";

            			// Need a subject
            			String subject = "Download link for Backup Assistant Plus handset application";
            			
            			// The recipient is the last entered user name joined to a fixed domain. If
            			// no login was attempted, the local part is empty.
            			doSetupEmail(emailBody, mailTo, subject);
            		}            	    
            	}
            );
    	}
    }
	    
    /**
     * Back is consumed and routed to back(), which finishes without calling setResult. All other
     * keys get the framework's normal handling.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean res = false;

		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			res = true;
			
			back();
		}
		else
		{
			// normal processing for key...
			res = super.onKeyDown(keyCode, event);
		}
		
		return res;
	}
    
    private void back()
    {
    	this.finish();
    }    
    
    /**
     * ACTION_SENDTO with a mailto URI limits the choices to apps that handle mailto. An empty
     * subject is left out instead of being sent as an empty extra, and createChooser always shows
     * a picker even when only one app matches.
     */
    private void doSetupEmail(String emailBody, String mailTo, String subject)
    {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailTo, null));
		
		if( subject.length() > 0 )
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
	
		startActivity(Intent.createChooser(intent, "Send email..."));
    }
    
    /**
     * Saved by checkLogin, so doAuthenticationSucceeded, reached later through update(), can log
     * in with the same values.
     */
    private String mLogin, mPassword;
    
    /**
     * First stage of login. Without a network, only a toast is shown. Otherwise a true return from
     * the vault's checkLogin shows the progress dialog until a later message in update() hides it,
     * and a false return shows the authentication error at once.
     */
    private void checkLogin(String login, String password)
    {
        mLogin = login;
        mPassword = password;
        
    	// If there's no network connection, we can't continue.
    	if( !Helper.isNetworkConnected( SetupWizardActivity.this.getApplicationContext() ) )
    	{
    		Toast.makeText(
    				SetupWizardActivity.this.getApplicationContext(), 
    				String.format( SetupWizardActivity.this.getString( R.string.message_need_network_connection ) ), Toast.LENGTH_LONG).show();
    	}
    	else
    	{
            // The activity passes itself as the last argument; the later
            // OnlineAuthenticationSuccess or OnlineAuthenticationFail message is handled in
            // update().
            NodeVault node = (NodeVault)NodeFactory.createNode(NodeFactory.NodeType.Vault, null, this.getApplicationContext(), this);
            if( node.checkLogin(login, password) )
            {
            	toggleLoginProgressDialog(true);
            }
            else
            {
				doAuthenticationFailed();
            }
    	}
    }

    /**
     * Reached from update() on OnlineAuthenticationSuccess. The progress dialog stays up through
     * the direct login that follows, until LoginDone or LoginFailed hides it.
     */
    private void doAuthenticationSucceeded()
    {
    	doLogin(mLogin, mPassword);
    }
    
    /**
     * Shared by the immediate false return in checkLogin and the OnlineAuthenticationFail message,
     * so both show the same dialog.
     */
    private void doAuthenticationFailed()
    {
		showErrorDialog(R.string.title_setup_authentication_failed, R.string.message_setup_authentication_failed);
    }

    /**
     * Both listeners are empty, so the dialog only informs. Cancelling or pressing OK just closes
     * it, and the current screen stays as it was.
     */
    public void showErrorDialog(int titleId, int messageId)
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(SetupWizardActivity.this);

    	alert.setTitle( getString(titleId) );
    	alert.setMessage( getString(messageId) );
    	
    	alert.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
    		@Override
			public void onCancel(DialogInterface dialog) 
			{
			}
		});
		
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		});

		alert.show();
    }
    
    /**
     * A false return from directLogin goes straight to the no-account screen. Otherwise the
     * outcome arrives in update() as LoginDone or LoginFailed.
     */
    private void doLogin(String login, String password)
    {
    	NodeVault node = (NodeVault)NodeFactory.createNode(NodeFactory.NodeType.Vault, null, this.getApplicationContext(), this);
    	if( !node.directLogin(username, password, true) )
        {
    		doLoginFailed();
        }
    }
    
    /**
     * Shared by a direct-login failure, a LoginFailed message and a false return from
     * checkForContent; each lands on the no-account screen with its controls wired.
     */
    private void doLoginFailed()
    {
    	setContentView(R.layout.setup_wizard_noaccount_screen);
        getButtonsAndConnectToListeners();
    }
    
    /**
     * Starts the vault content check. A false return goes to the no-account screen. Otherwise the
     * screen is left unchanged here, and the ContentStatusUpdated message in update() picks the
     * next one. In backup mode, showBackup is added to the result before that happens.
     */
    private void doLoginSucceeded()
    {
		Log.d("HubSync", "SetupWizard doLoginSucceeded, backup = " + String.valueOf(m_bBackup));
		
    	// Check if they have content
    	NodeVault node = (NodeVault)NodeFactory.createNode(NodeFactory.NodeType.Vault, null, SetupWizardActivity.this.getApplicationContext(), SetupWizardActivity.this);
    	if( !node.checkForContent() )
        {
    		doLoginFailed();
        }
    	else
    	{
    		if( m_bBackup )
    		{
    			// Tell main app to show backup dialog
    			resultIntent.putExtra("showBackup", true);
    		}
    	}
    }
    
    /**
     * showNode holds the vault type's ordinal, so a reader must read it as an int and map it back
     * through the same enum order.
     */
    private void doVaultHasContent()
    {
    	// We've logged in and we have some contents
    	setContentView(R.layout.setup_wizard_login_successful_screen);
        getButtonsAndConnectToListeners();

		resultIntent.putExtra("showNode", NodeFactory.NodeType.Vault.ordinal());
    }
    
    /**
     * Reached when ContentStatusUpdated reports no content. resultIntent is left unchanged, so no
     * showNode is added.
     */
    private void doVaultNoContent()
    {
    	setContentView(R.layout.setup_wizard_nocontent_screen);
        getButtonsAndConnectToListeners();
    }
    
	/**
	 * Scans the same NodeType preferences as the checkbox setup and returns true at the first
	 * value naming one of the five switch types for which MustHaveId is false. An empty file, or
	 * only unparsable or other types, gives false.
	 */
	public static boolean hasAtLeastOneSN(Context context)
	{
		boolean res = false;
		
		SharedPreferences sp = context.getSharedPreferences("NodeType", Activity.MODE_PRIVATE);
    	if( sp != null )
    	{
			Map <String, ?> allEntries = sp.getAll();
    		for (String s : allEntries.keySet())
    		{
    			String val = allEntries.get(s).toString();
    		
    			try
    			{
            		NodeFactory.NodeType nt = NodeFactory.NodeType.valueOf(val);
            		if( !NodeFactory.MustHaveId(nt) )
            		{
            			switch( nt )
            			{
       					case Facebook:
       					case Picasa:
       					case Photobucket:
       					case YouTube:
       					case Flickr:
	            			// After a match the loop breaks right away, so later entries are not
	            			// parsed.
	            			res = true;
            				break;
            			}
            		}
            		
            		// If we have at least one, we can get out
            		if( res == true )
            			break;
    			}
    			catch( Exception e )
    			{
    				e.printStackTrace();
    			}
    		}		            		
    	}
		
		return res;
	}	    
	
	/**
	 * True only when none of the three steps shows progress: no stored vault credentials, no
	 * recorded Wi-Fi email and no social-network node type. Any one of them hides the wizard at
	 * startup.
	 */
	public static boolean shouldShowWizardOnStartup(Context context)
	{
		return !hasVaultAccount(context) && !hasSentWifiEmail(context) && !hasAtLeastOneSN(context);
	}

	/**
	 * Any credentials record under the vault hash counts, even one whose user is null. The
	 * login-screen prefill also requires a non-null user.
	 */
	public static boolean hasVaultAccount(Context context)
	{
		boolean res  = false;
		
    	LoginDatabase ogdb = new LoginDatabase(context);
    	String hashString = NodeFactory.CreateHash(NodeFactory.NodeType.Vault, "0");
        LoginInfo info = ogdb.getCredentials(hashString);
        if( info != null )
        {
        	res = true;
        }

		return res;
	}
	
	/**
	 * Returns false until the Wi-Fi email button has written the flag.
	 */
	public static boolean hasSentWifiEmail(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("Setup", Activity.MODE_PRIVATE);
		return sp.getBoolean("SentWifiEmail", false);
	}
	
	/**
	 * Drives the login chain: OnlineAuthenticationSuccess leads to doLogin, LoginDone to the
	 * content check, and ContentStatusUpdated to the result screen. Each failure message hides the
	 * progress dialog before showing its error or screen. Null data, data that is not a
	 * NodeMessage, and unlisted message types are ignored.
	 */
	@Override
	public void update(Observable observable, Object data) 
	{
		if (data != null) 
		{
			if (data instanceof NodeMessage) 
			{
				NodeMessage message = (NodeMessage) data;
			
				Log.d("HubSync", "SetupWizard message " + message.messageType.toString());
				
				switch (message.messageType) 
				{
					case LoginDone:
					{
						// The spinner is hidden before doLoginSucceeded runs, so the content check
						// proceeds without a progress dialog.
						toggleLoginProgressDialog(false);
						doLoginSucceeded();
						break;
					}
	
					case LoginFailed:
					{
						toggleLoginProgressDialog(false);
						doLoginFailed();
						break;
					}
					
					case ContentStatusUpdated:
			        	// The vault node is fetched again here instead of kept from
			        	// doLoginSucceeded; the screen depends only on what getHasContent reports
			        	// now.
			        	NodeVault node = (NodeVault)NodeFactory.createNode(NodeFactory.NodeType.Vault, null, SetupWizardActivity.this.getApplicationContext(), SetupWizardActivity.this);
			        	if( node.getHasContent() )
			        	{
			        		doVaultHasContent();
			        	}
			        	else
			        	{
			        		doVaultNoContent();
			        	}
						break;
						
					case OnlineAuthenticationSuccess:
						// The progress dialog is left showing here, because a direct login
						// follows.
						doAuthenticationSucceeded();
						break;
						
					case OnlineAuthenticationFail:
					{
						toggleLoginProgressDialog(false);
						doAuthenticationFailed();
						break;
					}
				}
			}
		}
	}
	
	
	/*** Progress Dialogs ***/
	public void toggleLoginProgressDialog(boolean val)
	{
		// Showing sets the flag. A hide request does nothing unless the flag is set, so repeated
		// hides from update() have no effect. If dismissDialog throws IllegalArgumentException for
		// an id it does not know, the exception is caught and the flag is still cleared.
		if( val )
		{
			SetupWizardActivity.this.showDialog(DIALOG_LOGIN_PROGRESS);
			loginProgressDialogShowing = true;
		}
		else if( loginProgressDialogShowing )
		{
			try
			{
				dismissDialog(DIALOG_LOGIN_PROGRESS);
			}
			catch( IllegalArgumentException iae )
			{
				// The dialog is already gone; ignore it
			}
			loginProgressDialogShowing = false;
		}
	}
	
	/**
	 * Not cancelable, so the spinner stays until a login message in update() dismisses it through
	 * toggleLoginProgressDialog(false).
	 */
	private Dialog createLoginProgressDialog()
	{
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getString(R.string.login_progress_message));
		return dialog;
	}

	/**
	 * Called by showDialog the first time an id is shown; later showDialog calls with the same id
	 * reuse the dialog built here.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
    	Dialog dialog = null;
    	switch(id)
    	{
    		case DIALOG_LOGIN_PROGRESS:
    			dialog = createLoginProgressDialog();
    			break;
    			
    		default:
    			dialog = super.onCreateDialog(id);
    			break;
    	}
    	
    	return dialog;
	}
	
}
