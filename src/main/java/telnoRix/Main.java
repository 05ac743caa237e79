/*
 * Starts the racing game: it builds a grid of road tiles from a character map, places one player
 * car on it, connects keyboard input to the car and registers the car with GameTick. The track
 * grid and the tile and image sizes are static and set in start, then read by getTile and inBounds
 * to map a track pixel to its tile and to its road mask. Both the car's collision check and the
 * debug overlay use that mask. A slider scales the whole playing field, and start fits the field
 * to the screen once the stage is shown.
 */
package telnoRix;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;

/*
 * TODO: split heavy work of each GameTick into multiple threads
 */

public class Main extends Application {
	
	/**
	 * Instance field initializers run before this body, so every image is already loaded here;
	 * each array lists quadrants in QuadTile order: top-left, top-right, bottom-left,
	 * bottom-right.
	 */
	public Main() {
		Image[] horiz = { h_top, h_top, h_bottom, h_bottom};
		tileviews.put( TILETYPE.HORIZONTAL, horiz);
		
		Image[] vert = { v_left, v_right, v_left, v_right };
		tileviews.put( TILETYPE.VERTICAL, vert);
		
		Image[] br = { b_r_out, h_top, v_left, b_r_in };
		tileviews.put( TILETYPE.CORNER_BOTTOM_RIGHT, br);
		
		Image[] bl = { h_top, b_l_out, b_l_in, v_right };
		tileviews.put( TILETYPE.CORNER_BOTTOM_LEFT, bl);
		
		Image[] tr = { v_left, t_r_in, t_r_out, h_bottom};
		tileviews.put( TILETYPE.CORNER_TOP_RIGHT, tr);
		
		Image[] tl = { t_l_in, v_right, h_bottom, t_l_out};
		tileviews.put( TILETYPE.CORNER_TOP_LEFT, tl);
	}
	
	/**
	 * Assigned in start and read by getTile on every lookup, so bounds checks work only after the
	 * track is loaded.
	 */
	static GridPane trackGridPane = null;

	/** Amount of game ticks per second */
	public static final int GAMETICK = 120;
	
	/**
	 * Each image name is resolved as a classpath resource when a Main instance is created.
	 */
	Image v_right = new Image( "road_asphalt23.png");
	Image v_left = new Image( "road_asphalt21.png");
	Image h_top = new Image("road_asphalt04.png");
	Image h_bottom = new Image("road_asphalt40.png");
	Image b_r_out = new Image("road_asphalt06.png");
	Image b_r_in = new Image("road_asphalt27.png");
	Image b_l_out = new Image("road_asphalt07.png");
	Image b_l_in = new Image("road_asphalt28.png");
	Image t_l_out = new Image("road_asphalt25.png");
	Image t_l_in = new Image("road_asphalt46.png");
	Image t_r_out = new Image("road_asphalt24.png");
	Image t_r_in = new Image("road_asphalt45.png");
	
	/**
	 * Set in start from v_right's size; all tile and pixel math treats every quadrant image as
	 * this size.
	 */
	static int imageW;
	static int imageH;
	static int tileW;
	static int tileH;

	Map<TILETYPE, Image[]> tileviews = new HashMap<>();
	
	
	/**
	 * Integer division maps a track pixel to a grid cell, e.g. with tileW 256, x 300 is column 1;
	 * the children are then scanned linearly, and null comes back where the track file left the
	 * cell empty or past the grid's edge.
	 */
	public static QuadTile getTile( int x, int y) {
		int col = x / tileW;
		int row = y / tileH;
		
		for( Node node : trackGridPane.getChildren()) {
			if( GridPane.getColumnIndex( node) != col) continue;
			if( GridPane.getRowIndex( node) != row) continue;
			
			return (QuadTile)node;
		}
		
		return null;
	}
	
	/**
	 * Returns false over empty cells, otherwise the tile's mask value, which is true where the
	 * pixel differs from its image's center color; PlayerCar treats true as a collision.
	 */
	public static boolean inBounds( int x, int y) {
		
		QuadTile t = getTile(x, y);
		if( t == null)
			return false;
		
		// Offset inside the tile, passed as row then column to match the mask's row-major layout.
		int tilecol = x % tileW;
		int tilerow = y % tileH;
		return t.inBounds( tilerow, tilecol);
	}
	
