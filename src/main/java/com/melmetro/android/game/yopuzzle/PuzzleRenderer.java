/*
 * Cuts a picture into jigsaw pieces and draws their outlines. createPieces and
 * createPiecesFromBitmap first fill a shared (rows+1)×(columns+1) grid of Jitter corners through
 * fillJitterGrid and applyJitter. That step sets each corner's position, its horizontal and
 * vertical tab sign, and the renderer-wide scale, and each piece then points at the four corners
 * of its cell. createPieceBitmap chains four addEdgeCurve calls into one closed Path and copies
 * the source bitmap, clipped to that path, into the piece's preview. drawMask then redraws the
 * piece's square mask from the preview at the piece's rotation, with optional outline strokes. The
 * canvas, path, paint, scale and style fields are shared by all these calls, so a grid must be
 * filled before edges are drawn, and calls on one instance must not overlap.
 */
package com.melmetro.android.game.yopuzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

public class PuzzleRenderer {

	/**
	 * Multiplier on every tab's bulge, read by addEdgeCurve. applyJitter overwrites it for each
	 * corner with the value of the preset in use, so after a grid is filled it holds that preset's
	 * value, for example 0.4 for presets 4 and 5.
	 */
	public float scale=1.0f;
	/**
	 * Tab shape used by drawMask for outline strokes; it is set by createPieces and
	 * createPiecesFromBitmap. createPieceBitmap takes its style as a parameter instead.
	 */
	public int style=0;
	/**
	 * One Canvas and one Path are reused by every drawing call, and each call retargets or rewinds
	 * them. A second call that starts before the first ends would corrupt both.
	 */
	private Canvas canvas=new Canvas();
	private Path path=new Path();
	private Paint paint = new Paint();
	/**
	 * Corner grid of the most recent create call. Neighbouring pieces hold the same Jitter objects
	 * for their shared corners, so a shared edge is computed from identical points and tab values
	 * on both sides.
	 */
	private Jitter[][]corners;
	
	public PuzzleRenderer()
	{
		// The paint is used only for the stroked outlines in drawMask. Round caps and joins keep
		// the many short segments of an edge path from showing corners where they meet.
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
	}
	
	
	/**
	 * Returns a whole number between min and max, both included, as a double. For min -25 and max
	 * 25, Math.random()*51 is floored to 0..50, and adding -25 gives -25..25.
	 */
	private double RandomBetween(float min, float max){
		return Math.floor(Math.random()*(max-min+1))+min;
	}

