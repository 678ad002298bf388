/*
 * Records rendered GL frames into an H.264 MP4 file. prepare builds a surface-input encoder, wraps
 * its input Surface in an EGL ES1 window surface via InputSurface, starts the encoder, opens a
 * MediaMuxer named after the portal and makes the EGL surface current for the portal's renderer.
 * Callers then call renderFrame to draw, stamp and submit a frame, and drain(false) to pass encoded
 * output to the muxer; a final drain(true) flushes to end of stream before release tears
 * everything down. The muxer starts only when drain sees the encoder's output format, so no sample
 * can be written earlier.
 */
package net.velrato.PicturePortalBase;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

public class VidEncoder
{
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video
    private static final int vid_width = 320;            // dimensions for encoded video (px)
    private static final int vid_height = 240;           // dimensions for encoded video (px)

    private static final int FRAME_RATE = 15;    // encoded frame rate (fps)
    private static final int BIT_RATE = 2000000; // encoded bit rate (bps)
    private static final int IFRAME_INTERVAL = 10; // encoded i-frame interval (sec)
    /**
     * One frame step at FRAME_RATE: 1e9/15 = 66,666,666 ns, the same spacing
     * computePresentationTime gives.
     */
    private static final long PRESENTATION_TIME = 66666666L;   /* Time in nanoseconds */

    /**
     * Filled by dequeueOutputBuffer in drain with each output buffer's offset, size, flags and
     * timestamp.
     */
    private MediaCodec.BufferInfo bufferInfo = null;
    private MediaCodec     encoder       = null;
    private PicturePortalRenderer renderer = null;
    private GL10           gl            = null;
    private MediaMuxer     muxer         = null;
    /**
     * Set once drain sees the output format; until then trackIndex is -1, muxerStarted false, and
     * sample writes throw.
     */
    private int            trackIndex    = -1;
    private boolean        muxerStarted  = false;
    private InputSurface   inputSurface  = null;


    /* Prepare the technical stuff, returning the video's path
     */
    protected String prepare(Context ctx, String portal_id)
    {
	String output_path = null;
	// Order matters: the encoder is configured before createInputSurface, and the EGL surface is
	// made current only after start so the renderer's GL setup runs against the encoder's surface.
	try
	    {
		Log.d( VidEncoder.class.getName(),"VidEncoder::prepare - buffer_info");
	
		bufferInfo = new MediaCodec.BufferInfo();
		Log.d( VidEncoder.class.getName(),"VidEncoder::prepare - MediaFormat");

		// 320x240 at 2,000,000 bps and 15 fps with a key frame every 10 s; COLOR_FormatSurface
		// means input arrives through a Surface, not byte buffers.
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, vid_width, vid_height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
		                  MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

		Log.d( VidEncoder.class.getName(),"VidEncoder::prepare - createEncoderByType");

		encoder = MediaCodec.createEncoderByType(MIME_TYPE);
		// No output surface or crypto; the encode flag makes this an encoder.
		encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		Log.d( VidEncoder.class.getName(),"VidEncoder::prepare - createInputSurface");
		
		// Wrap the encoder's input surface in our own EGL surface
		inputSurface = new InputSurface(encoder.createInputSurface());
		
		encoder.start();
		
		// Now we can prepare the muxer
		// The output file is named after the portal
		output_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + portal_id + ".mp4";
		Log.d( VidEncoder.class.getName(),"VidEncoder::prepare - " + output_path);
		
		try
		    {
			muxer = new MediaMuxer(output_path,
					       MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		    }
		catch (IOException ioe)
		    {
			// The outer catch handles only IOException, so this unchecked wrapper propagates out
			// of prepare.
			throw new RuntimeException("Failed to create MediaMuxer", ioe);
		    }
		
		// GL calls go to the current context, so this must precede onSurfaceCreated below.
		inputSurface.makeCurrent();
		gl = (GL10) ((EGL10) javax.microedition.khronos.egl.EGLContext.getEGL()).eglGetCurrentContext().getGL();
			
		renderer = new PicturePortalRenderer(ctx,portal_id,PicturePortalImage.DEFAULT_IMAGE_QUALITY,false);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, vid_width, vid_height);
	    }
	catch(IOException iox)
	    {
		throw new RuntimeException("Failed to create the encoder", iox);
	    }
	return output_path;
    }

    /*
     * Draw the given frame, set its presentation time and submit it
     * to the encoder.
     */
    public void renderFrame(int framenum)
    {
	// Stamps before swapping: frame 3 gets 3*1e9/15 = 200,000,000 ns. The swap hands what was
	// drawn into the current EGL surface to the encoder.
	renderer.onDrawFrame(gl);
	inputSurface.setPresentationTime(inputSurface.computePresentationTime(framenum));
	inputSurface.swapBuffers();
    }

