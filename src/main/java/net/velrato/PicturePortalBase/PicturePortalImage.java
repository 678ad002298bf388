package net.velrato.PicturePortalBase;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/***
	Class for loading, resizing full and thumbnail images.
**/

public abstract class PicturePortalImage
{
	public static final float FRAME_WIDTH = 1.0f / 16.0f;

	public static final int THUMB_RESOLUTION = 256;
	public static final int MAX_IMAGE_RESOLUTION = 2048;
	
	public static final int PREVIEW_IMAGE_QUALITY = 2;
	public static final int DEFAULT_IMAGE_QUALITY = 0;
	public static final int IMAGE_QUALITY_LOW = THUMB_RESOLUTION;
	public static final int IMAGE_QUALITY_MEDIUM = THUMB_RESOLUTION * 2;
	public static final int IMAGE_QUALITY_HIGH = THUMB_RESOLUTION * 4;

	public static final String IMAGE_QUALITY_PREF = "image_quality";

	/** Get max resolution of the scaled image for selected image quality
	 * @param quality	Type of image qality: DEFAULT_IMAGE_QUALITY, PREVIEW_IMAGE_QUALITY
	 * @return	max width or height of resized image
	 */
	public static int getImageQuality (int quality)
	{
		// Maps a quality preference to a maximum side length in pixels; unknown values fall back
		// to medium (512).
		switch (quality)
		{
			case PREVIEW_IMAGE_QUALITY:
			{
				return IMAGE_QUALITY_LOW;
			}
			
			case DEFAULT_IMAGE_QUALITY:
			{
				return IMAGE_QUALITY_HIGH;
			}
			
			default:
			{
				return IMAGE_QUALITY_MEDIUM;
			}
		}
	}

