package net.velrato.PicturePortalBase;

public class CircleFrame extends EllipseFrame
{
    public CircleFrame(int segments, float width, float height, float offset)
    {
        // Width and height both become the smaller of the two, so a 40 by 30 request yields a
        // circle 30 across that fits inside the requested box.
        super(segments, Math.min(width, height), Math.min(width, height), offset);
    }
}
