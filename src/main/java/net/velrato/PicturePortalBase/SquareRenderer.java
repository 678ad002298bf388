package net.velrato.PicturePortalBase;

/**
 * Textured unit quad centred on the origin, covering the whole square image bitmap. The t axis is
 * flipped, as in EllipseRenderer.
 */
public class SquareRenderer extends glRenderer {

	public SquareRenderer() {

		float[] vertices = {
				-0.5f, -0.5f, 0.0f, // bottom left
				0.5f, -0.5f, 0.0f, // bottom right
				0.5f, 0.5f, 0.0f, // top right
				-0.5f, 0.5f, 0.0f // top left
		};
		float[] texture = {
				0.0f, 1.0f,
				1.0f, 1.0f,
				1.0f, 0.0f,
				0.0f, 0.0f
		};
		short[] indices = { 0, 1, 2, 0, 2, 3 };

		setBuffers(vertices, texture, indices);
	}

}
