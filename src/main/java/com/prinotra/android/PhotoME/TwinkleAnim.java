/*
 * Draws a short twinkle effect: sparkles at random points inside a rectangle each grow to their
 * own size limit, shrink back to zero, then stop. The constructor stores the context that the
 * static dp2Px reads, so it must run before spawn. setBitmaps must also come before spawn, because
 * spawn picks each sparkle's bitmap index from that array. drawSparkles advances the sparkles at
 * most once every 33 ms but draws them on every call. isFinished reports true once every sparkle
 * is done.
 */
package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Random;

public class TwinkleAnim
{
    private Sparkle[] sparkles;
    private Rect bounds;

    private int count = 15;
    private Bitmap[] bitmaps = null;

    private Random random;
    private long lastUpdate;

    private long lastFrameTime;
    private int frameInterval;

    /**
     * Static, so every instance shares it and the last constructor's context is the one dp2Px
     * uses.
     */
    private static Context appContext;

    /**
     * size is the current drawn side in px, range the size at which it turns to shrink, and speed
     * the px change per frame, negative while shrinking.
     */
    final class Sparkle
    {
        public int x;
        public int y;
        public boolean done;
        public int bitmapIndex;
        
        public int step;
        public int maxSteps;
        public int range;
        public int size;
        public int speed;
        
        public Sparkle() {
        }
    }

    //--------------------------------------------------------------------------
    public TwinkleAnim(Context context)
    {
        appContext = context;

        random = new Random(System.currentTimeMillis());
        lastUpdate = System.currentTimeMillis();

        // Integer division gives 33 ms.
        frameInterval = 1000 / 30; // frame interval = 1/30 seconds
        lastFrameTime = 0;
    }

    /**
     * @param num the num of Sparkles
     * @param bnds Original bounds of Sparkles
     */
    //--------------------------------------------------------------------------
    public final void spawn(int num, RectF bnds)
    {
        count = num;
        sparkles = new Sparkle[count];

        // Rounded to whole pixels. nextInt needs a positive bound, so the rounded rectangle must
        // be at least 1 px wide and tall.
        bounds = new Rect(Math.round(bnds.left), Math.round(bnds.top),
                Math.round(bnds.right), Math.round(bnds.bottom));
        
        for (int i = 0; i < count; i++)
        {
            sparkles[i] = new Sparkle();

            // At 320 dpi, range is 40 px, so a sparkle's limit falls in 40 to 119, its starting
            // size in 0 to 19 and its speed in 2 to 11.
            int range = dp2Px(20);
            Sparkle sp = sparkles[i];
            sp.x = bounds.left + random.nextInt(bounds.width());
            sp.y = bounds.top + random.nextInt(bounds.height());
            sp.done = false;

            int len = bitmaps != null ? bitmaps.length : -1;
            // The index is chosen from the array set by setBitmaps, so that array must be set
            // before this runs.
            sp.bitmapIndex = random.nextInt(len);
            
            sp.step = 0;
            sp.maxSteps = random.nextInt(1) + 1; // always 1
            sp.range = random.nextInt(range * 2) + range; // D..3D-1
            sp.size = random.nextInt(range / 2);  // 0..D/2-1
            sp.speed = random.nextInt(range / 4) + dp2Px(1); // 1dp..D/4-1+1dp
        }
    }

    //--------------------------------------------------------------------------
    /**
     * @param bmps
     */
    public final void setBitmaps(Bitmap[] bmps)
    {
        bitmaps = bmps;
    }

    /**
     * @return Have finished highlight-ing yet
     */
    //--------------------------------------------------------------------------
    public final boolean isFinished()
    {
        int c = 0;

        // Counts the done sparkles and compares the total with count, so all of them must be
        // finished.
        for (int i = 0; i < count; i++)
        {
            Sparkle sp = sparkles[i];
            if (sp.done)
                c++;
        }

        if (c == count)
            return true;

        return false;
    }

    //--------------------------------------------------------------------------
    final void drawSparkles(Canvas canvas)
    {
        long time = System.currentTimeMillis();
        // Updates happen at most once per 33 ms, so growth follows elapsed time rather than how
        // often the canvas redraws; drawing below still runs on every call.
        if (time > lastFrameTime + frameInterval)
        {
            lastFrameTime = time;
            
            lastUpdate = System.currentTimeMillis();
            for (int i = 0; i < count; i++)
            {
                if (!sparkles[i].done)
                {
                    sparkles[i].size += sparkles[i].speed;

                    // Trace with size 10, speed 6 and range 40: 16, 22, 28, 34, 40 reverses the
                    // speed, then 34 down to 4 and -2. At -2 step reaches 1, which equals
                    // maxSteps, so the sparkle is done.
                    if (sparkles[i].size <= 0)
                    {
                        sparkles[i].step++;
                        if (sparkles[i].step >= sparkles[i].maxSteps)
                            sparkles[i].done = true;
                        else
                            sparkles[i].speed *= -1; // speed reverse
                    }
                    // Checked after the zero test, so one frame can both count a step and reverse.
                    if (sparkles[i].size >= sparkles[i].range)
                    {
                        sparkles[i].speed *= -1; // speed reverse
                    }
                }
            }
        }

        for (int i = 0; i < count; i++)
        {
            Sparkle sp = sparkles[i];
            if (sp.done)
                continue;
            
            int d = sp.size;
            int x = sp.x;
            int y = sp.y;

            if (sp.bitmapIndex>=0)
            {
                Bitmap bmp = bitmaps[sp.bitmapIndex];
                Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                // A square of side d centered on the sparkle. d / 2 truncates, so an odd size such
                // as 15 is drawn 14 px wide.
                Rect dst = new Rect(x - d / 2, y - d / 2, 
                        x + d / 2, y + d / 2);

                canvas.drawBitmap(bmp, src, dst, null);
            }
            else
            {
                canvas.drawCircle(x, y, d / 2, null);
            }
        }
    }

    //--------------------------------------------------------------------------
    /**
     * @param dp value in dp
     * @return the value in pixels
     */
    public static int dp2Px(float dp)
    {
        @SuppressWarnings("deprecation")
        int densityDpi = appContext.getResources().getDisplayMetrics().densityDpi;

        // densityDpi divided by 160 converts dp to px, so 20 dp at 320 dpi is 40 px; the cast
        // drops the fraction.
        return (int)(densityDpi / 160f * dp);
    }
}
