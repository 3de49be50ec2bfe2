/*
 * Loads the district raster and its world origin, answers whether a world point lies on lawn, and
 * draws the ground, boundary shading, territory sites, birthday goal, guide marker and player
 * arrow in world coordinates. drawRadar draws straight onto a caller's canvas, while overview
 * builds a View that sets up its own camera and then calls the same private helpers. All drawing
 * goes through one shared Paint, and the outline and outside paths are cached. Each helper
 * therefore sets the style and colour it needs instead of trusting what an earlier call left
 * behind.
 */
package ru.daltezo.walk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** District ground raster and its map rendering.

    Pixels with RGB #4D7753 are lawn.  district.json gives the world position of the top-left pixel.

    The radar and the overview share the ground drawing and the accessible boundary.  They differ only in camera
    (local and rotated, or overhead) and whether labels are drawn. */
final class DistrictMap {

    /**
     * Decoded as ARGB_8888; pixel column c and row r sit at world (originX + c, originZ + r).
     */
    private final Bitmap bitmap;
    /**
     * With the built-in origin (-340, 170), pixel (0,0) is world (-340, 170) and pixel (559,479)
     * is world (219, 649).
     */
    private final float originX;
    private final float originZ;
    /**
     * Shared by every draw method; text settings such as typeface and size carry over between
     * calls, so labelled helpers set them each time.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Rewound and refilled on every radar frame rather than allocated per frame.
     */
    private final Path clip = new Path();
    /**
     * Arrow in unit coordinates with its tip at (0,-1), so with no rotation it points toward
     * negative z; drawPlayer scales it to world size.
     */
    private final Path arrow = new Path();
    /**
     * Compared by reference in drawGround, so the cached paths are rebuilt only when a different
     * array is passed, not when the same array's contents change.
     */
    private float[] tracedBoundary;
    private final Path outline = new Path();
    /**
     * Raster rectangle plus the outline under the even-odd rule, so filling it covers only the
     * land outside the boundary.
     */
    private final Path outside = new Path();

    /**
     * Fails with IOException when the image cannot be decoded, when district.json is malformed or
     * lacks an integer-readable origin pair, or when it is absent and the raster is not 560x480.
     */
    DistrictMap(Context context) throws IOException {
        try (InputStream stream = context.getAssets().open("district.png")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        }
        if (bitmap == null) throw new IOException("district.png");
        // One bitmap pixel is one world unit; no density scaling.
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        float left;
        float top;
        try {
            // Expects an "origin" array whose first two entries are the world x and z of the
            // top-left pixel; getInt failures become the JSONException handled below.
            JSONArray location = new JSONObject(World.text(context, "district.json"))
                    .getJSONArray("origin");
            left = location.getInt(0);
            top = location.getInt(1);
        } catch (FileNotFoundException legacy) {
            // Without district.json only a 560x480 bitmap gets the built-in origin.
            if (bitmap.getWidth() != 560 || bitmap.getHeight() != 480) throw legacy;
            left = -340f;
            top = 170f;
        } catch (JSONException malformed) {
            throw new IOException("district.json", malformed);
        }
        originX = left;
        originZ = top;
        // Built once here; every drawPlayer call reuses this path with its own transform.
        arrow.moveTo(0f, -1f);
        arrow.lineTo(0.70f, 0.75f);
        arrow.lineTo(0f, 0.43f);
        arrow.lineTo(-0.70f, 0.75f);
        arrow.close();
    }

    /** True where the district bitmap has the lawn colour at this world position. */
    boolean grass(float worldX, float worldZ) {
        // Rounding picks the nearest pixel, e.g. worldX = originX + 3.6 reads column 4. The bounds
        // test runs before getPixel because getPixel throws outside the bitmap.
        int x = Math.round(worldX - originX);
        int z = Math.round(worldZ - originZ);
        // Alpha is masked off, so only the RGB value decides lawn.
        return x >= 0 && z >= 0 && x < bitmap.getWidth() && z < bitmap.getHeight()
                && (bitmap.getPixel(x, z) & 0x00FFFFFF) == 0x4D7753;
    }

    /**
     * Expects a canvas already in world units; loop is a flat x,z,x,z array and needs at least one
     * pair when accessible is true. line is the stroke width in world units.
     */
    private void drawGround(Canvas canvas, float[] loop, float line, boolean accessible) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        // Drawing at the origin lines pixels up with world coordinates, matching grass().
        canvas.drawBitmap(bitmap, originX, originZ, paint);
        if (!accessible) return;

