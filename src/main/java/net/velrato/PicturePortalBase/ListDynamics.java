/*
 * Holds the state for list scroll physics: position, velocity and a snap target. setState starts
 * motion at a given time; update(now) turns the time since the previous call into an elapsed step,
 * capped at MAX_TIMESTEP, and hands it to the subclass's onUpdate, which advances position and
 * velocity. isAtRest reports when motion is slow enough and close enough to the snap target to
 * stop.
 */
package net.velrato.PicturePortalBase;

public abstract class ListDynamics
	{
	protected float position = 0;
	protected float velocity;
	protected float velocity_tolerance = DEFAULT_VELOCITY_TOLERANCE;
	protected int snap_position = 0;
	protected int snap_tolerance = DEFAULT_SNAP_TOLERANCE;
	protected long last_time = 0;
	
	private static final float DEFAULT_VELOCITY_TOLERANCE = 10.0f;
	private static final int DEFAULT_SNAP_TOLERANCE = 3; // Should never be zero.
	private static final int MAX_TIMESTEP = 50; // Largest time step simulated by one update.
	
	public void setState(float i_position, float i_velocity, long now)
		{
		velocity = i_velocity;
		position = i_position;
		last_time = now;
		}
	
	public float getPosition()
		{
		return position;
		}
	
	public float getVelocity()
		{
		return velocity;
		}
	
	public boolean isAtRest()
		{
		// E.g. velocity 5 with tolerance 10, and position 102 with snap 100 (distance 2 < 3), is
		// at rest.
		return (Math.abs(velocity) < velocity_tolerance) && (Math.abs(getDistanceToSnap()) < snap_tolerance);
		}
	
	public void setSnapPosition(int position)
		{
		snap_position = position;
		}
	
	public void setSnapTolerance(int tolerance)
		{
		snap_tolerance = tolerance;
		}
	
	public void setVelocityTolerance(float tolerance)
		{
		velocity_tolerance = tolerance;
		}
	
	public void update(long now)
		{
		int elapsed = (int) (now - last_time);
		// A 200-unit gap, such as after a stall, is simulated as a single 50-unit step.
		if (elapsed > MAX_TIMESTEP) elapsed = MAX_TIMESTEP;
		
		onUpdate(elapsed);
		
		// Advanced to now even when the step was capped, so the dropped time is never replayed.
		last_time = now;
		}
	
	protected abstract void onUpdate(int elapsed);
	
	protected float getDistanceToSnap()
		{
		// Positive when past the snap point in the increasing direction, negative before it.
		return position - snap_position;
		}
	}
