/*
 * A 2x2 grid of road images forming one track tile, with a per-pixel mask over the whole tile. A
 * mask entry is true where a pixel's color differs from the center color of its own image.
 * Main.inBounds reads the mask with tile-local coordinates.
 */
package telnoRix;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

public class QuadTile extends GridPane {
	
	boolean[][] bounds = null;
	int w = 0;
	int h = 0;
	
	public QuadTile( Image[] ivs) {
		// The sizes come from the first image, and all four images are treated as this size.
		w = (int)ivs[0].getWidth();
		h = (int)ivs[0].getHeight();
		
		// indexed by row, then column
		bounds = new boolean[ h * 2][w * 2];
		
		int counter = 0;
		for( int i = 0; i < 2; i++) {
			for( int j = 0; j < 2; j++) {
				ImageView iv = new ImageView( ivs[counter]);
				add( iv, j, i);
				
				createBounds( i, j, ivs[counter]);
				counter++;
			}
		}

	}
	
	private void createBounds(int tilei, int tilej, Image image) {
		PixelReader pr = image.getPixelReader();
		// the center pixel is taken as the street color
		Color street = pr.getColor( w / 2, h / 2);
		
		for( int imagerow = 0; imagerow < h; imagerow++) {
			for( int imagecol = 0; imagecol < w; imagecol++) {
				Color color = pr.getColor( imagecol, imagerow);
				// Example: in the bottom-right image (tilei 1, tilej 1), pixel column 3, row 5
				// lands at row h+5, column w+3.
				int combinedrow = tilei * h + imagerow;
				int combinedcol = tilej * w + imagecol;
				
				bounds[ combinedrow][combinedcol] = ! street.equals( color);
			}
		}
	}
	
	public boolean inBounds( int row, int col) {
		return bounds[row][col];
	}
}
