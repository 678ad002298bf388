package net.velrato.PicturePortalBase;

public class CircleFrame extends EllipseFrame
{
    public CircleFrame(int segments, float x_radius, float y_radius, float offset)
    {
        // Both radii become the smaller of the two, so a 40 by 30 request yields a circle of
        // radius 30 that fits inside the requested box.
        super(segments, Math.min(x_radius, y_radius), Math.min(x_radius, y_radius), offset);
    }
}
