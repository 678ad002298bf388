package net.velrato.PicturePortalBase;

public class CircleRenderer extends EllipseRenderer
{
    public CircleRenderer(int segments, float width, float height)
    {
        // Width and height both become the smaller input, so the drawn circle never exceeds either
        // requested size; 40 and 30 give a circle 30 across.
        super(segments, Math.min(width, height), Math.min(width, height));
    }
}