	public void start(Stage primaryStage) throws Exception {
		imageW = (int)v_right.getWidth();
		imageH = (int)v_right.getHeight();
		// each tile consists of 2x2 images
		tileW = 2 * imageW;
		tileH = 2 * imageH;
		
		System.out.println( "Imagesize: " + imageW + "x" + imageH);
		System.out.println( "Tilesize: " + tileW + "x" + tileH);
		
		final Group playingField = new Group();
		ScrollPane sp = new ScrollPane() {
			@Override public void requestFocus() {
				// ignore focus requests so key events stay with the scene
			};
		};
		sp.setContent( playingField);
		
		Pane rootPane = new Pane();
		rootPane.getChildren().add( sp);
		
		trackGridPane = loadTrack( "testtrack.txt");
		// Position is the image's translate offset; speed is in pixels per game tick, since
		// gameTickPeriodic adds it to x and y each tick.
		final PlayerCar playerCar1 = new PlayerCar( 100, 800, 20);


		playingField.getChildren().add( trackGridPane);
		playingField.getChildren().add( playerCar1.getNode());
		
		primaryStage.setTitle("Simple Racing Game");
		
		Scene s = new Scene( rootPane);
		
		// Registered for both press and release so each key's flag is set while the key is held
		// and cleared on release; the car's tick reads the flags through handleInput.
		InputHandler eventHandler = new InputHandler( playerCar1);
		playerCar1.setInputHandler( eventHandler);
		s.addEventHandler( KeyEvent.KEY_PRESSED, eventHandler);
		s.addEventHandler( KeyEvent.KEY_RELEASED, eventHandler);
		
		HBox controllerPane = new HBox();
		Slider scale = new Slider( 0.5, 1.0, 1.0) {
			/** 
			 * Prevent this node from stealing key events from selected players
			 * */
			@Override public void requestFocus() {};
		};
		// Scales the whole playing field, so track, car and debug canvas stay aligned.
		scale.valueProperty().addListener( new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> ov, Number old_val, Number new_val) {
				double val = new_val.doubleValue();
				playingField.setScaleX( val);
				playingField.setScaleY( val);
			}
		});
		
		CheckBox debugbounds = new CheckBox( "Show Debug Bounds") {
			// like the slider, leave the key events to the players
			@Override public void requestFocus() {};
		};
		// A one-element array lets the listener replace the canvas, since captured locals must be
		// effectively final.
		Canvas[] debugcanvas = { null };
		debugbounds.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override public void changed( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				
				if( newValue) {
					// A fresh canvas the size of the track is painted pixel by pixel, black where
					// inBounds is true; each pixel costs a linear tile scan, and the canvas is
					// added last so it draws above the car.
					debugcanvas[0] = new Canvas( trackGridPane.getWidth(), trackGridPane.getHeight());
					System.out.println( "Canvas size " + trackGridPane.getWidth() + " " + trackGridPane.getHeight());
					System.out.println( "Scale " + trackGridPane.getLayoutBounds());
					
					GraphicsContext gc = debugcanvas[0].getGraphicsContext2D();
					PixelWriter pixelWriter = gc.getPixelWriter();
					for( int x = 0; x < trackGridPane.getWidth(); x++) {
						for( int y = 0; y < trackGridPane.getHeight(); y++) {
							if( inBounds(x, y)) {
								pixelWriter.setColor(x, y, Color.BLACK);
							}
							else {
								pixelWriter.setColor(x, y, Color.TRANSPARENT);
							}
						}
					}
					playingField.getChildren().add( debugcanvas[0]);
				}
				else {
					// Unchecking only removes the canvas; checking again builds and paints a new
					// one.
					playingField.getChildren().remove( debugcanvas[0]);
				}
			}
		});
		controllerPane.getChildren().add( new Label("Scale:"));
		controllerPane.getChildren().add( scale);
		controllerPane.getChildren().add( debugbounds);
		
		rootPane.getChildren().add( controllerPane);
		
		// set timer event for ticks
		GameTick.start();
		// register task of pc here, so it will receive ticks from now on
		GameTick.addTask( playerCar1);
		
		// show the thing
		primaryStage.setScene( s);
		primaryStage.setFullScreen( true);
		
		Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
		primaryStage.show();
		
		// stretch the track to at least the window width
		if( trackGridPane.getWidth() < primaryStage.getWidth()) {
			System.out.println( trackGridPane.getWidth() + " " + primaryStage.getWidth());
			// Stretches horizontally only, e.g. a 1000-pixel track in a 1920-pixel window gets
			// scale 1.92; the Group's layout bounds include this scale, so the width check below
			// sees it.
			trackGridPane.setScaleX( primaryStage.getWidth() / trackGridPane.getWidth());
		}
		
		// size the window to the visual bounds of the primary screen
		primaryStage.setWidth( primScreenBounds.getWidth());
		primaryStage.setHeight( primScreenBounds.getHeight());
		primaryStage.setMaxWidth(primScreenBounds.getWidth());
		primaryStage.setMaxHeight(primScreenBounds.getHeight());
		
		// shrink the playing field if it is wider than the window
		if( playingField.getLayoutBounds().getWidth() > primaryStage.getWidth()) {
			// Leaves a fifth of spare width: a 2400-pixel field in a 1920-pixel window gives 1920
			// / 2880, about 0.67.
			double factor = primaryStage.getWidth() / ( playingField.getLayoutBounds().getWidth() * 1.2);
			
			System.out.println( "Track display "
					+ playingField.getLayoutBounds().getWidth()
					+ " too big for window "
					+ primaryStage.getWidth()
					+ ", resizing with factor " + factor);
			
			// Set through the slider so its listener applies the scale and the slider shows the
			// value.
			scale.setValue( factor);
		}
	}

	public static void main(String[] args) {
		launch(args);
	}
	
	public enum TILETYPE {
		// straight roads
		HORIZONTAL,
		VERTICAL,
		// corners
		CORNER_BOTTOM_RIGHT,
		CORNER_BOTTOM_LEFT,
		CORNER_TOP_RIGHT,
		CORNER_TOP_LEFT
	}
	
	/**
	 * Create a tile of the given type from its four quadrant images.
	 * */
	public Node createTile( TILETYPE tile) {
		return new QuadTile( tileviews.get( tile));
	}
	
	
	/**
	 * Read map from file.
	 * Each character is one tile:
	 * 1, 3, 7, 9 corners
	 * 2, 8 horizontal
	 * 4, 6 vertical
	 * any other character leaves the tile empty
	 * */
	public GridPane loadTrack( String filename) {
		// A missing resource yields a null stream, which makes the Scanner constructor throw.
		ClassLoader classLoader = getClass().getClassLoader();
		InputStream trackstream = classLoader.getResourceAsStream(filename);

		ArrayList< char[]> track = new ArrayList< char[]>();
		
		try( Scanner scanner = new Scanner( trackstream)) {
			
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				track.add( line.toCharArray());
			}
			
			scanner.close();
		}
		
		GridPane root = new GridPane();
		
		// Each line is a row and each character a column; lines may differ in length.
		for( int row = 0; row < track.size(); row++) {
			char[] ca = track.get( row);
			for( int col = 0; col < ca.length; col++) {
				char c = ca[ col];
				TILETYPE t;
				switch( c) {
				case '1':
					t = TILETYPE.CORNER_TOP_RIGHT;
					break;
				case '2':
				case '8':
					t = TILETYPE.HORIZONTAL;
					break;
				case '3':
					t = TILETYPE.CORNER_TOP_LEFT;
					break;
				case '4':
				case '6':
					t = TILETYPE.VERTICAL;
					break;
				case '7':
					t = TILETYPE.CORNER_BOTTOM_RIGHT;
					break;
				case '9':
					t = TILETYPE.CORNER_BOTTOM_LEFT;
					break;
				default:
					t = null;
				}
				
				// Unknown characters add no node, so getTile returns null for that cell.
				if( t != null) {
					Node tile = createTile( t);
					root.add( tile, col, row);
				}
			}
		}
		
		return root;
	}

}
