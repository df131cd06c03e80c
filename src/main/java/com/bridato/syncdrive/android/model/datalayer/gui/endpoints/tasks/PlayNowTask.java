/*
 * Runs one play-now queue operation on a worker thread, chosen by the integer request type fixed
 * at construction, against a PlayNowHandler taken from the provider when doInBackground starts.
 * Operands arrive as the execute params and are type-checked per request; a mismatch leaves the
 * response null, and most branches log the params first. Single items from the handler are wrapped
 * into a list by wrapInList. onPostExecute sends a non-null list to onResult and null to onError.
 * Type 7 is the exception: it stores a count in the result field, which onPostExecute delivers to
 * onResult.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Provider;

/**
 * Runs a play now queue request of the given type on the {@link PlayNowHandler}.
 */
@AutoFactory
@SuppressWarnings("unchecked")
public class PlayNowTask extends AsyncTask {

    public interface PlayNowTaskCallback {
        void onComplete();
    }

    private final Provider<PlayNowHandler> handlerProvider;
    private final GuiCallback<Object> callback;
    private ModelException exception;
    /**
     * Holds the count from removeBySongHashCodes for type 7; written in doInBackground on the
     * worker thread and read in onPostExecute on the main thread.
     */
    private volatile int result;
    /**
     * Selects the branch in doInBackground; any value outside 1 to 15 only logs "unsupported" and
     * ends in onError.
     */
    private final int requestType;

    @Override
    protected Object doInBackground(Object[] params) {
        // Fetched at each run, so the handler is whatever the provider returns at execution time,
        // not at construction.
        PlayNowHandler handler = handlerProvider.get();
        List<PlayNowDescriptionItem> response = null;
        switch (requestType) {
            case 1: {
                response = handler.getAllItems();
                break;
            }

            case 2: {
                // Type 2 needs a SongDescriptionItem first: params {song} yields a one-item list
                // with the added entry, while empty params only log and yield null.
                if ((params == null) || (params.length <= 0) || !(params[0] instanceof SongDescriptionItem)) {
                    mLog.verboseFormat("PlayNowTask", "mRequestType: %d, params: %s", requestType, new ObjectArray(params));
                    break;
                }
                response = wrapInList(handler.addSong((SongDescriptionItem) params[0]));
                break;
            }

            case 3: {
                // Type 3: with at least two params and a Boolean first, params[1] is passed as the
                // current item; otherwise the handler gets a null item and params[0] as the
                // Boolean.
                response = params != null && 1 < params.length && params[0] instanceof Boolean ?
                        wrapInList(handler.getNextItemOrShuffle((PlayNowDescriptionItem) params[1], (Boolean) params[0])) : wrapInList(handler.getNextItemOrShuffle(null, (Boolean) params[0]));
                break;
            }

            case 4: {
                if (params == null || (params.length <= 0) || !(params[0] instanceof SongDescriptionItem)) {
                    mLog.verboseFormat("PlayNowTask", "mRequestType: %d, params: %s", requestType, new ObjectArray(params));
                    break;
                }
                // The queue was emptied in onPreExecute; only the add runs here.
                response = wrapInList(handler.addSong((SongDescriptionItem) params[0]));
                break;
            }

            case 5: {
                if (params == null || (params.length <= 0) || !(params[0] instanceof PlayNowDescriptionItem)) {
                    mLog.verboseFormat("PlayNowTask", "mRequestType: %d, params: %s", requestType, new ObjectArray(params));
                    break;
                }
                // Type 5 returns the whole queue after a successful removal and null when
                // removeItem returns false, so a failed removal reaches onError.
                response = handler.removeItem((PlayNowDescriptionItem) params[0]) ? handler.getAllItems() : null;
                break;
            }

            case 6: {
                // Type 6 needs the queued item first and its replacement song second.
                if (params == null || (params.length <= 1) || !(params[0] instanceof PlayNowDescriptionItem) || !(params[1] instanceof SongDescriptionItem)) {
                    mLog.verboseFormat("PlayNowTask", "mRequestType: %d, params: %s", requestType, new ObjectArray(params));
                    break;
                }
                response = wrapInList(handler.updateItem((PlayNowDescriptionItem) params[0], (SongDescriptionItem) params[1]));
                break;
            }

            case 7: {
                if ((params == null) || (params.length <= 0) || !(params[0] instanceof ArrayList)) {
                    break;
                }
                // Type 7 writes the count to the result field, not to response, which stays null;
                // onPostExecute checks the type first.
                result = handler.removeBySongHashCodes((ArrayList) params[0]);
                break;
            }

            case 8: {
                if (params == null || (params.length <= 1) || !(params[0] instanceof List)) {
                    mLog.verboseFormat("PlayNowTask", "mRequestType: %d, params: %s", requestType, new ObjectArray(params));
                    break;
                }
                // Type 8 returns the full queue only when reorderItems reports success; otherwise
                // response stays null.
                if (handler.reorderItems((List) params[0], (List) params[1])) {
                    response = handler.getAllItems();
                }
                break;
            }

            case 9: {
                // Type 9 leaves response null, so onPostExecute reports its completion through
                // onError.
                handler.shuffleOrder();
                break;
            }

            case 10: {
                // Type 10 takes the same params as type 3 but calls getPreviousItem.
                response = params != null && 1 < params.length && params[0] instanceof Boolean ?
                        wrapInList(handler.getPreviousItem((PlayNowDescriptionItem) params[1], (Boolean) params[0])) : wrapInList(handler.getPreviousItem(null, (Boolean) params[0]));
                break;
            }

            case 11: {
                if (params == null || (params.length <= 0) || !(params[0] instanceof String)) {
                    break;
                }
                response = wrapInList(handler.getItemByHashCode((String) params[0]));
                break;
            }

            case 12: {
                if (params == null || (params.length <= 1) || !(params[0] instanceof List)) {
                    break;
                }
                // As with type 4, closeDatabase empties the queue, but here it runs on the worker
                // thread, just before the songs are inserted at the Integer index in params[1].
                handler.closeDatabase();
                response = wrapInList(handler.addSongsAt((List) params[0], (Integer) params[1]));
                break;
            }

            case 13: {
                // Types 13 and 14 fetch the item at one end of the queue, passing true for 13 and
                // false for 14.
                response = wrapInList(handler.getEdgeItem(true));
                break;
            }

            case 14: {
                response = wrapInList(handler.getEdgeItem(false));
                break;
            }

            case 15: {
                // Copies the favourite flag of the given items onto the matching queued songs
                if(params != null && params.length ==1 && params[0] instanceof List){
                    List<DescriptionItem> favouritesList = (List<DescriptionItem>) params[0];
                    List<PlayNowDescriptionItem> playNowList = handler.getAllItems();
                    for(DescriptionItem item: favouritesList){
                        for(PlayNowDescriptionItem playNowItem : playNowList){
                            // Each favourite is matched by equals against a queued song; the inner
                            // break updates only the first match, so a later duplicate copy keeps
                            // its old flag.
                            if(item.equals(playNowItem.getSongDescriptionItem())){
                                playNowItem.getSongDescriptionItem().setFavorite(item.isFavorite());
                                handler.updateItem(playNowItem, playNowItem.getSongDescriptionItem());
                                break;
                            }
                        }
                    }
                }
                // Type 15 never sets response, so it too ends in onError.
                break;
            }

            default:
                mLog.verboseFormat("PlayNowTask", "unsupported mRequestType: %d", requestType);
                break;

        }
        return response;
    }

