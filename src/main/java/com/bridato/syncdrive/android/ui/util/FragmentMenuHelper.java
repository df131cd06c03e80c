/*
 * Decides which menu resource a list query type uses and which items of an inflated menu are
 * visible for the current selection. It draws on injected query-type checks, feature, resource and
 * print-service switches from ApiConfigManager, and instanceof tests on the selected description
 * items. getMenuResourceForQuery picks a resource. prepareMenu adjusts visibility: it routes
 * single selections in folder or all views to inflateMenuForItem and multiple selections to
 * applyQueryMenuVisibility, then finishes with favorite-state adjustments. Every per-id change
 * goes through a lookup by item id, so ids missing from the inflated menu are skipped silently.
 * The singleton keeps no state that its methods change.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.RepositoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.stories.utils.DescriptionItemHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.views.Files;
import com.minonia.android.util.Log;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FragmentMenuHelper {

    /**
     * Supplies the query-type checks used by prepareMenu and applyQueryMenuVisibility, such as
     * whether a type is supported at all and whether it is a month-timeline query.
     */
    private final QueryLogicHelper queryLogicHelper;
    private final TypeRecognized typeRecognized;

    private final Context context;
    /**
     * Source of every feature, resource and print-service switch that decides whether items such
     * as R.id.bv, R.id.gt, R.id.gu, R.id.bM and R.id.bw may show.
     */
    private final ApiConfigManager apiConfigManager;

    // menu items hidden by hideDefaultMenuItems
    private static final int[] menuItemIds = new int[] {
            R.id.bu,
            R.id.by,
            R.id.bI,
            R.id.bM,
            R.id.bO,
            R.id.bw,
            R.id.bA,
            R.id.bP,
            R.id.hE,
            R.id.gn,
            R.id.go,
            R.id.ch,
            R.id.ht,
            R.id.i,
    };


    /**
     * Set by field injection after the constructor returns, so it must not be used from the
     * constructor; prepareMenu uses it to convert StoryItemDescription entries before reading
     * their favorite flag.
     */
    @Inject
    DescriptionItemHelper mDescriptionItemHelper;

    @Inject
    public FragmentMenuHelper(QueryLogicHelper queryLogicHelper, TypeRecognized typeRecognized, Context context, ApiConfigManager apiConfigManager) {
        this.queryLogicHelper = queryLogicHelper;
        this.typeRecognized = typeRecognized;
        this.context = context;
        this.apiConfigManager = apiConfigManager;
    }

    /**
     * Returns the menu resource id for a query type.
     * Add new query types to this method instead of creating new Menu Helpers
     *
     * @param queryType query type identifier.
     * @return menu resource id, or -1 if there is none.
     */
    public final int getMenuResourceForQuery(final String queryType, final boolean isShareByMe, final boolean isSelected) {
        // Starts at -1 and stays there when either flag is set, when queryType is null, or when no
        // branch matches; only an unselected, non-share-by-me request looks up a resource.
        // Example: ("SONG", false, false) gives R.menu.ap, while ("SONG", true, false) gives -1.
        int result=-1;
        if (!isSelected && !isShareByMe) {
            // Branches compare exact strings in the order written and the first match wins;
            // several types share one resource, for example R.menu.N serves both the album
            // listings and the ..._WITH_SPECIFIC_ALBUM_SELECTED types.
            if ("TYPE_STORY_WITH_SPECIFIC_SCENES".equals(queryType)
                    || "TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES".equals(queryType)) {
                result=(R.menu.ak);
            }

            else if ("GALLERY_STORIES".equals(queryType)) {
                result=(R.menu.Q);

            } else if ("GALLERY_FLASHBACKS".equals(queryType)) {
                result=(R.menu.M);

            } else if ("SONG".equals(queryType)) {
                result=(R.menu.ap);

            } else if ("SONG_WITH_SPECIFIC_ALBUM".equals(queryType)) {
                result=(R.menu.an);

            } else if ("SONG_WITH_SPECIFIC_ARTIST".equals(queryType)) {
                result=(R.menu.ao);

            } else if ("SONG_WITH_SPECIFIC_GENRE".equals(queryType)) {
                result=(R.menu.aq);

            } else if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(queryType)) {
                result=(R.menu.as);

            } else if ("ALBUMS".equals(queryType)) {
                result=(R.menu.a);

            } else if ("ARTISTS".equals(queryType)) {
                result=(R.menu.c);

            } else if ("GENRES".equals(queryType)) {
                result=(R.menu.S);

            } else if ("PLAYLISTS".equals(queryType)) {
                result=(R.menu.ac);

            } else if ("SONG_FAVORITES".equals(queryType)) {
                result=(R.menu.x);

            } else if ("PICTURE".equals(queryType)
                     || "PICTURES_WITH_SPECIFIC_TIMELINE".equals(queryType)
                     || "GALLERY".equals(queryType)
                     || "GALLERY_WITH_SPECIFIC_TIMELINE".equals(queryType)
                     || "MOVIE".equals(queryType)
                     || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(queryType)) {
                 result=(R.menu.aa);

            } else if ("PICTURE_FAVORITES".equals(queryType)
                    || "GALLERY_FAVORITES".equals(queryType)
                    || "VIDEO_FAVORITES".equals(queryType)) {
                result=(R.menu.F);

            } else if ("PICTURE_ALBUMS".equals(queryType)
                    || "GALLERY_ALBUMS".equals(queryType)
                    || "COLLECTIONS".equals(queryType)) {
                result=(R.menu.C);

            } else if ("PICTURES_WITH_SPECIFIC_ALBUM".equals(queryType)
                    || "GALLERY_WITH_SPECIFIC_ALBUM".equals(queryType)
                    || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(queryType)) {

                result=(R.menu.N);

            } else if ("MONTH_TIMELINE_IMAGES".equals(queryType)
                    || "MONTH_TIMELINE_GALLERY".equals(queryType)) {
                result=(R.menu.K);
            } else if ("MONTH_TIMELINE_VIDEOS".equals(queryType)) {
                // The video month timeline has its own branch but resolves to the same R.menu.K as
                // the image and gallery timelines.
                result=(R.menu.K);

            } else if ("ALL".equals(queryType)) {
                result=(R.menu.y);

            } else if ("DOCUMENT".equals(queryType)) {
                result=(R.menu.j);

            } else if ("DOCUMENT_FAVORITES".equals(queryType)) {
                result=(R.menu.h);

            } else if ("PICTURE_SELECTED".equals(queryType)
                    || "GALLERY_SELECTED".equals(queryType)
                    || "VIDEO_SELECTED".equals(queryType)
                    || "SONG_SELECTED".equals(queryType)
                    || "DOCUMENT_SELECTED".equals(queryType)
                    || "PICTURE_ALBUMS_SELECTED".equals(queryType)
                    || "GALLERY_ALBUMS_SELECTED".equals(queryType)
                    || "VIDEO_PLAYLIST_SELECTED".equals(queryType)
                    || "SONG_PLAYLIST_SELECTED".equals(queryType)
                    || "FOLDERS_SELECTED".equals(queryType)) {
                // The _SELECTED, _SHARE_BY_ME and _SHRE_WITH_ME families are still reached only
                // when both flags are false, because the whole chain sits inside the first
                // condition.
                result=(R.menu.m);
            } else if ("PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(queryType)
                    || "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(queryType)) {
                result=(R.menu.N);
            } else if ("SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(queryType)) {
                result=(R.menu.as);
            } else if ("PICTURE_SHARE_BY_ME".equals(queryType)
                    || "VIDEO_SHARE_BY_ME".equals(queryType)
                    || "SONG_SHARE_BY_ME".equals(queryType)
                    || "DOCUMENT_SHARE_BY_ME".equals(queryType)
                    || "FOLDERS_SHARE_BY_ME".equals(queryType)
                    || "PICTURE_ALBUMS_SHARE_BY_ME".equals(queryType)
                    || "VIDEO_PLAYLIST_SHARE_BY_ME".equals(queryType)
                    || "SONG_PLAYLIST_SHARE_BY_ME".equals(queryType)
                    || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(queryType)
                    || "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(queryType)
                    || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(queryType)
                    || "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(queryType)) {
                result=(R.menu.o);
            } else if ("PICTURE_SHRE_WITH_ME".equals(queryType)
                    || "VIDEO_SHRE_WITH_ME".equals(queryType)
                    || "SONG_SHRE_WITH_ME".equals(queryType)
                    || "DOCUMENT_SHRE_WITH_ME".equals(queryType)
                    || "FOLDERS_SHRE_WITH_ME".equals(queryType)
                    || "PICTURE_ALBUMS_SHRE_WITH_ME".equals(queryType)
                    || "VIDEO_PLAYLIST_SHRE_WITH_ME".equals(queryType)
                    || "SONG_PLAYLIST_SHRE_WITH_ME".equals(queryType)
                    || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(queryType)
                    || "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(queryType)
                    || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(queryType)
                    || "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(queryType)) {
                result=(R.menu.ah);
            } else if ("CONTACTS_SHRE_WITH_ME".equals(queryType)) {
                result=(R.menu.l);

            } else if ("GROUPS_SHRE_WITH_ME".equals(queryType)) {
                result=(R.menu.l);
            }
        }
        return result;
    }

    /**
     * Inflates a per-item menu chosen by the runtime class of item, tested in the order written,
     * so an object that matches several instanceof checks takes the first. Always returns true,
     * even when item is null and nothing is inflated, or when a SongGroupsDescriptionItem meets a
     * query type outside the four music categories.
     */
    @Deprecated
	public final boolean inflateMenuForItem(final Log log, final String queryType, final Context context, final Files fragment, final Menu menu,
			final MenuInflater inflater, final DescriptionItem item) {
		if (item instanceof DocumentDescriptionItem) {
			inflater.inflate(R.menu.j, menu);
            String extension = item.getExtension();
            // Documents without an extension use the unchecked open test and the rest use
            // canOpenWithAnyApp; in both cases, if no app can open the MIME type, the fragment
            // adds its own context entries with false as the last flag.
            if (extension == null || extension.isEmpty()) {
                if (!Files.canOpenWithAnyAppUnchecked(log,item.getMimeType(), context, typeRecognized, false)) {
                    fragment.populateContextMenu(item, menu, false);
                }
            } else {
                if (!Files.canOpenWithAnyApp(log,item.getMimeType(), context, typeRecognized, false)) {
                    fragment.populateContextMenu(item, menu, false);
                }
            }

		} else if (item instanceof SongDescriptionItem) {
			inflater.inflate(R.menu.ap, menu);
		} else if (item instanceof FolderDescriptionItem) {
			inflater.inflate(R.menu.B, menu);
		} else if (item instanceof SongGroupsDescriptionItem) {
			if ("ALBUMS".equals(queryType)) {
				inflater.inflate(R.menu.a, menu);
			} else if ("ARTISTS".equals(queryType)) {
				inflater.inflate(R.menu.c, menu);
			} else if ("GENRES".equals(queryType)) {
				inflater.inflate(R.menu.S, menu);
			} else if ("PLAYLISTS".equals(queryType)) {
				inflater.inflate(R.menu.ac, menu);
			}
		} else if (item instanceof PictureDescriptionItem) {
			inflater.inflate(R.menu.E, menu);
		} else if (item instanceof MovieDescriptionItem) {
			inflater.inflate(R.menu.E, menu);
		} else if (item instanceof NotSupportedDescriptionItem) {
			inflater.inflate(R.menu.y, menu);
		} else if (item != null) {
		    // fallback on single selection drop down menu for anything else
            inflater.inflate(R.menu.av, menu);
            // After the fallback menu is inflated, the fragment adds its entries with true as the
            // flag, unlike the document path.
            fragment.populateContextMenu(item, menu, true);
        }

		return true;
	}
    /**
     * Runs in three passes: build or reset visibility according to selection size, apply per-query
     * rules, then set the favorite items R.id.bA, R.id.bP and R.id.bx unless the query relates to
     * sharing. Returns early and leaves menu untouched when menu is null or the query type is
     * unsupported.
     */
    public final <T extends AbstractDescriptionItem> void prepareMenu(final Log log, final Menu menu, final String queryType, final List<T> selectedData,
			final MenuInflater menuInflater, final Files fragment) {
        if (menu == null || !queryLogicHelper.isSupportedQueryType(queryType)) {
            return; // no menu or not supported query type
        }
		// The three flags are mutually exclusive and a null list counts as empty. Example: a list
		// of three items gives false, false, true.
		final boolean selectionIsEmpty = selectedData == null || selectedData.isEmpty();
		final boolean selectionHasSingleItem = selectedData != null && 1 == selectedData.size();
		final boolean selectionHasMoreThanOneItem = selectedData != null && 1 < selectedData.size();
		// Folder and all views rebuild the menu from scratch. It is cleared first; an empty
		// selection leaves it empty, one item gets its own per-type menu, and several items get
		// R.menu.y followed by the multi-select rules. The single item must be a DescriptionItem,
		// or the cast throws ClassCastException.
		if ("FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(queryType) || "ALL".equals(queryType)) {
			menu.clear();
			if (selectionHasSingleItem) {
				inflateMenuForItem(log, queryType, context, fragment, menu, menuInflater, (DescriptionItem) selectedData.get(0));
			} else if (selectionHasMoreThanOneItem) {
				menuInflater.inflate(R.menu.y, menu);
				applyQueryMenuVisibility(menu, queryType, selectedData);
			}
		}
		else {
			// reset visibilities to true
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item != null) {
					item.setVisible(true);
				}
			}
			// With nothing selected every item is hidden, and the favorite pass below also returns
			// early for an empty list.
			if (selectionIsEmpty) {
				hideAllMenuItems(menu);
			} else if (selectionHasSingleItem) {
				if(apiConfigManager.isFujiPrintServiceEnabled()) {
					setMenuItemVisible(menu, R.id.gt, true);
					setMenuItemVisible(menu, R.id.gu, true);
				} else {
					setMenuItemVisible(menu, R.id.gt, false);
					setMenuItemVisible(menu, R.id.gu, false);
				}
				// The share-related branches start from an all-hidden menu and show only a
				// whitelist, while the story and flashback branches only hide items in the fully
				// visible menu.
				if(QueryLogicHelper.isShareByMeType(queryType))
				{
					hideAllMenuItems(menu);
					setMenuItemVisible(menu, R.id.bO, true);
                    setMenuItemVisible(menu, R.id.bB, true);
				}
				else if(QueryLogicHelper.isShareWithMeType(queryType))
				{
					hideAllMenuItems(menu);
					setMenuItemVisible(menu, R.id.bB, true);
                    setMenuItemVisible(menu, R.id.bN, true);
                    setMenuItemVisible(menu, R.id.cM, true);
				}
				else if("FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(queryType))
				{
					hideAllMenuItems(menu);
					setMenuItemVisible(menu, R.id.bB, true);
                    setMenuItemVisible(menu, R.id.bN, true);
				}
				else if(isShareByMeSpecificQuery(queryType))
				{
					hideAllMenuItems(menu);
                    setMenuItemVisible(menu, R.id.bB, true);
				}
				else if ("VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(queryType)) {
					hideAllMenuItems(menu);
                    setMenuItemVisible(menu, R.id.bC, true);
					setMenuItemVisible(menu, R.id.bz, true);
					setMenuItemVisible(menu, R.id.bu, true);
					setMenuItemVisible(menu, R.id.bI, true);
					setMenuItemVisible(menu, R.id.bB, true);
                    setMenuItemVisible(menu, R.id.by, true);
				} else if ("PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(queryType)) {
					hideAllMenuItems(menu);
					setMenuItemVisible(menu, R.id.bz, true);
					setMenuItemVisible(menu, R.id.bu, true);
					setMenuItemVisible(menu, R.id.bI, true);
					setMenuItemVisible(menu, R.id.bB, true);
                    setMenuItemVisible(menu, R.id.by, true);
				} else if ("TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES".equals(queryType)) {
					setMenuItemVisible(menu, R.id.bH, false);
					setMenuItemVisible(menu, R.id.gt, false);
					setMenuItemVisible(menu, R.id.gu, false);
				} else if ("TYPE_STORY_WITH_SPECIFIC_SCENES".equals(queryType)) {
					setMenuItemVisible(menu, R.id.bD, false);
					// Print items stay only when the selected item is not a MovieDescriptionItem;
					// containsNoMovies needs a non-null list, and that holds here because exactly
					// one element is selected.
					if (!containsNoMovies(selectedData)) {
						setMenuItemVisible(menu, R.id.gt, false);
						setMenuItemVisible(menu, R.id.gu, false);
					}
				} else if ("GALLERY_FLASHBACKS".equals(queryType)) {
                    if (!apiConfigManager.isFeatureFlagOn("smartAlbums")) {
                        setMenuItemVisible(menu, R.id.bv, false);
                    }
					if(!apiConfigManager.isFujiPrintServiceEnabled()) {
						setMenuItemVisible(menu, R.id.gt, false);
						setMenuItemVisible(menu, R.id.gu, false);
					}
				} else {
                    if(!apiConfigManager.isFeatureFlagOn("smartAlbums")) {
                        setMenuItemVisible(menu, R.id.bv, false);
                    }
					// For the remaining query types, R.id.bM shows when resource flag C or D is
					// on, and R.id.bw shows only when flag D is on.
					updateItemVisibility(menu, R.id.bM);
					setItemVisibleWhenEnabled(menu, R.id.bw);

				}

                // Runs after every single-item sub-branch, including those that hid all items, so
                // the smartAlbums flag alone decides the final state of R.id.bv.
                if(apiConfigManager.isFeatureFlagOn("smartAlbums")){
                    setMenuItemVisible(menu, R.id.bv, true);
                }
                else{
                    setMenuItemVisible(menu, R.id.bv, false);
                }


			} else if (selectionHasMoreThanOneItem) {
				// Several selected items go through the shared multi-select rules; the list is
				// non-empty here, which the containsNoMovies calls inside rely on.
				applyQueryMenuVisibility(menu, queryType, selectedData);
			}
		}

		// Share-related queries return here, so their favorite items keep whatever the branches
		// above set.
		if (QueryDto.isShareWithMeRelatedQuery(queryType) || QueryDto.isShareByMeRelatedQuery(queryType)) {
			return;
		}


		// Both favorite toggles start hidden and may be re-shown below; this also overrides what
		// applyQueryMenuVisibility set for them.
		setMenuItemVisible(menu, R.id.bA, false);
		setMenuItemVisible(menu, R.id.bP, false);

		// On a favorites list only R.id.bP is shown, without inspecting the selection.
		if (QueryLogicHelper.isFavoritesType(queryType)) {
			setMenuItemVisible(menu, R.id.bP, true);
		} else {
			// A selection that contains a folder, or an empty one, leaves both toggles hidden and
			// R.id.bx untouched.
			if (containsFolder(selectedData) || selectedData == null || selectedData.isEmpty()) {
				return;
			}

			// allItemsAreFav starts true and drops on the first non-favorite, while
			// atLeastOneItemIsFav is raised only by favorite DescriptionItems. A
			// StoryDescriptionItem ends the scan at once with allItemsAreFav false.
			boolean atLeastOneItemIsFav = false;
			boolean allItemsAreFav = true;
			for (T desc : selectedData) {
				if (desc instanceof StoryDescriptionItem) {
					allItemsAreFav = false;
					break;
				}
				if (desc instanceof StoryItemDescription) {
					// Story items are converted through mDescriptionItemHelper and can only lower
					// allItemsAreFav; they never raise atLeastOneItemIsFav, so a selection made up
					// only of favorite story items shows neither toggle.
					if (!(mDescriptionItemHelper.toDescriptionItem((StoryItemDescription) desc).isFavorite())) {
						allItemsAreFav = false;
						break;
					}
				} else {
					// Any other entry must be a DescriptionItem, or the cast throws
					// ClassCastException.
					if (((DescriptionItem) desc).isFavorite()) {
						atLeastOneItemIsFav = true;
					} else {
						allItemsAreFav = false;
						// Document queries keep scanning after a non-favorite, so a later favorite
						// can still set atLeastOneItemIsFav; every other query type stops at once.
						if (!QueryLogicHelper.isDocumentType(queryType)) {
							break;
						}
					}
				}
			}
			// Example: [favorite, non-favorite] in a non-document query sets atLeastOneItemIsFav
			// true, then sets allItemsAreFav false and breaks, so R.id.bx and R.id.bA show and
			// R.id.bP stays hidden. Two favorites instead hide R.id.bA and show R.id.bP.
			setMenuItemVisible(menu, R.id.bx, true);
			if (!allItemsAreFav) {
				setMenuItemVisible(menu, R.id.bA, true);
			}
			if (atLeastOneItemIsFav && allItemsAreFav) {
				setMenuItemVisible(menu, R.id.bA, false);
				setMenuItemVisible(menu, R.id.bP, true);
			}
		}
	}

    /**
     * Shows itemId when resource flag C or D is on and hides it otherwise; an item missing from
     * the menu is ignored.
     */
    public final void updateItemVisibility(Menu menu, int itemId) {
        if (apiConfigManager.isResourceFlagC() || apiConfigManager.isResourceFlagD()) {
            setMenuItemVisible(menu, itemId, true);
        } else {
            setMenuItemVisible(menu, itemId, false);
        }
    }

    /**
     * Narrower than updateItemVisibility, because only flag D shows itemId.
     */
    public final void setItemVisibleWhenEnabled(Menu menu, int itemId) {
        if (apiConfigManager.isResourceFlagD()) {
            setMenuItemVisible(menu, itemId, true);
        } else {
            setMenuItemVisible(menu, itemId, false);
        }
    }

	/**
	 * Multi-select rules, checked in order with the first match winning. Some branches only hide
	 * items in the current menu, others hide everything and then show a whitelist, and two show
	 * everything and then hide four ids. The final else builds the default set.
	 */
	private  <T extends AbstractDescriptionItem>void applyQueryMenuVisibility(Menu menu, String queryType, List<T> selectedData) {

		if ("TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES".equals(queryType)) {
			setMenuItemVisible(menu, R.id.bH, false);
            setMenuItemVisible(menu, R.id.ef, false);
			setMenuItemVisible(menu, R.id.gt, false);
			setMenuItemVisible(menu, R.id.gu, false);
            setMenuItemVisible(menu, R.id.bD, false);
		} else if ("GALLERY_FLASHBACKS".equals(queryType)) {
            setMenuItemVisible(menu, R.id.bB, false);
            setMenuItemVisible(menu, R.id.bC, false);
            if (!apiConfigManager.isFeatureFlagOn("smartAlbums")) {
                setMenuItemVisible(menu, R.id.bv, false);
            }
			if(!apiConfigManager.isFujiPrintServiceEnabled()) {
				setMenuItemVisible(menu, R.id.gt, false);
				setMenuItemVisible(menu, R.id.gu, false);
			}
        } else if ("TYPE_STORY_WITH_SPECIFIC_SCENES".equals(queryType)) {
			// Unlike the single-item path, this branch forces R.id.bv visible whatever the
			// smartAlbums flag says.
			setMenuItemVisible(menu, R.id.bv, true);
            setMenuItemVisible(menu, R.id.ef, false);
            setMenuItemVisible(menu, R.id.bD, false);
			// Any movie in the selection hides both print items; otherwise they follow the
			// print-service switch.
			if (!containsNoMovies(selectedData)) {
				setMenuItemVisible(menu, R.id.gt, false);
				setMenuItemVisible(menu, R.id.gu, false);
			} else {
				if (!apiConfigManager.isFujiPrintServiceEnabled()) {
					setMenuItemVisible(menu, R.id.gt, false);
					setMenuItemVisible(menu, R.id.gu, false);
				}
			}
		} else if ("GALLERY_STORIES".equals(queryType)) {
			setMenuItemVisible(menu, R.id.bC, false);
			setMenuItemVisible(menu, R.id.bK, false);
			setMenuItemVisible(menu, R.id.bv, false);
			setMenuItemVisible(menu, R.id.bL, false);

			if (!containsNoMovies(selectedData)) {
				setMenuItemVisible(menu, R.id.gt, false);
				setMenuItemVisible(menu, R.id.gu, false);
			} else {
				if (!apiConfigManager.isFujiPrintServiceEnabled()) {
					setMenuItemVisible(menu, R.id.gt, false);
					setMenuItemVisible(menu, R.id.gu, false);
				}
			}
		}
		else  if (queryLogicHelper.isMonthTimelineQuery(queryType)) {
            hideAllMenuItems(menu);
            if(apiConfigManager.isFujiPrintServiceEnabled()) {
                setMenuItemVisible(menu, R.id.gt, true);
                setMenuItemVisible(menu, R.id.gu, true);
            }

            if (apiConfigManager.isFeatureFlagOn("smartAlbums")) {
                setMenuItemVisible(menu, R.id.bv, true);
            }
            updateItemVisibility(menu, R.id.bM);
            setItemVisibleWhenEnabled(menu, R.id.bw);
            setMenuItemVisible(menu, R.id.jH, true);
            setMenuItemVisible(menu, R.id.bu, true);
            setMenuItemVisible(menu, R.id.bz, true);
        }
		else if(QueryLogicHelper.isSongType(queryType))
		{
			hideAllMenuItems(menu);
			updateItemVisibility(menu, R.id.bM);
			setItemVisibleWhenEnabled(menu, R.id.bw);
            setMenuItemVisible(menu, R.id.bE, true);
            setMenuItemVisible(menu, R.id.bD, true);
            setMenuItemVisible(menu, R.id.by, true);
            setMenuItemVisible(menu, R.id.bu, true);
            setMenuItemVisible(menu, R.id.bz, true);
		} else if(QueryLogicHelper.isMusicCategoryType(queryType)) {
            hideAllMenuItems(menu);
            // Artist lists skip R.id.bM and R.id.bw, which leaves them hidden by the preceding
            // hideAllMenuItems.
            if (!"ARTISTS".equals(queryType)) {
				updateItemVisibility(menu, R.id.bM);
				setItemVisibleWhenEnabled(menu, R.id.bw);
            }

            setMenuItemVisible(menu, R.id.bD, true);
            setMenuItemVisible(menu, R.id.by, true);
            setMenuItemVisible(menu, R.id.gn, true);
            setMenuItemVisible(menu, R.id.bu, true);
            setMenuItemVisible(menu, R.id.bz, true);
        }
		else if(QueryLogicHelper.isSongPlaylistType(queryType)) {
			hideAllMenuItems(menu);
			updateItemVisibility(menu, R.id.bM);
			setItemVisibleWhenEnabled(menu, R.id.bw);
            setMenuItemVisible(menu, R.id.bD, true);
            setMenuItemVisible(menu, R.id.by, true);
            setMenuItemVisible(menu, R.id.bI, true);
            setMenuItemVisible(menu, R.id.gn, true);
            setMenuItemVisible(menu, R.id.bu, true);
            setMenuItemVisible(menu, R.id.bz, true);
        }
		else if ("FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(queryType)
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(queryType)
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(queryType)
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(queryType))
        {
            // These four container types are tested before the general share checks, so they get
            // only R.id.bN even if a later check would also match them.
            hideAllMenuItems(menu);
			setMenuItemVisible(menu, R.id.bN, true);
        }
		else if (isShareByMeSpecificQuery(queryType))
        {
            // Specific shared-by-me containers end with every item hidden.
            hideAllMenuItems(menu);
        }
		else if (QueryLogicHelper.isShareWithMeType(queryType))
        {
            hideAllMenuItems(menu);
            setMenuItemVisible(menu, R.id.bN, true);
            setMenuItemVisible(menu, R.id.cM, true);
        }
        else if (QueryLogicHelper.isShareByMeType(queryType))
        {
            hideAllMenuItems(menu);
            setMenuItemVisible(menu, R.id.bO, true);

        }
		else if ("PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(queryType)
				|| "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(queryType)
                || "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(queryType))
        {
			hideAllMenuItems(menu);
            setMenuItemVisible(menu, R.id.bz, true);
            setMenuItemVisible(menu, R.id.bu, true);
            setMenuItemVisible(menu, R.id.bI, true);
            setMenuItemVisible(menu, R.id.by, true);
        } else if ("FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(queryType)) {
			// Here the menu starts fully visible and four ids are hidden, the reverse of the
			// whitelist branches.
			showAllMenuItems(menu);
            setMenuItemVisible(menu, R.id.bM, false);
            setMenuItemVisible(menu, R.id.bw, false);
            setMenuItemVisible(menu, R.id.bB, false);
            setMenuItemVisible(menu, R.id.bC, false);
        }
        else if("PICTURES_WITH_SPECIFIC_ALBUM".equals(queryType) || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(queryType)) {
            showAllMenuItems(menu);
            setMenuItemVisible(menu, R.id.bM, false);
            setMenuItemVisible(menu, R.id.bw, false);
            setMenuItemVisible(menu, R.id.bB, false);
            setMenuItemVisible(menu, R.id.bC, false);
        }
		else {
			// Default multi-select set: everything is hidden, a fixed list is shown, and the
			// feature, print-service and resource flags add their own items.
			hideAllMenuItems(menu);

            setMenuItemVisible(menu, R.id.by, true);
            setMenuItemVisible(menu, R.id.bI, true);
            setMenuItemVisible(menu, R.id.gn, true);
            setMenuItemVisible(menu, R.id.bu, true);
            setMenuItemVisible(menu, R.id.bx, true);


            if (apiConfigManager.isFeatureFlagOn("smartAlbums")) {
                setMenuItemVisible(menu, R.id.bv, true);
            }
			if(apiConfigManager.isFujiPrintServiceEnabled()) {
				setMenuItemVisible(menu, R.id.gt, true);
				setMenuItemVisible(menu, R.id.gu, true);
			}

            setMenuItemVisible(menu, R.id.go, true);

            // Skips R.id.bz, R.id.bA and R.id.bP only when the query is an all type and the
            // selection holds a folder; prepareMenu afterwards hides R.id.bA and R.id.bP again and
            // recomputes them for non-share queries.
            if( !QueryLogicHelper.isAllType(queryType) || !containsFolder(selectedData)) {
                setMenuItemVisible(menu, R.id.bz, true);
                setMenuItemVisible(menu, R.id.bA, true);
                setMenuItemVisible(menu, R.id.bP, true);
            }


            updateItemVisibility(menu, R.id.bM);
            updateItemVisibility(menu, R.id.bO);
            setItemVisibleWhenEnabled(menu, R.id.bw);

		}
	}

    /**
     * Exact match against four share-by-me container types; null gives false.
     */
    private static boolean isShareByMeSpecificQuery(String queryType) {
        return "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(queryType)
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(queryType)
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(queryType)
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(queryType);
    }

    /**
     * Returns false for a null or empty list and true on the first FolderDescriptionItem found.
     */
    private static <T extends AbstractDescriptionItem> boolean containsFolder(final List<T> items) {
		if (items != null) {
			for (T desc : items) {
				if (desc instanceof FolderDescriptionItem) {
					return true;
				}
			}
		}

		return false;
	}

    /**
     * The short-circuit order matters: the null check comes first so the later calls never see
     * null, and getContentPermission is read only for folders. Example: a folder with unknown
     * permission is allowed even if getShareForbidden would return true.
     */
    public static boolean isShareAllowed(final DescriptionItem item) {
        return (null==item
                || ((item instanceof FolderDescriptionItem) && item.getContentPermission().isUnknown())
                || (item instanceof RepositoryDescriptionItem)
                || !item.getShareForbidden())
                ;
    }

	/**
	 * Changes only the top-level items returned by getItem and skips null entries.
	 */
	public static void hideAllMenuItems(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item != null) {
				item.setVisible(false);
			}
		}
	}

	private static void showAllMenuItems(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item != null) {
				item.setVisible(true);
			}
		}
	}

    /**
     * hides all the menu items except the one specified in the "visibleItems" array
     *
     * @param menu
     * @param visibleItemResIds
     */
    public final void hideMenuItemsExcept(Menu menu, int ... visibleItemResIds) {
        // A null array hides every item, and an empty one has the same effect because binarySearch
        // then finds nothing. Listed items keep their current visibility rather than being shown.
        if (visibleItemResIds != null) {
            // the original array must not be modified in a side effect
            final int[] intArray = visibleItemResIds.clone();
            Arrays.sort(intArray); // the array needs to be sorted for Arrays.binarySearch(int[], int) to work
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // binarySearch returns a negative value when the id is absent, so only unlisted
                // items are hidden.
                if (item != null && Arrays.binarySearch(intArray, item.getItemId()) < 0) {
                    item.setVisible(false);
                }
            }
        } else {
            hideAllMenuItems(menu);
        }
    }

    /**
     * makes the menu item visible
     * helper method to show the menu item with a given item resource id
     * @param menu
     * @param id
     */
    public final void showMenuItem(Menu menu, int id) {
        setMenuItemVisible(menu, id, true);
    }

    /**
     * makes the menu item hidden from the UI
     * helper method to hide the menu item with a given item resource id
     * @param menu
     * @param id
     */
    public final void hideMenuItem(Menu menu, int id) {
        setMenuItemVisible(menu, id, false);
    }

    public final void hideItems(Menu menu, int... ids) {
        for (int id : ids) setMenuItemVisible(menu, id, false);
    }

    /**
     * sets the visibility to the menu item found within the menu
     * @param menu
     * @param id the resource id to the menu item
     * @param visible
     */
    private static void setMenuItemVisible(Menu menu, int id, boolean visible) {
        // Ids the menu does not contain are ignored, which lets the same rules run against any
        // inflated menu.
        MenuItem menuItem = menu.findItem(id);
        if (menuItem != null) {
            menuItem.setVisible(visible);
        }
    }

    /**
     * loops through the menu items and hides the ones listed in the default id list
     * @param menu
     */
    public static void hideDefaultMenuItems(Menu menu) {
        // Each item id is compared with menuItemIds by a linear scan. A matching item is hidden if
        // visible and the inner loop stops, so this method never shows an item.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != null) {
                int currentId = item.getItemId();
                for (int hiddenId : FragmentMenuHelper.menuItemIds) {
                    if (currentId == hiddenId) {
                        if (item.isVisible()) {
                            item.setVisible(false);
                        }
                        break;
                    }
                }
            }
        }
    }

    public static void setShowAsAction(Menu menu, int flags, int menuItemId) {
        // flags are passed straight to setShowAsActionFlags, and nothing happens if the id is
        // missing.
        MenuItem item = menu.findItem(menuItemId);
        if (item != null) {
            item.setShowAsActionFlags(flags);
        }
    }

	/**
	 * Returns true for an empty list and false on the first MovieDescriptionItem; the list must be
	 * non-null, since a null list throws NullPointerException in the loop.
	 */
	private static <T extends AbstractDescriptionItem> boolean containsNoMovies(final List<T> items) {
		boolean empty = true;
		for (T desc : items) {
			if (desc instanceof MovieDescriptionItem) {
				empty = false;
				break;
			}
		}

		return empty;
	}

}
