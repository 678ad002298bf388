/*
 * Plays a portal sequence backwards. Each transition starts at the pose of the portal after the
 * focus, and every step pulls the view back to the identity pose. When a transition finishes, the
 * focus moves back one portal and a new transition begins.
 */
package net.velrato.PicturePortalBase;

import javax.microedition.khronos.opengles.GL10;

public class PicturePortalReverseStepper extends PicturePortalForwardStepper {

    @Override
    public void start(PicturePortalStepper.PortalRender start, PicturePortalStepper.PortalRender end) {
        start_x = start.portal.offset_x;
        start_y = start.portal.offset_y;
        start_rotation = start.portal.rotation;
        start_scale = 1.0f/start.portal.scale;
        x = end.portal.offset_x;
        y = end.portal.offset_y;
        rotation = end.portal.rotation;
        scale = end.portal.scale;
        end_x = 0.0f;
        end_y = 0.0f;
        end_rotation = 0.0f;
        end_scale = 1.0f;
        step_x = -x/MAX_STEPS;
        step_y = -y/MAX_STEPS;
        step_rotation = -rotation/MAX_STEPS;
        step_scale = (end_scale - scale)/MAX_STEPS;
        step_num = 10000;
    }

    @Override
    public void drawFrame(GL10 gl, long steps) {
        step(steps);
        // When a transition ends, the focus moves back one portal and the next transition runs
        // from the new focus to the portal after it.
        if (isDone()) {
            portal_tracker.retardFocus();
            start(portal_renderers.get(portal_tracker.focus), portal_renderers.get(portal_tracker.getNext(1)));
        }
        spacial(gl);
        gl.glPushMatrix();
        // The previous portal's image is drawn under its inverse transform, with progress 1 -
        // getFractionRemaining(); the push and pop keep that transform away from renderPortals.
        portal_renderers.get(portal_tracker.getPrev(1)).inverseSpacial(gl);
        portal_renderers.get(portal_tracker.getPrev(1)).renderImage(gl, 1.0f - getFractionRemaining());
        gl.glPopMatrix();
        renderPortals(gl, portal_tracker.focus, -1, getScale(), 1.0f - getFractionRemaining());
    }
}