    @Override
    protected void onPostExecute(Object result) {
        List<PlayNowDescriptionItem> templateResult = (List<PlayNowDescriptionItem>) result;

        // Checked before the list, because type 7 always has a null response but must still
        // deliver its count through onResult.
        if (7 == requestType) {
            callback.onResult(this.result);
        } else if (templateResult != null) {
            callback.onResult(templateResult);
        } else {
            callback.onError(exception);
        }
    }

    public PlayNowTask(@Provided Log log, @Provided LooperUtils looperUtils,
                       @Provided Provider<PlayNowHandler> handlerProvider,
                       GuiCallback<Object> callback,
                       int aRequestType) {
        super(log, looperUtils);
        this.handlerProvider = handlerProvider;
        this.callback = callback;
        this.requestType = aRequestType;
    }

    @Override
    protected void onPreExecute() {
        // Type 4 empties the queue at once, on the main thread in the order the requests come: a
        // collection queued right behind it (PLAY_SONG_BY_HASHCODE) is then never emptied by it.
        if (4 == requestType) {
            handlerProvider.get().closeDatabase();
        }
        callback.setTask(this);
    }

    /**
     * Returns null rather than an empty list for a null item, so a missing handler result reaches
     * onError.
     */
    private static List<PlayNowDescriptionItem> wrapInList(final PlayNowDescriptionItem item) {
        List<PlayNowDescriptionItem> list = null;
        if (item != null) {
            list = new ArrayList<>();
            list.add(item);
        }
        return list;
    }
}
