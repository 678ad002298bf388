package net.velrato.PicturePortalBase;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds an implementation of the forward step through animation.
 */
public class PicturePortalForwardStepper extends PicturePortalStepper
{
    /** steps left */
    protected long step_num;
    /** current x */
    protected float x;
    /** current y */
    protected float y;
    /** current rotation */
    protected float rotation;
    /** current zoom scale */
    protected float scale;
    /** x delta */
    protected float step_x;
    /** y delta */
    protected float step_y;
    /** rotation delta */
    protected float step_rotation;
    /** scale delta */
    protected float step_scale;
    /** goal x */
    protected float end_x;
    /** goal y */
    protected float end_y;
    /** goal rotation */
    protected float end_rotation;
    /** goal scaling */
    protected float end_scale;
    /* the scale of the active node */
    protected float start_scale;
    /** rotation of the active node */
    protected float start_rotation;
    /** x offset of the active node */
    protected float start_x;
    /** y offset of the active node */
    protected float start_y;

    @Override
    public void init()
    {
        /* initialize the tracker */
        portal_tracker.setEnd(portal_renderers.size());

        start(portal_renderers.get(portal_tracker.focus),portal_renderers.get(portal_tracker.getNext(1)));
    }

    public void start(PortalRender start, PortalRender end)
    {
        start_x = start.portal.offset_x;
        start_y = start.portal.offset_y;
        start_rotation = start.portal.rotation;
        // The start portal's scale is inverted so the view zooms out to undo that portal's own
        // scaling.
        start_scale = 1/start.portal.scale;

        y = 0;
        x = 0;
        scale = 1;
        rotation = 0;

        end_x = end.portal.offset_x;
        end_y = end.portal.offset_y;
        end_rotation = end.portal.rotation;
        end_scale = end.portal.scale;

        // Each quantity is split evenly into 10000 parts, the length of one transition in steps.
        step_x = end_x/MAX_STEPS;
        step_y = end_y/MAX_STEPS;
        step_rotation =  end_rotation/MAX_STEPS;
        step_scale = (end_scale - scale)/MAX_STEPS;
        step_num = 10000;
    }

    public void step(long steps)
    {
        // Steps are multiplied by the current zoom, so the animation runs faster the more it has
        // zoomed in; ceil makes any positive input advance at least one step.
        float true_steps = (float)Math.ceil(steps*scale);

        step_num -= true_steps;
        // On the last step the values are set to the goals exactly, so small float errors from
        // repeated adding never carry over.
        if (step_num <= 0)
        {
            x = end_x;
            y = end_y;
            rotation = end_rotation;
            scale = end_scale;
        }
        else
        {
            x += step_x*true_steps;
            y += step_y*true_steps;
            rotation += step_rotation*true_steps;
            scale += step_scale*true_steps;
        }
    }

    public void spacial(GL10 gl)
    {
        // The transforms are applied in reverse order: the start portal's own offset first, then
        // the current position, and the inverse zoom last.
        float inv_scale = 1/scale;
        gl.glScalef(inv_scale,inv_scale,0);
        gl.glRotatef(rotation,0,0,1);
        gl.glTranslatef(-x,-y,0);
        gl.glScalef(start_scale,start_scale,0);
        gl.glRotatef(start_rotation,0,0,1);
        gl.glTranslatef(-start_x,-start_y,0);
    }

    /**
     * Checks if animation is done yet.
     *
     * @return
     *          true if animation is done, else false
     */
    public boolean isDone()
    {
        return step_num <= 0;
    }

    public float getFractionRemaining()
    {
        // This counts from 1 down to 0 as steps run out.
        return step_num/MAX_STEPS;
    }

    public float getScale()
    {
        return start_scale*(1/scale);
    }

    @Override
    public void drawFrame(GL10 gl, long steps)
    {
        step(steps);

        /* check if the current step is done */
        if (isDone())
        {
            // Focus moves to the next portal only after the step finishes, and the next transition
            // is set up before this frame is drawn.
            portal_tracker.advanceFocus();

            start(portal_renderers.get(portal_tracker.focus),portal_renderers.get(portal_tracker.getNext(1)));
        }

        /* adjust the view to the start node's viewing requirements */
        spacial(gl);

        /* draw the previous image */
        gl.glPushMatrix();
            portal_renderers.get(portal_tracker.getPrev(1)).inverseSpacial(gl);
            portal_renderers.get(portal_tracker.getPrev(1)).renderImage(gl,getFractionRemaining());
        gl.glPopMatrix();

        /* print all images from active node down */
        renderPortals(gl,portal_tracker.focus,-1,getScale(),getFractionRemaining());
    }
}
