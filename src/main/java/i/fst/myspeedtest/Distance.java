/*
 * Computes great-circle distance between two points given in degrees, using the haversine formula
 * with an Earth radius of 6371 km. distanceInM scales the kilometre result by 1000. For example, a
 * one-degree latitude change gives c ≈ 0.017453 rad, so about 111.19 km.
 */
package i.fst.myspeedtest;

public class Distance {

    public double distanceInM( double startLatitude, double startLongitude, double endLatitude, double endLongitude ) {
        return distanceInKM(startLatitude,startLongitude,endLatitude,endLongitude) * 1000;
    }

    public double distanceInKM( double startLatitude, double startLongitude, double endLatitude, double endLongitude ) {
        final double EARTH_RADIUS = 6371.0;
        double dLat = toRadians( endLatitude - startLatitude );
        double dLon = toRadians( endLongitude - startLongitude );
        double a = Math.pow( Math.sin( dLat / 2 ), 2.0 ) +
                Math.pow( Math.sin( dLon / 2 ), 2.0 ) *
                        ( Math.cos( toRadians( startLatitude ) ) *
                        Math.cos( toRadians( endLatitude ) ) );
        // c is the central angle in radians, so multiplying by the radius gives the arc length in
        // kilometres.
        double c = 2 * Math.atan2( Math.sqrt( a ), Math.sqrt( 1 - a ) );
        return EARTH_RADIUS * c;
    }

    private double toRadians( double deg ) {
        return deg * Math.PI / 180;
    }

}