	/**
	 * Loops run to rows and columns inclusive, so the array must be at least (rows+1)×(columns+1).
	 * Each slot receives a new Jitter, which means refilling a grid never keeps values from an
	 * earlier one.
	 */
	public void fillJitterGrid(Jitter[][]jitters, int rows, int columns, int quantizeWidth, int quantizeHeight, int preset)
	{
		// Corner [row][column] sits at grid position (column*quantizeWidth, row*quantizeHeight)
		// before the preset moves it.
		int column, row;
		Jitter corner;
		for(row=0;row<=rows;row++)
		{
			for(column=0;column<=columns;column++)
			{
				corner=new Jitter();
				jitters[row][column]=corner;
				applyJitter(corner, row, column, rows, columns, quantizeWidth, quantizeHeight, preset);
			}
		}
	}

	
	/**
	 * Sets one corner's position and tab signs by preset and writes the scale field as a side
	 * effect. Tabs are set only for interior lines: verticalTab for columns 1..columns-1 and
	 * horizontalTab for rows 1..rows-1. On the outer border the tab fields are left as they were
	 * on the new Jitter.
	 */
	private void applyJitter(Jitter corner, int row, int column, int rows, int columns, int quantizeWidth, int quantizeHeight, int preset)
	{
		// Any preset outside 0..8 falls back to preset 0, the plain grid with random tabs.
		if(preset<0||preset>8)
			preset=0;
		if(preset==0)
		{
			scale=1.0f;
			corner.x=column*quantizeWidth;
			corner.y=row*quantizeHeight;
			// Column 0 and column columns lie on the outer border, so their vertical edges get no
			// tab sign.
			if(column>0 && column<columns){
				if(Math.random()>0.5)
					corner.verticalTab=1;
				else
					corner.verticalTab=-1;
			}
			if(row>0 && row<rows){
				if(Math.random()>0.5)
					corner.horizontalTab=1;
				else
					corner.horizontalTab=-1;
			}
		}
		else if(preset==1)
		{
			scale=1.0f;
			corner.x=column*quantizeWidth;
			corner.y=row*quantizeHeight;
			if(column>0 && column<columns){
				// Interior corners move right and down by up to 20% of a cell. With a 100-pixel
				// cell, x grows by a value in [0, 20).
				corner.x+=quantizeWidth*0.2*Math.random();
				if(Math.random()>0.5)
					corner.verticalTab=1;
				else
					corner.verticalTab=-1;
			}
			if(row>0 && row<rows){
				corner.y+=quantizeHeight*0.2*Math.random();
				if(Math.random()>0.5)
					corner.horizontalTab=1;
				else
					corner.horizontalTab=-1;
			}
		}
		else if(preset==2)
		{
			scale=1.0f;
			corner.x=column*quantizeWidth;
			corner.y=row*quantizeHeight;
			if(column>0 && column<columns)
			{
				// Checkerboard rule: verticalTab is +1 when row and column have the same parity
				// and -1 otherwise. For example, corner (1,1) gets +1 and corner (1,2) gets -1.
				// The horizontalTab block below follows the same rule.
				if(column%2>0)
				{
					if(row%2>0)
						corner.verticalTab=1;
					else
						corner.verticalTab=-1;
				}
				else
				{
					if(row%2>0)
						corner.verticalTab=-1;
					else
						corner.verticalTab=1;
				}
			}
			if(row>0 && row<rows)
			{
				if(row%2>0)
				{
					if(column%2>0)
						corner.horizontalTab=1;
					else
						corner.horizontalTab=-1;
				}
				else
				{
					if(column%2>0)
						corner.horizontalTab=-1;
					else
						corner.horizontalTab=1;
				}
			}
		}
		else if(preset==3)
		{
			// Same checkerboard tabs as preset 2, with a smaller scale and with the interior
			// corners shifted sideways.
			scale=0.6f;
			corner.x=column*quantizeWidth;
			corner.y=row*quantizeHeight;
			if(column>0 && column<columns)
			{
				if(column%2>0)
				{
					if(row%2>0)
						corner.verticalTab=1;
					else
						corner.verticalTab=-1;
				}
				else
				{
					if(row%2>0)
						corner.verticalTab=-1;
					else
						corner.verticalTab=1;
				}
			}
			if(row>0 && row<rows)
			{
				if(row%2>0)
				{
					if(column%2>0)
						corner.horizontalTab=1;
					else
						corner.horizontalTab=-1;
				}
				else
				{
					if(column%2>0)
						corner.horizontalTab=-1;
					else
						corner.horizontalTab=1;
				}
			}
			// Interior corners move half a cell right on odd rows and half a cell left on even
			// rows, which staggers alternate rows. With a 100-pixel cell, corner (1,1) moves from
			// x 100 to 150. quantizeWidth/2 is integer division, so an odd width loses its half
			// pixel.
			if(column>0 && column<columns)
			{
				if(row%2>0)
					corner.x=corner.x+quantizeWidth/2;
				else
					corner.x=corner.x-quantizeWidth/2;
			}
		}
		else if(preset==4)
		{
			scale=0.4f;
			corner.x=column*quantizeWidth;
			// The bounds are computed in integer arithmetic before widening. For a 101-pixel cell,
			// -101/2 gives -50 and 101/2 gives 50, so x moves by a whole number from -50 to 50.
			corner.x+=RandomBetween(-quantizeWidth/2, quantizeWidth/2);
			corner.y=row*quantizeHeight;
			corner.y+=RandomBetween(-quantizeHeight/2, quantizeHeight/2);
			if(column>0 && column<columns)
			{
				if(Math.random()>0.5)
					corner.verticalTab=1;
				else
					corner.verticalTab=-1;
			}
			if(row>0 && row<rows){
				if(Math.random()>0.5)
					corner.horizontalTab=1;
				else
					corner.horizontalTab=-1;
			}
			// Border corners are put back on the picture's edge on the axis along which they lie
			// on the border, so the outer outline stays straight. Corner (0,3) keeps its random x
			// but gets y reset to 0.
			if(column==columns||column==0)
			{
				corner.x=column*quantizeWidth;
			}
			if(row==rows||row==0)
			{
				corner.y=row*quantizeHeight;
			}
		}
		else if(preset==5)
		{
			scale=0.4f;
			corner.x=column*quantizeWidth;
			corner.y=row*quantizeHeight;
			if(column>0 && column<columns)
			{
				if(Math.random()>0.5)
					corner.verticalTab=1;
				else
					corner.verticalTab=-1;
			}
			if(row>0 && row<rows){
				if(Math.random()>0.5)
					corner.horizontalTab=1;
				else
					corner.horizontalTab=-1;
			}
			// y moves half a cell down when row and column parity match and half a cell up when
			// they differ. Corner (1,1) with 50-pixel cells goes from 50 to 75.
			if(column%2>0)
			{
				if(row%2>0)
					corner.y=corner.y+quantizeHeight/2;
				else
					corner.y=corner.y-quantizeHeight/2;
			}
			else
			{
				if(row%2>0)
					corner.y=corner.y-quantizeHeight/2;
				else
					corner.y=corner.y+quantizeHeight/2;
			}
			// The top and bottom rows are reset after the shift, so the picture's top and bottom
			// edges stay straight.
			if(row==rows||row==0)
			{
				corner.y=row*quantizeHeight;
			}
			// x moves half a cell left when row and column parity match and half a cell right when
			// they differ. This is the opposite sign of the y shift above.
			if(row%2>0)
			{
				if(column%2>0)
					corner.x=corner.x-quantizeWidth/2;
				else
					corner.x=corner.x+quantizeWidth/2;
			}
			else
			{
				if(column%2>0)
					corner.x=corner.x+quantizeWidth/2;
				else
					corner.x=corner.x-quantizeWidth/2;
			}
			// The left and right columns are reset to the picture's edge after the x shift.
			if(column==columns||column==0)
			{
				corner.x=column*quantizeWidth;
			}
		}
		else if(preset==6)
		{
			scale=0.5f;
			corner.x=column*quantizeWidth;
			corner.y=row*quantizeHeight;
			if(column>0 && column<columns)
			{
				if(column%2>0)
				{
					if(row%2>0)
						corner.verticalTab=1;
					else
						corner.verticalTab=-1;
				}
				else
				{
					if(row%2>0)
						corner.verticalTab=-1;
					else
						corner.verticalTab=1;
				}
			}
			if(row>0 && row<rows)
			{
				if(row%2>0)
				{
					if(column%2>0)
						corner.horizontalTab=1;
					else
						corner.horizontalTab=-1;
				}
				else
				{
					if(column%2>0)
						corner.horizontalTab=-1;
					else
						corner.horizontalTab=1;
				}
			}
			if(column>0 && column<columns)
			{
				if(row%2>0)
					corner.x=corner.x+quantizeWidth/2;
				else
					corner.x=corner.x-quantizeWidth/2;
			}
			// offsets are taken from the unshifted grid position again
			if(row%2>0)
			{
				// Each assignment here sets x outright from the column, giving +half a cell when
				// row and column parity match and -half otherwise. For example, corner (2,3) with
				// 100-pixel cells ends at 250.
				if(column%2>0)
					corner.x=column*quantizeWidth+quantizeWidth/2;
				else
					corner.x=column*quantizeWidth-quantizeWidth/2;
			}
			else
			{
				if(column%2>0)
					corner.x=column*quantizeWidth-quantizeWidth/2;
				else
					corner.x=column*quantizeWidth+quantizeWidth/2;
			}
			// The border columns are set back last, so the picture's side edges stay straight
			// despite the parity shift.
			if(column==columns||column==0)
			{
				corner.x=column*quantizeWidth;
			}
		}
		else if(preset==7)
		{
			scale=0.5f;
			corner.x=column*quantizeWidth;
			corner.y=row*quantizeHeight;
			if(column>0 && column<columns)
			{
				if(column%2>0)
				{
					if(row%2>0)
						corner.verticalTab=1;
					else
						corner.verticalTab=-1;
				}
				else
				{
					if(row%2>0)
						corner.verticalTab=-1;
					else
						corner.verticalTab=1;
				}
			}
			if(row>0 && row<rows)
			{
				if(row%2>0)
				{
					if(column%2>0)
						corner.horizontalTab=1;
					else
						corner.horizontalTab=-1;
				}
				else
				{
					if(column%2>0)
						corner.horizontalTab=-1;
					else
						corner.horizontalTab=1;
				}
			}
			// row%2 is 0 on even rows, so only odd rows move, and they move by a whole cell. With
			// 50-pixel cells, corner (1,1) goes from y 50 to 0 and corner (1,2) goes from y 50 to
			// 100.
			if(column%2>0)
			{
				if(row%2>0)
					corner.y=corner.y-row%2*quantizeHeight;
				else
					corner.y=corner.y+row%2*quantizeHeight;
			}
			else
			{
				if(row%2>0)
					corner.y=corner.y+row%2*quantizeHeight;
				else
					corner.y=corner.y-row%2*quantizeHeight;
			}
			// The top and bottom rows are restored, so the whole-cell shift never moves the outer
			// edge.
			if(row==rows||row==0)
			{
				corner.y=row*quantizeHeight;
			}
		}
		else if(preset==8)
		{
			scale=1.0f;
			corner.x=column*quantizeWidth;
			corner.y=row*quantizeHeight;
			if(column>0 && column<columns)
			{
				if(column%2>0)
				{
					if(row%2>0)
						corner.verticalTab=1;
					else
						corner.verticalTab=-1;
				}
				else
				{
					if(row%2>0)
						corner.verticalTab=-1;
					else
						corner.verticalTab=1;
				}
			}
			if(row>0 && row<rows)
			{
				// verticalTab follows the checkerboard rule of preset 2, but horizontalTab is
				// inverted: +1 when row and column parity differ.
				if(column%2>0)
				{
					if(row%2>0)
						corner.horizontalTab=-1;
					else
						corner.horizontalTab=1;
				}
				else
				{
					if(row%2>0)
						corner.horizontalTab=1;
					else
						corner.horizontalTab=-1;
				}
			}
		}
	}
	
	
	// style selects the shape of the tab drawn between the two end points
	public void addEdgeCurve(Path path, int style, float x1, float y1, float x2, float y2, final float bulge, final float curvature, final float symmetry)
	{
		// Appends one edge from (x1,y1) to (x2,y2) to the given path, adding a tab whose shape
		// depends on style and whose side and size come from the sign and size of bulge times the
		// scale field. curvature only affects the styles that read it. symmetry sets the tab's
		// depth through the tangent values computed below. The caller must already have a current
		// point on the path.
		float deltaX=x2-x1;
		float deltaY=y2-y1;
		float halfX=deltaX/2.0f;
		float centerX=x1+halfX;
		float halfY=deltaY/2.0f;
		float centerY=y1+halfY;
		
		float distance=(float)Math.sqrt(deltaX*deltaX+deltaY*deltaY);
		// (tangentX, tangentY) is (deltaY, deltaX) scaled to a length of symmetry/10. A point
		// offset by (-tangentX*k, +tangentY*k) from the centre therefore lies perpendicular to the
		// edge, k*symmetry/10 pixels away. For edge (0,0)-(100,0) with symmetry 100, tangentX is 0
		// and tangentY is 10, so k=2.5 puts the point at (50,25).
		float tangentSize=symmetry/distance;
		float tangentX=tangentSize*deltaY/10.0f;
		float tangentY=tangentSize*deltaX/10.0f;
		// Negative bulge flips every offset below to the other side of the edge. Callers pass tab
		// signs of ±1, so adjusted is ±scale.
		float adjusted=bulge*scale;
		
		// Connects the current point to the edge start. When the caller has just done a moveTo
		// there, this adds no visible length.
		path.lineTo(x1, y1);
		// When adjusted is zero, or the edge is 5 pixels long or less, only the closing straight
		// line is added. This check also keeps the infinite tangentSize of a zero-length edge from
		// being used.
		if(adjusted!=0&&distance>5.0f)
		{
			// Worked case for edge (0,0)-(100,0), symmetry 100, adjusted 1: the path runs along
			// the edge to (40,0), steps to (40,10*curvature), and curves through control (30,25)
			// to the knob top (50,25). It then curves back through (70,25) to (60,10*curvature)
			// and rejoins the edge at (60,0).
			if(style==1)
			{
				float stepX=deltaX/10.0f;
				float startX=centerX-stepX;
				float stepY=deltaY/10.0f;
				float startY=centerY-stepY;
				path.lineTo(startX, startY);
				float neck=curvature*adjusted;
				float neckX=neck*tangentX;
				float neckY=neck*tangentY;
				path.lineTo(startX-neckX, startY+neckY);
				float ctrlX=deltaX*0.2f;
				float knob=adjusted*2.5f;
				float knobX=tangentX*knob;
				float ctrlY=0.2f*deltaY;
				float knobY=knob*tangentY;
				path.quadTo(centerX-ctrlX-knobX, centerY-ctrlY+knobY, centerX-knobX, centerY+knobY);
				float endX=centerX+stepX;
				float endY=centerY+stepY;
				path.quadTo(ctrlX+centerX-knobX, centerY+ctrlY+knobY, endX-neckX, neckY+endY);
				path.lineTo(endX, endY);
			}
			else if(style==2)
			{
				float ctrlX=0.25f*deltaX;
				float shoulder=1.5f*adjusted;
				float shoulderX=shoulder*tangentX;
				float ctrlY=0.15f*deltaY;
				float shoulderY=shoulder*tangentY;
				float neckX=deltaX/9.0f;
				float neckY=deltaY/9.0f;
				path.quadTo(centerX-ctrlX+shoulderX, centerY-ctrlY-shoulderY, centerX-neckX, centerY-neckY);
				float knobCtrlX=deltaX*0.2f;
				float knob=adjusted*2.5f;
				float knobX=tangentX*knob;
				float knobCtrlY=0.2f*deltaY;
				float knobY=knob*tangentY;
				path.quadTo(centerX-knobCtrlX-knobX, centerY-knobCtrlY+knobY, centerX-knobX, centerY+knobY);
				path.quadTo(knobCtrlX+centerX-knobX, centerY+knobCtrlY+knobY, centerX+neckX, centerY+neckY);
				path.quadTo(centerX+ctrlX+shoulderX, centerY+ctrlY-shoulderY, x2, y2);
			}
			else if(style==3)
			{
				// Triangular tab: the path leaves the edge at a quarter before the centre, peaks
				// at 2.5 units off the centre, and returns a quarter past the centre. For a
				// 100-pixel horizontal edge with symmetry 100 and adjusted 1, it goes (25,0), then
				// (50,25), then (75,0).
				float quarterX=deltaX/4.0f;
				float quarterY=deltaY/4.0f;
				path.lineTo(centerX-quarterX, centerY-quarterY);
				float peak=adjusted*2.5f;
				path.lineTo(centerX-tangentX*peak, peak*tangentY+centerY);
				path.lineTo(centerX+quarterX, centerY+quarterY);
			}
			else if(style==4)
			{
				// This style measures the peak from deltaX and deltaY directly rather than from
				// the tangent, so its height grows with the edge's length and ignores symmetry.
				// For edge (0,0)-(90,0) with adjusted 1, the peak sits at (45,30) and the path
				// returns to the edge at about (57.9,0).
				if(adjusted>0)
				{
					float peak=adjusted*3.0f/9.0f;
					path.lineTo(centerX-peak*deltaY, peak*deltaX+centerY);
					path.lineTo(centerX+deltaX/7.0f, centerY+deltaY/7.0f);
				}
				else
				{
					path.lineTo(centerX-deltaX/7.0f, centerY-deltaY/7.0f);
					float peak=adjusted*3.0f/9.0f;
					path.lineTo(centerX-deltaY*peak, centerY+peak*deltaX);
				}
			}
			else if(style==5)
			{
				float ctrlX=0.25f*deltaX;
				float shoulder=1.5f*adjusted;
				float shoulderX=shoulder*tangentX;
				float ctrlY=0.25f*deltaY;
				float shoulderY=shoulder*tangentY;
				float neckX=deltaX/30.0f;
				float neckY=deltaY/30.0f;
				path.quadTo(centerX-ctrlX+shoulderX, centerY-ctrlY-shoulderY, centerX-neckX, centerY-neckY);
				float knobCtrlX=0.4f*deltaX;
				float knobCtrlY=0.4f*deltaY;
				float knob=adjusted*2.0f;
				path.quadTo(centerX-knobCtrlX-shoulderX, centerY-knobCtrlY+shoulderY, centerX-tangentX*knob, knob*tangentY+centerY);
				path.quadTo(knobCtrlX+centerX-shoulderX, knobCtrlY+centerY+shoulderY, neckX+centerX, centerY+neckY);
				path.quadTo(centerX+ctrlX+shoulderX, centerY+ctrlY-shoulderY, x2, y2);
			}
			else if(style==6)
			{
				if(adjusted>0)
				{
					float ctrlX=deltaX*0.2f;
					float leftX=centerX-ctrlX;
					float wave=adjusted*2.5f;
					float waveX=tangentX*wave;
					float ctrlY=0.2f*deltaY;
					float leftY=centerY-ctrlY;
					float waveY=wave*tangentY;
					path.quadTo(leftX-waveX, leftY+waveY, centerX-waveX, centerY+waveY);
					float rightX=ctrlX+centerX;
					float rightY=centerY+ctrlY;
					path.quadTo(rightX-waveX, rightY+waveY, centerX, centerY);
					path.quadTo(leftX+waveX, leftY-waveY, centerX+waveX, centerY-waveY);
					path.quadTo(rightX+waveX, rightY-waveY, x2, y2);
				}
				else
				{
					float ctrlX=deltaX*0.2f;
					float leftX=centerX-ctrlX;
					float wave=adjusted*2.5f;
					float waveX=tangentX*wave;
					float ctrlY=0.2f*deltaY;
					float leftY=centerY-ctrlY;
					float waveY=wave*tangentY;
					path.quadTo(leftX+waveX, leftY-waveY, centerX+waveX, centerY-waveY);
					float rightX=ctrlX+centerX;
					float rightY=centerY+ctrlY;
					path.quadTo(rightX+waveX, rightY-waveY, centerX, centerY);
					path.quadTo(leftX-waveX, leftY+waveY, centerX-waveX, centerY+waveY);
					path.quadTo(rightX-waveX, rightY+waveY, x2, y2);
				}
			}
			else if(style==7)
			{
				float thirdX=deltaX/3.0f;
				float thirdY=deltaY/3.0f;
				path.lineTo(centerX-thirdX, centerY-thirdY);
				float ctrlX=0.2f*deltaX;
				float head=adjusted*4.5f;
				float headX=tangentX*head;
				float ctrlY=0.2f*deltaY;
				float headY=head*tangentY;
				float stepX=deltaX/10.0f;
				float neckX=centerX-stepX;
				float stepY=deltaY/10.0f;
				float neckY=centerY-stepY;
				path.quadTo(centerX-ctrlX-headX, centerY-ctrlY+headY, neckX, neckY);
				path.lineTo(neckX, neckY);
				path.lineTo(stepX+centerX, stepY+centerY);
				float endX=centerX+thirdX;
				float endY=centerY+thirdY;
				path.quadTo(ctrlX+centerX-headX, centerY+ctrlY+headY, endX, endY);
				path.lineTo(endX, endY);
			}
			else if(style==8)
			{
				float loop=1.75f*adjusted;
				float ctrlX=deltaX*0.2f;
				float ctrlY=deltaY*0.2f;
				if(adjusted>0)
				{
					float loopX=tangentX*loop;
					float loopY=loop*tangentY;
					path.quadTo(centerX-ctrlX-loopX, centerY-ctrlY+loopY, centerX+loopX, centerY-loopY);
					float backX=ctrlX+centerX-loopX;
					float backY=ctrlY+centerY+loopY;
					path.quadTo(backX, backY, centerX-loopX, centerY+loopY);
					path.quadTo(backX, backY, x2, y2);
				}
				else
				{
					float loopX=tangentX*loop;
					float frontX=centerX-ctrlX-loopX;
					float loopY=loop*tangentY;
					float frontY=centerY-ctrlY+loopY;
					path.quadTo(frontX, frontY, centerX-loopX, centerY+loopY);
					path.quadTo(frontX, frontY, centerX+loopX, centerY-loopY);
					path.quadTo(centerX+ctrlX-loopX, centerY+ctrlY+loopY, x2, y2);
				}
			}
			else if(style==9)
			{
				// Both branches add the same single point: the centre offset by a third of the
				// edge length times adjusted, perpendicular to the edge.
				if(adjusted>0)
				{
					float peak=adjusted*1.0f/3.0f;
					path.lineTo(centerX-deltaY*peak, centerY+peak*deltaX);
				}
				else
				{
					float peak=adjusted*1.0f/3.0f;
					path.lineTo(centerX-deltaY*peak, centerY+peak*deltaX);
				}
			}
			else if(style==10)
			{
				float ctrlX=deltaX*0.2f;
				float bend=adjusted*3.0f;
				float bendX=tangentX*bend;
				float ctrlY=0.2f*deltaY;
				float bendY=bend*tangentY;
				path.quadTo(centerX-ctrlX-bendX, centerY-ctrlY+bendY, centerX, centerY);
				path.lineTo(centerX, centerY);
				path.quadTo(centerX+ctrlX-bendX, centerY+ctrlY+bendY, x2, y2);
			}
			else if(style==11)
			{
				if(adjusted>0)
				{
					float peak=adjusted*3.0f/9.0f;
					float peakX=peak*deltaY;
					float peakY=peak*deltaX;
					path.quadTo(centerX-0.5222222f*deltaX-peakX, centerY-0.5222222f*deltaY+peakY, centerX-peakX, peakY+centerY);
					path.quadTo(centerX+deltaX/7.0f, centerY+deltaY/7.0f, x2, y2);
				}
				else
				{
					float peak=adjusted*3.0f/9.0f;
					float peakX=peak*deltaY;
					float peakY=peak*deltaX;
					path.quadTo(centerX-deltaX/7.0f, centerY-deltaY/7.0f, centerX-peakX, centerY+peakY);
					path.quadTo(centerX+0.5222222f*deltaX-peakX, centerY+0.5222222f*deltaY+peakY, x2, y2);
				}
			}
			else if(style==12)
			{
				if(adjusted>0)
				{
					float ctrlX=0.18f*deltaX;
					float peak=adjusted*1.0f/3.0f;
					float peakX=peak*deltaY;
					float ctrlY=0.18f*deltaY;
					float peakY=peak*deltaX;
					path.quadTo(centerX-ctrlX-peakX, centerY-ctrlY+peakY, centerX-peakX, centerY+peakY);
					path.quadTo(centerX+ctrlX-peakX, centerY+ctrlY+peakY, x2, y2);
				}
				else
				{
					float ctrlX=0.18f*deltaX;
					float peak=adjusted*1.0f/3.0f;
					float peakX=peak*deltaY;
					float ctrlY=0.18f*deltaY;
					float peakY=peak*deltaX;
					path.quadTo(centerX-ctrlX-peakX, centerY-ctrlY+peakY, centerX-peakX, centerY+peakY);
					path.quadTo(centerX+ctrlX-peakX, centerY+ctrlY+peakY, x2, y2);
				}
			}
			else if(style==13)
			{
				if(adjusted>0)
				{
					float ctrlX=deltaX*0.2f;
					float leftX=centerX-ctrlX;
					float wave=2.5f*adjusted;
					float waveX=wave*tangentX;
					float ctrlY=0.2f*deltaY;
					float leftY=centerY-ctrlY;
					float waveY=wave*tangentY;
					float tip=adjusted*1.0f;
					float tipX=tangentX*tip;
					float tipY=tip*tangentY;
					path.quadTo(leftX-waveX, leftY+waveY, centerX-tipX, centerY+tipY);
					float rightX=ctrlX+centerX;
					float rightY=centerY+ctrlY;
					path.quadTo(rightX-waveX, rightY+waveY, centerX, centerY);
					path.quadTo(leftX+waveX, leftY-waveY, centerX+tipX, centerY-tipY);
					path.quadTo(rightX+waveX, rightY-waveY, x2, y2);
				}
				else
				{
					float ctrlX=deltaX*0.2f;
					float leftX=centerX-ctrlX;
					float wave=2.5f*adjusted;
					float waveX=wave*tangentX;
					float ctrlY=0.2f*deltaY;
					float leftY=centerY-ctrlY;
					float waveY=wave*tangentY;
					float tip=adjusted*1.0f;
					float tipX=tangentX*tip;
					float tipY=tip*tangentY;
					path.quadTo(leftX+waveX, leftY-waveY, centerX+tipX, centerY-tipY);
					float rightX=ctrlX+centerX;
					float rightY=centerY+ctrlY;
					path.quadTo(rightX+waveX, rightY-waveY, centerX, centerY);
					path.quadTo(leftX-waveX, leftY+waveY, centerX-tipX, centerY+tipY);
					path.quadTo(rightX-waveX, rightY+waveY, x2, y2);
				}
			}
			else if(style==14)
			{
				float ctrlX=0.25f*deltaX;
				float shoulder=2.5f*adjusted;
				float shoulderX=shoulder*tangentX;
				float ctrlY=0.25f*deltaY;
				float shoulderY=shoulder*tangentY;
				path.quadTo(centerX-ctrlX+shoulderX, centerY-ctrlY-shoulderY, centerX, centerY);
				float knobCtrlX=deltaX*0.2f;
				float knobCtrlY=0.2f*deltaY;
				float knob=adjusted*3.5f;
				path.quadTo(centerX-knobCtrlX-shoulderX, centerY-knobCtrlY+shoulderY, centerX-tangentX*knob, knob*tangentY+centerY);
				path.quadTo(knobCtrlX+centerX-shoulderX, centerY+knobCtrlY+shoulderY, centerX, centerY);
				path.quadTo(centerX+ctrlX+shoulderX, centerY+ctrlY-shoulderY, x2, y2);
			}
			else if(style==15)
			{
				// The single peak moves only in y, by a third of deltaX times adjusted. A
				// horizontal edge (0,0)-(90,0) with adjusted 0.5 peaks at (45,15), while a
				// vertical edge, whose deltaX is 0, gets no offset.
				path.lineTo(centerX, centerY+deltaX/3.0f*adjusted);
			}
			else if(style==16)
			{
				if(adjusted>0)
				{
					// Both points move only in x, by a third of deltaY times adjusted, so only
					// edges with a vertical extent show a notch. For edge (0,0)-(0,90) with
					// adjusted 1, the path goes to (-30,45) and then (30,45); the negative branch
					// visits the same points in reverse order.
					float offset=adjusted*1.0f/3.0f*deltaY;
					path.lineTo(centerX-offset, centerY);
					path.lineTo(centerX+offset, centerY);
				}
				else
				{
					float offset=adjusted*1.0f/3.0f*deltaY;
					path.lineTo(centerX+offset, centerY);
					path.lineTo(centerX-offset, centerY);
				}
			}
			else if(style==17)
			{
				path.lineTo(centerX-halfX, centerY-halfY);
				float ctrlX=deltaX*0.1f;
				float step=adjusted*1.5f;
				float stepX=tangentX*step;
				float ctrlY=0.1f*deltaY;
				float stepY=step*tangentY;
				path.lineTo(centerX-ctrlX-stepX, centerY-ctrlY+stepY);
				path.lineTo(ctrlX+centerX-stepX, centerY+ctrlY+stepY);
				path.lineTo(centerX+halfX, centerY+halfY);
			}
			else if(style==18)
			{
				float ctrlX=0.2f*deltaX;
				float leftX=centerX-ctrlX;
				float wave=2.5f*adjusted;
				float waveX=wave*tangentX;
				float ctrlY=0.2f*deltaY;
				float leftY=centerY-ctrlY;
				float waveY=wave*tangentY;
				float thirdX=deltaX/3.0f;
				float neck=curvature*adjusted;
				float neckX=neck*tangentX;
				float thirdY=deltaY/3.0f;
				float neckY=neck*tangentY;
				path.quadTo(leftX+waveX, leftY-waveY, centerX-thirdX-neckX, centerY-thirdY+neckY);
				float knob=adjusted*3.5f;
				float knobX=tangentX*knob;
				float knobY=knob*tangentY;
				path.quadTo(leftX-knobX, leftY+knobY, centerX-knobX, centerY+knobY);
				float rightX=ctrlX+centerX;
				float rightY=centerY+ctrlY;
				path.quadTo(rightX-knobX, rightY+knobY, centerX+thirdX-neckX, centerY+thirdY+neckY);
				path.quadTo(rightX+waveX, rightY-waveY, x2, y2);
			}
			else if(style==19)
			{
				path.lineTo(centerX-halfX, centerY-halfY);
				float ctrlX=deltaX*0.2f;
				float step=adjusted*2.5f;
				float stepX=tangentX*step;
				float ctrlY=0.2f*deltaY;
				float stepY=step*tangentY;
				path.lineTo(centerX-ctrlX-stepX, centerY-ctrlY+stepY);
				path.lineTo(centerX, centerY);
				path.lineTo(ctrlX+centerX-stepX, centerY+ctrlY+stepY);
				path.lineTo(centerX+halfX, centerY+halfY);
			}
			else if(style==20)
			{
				float fifthX=deltaX/5.0f;
				float fifthY=deltaY/5.0f;
				path.lineTo(centerX-fifthX, centerY-fifthY);
				float ctrlX=0.28f*deltaX;
				float step=1.5f*adjusted;
				float stepX=tangentX*step;
				float ctrlY=0.28f*deltaY;
				float stepY=step*tangentY;
				path.lineTo(centerX-ctrlX-stepX, centerY-ctrlY+stepY);
				// The middle point of this zigzag moves only in y, by curvature*adjusted*tangentY,
				// so for vertical edges it stays on the centre line.
				path.lineTo(centerX, curvature*adjusted*tangentY+centerY);
				path.lineTo(ctrlX+centerX-stepX, ctrlY+centerY+stepY);
				path.lineTo(centerX+fifthX, centerY+fifthY);
			}
			else if(style==21)
			{
				float ctrlX=0.25f*deltaX;
				float spike=3.5f*adjusted;
				float spikeX=spike*tangentX;
				float ctrlY=0.2f*deltaY;
				float leftY=centerY-ctrlY;
				float baseY=2.5f*adjusted*tangentY;
				float quarterX=deltaX/4.0f;
				float neck=curvature*adjusted;
				float neckX=neck*tangentX;
				float quarterY=deltaY/4.0f;
				float neckY=neck*tangentY;
				path.quadTo(centerX-ctrlX-spikeX, leftY+baseY, centerX-quarterX-neckX, centerY-quarterY+neckY);
				float innerX=0.35f*deltaX;
				float spikeY=spike*tangentY;
				float tip=adjusted*1.0f;
				path.quadTo(centerX-innerX+spikeX, leftY-spikeY, centerX-tangentX*tip, tip*tangentY+centerY);
				float rightY=centerY+ctrlY;
				path.quadTo(innerX+centerX+spikeX, rightY-spikeY, centerX+quarterX-neckX, centerY+quarterY+neckY);
				path.quadTo(centerX+ctrlX-spikeX, rightY+baseY, x2, y2);
			}
			else if(style==22)
			{
				if(adjusted>0)
				{
					float ctrl=deltaY/10.0f;
					float peak=adjusted*3.0f/9.0f;
					path.quadTo(centerX-ctrl, centerY-ctrl, centerX-peak*deltaY, peak*deltaX+centerY);
					path.quadTo(centerX+deltaX/7.0f, centerY+deltaY/7.0f, x2, y2);
				}
				else
				{
					float peak=adjusted*3.0f/9.0f;
					path.quadTo(centerX-deltaX/7.0f, centerY-deltaY/7.0f, centerX-peak*deltaY, peak*deltaX+centerY);
					float ctrl=deltaY/10.0f;
					path.quadTo(centerX+ctrl, centerY+ctrl, x2, y2);
				}
			}
			else if(style==23)
			{
				if(adjusted>0)
				{
					float ctrl=deltaY/10.0f;
					path.quadTo(centerX-ctrl, centerY-ctrl, centerX-halfY, centerY-halfY);
					path.quadTo(centerX-deltaX/9.0f, centerY-deltaY/9.0f, x2, y2);
				}
				else
				{
					path.quadTo(deltaX/10.0f+centerX, deltaY/10.0f+centerY, centerX+halfY, centerY+halfY);
					float ctrl=deltaY/9.0f;
					path.quadTo(centerX+ctrl, centerY+ctrl, x2, y2);
				}
			}
			else if(style==24)
			{
				float quarterX=deltaX/4.0f;
				float thirdY=deltaY/3.0f;
				path.lineTo(centerX-quarterX, centerY-thirdY);
				float peak=adjusted*1.5f*2.5f;
				path.lineTo(centerX-tangentX*peak, peak*tangentY+centerY);
				path.lineTo(centerX+quarterX, centerY+thirdY);
			}
			else if(style==25)
			{
				if(adjusted>0)
				{
					float ctrlX=0.5f*deltaX;
					float swing=4.0f*adjusted;
					float swingX=swing*tangentX;
					float ctrlY=0.5f*deltaY;
					float swingY=swing*tangentY;
					float hook=3.0f*adjusted;
					float hookX=hook*tangentX;
					float hookY=hook*tangentY;
					path.quadTo(centerX-ctrlX-swingX, centerY-ctrlY+swingY, centerX+hookX, centerY-hookY);
					float innerX=0.2f*deltaX;
					float bend=adjusted*1.0f;
					float bendX=tangentX*bend;
					float innerY=0.1f*deltaY;
					float bendY=bend*tangentY;
					path.quadTo(centerX+innerX-bendX, centerY+innerY+bendY, centerX, centerY);
					path.quadTo(centerX-innerX+bendX, centerY-innerY-bendY, centerX-hookX, centerY+hookY);
					path.quadTo(centerX+ctrlX+swingX, centerY+ctrlY-swingY, x2, y2);
				}
				else
				{
					float ctrlX=0.5f*deltaX;
					float swing=4.0f*adjusted;
					float swingX=swing*tangentX;
					float ctrlY=0.5f*deltaY;
					float swingY=swing*tangentY;
					float hook=3.0f*adjusted;
					float hookX=hook*tangentX;
					float hookY=hook*tangentY;
					path.quadTo(centerX-ctrlX+swingX, centerY-ctrlY-swingY, centerX-hookX, centerY+hookY);
					float innerX=0.2f*deltaX;
					float bend=adjusted*1.0f;
					float bendX=tangentX*bend;
					float innerY=0.1f*deltaY;
					float bendY=bend*tangentY;
					path.quadTo(centerX+innerX+bendX, centerY+innerY-bendY, centerX, centerY);
					path.quadTo(centerX-innerX-bendX, centerY-innerY+bendY, hookX+centerX, centerY-hookY);
					path.quadTo(centerX+ctrlX-swingX, centerY+ctrlY+swingY, x2, y2);
				}
			}
			else if(style==26)
			{
				float saw=adjusted*1.5f;
				float quarterX=deltaX/4.0f;
				float thirdY=deltaY/3.0f;
				path.lineTo(centerX-quarterX, centerY-thirdY);
				float toothX=tangentX*saw*2.5f;
				float toothStartX=centerX-toothX;
				float toothY=saw*tangentY*2.5f;
				float toothStartY=centerY+toothY;
				path.lineTo(toothStartX, toothStartY);
				float eighthX=deltaX/8.0f;
				float sixthY=deltaY/6.0f;
				path.lineTo(centerX-eighthX, centerY-sixthY);
				path.lineTo(toothX+centerX, centerY-toothY);
				path.lineTo(eighthX+centerX, sixthY+centerY);
				path.lineTo(toothStartX, toothStartY);
				path.lineTo(centerX+quarterX, centerY+thirdY);
			}
			else if(style==27)
			{
				float quarterX=deltaX/4.0f;
				float quarterY=deltaY/4.0f;
				path.lineTo(centerX-quarterX, centerY-quarterY);
				float ctrlX=deltaX*0.2f;
				float step=adjusted*2.5f;
				float stepX=tangentX*step;
				float ctrlY=0.2f*deltaY;
				float stepY=step*tangentY;
				path.lineTo(centerX-ctrlX-stepX, centerY-ctrlY+stepY);
				path.lineTo(ctrlX+centerX-stepX, centerY+ctrlY+stepY);
				path.lineTo(centerX+quarterX, centerY+quarterY);
			}
			else if(style==28)
			{
				path.lineTo(centerX-halfX, centerY-halfY);
				float ctrlX=deltaX*0.2f;
				float curve=2.5f*adjusted;
				float curveX=curve*tangentX;
				float ctrlY=0.2f*deltaY;
				float curveY=curve*tangentY;
				float tip=adjusted*4.5f;
				float tipX=tangentX*tip+centerX;
				float tipY=tip*tangentY+centerY;
				path.quadTo(centerX-ctrlX-curveX, centerY-ctrlY+curveY, tipX, tipY);
				path.lineTo(tipX, tipY);
				float endX=centerX+halfX;
				float endY=centerY+halfY;
				path.quadTo(ctrlX+centerX-curveX, centerY+ctrlY+curveY, endX, endY);
				path.lineTo(endX, endY);
			}
			else if(style==29)
			{
				if(adjusted>0)
				{
					float ctrlX=0.4f*deltaX;
					float swing=5.0f*adjusted;
					float swingX=swing*tangentX;
					float ctrlY=0.5f*deltaY;
					float swingY=swing*tangentY;
					float hook=3.0f*adjusted;
					float hookX=hook*tangentX;
					float hookY=hook*tangentY;
					path.quadTo(centerX-ctrlX+swingX, centerY-ctrlY-swingY, centerX+hookX, centerY-hookY);
					float innerX=deltaX*0.3f;
					float bend=adjusted*1.0f;
					float bendX=tangentX*bend;
					float innerY=0.3f*deltaY;
					float bendY=bend*tangentY;
					path.quadTo(centerX+innerX-bendX, centerY+innerY+bendY, centerX, centerY);
					path.quadTo(centerX-innerX+bendX, centerY-innerY-bendY, centerX-hookX, centerY+hookY);
					path.quadTo(centerX+ctrlX-swingX, centerY+ctrlY+swingY, x2, y2);
				}
				else
				{
					float ctrlX=0.4f*deltaX;
					float swing=5.0f*adjusted;
					float swingX=swing*tangentX;
					float ctrlY=0.5f*deltaY;
					float swingY=swing*tangentY;
					float hook=3.0f*adjusted;
					float hookX=hook*tangentX;
					float hookY=hook*tangentY;
					path.quadTo(centerX-ctrlX-swingX, centerY-ctrlY+swingY, centerX-hookX, centerY+hookY);
					float innerX=deltaX*0.3f;
					float bend=adjusted*1.0f;
					float bendX=tangentX*bend;
					float innerY=0.3f*deltaY;
					float bendY=bend*tangentY;
					path.quadTo(centerX+innerX+bendX, centerY+innerY-bendY, centerX, centerY);
					path.quadTo(centerX-innerX-bendX, centerY-innerY+bendY, hookX+centerX, centerY-hookY);
					path.quadTo(centerX+ctrlX+swingX, centerY+ctrlY-swingY, x2, y2);
				}
			}
			else if(style==30)
			{
				float outerX=deltaX*7.0f/24.0f;
				float outerY=7.0f*deltaY/24.0f;
				path.lineTo(centerX-outerX, centerY-outerY);
				float ctrlX=0.35f*deltaX;
				float step=adjusted*1.5f;
				float stepX=tangentX*step;
				float ctrlY=0.35f*deltaY;
				float stepY=step*tangentY;
				path.lineTo(centerX-ctrlX-stepX, centerY-ctrlY+stepY);
				float innerX=0.07f*deltaX;
				float innerY=0.07f*deltaY;
				path.lineTo(centerX-innerX-stepX, centerY-innerY+stepY);
				float eighthX=deltaX/8.0f;
				float eighthY=deltaY/8.0f;
				path.lineTo(centerX-eighthX, centerY-eighthY);
				path.lineTo(eighthX+centerX, eighthY+centerY);
				path.lineTo(innerX+centerX-stepX, innerY+centerY+stepY);
				path.lineTo(ctrlX+centerX-stepX, ctrlY+centerY+stepY);
				path.lineTo(centerX+outerX, centerY+outerY);
			}
			else if(style==31)
			{
				float quarterX=deltaX/4.0f;
				float quarterY=deltaY/4.0f;
				path.lineTo(centerX-quarterX, centerY-quarterY);
				float ctrlX=deltaX*0.3f;
				float curve=adjusted*3.0f;
				float curveX=tangentX*curve;
				float ctrlY=0.3f*deltaY;
				float curveY=curve*tangentY;
				float tipX=centerX+curveX;
				float tipY=centerY+curveY;
				path.quadTo(centerX-ctrlX-curveX, centerY-ctrlY+curveY, tipX, tipY);
				path.lineTo(tipX, tipY);
				float endX=centerX+quarterX;
				float endY=centerY+quarterY;
				path.quadTo(ctrlX+centerX-curveX, centerY+ctrlY+curveY, endX, endY);
				path.lineTo(endX, endY);
			}
			else if(style==32)
			{
				if(adjusted>0)
				{
					float ctrlX=deltaX*0.1f;
					float curve=adjusted*2.5f;
					float curveX=tangentX*curve;
					float ctrlY=0.1f*deltaY;
					float curveY=curve*tangentY;
					float tipX=centerX+halfY;
					float tipY=deltaY/4.0f+centerY;
					path.quadTo(centerX-ctrlX-curveX, centerY-ctrlY+curveY, tipX, tipY);
					path.lineTo(tipX, tipY);
					path.quadTo(centerX+ctrlX-curveX, centerY+ctrlY+curveY, x2, y2);
				}
				else
				{
					float ctrlX=deltaX*0.1f;
					float curve=adjusted*2.5f;
					float curveX=tangentX*curve;
					float ctrlY=0.1f*deltaY;
					float curveY=curve*tangentY;
					float tipX=centerX-halfY;
					float tipY=centerY-deltaY/4.0f;
					path.quadTo(centerX-ctrlX-curveX, centerY-ctrlY+curveY, tipX, tipY);
					path.lineTo(tipX, tipY);
					path.quadTo(centerX+ctrlX-curveX, centerY+ctrlY+curveY, x2, y2);
				}
			}
			else if(style==33)
			{
				path.lineTo(centerX-halfX, centerY-halfY);
				float ctrlX=deltaX*0.2f;
				float step=adjusted*3.0f;
				float stepX=tangentX*step;
				float ctrlY=0.2f*deltaY;
				float stepY=step*tangentY;
				path.lineTo(centerX-ctrlX-stepX, centerY-ctrlY+stepY);
				path.lineTo(ctrlX+centerX-stepX, centerY+ctrlY+stepY);
				path.lineTo(centerX+halfX, centerY+halfY);
			}
			else if(style==34)
			{
				if(adjusted>0)
				{
					float ctrlX=deltaX*0.3f;
					float curve=3.5f*adjusted;
					float curveX=curve*tangentX;
					float ctrlY=0.3f*deltaY;
					float curveY=curve*tangentY;
					path.quadTo(centerX-ctrlX-curveX, centerY-ctrlY+curveY, centerX-curveX, centerY+curveY);
					float step=curvature*adjusted;
					path.quadTo(ctrlX+centerX-curveX, centerY+ctrlY+curveY, centerX-tangentX*step, centerY+step*tangentY);
				}
				else
				{
					float step=curvature*adjusted;
					path.lineTo(centerX-step*tangentX, step*tangentY+centerY);
					float ctrlX=deltaX*0.3f;
					float curve=adjusted*3.5f;
					float curveX=tangentX*curve;
					float ctrlY=0.3f*deltaY;
					float curveY=curve*tangentY;
					path.quadTo(centerX-ctrlX-curveX, centerY-ctrlY+curveY, centerX-curveX, centerY+curveY);
					path.quadTo(centerX+ctrlX-curveX, centerY+ctrlY+curveY, x2, y2);
				}
			}
			else if(style==35)
			{
				// No branch is needed for zero here, because the outer guard already excludes
				// adjusted == 0.
				if(adjusted>0)
				{
					float ctrl=deltaY/8.0f;
					float curve=adjusted*3.5f;
					float curveX=tangentX*curve;
					float curveY=curve*tangentY;
					path.quadTo(centerX+ctrl, ctrl+centerY, centerX-curveX, centerY+curveY);
					path.quadTo(0.2f*deltaX+centerX-curveX, centerY+0.2f*deltaY+curveY, curveX+centerX, centerY-curveY);
					path.quadTo(centerX+deltaX/6.0f, centerY+deltaY/6.0f, x2, y2);
				}
				else if(adjusted<0)
				{
					float curve=adjusted*3.5f;
					float curveX=tangentX*curve;
					float curveY=curve*tangentY;
					path.quadTo(centerX-deltaX/6.0f, centerY-deltaY/6.0f, centerX+curveX, centerY-curveY);
					path.quadTo(centerX-deltaX*0.2f-curveX, centerY-0.2f*deltaY+curveY, centerX-curveX, curveY+centerY);
					float ctrl=deltaY/8.0f;
					path.quadTo(centerX-ctrl, centerY-ctrl, x2, y2);
				}
			}
			else if(style==36)
			{
				if(adjusted>0)
				{
					float peak=adjusted*1.0f/3.0f;
					path.lineTo(centerX-0.1222222f*deltaX-peak*deltaY, centerY-0.1222222f*deltaY+peak*deltaX);
					path.lineTo(centerX, centerY);
				}
				else
				{
					path.lineTo(centerX, centerY);
					float peak=adjusted*1.0f/3.0f;
					path.lineTo(centerX+0.1222222f*deltaX-peak*deltaY, centerY+0.1222222f*deltaY+peak*deltaX);
				}
			}
			else if(style==37)
			{
				if(adjusted>0)
				{
					float ctrlX=0.3f*deltaX;
					float curve=2.5f*adjusted;
					float curveX=curve*tangentX;
					float ctrlY=0.3f*deltaY;
					float curveY=curve*tangentY;
					float tip=3.0f*adjusted;
					path.quadTo(centerX-ctrlX-curveX, centerY-ctrlY+curveY, centerX-tip*tangentX, centerY+tip*tangentY);
					// The positive branch draws the tab as a loop that returns to the edge start
					// before the final curve runs to (x2,y2). The negative branch reaches (x2,y2)
					// first and then loops out and back to it.
					path.quadTo(ctrlX+centerX+curveX, centerY+ctrlY-curveY, x1, y1);
					path.lineTo(x1, y1);
					float hook=adjusted*4.0f;
					path.quadTo(centerX+deltaX*0.1f+tangentX*hook, centerY+0.1f*deltaY-hook*tangentY, x2, y2);
				}
				else
				{
					float hook=adjusted*4.0f;
					path.quadTo(centerX-0.1f*deltaX+hook*tangentX, centerY-0.1f*deltaY-hook*tangentY, x2, y2);
					path.lineTo(x2, y2);
					float ctrlX=deltaX*0.3f;
					float curve=2.5f*adjusted;
					float curveX=curve*tangentX;
					float ctrlY=0.3f*deltaY;
					float curveY=curve*tangentY;
					float tip=adjusted*3.0f;
					path.quadTo(centerX-ctrlX+curveX, centerY-ctrlY-curveY, centerX-tangentX*tip, tip*tangentY+centerY);
					path.quadTo(centerX+ctrlX-curveX, centerY+ctrlY+curveY, x2, y2);
				}
			}
			else if(style==38)
			{
				if(adjusted>0)
				{
					path.lineTo(deltaX/7.0f+centerX, deltaY/7.0f+centerY);
					float peak=adjusted*3.0f/9.0f;
					path.lineTo(centerX-deltaY*peak, centerY+peak*deltaX);
				}
				else
				{
					float peak=adjusted*3.0f/9.0f;
					path.lineTo(centerX-peak*deltaY, peak*deltaX+centerY);
					path.lineTo(centerX-deltaX/7.0f, centerY-deltaY/7.0f);
				}
			}
			else if(style==39)
			{
				float ctrlX=0.2f*deltaX;
				float leftX=centerX-ctrlX;
				float wave=2.5f*adjusted;
				float waveX=wave*tangentX;
				float ctrlY=0.2f*deltaY;
				float leftY=centerY-ctrlY;
				float waveY=wave*tangentY;
				float thirdX=deltaX/3.0f;
				float neck=curvature*adjusted;
				float neckX=neck*tangentX;
				float thirdY=deltaY/3.0f;
				float neckY=neck*tangentY;
				path.quadTo(leftX+waveX, leftY-waveY, centerX-thirdX-neckX, centerY-thirdY+neckY);
				float knob=adjusted*3.5f;
				float knobX=tangentX*knob;
				float knobY=knob*tangentY;
				path.quadTo(leftX-knobX, leftY+knobY, centerX+knobX, centerY-knobY);
				float rightX=ctrlX+centerX;
				float rightY=centerY+ctrlY;
				path.quadTo(rightX-knobX, rightY+knobY, centerX+thirdX-neckX, centerY+thirdY+neckY);
				path.quadTo(rightX+waveX, rightY-waveY, x2, y2);
			}
			else if(style==40)
			{
				if(adjusted>0)
				{
					float ctrlX=0.4f*deltaX;
					float swing=5.0f*adjusted;
					float swingX=swing*tangentX;
					float ctrlY=0.5f*deltaY;
					float swingY=swing*tangentY;
					float hook=adjusted*2.5f;
					float hookX=tangentX*hook;
					float hookY=hook*tangentY;
					path.quadTo(centerX-ctrlX+swingX, centerY-ctrlY-swingY, centerX+hookX, centerY-hookY);
					path.lineTo(centerX-hookX, hookY+centerY);
					path.quadTo(centerX+ctrlX-swingX, centerY+ctrlY+swingY, x2, y2);
				}
				else
				{
					float ctrlX=0.4f*deltaX;
					float swing=5.0f*adjusted;
					float swingX=swing*tangentX;
					float ctrlY=0.5f*deltaY;
					float swingY=swing*tangentY;
					float hook=adjusted*2.5f;
					float hookX=tangentX*hook;
					float hookY=hook*tangentY;
					path.quadTo(centerX-ctrlX-swingX, centerY-ctrlY+swingY, centerX-hookX, centerY+hookY);
					path.lineTo(hookX+centerX, centerY-hookY);
					path.quadTo(centerX+ctrlX+swingX, centerY+ctrlY-swingY, x2, y2);
				}
			}
		}
		// Every style, including a style number outside 1..40, ends exactly on the end point.
		// Styles whose last segment stops short, such as style 1 at 60% of the edge, are completed
		// by this line.
		path.lineTo(x2, y2);
	}

