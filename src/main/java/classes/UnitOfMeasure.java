/*
 * Models a unit of measure (id, name, type) and loads units from the server, either filtered by a
 * type parameter or unfiltered. Its display text is the name.
 */
package classes;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UnitOfMeasure {

    String id;
    String name;
    String type;

    public UnitOfMeasure() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sends the type argument as the only parameter and expects a JSON array back. The returned
     * list comes from Arrays.asList, so it is fixed-size.
     */
    public List<UnitOfMeasure> getAllUOMs(String type, User user) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", type);
        new Config();
        String response = Config.loadDataFromPhp("masterfetch?type=unitofmeasure", params, user);
        UnitOfMeasure[] uom = new Gson().fromJson(response, UnitOfMeasure[].class);
        return Arrays.asList(uom);
    }

    /**
     * Same request with an empty parameter map, so no type filter is sent.
     */
    public List<UnitOfMeasure> getAllUOMs(User user) {
        HashMap<String, Object> params = new HashMap<>();
        new Config();
        String response = Config.loadDataFromPhp("masterfetch?type=unitofmeasure", params, user);
        UnitOfMeasure[] uom = new Gson().fromJson(response, UnitOfMeasure[].class);
        return Arrays.asList(uom);
    }

    @Override
    public String toString() {
        return this.name;
    }

}
