/*
 * String helpers that split a path into folder, file name, title and extension, accepting '/' or
 * '\\' as separators. Other helpers build names by URL-decoding and dropping reserved characters.
 * Several build on each other: ChangeFileTitle joins GetPath and getExtension, GetFolderParent and
 * ChangeFolderTitle reuse GetPath, and createValidPathSegment starts from GetFileTitle. An empty
 * input gives an empty result.
 */
package com.norritix.core;

import java.io.File;
import java.net.URLDecoder;

public class PathUtils {
	/**
	 * Includes both separators, so a cleaned name can never introduce a path level; '.' is kept.
	 */
	private static final String ReservedChars = "|\\?*<\":>+[]/'";
	
    public static String GetFilename (String sInputFileName) {
        String s;
        if (sInputFileName.length() == 0) {
            s = "";
        }
        else {
        	
        	// A backslash is searched only when no '/' exists, so "a\\b/c" gives "c", and with no
        	// separator at all the index -1 yields the whole string.
        	int iSlashPos = sInputFileName.lastIndexOf('/');
        	if (iSlashPos == -1)
        		iSlashPos = sInputFileName.lastIndexOf('\\');
        	s = sInputFileName.substring(iSlashPos + 1);        	        	
        }
        
        return s;
    }

    /**
     * Takes the text between the last separator and the last dot. "dir/song.mp3" gives "song". For
     * "dir.v2/readme" the dot lies before the slash, so it ends at the string's length and gives
     * "readme".
     */
    public static String GetFileTitle (String sInputFileName)  {
        String s;
        if (sInputFileName.length() == 0) {
            s = "";
        }
        else {
        	int iDotPos = 	sInputFileName.lastIndexOf('.');
        	int iSlashPos = sInputFileName.lastIndexOf('/');
        	
        	if (iSlashPos == -1)
        		iSlashPos = sInputFileName.lastIndexOf('\\');
        	
        	if (iSlashPos < -1)
        		iSlashPos = -1;
        	
        	if (iDotPos <= iSlashPos)
        		iDotPos = sInputFileName.length();
        	
        	s = sInputFileName.substring(iSlashPos + 1, iDotPos);           	        	
        }
        
        return s;	
    }

    public static String getExtension (String sInputFileName)  {
        String ext;
        if (sInputFileName.length() == 0) {
            ext = "";
        }
        else { 
            int pos = sInputFileName.lastIndexOf('.');
            ext = "";
            // A dot at index 0 is not treated as an extension separator, and anything after the
            // dot longer than four characters is discarded: "a.jpeg" gives "jpeg", "a.backup"
            // gives "".
            if (pos > 0) {
                ext = sInputFileName.substring(pos + 1);
            }               
            if (ext.length() > 4) {
                ext = "";
            }
        }
        
        return ext;
    }

    public static String GetPath (String sInputFileName)  {
        String s;
        if (sInputFileName.length() == 0) {
            s = "";
        }
        else {        	
            
        	int iSlashPos = sInputFileName.lastIndexOf('/');
        	if (iSlashPos == -1)
        		iSlashPos = sInputFileName.lastIndexOf('\\');

        	if (iSlashPos == -1) {
        		s = "";
        	}
        	else {
        		// Keeps the trailing separator: "a/b/c.txt" gives "a/b/".
        		s = sInputFileName.substring(0, iSlashPos + 1);
        	}        	    	
        }
        
        return s;
    }  

    /**
     * "music/old.mp3" with "new" gives "music/new.mp3". An extension dropped by getExtension's
     * four-character limit is not carried over.
     */
    public static String ChangeFileTitle (String sInputFileName, String sNewTitle)  {
        String sPath = GetPath(sInputFileName);
        String sExt = getExtension(sInputFileName);
        
        if (sExt.length() > 0) {
        	return sPath + sNewTitle + "." + sExt;
        }
        else {
        	return sPath + sNewTitle;
        }        	
    }
    
    public static String RemoveLastPathSeparator (String sInFolder)
    {
    	String sResult;
    	
    	// Strips one separator only, so "a//" becomes "a/".
    	if ((sInFolder.endsWith("/")) || (sInFolder.endsWith("\\")))
    	{
    		sResult = sInFolder.substring(0, sInFolder.length() - 1);
    	}
    	else
    	{
    		sResult = sInFolder;
    	}
    	
    	return sResult;
}
    
    public static String AddPathSeparator (String sInFolder)
    {
    	String sResult;

    	// Uses the platform File.separator rather than checking both separators as the other
    	// helpers do.
    	if (sInFolder.endsWith(File.separator))
    	{
    		sResult = sInFolder;
    	}
    	else
    	{
    		sResult = sInFolder + File.separator;
    	}

    	return sResult;        
    }
    
    public static String createValidPathSegment (String sInput, boolean addSlash) {
    	// Single-argument URLDecoder.decode turns '+' into a space and throws
    	// IllegalArgumentException on a malformed '%' escape. "My%20Song.mp3" with addSlash gives
    	// "My Song/", and a slash is appended only when something remains.
    	sInput = URLDecoder.decode(sInput);
    	String seg = GetFileTitle(sInput);
    	String result = "";
    	if (seg.length() > 0) {
    		
    		for (int i = 0; i<seg.length(); i++) {
    			if (ReservedChars.indexOf(seg.charAt(i)) < 0) {
    				result+= seg.charAt(i);
    			}
    		}
    		if (addSlash)
    			result+= '/';
    	}    	    	
    	return result;
    }
    
    public static String MakeValidName (String sInput) {
    	// Unlike createValidPathSegment, this keeps the folder text and extension, minus reserved
    	// characters, so "a/b.mp3" becomes "ab.mp3".
    	String seg = URLDecoder.decode(sInput);
    	String result = "";
    	if (seg.length() > 0) {
    		
    		for (int i = 0; i<seg.length(); i++) {
    			if (ReservedChars.indexOf(seg.charAt(i)) < 0) {
    				result+= seg.charAt(i);
    			}
    		}    	
    	}    	    	
    	return result;    	
    }
    
    public static String GetFolderParent(String sInputFileName)  {
        String s;
        if (sInputFileName.length() == 0) {
            s = "";
        }
        else {
        	// One trailing separator is stripped first so the folder itself is excluded: both
        	// "a/b/c/" and "a/b/c" give "a/b/".
        	if ((sInputFileName.endsWith("/")) || (sInputFileName.endsWith("\\")))
        	{
        		String sInputFolderName = sInputFileName.substring(0, sInputFileName.length() - 1);
        		s = GetPath(sInputFolderName);
        	}
        	else
        	{
        		s = GetPath(sInputFileName);
        	}
        }
        
        return s;
    }
    
	public static String ChangeFolderTitle (String sInputFileName, String sNewTitle)  {
		String sPath = GetFolderParent(sInputFileName);

		// "a/b/old/" with "new" gives "a/b/new/"; the result always ends in '/'.
		return sPath + sNewTitle + "/";
	} 

}
