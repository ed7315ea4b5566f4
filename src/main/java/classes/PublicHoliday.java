package classes;

/**
 * A public holiday. annual comes as 1 or 0, as the holiday form saves it.
 */
public class PublicHoliday {

    private int id, annual;
    private String name, date;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public boolean isAnnual() {
        return annual == 1;
    }
}
