/*
 * Computes drop points for puzzle pieces and hands each one to a Placer callback, which decides
 * what to do with the point. layoutSplit shuffles the list and sorts visible base-layer pieces
 * into two side groups and a middle group. It then cuts the frame into 30/40/30 strips and
 * delegates each group to layoutColumns or layoutRows, which fill a grid of cell centres.
 * placeAtPositions instead reports each piece's current centre.
 */
package com.melmetro.android.game.yopuzzle.animation;

import android.graphics.Rect;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;

import java.util.ArrayList;
import java.util.Random;

class TileLayout {
    interface Placer{
        void place(PuzzlePiece piece, int x, int y);
    }

    /**
     * Fills horizontal lines of tileRowNumber cells left to right, then moves down one line. The
     * line count is the list size divided by tileRowNumber, rounded up. For example, 7 pieces with
     * tileRowNumber 3 give 3 lines, with each cell a third of the region wide and high; points sit
     * at cell centres.
     */
    private static void layoutRows(ArrayList<PuzzlePiece> tiles, int tileRowNumber, Rect region, Placer placer){
        int tileTotalNumber = tiles.size();
        if(tileTotalNumber < 1)
            return;
        // When there are fewer pieces than the requested per-line count, the line shrinks so the
        // pieces still spread across the full width.
        if(tileTotalNumber < tileRowNumber)
            tileRowNumber = tileTotalNumber;
        int width = region.width();
        int height = region.height();

        int tileColumnNumber = tileTotalNumber / tileRowNumber;
        if(tileTotalNumber % tileRowNumber != 0)
            tileColumnNumber++;

        int cellWidth = width / tileRowNumber;
        int cellHeight = height / tileColumnNumber;

        int initX = region.left + cellWidth / 2;
        int initY = region.top + cellHeight / 2;

        int x = initX;
        int y = initY;
        int k = 0;
        for(int i = 0; i < tileTotalNumber; i++){
            PuzzlePiece p = tiles.get(i);
            // Hidden or upper-layer pieces are skipped without taking a cell, though they still
            // count toward the grid size computed above.
            if(p.layer != 0 || !p.visible)
                continue;
            // place
            placer.place(p, x, y);
            x += cellWidth;
            k++;
            if(k == tileRowNumber){
                k = 0;
                x = initX;
                y += cellHeight;
            }
        }
    }

    /**
     * Mirror of layoutRows: fills vertical lines of tileColumnNumber cells top to bottom, then
     * steps right. Here the local tileRowNumber counts vertical lines, so it divides the width.
     */
    private static void layoutColumns(ArrayList<PuzzlePiece> tiles, int tileColumnNumber, Rect region, Placer placer){
        int tileTotalNumber = tiles.size();
        if(tileTotalNumber < 1)
            return;
        if(tileTotalNumber < tileColumnNumber)
            tileColumnNumber = tileTotalNumber;
        int width = region.width();
        int height = region.height();

        int tileRowNumber = tileTotalNumber / tileColumnNumber;
        if(tileTotalNumber % tileColumnNumber != 0)
            tileRowNumber++;

        int cellWidth = width / tileRowNumber;
        int cellHeight = height / tileColumnNumber;

        int initX = region.left + cellWidth / 2;
        int initY = region.top + cellHeight / 2;

        int x = initX;
        int y = initY;
        int k = 0;
        for(int i = 0; i < tileTotalNumber; i++){
            PuzzlePiece p = tiles.get(i);
            if(p.layer != 0 || !p.visible)
                continue;
            // place
            placer.place(p, x, y);
            y += cellHeight;
            k++;
            if(k == tileColumnNumber){
                k = 0;
                y = initY;
                x += cellWidth;
            }
        }
    }

    /**
     * Ignores the row, column and frame arguments and reports every piece, hidden or not, at its
     * current centre truncated to int. A null placer makes this do nothing.
     */
    static void placeAtPositions(ArrayList<PuzzlePiece> tiles, int tileRowNumber, int tileColumnNumber, Rect frame, Placer placer){
        int tileTotalNumber = tiles.size();
        for(int i = 0; i < tileTotalNumber; i++){
            PuzzlePiece p = tiles.get(i);
            if(placer != null)
                placer.place(p, (int) p.centerX, (int) p.centerY);
        }
    }

