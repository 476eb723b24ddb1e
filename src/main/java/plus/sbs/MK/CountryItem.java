/*
 * Holds a country id and name as given to the constructor; the getters return them unchanged.
 */
package plus.sbs.MK;

public class CountryItem {

    private String id;
    private String countryName;

    public CountryItem(String id, String countryName) {
        this.id = id;
        this.countryName = countryName;
    }

    public String getId() {
        return id;
    }

    public String getCountryName() {
        return countryName;
    }
}