	/** Get bitmap for the file
	 * @param image_path	file path for image
	 * @return reference to the new Bitmap instance or null if failed
	 */
	public static Bitmap getImage(String image_path)
	{
		InputStream stream = null;
		Bitmap full_bitmap = null;
		Matrix transform = new Matrix();
		try
		{
			File f = new File("/", image_path);
			BitmapFactory.Options image_options = new BitmapFactory.Options();
			// First pass reads only the dimensions, so no pixel memory is allocated before the
			// sample size is chosen.
			image_options.inJustDecodeBounds = true;
			stream = new FileInputStream(f);
			
			BitmapFactory.decodeStream(stream, null, image_options);
			// The stream is consumed by the bounds pass, so the file is reopened for the real
			// decode below.
			stream.close();
			stream = null;
			
			int scale = 1; 
			// Grows the sample size in powers of two until one more halving would drop both sides
			// to MAX_IMAGE_RESOLUTION or below, so the decoded bitmap stays at least that large on
			// its long side. Example: 5000x3000 gives scale 2, decoding about 2500x1500, which the
			// matrix below then shrinks to 2048 wide.
			while ((image_options.outHeight / scale / 2  > MAX_IMAGE_RESOLUTION)
			   ||  (image_options.outWidth / scale / 2 > MAX_IMAGE_RESOLUTION))
				scale *= 2;
			
			// A fresh Options object ensures inJustDecodeBounds is false for the pixel decode.
			image_options = new BitmapFactory.Options();
			image_options.inSampleSize = scale;
			stream = new FileInputStream(f);
			full_bitmap = BitmapFactory.decodeStream(stream, null, image_options);
			if (full_bitmap == null)
				return null;
			if (full_bitmap.getWidth() > MAX_IMAGE_RESOLUTION || full_bitmap.getHeight() > MAX_IMAGE_RESOLUTION)
			{
				// Uses the smaller factor so both sides fit within MAX_IMAGE_RESOLUTION while
				// keeping the aspect ratio.
				float zoom = Math.min((float)MAX_IMAGE_RESOLUTION / full_bitmap.getWidth(), (float)MAX_IMAGE_RESOLUTION / full_bitmap.getHeight());
				// Scale is applied before rotation, so the fit is computed on the unrotated width
				// and height.
				transform.postScale(zoom, zoom);
			}
			try
			{
				// Orientation is read from the file's EXIF tag; values other than 90, 180 and 270
				// leave the image unrotated.
				ExifInterface exif = new ExifInterface(image_path);
				switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED))
				{
					case ExifInterface.ORIENTATION_ROTATE_90:
					{
						transform.postRotate(90);
						break;
					}
					
					case ExifInterface.ORIENTATION_ROTATE_180:
					{
						transform.postRotate(180);
						break;
					}
					
					case ExifInterface.ORIENTATION_ROTATE_270:
					{
						transform.postRotate(270);
						break;
					}
				}
			}
			catch (IOException e)
			{
				return null;
			}
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			if (stream != null)
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					return null;
				}
		}

		// One createBitmap applies scale and rotation together with filtering. It may return the
		// source itself when the matrix is identity, hence the identity check before recycling.
		Bitmap transform_bitmap = Bitmap.createBitmap(full_bitmap, 0, 0, full_bitmap.getWidth(), full_bitmap.getHeight(), transform, true);
		if (full_bitmap != transform_bitmap)
			full_bitmap.recycle();
		return transform_bitmap;
	}

	/** Get bitmap for the Uri
	 * May scale the image to some fixed max resolution.
	 * @param context
	 * @param uri
	 * @return	resized bitmap or null, if error occurred.
	 */
	public static Bitmap getImage(Context context, Uri uri)
	{
		InputStream stream = null;
		Bitmap full_bitmap = null;
		Matrix transform = new Matrix();
		try
		{
			BitmapFactory.Options image_options = new BitmapFactory.Options();
			image_options.inJustDecodeBounds = true;
			stream = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(stream, null, image_options);
			stream.close();
			stream = null;
			
			int scale = 1; 
			// Same power-of-two sample size rule as the file variant.
			while ((image_options.outHeight / scale / 2  > MAX_IMAGE_RESOLUTION) || (image_options.outWidth / scale / 2 > MAX_IMAGE_RESOLUTION))
				scale *= 2;
			
			image_options = new BitmapFactory.Options();
			image_options.inSampleSize = scale;
			stream = context.getContentResolver().openInputStream(uri);
			full_bitmap = BitmapFactory.decodeStream(stream, null, image_options);
			if (full_bitmap == null)
				return null;
			if (full_bitmap.getWidth() > MAX_IMAGE_RESOLUTION || full_bitmap.getHeight() > MAX_IMAGE_RESOLUTION)
			{
				float zoom = Math.min((float)MAX_IMAGE_RESOLUTION / full_bitmap.getWidth(), (float)MAX_IMAGE_RESOLUTION / full_bitmap.getHeight());
				transform.postScale(zoom, zoom);
			}
			// Rotation comes from the MediaStore orientation column, which is in degrees; 0 is
			// used when the query yields no single row.
			transform.postRotate(getOrientation(context, uri));
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			if (stream != null)
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					return null;
				}
		}

		Bitmap transform_bitmap = Bitmap.createBitmap(full_bitmap, 0, 0, full_bitmap.getWidth(), full_bitmap.getHeight(), transform, true);
		if (full_bitmap != transform_bitmap)
			full_bitmap.recycle();
		return transform_bitmap;
	}

	/** Create new thumb for given portal photo.
	 * @param image_resolution
	 * @param full Full image which will be converted to thumb.
	 * @param frame Bitmap for frame that should be placed on edges of the thumb.
	 * @param portal Parameters of the portal.
	 * @return new Bitmap instance
	 */
	public static Bitmap createThumb(int image_resolution, PicturePortalFile.Image full, Bitmap frame, PicturePortalFile.Portal portal)
	{
		// Create canvas with desired resolution
		Bitmap thumb = Bitmap.createBitmap(image_resolution, image_resolution, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(thumb);
		// Calculate destination rect
		RectF screen_rect = new RectF(0, 0, image_resolution, image_resolution);
		// Calculate source rect
		RectF rect = new RectF(0, 0, 1.0f, 1.0f);
		// Convert coordinates to destination screen scale.
		Matrix matrix = new Matrix();
		// Maps the unit square onto the square thumb, so all later drawing works in 0..1
		// coordinates.
		matrix.setRectToRect(rect, screen_rect, Matrix.ScaleToFit.CENTER);
		Matrix portal_matrix = new Matrix();
		portal_matrix.postTranslate(portal.offset_x, portal.offset_y);
		// Scaling about the origin after the translate keeps the portal offset unscaled.
		portal_matrix.preScale(portal.scale, portal.scale, 0.0f, 0.0f);

		// Draw and apply transform. 
		canvas.concat(matrix);
		
		// Draw image
		canvas.drawBitmap(full.bitmap, null, rect, null);
		
		// Apply portal transform.
		canvas.concat(portal_matrix);
		
		// Apply transform and draw frame.
		canvas.rotate(portal.rotation);
		// Centres the frame on the portal origin so the rotation above turns it about its middle.
		canvas.translate(-0.5f, -0.5f);
		// Enlarges the frame by FRAME_WIDTH on every side. Example: with 1/16 the frame spans
		// -0.5625..0.5625 in portal units.
		canvas.translate(-FRAME_WIDTH, -FRAME_WIDTH);
		canvas.scale(1.0f + 2 * FRAME_WIDTH, 1.0f + 2 * FRAME_WIDTH);
		canvas.drawBitmap(frame, null, rect, null);

		// Return result
		return thumb;
	}
	
	public static int getOrientation(Context context, Uri photoUri)
	{
	    Cursor cursor = context.getContentResolver().query(photoUri,
	            new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

	    try
	    {
	        // Only a single-row result is trusted; empty or multiple rows give 0 degrees.
	        if (cursor != null && cursor.getCount() == 1)
	        {
	            cursor.moveToFirst();
	            return cursor.getInt(0);
	        }

	        return 0;
	    }
	    finally
	    {
	        if (cursor != null)
	            cursor.close();
	    }
	}

}
