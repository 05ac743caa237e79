package telnoRix;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

public class InputHandler implements EventHandler<KeyEvent> {
	
	final PlayerCar pc;
	/** physical factor to react from input roughly according to concrete game tick duration */
	final double F;
	
	/*
	 * all the following booleans are regularly overwritten by the event-dispatcher 
	 */
	private boolean decelerating;
	private boolean turnleft;
	private boolean turnright;
	
	InputHandler( PlayerCar playerCar) {
		this.pc = playerCar;
		// the per-tick rates below add up to per-second rates
		F = 1. / Main.GAMETICK;
	}
	
	public void turn( double direction) {
		
		double bearing = pc.getBearing();
		// With direction π/180: 150 * π/180 / 120 is 1.25° per tick, or 150° per second.
		bearing += direction * 150 * F;
		// Java's % keeps the sign, so the bearing stays within (-2π, 2π).
		bearing %= 2 * Math.PI;
		pc.setBearing( bearing);
	}
	
	public void handleInput() {
		double speed = pc.getSpeed();
		double maxSpeed = pc.getMaxSpeed();
		
		if( turnright) {
			turn( Math.PI / 180);
		}
		if( turnleft) {
			turn( -Math.PI / 180);
		}
		
		// currently this method is called on every game tick.
		
		// reduce speed when overspeeded and ignore acceleration and braking input meanwhile
		if( Math.abs( speed) > maxSpeed) {
			// 0.6 * F subtracts 0.005 per tick. Acceleration, braking and friction are skipped
			// this tick.
			pc.setSpeed( speed - 0.6 * F);
			return;
		}
		
		double newspeed = speed;
		
		if( accelerating) {
			// accelerate: more speed near zero and less speed nearer 100% max speed
			newspeed = speed + (maxSpeed - speed) * 0.8 * F;
			
		}
		else if( decelerating) {
			
			// driving backwards faster than max speed: slow down
			if( newspeed < -maxSpeed) {
				newspeed = speed + 0.6 * F;
			}
			// driving backwards: speed up backwards towards max speed
			else if( newspeed < 0) {
				newspeed -= (maxSpeed + newspeed) * 0.6 * F;
			}
			// driving forwards: brake
			else {
				// Braking is strongest at low speed. From 0 with max 20 it takes off ≈ 0.217 per
				// tick.
				newspeed -= (maxSpeed - newspeed) * 1.3 * F;
			}
		}
		
		// in any other case
		// (no user accelerating or decelerating currently)
		else {
			// decelerate by friction
			newspeed -= speed * 0.6 * F;
		}
		
		pc.setSpeed( newspeed);
	}
	
	private boolean accelerating = false;

	public void accelerating( boolean set) {
		this.accelerating = set;
	}

	public void decelerating( boolean set) {
		this.decelerating = set;
	}
	
	public void turnleft( boolean set) {
		this.turnleft = set;
	}
	
	public void turnright( boolean set) {
		this.turnright = set;
	}

	@Override
	public void handle(KeyEvent key) { 
		// Any event that is not a press counts as a release. The flags keep their state until the
		// next key event.
		boolean pressed = key.getEventType() == KeyEvent.KEY_PRESSED;
		
		// TODO: make key assignments to actions changeable
		switch( key.getCode()) {
		case UP:
			accelerating( pressed);
			break;
		case DOWN: 
			decelerating( pressed);
			break;
		case LEFT:
			turnleft( pressed);
			break;
		case RIGHT:
			turnright( pressed);
			break;
		default:
			break;
		}
	}
}
