/*
 * Slides puzzle pieces in straight lines from a start point to a target, easing all of them with
 * one randomly chosen interpolator. Each setup method clears the move list, collects one Move per
 * placed piece through a TileLayout placer, then calls reset to arm the clock and the pending
 * count. The caller then calls update each frame until isFinished returns true.
 */
package com.melmetro.android.game.yopuzzle.animation;

import android.graphics.Rect;
import android.view.animation.Interpolator;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzle.license.Geometry;

import java.util.ArrayList;
import java.util.Random;

public class TileSlideAnimation {
    private final class Move {
        boolean active = false;
        public int duration;
        public long distance;
        PuzzlePiece piece;
        public float angle;
        float startX, startY, endX, endY;
    }

    private Random random = new Random();
    private ArrayList<Move> moves = new ArrayList<Move>();
    private Interpolator interpolator;
    private long elapsed;
    private int pending;

    public TileSlideAnimation(){}

    public int update(long dt){
        if(pending < 1)
            return 0;

        elapsed += dt;

        PuzzlePiece p;
        Move m;
        int size = moves.size();
        for(int i = 0; i < size; i++){
            m = moves.get(i);
            if(!m.active) continue;
            p = m.piece;

            // All moves share one clock, but each has its own duration of 1000 to 1475 ms, so
            // pieces arrive at slightly different times.
            float timePercent = elapsed / (float)m.duration;
            float distance = m.distance * interpolator.getInterpolation(timePercent);
            float newCenterX = m.startX + ((float)Math.cos(m.angle) * distance);
            float newCenterY = m.startY + ((float)Math.sin(m.angle) * distance);
            p.moveTo(newCenterX, newCenterY);
            // Once progress passes 1, the piece is snapped to its exact end point, since the eased
            // position need not land there, and the move stops counting as pending.
            if(timePercent > 1.0f){
                p.moveTo(m.endX, m.endY);
                m.active = false;
                pending--;
            }
        }

        return 1;
    }

    public boolean isFinished(){
        return pending < 1;
    }

    /**
     * Must run after the moves are added, since pending is taken from the list size.
     */
    private void reset(){
        elapsed = 0;
        interpolator = InterpolatorFactory.randomInterpolator();
        pending = moves.size();
    }

    private void addMove(PuzzlePiece p, float fromX, float fromY, float toX, float toY){
        Move m = new Move();
        moves.add(m);
        m.distance = Geometry.distance(fromX, fromY, toX, toY);
        // The value from Geometry.angle is converted from degrees to radians for the cos and sin
        // in update.
        m.angle = (float)Math.toRadians(Geometry.angle(fromX, fromY, toX, toY));
        m.active = true;
        m.piece = p;
        m.duration = 1000 + random.nextInt(20) * 25;
        m.startX = fromX;
        m.startY = fromY;
        m.endX = toX;
        m.endY = toY;
    }

    public void animateToLayout(ArrayList<PuzzlePiece> tiles, int tileRowNumber, int tileColumnNumber, Rect frame){
        moves.clear();
        TileLayout.layoutSplit(tiles, tileRowNumber, tileColumnNumber, frame, new TileLayout.Placer() {
            @Override
            public void place(PuzzlePiece p, int dropX, int dropY) {
                addMove(p, p.centerX, p.centerY, dropX, dropY);
            }
        });
        reset();
    }

    /**
     * Targets are each piece's current centre, taken from placeAtPositions. The piece is first
     * moved off the frame so it flies back in.
     */
    public void slideFromEdges(ArrayList<PuzzlePiece> tiles, int tileRowNumber, int tileColumnNumber, Rect frame){
        moves.clear();
        final int width = frame.width();
        final int height = frame.height();
        TileLayout.placeAtPositions(tiles, tileRowNumber, tileColumnNumber, frame, new TileLayout.Placer() {
            @Override
            public void place(PuzzlePiece p, int dropX, int dropY) {
                // Half the time the start is just past the left or right edge at a random height;
                // otherwise it is at a random x just past the top or bottom. moveTo places the
                // piece there at once, so it does not show at its target before update runs.
                float startX = random.nextBoolean() ? -p.width : width;
                float startY = random.nextInt(height);
                if(random.nextBoolean()){
                    startX = random.nextInt(width);
                    startY = random.nextBoolean() ? -p.height : height;
                }
                addMove(p, startX, startY, dropX, dropY);
                p.moveTo(startX, startY);
            }
        });
        reset();
    }

    /**
     * Uses the same edge starts, but the targets come from layoutSplit, which also shuffles the
     * list and skips hidden or upper-layer pieces.
     */
    public void slideFromEdgesSplit(ArrayList<PuzzlePiece> tiles, int tileRowNumber, int tileColumnNumber, Rect frame){
        moves.clear();
        final int width = frame.width();
        final int height = frame.height();
        TileLayout.layoutSplit(tiles, tileRowNumber, tileColumnNumber, frame, new TileLayout.Placer() {
            @Override
            public void place(PuzzlePiece p, int dropX, int dropY) {
                float fromX = random.nextBoolean() ? -p.width : width;
                float fromY = random.nextInt(height);
                if(random.nextBoolean()){
                    fromX = random.nextInt(width);
                    fromY = random.nextBoolean() ? -p.height : height;
                }
                addMove(p, fromX, fromY, dropX, dropY);
                p.moveTo(fromX, fromY);
            }
        });
        reset();
    }
}