	public void drawMask(PuzzlePiece piece, int mode)
	{
		// Needs piece.mask and piece.preview to exist already; createPieceBitmap makes them. A
		// null piece is skipped, so callers may pass null children.
		if(piece==null)
			return;
		canvas.setBitmap(piece.mask);
		// Clears the whole square mask to transparent, so nothing from an earlier rotation stays
		// visible.
		piece.mask.eraseColor(0);
		
		// Colours for the mode-2 edge strokes: 0x60 alpha is 96 of 255, so the strokes are a
		// semi-transparent white or black.
		int tTop=0x60ffffff, tBottom, tLeft, tRight;
		
		// Canvas rotation is clockwise in Android. The white sides change with rotation so that,
		// on screen, the top and left sides are always light and the bottom and right dark. At 90
		// degrees the piece's left side ends up on top and its bottom side on the left, so those
		// two get white.
		if(piece.rotation==90)
		{
			tBottom=tLeft=0x60ffffff;
			tTop=tRight=0x60000000;
		}
		else if(piece.rotation==180)
		{
			tRight=tBottom=0x60ffffff;
			tTop=tLeft=0x60000000;
		}
		else if(piece.rotation==270)
		{
			tRight=0x60ffffff;
			tBottom=tLeft=0x60000000;
		}
		else	// == 0
		{
			tLeft=0x60ffffff;
			tRight=tBottom=0x60000000;
		}
		
		canvas.save();
		// Rotates the preview about the origin, then translates it back into the positive
		// quadrant. For an 80×60 preview at 90 degrees, (x,y) maps to (-y,x), so x spans -60..0;
		// translating by the height, 60, gives 0..60, which fits the 80×80 mask.
		Matrix matrix=new Matrix();
		matrix.postRotate(piece.rotation);
		if(piece.rotation==90)
			matrix.postTranslate(piece.baseRect.height(), 0);
		else if(piece.rotation==180)
			matrix.postTranslate(piece.baseRect.width(), piece.baseRect.height());
		else if(piece.rotation==270)
			matrix.postTranslate(0, piece.baseRect.width());
		canvas.drawBitmap(piece.preview, matrix, null );
		
		// Applies to the outlines the same transform the matrix applied to the preview. At 90
		// degrees, rotate then translate(0,-h) maps (x,y) to (h-y,x), just as the matrix does.
		canvas.rotate(piece.rotation);
        if(piece.rotation==90)
        	canvas.translate(0, -piece.baseRect.height());
        else if(piece.rotation==180)
        	canvas.translate(-piece.baseRect.width(), -piece.baseRect.height());
        else if(piece.rotation==270)
        	canvas.translate(-piece.baseRect.width(), 0);
		
		// Edge points are in puzzle coordinates, so subtracting the piece's base offset makes them
		// relative to the preview's top-left before the rotation is applied.
		canvas.translate(-piece.baseRect.left, -piece.baseRect.top);
		
		path.rewind();
		
		// Mode 1 draws a 1-pixel dark line along each enabled edge. Mode 2 draws a 2-pixel light
		// and dark bevel. Any other mode leaves only the rotated picture.
		if(mode==1)
		{
			paint.setStrokeWidth(1);
			paint.setColor(0x60000000);
			if(piece.edgeTop)
			{	
				path.rewind();
				path.moveTo(piece.jitterTop.x, piece.jitterTop.y);
				// The top edge runs left to right from [row][column] to [row][column+1] with the
				// sign of horizontalTab negated. The neighbour above draws the same line right to
				// left as its bottom edge with the sign kept, and the reversed direction flips the
				// perpendicular back. Both pieces therefore put the tab on the same side. The
				// right and left edges pair up the same way through verticalTab.
				addEdgeCurve(path, style, piece.jitterTop.x, piece.jitterTop.y, piece.jitterBottom.x, piece.jitterBottom.y, -piece.jitterTop.horizontalTab, piece.jitterTop.horizontalCurvature, piece.spareCount);
				canvas.drawPath(path, paint);
			}
			if(piece.edgeRight)
			{
				path.rewind();
				path.moveTo(piece.jitterBottom.x, piece.jitterBottom.y);
				addEdgeCurve(path, style, piece.jitterBottom.x, piece.jitterBottom.y, piece.jitterLeft.x, piece.jitterLeft.y, -piece.jitterBottom.verticalTab, piece.jitterBottom.verticalCurvature, piece.spareIndex);
				canvas.drawPath(path, paint);
			}
			if(piece.edgeBottom)
			{
				path.rewind();
				path.moveTo(piece.jitterLeft.x, piece.jitterLeft.y);
				// Bottom edge from corner [row+1][column+1] to [row+1][column], using that second
				// corner's horizontalTab unchanged.
				addEdgeCurve(path, style, piece.jitterLeft.x, piece.jitterLeft.y, piece.jitterRight.x, piece.jitterRight.y, piece.jitterRight.horizontalTab, piece.jitterRight.horizontalCurvature, piece.spareCount);
				canvas.drawPath(path, paint);
			}
			if(piece.edgeLeft)
			{
				path.rewind();
				path.moveTo(piece.jitterRight.x, piece.jitterRight.y);
				addEdgeCurve(path, style, piece.jitterRight.x, piece.jitterRight.y, piece.jitterTop.x, piece.jitterTop.y, piece.jitterTop.verticalTab, piece.jitterTop.verticalCurvature, piece.spareIndex);
				canvas.drawPath(path, paint);
			}
		}
		else if(mode==2)
		{
	        // Each edge is shifted 1 pixel toward the piece's inside before stroking: down for the
	        // top, left for the right, up for the bottom and right for the left. This keeps the
	        // bevel over the picture rather than over the transparent outside. The moveTo stays on
	        // the unshifted point, so each path begins with a 1-pixel step.
	        paint.setStrokeWidth(2);
	        if(piece.edgeTop)
	        {
	        	paint.setColor(tTop);
	        	path.rewind();
				path.moveTo(piece.jitterTop.x, piece.jitterTop.y);
	        	addEdgeCurve(path, style, piece.jitterTop.x, piece.jitterTop.y+1, piece.jitterBottom.x, piece.jitterBottom.y+1, -piece.jitterTop.horizontalTab, piece.jitterTop.horizontalCurvature, piece.spareCount);
	        	canvas.drawPath(path, paint);
	        }
	        if(piece.edgeRight)
	        {
	        	paint.setColor(tRight);
	        	path.rewind();	
	        	path.moveTo(piece.jitterBottom.x, piece.jitterBottom.y);
	        	addEdgeCurve(path, style, piece.jitterBottom.x-1, piece.jitterBottom.y, piece.jitterLeft.x-1, piece.jitterLeft.y, -piece.jitterBottom.verticalTab, piece.jitterBottom.verticalCurvature, piece.spareIndex);
	        	canvas.drawPath(path, paint);
	        }
	        if(piece.edgeBottom)
	        {
	        	paint.setColor(tBottom);
	        	path.rewind();	
	        	path.moveTo(piece.jitterLeft.x, piece.jitterLeft.y);
	        	addEdgeCurve(path, style, piece.jitterLeft.x, piece.jitterLeft.y-1, piece.jitterRight.x, piece.jitterRight.y-1, piece.jitterRight.horizontalTab, piece.jitterRight.horizontalCurvature, piece.spareCount);
	        	canvas.drawPath(path, paint);
	        }
	        if(piece.edgeLeft)
	        {
	        	paint.setColor(tLeft);
	        	path.rewind();	
	        	path.moveTo(piece.jitterRight.x, piece.jitterRight.y);
	        	addEdgeCurve(path, style, piece.jitterRight.x+1, piece.jitterRight.y, piece.jitterTop.x+1, piece.jitterTop.y, piece.jitterTop.verticalTab, piece.jitterTop.verticalCurvature, piece.spareIndex);
	        	canvas.drawPath(path, paint);
	        }
		}
		// Undoes the rotation and translations, so the next call, which may target another bitmap,
		// starts from an identity transform.
		canvas.restore();
	}
	
