package com.altarel.IMP.medialibrary;

/**
 * Called when a save completes; ex carries the failure if there was one.
 */
public interface MediaSaveListener {
    
	/**
	 * Notifies the receiver that a save has finished.
	 * @param library library reference
	 * @param ex exception (if there is any) 
	 */
    public void mediaLibraryDidSave(MediaLibrary library, Exception ex);
    


}
