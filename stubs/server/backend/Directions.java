/*
 * Replacement for Google's Directions API (/maps/api/directions/json) and Mapbox's Directions API v5
 * (/directions/v5/{user}/{profile}/{lng,lat;lng,lat...}), for runs and tests on this machine. A route
 * runs straight from point to point: each leg's length is the great-circle distance between its ends
 * and its duration that length at SPEED_KMH. Answers in each API's JSON shape; served by ReplacementServer.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import backend.ReplacementServer.Reply;

/**
 * Turns each request into a list of {lat, lng} points, measures every consecutive pair with km to
 * make the legs, and encodes the whole list with polyline, so the route geometry is only the input
 * points.
 */
final class Directions {

    /** The constant speed of every route, in km/h. */
    static final double SPEED_KMH = 30;

    /** Great-circle (haversine) distance in km, earth radius 6371 km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** origin, destination and waypoints ("a|b", optional) are "lat,lng"; anything else gives NOT_FOUND. */
    static Reply google(Map<String, String> q) {
        List<double[]> points = new ArrayList<>();
        boolean ends = latLng(q.get("origin"), points);
        if (q.get("waypoints") != null) {
            // Unlike Google, a via: waypoint here is still a stop that starts a new leg, and
            // via_waypoint always stays empty.
            for (String w : q.get("waypoints").split("\\|")) latLng(w.replace("via:", ""), points);
        }
        ends &= latLng(q.get("destination"), points);
        JsonObject o = new JsonObject();
        JsonArray routes = new JsonArray();
        o.add("routes", routes);
        if (!ends) {
            o.addProperty("status", "NOT_FOUND");
            return new Reply(200, o);
        }
        JsonArray legs = new JsonArray();
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            double km = km(a[0], a[1], b[0], b[1]);
            long seconds = Math.round(km / SPEED_KMH * 3600), mins = Math.max(1, Math.round(seconds / 60.0));
            JsonObject leg = new JsonObject();
            // Under a kilometre the text is in metres, e.g. "500 m".
            leg.add("distance", textValue(km < 1 ? Math.round(km * 1000) + " m" : String.format(Locale.ROOT, "%.1f km", km), Math.round(km * 1000)));
            leg.add("duration", textValue(mins + (mins == 1 ? " min" : " mins"), seconds));
            leg.addProperty("start_address", a[0] + "," + a[1]);
            leg.addProperty("end_address", b[0] + "," + b[1]);
            leg.add("start_location", latLngObject(a));
            leg.add("end_location", latLngObject(b));
            // Steps are always empty, where Google gives turn-by-turn steps for each leg.
            leg.add("steps", new JsonArray());
            leg.add("via_waypoint", new JsonArray());
            legs.add(leg);
        }
        JsonObject route = new JsonObject(), overview = new JsonObject();
        overview.addProperty("points", polyline(points, 5));
        route.addProperty("copyrights", "Replacement server");
        route.add("legs", legs);
        route.add("overview_polyline", overview);
        route.addProperty("summary", "");
        route.add("warnings", new JsonArray());
        route.add("waypoint_order", new JsonArray());
        routes.add(route);
        o.addProperty("status", "OK");
        return new Reply(200, o);
    }

    /** Geometry is polyline6 when the geometries parameter says so, else polyline (precision 5). */
    static Reply mapbox(String path, Map<String, String> q) {
        // The profile segment is never read, so every profile moves at SPEED_KMH, and every query
        // option but geometries is ignored.
        String[] p = path.split("/");
        List<double[]> points = new ArrayList<>();
        try {
            for (String c : p[p.length - 1].replace(".json", "").split(";")) {
                String[] lngLat = c.split(",");
                points.add(new double[]{Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0])});
            }
        } catch (RuntimeException e) {
            points.clear();
        }
        if (p.length != 6 || points.size() < 2) {
            JsonObject e = new JsonObject();
            e.addProperty("code", "InvalidInput");
            e.addProperty("message", "Expected /directions/v5/{user}/{profile}/{lng,lat;lng,lat...}");
            return new Reply(422, e);
        }
        JsonArray legs = new JsonArray(), waypoints = new JsonArray();
        double meters = 0, seconds = 0;
        for (int i = 0; i < points.size(); i++) {
            double[] b = points.get(i);
            JsonObject w = new JsonObject();
            JsonArray location = new JsonArray();
            location.add(b[1]);
            location.add(b[0]);
            // Names are always empty and locations are the inputs as given, where Mapbox snaps
            // them to the road network.
            w.addProperty("name", "");
            w.add("location", location);
            waypoints.add(w);
            if (i == 0) continue;
            double[] a = points.get(i - 1);
            double m = km(a[0], a[1], b[0], b[1]) * 1000, s = m / (SPEED_KMH / 3.6);
            JsonObject leg = new JsonObject();
            leg.addProperty("summary", "");
            leg.addProperty("weight", s);
            leg.addProperty("duration", s);
            leg.add("steps", new JsonArray());
            leg.addProperty("distance", m);
            legs.add(leg);
            meters += m;
            seconds += s;
        }
        JsonObject route = new JsonObject(), o = new JsonObject();
        route.addProperty("geometry", polyline(points, "polyline6".equals(q.get("geometries")) ? 6 : 5));
        route.add("legs", legs);
        route.addProperty("weight_name", "routability");
        route.addProperty("weight", seconds);
        route.addProperty("duration", seconds);
        route.addProperty("distance", meters);
        JsonArray routes = new JsonArray();
        routes.add(route);
        o.add("routes", routes);
        o.add("waypoints", waypoints);
        o.addProperty("code", "Ok");
        o.addProperty("uuid", UUID.randomUUID().toString());
        return new Reply(200, o);
    }

    private static boolean latLng(String s, List<double[]> points) {
        try {
            String[] ll = s.split(",");
            points.add(new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())});
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static JsonObject latLngObject(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    private static JsonObject textValue(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    /** Encoded polyline of {lat, lng} points at 5 or 6 decimal places. */
    static String polyline(List<double[]> points, int precision) {
        StringBuilder sb = new StringBuilder();
        double factor = Math.pow(10, precision);
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * factor), lng = Math.round(p[1] * factor);
            for (long d : new long[]{lat - lastLat, lng - lastLng}) {
                d = d < 0 ? ~(d << 1) : d << 1;
                while (d >= 0x20) {
                    sb.append((char) ((0x20 | (d & 0x1f)) + 63));
                    d >>= 5;
                }
                sb.append((char) (d + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }
}
