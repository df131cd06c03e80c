package com.jalrorio.providers;

import android.provider.BaseColumns;

public class MetaDataBase implements BaseColumns{

	// column for uri
	public static final String MEDIA_URI = "_data";

	// mime type
	public static final String MIME_TYPE = "mime_type";

	// file size
	public static final String FILE_SIZE = "_size";
	
	public static final String TITLE = "title";
}
