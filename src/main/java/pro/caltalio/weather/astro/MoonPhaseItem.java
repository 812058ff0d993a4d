/*
 * Immutable holder of one moon phase row: resource ids for the icon and the phase name,
 * illuminated and age as ints, and date and zodiac as ready-made strings. Every value is set once
 * in the constructor and only read through getters.
 */
package pro.caltalio.weather.astro;

/**
 * One row of the moon phase list: the day a phase begins.
 */
public class MoonPhaseItem {
    private final int iconResId;
    private final int nameResId;
    private final int illuminated;
    private final int age;
    private final String date;
    private final String zodiac;

    public MoonPhaseItem(int iconResId, int nameResId, int illuminated, int age, String date, String zodiac) {
        this.iconResId = iconResId;
        this.nameResId = nameResId;
        this.illuminated = illuminated;
        this.age = age;
        this.date = date;
        this.zodiac = zodiac;
    }

    public int getIconResId() { return iconResId; }

    public int getNameResId() { return nameResId; }

    public int getIlluminated() { return illuminated; }

    public int getAge() { return age; }

    public String getDate() { return date; }

    public String getZodiac() { return zodiac; }
}
