/*
 * Drives the edit view of a chain of portal renderers. A tracker holds the focused index, and
 * drawFrame steps a transition forward or back, then moves the focus when the transition ends.
 * While no transition runs, translate, scale, rotate and setColor change the portal found depth
 * steps after the focus; mask and frame changes are applied at any time and rebuild the renderers.
 * It also keeps a name, speed and mode as plain values for callers to read back.
 */
package net.velrato.PicturePortalBase;

import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

public class EditStepper extends PicturePortalForwardReverseStepper {

	@Override
	public void init() {

		portal_tracker.setEnd(portal_renderers.size());
		portal_tracker.focus = current_pic;
		portal_tracker.retardFocus();

		start(portal_renderers.get(portal_tracker.focus),
				portal_renderers.get(portal_tracker.getNext(1)));

	}

	public void startRun(boolean direction) {

		running = true;
		forward = direction;
		if (forward) {

			start(portal_renderers.get(portal_tracker.getNext(1)),
					portal_renderers.get(portal_tracker.focus));

		} else {

			// Going backward first moves the focus back one step, so the segment is set up from
			// the earlier portal.
			portal_tracker.retardFocus();
			start(portal_renderers.get(portal_tracker.getNext(1)),
					portal_renderers.get(portal_tracker.focus));

		}

	}

	@Override
	public void spacial(GL10 gl) {

		// The transforms undo the current position. OpenGL applies the last call to vertices
		// first, so points are shifted by minus x and y, then rotated, then divided by scale.
		float inv_scale = 1f / scale;
		gl.glScalef(inv_scale, inv_scale, 0f);

		gl.glRotatef(rotation, 0f, 0f, 1f);
		gl.glTranslatef(-x, -y, 0f);
	}

	@Override
	public void drawFrame(GL10 gl, long steps) {

		if (running)
			step(steps);

		spacial(gl);
		renderPortals(gl, portal_tracker.focus, 1, getScale(), 1.0f);

		// When a segment ends, a forward run advances the focus. A backward run already moved it
		// back in startRun, so it only switches to forward. Either way the next segment is primed
		// but stays idle until startRun.
		if (isDone()) {
			running = false;
			if (forward) {
				portal_tracker.advanceFocus();
				start(portal_renderers.get(portal_tracker.getNext(1)),
						portal_renderers.get(portal_tracker.focus));
			} else {
				forward = true;
				start(portal_renderers.get(portal_tracker.getNext(1)),
						portal_renderers.get(portal_tracker.focus));
			}
		}

	}

	public void translate(int depth, float x, float y) {

		if (!running) {

			PortalRender pr = portal_renderers.get(portal_tracker
					.getNext(depth));
			// Each offset is clamped to -0.5..0.5; for example 0.4 plus 0.3 becomes 0.5.
			pr.portal.offset_x += x;
			pr.portal.offset_y += y;
			if (pr.portal.offset_x > 0.5f)
				pr.portal.offset_x = 0.5f;
			if (pr.portal.offset_x < -0.5f)
				pr.portal.offset_x = -0.5f;
			if (pr.portal.offset_y > 0.5f)
				pr.portal.offset_y = 0.5f;
			if (pr.portal.offset_y < -0.5f)
				pr.portal.offset_y = -0.5f;

			end_x = pr.portal.offset_x;
			end_y = pr.portal.offset_y;
		}
	}

	static final float MIN_SCALE = 0.025f;
	static final float MAX_SCALE = 0.9f;

	public void scale(int depth, float scale) {

		if (!running) {
			PortalRender pr = portal_renderers.get(portal_tracker
					.getNext(depth));
			// The factor multiplies the current scale, and the product is clamped to
			// MIN_SCALE..MAX_SCALE; for example 0.8 times 1.5 gives 1.2, which is kept at 0.9.
			pr.portal.scale *= scale;
			pr.portal.scale = Math.max(MIN_SCALE,
					Math.min(pr.portal.scale, MAX_SCALE));
		}
	}

	public void rotate(int depth, float degrees) {

		if (!running) {
			PortalRender pr = portal_renderers.get(portal_tracker
					.getNext(depth));
			float d = (pr.portal.rotation + degrees);
			// Java's % keeps the sign, so the sum is first brought into -360..360 and then folded
			// into -180..180. For example 170 plus 30 gives 200, stored as -160, and -200 becomes
			// 160.
			d = d % 360;
			if (d > 180f)
				d -= 360f;
			else if (d < -180f)
				d += 360f;
			pr.portal.rotation = d;
		}
	}

	public int getFrameID(int depth) {

		return portal_renderers.get(portal_tracker.getNext(depth)).portal
				.getFrameID();
	}

	public long getMask(int depth) {

		return portal_renderers.get(portal_tracker.getNext(depth)).portal.mask;
	}

	public void setMask(int depth, long mask) {

		PortalRender pr = portal_renderers.get(portal_tracker.getNext(depth));
		pr.portal.mask = mask;
		// Unlike setColor, this is not held back while running, and it calls buildRenderers rather
		// than only refreshing colours.
		buildRenderers();
	}

	public void setFrameID(int depth, int frame_id) {

		Log.d(EditStepper.class.getName(), "SetFrameID= " + frame_id);

		PortalRender pr = portal_renderers.get(portal_tracker.getNext(depth));
		pr.portal.setFrameID(frame_id);
		buildRenderers();
	}

	public void setColor(int depth, int color) {

		if (!running) {
			PortalRender pr = portal_renderers.get(portal_tracker
					.getNext(depth));
			pr.portal.setFrameColor(color);
			updateFrameColors();
		}
	}

	public int getColor(int depth) {
		return portal_renderers.get(portal_tracker.getNext(depth)).portal
				.getFrameColor();

	}

	private String portal_name;
	private long option_speed;
	private long option_mode;

	public void setOptions(String name, long speed, long mode) {
		portal_name = name;
		option_speed = speed;
		option_mode = mode;
	}

	public void setPortalName(String name) {
		portal_name = name;
	}

	public void setOptionSpeed(long speed) {
		option_speed = speed;
	}

	public void setOptionMode(long mode) {
		option_mode = mode;
	}

	public String getPortalName() {
		return portal_name;
	}

	public long getOptionSpeed() {
		return option_speed;
	}

	public long getOptionMode() {
		return option_mode;
	}

	public int getPortalCount() {
		return portal_tracker.end + 1;
	}

	private boolean running = false;

}
