package com.altarel.realtimes.io;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaItemProvider;

import java.util.LinkedList;
import java.util.List;

/**
 * Defines a provider wrapper that buffers items of its contained provider.
 * This allows items ahead of the current one to be read without moving
 * the current position.
 */
public class BufferedMediaItemProvider implements MediaItemProvider {

	/** the iterator to wrap */
	private MediaItemProvider source;
	/** buffered items; the first one is the current item */
	private List<MediaItem> buffer;

	/**
	 * Constructor.
	 * @param source the source iterator
	 */
	public BufferedMediaItemProvider(MediaItemProvider source)
	{
		this.source = source;
		this.buffer = new LinkedList<MediaItem>();
	}

	/**
	 * Moves to the first item in the provider.
	 * @return true if moved to an item, false otherwise
	 */
	@Override
	public boolean moveToFirst()
	{
		boolean success = true;

		// Drops any items read ahead, so a restart never serves items left over from an earlier
		// pass.
		buffer.clear();
		if (!source.moveToFirst()) {
			success = false;
		}
		else {
			buffer.add(source.getMediaItem());
		}

		return success;
	}

	/**
	 * Moves to the next item.
	 * @return true if moved to an item, false otherwise
	 */
	@Override
	public boolean moveToNext()
	{
		boolean success = false;

		// Needs a successful moveToFirst first, or remove(0) throws on the empty buffer. Items
		// already read ahead are served before the source is asked for more.
		buffer.remove(0);
		if (buffer.isEmpty()) {

			// need to read one item into buffer
			if (source.moveToNext()) {
				buffer.add(source.getMediaItem());
				success = true;
			}
		}
		else {
			success = true;
		}

		return success;
	}

	/**
	 * Returns the current item.
	 * @return the current item
	 */
	@Override
	public MediaItem getMediaItem()
	{
		// Throws when the buffer is empty, which happens before moveToFirst or after moveToNext
		// returned false.
		return buffer.get(0);
	}
	
	/**
	 * Returns the N'th item of the buffered provider, counted from the current item.
	 * @param n index of the item, 0 being the current item
	 * @return the N'th item in the buffered provider, or null if none
	 */
	public MediaItem getMediaItemAt(int n) {
		MediaItem m = null;
		
		// Reads ahead only as far as needed and leaves the current item in place. Example: from
		// the current item, n = 2 pulls two more items, so the next two moveToNext calls come from
		// the buffer.
		while (n >= buffer.size()) {
			if (!source.moveToNext()) {
				return m;
			}
			buffer.add(source.getMediaItem());
		}
		
		return buffer.get(n);
	}
}
