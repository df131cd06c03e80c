package com.norritix;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.norritix.views.SearchResultView;
import com.norritix.views.VideosFullsizeView;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.DocumentItem;
import com.jalrorio.providers.LoginDatabase;
import com.jalrorio.providers.LoginInfo;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.SongItem;
import java.util.ArrayList;
import java.util.Observer;
import java.util.Vector;

/**
 * Main screen: builds and tears down its managed dialogs, and tracks which node and which content
 * type are active.
 */
public class NorriTixActivity extends Activity implements Observer {
	
	/**
	 * Static, so the active content type is shared by every instance of this activity and outlives
	 * a recreated activity in the same process.
	 */
	private static ContentItem.ContentType activeContentType = ContentItem.ContentType.Music;
	private NodeBase currentNode; // currently selected node
	private Vector<Button> leftBarBtns;
	/**
	 * When set, this node is the login target ahead of currentNode. Every login-dialog button and
	 * the back key reset it to null.
	 */
	NodeBase nodeBeingLoggedIn = null;
    private SearchResultView searchResultView;
    boolean startedDirectLogin = false;
    
    private VideosFullsizeView videosFullsizeView;
    private WebView vaultWebView;

    public enum ViewIndex {
        UNDEFINED,
        MUSIC_PLAYLISTS_VIEW,
        MUSIC_SONGS_VIEW,
        MUSIC_ALBUMS_VIEW,
        MUSIC_ARTISTS_VIEW,
        MUSIC_GENRES_VIEW,
        PICTURES_FLOW_VIEW,
        PICTURES_THUMBS_VIEW,
        PICTURES_TIMELINE_VIEW,
        PICTURES_FOLDER_VIEW,
        PICTURES_FULLSIZE_VIEW,
        VIDEOS_THUMBS_VIEW,
        VIDEOS_DETAILS_VIEW,
        VIDEOS_FULLSIZE_VIEW,
        VIDEOS_PLAYLISTS_VIEW,
        DOCUMENTS_LIST_VIEW,
        MUSIC_NOW_PLAYING,
        SHOP_WEB_VIEW,
        SEARCH_RESULT_VIEW
    }

	/**
	 * Work handed to callSerially. Share actions return true on success and false after showing an
	 * error; this base version returns false.
	 */
	public class GuiAction {
		public boolean doGuiAction() { return false; }
	}