	public ArrayList<PuzzlePiece> createPieces(int width, int height, int rows, int columns, PuzzlePiece[][]pieces, int style, int jitterStyle)
	{
		// Stored for later drawMask calls. The integer divisions throw ArithmeticException when
		// rows or columns is 0.
		this.style=style;
		int row,column;
		// width/columns is already integer division, so floor has no further effect. For a width
		// of 1000 and 7 columns, each cell is 142 pixels wide, and the 6 leftover pixels are not
		// covered by the grid.
		int cellWidth=(int)Math.floor(width/columns);
		int cellHeight=(int)Math.floor(height/rows);
		
		PuzzlePiece piece;
		ArrayList<PuzzlePiece> actives=new ArrayList<PuzzlePiece>();
		// A new corner grid replaces any earlier one, and pieces from an earlier call keep
		// references to their own old corners.
		corners=new Jitter[rows+1][columns+1];
		fillJitterGrid(corners, rows, columns, cellWidth, cellHeight, jitterStyle);
		for(row=0;row<rows;row++)
		{
			for(column=0;column<columns;column++)
			{
				piece=new PuzzlePiece(row,column);
				// pieces may be null here, in which case only the returned list holds the pieces.
				if(pieces!=null)
					pieces[row][column]=piece;
				actives.add(piece);
				// The four corners run clockwise around the cell: [row][column] top-left,
				// [row][column+1] top-right, [row+1][column+1] bottom-right, [row+1][column]
				// bottom-left. The edges in drawMask and createPieceBitmap follow this order.
				piece.jitterTop=corners[piece.row][piece.column];
				piece.jitterBottom=corners[piece.row][piece.column+1];
				piece.jitterLeft=corners[piece.row+1][piece.column+1];
				piece.jitterRight=corners[piece.row+1][piece.column];
				// spareCount and spareIndex carry the cell width and height to drawMask, which
				// passes them as symmetry for horizontal and vertical edges respectively.
				piece.spareCount=cellWidth;
				piece.spareIndex=cellHeight;
				// All four edges start enabled, so drawMask strokes every side when the mode asks
				// for outlines.
				piece.edgeTop=true;
				piece.edgeRight=true;
				piece.edgeBottom=true;
				piece.edgeLeft=true;
			}
		}
		return actives;
	}


