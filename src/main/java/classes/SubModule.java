package classes;

/**
 * A part of a Module, held by a DashboardMatrix entry. toString returns the name for table cells.
 */
public class SubModule {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
