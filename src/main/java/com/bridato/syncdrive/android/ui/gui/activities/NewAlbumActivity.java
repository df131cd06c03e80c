/*
 * Dialog activity that asks for a name for a new album, collection or playlist. Intent extras set
 * the title, the confirm label and the hint. On confirm, the trimmed name is checked. An invalid
 * name opens a warning screen. A valid name either starts a picker for the chosen group type or is
 * returned to the caller at once. onActivityResult closes the loop: when a picker returns OK, the
 * name, the picker's repos_path and the group type go back to the caller. Otherwise a toast tells
 * the user that nothing was created.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.mockable.android.widget.ToastFactory;

import javax.inject.Inject;

public class NewAlbumActivity extends BaseDialogActivity implements Constants {
    @Inject
    FontUtil mFontUtil;

    @Inject
    ToastFactory mToastFactory;

    /**
     * Assigned only during setup in onCreate; if that setup is skipped, it stays null and the
     * confirm listener checks for that.
     */
    private EditText nameEditText;

    /**
     * Chooses the warning body for an invalid name: the album message when true, the playlist
     * message otherwise.
     */
    private boolean isAlbum;

    /**
     * When true, the group-type switch is skipped and a valid name is returned straight to the
     * caller instead of starting a picker.
     */
    private boolean fromAlbumPicker;

    /**
     * Read only when not launched from the album picker, so it stays null on that path and none of
     * the picker branches match.
     */
    private String groupQueryType;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup runs only while hasExited() is false; otherwise no layout or listeners are
        // installed.
        if (!hasExited()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // 0.5 dims whatever is behind the dialog to half brightness.
            getWindow().getAttributes().dimAmount = 0.5f;

            setContentView(R.layout.new_album_dialog);
            String albumTitle = getIntent().getStringExtra("album_title");
            isAlbum = getIntent().getBooleanExtra("is_album", false);
            // A missing or empty title extra leaves the layout's default title.
            if (albumTitle != null && !albumTitle.isEmpty()) {
                DialogTitle dlgTitle = (DialogTitle) findViewById(R.id.dialog_title);
                dlgTitle.setTitleText(albumTitle);
            }

            nameEditText = (EditText) findViewById(R.id.album_name_input);
            nameEditText.setTypeface(mFontUtil.loadTypeface("RobotoRegular.ttf"));
            nameEditText.requestFocus();
            DialogButtons buttons = (DialogButtons) findViewById(R.id.dialog_buttons);
            fromAlbumPicker = getIntent().getBooleanExtra("from_album_picker", false);

            String okBtnTitleStr = getString(R.string.create_button);
            if (!fromAlbumPicker) {
                groupQueryType = getIntent().getStringExtra("group_query_type");
                // A null type becomes "" because switching on a null String throws
                // NullPointerException; unknown types fall to default and keep the generic create
                // label.
                switch (groupQueryType != null ? groupQueryType : "") {
                    case "COLLECTIONS":
                        okBtnTitleStr = getString(R.string.create_collection_button);
                        break;
                        
                    case "PICTURE_ALBUMS":
                    case "GALLERY_ALBUMS":
                        okBtnTitleStr = getString(R.string.create_album_button);
                        break;
                        
                    case "PLAYLISTS":
                        okBtnTitleStr = getString(R.string.create_playlist_button);
                        nameEditText.setHint(R.string.playlist_name_hint);
                        break;
                        
                    default:
                        break;
                }
            } else {
                // From the album picker only the hint changes for playlists; the button keeps the
                // generic create label.
                if (!isAlbum) {
                    nameEditText.setHint(R.string.playlist_name_hint);
                }
            }

            buttons.setSecondaryButton(okBtnTitleStr, new View.OnClickListener() {
                public void onClick(final View v) {
                    if (nameEditText != null) {
                        String inputStr = nameEditText.getText().toString();
                        boolean inputStrIsVaild;
                        if (inputStr == null) {
                            inputStrIsVaild = false;
                        } else {
                            String trimmedStr = inputStr.trim();
                            if (!trimmedStr.isEmpty() && 255 >= trimmedStr.length()) {
                                inputStrIsVaild =
                                        trimmedStr.matches("^(?:[a-zA-Z0-9-.', \u00a1-\uffff])+$");
                            } else {
                                inputStrIsVaild = false;
                            }
                        }

                        // On an invalid name the dialog stays open: WarningActivity gets the title
                        // and body resource ids, and focus returns to the input.
                        if (!inputStrIsVaild) {
                            final Bundle inBundle = new Bundle();
                            inBundle.putInt("TITLE", R.string.invalid_name_title);
                            if (isAlbum) {
                                inBundle.putInt("BODY", R.string.invalid_album_name_message);
                            } else {
                                inBundle.putInt("BODY", R.string.invalid_playlist_name_message);
                            }
                            Intent intent = new Intent(getApplicationContext(), WarningActivity.class);
                            intent.putExtras(inBundle);
                            startActivity(intent);
                            nameEditText.requestFocus();
                        } else {
                            // Each picker gets the untrimmed text. Collections use request code 6,
                            // and picture and gallery albums use 7, which onActivityResult
                            // handles.
                            if ("COLLECTIONS".equals(groupQueryType) &&
                                    !fromAlbumPicker) {
                                PickerGridActivity.startCollectionPicker(NewAlbumActivity.this,
                                        inputStr);
                            } else if ("PICTURE_ALBUMS".equals(groupQueryType) &&
                                    !fromAlbumPicker) {
                                PickerGridActivity.startPictureAlbumPicker(NewAlbumActivity.this,
                                        inputStr);
                            } else if ("PLAYLISTS".equals(groupQueryType) &&
                                    !fromAlbumPicker) {
                                PickerSongsActivity.startSongPicker(NewAlbumActivity.this, inputStr);
                            } else if ("GALLERY_ALBUMS".equals(groupQueryType) &&
                                    !fromAlbumPicker) {
                                PickerGridActivity.startGalleryPicker(NewAlbumActivity.this,
                                        inputStr);
                            } else {
                                // From the album picker, or for a type with no picker, the name
                                // goes back at once with the caller's own group_query_type and
                                // repos_path extras passed through.
                                Intent i = new Intent();
                                i.putExtra("playlist_name", inputStr);
                                i.putExtra("group_query_type",
                                        getIntent().getStringExtra("group_query_type"));
                                i.putExtra("repos_path",
                                        getIntent().getStringArrayExtra("repos_path"));
                                setResult(Activity.RESULT_OK, i);
                                finish();
                            }
                        }
                    }
                }
            });
            // The primary button cancels and closes the dialog.
            buttons.setPrimaryButtonListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back finishes the activity whatever the superclass returns, and that return value is
        // passed through unchanged.
        boolean isBackButtonPressed = super.onKeyDown(keyCode, event);
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
        }
        return isBackButtonPressed;
    }

    @Override
    @SuppressWarnings("boxing")
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 6:
            case 7:
            case 9: {
                // On OK the name is read again from the field, untrimmed, and repos_path comes
                // from the picker's result data.
                if (RESULT_OK == resultCode) {
                    String newPlaylistName = nameEditText.getText().toString();
                    Intent i = new Intent();
                    i.putExtra("playlist_name", newPlaylistName);
                    i.putExtra("repos_path",
                            data.getStringArrayExtra("repos_path"));
                    i.putExtra("group_query_type", groupQueryType);
                    setResult(Activity.RESULT_OK, i);
                } else if (7 == requestCode) {
                    mToastFactory.makeText(getString(R.string.album_not_created), Toast.LENGTH_SHORT).show();
                } else if (6 == requestCode) {
                    mToastFactory.makeText(getString(R.string.collection_not_created), Toast.LENGTH_SHORT).show();
                } else {
                    mToastFactory.makeText(getString(R.string.playlist_not_created), Toast.LENGTH_SHORT).show();
                }
                // The dialog closes whether or not the picker succeeded.
                finish();
                break;
            }

            default:
                // The group type is added to the data before the base class handles any other
                // request code.
                data.putExtra("group_query_type", groupQueryType);
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
