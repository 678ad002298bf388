/*
 * Reads and writes picture portal files, a tagged binary format kept in the PicturePortals
 * directory on external storage, and moves them to and from an HTTP server. createFile writes the
 * PICTUREPORTAL tag and a version int, then a NAME section padded to a fixed 64 bytes, then OPTS,
 * PICT and PORT sections. Each section after NAME opens with a writeUTF tag and an int byte count,
 * so the readers can step over sections they don't want by that count. appendFile adds further
 * PICT and PORT pairs at the end. The update methods walk the sections with a RandomAccessFile and
 * overwrite fixed-size payloads in place, while deleteImage copies the surviving sections to a
 * temporary file and renames it over the original.
 */
package net.velrato.PicturePortalBase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Holds only static members and nested types. Most methods find their file by a name relative to
 * the PicturePortals directory on external storage.
 */
public abstract class PicturePortalFile {
	
	/**
	 * Written after the opening tag; the readers log it but make no decision based on it.
	 */
	public static final int VERSION = 1;
		
	/**
	 * getPortalFiles and getPortalFileIDs filter on this extension. getHttp and postHttp append it
	 * to a bare name, while the other methods expect the name with its extension already on.
	 */
	public static final String FILENAME_EXT         = "pp";
	/**
	 * Stem for getFreeFileName, which appends a number, giving names like MyPortal4.
	 */
	public static final String FILENAME_DEFAULT     = "MyPortal";
	/**
	 * Stem for getNextFileName, which names downloaded files PP2, PP3 and so on.
	 */
	public static final String FILENAME_PP          = "PP";
	
	public static final String DIRECTORY            = "PicturePortals";
	
	/**
	 * Section tags are written with writeUTF, so on disk each one is a two-byte length followed by
	 * its characters, and readers compare them exactly.
	 */
	public static final String ID_PICTUREPORTAL     = "PICTUREPORTAL";
	public static final String ID_NAME              = "NAME";
	public static final String ID_OPTIONS           = "OPTS";
	public static final String ID_PORTAL            = "PORT";
	public static final String ID_PICTURE           = "PICT";
	
	/**
	 * Status codes from createFile, appendFile, deleteFile and deleteImage; only FILE_SUCCESS is
	 * positive. deleteImage uses FILE_NOT_VALID internally but reports it as FILE_FAILURE.
	 */
	public static final int FILE_SUCCESS              = 1;
	public static final int FILE_FAILURE              = 0;
	public static final int FILE_NO_EXTERNAL_STORAGE  = -1;
	public static final int FILE_DOES_NOT_EXIST       = -2;
	public static final int FILE_NOT_VALID            = -3;
	
	public static final String DEFAULT_POST_SERVER  = "http://portal-upload.example/upload.php";

	/**
	 * isValidFileName rejects a name containing any of these characters.
	 */
	public final static String RESERVED_CHARS = "|\\?*<\":>+[]/'";
	
	/**
	 * Size of the NAME field, including writeUTF's two-byte length prefix. The padding keeps every
	 * later section at the same offset whatever the name, which lets updateName and
	 * updateAllPortals rewrite the name in place.
	 */
	public static final int NAME_MAX_SIZE = 64; // Bytes
	
	/**
	 * Defaults for the no-argument PortalOptions and Portal constructors, and so for the sections
	 * that createFile and appendFile write.
	 */
	public static final long DEFAULT_MODE = PortalOptions.MODE_FORWARD; 
	public static final long DEFAULT_SPEED = 15;
	
	public static final float DEFAULT_OFFSET_X = 0.5f;
	public static final float DEFAULT_OFFSET_Y = 0.5f;
	public static final float DEFAULT_ROTATION = 0.0f;
	public static final float DEFAULT_SCALE = 0.25f;
	public static final long DEFAULT_MASK = PicturePortalMasks.MASK_RECT;
	/**
	 * Frame ID 0 in the high 32 bits and all 32 color bits set in the low half, following the
	 * packing in Portal.
	 */
	public static final long DEFAULT_FRAME = Portal.FRAME_CLEAR_ID; 
	
	/**
	 * Payload of the OPTS section: two longs, mode then speed, in that order on disk.
	 */
	public static class PortalOptions {
		/**
		 * 128 bits, written as a section size of 16 bytes covering the two longs.
		 */
		public static final int SIZE = 128; // Bits
		
		/**
		 * Values for mode; readOptions does not check the stored long against them.
		 */
		public static final long MODE_FORWARD         = 0;
		public static final long MODE_REVERSE         = 1;
		public static final long MODE_FORWARD_REVERSE = 2;
		
		public long mode;
		public long speed;
		
		public PortalOptions() {
			mode = DEFAULT_MODE;
			speed = DEFAULT_SPEED;
		}
		
		public PortalOptions(long i_mode, long i_speed) {
			mode = i_mode;
			speed = i_speed;
		}
	}
	
	/**
	 * One picture: its stored dimensions and, once read at a nonzero resolution, a square bitmap
	 * of resolution pixels a side.
	 */
	public static class Image {
		/**
		 * 64 bits, the two ints width and height that come before the JPEG bytes. writeImage adds
		 * these 8 bytes to the section size and readImage subtracts them.
		 */
		public static int SIZE = 64;
		public Bitmap bitmap;
		public int width;
		public int height;
		public int resolution;
		
		public Image() {
			bitmap = null;
		}
		
		/**
		 * True for portrait and also for square images, since only width greater than height
		 * counts as horizontal.
		 */
		public boolean isVertical() {
			if (width > height) {
				return false;
			}
			return true;
		}
		
		/**
		 * Scales the longer side to 1: 300 by 600 gives 0.5, and 800 by 400 gives 1. With width
		 * and height both 0 the float division yields NaN.
		 */
		public float getWidthRatio() {
			if (width > height) {
				return 1.0f;
			} else {
				return ((float) width / height);
			}
		}
		
		/**
		 * Mirror of getWidthRatio: 800 by 400 gives 0.5, and any image no wider than it is tall
		 * gives 1.
		 */
		public float getHeightRatio() {
			if (width > height) {
				return ((float) height / width);
			} else {
				return 1.0f;
			}
		}
		