	public ArrayList<PuzzlePiece> createPiecesFromBitmap(Bitmap source, int rows, int columns, PuzzlePiece[][]pieces, int style, int measureMode, int jitterStyle)
	{
		this.style=style;
		int row,column;
		int width=source.getWidth();
		int height=source.getHeight();
		
		// For a 1000×700 source with 7 columns and 5 rows, the cells are 142×140, and the working
		// area is trimmed to 994×700 so that no piece reads past the grid.
		int cellWidth=(int)Math.floor(width/columns);
		int cellHeight=(int)Math.floor(height/rows);
		
		width=cellWidth*columns;
		height=cellHeight*rows;
		
		PuzzlePiece piece;
		ArrayList<PuzzlePiece> actives=new ArrayList<PuzzlePiece>();
		corners=new Jitter[rows+1][columns+1];
		fillJitterGrid(corners, rows, columns, cellWidth, cellHeight, jitterStyle);
		RectF rect=new RectF();
		Rect srcRect=new Rect();
		for(row=0;row<rows;row++)
		{
			for(column=0;column<columns;column++)
			{
				piece=new PuzzlePiece(row,column);
				// Unlike createPieces, this method needs a non-null pieces array sized at least
				// rows×columns.
				pieces[row][column]=piece;
				actives.add(piece);
				piece.jitterTop=corners[piece.row][piece.column];
				piece.jitterBottom=corners[piece.row][piece.column+1];
				piece.jitterLeft=corners[piece.row+1][piece.column+1];
				piece.jitterRight=corners[piece.row+1][piece.column];
				piece.spareCount=cellWidth;
				piece.spareIndex=cellHeight;
				piece.edgeTop=true;
				piece.edgeRight=true;
				piece.edgeBottom=true;
				piece.edgeLeft=true;
				// The same scratch RectF and Rect are passed to every piece, because each call
				// fully resets them before use.
				createPieceBitmap(piece, source, style, measureMode, width, height, cellWidth, cellHeight, rect, srcRect);
			}
		}
		return actives;
	}
	

