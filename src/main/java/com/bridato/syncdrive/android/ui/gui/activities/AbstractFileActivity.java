/*
 * Base screen for a single file or item that reacts to file actions and share unsync events.
 * onCreate reads the adapter type and group key from the launch extras, looks up the group item
 * and registers with the share unsync handler. onDestroy unregisters under the same getExited
 * guard and retries or cancels a pending action. Confirmed delete and album actions set result
 * code 10 with refresh extras, stamp a change time in preferences and finish the screen. An unsync
 * event stores the share uid and, in the foreground, shows a warning dialog that clears it on
 * dismiss.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeletePlaylistAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoAction;
import com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

public abstract class AbstractFileActivity extends AbstractLauncherActivity implements Constants, FileActionListener, ShareUnsyncHandler.ShareUnsyncListener {
	
	/** Adapter type from which this Activity was launched */
	protected String adapterType;

	Long lastActionTime;

    String fileName;
    
    String fileId;
    
    String title;
    
    String parentId;
    
    /** The path of the content. */
    String contentUrl;
    
    /** Mime type of the file. */
    String mimeType;
    
    /** The current action, if available. */
    FileAction mCurrentAction;

    /**
     * The content token of the item the screen shows.
     */
    protected String mContentToken;
    
    /** The path of the folder, if available. */
    String folderPath;

    GroupDescriptionItem groupDescriptionItem;

    String groupDescriptionKey;

    boolean stateFlag;
	
	/** List item count of the adapter */
	private int listItemCount;	
	
	/**
	 * Read only by notifyActivityUtils; while true, default action handling is handed to
	 * mBaseActivityUtils.
	 */
	boolean dialogsEnabled = true;

	@Inject
	protected PreferencesEndPoint mPep;

    @Inject
    protected Converter mConverter;

    @Inject
    Storage mStorage;

    @Inject
    Provider<BundleHelper> mBundleHelperProvider;

    @Inject
    ShareUnsyncHandler mShareUnsyncHandler;

    @Inject
    ShareErrorDialogHelper shareErrorDialogHelper;

    /**
     * Holds the uid passed to onUnsync and is returned by getShareUid; it is reset to null when
     * the warning dialog is dismissed.
     */
    private String shareUnsyncPath;

    @Override
    protected void onResume() {
        mLog.verboseFormat("gui.activities.AbstractFileActivity", "onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        mLog.verboseFormat("gui.activities.AbstractFileActivity", "onPause()");
        super.onPause();
        
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLog.verboseFormat("gui.activities.AbstractFileActivity", "onCreate()");
		// The same getExited check guards removeListener in onDestroy, so the listener is added
		// and removed together or not at all.
		if(!this.getExited()){
			adapterType = getIntent().getExtras().getString("adapter_type");
            groupDescriptionKey = getIntent().getExtras().getString("group_description_item_key");
            // For this adapter type the group lookup is skipped and groupDescriptionItem stays
            // null, which is then passed as null to buildDeleteBundle.
            if(!"TYPE_STORY_WITH_SPECIFIC_SCENES".equals(adapterType)){
                if(groupDescriptionKey != null) {
                    groupDescriptionItem = mGroupDescriptionItemManager.getItem(groupDescriptionKey);
                }
            }
			mShareUnsyncHandler.addListener(this);
		}
	}

	@Override
	public final void onDismissed() {
	    
	}

    @Override
    public boolean onActionConfirmed(FileAction fileAction) {
       boolean isHandled = true;

       switch (fileAction.getType()) {
           case 1:
		   case 10:
			   mLog.verboseFormat( "gui.activities.AbstractFileActivity",
					   "actionPerformed(DELETE_ACTION / UPDATE_PLAYLISTS_ALBUMS_ACTION): true");
			   mLog.verboseFormat( "gui.activities.AbstractFileActivity",
					   "setRefreshStatus()");

			   // The refresh, count and delete extras go both into the result intent and into this
			   // activity's own intent, so later reads through getIntent see the same values.
			   Intent intent = new Intent();
			   intent.putExtra("refresh", true);
			   getIntent().putExtra("refresh", true);
			   intent.putExtra("list item count", listItemCount);
			   intent.putExtra("delete action", true);
			   getIntent().putExtra("list item count", listItemCount);
			   getIntent().putExtra("delete action", true);
			   mLog.verboseFormat("AbstractFileActivity", Integer.toString(listItemCount));
			   // Result code 10 is used instead of the standard RESULT_OK, so the launching screen
			   // must check for 10 to pick up these extras.
			   setResult(10, intent);
			   // Type 10 or a DeletePlaylistAction stamps the album timestamp; a plain type 1
			   // delete stamps the delete timestamp.
			   if (10 == fileAction.getType() || fileAction instanceof DeletePlaylistAction) {
				   mPep.setLong("data_change_type_album_timestamp", System.currentTimeMillis());
			   } else {
				   mPep.setLong("data_change_type_delete_timestamp", System.currentTimeMillis());
			   }
			   // setResult comes before finish so the result intent is delivered to the caller.
			   this.finish();

			   break;
           case 3:{
               mLog.verboseFormat( "gui.activities.AbstractFileActivity", "actionPerformed(UPLOAD_ACTION): true");
               break;
           }
           case 2:
               mLog.verboseFormat( "gui.activities.AbstractFileActivity", "actionPerformed(DOWNLOAD_ACTION): true");
               break;
           case 7:
               mLog.verboseFormat( "gui.activities.AbstractFileActivity", "actionPerformed(UPDATE_ACTION): true");
               // An action of type 7 that is not an UpdateAction, or that has a null item, is
               // still reported as handled but changes nothing.
               if(fileAction instanceof UpdateItemInfoAction.UpdateAction){
                   UpdateItemInfoAction.UpdateAction updateAction = (UpdateItemInfoAction.UpdateAction)fileAction;
                   DescriptionItem updatedDescriptionItem = updateAction.getItem();
                   int position = updateAction.getActionId();
                   if(updatedDescriptionItem != null){
                       if(updatedDescriptionItem.getLinkFound()){
                           onLinkedItemUpdated(position, updatedDescriptionItem);
                       }else {
                           long smallAutopreviewMaxSize = mApiConfigManager.getSmallAutopreviewMaxSize();
                           //Converting to kB for comparison
                           long fileSizeinKB = updatedDescriptionItem.getSize()/1024;
                           if(fileSizeinKB < smallAutopreviewMaxSize) {
                               mBaseActivityUtils.loadSmallAutopreview(updatedDescriptionItem);
                           }
                           // Called on the unlinked path whether or not a preview was loaded;
                           // linked items go to onLinkedItemUpdated instead and skip this hook.
                           onItemUpdateFinished();
                       }
                   }
               }
               break;
		   // Album changes of type 13 stamp the album timestamp but, unlike types 1 and 10,
		   // neither set a result nor finish.
		   case 13:
			   mPep.setLong("data_change_type_album_timestamp", System.currentTimeMillis());
			   break;
		   default:
               mLog.verboseFormat( "gui.activities.AbstractFileActivity", "actionPerformed(): false");
               // Only unmatched types return false, so subclasses can fall back to their own
               // handling.
               isHandled = false;
       }
			
	    return isHandled;
	}
	
	protected void onLinkedItemUpdated(int position, DescriptionItem updatedDescriptionItem){   
    }

    protected void onItemUpdateFinished() {
        //can be overriden by subclases
    }

    protected final Bundle buildDeleteBundle(final DescriptionItem descriptionItem, final int description, final int count){
        // Marks the caller's item as deleted before it is copied into the bundle, so the change is
        // also visible to anyone holding that item.
        descriptionItem.setDeleted(true);

        // A helper is taken from the provider on each call.
        BundleHelper helper = mBundleHelperProvider.get();
        Bundle updataBundle = helper.createUpdatedItemBundle(adapterType, descriptionItem, groupDescriptionItem, description, count, true);
        List<DescriptionItem> resultList = new ArrayList<>();
        resultList.add(descriptionItem);

        @SuppressWarnings({ "unchecked", "rawtypes" })
        final DescriptionContainer<DescriptionItem> container = new DescriptionContainer();
        container.setResultList(resultList);
        updataBundle.putSerializable("description_container", container);
        return updataBundle;
    }

    @Override
    public final boolean onActionCancelled(FileAction fileAction) {
        // Always returns true, so every cancelled action counts as handled; type 5 only adds a log
        // line.
        boolean isHandled = true;

        switch (fileAction.getType())
        {
        case 5:
            mLog.verboseFormat( "gui.activities.AbstractFileActivity",
            "actionError(REFRESH_ACTION), ignored");
            break;
        default:
        }
        
        return isHandled;
    }


    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {        
        // super.onDestroy runs first; the listener is removed and the pending action handled
        // afterwards.
        super.onDestroy();

        if(!this.getExited()){
        	mShareUnsyncHandler.removeListener(this);
	        // If an action is running for this activity, cancel it!
	        if (mCurrentAction != null) {
	        	mLog.verboseFormat( "gui.activities.AbstractFileActivity", "cancelActions(), mCurrentAction= %d", mCurrentAction.getType());
	        	switch(mCurrentAction.getType()) {
	        	// For type 1 the pending delete action is retried rather than cancelled; only a
	        	// RetrieveDetailsAction of type 4 is cancelled, and other types are left as they
	        	// are.
	        	case 1:
	        		if(mCurrentAction instanceof DeleteFileAction) {
	        			((DeleteFileAction)mCurrentAction).retry();
	        		} else if (mCurrentAction instanceof DeletePlaylistAction) {
	        			((DeletePlaylistAction)mCurrentAction).retry();
	        		}
	        		break;
	        	case 4:
	        		if (mCurrentAction instanceof RetrieveDetailsAction) {
	        			((RetrieveDetailsAction)mCurrentAction).cancel();
	        		}
	        		break;
	        	default:
	        		break;
	        	}
	        }
        }
    }

    /**
     * For default handling of some actions. The return value tells whether
     * the actions were handed over.
     */
    protected final boolean notifyActivityUtils() {
        // Returns false and does nothing while dialogsEnabled is false, so callers can tell
        // whether the defaults ran.
        if(dialogsEnabled) {
            mBaseActivityUtils.handleDefaultActions(this);
            return true;
        }
        return false;
    }

    @Override
    public final ShareUnsyncHandler.ShareUnsyncListener.ListenerLevel getLevel() {
        return ShareUnsyncHandler.ShareUnsyncListener.ListenerLevel.OFFSPRING;
    }

    @Override
    public final String getShareUid() {
        // Null until onUnsync runs and again after the warning dialog is dismissed.
        return shareUnsyncPath;
    }
    
    @Override
    public final boolean onUnsync(String unsyncShareUid, ShareUnsyncHandler.ListenerStructData data) {
        mLog.verboseFormat( "gui.activities.AbstractFileActivity", "onShareUnsync.called");
        this.shareUnsyncPath = unsyncShareUid;
        // In the background the uid is stored but no dialog is shown, so shareUnsyncPath keeps its
        // value until a later dismiss.
        if(AbstractFileActivity.this.isInForeground()) {
            shareErrorDialogHelper.showWarningDialogAndFinish(this, true, new DialogInterface.OnDismissListener()
            {   
                @Override
                public void onDismiss(DialogInterface dialog) {
                    shareUnsyncPath = null;
                }
            });
        }
        
        // Returns true whether or not a dialog was shown.
        return true;
    }

    @Override
    public final String getQueryName() {
        // The query name is the adapter type read from the launch extras in onCreate, or null
        // before that or when the extra is absent.
        return adapterType;
    }

}