    static void layoutSplit(ArrayList<PuzzlePiece> tiles, int tileRowNumber, int tileColumnNumber, Rect frame, Placer placer){
        if(placer == null)
            return;

        int width = frame.width();
        int height = frame.height();

        // shuffle tiles
        Random rand = new Random();
        int total = tiles.size();
        for(int i = 0 ; i < total; i++){
            PuzzlePiece p = tiles.get(i);
            int randomIndex = rand.nextInt(total);
            if(i != randomIndex){
                PuzzlePiece p2 = tiles.get(randomIndex);
                tiles.set(i, p2);
                tiles.set(randomIndex, p);
            }
        }

        ArrayList<PuzzlePiece> leftPieces = new ArrayList<PuzzlePiece>();
        ArrayList<PuzzlePiece> rightPieces = new ArrayList<PuzzlePiece>();
        ArrayList<PuzzlePiece> normalPieces = new ArrayList<PuzzlePiece>();

        int count = 0;
        total = tiles.size();
        for(int i = 0; i < total; i++){
            PuzzlePiece p = tiles.get(i);
            if(!p.visible || p.layer != 0)
                continue;
            // Pieces with children stay together in the middle strip. The rest alternate between
            // the first and second side group in shuffled order.
            if(p.hasChildren()){
                normalPieces.add(p); // don't part normal pieces
            }else{
                if(count % 2 == 0)
                    leftPieces.add(p);
                else
                    rightPieces.add(p);
                count++;
            }
        }

        // With no childless pieces the side groups would be empty, so the grouped pieces are dealt
        // alternately to the sides instead. The middle group is left empty, which the layout
        // helpers handle by returning early.
        if(count == 0){ // all pieces are normal pieces
            total = normalPieces.size();
            for(int i = 0; i < total; i++){
                PuzzlePiece p = normalPieces.get(i);
                if(i % 2 == 0)
                    leftPieces.add(p);
                else
                    rightPieces.add(p);
            }
            normalPieces.clear();
        }

        if(width > height){
            // landscape frame, split into columns
            int leftWidth = (int) (width * 0.3f);
            int rightWidth = leftWidth;
            int centerWidth = width - leftWidth - rightWidth;
            // Rect takes left, top, right, bottom, so each right edge is counted from frame.left.
            Rect leftRegion = new Rect(frame.left, frame.top, frame.left + leftWidth, frame.bottom);
            Rect rightRegion = new Rect(frame.left + leftWidth + centerWidth, frame.top, frame.right, frame.bottom);
            Rect middleRegion = new Rect(frame.left + leftWidth, frame.top, frame.left + leftWidth + centerWidth, frame.bottom);

            layoutColumns(leftPieces, tileColumnNumber, leftRegion, placer);
            layoutColumns(rightPieces, tileColumnNumber, rightRegion, placer);
            layoutColumns(normalPieces, tileColumnNumber, middleRegion, placer);
        }else{
            // portrait frame, split into rows
            int topHeight = (int) (height * 0.3f);
            int bottomHeight = topHeight;
            int centerHeight = height - topHeight - bottomHeight;
            Rect topRegion = new Rect(frame.left, frame.top, frame.right, frame.top + topHeight);
            Rect bottomRegion = new Rect(frame.left, frame.top + topHeight + centerHeight, frame.right, frame.bottom);
            Rect middleRegion = new Rect(frame.left, frame.top + topHeight, frame.right, frame.top + topHeight + centerHeight);

            // In a portrait frame the first side group fills the top strip and the second fills
            // the bottom, each row by row.
            layoutRows(leftPieces, tileRowNumber, topRegion, placer);
            layoutRows(rightPieces, tileRowNumber, bottomRegion, placer);
            layoutRows(normalPieces, tileRowNumber, middleRegion, placer);
        }
    }
}