	public void createPieceBitmap(PuzzlePiece piece, Bitmap source, int style, int measureMode, int width, int height, int cellWidth, int cellHeight, RectF rect, Rect srcRect)
	{
		// Builds the piece's closed outline clockwise from the top-left corner. Each addEdgeCurve
		// starts with a lineTo its own start, which is the previous edge's end, so the four edges
		// form one continuous contour.
		path.rewind();
		path.moveTo(piece.jitterTop.x, piece.jitterTop.y);
		// Horizontal edges get cellWidth as symmetry and vertical edges get cellHeight, matching
		// the values drawMask later reads from spareCount and spareIndex. This keeps the strokes
		// on the same curve as the clip.
		addEdgeCurve(path, style, piece.jitterTop.x, piece.jitterTop.y, piece.jitterBottom.x, piece.jitterBottom.y, -piece.jitterTop.horizontalTab, piece.jitterTop.horizontalCurvature, cellWidth);
		addEdgeCurve(path, style, piece.jitterBottom.x, piece.jitterBottom.y, piece.jitterLeft.x, piece.jitterLeft.y, -piece.jitterBottom.verticalTab, piece.jitterBottom.verticalCurvature, cellHeight);
		addEdgeCurve(path, style, piece.jitterLeft.x, piece.jitterLeft.y, piece.jitterRight.x, piece.jitterRight.y, piece.jitterRight.horizontalTab, piece.jitterRight.horizontalCurvature, cellWidth);
		addEdgeCurve(path, style, piece.jitterRight.x, piece.jitterRight.y, piece.jitterTop.x, piece.jitterTop.y, piece.jitterTop.verticalTab, piece.jitterTop.verticalCurvature, cellHeight);
		path.close();
		// Bounds are computed exactly (true), covering curve extremes and not only control points,
		// so tabs are not cut off by a rect that is too small.
		path.computeBounds(rect, true);
		
		// Clamps the bounds to the trimmed picture, so a shape that reaches outside it never
		// becomes a source rectangle beyond the picture's area.
		if(rect.left<0)
			rect.left=0.0f;
		if(rect.top<0)
			rect.top=0.0f;
		if(rect.right>width)
			rect.right=(float)width;
		if(rect.bottom>height)
			rect.bottom=(float)height;
		
		// The top-left corner is floored while the size is rounded, so a 0.4-pixel left edge
		// starts at pixel 0 and the preview can be at most a pixel off from the exact bounds.
		int left=(int)Math.floor(rect.left);
		int top=(int)Math.floor(rect.top);
		
		width=Math.round(rect.width());
		height=Math.round(rect.height());
		
		// the mask is square so the piece can be drawn in any rotation
		int maskSize;
		if(width<height)
			maskSize=height;
		else
			maskSize=width;
		// The mask's side is the larger of the preview's width and height. For example, a 142×190
		// preview gets a 190×190 mask, which can hold the preview upright or turned by 90 degrees.
		piece.mask=Bitmap.createBitmap(maskSize, maskSize, Bitmap.Config.ARGB_8888);
		piece.preview=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		canvas.setBitmap(piece.preview);
		
		Rect destRect;
		
		destRect=new Rect();
		// baseRect is the piece's area in puzzle coordinates. drawMask later uses it to move edge
		// points into preview coordinates.
		destRect.set(left, top, left+width, top+height);
		piece.baseRect=destRect;
		
		piece.left=piece.baseRect.left;
		piece.top=piece.baseRect.top;
		piece.width=piece.baseRect.width();
		piece.height=piece.baseRect.height();
		piece.right=piece.baseRect.right;
		piece.bottom=piece.baseRect.bottom;
		piece.applyTransform(1.0f, 0);
		piece.moveCenterTo(0,0);
		
		// srcRect becomes the preview-sized rectangle at the origin. It is used below as the
		// destination of the copy.
		srcRect.set(destRect);
		srcRect.offsetTo(0, 0);
		canvas.save();
		// The clip is fixed in device space when it is set, so applying it under
		// translate(-left,-top) places the puzzle-space outline in preview coordinates.
		// Translating back leaves the clip in place but restores identity drawing.
		canvas.translate(-piece.baseRect.left, -piece.baseRect.top);
		canvas.clipPath(path);
		canvas.translate(piece.baseRect.left, piece.baseRect.top);
		rect.offsetTo(0, 0);
		// Copies the baseRect region of the source to the preview's origin. Only pixels inside the
		// clipped outline land, so tabs from neighbours and the area outside the piece stay
		// transparent.
		canvas.drawBitmap(source, piece.baseRect, srcRect, null);
		canvas.restore();
		

		// Fills the mask right away from the new preview at the piece's current rotation, with
		// outlines if measureMode asks for them.
		drawMask(piece, measureMode);
	}
	
	public void renderPieces(ArrayList<PuzzlePiece>pieces, int measureMode)
	{
		// Redraws each piece's mask in list order. drawMask reads piece.rotation on each call, so
		// the masks reflect the rotations current at the time of this call.
		int size=pieces.size(),i;
		PuzzlePiece piece;
		for(i=0;i<size;i++)
		{
			piece=pieces.get(i);
			drawMask(piece, measureMode);
		}
	}
	
	public void renderWithChildren(PuzzlePiece piece, int measureMode)
	{
		drawMask(piece, measureMode);
		
		// Only direct children are redrawn, each through drawMask. Children of a child are not
		// visited.
		int count=piece.getChildCount();
		int index;
		for(index=0;index<count;index++)
		{
			drawMask(piece.getChild(index), measureMode);
		}
	}
}
