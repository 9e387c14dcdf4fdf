/*
 * Tweens a piece sprite's position, rotation and scale toward a target with an ease-out. moveTo
 * records the current values as the start and stamps the time, then each advance call interpolates
 * by elapsed time and pushes the result to the sprite until the duration passes and the values
 * snap to the target. setPosition jumps at once and cancels any running tween.
 */
package com.telbeza.chess;

import engine3d.MathUtil;
import engine3d.PieceSprite;

public class PieceAnimator {

	public static final String TAG = PieceAnimator.class.getSimpleName();
	
	char kind;
	PieceSprite sprite;
	float x,y;
	float rotation;
	float scale;
	float startX,startY;
	float startRotation,startScale;
	float targetX,targetY;
	float targetRotation,targetScale;
	/**
	 * A startTime of -1 means no tween is running; advance and isAnimating both test it.
	 */
	long startTime = -1, duration = 1000;
	boolean redraw = true;
	boolean facingForward = true;   
		
	final public void setPosition(float x,float y) {
		this.x = x;
		this.y = y;
		rotation = 0.0f;
		scale = 1.0f;
		
		targetX = x;
		targetY = y;
		targetRotation = 0.0f;
		targetScale = 1.0f;
		startTime = -1;
		
		if (sprite != null) {
			sprite.setPosition(this.x,this.y, rotation);
			sprite.setScale(scale);
			sprite.redraw = redraw;
		}
	}
	
	final public void moveTo(float x,float y, long duration) {
		if (duration <= 0)
			setPosition(x, y);
		else if (this.targetX != x || this.targetY != y || targetRotation != 0) {
			startX = this.x;
			startY = this.y;
			startRotation = this.rotation;
			startScale = this.scale;
			
			targetX = x;
			targetY = y;
			targetRotation = 0;
			targetScale = 1.0f;
			startTime = System.currentTimeMillis();
			this.duration = duration;
		}		
	}
	
	final public boolean advance() {
		if (startTime == -1)
			return false;
		long now = System.currentTimeMillis();
		float f = now - startTime;
		if (f >= duration) {
			startTime = -1;
			x = targetX;
			y = targetY;
			rotation = targetRotation;
			scale = targetScale;
			if (sprite != null) {
				sprite.redraw = redraw;
			}
		} else {
			// Ease-out: first quarter of a sine period
			f = (float)Math.sin((f/duration)*(MathUtil.PI/2.0f));
			// Example: 500 ms into a 1000 ms tween, f is sin(pi/4), about 0.707, so x sits about
			// 71% of the way from startX to targetX.
			x = startX + (targetX - startX)*f; 
			y = startY + (targetY - startY)*f;
			rotation = startRotation + (targetRotation - startRotation)*f;
			scale = startScale + (targetScale - startScale)*f;
		}
		if (sprite != null) {
			sprite.setPosition(x,y,rotation);
			sprite.setScale(scale);
		}
		return true;
	}
	
	final public boolean isAnimating() {
		return startTime != -1;
	}
}