    private Dialog createSearchDialog() {

    	final Dialog dialog = new Dialog(this, R.style.DialogsTheme);
    	dialog.setContentView(R.layout.search);
        
        Button searchDialogBtn = (Button)dialog.findViewById( R.id.button1);
        searchDialogBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				EditText searctDialogET = (EditText)dialog.findViewById(R.id.editText1);
				// Check the length of input
				if (!searctDialogET.getText().toString().trim().equals(""))
				{
					// Only a non-blank query closes the dialog; whitespace-only input leaves it
					// open. The result view is shown before the switch, so a content type outside
					// these four still ends on that view with no search run.
					removeDialog(10009);
					videosFullsizeView.stop();
					showView(ViewIndex.SEARCH_RESULT_VIEW);
					switch (activeContentType) {
					case Music:
					    // The untrimmed text is searched; trimming is used only for the blank
					    // check.
					    searchResultView.search(activeContentType, getMusicList(), searctDialogET.getText().toString());
						break;
					case Photo:
						searchResultView.search(activeContentType, getPhotoList(), searctDialogET.getText().toString());
						break;
					case Video:
						searchResultView.search(activeContentType, getVideoList(), searctDialogET.getText().toString());
						break;
					case Document:
						searchResultView.search(activeContentType, getDocumentsList(), searctDialogET.getText().toString());
						break;
					default:
						break;
					}
				}
			}
		});
        // Asks for the keyboard only once the dialog is on screen. With SHOW_IMPLICIT the system
        // may decline.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        	@Override
        	public void onShow(DialogInterface dialog) {
        		EditText searctDialogET = (EditText)((Dialog)dialog).findViewById(R.id.editText1);
        		InputMethodManager mgr = (InputMethodManager) getSystemService (INPUT_METHOD_SERVICE);
        		mgr.showSoftInput(searctDialogET, InputMethodManager.SHOW_IMPLICIT);
        	}
        });
        return dialog;
	}

    Dialog createDirectLoginDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle( getString(R.string.login_dialog_title) );

        String msg = getString(R.string.login_dialog_message);
        // The same target rule is applied again in the OK handler, so a change to either field
        // after creation is picked up at click time.
        NodeBase loginNode = nodeBeingLoggedIn != null ? nodeBeingLoggedIn : currentNode;
        String nodeName = loginNode.getFullNodeNameString();
        // A node with an empty full name is shown by its type name instead.
        if (nodeName.length() == 0) {
			nodeName = loginNode.getNodeType().toString();
		}
        msg = msg + " " + nodeName;
        alert.setMessage(msg);

        // Inflate the login view to get user input 
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.login, null);
        alert.setView(view);
        
        final EditText inputLogin = (EditText) view.findViewById(R.id.username);
        final EditText inputPwd = (EditText) view.findViewById(R.id.password);
        final CheckBox rememberCB = (CheckBox) view.findViewById(R.id.rememberCheckBox);
        rememberCB.setChecked(true);

        LoginDatabase db = new LoginDatabase(getApplicationContext());
        // Stored credentials are keyed by the node's type and id hash. With no entry, both fields
        // start empty; the remember box starts checked either way.
        LoginInfo info = db.getCredentials(NodeFactory.CreateHash(loginNode.getNodeType(), loginNode.getNodeId()));
        if (info == null) {
        	inputLogin.setText("");
        	inputPwd.setText("");
        }
        else {
        	inputLogin.setText(info.getDecryptedUser());
        	inputPwd.setText(info.getDecryptedPassword());
        }

        alert.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	String username = inputLogin.getText().toString();
            	String password = inputPwd.getText().toString();
            	boolean remember = rememberCB.isChecked();
            	NodeBase loginNode = nodeBeingLoggedIn != null ? nodeBeingLoggedIn : currentNode; 
            	// Branches in order: a non-empty username on a direct-login node starts a login
            	// with the progress dialog up; any other Vault node gets 10028; an empty username
            	// elsewhere goes to the gallery. A non-empty username on any other node only
            	// closes the dialog.
            	if (username.length() > 0 && loginNode.getLoginMethod() == NodeBase.LoginMethod.directLogin) {
        			// Go with direct login
        			showDialog(10002);
        			// A false return means the login failed at once, so the progress dialog is
        			// removed here. Otherwise startedDirectLogin records that a result is still
        			// pending.
        			if (!loginNode.directLogin(username, password, remember)) {
        				// login failed
        				removeDialog(10002);
        			} else {
        				startedDirectLogin = true;
        			}
        		} else if( loginNode.getNodeType() == NodeFactory.NodeType.Vault ){
        			// special processing for vault login
        			showDialog(10028);
        		}
        		else if (username.length() == 0) {
        			navigateToGallery();
        		}
        		nodeBeingLoggedIn = null;
            	removeDialog(10001);
            }
        });


        alert.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	nodeBeingLoggedIn = null;
                // Canceled.
            	if (currentNode.getLoginMethod() == NodeBase.LoginMethod.directLogin) {
            		removeDialog(10001);
            		navigateToGallery();
            	}
            }
        });
        
        // The back key always discards the dialog and returns to the gallery, whatever the login
        // method.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	public void onCancel (DialogInterface dialog)
        	{
        		// Force to remove the elements of the dialog created
        		// when click back button.
        		removeDialog(10001);
				nodeBeingLoggedIn = null;
        		navigateToGallery();
        	}
        });

        final Dialog dialog = alert.create();
        // Forces the keyboard visible whenever the username field gains focus. The requestFocus
        // below triggers this when the dialog opens.
        inputLogin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Show soft keyboard
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
			}
        });
    	inputLogin.requestFocus();
        return dialog;
	}
    
    /**
     * Checks run before the share dialog opens. A missing list gives the "no item" toast. One
     * protected item stops the whole share before sizes are added. An empty list totals 0 and
     * still opens the dialog.
     */
    public void showShareDialog(Bundle args) {
        ArrayList<ContentItem> contentItems = null;
        //-----------------------------------------------------------------------------------------
        // The key 'items' is expected to be a list of serializable content items.
        //-----------------------------------------------------------------------------------------
        if (args.containsKey("items")) {
            contentItems = (ArrayList<ContentItem>)args.getSerializable("items");
        }
        
        if (contentItems != null)
        {
        	boolean fLockedItems = false;
        	long totalSize = 0;
        	// 5*1024*1000 = 5,120,000 bytes. A total equal to the limit is allowed; only a larger
        	// one is refused.
        	long sizeLimit = 5*1024*1000; // 5 MB
        	
        	for (ContentItem item : contentItems)
        	{
        		if(item.IsProtected())
        		{
            		// protected items cannot be shared
        			fLockedItems = true;
        			break;
        		}
        		totalSize += item.getFileSize();
        	}
        	
        	if (fLockedItems)
        	{
	        	Toast.makeText(getApplicationContext(), 
	            		String.format(getString(R.string.message_share_not_allowed)), Toast.LENGTH_LONG).show();
	        	return;
        	}
        	
        	if (totalSize > sizeLimit)
        	{
	        	Toast.makeText(getApplicationContext(), 
	            		String.format(getString(R.string.message_share_too_large)), Toast.LENGTH_LONG).show();
   	        	return;
        	}
        	
        	
    		showDialog(10032, args);
        } else {
        	Toast.makeText(getApplicationContext(), 
            		String.format(getString(R.string.label_no_item_selected)), Toast.LENGTH_LONG).show();
        }
    }

    Dialog createShareDialog(final Bundle args) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // With no "shareAsEmail" key the title says email. The send step reads a missing key as
        // false instead.
        boolean shareAsEmail = true;
        if (args.containsKey("shareAsEmail")) {
        	shareAsEmail = (Boolean) args.getSerializable("shareAsEmail");
		}
        if (shareAsEmail) {
            alert.setTitle(getString(R.string.share_as_email_dialog_title));
        }
        else {
            alert.setTitle(getString(R.string.share_as_mms_dialog_title));
        }


        // Set share view to get user input 
        LayoutInflater factory = LayoutInflater.from(getApplicationContext());
        View view = factory.inflate(R.layout.share, null);
        
        // save args using tag in shareDialog view
    	view.setTag(args);
        
        alert.setView(view);
        
        final EditText toField = (EditText) view.findViewById(R.id.to);
        final EditText subjectField = (EditText) view.findViewById(R.id.subject);
        final EditText bodyField = (EditText) view.findViewById(R.id.message_content);

        // process init args 
    	if (args.containsKey("ShareTo")) {
            String toText = args.getString("ShareTo");
            toField.setText(toText);
    	}
    	if (args.containsKey("ShareSubject")) {
            String subjectText = args.getString("ShareSubject");
            subjectField.setText(subjectText);
		}
    	if (args.containsKey("ShareBody")) {
            String bodyText = args.getString("ShareBody");
            bodyField.setText(bodyText);
		}

        ArrayList<ContentItem> contentItems = null;
        if (args.containsKey("items")) {
            contentItems = (ArrayList<ContentItem>)args.getSerializable("items");
        }
        // Use the first item for the preview
        if (contentItems.size() > 0) { 
            ContentItem item = contentItems.get(0);
    		ImageView imagePreview = (ImageView) view.findViewById(R.id.image_preview);
            Bitmap bmp = null;

            if( item.getContentType() == ContentItem.ContentType.Document ){
            	imagePreview.setImageResource( ((DocumentItem)item).getIcon() );
            }else{
	            String thumbnailURI;
	            if (item.getContentType() == ContentItem.ContentType.Music) {
	            	// for music items use album art thumbnail as preview
	            	thumbnailURI = ((SongItem)item).getAlbumArt();
				} else {
					thumbnailURI = item.getThumbnailUri();
				}
	            bmp = item.getNode().loadThumbnailImage ( thumbnailURI );
	            imagePreview.setImageBitmap(bmp);
            }
        }
        
        // Set click handler for the send button
        alert.setPositiveButton( R.string.send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// process send action
				String toText = toField.getText().toString().trim();
	            String subjectText = subjectField.getText().toString().trim();
				String bodyText = bodyField.getText().toString().trim();
				
				// All three fields must be non-empty after trimming. If not, the dialog is dropped
				// and a fresh one is queued with the same items, type and flag, plus whatever
				// fields the user did fill.
				if ( toText.length() == 0 || subjectText.length() == 0 || bodyText.length() == 0 )
				{
					// inform user about the missing parameter...
					removeDialog(10032);
					Toast.makeText(getApplicationContext(), 
		                   String.format(getString(R.string.share_dialog_missing_parameters)), Toast.LENGTH_LONG).show();
					
					// call serially bring up the share dialog again
					
					// copy current info to the new bundle
					Bundle newArgs = new Bundle();
					newArgs.putSerializable("ContentType", args.getSerializable("ContentType"));
					// getBoolean gives false for a missing key, so a bundle without the flag
					// reopens titled as MMS.
					newArgs.putBoolean("shareAsEmail", args.getBoolean("shareAsEmail"));
					newArgs.putSerializable("items", args.getSerializable("items"));
					
					if (toText.length() > 0) {
						newArgs.putString("ShareTo", toText);
					}
					if (subjectText.length() > 0) {
						newArgs.putString("ShareSubject", subjectText);
					}
					if (bodyText.length() > 0) {
						newArgs.putString("ShareBody", bodyText);
					}
					final Bundle finalArgs = newArgs;
					NorriTixActivity.this.callSerially(new GuiAction() {
						@Override
						public boolean doGuiAction() {
							showDialog(10032, finalArgs);
							return true;
						}
					});
				}
				else
				{
					// Args come from the tag of the view with id share_dialog. If that view is
					// missing, nothing is sent and the dialog stays open.
					Bundle args = null;
					try {
						View view = ((AlertDialog)dialog).getWindow().findViewById(R.id.share_dialog);
						if (view == null) {
							return;
						}
						args = (Bundle)view.getTag();
					} catch (Exception e) {
						e.printStackTrace();
					}
					ArrayList<ContentItem> contentItems = null;
			        if (args.containsKey("items")) {
			            contentItems = (ArrayList<ContentItem>)args.getSerializable("items");
			        }
			        
			        // One queued action per item. With several items the subject gets a part
			        // number: for 3 items, "Hi" becomes "Hi (1)" to "Hi (3)". A single item gets
			        // no suffix. Null items are skipped but still use up a number.
			        for (int i = 0; i < contentItems.size(); i++) {
			            final ContentItem item = contentItems.get(i);

			            final String partSuffix = contentItems.size() > 1 ? " (" + Integer.toString(i+1) + ")" : "";
			            final boolean asEmail = args.containsKey("shareAsEmail") ? (Boolean)args.getSerializable("shareAsEmail") : false;
	       			 				        		
			            if( item != null ){
			            	NorriTixActivity.this.callSerially( new GuiAction() {
								@Override
								public boolean doGuiAction() {
									// Field text is read again when the action runs, not at click
									// time. An empty string means success; any other text is shown
									// as a toast.
									String sError = item.getNode().shareItem( item, asEmail,
																		toField.getText().toString().trim(), 
								                   						subjectField.getText().toString().trim() + partSuffix, 
								                   						bodyField.getText().toString().trim() );

									if (sError.length() > 0) {
						                Toast.makeText(getApplicationContext(), 
						                		sError, Toast.LENGTH_LONG).show();
				        				return false;
									}
									return true;
								}
							});
			            }
	        		}
			        // The dialog is removed right after all sends are queued.
			        removeDialog(10032);
				}
			}
		});
        
        // Set cancel handler for cancelBtn
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					// Close dialog
					removeDialog(10032);
            }
        });
        
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	public void onCancel (DialogInterface dialog)
        	{
        		// Force to remove the elements of the dialog created
				// when click back button.
        		removeDialog(10032);
        	}
        });

        // Create dialog
        Dialog dialog = alert.create();
        
    	return dialog;
    }
    

    private Dialog createLoginProgressDialog() {
    	ProgressDialog dialog = new ProgressDialog(this);
    	// Cancelable, so the back key hides the spinner without stopping the work behind it.
    	dialog.setCancelable(true);
    	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	dialog.setMessage(getString(R.string.login_progress_message));
    	return dialog;
	}

    private Dialog createLoadingPlaylistsProgressDialog() {
    	ProgressDialog dialog = new ProgressDialog(this);
    	dialog.setCancelable(true);
    	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	// The text is fixed when the dialog is built. A managed dialog that is reused keeps the
    	// wording of the content type active at that time.
    	if( activeContentType == ContentItem.ContentType.Photo ){
    		dialog.setMessage(getString(R.string.loading_albums_progress_message));
    	}else{
    		dialog.setMessage(getString(R.string.loading_playlists_progress_message));
    	}
    	return dialog;
	}
    
    private Dialog createMediaLoadingDialog() 
    {
    	ProgressDialog dialog = new ProgressDialog(this);
    	dialog.setCancelable(true);
    	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	dialog.setMessage(getString(R.string.message_media_loading));
    	return dialog;
	}
    
    Dialog createVaultLoginFailureDialog()
    {
    	Dialog dialog = new Dialog(this, R.style.DialogsTheme);
    	
    	dialog.setContentView(R.layout.failed_login_dialog);
    	
        Button closeBtn = (Button) dialog.findViewById(R.id.CloseButton);
        Button subscribeBtn = (Button) dialog.findViewById(R.id.SubscribeButton);
        
        closeBtn.setOnClickListener(new Button.OnClickListener() {
        	
            public void onClick(View arg0) {
            	
            	// Close retries the node login with false and drops this dialog. Subscribe opens
            	// the subscribe URI in a viewer, then returns to the gallery.
            	loginToNode( false );
            	removeDialog(10028);
            }
        });
        
        subscribeBtn.setOnClickListener(new Button.OnClickListener() {
        	
            public void onClick(View arg0) {
            	String uri = getString(R.string.vault_subscribe_uri);
            	Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            	startActivity(myIntent);
            	navigateToGallery();
            	removeDialog(10028);
            }
        });
    	
    	
    	return dialog;
    }
    
    private void removeNode(NodeFactory.NodeType type)
    {
    	// "0" is also the id given to buttons tagged with a bare NodeType, so this matches those
    	// buttons.
    	removeNode(type, "0");
    }
    
    private void removeNode(NodeFactory.NodeType type, String in_sNodeId)
    {
    	// Tags are either a NodeType (id "0") or a type/id hash string; other tags are skipped.
    	// Ids are compared ignoring case, and only the first match is removed.
    	for (Button button : leftBarBtns) {
    		String sNodeId = "0";
    		NodeFactory.NodeType nodeType;
    		Object tag = button.getTag();
    		if (tag instanceof NodeFactory.NodeType) {
				nodeType = (NodeFactory.NodeType) tag;
			}			
    		else if (tag instanceof String) {
    			nodeType = NodeFactory.GetTypeFromHash((String)tag);
    			sNodeId = NodeFactory.GetIdFromHash((String)tag);
			}
    		else {
				continue;
			}
		
			if( nodeType == type && sNodeId.compareToIgnoreCase( in_sNodeId ) == 0 ){

				leftBarBtns.remove(button);
				// Breaking right after the remove keeps the for-each from going on over the
				// changed Vector, which would throw ConcurrentModificationException.
				break;
			}
		}
    	
    	// Remove button from bar view
    	LinearLayout tabButtonsLayout = (LinearLayout)findViewById(R.id.TabsButtonsLinearLayout);
    	int count = tabButtonsLayout.getChildCount();

	    for (int i = 0; i < count; i++) {
	        View v = tabButtonsLayout.getChildAt(i);
    		String sNodeId = "0";
    		NodeFactory.NodeType nodeType;
    		Object tag = v.getTag();
    		if (tag instanceof NodeFactory.NodeType) {
    			nodeType = (NodeFactory.NodeType)tag;
			}			
    		else if (tag instanceof String) {
    			nodeType = NodeFactory.GetTypeFromHash((String)tag);
    			sNodeId = NodeFactory.GetIdFromHash((String)tag);
			}
    		else {
				continue;
			}

			
			if( nodeType == type && sNodeId.compareToIgnoreCase( in_sNodeId ) == 0 ){
				tabButtonsLayout.removeView(v);
				break;
			}
	    }
	    
	    // Go back to gallery since we removed the active node
	    if( NodeFactory.getNodeType(currentNode) == type && currentNode.getNodeId().compareToIgnoreCase( in_sNodeId ) == 0 ){
	    	navigateToGallery();
	    }
	    
	    // Remove node from NodeFactory
	    NodeFactory.removeNode( type, in_sNodeId );
    }
	    
	protected void refreshNodeProgressIndicators() {
		// Update progress indicator for all tabs according to the node's busy state	
    	LinearLayout tabButtonsLayout = (LinearLayout)findViewById(R.id.TabsButtonsLinearLayout);
    	int count = tabButtonsLayout.getChildCount();

	    for (int i = 0; i < count; i++) {
	        View v = tabButtonsLayout.getChildAt(i);

    		String sId = "0";
    		NodeFactory.NodeType nodeType;
    		Object tag = v.getTag();
    		if (tag instanceof NodeFactory.NodeType) {
    			nodeType = (NodeFactory.NodeType)tag;				
			}
    		else if (tag instanceof String) {
    			nodeType = NodeFactory.GetTypeFromHash((String)tag);
    			sId = NodeFactory.GetIdFromHash((String)tag);
			}
    		else {
				continue;
			}
    		
    		// Display/Hide the right progress indicator
	        View progressIndicator = v.findViewById(R.id.RelativeLayoutPB);
	        if (NodeFactory.isNodeBusy(nodeType, sId))
			{
	        	progressIndicator.setVisibility(View.VISIBLE);
			}
	        else
			{
				// INVISIBLE rather than GONE keeps the tab's layout size steady while the spinner
				// toggles.
				progressIndicator.setVisibility(View.INVISIBLE);
			}
	    }
    	// The loading dialog closes only once the current node has fully loaded media of the
    	// active content type.
    	if (currentNode.mediaFullyLoaded(activeContentType)) {
    		toggleLoadingDialog(false);
    	}
	}

    public void navigateToGallery() {
    	// Mark the Gallery tab button as checked
	    if (setLeftBarBtnChecked(0)) {
	    	clearLists();
	    	resetViews();	    	
	    	changeNode(NodeFactory.NodeType.Gallery);
		    loginToNode(false);
		    setTabsEnabled();
		    vaultWebView.stopLoading();
	    }
    }
}
