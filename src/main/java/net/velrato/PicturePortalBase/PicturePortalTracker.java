/*
 * A circular index over portals 0..end-1 with a movable focus; getNext and getPrev step depth
 * places from focus, wrapping at both ends. For example, with end 3 and focus 2, getNext(2) gives
 * 1. setEnd must be called before use.
 */
package net.velrato.PicturePortalBase;

public class PicturePortalTracker {
	public int end;
	public int focus = 0;

	public PicturePortalTracker() {
	}
	
	public void setEnd(int end_portal) {
		end = end_portal;
	}
	
	public int getNext(int depth) {
		int next = focus;
		
		for( int i = 0; i < depth; ++ i ) {
			next += 1;
			if( next >= end ) {
				next = 0;
			}
		}

		return next;		
	}
	
	public int getPrev(int depth) {
		int prev = focus;

		for( int i = 0; i < depth; ++ i ) {
			prev -= 1;
			if( prev < 0 ) {
				prev = end - 1;
			}
		}

		return prev;					
	}
	
	public void advanceFocus() {
		focus += 1;
		if( focus >= end ) {
			focus = 0;
		}
	}

	public void retardFocus() {
		focus -= 1;
		if( focus < 0 ) {
			focus = end - 1;
		}		
	}
}
