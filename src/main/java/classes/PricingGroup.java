package classes;

import com.google.gson.Gson;

import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A named pricing group. Its name is what list controls display.
 */
public class PricingGroup 
{
    private int id;
    private String name;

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
    @Override
    public String toString()
    {
        return name;
    }
    /**
     * Fetches every pricing group. The parameter map is empty, so the request applies no filter.
     */
    public ObservableList<PricingGroup> getPricingGroups(User user)
    {
        String response = Config.loadDataFromPhp("masterfetch?type=pricing_groups",new HashMap<String, Object>(),user);
        ObservableList<PricingGroup> allGroups = FXCollections.observableArrayList(new Gson().fromJson(response,PricingGroup[].class));
        return allGroups;
    }
    /**
     * PricingGroupEntries is a non-static inner class, so code outside PricingGroup needs an
     * enclosing PricingGroup instance to create one with new.
     */
    public class PricingGroupEntries
    {
        private int entryId;
        private PricingGroup group;
        private double sellingPrice;

        /**
         * @return the entryId
         */
        public int getEntryId() {
            return entryId;
        }

        /**
         * @param entryId the entryId to set
         */
        public void setEntryId(int entryId) {
            this.entryId = entryId;
        }

        /**
         * @return the group
         */
        public PricingGroup getGroup() {
            return group;
        }

        /**
         * @param group the group to set
         */
        public void setGroup(PricingGroup group) {
            this.group = group;
        }

        /**
         * @return the sellingPrice
         */
        public double getSellingPrice() {
            return sellingPrice;
        }
        /**
         * @return the sellingPrice Formatted String
         */
        public String getSellingPriceString() {
            // Formatted through Config.formatNumber, like the other amount strings.
            return Config.formatNumber(sellingPrice);
        }

        /**
         * @param sellingPrice the sellingPrice to set
         */
        public void setSellingPrice(double sellingPrice) {
            this.sellingPrice = sellingPrice;
        }
    }
}
