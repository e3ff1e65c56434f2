/*
 * Stand-in for the reverse-geocoding web service that the bridge's getAddress asks (a "geocoder/v2"
 * service on the internet, which cannot be had). A small HTTP server on 127.0.0.1 that answers
 * getAddress's request format: GET or form POST with location=<lat>,<lon> (output=json, ak and pois
 * are read past), answering
 *   {"status":0,"result":{"location":{"lat","lng"},"formatted_address":...,
 *    "addressComponent":{"country","province","city","district","street","street_number"}}}
 * It has no map data: each part is worked out from the coordinates alone, as a grid address -
 * country: the UTM zone and hemisphere, province: the UTM latitude band, city: the whole-degree
 * cell, district: the tenth-of-a-degree cell, street: the hundredth-of-a-degree row,
 * street_number: the thousandth-of-a-degree column. A missing or bad location gets
 * {"status":2,"message":"..."}.
 * The app is pointed at it with the system property md.geocoder.url (for example
 * "http://127.0.0.1:PORT/geocoder/v2/"). Run: java -cp <classes> geocoderserver.GeocoderServer [port];
 * in tests start().
 */
package geocoderserver;

import com.sun.net.httpserver.HttpExchange;

import localserver.LocalServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

public class GeocoderServer extends LocalServer {

    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";

    public static GeocoderServer start() throws IOException {
        return start(0);
    }

    public static GeocoderServer start(int port) throws IOException {
        GeocoderServer s = new GeocoderServer(port);
        s.listen();
        return s;
    }

    private GeocoderServer(int port) throws IOException {
        super(port);
    }

    /** The url to give md.geocoder.url. */
    @Override
    public String url() {
        return super.url() + "/geocoder/v2/";
    }

    /** Records the location parameter of each request. */
    @Override
    protected void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = query(ex.getRequestURI().getRawQuery());
        params.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String location = params.get("location");
        requests.add(String.valueOf(location));
        String body;
        try {
            String[] parts = location.split(",");
            body = answer(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (RuntimeException e) {
            body = "{\"status\":2,\"message\":\"bad location: " + location + "\"}";
        }
        send(ex, 200, body);
    }

    static String answer(double lat, double lon) {
        if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            throw new IllegalArgumentException();
        }
        int zone = Math.min(60, (int) Math.floor((lon + 180) / 6) + 1);
        String country = "UTM zone " + zone + (lat >= 0 ? "N" : "S");
        int band = Math.max(0, Math.min(BANDS.length() - 1, (int) Math.floor((lat + 80) / 8)));
        String province = "Band " + BANDS.charAt(band);
        String city = cell(lat, lon, 0);
        String district = cell(lat, lon, 1);
        String street = "Row " + String.format(Locale.ROOT, "%.2f", Math.floor(lat * 100) / 100);
        String number = String.valueOf((int) Math.floor(Math.abs(lon) * 1000) % 1000);
        String address = country + ", " + province + ", " + city + ", " + district + ", " + street + " No. " + number;
        return "{\"status\":0,\"result\":{\"location\":{\"lat\":" + lat + ",\"lng\":" + lon + "},"
                + "\"formatted_address\":\"" + address + "\",\"addressComponent\":{"
                + "\"country\":\"" + country + "\",\"province\":\"" + province + "\",\"city\":\"" + city + "\","
                + "\"district\":\"" + district + "\",\"street\":\"" + street + "\",\"street_number\":\"" + number + "\"}}}";
    }

    /** The cell of the grid with the given decimals that holds the point, e.g. "39.9N 116.4E". */
    private static String cell(double lat, double lon, int decimals) {
        double f = Math.pow(10, decimals);
        String fmt = "%." + decimals + "f";
        return String.format(Locale.ROOT, fmt, Math.floor(Math.abs(lat) * f) / f) + (lat >= 0 ? "N " : "S ")
                + String.format(Locale.ROOT, fmt, Math.floor(Math.abs(lon) * f) / f) + (lon >= 0 ? "E" : "W");
    }

    public static void main(String[] args) throws IOException {
        GeocoderServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("geocoder stand-in at " + s.url());
    }
}
