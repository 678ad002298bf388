package net.velrato.PicturePortalBase;

public class CircleRenderer extends EllipseRenderer
{
    public CircleRenderer(int segments, float x_radius, float y_radius)
    {
        // Both radii become the smaller input, so the drawn circle never exceeds either requested
        // radius; 40 and 30 give radius 30.
        super(segments, Math.min(x_radius, y_radius), Math.min(x_radius, y_radius));
    }
}
