/*
 * Renders portal images and frames into bitmaps offscreen by attaching a FrameRenderer to a square
 * PixelBuffer of the given resolution. The change and colour methods update the renderer. Each
 * render method sets what to draw (frame with image, image alone, or frame alone) and then reads
 * the buffer back as a bitmap.
 */
package net.velrato.PicturePortalBase;

import android.content.Context;
import android.graphics.Bitmap;

import net.velrato.PicturePortalBase.PicturePortalFile.Image;
import net.velrato.PicturePortalBase.PicturePortalFile.Portal;

public class FrameBitmapBuilder {

	private FrameRenderer frame_renderer;
	private PixelBuffer pixel_buffer;

	public FrameBitmapBuilder(Context context, int resolution) {

		frame_renderer = new FrameRenderer(context);

		pixel_buffer = new PixelBuffer(resolution, resolution);
		pixel_buffer.setRenderer(frame_renderer);

	}

	public FrameBitmapBuilder(Context context, Image image, int resolution,
			Portal portal) {

		frame_renderer = new FrameRenderer(context, image, portal);

		pixel_buffer = new PixelBuffer(resolution, resolution);
		pixel_buffer.setRenderer(frame_renderer);
	}

	public void changeImage(Image image, Portal portal) {
		frame_renderer.changeImage(image, portal);
	}

	public void changeFrame(Portal portal) {
		frame_renderer.changeFrame(portal);
	}

	public void setFrameColor(int color) {
		frame_renderer.setFrameColor(color);
	}

	public Bitmap renderFrame() {

		frame_renderer.setRenderMode(FrameRenderer.RENDER_ALL);
		return pixel_buffer.getBitmap();
	}

	public Bitmap renderImageOnly() {

		frame_renderer.setRenderMode(FrameRenderer.RENDER_IMAGE_ONLY);
		return pixel_buffer.getBitmap();
	}

	public Bitmap renderFrameOnly() {

		frame_renderer.setRenderMode(FrameRenderer.RENDER_FRAME_ONLY);
		return pixel_buffer.getBitmap();
	}

	/**
	 * Releases both parts and nulls them, so a second call does nothing, while any other method
	 * called afterwards would hit a null field.
	 */
	public void recycle() {

		if (frame_renderer != null) {
			frame_renderer.recycle();
			frame_renderer = null;
		}

		if (pixel_buffer != null) {
			pixel_buffer.recycle();
			pixel_buffer = null;
		}

	}

}
