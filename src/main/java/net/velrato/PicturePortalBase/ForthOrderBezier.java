/*
 * Evaluates a quartic Bézier curve from five control points, indexed 0 to 4, with Bernstein
 * weights 1, 4, 6, 4, 1. setT caches the powers of t and 1 - t, so it must be called before getX
 * or getY.
 */
package net.velrato.PicturePortalBase;

public class ForthOrderBezier {

	float[] x = new float[5];

	float[] y = new float[5];

	float t;
	float t2;
	float t3;
	float t4;

	float m1_t;
	float m1_t2;
	float m1_t3;
	float m1_t4;

	public void set(int index, float px, float py) {
		x[index] = px;
		y[index] = py;
	}
 
	public void setT(float i_t) {

		t = i_t;
		t2 = t * t;
		t3 = t2 * t;
		t4 = t3 * t;

		m1_t = 1f - t;
		m1_t2 = m1_t * m1_t;
		m1_t3 = m1_t2 * m1_t;
		m1_t4 = m1_t3 * m1_t;
	}

	public float getX() {

		return m1_t4 * x[0] + 4f * m1_t3 * t * x[1] + 6f * m1_t2 * t2 * x[2]
				+ 4f * m1_t * t3 * x[3] + t4 * x[4];

	}

	public float getY() {
		return m1_t4 * y[0] + 4f * m1_t3 * t * y[1] + 6f * m1_t2 * t2 * y[2]
				+ 4f * m1_t * t3 * y[3] + t4 * y[4];

	}

}
