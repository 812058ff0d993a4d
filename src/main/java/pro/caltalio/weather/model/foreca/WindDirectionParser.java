package pro.caltalio.weather.model.foreca;

/**
 * Turns a wind direction in degrees into a 16-point compass abbreviation, e.g. 45 gives "NE".
 * Text that is not a number, such as "NNE", comes back trimmed as it is.
 */
public class WindDirectionParser {
    private static final String[] POINTS = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };

    public static String convertWindDirection(String direction) {
        if (direction == null) {
            return "";
        }
        try {
            double degrees = Double.parseDouble(direction.trim());
            return POINTS[(int) Math.round((degrees % 360 + 360) % 360 / 22.5) % 16];
        } catch (NumberFormatException e) {
            return direction.trim();
        }
    }
}
