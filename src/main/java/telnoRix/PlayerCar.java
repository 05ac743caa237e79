/*
 * A player car that moves in game ticks and is drawn in frames: gameTickPeriodic updates the x and
 * y fields from speed and bearing, and framePeriodic copies them and the bearing onto the
 * ImageView. Before it moves, each tick checks the pixel under the image center with
 * Main.inBounds, and on a hit the car steps back and reverses its speed. setInputHandler must be
 * called before the first tick.
 */
package telnoRix;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/*
 * TODO: allow acceleration only towards current bearing direction?
 * TODO: and turning only = impossible at zero speed?
 * */

public class PlayerCar implements PeriodicTask {

	/** view of this car */
	ImageView node = new ImageView( new Image( "car_black_1.png"));
	
	
	protected double speed = 0;
	
	private InputHandler inputHandler;
	
	public double getBearing() {
		return bearing;
	}

	// initial bearing of 270 degrees, pointing up
	private double bearing = Math.PI / 2 * 3;

	double maxspeed;

	double x, y;
	
	PlayerCar( double posx, double posy, double maxspeed) {
		
		this.maxspeed = maxspeed;
		node.setTranslateX( posx);
		node.setTranslateY( posy);
		
		// Speed is 0 here, so x and y start at the given position.
		x = node.getTranslateX() + getSpeed() * Math.cos( bearing);
		y = node.getTranslateY() + getSpeed() * Math.sin( bearing);
	}
	
	public double getSpeed() {
		return speed;
	}
	
	public void setSpeed( double s) {
		speed = s;
	}
	
	public double getMaxSpeed() {
		return maxspeed;
	}
	
	public Node getNode() {
		return node;
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public void framePeriodic() {
		// Adds a quarter turn, then converts radians to degrees; the initial bearing 3π/2 gives
		// 360.
		node.setRotate( ( bearing + Math.PI / 2) * 360 / (Math.PI*2));
		node.setTranslateX( x);
		node.setTranslateY( y);
	}
	
	/**
	 * Field initializers run in order, so node already holds its image when these are computed.
	 */
	final int nodemiddlex = (int)( node.getBoundsInLocal().getWidth() / 2);
	final int nodemiddley = (int)( node.getBoundsInLocal().getHeight() / 2);
	
	@Override
	public void gameTickPeriodic() {
		
		int middlex = (int)(nodemiddlex + this.x);
		int middley = (int)(nodemiddley + this.y);
		
		if( Main.inBounds( middlex, middley)) {
			// collision: step back and bounce off
			x -= getSpeed() * Math.cos( bearing);
			y -= getSpeed() * Math.sin( bearing);
			// Example: speed 10 becomes -3, so the car rebounds at 30% of its speed.
			speed *= -0.3;
			return;
		}
		
		inputHandler.handleInput();
		
		x += getSpeed() * Math.cos( bearing);
		y += getSpeed() * Math.sin( bearing);
	}
	
	public void setBearing(double bearing) {
		this.bearing = bearing;
	}

	public void setInputHandler(InputHandler inputHandler) {
		this.inputHandler = inputHandler;
	}
}
