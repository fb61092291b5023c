/*
 * Draws a short firework of star glyphs that fly outward from several points and fade along an
 * interpolated curve. The constructor allocates a fixed pool of particles once. restart refills
 * the pool with new bursts and a new random curve. After that, the caller alternates update, which
 * advances time and positions, with draw, which paints the live particles. Both do nothing before
 * the first restart, after stop, or once every particle has expired, because they share the
 * remaining count.
 */
package com.melmetro.android.game.yopuzzle.animation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Random;

public class SparkleEffect {
    private static final int[] colors = new int[]{0x6699ff, 0x99cc33, 0xffcc00, 0x3366cc,
            0x00cc00, 0xff9900, 0x3399, 0xff6600, 0xff6600, 0xcc0000};
    private static final String[] symbols = new String[]{"★", "☆"};
    private Paint paint;
    private ArrayList<Particle> particles;
    private Interpolator interpolator;
    private Random random;
    private int particlesPerBurst;
    private int burstCount;
    private int width = 320;
    private int height = 480;
    private int remaining = 0;
    private int elapsed;
    private float scale;

    public SparkleEffect(int width, int height, float scale){
        random = new Random();
        particlesPerBurst = 20;
        burstCount = 5;
        this.width = width;
        this.height = height;
        this.scale = scale;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        interpolator = InterpolatorFactory.randomInterpolator();
        particles = new ArrayList<Particle>();
        // The pool must hold exactly burstCount times particlesPerBurst entries, because
        // spawnBursts walks it with one running index across all bursts.
        for(int k = 0; k < burstCount; k++)
            for(int j = 0; j < particlesPerBurst; j++)
                particles.add(new Particle());
    }

    public void restart(){
        interpolator = InterpolatorFactory.randomInterpolator();
        spawnBursts();
    }

    public void stop(){  remaining = 0;  }

    public void draw(Canvas canvas){
        if(remaining < 1)
            return;
        Particle p;
        int size = particles.size();
        for(int i = 0; i < size; i++){
            p = particles.get(i);
            if(!p.alive)
                continue;

            // Each particle has about a one-in-ten chance per frame (nextInt(10) returning 9) of
            // being painted white instead of its own colour, which makes the stars flicker.
            if(random.nextInt(10) == 9)
                paint.setColor(0xffffff);   // shine effect
            else
                paint.setColor(p.color);

            paint.setAlpha(p.alpha);

            int px = p.x;
            int py = p.y;
            int lengthOrRadius = p.size;
            if(p.shape == 0){
                canvas.drawCircle(px, py, lengthOrRadius, paint);
            }else if(p.shape == 1){
                int halfSize = lengthOrRadius / 2;
                canvas.drawRect(px - halfSize, py - halfSize, px + halfSize, py + halfSize, paint);
            }else{
                paint.setTextSize(lengthOrRadius);
                canvas.drawText(p.text, px, py, paint);
            }
        }
    }

    /**
     * Returns 0 when nothing is live and 1 otherwise. elapsed is one shared clock since restart,
     * so each particle's progress is that clock divided by its own duration.
     */
    public int update(long dt){
        if(remaining < 1)
            return 0;

        elapsed += dt;

        Particle p;
        int size = particles.size();
        for(int i = 0; i < size; i++){
            p = particles.get(i);
            if(!p.alive)
                continue;

            float timePercentage = elapsed / (float)p.duration;
            // animate
            float doubleAlpha = 2.0f * interpolator.getInterpolation(timePercentage);
            p.alpha = Math.round(p.maxAlpha * doubleAlpha);
            if(p.alpha < 0)
                p.alpha = 0;
            else if(p.alpha > 255)
                p.alpha = 255;

            // The same eased value pushes the particle along its fixed angle from the burst
            // origin, so overshooting curves carry it past distance and back.
            float move = p.distance * interpolator.getInterpolation(timePercentage);
            p.x = p.originX + (int)(Math.cos(p.angle) * move);
            p.y = p.originY + (int)(Math.sin(p.angle) * move);

            // A particle dies only once progress passes 1, and the live count drops with it. That
            // count reaching zero stops both update and draw.
            if(timePercentage > 1.0f){
                p.alive = false;
                remaining--;
            }
        }

        return 1;
    }

    private void spawnBursts(){
        int width2 = width / 2;
        int height2 = height / 2;
        // With five bursts this step is 36 degrees. Each burst centre advances a further 36 to 71
        // degrees from a random start, around an ellipse with half-axes width/4 and height/4 about
        // the screen centre. For width 320, the centre x stays within 160 ± 80.
        int arcPerBurst = 360 / (burstCount * 2);
        float arc = (float)Math.toRadians(random.nextInt(360));
        int index = 0;
        Particle p;
        int cx, cy;
        for(int i = 0; i < burstCount; i++){
            arc += (float)Math.toRadians(random.nextInt(arcPerBurst) + arcPerBurst);
            cx = (int)(Math.cos(arc) * (width2 / 2)) + width2;
            cy = (int)(Math.sin(arc) * (height2 / 2)) + height2;
            for(int j = 0; j < particlesPerBurst; j++){
                p = particles.get(index);
                p.angle = (float)Math.toRadians(random.nextInt(360));
                p.originX = cx;
                p.originY = cy;
                p.alpha = 0;
                p.maxAlpha = 255;
                // Durations run from 1000 to 1570 ms in 30 ms steps. Travel is half the width,
                // give or take 10 pixels, so 150 to 169 for width 320.
                p.duration = 1000 + random.nextInt(20) * 30;
                p.distance = width2 + random.nextInt(20) - 10;
                p.color = colors[random.nextInt(colors.length)];
                p.shape = 2;
                if(p.shape == 0)
                    p.size = 4 + random.nextInt(4);
                else if(p.shape == 1)
                    p.size = 8 + random.nextInt(4);
                else {
                    p.size = 20 + random.nextInt(4);
                    p.text = symbols[random.nextInt(symbols.length)];
                }
                p.size = Math.round(p.size * scale);
                p.alive = true;
                index++;
            }
        }
        // Resetting the clock and setting remaining to the number of particles filled is what
        // makes update and draw active again.
        elapsed = 0;
        remaining = index;
    }

    private final class Particle {
        // for update
        public boolean alive = false;
        public int x, y;
        public int duration;
        public int alpha;
        public int distance;
        public float angle;
        public int originX;
        public int originY;
        public int maxAlpha;

        // for render
        int color;
        int shape;
        String text;
        int size;
    }
}
