package pro.caltalio.weather.location;

/**
 * Short (code) and long (name) forms of the address parts of one geocoding result.
 */
public class AddressComponents {
    public String subLocalityCode = "";
    public String subLocalityName = "";
    public String cityCode = "";
    public String cityName = "";
    public String streetCode = "";
    public String streetName = "";
    public String countryCode = "";
    public String countryName = "";
    public String stateCode = "";
    public String stateName = "";
}
