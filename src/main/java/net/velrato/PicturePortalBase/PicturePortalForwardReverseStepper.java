/*
 * Animates a zoom through the chain of portal renderers that runs forward to the last picture,
 * reverses back to the first, and repeats. It reuses the forward stepper's interpolation state;
 * start() either plays one transition forward or plays it backward. drawFrame() steps that state,
 * changes direction at either end, and draws the chain. Each image is drawn at a fixed fraction of
 * 1, so nothing fades.
 */
package net.velrato.PicturePortalBase;

import javax.microedition.khronos.opengles.GL10;

public class PicturePortalForwardReverseStepper  extends PicturePortalForwardStepper
{
    /**
     * Direction of travel, flipped by drawFrame when current_pic reaches either end of the chain.
     */
    boolean forward = true;
    /**
     * Index of the picture being passed. drawFrame keeps it between 0 and size()-1, moving the
     * tracker focus in step with it.
     */
    int current_pic = 0;

    @Override
    public void init()
    {
        portal_tracker.setEnd(portal_renderers.size());

        portal_tracker.focus = current_pic;
        portal_tracker.retardFocus();

        start(portal_renderers.get(portal_tracker.focus),portal_renderers.get(portal_tracker.getNext(1)));
    }

    @Override
    public void start(PortalRender start, PortalRender end)
    {
        start_x = start.portal.offset_x;
        start_y = start.portal.offset_y;
        start_rotation = start.portal.rotation;
        start_scale = 1/start.portal.scale;

        // Resetting the count makes isDone() false until step() has used up this transition again.
        step_num = 10000;

        if (forward)
        {
            y = 0;
            x = 0;
            scale = 1;
            rotation = 0;

            end_x = end.portal.offset_x;
            end_y = end.portal.offset_y;
            end_rotation = end.portal.rotation;
            end_scale = end.portal.scale;

            step_x = end_x/MAX_STEPS;
            step_y = end_y/MAX_STEPS;
            step_rotation =  end_rotation/MAX_STEPS;
            step_scale = (end_scale - scale)/MAX_STEPS;
        }
        else
        {
            x = end.portal.offset_x;
            y = end.portal.offset_y;
            rotation = end.portal.rotation;
            scale = end.portal.scale;

            end_x = 0;
            end_y = 0;
            end_rotation = 0;
            end_scale = 1;

            step_x = -x/MAX_STEPS;
            step_y = -y/MAX_STEPS;
            step_rotation =  -rotation/MAX_STEPS;
            step_scale = (end_scale - scale)/MAX_STEPS;
        }
    }

    @Override
    public void drawFrame(GL10 gl, long steps)
    {
        step(steps);

        if (isDone())
        {
            if (forward)
            {
                // At either end only the direction flips and focus stays put, so the same pair of
                // renderers is replayed the other way.
                if (current_pic >= (portal_renderers.size()-1))
                {
                    forward = false;
                }
                else
                {
                    portal_tracker.advanceFocus();
                    current_pic++;
                }
            }
            else
            {
                if (current_pic == 0)
                {
                    forward = true;
                }
                else
                {

                    portal_tracker.retardFocus();
                    current_pic--;
                }

            }

            start(portal_renderers.get(portal_tracker.focus), portal_renderers.get(portal_tracker.getNext(1)));
        }

        spacial(gl);

        // For example, with 4 renderers, current_pic 0 draws 3 portals from the next renderer,
        // while current_pic 2 draws 2 from the focus.
        if (current_pic == 0)
        {
            int max_iterations = portal_renderers.size()-current_pic-1;
            if (max_iterations < 0)
                max_iterations = 0;
            portal_renderers.get(portal_tracker.focus).spacial(gl);
            renderPortals(gl,portal_tracker.getNext(1),max_iterations,getScale(),1);
        }
        else
        {
            int max_iterations = portal_renderers.size()-current_pic;
            if (max_iterations < 0)
                max_iterations = 0;
            // The previous image is drawn only once current_pic is 2 or more.
            if (current_pic != 1)
            {
                gl.glPushMatrix();
                    portal_renderers.get(portal_tracker.getPrev(1)).inverseSpacial(gl);
                    portal_renderers.get(portal_tracker.getPrev(1)).renderImage(gl,1);
                gl.glPopMatrix();
            }

            renderPortals(gl,portal_tracker.focus,max_iterations,getScale(),1);
        }
    }
}