        // Rebuild the outline and the outside mask only when the boundary array changes.
        if (tracedBoundary != loop) {
            outline.rewind();
            outline.moveTo(loop[0], loop[1]);
            for (int i = 2; i < loop.length; i += 2) outline.lineTo(loop[i], loop[i + 1]);
            outline.close();
            tracedBoundary = loop;

            outside.rewind();
            // Even-odd makes the area enclosed by the outline a hole in the rectangle.
            outside.setFillType(Path.FillType.EVEN_ODD);
            outside.addRect(originX, originZ, originX + bitmap.getWidth(),
                    originZ + bitmap.getHeight(), Path.Direction.CW);
            outside.addPath(outline);
        }

        paint.setColor(0x971C2828);
        canvas.drawPath(outside, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // A dark stroke 2.2 times wider sits under the light stroke, so the boundary shows as a
        // light line with dark edges.
        paint.setStrokeWidth(line * 2.2f);
        paint.setColor(0xFF4A5653);
        canvas.drawPath(outline, paint);
        paint.setStrokeWidth(line);
        paint.setColor(0xFFF3E9BB);
        canvas.drawPath(outline, paint);
        // Left in FILL so the marker helpers drawn next start from a fill style.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * facing is in radians and rotated in world space, so the arrow turns with the camera as well.
     * The 0.42 stroke is in arrow units, e.g. about 2.1 world units at scale 5.1.
     */
    private void drawPlayer(Canvas canvas, float x, float z, float facing, float scale, int color) {
        canvas.save();
        canvas.translate(x, z);
        canvas.rotate((float) Math.toDegrees(facing));
        canvas.scale(scale, scale);
        paint.setColor(0xFF172D37);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.42f);
        canvas.drawPath(arrow, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawPath(arrow, paint);
        canvas.restore();
    }

    /**
     * Maps world to screen by moving to the circle centre, scaling, rotating by -yaw and shifting
     * by the player position, so the player sits at the centre with yaw pointing up the screen.
     * The player arrow uses heading, which may differ from yaw.
     */
    void drawRadar(Canvas canvas, float cx, float cy, float radius, float x, float z,
                   float yaw, float heading, float[] boundary, TerritorySystem territories,
                   BirthdayScenario.Stage goal, float guideX, float guideZ,
                   NpcSystem.GuideView guide) {
        // The slightly larger filled circle is drawn before clipping and becomes a 2.5 px frame
        // around the clipped map.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xD91C2628);
        canvas.drawCircle(cx, cy, radius + 2.5f, paint);
        canvas.save();
        clip.rewind();
        clip.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.translate(cx, cy);
        // radius pixels cover 52 world units; with radius 104 that gives scale 2, so a 3.8-unit
        // goal marker is 7.6 px across its radius.
        float scale = radius / 52f;
        canvas.scale(scale, scale);
        canvas.rotate(-(float) Math.toDegrees(yaw));
        canvas.translate(-x, -z);

        // The boundary is only drawn when it may be visible on the radar or the player is outside it.
        boolean accessible = World.near(boundary, x, z, (radius + 4f) / scale)
                || !World.inside(boundary, x, z);
        // Dividing by scale keeps the boundary stroke near 1.2 px at any radar size.
        drawGround(canvas, boundary, 1.2f / scale, accessible);
        // Later calls draw over earlier ones, so the player arrow always ends up on top; marker
        // sizes here are in world units.
        drawTerritories(canvas, territories, 3.7f, false);
        drawBirthdayGoal(canvas, goal, 3.8f, false, guideX, guideZ);
        drawGuide(canvas, guide, 4.3f, false);
        drawPlayer(canvas, x, z, heading, 5.1f, 0xFFFFF5CC);
        canvas.restore();
    }

    /**
     * Positions are copied as floats, so the view keeps showing where the player was when it was
     * built.
     */
    View overview(Context context, float[] boundary, float x, float z, float facing,
                  TerritorySystem territories, BirthdayScenario.Stage goal,
                  float guideX, float guideZ, NpcSystem.GuideView guide) {
        return new Overview(context, boundary, x, z, facing, territories, goal,
                guideX, guideZ, guide);
    }

    /** Guide marker; labelled with the destination name once the marker sits on the destination. */
    private void drawGuide(Canvas canvas, NpcSystem.GuideView guide, float marker, boolean labelled) {
        // With no guide, nothing is drawn.
        if (guide == null) return;
        NpcNavigation.Destination destination = guide.destination;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF123E46);
        canvas.drawCircle(guide.markerX, guide.markerZ, marker, paint);
        paint.setColor(0xFF9CF3FF);
        canvas.drawCircle(guide.markerX, guide.markerZ, marker * 0.69f, paint);
        if (labelled) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(marker * 1.8f);
            // Exact float equality; any other marker position gets the fixed text instead of the
            // destination label.
            boolean onDestination = guide.markerX == destination.x && guide.markerZ == destination.z;
            String label = onDestination ? destination.label : "Посадка";
            canvas.drawText(label, guide.markerX, guide.markerZ - marker * 1.6f, paint);
        }
    }

    private void drawBirthdayGoal(Canvas canvas, BirthdayScenario.Stage goal, float size,
                                  boolean label, float guideX, float guideZ) {
        // goal must be non-null because it is dereferenced here.
        if (!goal.hasMarker()) return;
        // A chasing stage follows the moving mark when its position is known.
        boolean followsTarget = goal.chasingMark() && Float.isFinite(guideX)
                && Float.isFinite(guideZ);
        // NaN or infinite guide coordinates fall back to the stage's fixed position; y holds a
        // world z value.
        float x = followsTarget ? guideX : goal.x;
        float y = followsTarget ? guideZ : goal.z;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF452F25);
        canvas.drawCircle(x, y, size, paint);
        paint.setColor(0xFFFFCD76);
        canvas.drawCircle(x, y, size * 0.70f, paint);
        if (label) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size * 1.8f);
            canvas.drawText(goal.marker, x, y - size * 1.55f, paint);
        }
    }

    private void drawTerritories(Canvas canvas, TerritorySystem territories,
                                 float size, boolean label) {
        // A null system draws no sites; otherwise every site index from TerritorySystem.count() is
        // drawn.
        if (territories == null) return;
        for (int i = 0; i < TerritorySystem.count(); i++) {
            TerritorySystem.Site site = TerritorySystem.site(i);
            boolean owned = territories.stage(i) == TerritorySystem.Stage.CAPTURED;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF3EEE3);
            canvas.drawCircle(site.x, site.z, size, paint);
            // A captured site takes a fixed colour and, when labelled, a fixed name in place of
            // its own.
            paint.setColor(owned ? 0xFF237FEF : site.color);
            canvas.drawCircle(site.x, site.z, size * 0.73f, paint);
            if (label) {
                String name = owned ? "Яндекс Лавка" : site.name;
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(size * 1.8f);
                // Stroke then fill of the same text gives a dark-outlined label 2.9 sizes below
                // the marker.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(size * 0.35f);
                paint.setColor(0xFF273536);
                canvas.drawText(name, site.x, site.z + size * 2.9f, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFF5DF);
                canvas.drawText(name, site.x, site.z + size * 2.9f, paint);
            }
        }
    }

    /**
     * Camera state is centreX and centreZ, the world point at the view centre, plus zoom in [1,
     * 8], which multiplies fit.
     */
    private final class Overview extends View {
        private final float[] boundary;
        private final float x;
        private final float z;
        private final float facing;
        private final TerritorySystem territories;
        private final BirthdayScenario.Stage goal;
        private final float guideX;
        private final float guideZ;
        private final NpcSystem.GuideView guide;
        private final float density;
        private final ScaleGestureDetector detector;
        /**
         * Starts at the raster centre; constrain keeps it inside the land once the size is known.
         */
        private float centreX = originX + bitmap.getWidth() / 2f;
        private float centreZ = originZ + bitmap.getHeight() / 2f;
        private float zoom = 1f;
        /**
         * Pixels per world unit at zoom 1. It stays zero until onSizeChanged, and every gesture
         * and draw path checks it.
         */
        private float fit;
        /**
         * Last pointer position, used to turn moves into pan deltas.
         */
        private float lastX;
        private float lastY;

        Overview(Context context, float[] boundary, float x, float z, float facing,
                 TerritorySystem territories, BirthdayScenario.Stage goal,
                 float guideX, float guideZ, NpcSystem.GuideView guide) {
            super(context);
            this.boundary = boundary;
            this.x = x;
            this.z = z;
            this.facing = facing;
            this.territories = territories;
            this.goal = goal;
            this.guideX = guideX;
            this.guideZ = guideZ;
            this.guide = guide;
            // density converts dp to pixels so lines, text and markers keep a fixed on-screen
            // size.
            density = getResources().getDisplayMetrics().density;
            setContentDescription("Карта района, текущее положение и направление обозначены стрелкой. Два пальца изменяют масштаб.");
            detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector gesture) {
                    // Ignored until sized, since the focus correction divides by fit.
                    if (fit <= 0f) return false;
                    float oldZoom = zoom;
                    // Zoom is clamped to [1, 8], so zoom 1 always shows the whole fitted raster.
                    float newZoom = Math.max(1f, Math.min(8f, zoom * gesture.getScaleFactor()));
                    // Keeps the world point under the focus fixed: with fit 2, a change from zoom
                    // 1 to zoom 2 and a focus 100 px right of centre, the centre moves 100 * (1 -
                    // 0.5) / 2 = 25 world units toward it.
                    float sourceScale = 1f / oldZoom - 1f / newZoom;
                    centreX += (gesture.getFocusX() - getWidth() / 2f) * sourceScale / fit;
                    centreZ += (gesture.getFocusY() - getHeight() / 2f) * sourceScale / fit;
                    zoom = newZoom;
                    constrain();
                    invalidate();
                    return true;
                }
            });
        }

        @Override protected void onMeasure(int width, int height) {
            // Asks for full screen width and 57% of screen height, and resolveSize lets the
            // parent's measure spec override either.
            int preferredWidth = getResources().getDisplayMetrics().widthPixels;
            int preferredHeight = Math.round(getResources().getDisplayMetrics().heightPixels * 0.57f);
            setMeasuredDimension(resolveSize(preferredWidth, width),
                    resolveSize(preferredHeight, height));
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Leaves 6 dp across and 4 dp down as margin; on a 1080 px wide screen at density 3, a
            // 560-wide raster gets (1080 - 18) / 560 ≈ 1.9 px per unit if width is the tighter
            // fit.
            fit = Math.min((width - density * 6f) / bitmap.getWidth(),
                    (height - density * 4f) / bitmap.getHeight());
            constrain();
        }

        // If the district is smaller than the card, centre it.  Otherwise do not leave the
        // camera centre outside the land and look at an empty magnifier.
        private float clampCentre(float centre, float low, float length, float viewLength) {
            // halfVisible is half the visible world span, capped at half the land. If 600 units
            // are visible over 480 of land, both bounds become low + 240 and the land is centred.
            float halfVisible = Math.min(length / 2f, viewLength / (2f * fit * zoom));
            return Math.max(low + halfVisible, Math.min(low + length - halfVisible, centre));
        }

        private void constrain() {
            // Skipped before sizing because clampCentre divides by fit.
            if (fit <= 0f) return;
            centreX = clampCentre(centreX, originX, bitmap.getWidth(), getWidth());
            centreZ = clampCentre(centreZ, originZ, bitmap.getHeight(), getHeight());
        }

        @Override protected void onDraw(Canvas canvas) {
            if (fit <= 0f) return;
            canvas.drawColor(0xFF33413F);
            // lineScale is the world length of one dp at the current scale, so multiplying by it
            // keeps strokes and text the same size on screen at any zoom.
            float actualScale = fit * zoom;
            float lineScale = density / actualScale;
            canvas.save();
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.scale(actualScale, actualScale);
            canvas.translate(-centreX, -centreZ);
            // The overview always shades outside the boundary and draws the outline, unlike the
            // radar.
            drawGround(canvas, boundary, 1.15f * lineScale, true);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(10.5f * lineScale);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.3f * lineScale);
            paint.setColor(0xFF283431);
            // Fixed label at fixed world coordinates, outlined by drawing stroke then fill.
            canvas.drawText("Плаза", -48f, 419f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFF2CA);
            canvas.drawText("Плаза", -48f, 419f, paint);

            // Marker sizes are given in dp through lineScale, so they do not grow with zoom.
            drawTerritories(canvas, territories, 5.4f * lineScale, true);
            drawBirthdayGoal(canvas, goal, 5.4f * lineScale, true, guideX, guideZ);
            drawGuide(canvas, guide, 5.4f * lineScale, true);
            drawPlayer(canvas, x, z, facing, 6.1f * lineScale, 0xFFA6EDFF);
            canvas.restore();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // The scale detector sees every event first, so pinches work alongside the panning
            // below.
            detector.onTouchEvent(event);
            float focusX = event.getX();
            float focusY = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_UP:
                    // When one finger of a pinch lifts, the last position jumps to the other
                    // finger so the next single-finger move does not pan by the gap between them.
                    int remainingFinger = event.getActionIndex() == 0 ? 1 : 0;
                    focusX = event.getX(remainingFinger);
                    focusY = event.getY(remainingFinger);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Panning needs a single pointer and zoom above 1; dividing the screen delta
                    // by fit * zoom moves the map exactly with the finger.
                    if (event.getPointerCount() == 1 && zoom > 1f && fit > 0f) {
                        centreX -= (focusX - lastX) / (fit * zoom);
                        centreZ -= (focusY - lastY) / (fit * zoom);
                        constrain();
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Reported as a click on release to support accessibility services.
                    performClick();
                    break;
            }
            lastX = focusX;
            lastY = focusY;
            // Returning true keeps the view receiving the rest of the gesture.
            return true;
        }

        /**
         * The click is consumed with no further action beyond the base behaviour.
         */
        @Override public boolean performClick() {
            super.performClick();
            return true;
        }
    }
}
