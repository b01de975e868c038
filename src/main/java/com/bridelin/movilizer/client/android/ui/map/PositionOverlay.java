/*
 * Draws a map marker for one fixed coordinate: a blue ring with a translucent blue fill meant to
 * span 100 m around the point, and on top a 5-pixel red dot with a dark gray outline. The
 * coordinate is set at construction. Each draw call works out the ring's pixel radius again from
 * the map's current projection, so the ring grows and shrinks with zoom.
 */
package com.bridelin.movilizer.client.android.ui.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public final class PositionOverlay extends Overlay
{
  private final double latitude;
  private final double longitude;
  private final GeoPoint location;

  public PositionOverlay(final double latitude, final double longitude)
  {
    this.latitude = latitude;
    this.longitude = longitude;
    // GeoPoint takes integer microdegrees, so degrees are scaled by one million and truncated
    // toward zero; for example 48.1234567 becomes 48123456.
    this.location = new GeoPoint((int) (latitude * 1.E6), (int) (longitude * 1.E6));
  }

  @Override
  public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStrokeWidth(1.0f);

    Point tempPoint = new Point();

    float[] results = new float[1];
    // results[0] receives the meters spanned by one degree of longitude at this latitude, roughly
    // 111,320 at the equator and fewer toward the poles.
    Location.distanceBetween(latitude, this.longitude, latitude, this.longitude + 1, results);
    float pixelsPerMeter = results[0];

    // Horizontal pixel radius of a circle 100 m around the position
    Projection projection = mapView.getProjection();
    // 100 divided by that meter count is the longitude offset that covers 100 m. Projecting a
    // point that far west and subtracting its x from the marker's x gives the radius in pixels.
    GeoPoint tempGeoPoint = new GeoPoint(
        (int) (latitude * 1.E6),
        (int) ((this.longitude - (100/pixelsPerMeter)) * 1.E6));
    projection.toPixels(tempGeoPoint, tempPoint);
    int radius = tempPoint.x;

    Point origin = new Point();
    projection.toPixels(location, origin);
    radius = origin.x - radius;

    paint.setColor(0xff6666FF);
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawCircle(origin.x, origin.y, radius, paint);

    paint.setColor(0x186666FF);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(origin.x, origin.y, radius, paint);

    Paint outerPaint = new Paint();
    outerPaint.setAntiAlias(true);

    outerPaint.setColor(0xff444444);
    outerPaint.setStyle(Paint.Style.STROKE);
    canvas.drawCircle(origin.x, origin.y, 5, outerPaint);

    outerPaint.setColor(0xffFF0000);
    outerPaint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(origin.x, origin.y, 5, outerPaint);
  }
}
