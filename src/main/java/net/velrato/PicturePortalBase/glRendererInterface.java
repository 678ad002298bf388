/*
 * Declares what a drawable shape offers: color setters per channel, alpha, a packed int color, and
 * onRender to draw through a GL10 context; value ranges and the int's packing are left to
 * implementers.
 */
package net.velrato.PicturePortalBase;

import javax.microedition.khronos.opengles.GL10;

interface glRendererInterface
{
    /**
     * Set the red value for the shape.
     */
    public void setRed(float red);   
    
    /**
     * Set the green value for the shape.
     */
    public void setGreen(float green);

    /**
     * Set the blue value for the shape.
     */
    public void setBlue(float blue);

    public void setAlpha(float alpha);
    
    /**
     * Set the shape color.
     */
    public void setColor(int color);

    /**
     * Implement this method to render implemented shape to screen.
     */
    public void onRender(GL10 gl);
}
