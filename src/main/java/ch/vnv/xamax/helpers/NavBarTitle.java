/*
 * Fixed set of screen titles, each carrying its displayed uppercase French label. toString returns
 * that label, so string concatenation or String.valueOf on a constant yields the label. name()
 * still returns the constant's identifier, e.g. "LIVE_TICKER".
 */
package ch.vnv.xamax.helpers;

public enum NavBarTitle {

    HOME("NEUCHÂTEL XAMAX FCS"),

    NEWS("ACTUALITÉS"),

    SEASON("SAISON"),

    TEAMS("ÉQUIPES"),

    OTHER("AUTRES"),

    LIVE_TICKER("LIVE TICKER");

    //================================================================================
    // Instance Properties
    //================================================================================

    private final String text;

    //================================================================================
    // Methods
    //================================================================================

    NavBarTitle(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
