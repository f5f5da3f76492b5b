/*
 * Holds a latitude and longitude as FixedMath values with 24 fraction bits. The int constructor
 * and the setters scale whole numbers up, and the getters round back to the nearest integer
 * through fromFixed.
 */
package net.obranor.geo;

public class GeoPoint {
  public long latitude = 0l;
  public long longitude = 0l;

  public GeoPoint() { }

  public GeoPoint(int lat, int lng) {
    this.latitude = FixedMath.toFixed(lat);
    this.longitude = FixedMath.toFixed(lng);
  }

  public int getLatitude() { return (int) FixedMath.fromFixed(latitude); }

  public int getLongitude() { return (int) FixedMath.fromFixed(longitude); }

  public void setCoordinates(int lat, int lng) {
    this.latitude = FixedMath.toFixed(lat);
    this.longitude = FixedMath.toFixed(lng);
  }

  public void setLatitude(int lat) { this.latitude = FixedMath.toFixed(lat); }

  public void setLongitude(int lng) { this.longitude = FixedMath.toFixed(lng); }
}
