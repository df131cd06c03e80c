/*
 * Builds thumbnail bitmaps for local pictures and videos. getThumbnail first calls MediaStore's
 * Images or Video Thumbnails getThumbnail by reflection, using the content resolver and media id.
 * When a picture yields nothing, the picture helper decodes it from its Uri instead. Any bitmap
 * found is passed through the thumbnail util at the width and height from the config manager and
 * is rotated by the orientation string once. createSquareThumbnail takes a frame from
 * createVideoThumbnail and center-crops it into a square whose side also comes from the config
 * manager.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailUtil;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.minonia.android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocalThumbnailsFactory {
    
	private final Log log;
    
    private final Storage storage;
    
    private ApiConfigManager apiConfigManager;
    
    private final PictureHelper pictureHelper;
    
    private Context context;
    
    private final ThumbnailUtil thumbnailUtil;
    
    @Inject
    public LocalThumbnailsFactory(Log log, Context ctx, ApiConfigManager apiConfigManager
    		, PictureHelper pictureHelper, Storage storage, ThumbnailUtil thumbnailUtil) {
        
    	this.log = log;
        this.storage = storage;
        this.apiConfigManager = apiConfigManager;
		this.pictureHelper = pictureHelper;
		this.context = ctx;
		this.thumbnailUtil = thumbnailUtil;
		
        }  
    
    /**
     * Returns src itself when src is null or orientation is null or "0". Otherwise it parses
     * orientation as float degrees and returns a new, filtered, rotated bitmap, so "90" turns a
     * 100x50 bitmap into 50x100.
     */
    private static Bitmap rotateBitmap(Bitmap src, String orientation) {
        Bitmap bitmap = src;
        if (bitmap != null && orientation != null && !"0".equals(orientation)) {
            Matrix matrix = new Matrix();
            matrix.postRotate(Float.parseFloat(orientation));

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
        }
        return bitmap;
    }
    
    /**
     * Returns null when no video frame can be taken. Otherwise the frame is scaled into a square
     * bitmap with side getCarrierIndex() and then recycled, so the frame is unusable after
     * drawing.
     */
    public final Bitmap createSquareThumbnail(String filePath) {
        Bitmap bitmap = createVideoThumbnail(filePath);
        Bitmap square = null;
        if (bitmap != null) {
            square = Bitmap.createBitmap(apiConfigManager.getCarrierIndex(),
            		apiConfigManager.getCarrierIndex(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(square);
            int right = bitmap.getWidth();
            int bottom = bitmap.getHeight();
            int left;
            int top;
            // crop the centered square of the frame
            if (right >= bottom) {
                // For a 640x480 frame, left = (640 - 480) / 2 = 80 and right = 80 + 480 = 560,
                // giving the source rect (80, 0, 560, 480). A 480x640 frame gives (0, 80, 480,
                // 560).
                left = (right - bottom) / 2;
                right = left + bottom;
                top = 0;
            } else {
                top = (bottom - right) / 2;
                bottom = top + right;
                left = 0;
            }
            canvas.drawBitmap(bitmap, new Rect(left, top, right, bottom),
                    new Rect(0, 0, square.getWidth(), square.getHeight()),
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
            bitmap.recycle();
        }
        
        return square;
    }
     
    /**
     * Returns null when neither MediaStore nor the picture fallback yields a bitmap. Lookup
     * failures for the method, class or field propagate as the declared exceptions. A failure
     * inside the invoked getThumbnail is caught and counted as no thumbnail.
     */
    public final Bitmap getThumbnail(Uri source, long id, boolean isPicture, String orientation, byte[] thumbnailData) 
    		throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
    		IllegalArgumentException, SecurityException, NoSuchFieldException {
    	
        boolean rotate = false;
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = null;
        
        // Pictures are only looked up in MediaStore when phone and external storage both have a
        // file and are both mounted. The phone state is compared ignoring case and the external
        // state exactly. If any check fails, the fallback below decodes the picture.
        if (isPicture && (storage.getPhoneStorageFile(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS) == null
                    || storage.getExternalStorageFile(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS) == null
                    || !storage.getPhoneStorageState(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS).equalsIgnoreCase(
                            Environment.MEDIA_MOUNTED) || !storage
                        .getExternalStorageState(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS)
                        .equals(Environment.MEDIA_MOUNTED)))
        {
            bitmap = null;
        } else {
            
            Method method;
            int kind;
            // Both MediaStore getThumbnail methods are static and take (ContentResolver, long,
            // int, Options), so one parameter list and a null receiver serve pictures and videos
            // alike.
            Class[] paramTypes = {ContentResolver.class, long.class, int.class, 
            		BitmapFactory.Options.class};
            if (isPicture) {                    
                method = MediaStore.Images.Thumbnails.class.getMethod(
                        "getThumbnail", 
                        paramTypes
                );
                kind = apiConfigManager.getPendingIntC();
                rotate = true;
            } else {
                Class<?> clazz = Class.forName("android.provider.MediaStore$Video$Thumbnails");
                method = clazz.getMethod(
                        "getThumbnail", 
                        paramTypes
                );
                // The video kind is read from a static int field of Video.Thumbnails whose name is
                // the config manager's stored string. An unknown name throws NoSuchFieldException
                // out of this method.
                kind = clazz.getField(apiConfigManager.getStoredStringValue()).getInt(null);
            }
            
            Object[] args = {context.getContentResolver(), id, kind, options};
            log.info("LocalThumbnailsFactory", "getThumbnailsMethod.invoke>>");
            try {
                bitmap = (Bitmap) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                bitmap = null;
                e.printStackTrace();
            }
            log.info("LocalThumbnailsFactory", "<<getThumbnailsMethod.invoke");
        }
        
        // Pictures without a MediaStore thumbnail, including those skipped by the storage check,
        // are decoded from source at the configured size. thumbnailData is handed to the helper as
        // is.
        if (bitmap == null && isPicture) {
            log.info("LocalThumbnailsFactory", "createPictureThumbnail>>");
            ContentResolver cr = context.getContentResolver();
            bitmap= pictureHelper.createPictureFromUri(cr, source, apiConfigManager.getCarrierIndex(),
            		apiConfigManager.getCarrierSubIndex(), thumbnailData);
            // The decoded picture is rotated right here, so rotate is cleared to stop the final
            // step from turning it again. Only MediaStore picture thumbnails keep rotate set, and
            // video thumbnails are never rotated.
            rotate = false;
            if (bitmap != null) {
                bitmap = rotateBitmap(bitmap, orientation);
            }
            log.info("LocalThumbnailsFactory", "<<createPictureThumbnail");
        }
        
        
        if (bitmap != null) {
            // renderThumbnail gets the orientation as an int, or 0 when it is null or empty. A
            // non-integer string throws NumberFormatException here.
            int k = TextUtils.isEmpty(orientation) ? 0 : Integer.valueOf(orientation);
            bitmap = thumbnailUtil.renderThumbnail(
            		bitmap,
            		apiConfigManager.getCarrierIndex(),
            		apiConfigManager.getCarrierSubIndex(),
                    k, 
                    bitmap.getConfig(), 
                    null);
            if (bitmap != null && rotate && !"0".equals(orientation)) {
                bitmap = rotateBitmap(bitmap, orientation);
            }
        }
        // This runs whether or not a bitmap was found. Any reflection failure is only logged, so
        // it never changes the returned bitmap.
        try {
            Method method = Class.forName("android.media.MiniThumbFile").getMethod("reset");
            method.invoke(null);
        } catch (ClassNotFoundException | SecurityException | IllegalArgumentException
                | IllegalAccessException | InvocationTargetException
                | NoSuchMethodException e) {
            log.warn("LocalThumbnailsFactory", "e: %s", e);
        }
        
        return bitmap;
        
    }

	/**
	 * Returns null when no frame is obtained. On "LGE" devices (any case), files named with the
	 * "rt_" prefix are read through MediaMetadataRetriever, and any exception is logged and
	 * swallowed. All other files go through ThumbnailUtils.
	 */
	public final Bitmap createVideoThumbnail(String dataPath) {
	    Bitmap thumb = null;
	    String manufacturer = Build.MANUFACTURER;
	    File file = new File(dataPath);
	    String fileName = file.getName();
	    if ("LGE".equalsIgnoreCase(manufacturer)
	            && fileName.startsWith("rt_")) {
	        log.verboseFormat("LocalThumbnailsFactory", "createVideoThumbnail()");
	        try {
	            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	            try {
	            retriever.setDataSource(dataPath);
	            thumb = retriever.getFrameAtTime(4000000L);
	            } finally {
	            // Calling release in finally frees the retriever even when setDataSource or
	            // getFrameAtTime throws.
	            retriever.release();
	            }
	             
	        } catch (Exception e) {
	            log.verboseFormat("LocalThumbnailsFactory",
	                    "%s caught when trying to retrieve thumbnail from mediaMetadataRetriever",
	                    e.getClass().getSimpleName());
	        }
	    } else {
	        thumb = ThumbnailUtils.createVideoThumbnail(dataPath, 2);
	    }
	    return thumb;
	}
}
