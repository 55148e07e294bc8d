// Replacement of the app's web API server (a stand-in): the directions web service, one straight step in its JSON shape.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Directions {
	private static final String[] COMPASS = { "north", "north-east", "east", "south-east", "south", "south-west",
			"west", "north-west" };

	private Directions() {
	}

	/** "lat,lon" as two numbers, or null when missing or unreadable or (0,0). */
	private static double[] point(String text) {
		String[] f = text.split(",");
		if (f.length != 2)
			return null;
		try {
			double[] p = { Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()) };
			boolean ok = Math.abs(p[0]) <= 90 && Math.abs(p[1]) <= 180 && (p[0] != 0 || p[1] != 0);
			return ok ? p : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static Object route(ApiServer.Req r, Data data) {
		// Only "lat,lon" text is read here, and anything else gives ZERO_RESULTS, while the public
		// directions web service also takes addresses and place names as origin and destination.
		double[] from = point(r.get("origin")), to = point(r.get("destination"));
		Map<String, Object> m = new LinkedHashMap<>();
		if (from == null || to == null) {
			m.put("status", "ZERO_RESULTS");
			m.put("routes", new ArrayList<>());
			return m;
		}
		boolean walking = !r.get("mode").equals("driving");
		double metres = Data.distance(from[0], from[1], to[0], to[1]);
		double seconds = metres / (walking ? 5000.0 / 3600 : 40000.0 / 3600);
		String place = "your destination";
		for (Data.Seller s : data.sellers.values())
			if (Data.distance(to[0], to[1], s.lat, s.lon) < 50)
				place = s.storeName;
		String way = COMPASS[(int) Math.round(bearing(from, to) / 45) % 8];
		String points = polyline(from, to);

		Map<String, Object> step = new LinkedHashMap<>();
		step.put("travel_mode", walking ? "WALKING" : "DRIVING");
		step.put("html_instructions", (walking ? "Walk" : "Drive") + " <b>" + way + "</b> towards <b>" + place + "</b>");
		step.put("distance", amount(distanceText(metres), metres));
		step.put("duration", amount(durationText(seconds), seconds));
		step.put("start_location", latLng(from));
		step.put("end_location", latLng(to));
		step.put("polyline", Map.of("points", points));

		Map<String, Object> leg = new LinkedHashMap<>();
		leg.put("distance", amount(distanceText(metres), metres));
		leg.put("duration", amount(durationText(seconds), seconds));
		leg.put("start_location", latLng(from));
		leg.put("end_location", latLng(to));
		leg.put("start_address", "");
		leg.put("end_address", place);
		leg.put("steps", List.of(step));

		Map<String, Object> bounds = new LinkedHashMap<>();
		bounds.put("northeast", latLng(new double[] { Math.max(from[0], to[0]), Math.max(from[1], to[1]) }));
		bounds.put("southwest", latLng(new double[] { Math.min(from[0], to[0]), Math.min(from[1], to[1]) }));

		Map<String, Object> route = new LinkedHashMap<>();
		route.put("summary", way);
		route.put("bounds", bounds);
		route.put("legs", List.of(leg));
		route.put("overview_polyline", Map.of("points", points));
		route.put("warnings", new ArrayList<>());
		route.put("waypoint_order", new ArrayList<>());
		route.put("copyrights", "");

		m.put("status", "OK");
		m.put("routes", List.of(route));
		return m;
	}

	private static Map<String, Object> latLng(double[] p) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("lat", p[0]);
		m.put("lng", p[1]);
		return m;
	}

	private static Map<String, Object> amount(String text, double value) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("text", text);
		m.put("value", Math.round(value));
		return m;
	}

	static String distanceText(double metres) {
		return metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.US, "%.1f km", metres / 1000);
	}

	static String durationText(double seconds) {
		long mins = Math.max(1, Math.round(seconds / 60));
		if (mins < 60)
			return mins + (mins == 1 ? " min" : " mins");
		long h = mins / 60, rest = mins % 60;
		return h + (h == 1 ? " hour" : " hours") + (rest == 0 ? "" : " " + rest + (rest == 1 ? " min" : " mins"));
	}

	/** Initial bearing in degrees, 0 = north, clockwise. */
	private static double bearing(double[] a, double[] b) {
		double p1 = Math.toRadians(a[0]), p2 = Math.toRadians(b[0]), dl = Math.toRadians(b[1] - a[1]);
		double y = Math.sin(dl) * Math.cos(p2);
		double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/** The encoded polyline of the straight line between two points. */
	private static String polyline(double[] a, double[] b) {
		StringBuilder s = new StringBuilder();
		long lat = 0, lng = 0;
		for (double[] p : new double[][] { a, b }) {
			long la = Math.round(p[0] * 1e5), ln = Math.round(p[1] * 1e5);
			encode(la - lat, s);
			encode(ln - lng, s);
			lat = la;
			lng = ln;
		}
		return s.toString();
	}

	private static void encode(long v, StringBuilder s) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			s.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		s.append((char) (v + 63));
	}
}
