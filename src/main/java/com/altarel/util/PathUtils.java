package com.altarel.util;

import java.io.File;

/**
 * Contains static methods used for manipulating path information.
 */

public final class PathUtils {
	/**
	 * Joins two paths, given a base path and a sub-path. The base path may
	 * end with a trailing "/" and the separator is only inserted when necessary.
	 * 
	 * @param basePath the base path
	 * @param subPath the sub-path
	 *
	 * @return the interleaved paths
	 */

	public static String joinPath(String basePath, String subPath) {
		int len1 = basePath.length();
		int len2 = subPath.length();
		StringBuilder sb = new StringBuilder(len1 + 1 + len2);
		sb.append(basePath);
		
		// The separator is added only when both sides are non-empty and neither has a slash at the
		// join. For example, "a"+"b" gives "a/b", "a/"+"b" gives "a/b", and ""+"b" gives "b".
		if (len1 > 0 && basePath.charAt(len1 - 1) != '/' && len2 > 0 && subPath.charAt(0) != '/') {
			sb.append('/');
		}
		
		sb.append(subPath);
		
		return sb.toString();
	}

	/**
	 * Returns the file name (with extension) associated with a path. For example
	 * "/android/photo.jpg" yields "photo.jpg".
	 * 
	 * @param path the path
	 * 
	 * @return the file name portion of the path
	 */
	
	public static String getFileName(String path) {
		int lastPathSeparator = path.lastIndexOf('/');		
		// Unlike getParentPath, a path without any slash yields "". For example, "photo.jpg" gives
		// "".
		return lastPathSeparator >= 0 ? path.substring(lastPathSeparator + 1) : "";
	}

	/**
	 * Returns the parent path associated with a path. For example
	 * "/android/photo.jpg" yields "/android". If the path does not contain
	 * a separator, the original path is given.
	 * 
	 * @param path the path
	 * 
	 * @return the parent path of the input path
	 */
	
	public static String getParentPath(String path) {
		int lastPathSeparator = path.lastIndexOf('/');		
		// "/photo.jpg" yields "", because the root slash is dropped.
		return lastPathSeparator >= 0 ? path.substring(0, lastPathSeparator) : path;
	}
	
	/**
	 * A replaced extension is lowercased, but an appended one keeps its case. "a/b.JPG" with "PNG"
	 * gives "a/b.png", while "a/b" with "PNG" gives "a/b.PNG". A null or empty extension strips
	 * the existing one.
	 */
	public static String withExtension(String path, String extension) {		
		String result;
		int lastPeriod = path.lastIndexOf('.');
		if (lastPeriod > 0 && lastPeriod > path.lastIndexOf('/')) {
			result = path.substring(0, lastPeriod);
			if (extension != null) {
				if (extension.length() > 0) {
					result += "." + extension.toLowerCase();
				}
			}
		} else if (extension != null && extension.length() > 0){
			result = path + '.' + extension;
		} else {
			result = path;
		}
		
		return result;
	}
	
	public static String getBaseName(String path) {
		int lastPathSeparator = path.lastIndexOf('/');		
		int lastPeriod = path.lastIndexOf('.');
		if (lastPeriod == -1) {
			lastPeriod = path.length();
		}
		// A period before the last slash is ignored. "/a.b/photo" gives "photo", and ".jpg" gives
		// "".
		String name = lastPeriod > lastPathSeparator ? path.substring(lastPathSeparator + 1, lastPeriod) : path.substring(lastPathSeparator + 1);
		return name;
	}
	
	public static String getExtension(String path) {
		int lastPeriod = path.lastIndexOf('.');
		// The result is lowercased and a period at index 0 does not count. "Photo.JPG" gives
		// "jpg", and ".bashrc" gives "".
		return lastPeriod > 0 && lastPeriod > path.lastIndexOf('/') ? path.substring(lastPeriod + 1).toLowerCase() : "";	
	}

	/**
	 * Determines whether the specified path is a child path (or file) of the parent file.
	 * 
	 * @param path the path to test
	 * @param parent the purported parent file
	 * @return true if <code>path</code> is a child of parent, false otherwise
	 */
	
	public static boolean isChildOfFile(String path, File parent) {
		// getAbsolutePath does not resolve ".." or symbolic links, so the check is purely textual.
		return parent != null && path != null ? isChildPath(path, parent.getAbsolutePath()) : false;
	}

	/**
	 * Determines whether the specified path is a child path (or file) of the parent path.
	 * 
	 * @param path the path to test
	 * @param parent the purported parent path
	 * @return true if <code>path</code> is a child of parent, false otherwise
	 */
	
	public static boolean isChildPath(String path, String parent) {
		// parent must not be null or end with "/". A slash must follow the prefix, so "/a/bc" is
		// not a child of "/a/b", and a path equal to parent is false.
		if (path != null && path.startsWith(parent)) {
			int offset = parent.length();
			if (path.length() > offset && path.charAt(offset) == '/') {
				return true;
			}
		}
		
		return false;
	}
}
