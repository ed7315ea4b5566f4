/*
 * Region holds a region's id, name and a Vendor in rsmManager. getAllRegions fetches every region
 * from the "masterfetch?type=region" endpoint with no parameters and builds Region objects from
 * the returned JSON with Gson.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Region 
{
    private int id;
    private String name;
    private Vendor rsmManager;


    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the rsmManager
     */
    public Vendor getRsmManager() {
        return rsmManager;
    }

    /**
     * @param rsmManager the rsmManager to set
     */
    public void setRsmManager(Vendor rsmManager) {
        this.rsmManager = rsmManager;
    }

   @Override
   public String toString()
   {
       return name;
   }
   /**
    * The list starts empty, so a failed request or unparsable response returns an empty list after
    * printing the stack trace.
    */
   public ObservableList<Region> getAllRegions(User user)
   {
       ObservableList<Region> allRegions = FXCollections.observableArrayList();
       
       try
       {
            String response = Config.loadDataFromPhp("masterfetch?type=region",new LinkedHashMap<String,Object>(),user);
            System.out.println(response);
            // The response must be a JSON array whose objects use the field names id, name and
            // rsmManager.
            allRegions = FXCollections.observableArrayList(new Gson().fromJson(response,Region[].class));
       }
       catch(Exception y)
       {
           y.printStackTrace();
       }
       
       return allRegions;
   }
}