		/**
		 * Frees the bitmap's pixels once. The reference is cleared only when this call does the
		 * recycling, so a bitmap recycled elsewhere stays referenced.
		 */
		public void recycle() {
			if (bitmap != null) {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
					bitmap = null;
				}
			}
		}
	}
	
	/**
	 * Placement of the portal over its picture, stored as the 32-byte PORT payload. Offsets, scale
	 * and rotation are floats, and mask and frame are longs.
	 */
	public static class Portal {
		/**
		 * 256 bits: four 4-byte floats plus two 8-byte longs, 32 bytes in all. Because this size
		 * never varies, updatePortal and updateAllPortals can overwrite a portal in place.
		 */
		public static final int SIZE = 256;
		
		/**
		 * The frame long packs a frame ID in its high 32 bits and a color in its low 32 bits.
		 * ANDing with FRAME_CLEAR_ID keeps the color and clears the ID; FRAME_CLEAR_COLOR does the
		 * reverse.
		 */
		public static final long FRAME_CLEAR_ID    = 0x00000000ffffffffL;
		public static final long FRAME_CLEAR_COLOR = 0xffffffff00000000L;
		
		public float offset_x;
		public float offset_y;
		public float rotation;
		public float scale;
		public long mask;
		public long frame;
		
		public Portal() {
			offset_x = DEFAULT_OFFSET_X;
			offset_y = DEFAULT_OFFSET_Y;
			rotation = DEFAULT_ROTATION;
			scale = DEFAULT_SCALE;
			
			mask = DEFAULT_MASK;
			frame = DEFAULT_FRAME;
		}
		
		/**
		 * Copy constructor; every field is a primitive, so the copy shares no state with p.
		 */
		public Portal(Portal p) {
			mask = p.mask;
			frame = p.frame;
			
			offset_x = p.offset_x;
			offset_y = p.offset_y;
			rotation = p.rotation;
			scale = p.scale;
		}
		
		public Portal(float i_offset_x, float i_offset_y, float i_rotation, float i_scale, long i_mask, long i_frame) {
			offset_x = i_offset_x;
			offset_y = i_offset_y;
			rotation = i_rotation;
			scale = i_scale;
			mask = i_mask;
			frame = i_frame;
		}
		
		/**
		 * Keeps the color half, then ORs the ID into the high half. For example, id 3 with color
		 * 0xFF00FF00 gives 0x00000003FF00FF00.
		 */
		public void setFrameID(int id) {
			frame &= FRAME_CLEAR_ID;
			frame |= ((long) id) << 32;
		}
		
		/**
		 * The arithmetic shift brings the high half down along with copies of the sign bit. The
		 * mask removes those copies, and the int cast restores the stored id, so an id of -1
		 * round-trips.
		 */
		public int getFrameID() {
			return (int) (FRAME_CLEAR_ID & (frame >> 32));
		}
		
		/**
		 * Masking color with 0xffffffffL stops sign extension. An opaque color such as 0xFF0000FF
		 * is a negative int and would otherwise set all 32 ID bits when ORed in.
		 */
		public void setFrameColor(int color) {
			frame &= FRAME_CLEAR_COLOR;
			frame |= 0xffffffffL & color;
		}
		
		/**
		 * The low 32 bits are cast back to int, so a color with its top bit set comes back
		 * negative, matching what setFrameColor received.
		 */
		public int getFrameColor() {
			return (int) (frame & FRAME_CLEAR_ID);
		}
	}
	
	/**
	 * Pairs a file's name on disk, extension included, with the name stored in its NAME section.
	 */
	public static class PortalFileID {
		public String file_name;
		public String portal_name;
		
		public PortalFileID(String file_name, String portal_name) {
			this.file_name = file_name;
			this.portal_name = portal_name;
		}
	}
	
	/**
	 * Only the fully mounted state counts; a read-only mount reports a different state and is
	 * treated as no storage.
	 */
	public static boolean hasExternalStorage() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	// Only returns a list of files we know about - will this be a problem?
	public static ArrayList<String> getPortalFiles() {
		ArrayList<String> filenames = new ArrayList<String>();
		
		// Returns an empty list, never null, when storage is unmounted or the directory can't be
		// listed. Names keep their extension and come in File.list order, which is unspecified.
		if (hasExternalStorage()) {
			File picture_portal_dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY);
			String [] children = picture_portal_dir.list();
			
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					// A leftover name.pp.temp from deleteImage ends in .temp and so is not listed.
					if (children[i].endsWith("." + PicturePortalFile.FILENAME_EXT)) {
						filenames.add(children[i]);
					}
				}
			}
		}
		
		return filenames;
	}
	
	// Only returns a list of files we know about - will this be a problem?
	public static ArrayList<PortalFileID> getPortalFileIDs() {
		ArrayList<PortalFileID> files = new ArrayList<PortalFileID>();
		
		if (hasExternalStorage()) {
			File picture_portal_dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY);
			String [] children = picture_portal_dir.list();
			
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					if (children[i].endsWith("." + PicturePortalFile.FILENAME_EXT)) {
						files.add(new PortalFileID(children[i], null));
					}
				}
			}
		}
		
		// Second pass: each collected file is opened by loadName, so this costs one file open per
		// portal. portal_name stays null for a file loadName can't read or whose header tags don't
		// match.
		for (int i = 0; i < files.size(); i++) {
			files.get(i).portal_name = loadName(files.get(i).file_name);
		}
		
		return files;
	}
	
	// Opens given file for writting
	public static int createFile(String filename, String portal_name, Bitmap bitmap) {
		// Returns FILE_NO_EXTERNAL_STORAGE when storage is unmounted. It returns FILE_FAILURE when
		// bitmap is null, in which case no file is created, and also on any I/O error.
		int result = FILE_FAILURE;
		
		if (!hasExternalStorage()) {
			result = FILE_NO_EXTERNAL_STORAGE;
		} else {
			// Create file
			File picture_portal_dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY);
			// Creates the directory on first use. The boolean result is not checked; a failure
			// shows up as the FileOutputStream error below.
			picture_portal_dir.mkdirs();
			
			File file = new File(picture_portal_dir, filename);
			
			// Create our class here
			Image image = new Image();
			image.bitmap = bitmap;
			if (image.bitmap != null) {
				image.width = image.bitmap.getWidth();
				image.height = image.bitmap.getHeight();
				
				// Now save the image in the file
				OutputStream os = null;
				DataOutputStream dos;
				try {
					// Setup the data streams for easy output
					os = new FileOutputStream(file);
					dos = new DataOutputStream(os);
					Log.d(PicturePortalFile.class.getName(), "createFile - Stream opened");
					
					// Write Header Information
					dos.writeUTF(PicturePortalFile.ID_PICTUREPORTAL);
					dos.writeInt(VERSION);
					
					writeName(dos, portal_name);
					writeOptions(dos, new PortalOptions());
					
					Log.d(PicturePortalFile.class.getName(), "createFile - Options written");
					
					writeImage(dos, image);
					
					Log.d(PicturePortalFile.class.getName(), "createFile - Image written");
					
					writePortal(dos, new Portal());
					
					Log.d(PicturePortalFile.class.getName(), "createFile - Portal written");
					
					// Close stream and any other opened resources
					dos.close();
					os.close();
					result = FILE_SUCCESS;
				} catch (IOException e) {
					Log.d(PicturePortalFile.class.getName(), "createFile - Exception Occured: " + e.getMessage());
				} finally {
					close(os);
				}
			}
		}
		
		return result;
	}
	
	// Opens given file for writting
	public static int appendFile(String filename, Bitmap bitmap) {
		// Unlike createFile, the file must already exist. The new picture and a default portal go
		// after the last byte as a PICT then PORT pair, so picture n and portal n stay paired.
		int result = FILE_FAILURE;
		
		if (!hasExternalStorage()) {
			result = FILE_NO_EXTERNAL_STORAGE;
		} else {
			// Create file
			File picture_portal_dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY);
			picture_portal_dir.mkdirs();
			
			File file = new File(picture_portal_dir, filename);
			if (!file.exists()) {
				result = FILE_DOES_NOT_EXIST;
				return result;
			}
			
			// Create our class here
			Image image = new Image();
			image.bitmap = bitmap;
			if (image.bitmap != null) {
				image.width = image.bitmap.getWidth();
				image.height = image.bitmap.getHeight();
				
				// Now save the image in the file
				RandomAccessFile raf = null;
				// This length, taken before anything is written, is both the seek target and the
				// size restored on failure.
				long length = file.length();
				
				try {
					// Setup the data streams for easy output
					raf = new RandomAccessFile(file, "rw");
					raf.seek(length);
					Log.d(PicturePortalFile.class.getName(), "appendFile - Stream opened");
					
					// write_id is true because these are new sections. The update methods pass
					// false instead, to overwrite a payload whose tag they have just read.
					writeImage(raf, image, true);
					
					Log.d(PicturePortalFile.class.getName(), "appendFile - Image written");
					
					writePortal(raf, new Portal(), true);
					
					Log.d(PicturePortalFile.class.getName(), "appendFile - Portal written");
					
					// Close stream and any other opened resources
					raf.close();
					result = FILE_SUCCESS;
				} catch (IOException e) {
					// Cut off what was partly appended, so the file keeps its whole sections
					try {
						if (raf != null) {
							raf.setLength(length);
						}
					} catch (IOException e2) {
					}
				} finally {
					close(raf);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Reads only the header and the NAME section. Returns null when the file is missing, the
	 * opening tag differs, the second section isn't NAME, or a read fails. External storage state
	 * is not checked here.
	 */
	public static String loadName(String filename) {
		String result = null;
		String name = null;
		
		// Open up the given file
		File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY, filename);
		if (file.exists()) {
			InputStream is;
			DataInputStream dis;
			
			try {
				// Setup the data streams for easy input
				is = new FileInputStream(file);
				dis = new DataInputStream(is);
				Log.d(PicturePortalFile.class.getName(), "loadName - loadImages File opened");
				
				String id_section;
				
				// Read header information
				id_section = dis.readUTF();
				// A compareTo result of 0 means the strings are equal. With a different opening
				// tag, name stays null and null is returned.
				if (ID_PICTUREPORTAL.compareTo(id_section) == 0) {
					Log.d(PicturePortalFile.class.getName(), "loadName - Valid file");
					
					int version;
					version = dis.readInt();
					Log.d(PicturePortalFile.class.getName(), "loadName - Version: " + version);
					
					id_section = dis.readUTF();
					if (ID_NAME.compareTo(id_section) == 0) {
						name = readName(dis);
						
						Log.d(PicturePortalFile.class.getName(), "loadName - Name: " + name);
					}
				}
				
				dis.close();
				is.close();
				
				result = name;
			} catch (IOException e) {
			}
		}
	
		return result;
	}
	
	/**
	 * Collects the pictures in file order. Returns null for a missing file, a wrong opening tag, a
	 * picture that fails to decode, or an unknown tag. An empty list means the second section
	 * isn't NAME. Otherwise it returns the list built up to end of file. With resolution 0 the
	 * entries carry only width and height, with no bitmap.
	 */
	public static ArrayList<Image> loadImages(String filename, int resolution) {
		ArrayList<Image> images_list = new ArrayList<Image>();
		
		// Open up the given file
		File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY, filename);
		if (!file.exists()) {
			images_list = null;
		} else {
			// Just read in the images
			InputStream is = null;
			DataInputStream dis;
			
			try {
				// Setup the data streams for easy input
				is = new FileInputStream(file);
				dis = new DataInputStream(is);
				Log.d(PicturePortalFile.class.getName(), "loadImages - loadImages File opened");
				
				String id_section;
				id_section = new String();
				
				// Read header information
				int id_size;
				id_section = dis.readUTF();
				if (ID_PICTUREPORTAL.compareTo(id_section) == 0) {
					Log.d(PicturePortalFile.class.getName(), "loadImages - Valid file");
					int version;
					version = dis.readInt();
					Log.d(PicturePortalFile.class.getName(), "loadImages - Version: " + version);
					
					id_section = dis.readUTF();
					if (ID_NAME.compareTo(id_section) == 0) {
						String name = readName(dis);
						
						Log.d(PicturePortalFile.class.getName(), "loadImages - Name: " + name);
						
						// Each pass reads one tag and consumes its whole section, so the next pass
						// starts at the next tag. A null from readImage or an unknown tag sets the
						// list to null, which ends the loop and becomes the result.
						while (images_list != null) {
							id_section = dis.readUTF();
							if (id_section == null) {
								// We are done reading the file
								break;
							}
							Log.d(PicturePortalFile.class.getName(), "loadImages - read ID: " + id_section);
							
							if (id_section.compareTo(ID_PICTURE) == 0) { // Found a picture
								Log.d(PicturePortalFile.class.getName(), "loadImages - reading a picture");
								
								Image image = readImage(dis, resolution);
								
								if (image == null) {
									// Some invalid data was recieved, return NULL
									images_list = null;
								} else {
									Log.d(PicturePortalFile.class.getName(), "loadImages - Adding image to array");
									images_list.add(image);
								}
							} else if (id_section.compareTo(ID_OPTIONS) == 0) { // Found portal options
								// OPTS and PORT payloads are stepped over by their stored size, so
								// their contents don't matter here.
								id_size = dis.readInt();
								Log.d(PicturePortalFile.class.getName(), "loadImages - Found portal options...skipping " + id_size + " bytes");
								dis.skipBytes(id_size);
							} else if (id_section.compareTo(ID_PORTAL) == 0) { // Found a Portal
								id_size = dis.readInt();
								Log.d(PicturePortalFile.class.getName(), "loadImages - Found a portal...skipping " + id_size + " bytes");
								dis.skipBytes(id_size);
							} else { // Uknown section found, return NULL
								Log.d(PicturePortalFile.class.getName(), "loadImages - Unknown section. Exit.");
								images_list = null;
							}
						}
					}
				} else {
					images_list = null;
				}
				
				// Close stream and any other opened resources
				dis.close();
				is.close();
			} catch (IOException e) {
			} finally {
				// The sections are read until the end of the file throws
				close(is);
			}
		}
		
		return images_list;
	}
	
	// Returns the bitmap at the given index
	public static Image loadImage(String filename, long index, int resolution) {
		// index counts PICT sections from 0 in file order. Returns null when the file is missing,
		// no picture has that index, or the chosen picture fails to decode; in that last case the
		// loop keeps reading until end of file. Resolution 0 still gives a non-null image without
		// a bitmap.
		Image image = null;
		
		// Open up the given file
		File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY, filename);
		if (!file.exists()) {
			image = null;
		} else {
			// Just read in the images
			InputStream is;
			DataInputStream dis;
			
			try {
				// Setup the data streams for easy input
				is = new FileInputStream(file);
				dis = new DataInputStream(is);
				Log.d(PicturePortalFile.class.getName(), "loadImage - loadImages File opened");
				
				String id_section;
				id_section = new String();
				
				// Read header information
				long current_index = 0;
				int id_size;
				id_section = dis.readUTF();
				if (ID_PICTUREPORTAL.compareTo(id_section) == 0) {
					Log.d(PicturePortalFile.class.getName(), "loadImage - Valid file");
					int version;
					version = dis.readInt();
					Log.d(PicturePortalFile.class.getName(), "loadImage - Version: " + version);
					
					id_section = dis.readUTF();
					if (ID_NAME.compareTo(id_section) == 0) {
						String name = readName(dis);
						
						Log.d(PicturePortalFile.class.getName(), "loadImage - Name: " + name);
						
						while (image == null) {
							id_section = dis.readUTF();
							if (id_section == null) {
								// We are done reading the file
								break;
							}
							Log.d(PicturePortalFile.class.getName(), "loadImage - read ID: " + id_section);
							
							if (id_section.compareTo(ID_PICTURE) == 0) { // Found a picture
								// A matching picture is read in full; any other is skipped by its
								// size field, which readImage would otherwise consume.
								// current_index advances either way, so index 2 is the third PICT
								// whatever OPTS or PORT sections lie between.
								if (index == current_index) { // Matches the index we are looking for
									Log.d(PicturePortalFile.class.getName(), "loadImage - reading a picture");
									
									image = readImage(dis, resolution);
								} else { // Doesn't match our index, skip
									id_size = dis.readInt();
									Log.d(PicturePortalFile.class.getName(), "loadImage - Image found. No index match...skipping " + id_size + " bytes");
									dis.skipBytes(id_size);
								}
								
								current_index++;
							} else if (id_section.compareTo(ID_OPTIONS) == 0) { // Found portal options
								id_size = dis.readInt();
								Log.d(PicturePortalFile.class.getName(), "loadImage - Found portal options...skipping " + id_size + " bytes");
								dis.skipBytes(id_size);
							} else if (id_section.compareTo(ID_PORTAL) == 0) { // Found a Portal
								id_size = dis.readInt();
								Log.d(PicturePortalFile.class.getName(), "loadImage - Found a portal...skipping " + id_size + " bytes");
								dis.skipBytes(id_size);
							}
						}
					}
				}
				
				// Close stream and any other opened resources
				dis.close();
				is.close();
			} catch (IOException e) {
			}
		}
		
		return image;
	}
	
	/**
	 * Same walk as loadImages, but keeps the PORT payloads. Returns the portals in file order;
	 * null for a missing file, a wrong opening tag or an unknown tag; and an empty list when the
	 * second section isn't NAME.
	 */
	public static ArrayList<Portal> loadPortals(String filename) {
		ArrayList<Portal> portals_list = new ArrayList<Portal>();
		
		// Open up the given file
		File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY, filename);
		if (!file.exists()) {
			portals_list = null;
		} else {
			// Just read in the portals
			InputStream is = null;
			DataInputStream dis;
			
			try {
				// Setup the data streams for easy input
				is = new FileInputStream(file);
				dis = new DataInputStream(is);
				Log.d(PicturePortalFile.class.getName(), "loadImages - loadImages File opened");
				
				String id_section;
				id_section = new String();
				
				// Read header information
				int id_size;
				id_section = dis.readUTF();
				if (ID_PICTUREPORTAL.compareTo(id_section) == 0) {
					Log.d(PicturePortalFile.class.getName(), "loadPortals - Valid file");
					int version;
					version = dis.readInt();
					Log.d(PicturePortalFile.class.getName(), "loadPortals - Version: " + version);
					
					id_section = dis.readUTF();
					if (ID_NAME.compareTo(id_section) == 0) {
						String name = readName(dis);
						
						Log.d(PicturePortalFile.class.getName(), "loadPortals - Name: " + name);
						
						while (portals_list != null) {
							id_section = dis.readUTF();
							if (id_section == null) {
								// We are done reading the file
								break;
							}
							Log.d(PicturePortalFile.class.getName(), "loadPortals - read ID: " + id_section);
							
							if (id_section.compareTo(ID_PICTURE) == 0) { // Found a picture
								id_size = dis.readInt();
								Log.d(PicturePortalFile.class.getName(), "loadPortals - Found an image...skipping " + id_size + " bytes");
								dis.skipBytes(id_size);
							} else if (id_section.compareTo(ID_OPTIONS) == 0) { // Found portal options
								id_size = dis.readInt();
								Log.d(PicturePortalFile.class.getName(), "loadPortals - Found portal options...skipping " + id_size + " bytes");
								dis.skipBytes(id_size);
							} else if (id_section.compareTo(ID_PORTAL) == 0) { // Found a Portal
								Log.d(PicturePortalFile.class.getName(), "loadPortals - Found a portal!");
								
								// readPortal reads exactly the 32-byte layout that writePortal
								// produces, leaving the stream at the next tag.
								Portal portal = readPortal(dis);
								
								if (portal == null) {
									// Some invalid data was recieved, return NULL
									portals_list = null;
								} else {
									Log.d(PicturePortalFile.class.getName(), "loadPortals - Adding portal to array");
									portals_list.add(portal);
								}
							} else { // Uknown section found, return NULL
								Log.d(PicturePortalFile.class.getName(), "loadPortals - Unknown section. Exit.");
								portals_list = null;
							}
						}
					}
				} else {
					portals_list = null;
				}
				
				// Close stream and any other opened resources
				dis.close();
				is.close();
			} catch (IOException e) {
			} finally {
				// The sections are read until the end of the file throws
				close(is);
			}
		}
		
		return portals_list;
	}
	
	// Returns the options stored in the file
	public static PortalOptions loadOptions(String filename) {
		// Returns the first OPTS section found. Returns null when the file is missing, its opening
		// tag differs, or end of file comes before any OPTS section.
		PortalOptions options = null;
		
		// Open up the given file
		File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY, filename);
		if (!file.exists()) {
			options = null;
		} else {
			// Just read in the options
			InputStream is;
			DataInputStream dis;
			
			try {
				// Setup the data streams for easy input
				is = new FileInputStream(file);
				dis = new DataInputStream(is);
				Log.d(PicturePortalFile.class.getName(), "loadOptions - File opened");
				
				String id_section;
				id_section = new String();
				
				// Read header information
				int id_size;
				id_section = dis.readUTF();
				if (ID_PICTUREPORTAL.compareTo(id_section) == 0) {
					Log.d(PicturePortalFile.class.getName(), "loadOptions - Valid file");
					int version;
					version = dis.readInt();
					Log.d(PicturePortalFile.class.getName(), "loadOptions - Version: " + version);
					
					id_section = dis.readUTF();
					if (ID_NAME.compareTo(id_section) == 0) {
						String name = readName(dis);
						
						Log.d(PicturePortalFile.class.getName(), "loadOptions - Name: " + name);
						
						while (options == null) {
							id_section = dis.readUTF();
							if (id_section == null) {
								// We are done reading the file
								break;
							}
							Log.d(PicturePortalFile.class.getName(), "loadOptions - read ID: " + id_section);
							
							if (id_section.compareTo(ID_PICTURE) == 0) { // Found a picture
								id_size = dis.readInt();
								Log.d(PicturePortalFile.class.getName(), "loadOptions - Found an image...skipping " + id_size + " bytes");
								dis.skipBytes(id_size);
							} else if (id_section.compareTo(ID_OPTIONS) == 0) { // Found portal options
								// readOptions consumes the size and both longs, and its non-null
								// result ends the loop.
								options = readOptions(dis);
							} else if (id_section.compareTo(ID_PORTAL) == 0) { // Found a Portal
								id_size = dis.readInt();
								Log.d(PicturePortalFile.class.getName(), "loadOptions - Found a portal...skipping " + id_size + " bytes");
								dis.skipBytes(id_size);
							} else { // Uknown section found, return NULL
								Log.d(PicturePortalFile.class.getName(), "loadOptions - Unknown section. Exit.");
								options = null;
							}
						}
					}
				} else {
					options = null;
				}
				
				// Close stream and any other opened resources
				dis.close();
				is.close();
			} catch (IOException e) {
			}
		}
		
		return options;
	}
	
	/**
	 * Rewrites the stored name in place. After the NAME tag the file pointer sits on the name
	 * field, and writeName with write_id false overwrites exactly NAME_MAX_SIZE bytes, so no later
	 * section moves. A name too long is truncated to fit. Nothing is written if the file is
	 * missing or its tags don't match, and I/O errors are ignored.
	 */
	public static void updateName(String filename, String name) {
		// Get the given file
		File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY, filename);
		if (file.exists()) {
			RandomAccessFile raf;
			
			try {
				raf = new RandomAccessFile(file, "rw");
				Log.d(PicturePortalFile.class.getName(), "updateName - File opened");
				
				String id_section;
				
				// Read header information
				id_section = raf.readUTF();
				if (ID_PICTUREPORTAL.compareTo(id_section) == 0) {
					Log.d(PicturePortalFile.class.getName(), "updateName - Valid file");
					int version;
					version = raf.readInt();
					Log.d(PicturePortalFile.class.getName(), "updateName - Version: " + version);
					
					id_section = raf.readUTF();
					if (ID_NAME.compareTo(id_section) == 0) {
						
						writeName(raf, name, false);
						
					}
				}
				
				// Close stream and any other opened resources
				raf.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Finds the first OPTS section and overwrites its size and both longs in place; write_id is
	 * false because the tag has just been read. The payload is a fixed 16 bytes, so the layout is
	 * unchanged. Reaching end of file without an OPTS section writes nothing.
	 */
	public static void updateOptions(String filename, PortalOptions options) {
		// Get the given file
		File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY, filename);
		if (file.exists()) {
			RandomAccessFile raf;
			
			try {
				raf = new RandomAccessFile(file, "rw");
				Log.d(PicturePortalFile.class.getName(), "updateOptions - File opened");
				
				String id_section;
				id_section = new String();
				
				// Read header information
				int id_size;
				id_section = raf.readUTF();
				if (ID_PICTUREPORTAL.compareTo(id_section) == 0) {
					Log.d(PicturePortalFile.class.getName(), "updateOptions - Valid file");
					int version;
					version = raf.readInt();
					Log.d(PicturePortalFile.class.getName(), "updateOptions - Version: " + version);
					
					id_section = raf.readUTF();
					if (ID_NAME.compareTo(id_section) == 0) {
						// The name itself must be read, not just its tag, to move the pointer past
						// the padded 64-byte field to the first section.
						String name = readName(raf);
						Log.d(PicturePortalFile.class.getName(), "updateOptions - Name: " + name);
						
						boolean done = false;
						while (!done) {
							id_section = raf.readUTF();
							if (id_section == null) {
								// We are done reading the file
								break;
							}
							Log.d(PicturePortalFile.class.getName(), "updateOptions - read ID: " + id_section);
							
							if (id_section.compareTo(ID_PICTURE) == 0) { // Found a picture
								id_size = raf.readInt();
								Log.d(PicturePortalFile.class.getName(), "updateOptions - Found an image...skipping " + id_size + " bytes");
								raf.skipBytes(id_size);
							} else if (id_section.compareTo(ID_OPTIONS) == 0) { // Found portal options
								
								writeOptions(raf, options, false);
								
								done = true;
							} else if (id_section.compareTo(ID_PORTAL) == 0) { // Found a Portal
								id_size = raf.readInt();
								Log.d(PicturePortalFile.class.getName(), "updateOptions - Found a portal...skipping " + id_size + " bytes");
								raf.skipBytes(id_size);
							} else { // Unknown section found
								Log.d(PicturePortalFile.class.getName(), "updateOptions - Unknown section. Exit.");
							}
						}
					}
				}
				
				// Close stream and any other opened resources
				raf.close();
			} catch (IOException e) {
			}
		}
	}
	
	// Sets the portal at the given index
	public static void updatePortal(String filename, int index, Portal portal) {
		// Get the given file
		File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY, filename);
		if (file.exists()) {
			RandomAccessFile raf;
			
			try {
				raf = new RandomAccessFile(file, "rw");
				Log.d(PicturePortalFile.class.getName(), "updatePortal - File opened");
				
				String id_section;
				id_section = new String();
				
				// Read header information
				int id_size;
				id_section = raf.readUTF();
				if (ID_PICTUREPORTAL.compareTo(id_section) == 0) {
					Log.d(PicturePortalFile.class.getName(), "updatePortal - Valid file");
					int version;
					version = raf.readInt();
					Log.d(PicturePortalFile.class.getName(), "updatePortal - Version: " + version);
					
					id_section = raf.readUTF();
					if (ID_NAME.compareTo(id_section) == 0) {
						String name = readName(raf);
						Log.d(PicturePortalFile.class.getName(), "loadOptions - Name: " + name);
						
						// index counts PORT sections from 0. The matching one is overwritten in
						// place, and its fixed 32-byte size keeps the layout intact. An index past
						// the last portal reaches end of file and changes nothing.
						boolean done = false;
						long current_index = 0;
						while (!done) {
							id_section = raf.readUTF();
							if (id_section == null) {
								// We are done reading the file
								break;
							}
							Log.d(PicturePortalFile.class.getName(), "updatePortal - read ID: " + id_section);
							
							if (id_section.compareTo(ID_PICTURE) == 0) { // Found a picture
								id_size = raf.readInt();
								Log.d(PicturePortalFile.class.getName(), "updatePortal - Found an image...skipping " + id_size + " bytes");
								raf.skipBytes(id_size);
							} else if (id_section.compareTo(ID_OPTIONS) == 0) { // Found portal options
								id_size = raf.readInt();
								Log.d(PicturePortalFile.class.getName(), "updatePortal - Found options...skipping " + id_size + " bytes");
								raf.skipBytes(id_size);
							} else if (id_section.compareTo(ID_PORTAL) == 0) { // Found a Portal
								// On a match the pointer sits on the size field, which writePortal
								// rewrites along with the payload.
								if (index == current_index) {
									writePortal(raf, portal, false);
									done = true;
								} else {
									id_size = raf.readInt();
									Log.d(PicturePortalFile.class.getName(), "updatePortal - Found a portal...skipping " + id_size + " bytes");
									raf.skipBytes(id_size);
								}
								current_index++;
							} else { // Unknown section found
								Log.d(PicturePortalFile.class.getName(), "updatePortal - Unknown section. Exit.");
							}
						}
					}
				}
				
				// Close stream and any other opened resources
				raf.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Rewrites, in place, the name, the options unless options is null, and each PORT payload with
	 * portals.get(n) for the nth portal. portals needs an entry for every PORT section in the
	 * file, because a shortfall makes get throw IndexOutOfBoundsException, which the IOException
	 * catch does not handle. Extra entries are ignored.
	 */
	public static void updateAllPortals(String filename, ArrayList<Portal> portals, String name, PortalOptions options) {
		// Get the given file
		File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY, filename);
		if (file.exists()) {
			RandomAccessFile raf = null;
			
			try {
				raf = new RandomAccessFile(file, "rw");
				Log.d(PicturePortalFile.class.getName(), "updatePortal - File opened");
				
				String id_section;
				id_section = new String();
				
				// Read header information
				int id_size;
				id_section = raf.readUTF();
				if (ID_PICTUREPORTAL.compareTo(id_section) == 0) {
					Log.d(PicturePortalFile.class.getName(), "updatePortal - Valid file");
					int version;
					version = raf.readInt();
					Log.d(PicturePortalFile.class.getName(), "updatePortal - Version: " + version);
					
					id_section = raf.readUTF();
					if (ID_NAME.compareTo(id_section) == 0) {
						// The name is written straight after its tag, so the pointer ends past the
						// padded field, at the first section.
						writeName(raf, name, false);
						
						boolean done = false;
						int current_index = 0;
						while (!done) {
							id_section = raf.readUTF();
							if (id_section == null) {
								// We are done reading the file
								break;
							}
							Log.d(PicturePortalFile.class.getName(), "updatePortal - read ID: " + id_section);
							
							if (id_section.compareTo(ID_PICTURE) == 0) { // Found a picture
								id_size = raf.readInt();
								Log.d(PicturePortalFile.class.getName(), "updatePortal - Found an image...skipping " + id_size + " bytes");
								raf.skipBytes(id_size);
							} else if (id_section.compareTo(ID_OPTIONS) == 0) { // Found portal options
								// With null options the section is skipped by its size; otherwise
								// writeOptions overwrites the size and payload. Either way the
								// pointer ends at the next tag.
								if (options == null) {
									id_size = raf.readInt();
							        raf.skipBytes(id_size);
								} else {
									writeOptions(raf, options, false);
								}
							} else if (id_section.compareTo(ID_PORTAL) == 0) { // Found a Portal
								writePortal(raf, portals.get(current_index), false);
								current_index++;
							} else { // Unknown section found
								Log.d(PicturePortalFile.class.getName(), "updatePortal - Unknown section. Exit.");
							}
						}
					}
				}
				
				// Close stream and any other opened resources
				raf.close();
			} catch (IOException e) {
			} finally {
				// The sections are read until the end of the file throws
				close(raf);
			}
		}
	}
	
	/**
	 * Writes the NAME tag, then a field of exactly NAME_MAX_SIZE bytes: writeUTF's two-byte
	 * length, the encoded name, then zero padding. A 9-character ASCII name takes 11 bytes and
	 * gets 53 zeros. A name too long is cut one char at a time from the end until it fits, so at
	 * most 62 ASCII characters survive. A null name throws NullPointerException in utfLength.
	 */
	public static void writeName(DataOutputStream dos, String name) throws IOException {
		dos.writeUTF(ID_NAME);
		
		int name_length = utfLength(name);
		name_length += 2; // account for length field;
		
		// Lengths come from utfLength rather than String.length because writeUTF uses one to three
		// bytes per char. A name of 40 two-byte chars needs 82 bytes, so it loses 9 chars and ends
		// at 31 chars and 64 bytes.
		while (name_length > NAME_MAX_SIZE) {
			// Dang... we have to truncate
			name = name.substring(0, name.length() - 1);
			name_length = utfLength(name) + 2;
		}
		
		dos.writeUTF(name);
		
		if (name_length < NAME_MAX_SIZE) {
			// Add padding
			for (int i = 0; i < NAME_MAX_SIZE - name_length; i++) {
				dos.writeByte(0);
			}
		}
	}
	
	/**
	 * Same field layout as the stream version. With write_id false it overwrites the field at the
	 * current file pointer, which is how updateName and updateAllPortals replace a name in place.
	 */
	public static void writeName(RandomAccessFile raf, String name, boolean write_id) throws IOException {
		if (write_id) {
			raf.writeUTF(ID_NAME);
		}
		
		int name_length = utfLength(name);
		name_length += 2; // account for length field;
		
		while (name_length > NAME_MAX_SIZE) {
			// Dang... we have to truncate
			name = name.substring(0, name.length() - 1);
			name_length = utfLength(name) + 2;
		}
		
		raf.writeUTF(name);
		
		if (name_length < NAME_MAX_SIZE) {
			// Add padding
			for (int i = 0; i < NAME_MAX_SIZE - name_length; i++) {
				raf.writeByte(0);
			}
		}
	}
	
	/**
	 * The size written is always 16, the two longs that follow, so readers can skip the section
	 * without knowing what it holds.
	 */
	public static void writeOptions(DataOutputStream dos, PortalOptions options) throws IOException {
		dos.writeUTF(ID_OPTIONS);                 // ID_OPTION
		dos.writeInt(PortalOptions.SIZE / 8);     // Section size (bytes)
		dos.writeLong(options.mode);              // Mode
		dos.writeLong(options.speed);             // Speed
	}
	
	/**
	 * With write_id false the caller must be positioned just after an OPTS tag, where this
	 * overwrites the size and both longs.
	 */
	public static void writeOptions(RandomAccessFile raf, PortalOptions options, boolean write_id) throws IOException {
		if (write_id) {
			raf.writeUTF(ID_OPTIONS);                 // ID_OPTION
		}
		raf.writeInt(PortalOptions.SIZE / 8);     // Section size (bytes)
		raf.writeLong(options.mode);              // Mode
		raf.writeLong(options.speed);             // Speed
	}
	
	/**
	 * Disk order is offset_x, offset_y, scale, rotation, mask, frame. readPortal reads in the same
	 * order, so the two must change together.
	 */
	public static void writePortal(DataOutputStream dos, Portal portal) throws IOException {
		dos.writeUTF(ID_PORTAL);                  // ID_PORTAL
		dos.writeInt(Portal.SIZE / 8);            // Section size (bytes)
		
		dos.writeFloat(portal.offset_x);          // Offset X
		dos.writeFloat(portal.offset_y);          // Offset Y
		dos.writeFloat(portal.scale);             // Scale
		dos.writeFloat(portal.rotation);          // Rotation
		dos.writeLong(portal.mask);               // mask ID
		dos.writeLong(portal.frame);              // frame ID
	}
	
	/**
	 * The in-place overwrite in updatePortal and updateAllPortals depends on this writing 4 size
	 * bytes plus a 32-byte payload every time.
	 */
	public static void writePortal(RandomAccessFile raf, Portal portal, boolean write_id) throws IOException {
		if (write_id) {
			raf.writeUTF(ID_PORTAL);                  // ID_PORTAL
		}
		raf.writeInt(Portal.SIZE / 8);            // Section size (bytes)
		
		raf.writeFloat(portal.offset_x);          // Offset X
		raf.writeFloat(portal.offset_y);          // Offset Y
		raf.writeFloat(portal.scale);             // Scale
		raf.writeFloat(portal.rotation);          // Rotation
		raf.writeLong(portal.mask);               // mask ID
		raf.writeLong(portal.frame);              // frame ID
	}
	
	/**
	 * The bitmap is compressed to JPEG at quality 90 in memory first, because the section size
	 * must be known before the bytes are written. The size counts the JPEG plus the 8 bytes of
	 * width and height, so a 50,000-byte JPEG is recorded as 50,008. image.bitmap must not be
	 * null.
	 */
	public static void writeImage(DataOutputStream dos, Image image) throws IOException {
		// Let's compress the image a bit
		ByteArrayOutputStream image_buffer = new ByteArrayOutputStream();
		image.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, image_buffer);
		
		dos.writeUTF(ID_PICTURE);                   // ID_PICTURE
		dos.writeInt(image_buffer.size() + (Image.SIZE / 8));    // Section size
		dos.writeInt(image.width);                  // Image width
		dos.writeInt(image.height);                 // Image height
		image_buffer.writeTo(dos);                  // The compressed bitmap
		Log.d(PicturePortalFile.class.getName(), "writeImage - Image written");
	}
	
	/**
	 * Same layout as the stream version. appendFile calls this with write_id true to add a new
	 * section at the end of the file.
	 */
	public static void writeImage(RandomAccessFile raf, Image image, boolean write_id) throws IOException {
		// Let's compress the image a bit
		ByteArrayOutputStream image_buffer = new ByteArrayOutputStream();
		image.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, image_buffer);
		
		if (write_id) {
			raf.writeUTF(ID_PICTURE);                   // ID_PICTURE
		}
		raf.writeInt(image_buffer.size() + (Image.SIZE / 8));    // Section size
		raf.writeInt(image.width);                  // Image width
		raf.writeInt(image.height);                 // Image height
		raf.write(image_buffer.toByteArray());      // The compressed bitmap
		Log.d(PicturePortalFile.class.getName(), "writeImage - Image written");
	}
	
	/**
	 * Reads the name and skips its padding, leaving the pointer at the first section. The padding
	 * count is recomputed from the decoded name, so it matches what writeName wrote only because
	 * both use utfLength.
	 */
	public static String readName(RandomAccessFile raf) throws IOException {
		String name = raf.readUTF();
		
		int name_length = utfLength(name);
		name_length += 2; // account for length field;
		
		if (name_length < NAME_MAX_SIZE) {
			raf.skipBytes(NAME_MAX_SIZE - name_length);
		}
		
		return name;
	}
	
	/**
	 * Counterpart for the DataInputStream readers, following the same skip rule.
	 */
	public static String readName(DataInputStream dis) throws IOException {
		String name = dis.readUTF();
		
		int name_length = utfLength(name);
		name_length += 2; // account for length field;
		
		if (name_length < NAME_MAX_SIZE) {
			dis.skipBytes(NAME_MAX_SIZE - name_length);
		}
		
		return name;
	}
	
	// The bytes writeUTF writes for name, without its length field
	private static int utfLength(String name) {
		int length = 0;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Matches the modified UTF-8 that writeUTF emits. Chars 0x0001 to 0x007F take one
			// byte; the NUL char and chars up to 0x07FF take two; all others take three, including
			// each half of a surrogate pair. An accented Latin letter counts 2, a CJK character 3.
			length += (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF ? 2 : 3);
		}
		return length;
	}
	
	// Closes a stream or file that may not have been opened
	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				// Errors on close are dropped. Calling this on a stream that was already closed,
				// as the finally blocks do after a successful run, has no effect under the
				// Closeable contract.
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * A size passes only if it is non-negative and no larger than the bytes left after the file
	 * pointer, so deleteImage never allocates a buffer bigger than what remains. With 100 bytes
	 * left, 100 passes and 101 fails.
	 */
	private static boolean isValidSectionSize(RandomAccessFile raf, int size) throws IOException {
		return size >= 0 && size <= raf.length() - raf.getFilePointer();
	}
	
	/**
	 * Reads up to size bytes in 8 KB chunks, returning fewer if the stream ends first rather than
	 * throwing. The initial capacity is capped at 8192, so a large stored size allocates nothing
	 * up front. For size 20,000 the reads are 8192, 8192 and 3616 bytes.
	 */
	private static byte [] readSection(DataInputStream dis, int size) throws IOException {
		if (size < 0) {
			throw new IOException("Invalid section size: " + size);
		}
		
		ByteArrayOutputStream section = new ByteArrayOutputStream(Math.min(size, 8192));
		byte [] chunk = new byte[8192];
		int remaining = size;
		while (remaining > 0) {
			int count = dis.read(chunk, 0, Math.min(chunk.length, remaining));
			if (count == -1) {
				break;
			}
			section.write(chunk, 0, count);
			remaining -= count;
		}
		
		return section.toByteArray();
	}
	
	/**
	 * Reads a PICT payload: the size, width and height, then the JPEG. Resolution 0 skips the JPEG
	 * and returns only the dimensions. Otherwise the picture is decoded and drawn into a new
	 * square of resolution pixels a side, and null is returned if decoding fails.
	 */
	public static Image readImage(DataInputStream dis, int resolution) throws IOException {
		Image image = new Image();
		// The stored size includes the 8 bytes of width and height read next, so subtracting them
		// leaves the JPEG length.
		int size = dis.readInt() - (Image.SIZE / 8);
		
		image.width = dis.readInt();
		image.height = dis.readInt();
		
		image.resolution = resolution;
		
		Log.d(PicturePortalFile.class.getName(), "readImage - width:" + image.width + " height:" + image.height + " resolution:" + resolution + " size:" + size);
		
		if (resolution == 0) {
			// Skip image
			Log.d(PicturePortalFile.class.getName(), "readImage - skipping image");
			
			dis.skip(size);
		} else {
			// Reduce the resolution of the image here
			byte [] buffer = readSection(dis, size);
			
			Log.d(PicturePortalFile.class.getName(), "readImage - decoding byte array");
			Bitmap full_bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			if (full_bitmap == null) {
				// The picture's bytes don't decode: invalid data
				return null;
			}
			
			Log.d(PicturePortalFile.class.getName(), "readImage - creating an image with resolution " + image.resolution);
			// The result is square whatever the stored shape, so callers get one fixed-size bitmap
			// per resolution.
			image.bitmap = Bitmap.createBitmap(image.resolution, image.resolution, Bitmap.Config.ARGB_8888);
			
			if (image.bitmap == null) {
				Log.d(PicturePortalFile.class.getName(), "readImage - Image bitmap is null!!");
			}
			
			RectF screen_rect = new RectF(0, 0, image.resolution, image.resolution);
			RectF rect = new RectF(0, 0, image.width, image.height);
			
			Matrix matrix = new Matrix();
			// CENTER scales uniformly by the smaller of the two ratios and centers the result.
			// Fitting 800 by 400 into 200 gives scale 0.25: a 200 by 100 picture, with 50-pixel
			// bands above and below left transparent.
			matrix.setRectToRect(rect, screen_rect, Matrix.ScaleToFit.CENTER);
			
			Canvas c = new Canvas(image.bitmap);
			c.concat(matrix);
			
			// The decoded bitmap is stretched into a rect of the stored width and height, which
			// the matrix then maps into the square. The stored dimensions, not the decoded ones,
			// therefore set the aspect ratio.
			c.drawBitmap(full_bitmap, null, rect, null);
			
			// The full-size decode is freed at once, since only the scaled copy is kept.
			full_bitmap.recycle();
			
			Log.d(PicturePortalFile.class.getName(), "readImage - Done reading image");
		}
		
		return image;
	}
	
	/**
	 * Field order must match writePortal; on disk, scale comes before rotation.
	 */
	public static Portal readPortal(DataInputStream dis) throws IOException {
		Portal portal = new Portal();
		
		int size = dis.readInt(); // Section size in bytes, not needed here
		
		portal.offset_x = dis.readFloat();
		portal.offset_y = dis.readFloat();
		portal.scale = dis.readFloat();
		portal.rotation = dis.readFloat();
		
		portal.mask = dis.readLong();
		portal.frame = dis.readLong();
		
		return portal;
	}
	
	/**
	 * Counterpart of writeOptions: mode first, then speed.
	 */
	public static PortalOptions readOptions(DataInputStream dis) throws IOException {
		PortalOptions options = new PortalOptions();
		
		int size = dis.readInt(); // Section size in bytes, not needed here
		
		options.mode = dis.readLong();
		options.speed = dis.readLong();
		
		return options;
	}
	
	/**
	 * A missing file also gives FILE_FAILURE, since File.delete returns false when nothing was
	 * deleted.
	 */
	public static int deleteFile(String filename) {
		int result;
		
		if (!hasExternalStorage()) {
			result = FILE_NO_EXTERNAL_STORAGE;
		} else {
			File picture_portal_dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY);
			
			// Just remove the file
			File delete_file = new File(picture_portal_dir, filename);
			if (!delete_file.delete()) {
				result = FILE_FAILURE;
			} else {
				result = FILE_SUCCESS;
			}
		}
		
		return result;
	}
	
	/**
	 * Removes the picture and the portal at index by copying every other section into a file named
	 * filename.temp, then deleting the original and renaming the copy over it. The original is
	 * only read until the copy completes. Returns FILE_SUCCESS, FILE_DOES_NOT_EXIST, or
	 * FILE_FAILURE for a bad layout or an I/O error.
	 */
	public static int deleteImage(String filename, int index) {
		int result;
		
		// Remove the image from the given file
		File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY, filename);
		if (!file.exists()) {
			result = FILE_DOES_NOT_EXIST;
		} else {
			File temp_file = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY, filename + ".temp");
			
			RandomAccessFile raf = null;
			RandomAccessFile temp_raf = null;
			
			// Starts as success and the loop runs while it stays so. A section that fails
			// validation changes it, which ends the copy.
			result = FILE_SUCCESS;
		
			try {
				raf = new RandomAccessFile(file, "rw");
				temp_raf = new RandomAccessFile(temp_file, "rw");
				temp_raf.setLength(0); // A temp file left by an earlier failed delete starts empty
				Log.d(PicturePortalFile.class.getName(), "deleteImage - deleteImage File opened");
				
				String id_section;
				id_section = new String();
				
				int pic_index = 0;
				int port_index = 0;
				
				// Read header information
				int id_size;
				id_section = raf.readUTF();
				if (ID_PICTUREPORTAL.compareTo(id_section) == 0) {
					temp_raf.writeUTF(ID_PICTUREPORTAL);
					
					Log.d(PicturePortalFile.class.getName(), "deleteImage - Valid file");
					int version;
					version = raf.readInt();
					temp_raf.writeInt(version);
					Log.d(PicturePortalFile.class.getName(), "deleteImage - Version: " + version);
					
					id_section = raf.readUTF();
					if (ID_NAME.compareTo(id_section) == 0) {
						String name = readName(raf);
						Log.d(PicturePortalFile.class.getName(), "deleteImage - Name: " + name);
						// The name goes through writeName again, so the copy's NAME field keeps
						// the fixed 64-byte layout.
						writeName(temp_raf, name, true);
						
						while (result == FILE_SUCCESS) {
							id_section = raf.readUTF();
							if (id_section == null) {
								// We are done reading the file
								break;
							}
							Log.d(PicturePortalFile.class.getName(), "deleteImage - read ID: " + id_section);
							
							if (id_section.compareTo(ID_PICTURE) == 0) { // Found a picture
								id_size = raf.readInt();
								
								// Pictures are matched by port_index, the count of portals already
								// passed. Because each picture is written just before its portal,
								// that count equals the picture's position, so index 1 drops the
								// second PICT and the second PORT together.
								if (port_index == index) { // Same index as we wanted, dont grab it.
									raf.skipBytes(id_size);
									Log.d(PicturePortalFile.class.getName(), "deleteImage - Found an image with index " + pic_index + " skipping " + id_size + " bytes to temp.");
								} else if (!isValidSectionSize(raf, id_size)) {
									result = FILE_NOT_VALID;
								} else {
									byte [] buffer = new byte[id_size];
									raf.read(buffer);
									// The tag and size are written again unchanged, so the copied
									// section keeps its framing.
									temp_raf.writeUTF(ID_PICTURE);
									temp_raf.writeInt(id_size);
									temp_raf.write(buffer);
									Log.d(PicturePortalFile.class.getName(), "deleteImage - Found an image. Writting " + id_size + " bytes to temp.");
								}
								pic_index++;
							} else if (id_section.compareTo(ID_OPTIONS) == 0) { // Found portal options
								id_size = raf.readInt();
								
								if (!isValidSectionSize(raf, id_size)) {
									result = FILE_NOT_VALID;
								} else {
									byte [] buffer = new byte[id_size];
									raf.read(buffer);
									temp_raf.writeUTF(ID_OPTIONS);
									temp_raf.writeInt(id_size);
									temp_raf.write(buffer);
									Log.d(PicturePortalFile.class.getName(), "deleteImage - Found portal options. Writting " + id_size + " bytes to temp.");
								}
							} else if (id_section.compareTo(ID_PORTAL) == 0) { // Found a Portal
								id_size = raf.readInt();
								
								if (port_index == index) { // Same index as we wanted, dont grab it.
									raf.skipBytes(id_size);
									Log.d(PicturePortalFile.class.getName(), "deleteImage - Found a portal with index " + pic_index + " skipping " + id_size + " bytes to temp.");
								} else if (!isValidSectionSize(raf, id_size)) {
									result = FILE_NOT_VALID;
								} else {
									byte [] buffer = new byte[id_size];
									raf.read(buffer);
									temp_raf.writeUTF(ID_PORTAL);
									temp_raf.writeInt(id_size);
									temp_raf.write(buffer);
									Log.d(PicturePortalFile.class.getName(), "deleteImage - Found a portal. Writting " + id_size + " bytes to temp.");
								}
								
								port_index++;
							} else { // Unknown section found
								result = FILE_NOT_VALID;
								Log.d(PicturePortalFile.class.getName(), "deleteImage - Unknown section. Exit.");
							}
						}
					}
				} else {
					result = FILE_NOT_VALID; // Not a valid file
				}
				
				// Close stream and any other opened resources
				raf.close();
				temp_raf.close();
			} catch (EOFException e) {
				// The sections are read until the end of the file
			} catch (IOException e) {
				// Any other I/O error fails the delete and leaves the original file as it was.
				Log.d(PicturePortalFile.class.getName(), "deleteImage - Exception Occured: " + e.getMessage());
				result = FILE_FAILURE;
			} finally {
				close(raf);
				close(temp_raf);
			}
			
			// If result is still success, we will rename the files
			if (result == FILE_SUCCESS) {
				Log.d(PicturePortalFile.class.getName(), "deleteImage - File success. Deleting old file.");
				// The original is deleted first and the copy is renamed into its place. If the
				// rename fails, the result is FILE_FAILURE and the surviving sections exist only
				// in the .temp file.
				file.delete();
				if (temp_file.renameTo(file)) {
					Log.d(PicturePortalFile.class.getName(), "deleteImage - Rename was successful!!!.");
				} else {
					result = FILE_FAILURE;
				}
			} else {
				// FILE_NOT_VALID reaches the caller as FILE_FAILURE.
				result = FILE_FAILURE;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the first name MyPortalN, without extension, for which no directory entry equals
	 * MyPortalN.pp. If the directory can't be listed it returns MyPortal1; otherwise the search
	 * starts at MyPortal2. With MyPortal2.pp and MyPortal3.pp present, it tries 2 and 3, then
	 * returns MyPortal4. Null means no external storage.
	 */
	public static String getFreeFileName() {
		String result = null;
		
		if (!hasExternalStorage()) {
			result = null;
		} else {
			File picture_portal_dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY);
			String [] children = picture_portal_dir.list();
			
			boolean done = false;
			int num = 1;
			
			result = FILENAME_DEFAULT + num;
			if (children != null) {
				Log.d(PicturePortalFile.class.getName(), "getFreeFileName - Looking for free filename");
				
				while (!done) {
					num++;
					done = true;
					result = FILENAME_DEFAULT + num;
					Log.d(PicturePortalFile.class.getName(), "getFreeFileName - checking for " + result);
					
					// The && done condition stops the scan at the first match, and the outer loop
					// then tries the next number.
					for (int i = 0; (i < children.length) && done; i++) {
						Log.d(PicturePortalFile.class.getName(), "getFreeFileName - comparing to " + children[i]);
						if (children[i].compareTo(result + "." + PicturePortalFile.FILENAME_EXT) == 0) {
							Log.d(PicturePortalFile.class.getName(), "getFreeFileName - Found a match. Checking again.");
							done = false;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Same search with the PP stem; getHttp uses it to name downloads. mkdirs runs first, so once
	 * the directory exists the listing is non-null and the first candidate is PP2.
	 */
	public static String getNextFileName() {
		String result = null;
		
		if (!hasExternalStorage()) {
			result = null;
		} else {
			File picture_portal_dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY);
			picture_portal_dir.mkdirs();
			
			String [] children = picture_portal_dir.list();
			
			boolean done = false;
			int num = 1;
			
			result = FILENAME_PP + num;
			if (children != null) {
				while (!done) {
					num++;
					done = true;
					result = FILENAME_PP + num;
					Log.d(PicturePortalFile.class.getName(), "getNextFileName - checking for " + result);
					
					for (int i = 0; (i < children.length) && done; i++) {
						Log.d(PicturePortalFile.class.getName(), "getNextFileName - comparing to " + children[i]);
						if (children[i].compareTo(result + "." + PicturePortalFile.FILENAME_EXT) == 0) {
							Log.d(PicturePortalFile.class.getName(), "getNextFileName - Found a match. Checking again.");
							done = false;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Checks only for the characters in RESERVED_CHARS, so an empty name, or one with leading dots
	 * or spaces, passes.
	 */
	public static boolean isValidFileName(String filename) {
		boolean valid = true;
		
		for (int i = 0; i < RESERVED_CHARS.length(); i++) {
			if (filename.indexOf(RESERVED_CHARS.charAt(i)) != -1) {
				valid = false;
				break;
			}
		}
		
		return valid;
	}
	
	/**
	 * Compares against the directory listing by exact, case-sensitive name, so the extension must
	 * be included. A directory that can't be listed gives false. Storage state is not checked
	 * first.
	 */
	public static boolean doesFileExist(String filename) {
		boolean exists = false;
		
		File picture_portal_dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY);
		String [] children = picture_portal_dir.list();
		
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				if (filename.compareTo(children[i]) == 0) {
					exists = true;
					break;
				}
			}
		}
		
		return exists;
	}
	
	/**
	 * Downloads the body of a GET into a new file named by getNextFileName plus .pp, and returns
	 * that name without its extension. A status other than 200 returns null and writes nothing.
	 * Progress goes to listener as a percentage only when the server sent Content-Length; a
	 * non-numeric value makes parseInt throw NumberFormatException.
	 */
	public static String getHttp(String http_server, HttpProgressWrapper.ProgressListener listener) throws ClientProtocolException, IOException {
		Log.d(PicturePortalFile.class.getName(), "PicturePortalFile - getHttp() - http_server= " + http_server);
		String filename = null;
		
		HttpClient http_client = new DefaultHttpClient();
		HttpGet http_get = new HttpGet(http_server);
		HttpResponse response;
		
		int status_code;
		int file_length = 0; // 0 while the server sends no Content-Length
		
		response = http_client.execute(http_get);
		
		status_code = response.getStatusLine().getStatusCode();
		Log.d(PicturePortalFile.class.getName(), "PicturePortalFile - getHttp() - Status Code= " + status_code);
		if (status_code != 200) {
			filename = null;
		} else {
			Header [] h = response.getAllHeaders();
			Log.d(PicturePortalFile.class.getName(), "PicturePortalFile - getHttp() - There are " + h.length + " headers");
			// Header names are compared ignoring case. If there are several Content-Length
			// headers, the last one wins.
			for (int i = 0; i < h.length; i++) {
				if (h[i].getName().equalsIgnoreCase("Content-Length")) {
					Log.d(PicturePortalFile.class.getName(), "PicturePortalFile - getHttp() - Content-Length= " + h[i].getValue());
					
					file_length = Integer.parseInt(h[i].getValue());
				}
			}
			
			HttpEntity entity = response.getEntity();
			
			if (entity != null) {
				Log.d(PicturePortalFile.class.getName(), "PicturePortalFile - getHttp() - Entity is not null");
				
				BufferedInputStream bis = new BufferedInputStream(entity.getContent());
				
				if (bis != null) {
					Log.d(PicturePortalFile.class.getName(), "PicturePortalFile - getHttp() - BufferedInput is not null");
					
					filename = getNextFileName();	
					
					File output_file = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY, filename + "." + PicturePortalFile.FILENAME_EXT);
					OutputStream output = new FileOutputStream(output_file);
					
					if (output != null) {
						Log.d(PicturePortalFile.class.getName(), "PicturePortalFile - getHttp() - buffered output is not null");
						
						int count;
						int total= 0;
						byte data[] = new byte[1024];
						try {
							while ((count = bis.read(data)) != -1) {
								total += count;
								if (file_length > 0) {
									// The product is formed in long so large downloads don't
									// overflow int: 30,000,000 bytes times 100 is more than
									// Integer.MAX_VALUE. For 512 of 2048 bytes this reports 25.
									listener.progress((int) ((long) total * 100 / file_length));
								}
								output.write(data, 0, count);
							}

							output.flush();
							output.close();
						} catch (IOException e) {
							// A failed download leaves no part of a portal behind
							close(output);
							close(bis);
							output_file.delete();
							throw e;
						}
					}
					
					bis.close();
				}
			}
		}
		
		return filename;
	}
	
	
	/**
	 * Uploads the named portal file, given without extension, as a multipart part called file. The
	 * built entity is wrapped in HttpProgressWrapper together with listener. Returns the server's
	 * response, or null with no request sent when the file doesn't exist.
	 */
	public static HttpResponse postHttp(String http_server, String filename, HttpProgressWrapper.ProgressListener listener) throws ClientProtocolException, IOException {
		HttpClient http_client = new DefaultHttpClient();
		HttpPost http_post = new HttpPost(http_server);
		
		MultipartEntityBuilder entity_builder = MultipartEntityBuilder.create();
		entity_builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		Log.d(PicturePortalFile.class.getName(), "PicturePortalFile - postHttp() - " + filename);
		
		File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + PicturePortalFile.DIRECTORY, filename + "." + PicturePortalFile.FILENAME_EXT);
		HttpResponse response = null;
		
		if (!file.exists()) {
			Log.d(PicturePortalFile.class.getName(), "PicturePortalFile - postHttp() - file does not exist");
		} else {
			FileBody fb = new FileBody(file);
			entity_builder.addPart("file", fb);
			http_post.setEntity(new HttpProgressWrapper(entity_builder.build(), listener));
			
			response = http_client.execute(http_post);
		}
		
		return response;
	}
}
