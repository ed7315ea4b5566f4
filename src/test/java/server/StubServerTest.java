package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import classes.Config;
import classes.Floor;
import classes.JsonResponses;
import classes.Property;
import classes.SalesHeader;
import classes.User;
import com.google.gson.Gson;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.application.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import support.Backend;

class StubServerTest {

    private static final Gson GSON = new Gson();
    private static User admin;

    @BeforeAll
    static void signIn() {
        Backend.start();
        admin = login("admin123");
    }

    private static User login(String password) {
        return GSON.fromJson(Config.loadDataFromPhp("login", Map.of("userName", "admin", "password", password), null), User.class);
    }

    private static JsonResponses call(String endpoint, Map<String, Object> params) {
        return GSON.fromJson(Config.loadDataFromPhp(endpoint, params, admin), JsonResponses.class);
    }

    @Test
    void loginChecksThePassword() {
        assertTrue(admin.getLoginStatus());
        assertEquals("1", admin.getMatrixDetails().get("1").toString());
        assertEquals("Main Warehouse", admin.getWarehouse().getName());
        User refused = login("wrong");
        assertFalse(refused.getLoginStatus());
        assertEquals("Wrong user name or password", refused.getLoginMessage());
        assertTrue(new User().getAllUsers(admin).stream().anyMatch(u -> "System Administrator".equals(u.getFullName())));
    }

    @Test
    void createdPropertyIsFetchedBackAndFilteredByLandlord() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("propertyCode", "");
        params.put("propertyName", "Stub Towers");
        params.put("landlord", "VEND0001");
        JsonResponses jr = call("mastercreate?type=property", params);
        assertTrue(jr.isStatus(), jr.getMessage());
        assertTrue(jr.getOverLoad1().startsWith("PROP"));
        assertTrue(names(new Property().getAllProperties(admin)).contains("Stub Towers"));
        assertTrue(names(new Property().getAllProperties(admin, "VEND0001")).contains("Stub Towers"));
        assertFalse(names(new Property().getAllProperties(admin, "VEND9999")).contains("Stub Towers"));
    }

    private static List<String> names(List<Property> properties) {
        return properties.stream().map(Property::getName).collect(Collectors.toList());
    }

    @Test
    void floorDeleteRemovesIt() throws Exception {
        for (String no : new String[]{"1", "2"}) {
            call("mastercreate?type=floor", new LinkedHashMap<>(Map.of("floorNo", no, "floorName", "Level " + no, "property", "PF1")));
        }
        List<Floor> floors = new Floor().getAllFloors("PF1", admin);
        assertEquals(2, floors.size());
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        Floor first = floors.get(0);
        first.setUser(admin);
        first.getRemove().fire();
        assertEquals(List.of("Level 2"), new Floor().getAllFloors("PF1", admin).stream().map(Floor::getFloorName).collect(Collectors.toList()));
        JsonResponses again = call("masterdelete?type=floor", new LinkedHashMap<>(Map.of("floorId", first.getFloorId())));
        assertFalse(again.isStatus());
        assertEquals("No floor record matches floorId=" + first.getFloorId(), again.getMessage());
    }

    @Test
    void postingSetsTheStatus() {
        JsonResponses created = call("mastercreate?type=salesheader",
                new LinkedHashMap<>(Map.of("docNo", "", "customer", "CUST0001", "date", "2024-05-01", "document_type", "SalesInvoice")));
        String docNo = created.getOverLoad1();
        assertTrue(docNo.startsWith("SD"));
        assertTrue(new SalesHeader().getAllInvoices(false, admin).stream().anyMatch(h -> docNo.equals(h.getDocNo())));
        assertTrue(new SalesHeader().postDocument(docNo, "SalesInvoice", admin).isStatus());
        assertTrue(new SalesHeader().getAllInvoices(true, admin).stream().anyMatch(h -> docNo.equals(h.getDocNo()) && h.isPosted()));
        assertFalse(new SalesHeader().getAllInvoices(false, admin).stream().anyMatch(h -> docNo.equals(h.getDocNo())));
    }
}