    /*
     * Move encoded data from the encoder to the muxer. With eos set,
     * signal end of input and wait for the end of stream.
     */
    public void drain(boolean eos) 
    {
        // false moves whatever output is ready and returns; true first tells the encoder no more
        // input comes, then waits for the end of stream.
        Log.d(VidEncoder.class.getName(),"VidEncoder::drain - eos=" + eos);

	if (eos)
	    {
		encoder.signalEndOfInputStream();
	    }
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        while (true) 
	    {
            // Waits at most 10,000 µs (10 ms) for an output buffer.
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) 
		{
		    // no output available yet
		    if (!eos)
			{
			    break;      // out of while
			} 
		    else
			{
			    // keep waiting for the end of stream
			}
		} 
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) 
		{
		    // not expected for an encoder
		    encoderOutputBuffers = encoder.getOutputBuffers();
		} 
	    else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) 
		{
		    // should happen before receiving buffers, and should only happen once
		    if (muxerStarted) 
			{
			    throw new RuntimeException("format changed twice");
			}
		    
		    // The output format carries the codec config; the track must be added and the muxer
		    // started before any sample is written, since tracks can be added only before start.
		    MediaFormat newFormat = encoder.getOutputFormat();
		    // now that we have the Magic Goodies, start the muxer
		    trackIndex = muxer.addTrack(newFormat);
		    muxer.start();
		    muxerStarted = true;
		} 
	    else if (encoderStatus < 0)
		{
		    Log.w(VidEncoder.class.getName(),"unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
		    // let's ignore it
		} 
	    else 
		{
		    // A non-negative status is the index of a filled buffer in the array fetched above.
		    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
		    if (encodedData == null) 
			{
			    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
			}
		    
		    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) 
			{
			    // The codec config data was pulled out and fed to the muxer when we got
			    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
			    Log.d(VidEncoder.class.getName(),"ignoring BUFFER_FLAG_CODEC_CONFIG");
			    // Zero size makes the write below skip this buffer while it is still released.
			    bufferInfo.size = 0;
			}
		    
		    if (bufferInfo.size != 0) 
			{
			    if (!muxerStarted) 
				{
				    throw new RuntimeException("muxer hasn't started");
				}
			    
			    // adjust the ByteBuffer values to match BufferInfo (not needed?)
			    encodedData.position(bufferInfo.offset);
			    encodedData.limit(bufferInfo.offset + bufferInfo.size);
			    
			    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
			    Log.d(VidEncoder.class.getName(),"sent " + bufferInfo.size + " bytes to muxer");
			}
		    
		    // Every dequeued buffer is returned, written or not; false because there is no output
		    // surface to render to.
		    encoder.releaseOutputBuffer(encoderStatus, false);
		    
		    // The end-of-stream flag ends the loop whether or not eos was requested.
		    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) 
			{
			    if (!eos) 
				{
				    Log.w(VidEncoder.class.getName(),"reached end of stream unexpectedly");
				}
			    else 
				{
				    Log.d(VidEncoder.class.getName(),"end of stream reached");
				}
			    break;      // out of while
			}
		}
	}
    }
    
    public void release() 
    {
        // The encoder stops before its input surface is released, and the muxer is stopped last,
        // after the final samples.
        if (encoder != null) 
	    {
		encoder.stop();
		encoder.release();
		encoder = null;
	    }

        if (renderer != null)
	    {
		renderer.release();
		renderer = null;
	    }

        if (inputSurface != null)
	    {
		inputSurface.release();
		inputSurface = null;
	    }

	if (renderer != null)
	    {
		renderer.release();
	    }
	
	if (muxer != null) 
	    {
		muxer.stop();
		muxer.release();
		muxer = null;
	    }
    }

    /*
     * Wraps the encoder's input Surface in an EGL window surface
     * that can be rendered to.
     */
    private class InputSurface
    {
	/**
	 * The encoder's input Surface, drawn into through EGL and released by release().
	 */
	private Surface  surface   = null;
	private EGLDisplay egl_display = EGL14.EGL_NO_DISPLAY;
	private EGLContext egl_context = EGL14.EGL_NO_CONTEXT;
	private EGLSurface egl_surface = EGL14.EGL_NO_SURFACE;

	public InputSurface(Surface sur)
	{
	    // Initialize EGL
	    this.surface = sur;
		
	    // Setup runs display, initialize, config, context, window surface, throwing a
	    // RuntimeException at the first failure.
	    egl_display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
	    if (egl_display == EGL14.EGL_NO_DISPLAY)
		{
		    throw new RuntimeException("unable to get EGL14 display");
		}

	    int[] version = new int[2];
	    // Writes the EGL major and minor versions into version[0] and version[1].
	    if (!EGL14.eglInitialize(egl_display, version, 0, version, 1)) 
		{
		throw new RuntimeException("unable to initialize EGL14");
	    }

	    // Configure the EGL
	    int[] attribList = {
		    EGL14.EGL_RED_SIZE, 8,
		    EGL14.EGL_GREEN_SIZE, 8,
		    EGL14.EGL_BLUE_SIZE, 8,
		    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES_BIT,
		    EGL_RECORDABLE_ANDROID, 1,
		    EGL14.EGL_NONE
	    };
	    EGLConfig[] configs = new EGLConfig[1];
	    int[] numConfigs = new int[1];
	    // Asks for at most one match and uses configs[0]; EGL_RECORDABLE_ANDROID requests a config
	    // whose output can feed a video encoder.
	    EGL14.eglChooseConfig(egl_display, attribList, 0, configs, 0, configs.length, numConfigs, 0);
	    checkError("EGL Config Error");


	    // Make a context
	    egl_context = EGL14.eglCreateContext(egl_display, configs[0],
						 EGL14.EGL_NO_CONTEXT, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL14.EGL_NONE }, 0);
	    // Client version 1 matches the ES1 renderable bit asked for above; no shared context.
	    checkError("EGL Create Context");

	    // Make a window surface
	    int[] surfaceAttribs = { EGL14.EGL_NONE };
	    // The window surface targets the encoder's Surface, so each swap delivers a frame to the
	    // encoder.
	    egl_surface = EGL14.eglCreateWindowSurface(egl_display, configs[0], surface, surfaceAttribs, 0);
	    checkError("EGL Create Surface");
	}

	/**
	 * Discard all resources held by this class, notably the EGL context.  Also releases the
	 * Surface that was passed to our constructor.
	 */
	public void release() 
	{
	    // Unbind first so the surface and context are not current when destroyed; skipped when EGL
	    // is already released.
	    if ( egl_display != EGL14.EGL_NO_DISPLAY) 
		{
		    EGL14.eglMakeCurrent(egl_display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
					 EGL14.EGL_NO_CONTEXT);
		    EGL14.eglDestroySurface(egl_display, egl_surface);
		    EGL14.eglDestroyContext(egl_display, egl_context);
		    EGL14.eglReleaseThread();
		    EGL14.eglTerminate(egl_display);
		}
		
	    // surface is null after a first release, so release must run only once.
	    surface.release();
	    
	    // reset everything to the released state
	    egl_display = EGL14.EGL_NO_DISPLAY;
	    egl_context = EGL14.EGL_NO_CONTEXT;
	    egl_surface = EGL14.EGL_NO_SURFACE;
	    surface = null;
	}
	
	/* Surface is set up, make it the current surface
	 */
	public void makeCurrent()
	{
	    // Binds the context and surface to the calling thread; required before GL calls meant for
	    // the encoder.
	    EGL14.eglMakeCurrent(egl_display, egl_surface, egl_surface, egl_context);
	    checkError("EGL Make Current");
	}
	
	/* Swap buffers to make the rendering to come true
	 */
	public boolean swapBuffers()
	{
	    // A failed swap makes checkError throw, so a returned value is true.
	    boolean result = EGL14.eglSwapBuffers(egl_display, egl_surface);
	    checkError("EGL Swap Buffers");
	    
	    return result;
	}
	
	/* Set presentation time in nanoseconds
	 */
	public void setPresentationTime(long nsecs)
	{
	    // Sets the timestamp attached to the next swapped frame.
	    EGLExt.eglPresentationTimeANDROID(egl_display, egl_surface, nsecs);
	    checkError("EGL Presentation Time ANDROID");
	}
	
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	private long computePresentationTime(int frameIndex) 
	{
	    // The long multiply avoids int overflow: frame 15 gives 15e9/15 = 1,000,000,000 ns.
	    return frameIndex * 1000000000L / FRAME_RATE;
	}

	/* Check status for failure
	 */
	private void checkError(String msg)
	{
	    int error;
	    
	    // eglGetError returns the latest error and resets it to EGL_SUCCESS, so each check covers
	    // only calls since the previous check.
	    if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) 
		{
		    throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
		}
	}
    }    
}
