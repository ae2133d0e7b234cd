/*
 * Represents a customer identity loaded from the server by its id. The constructor sends one V9
 * request that fills the tier, daily buy limit, phone number and enhanced-due-diligence flag. Each
 * has* method sends its own existence check on every call, with no caching, so repeated calls cost
 * repeated requests.
 */
package utilities;

import javax.json.JsonObject;
import javax.json.JsonValue;

import utilities.requests.CheckIdentityRequest;
import utilities.requests.GetAccountTierRequest;

public class Identity {

    private String identityId;
    private String phoneNumber;
    private int dailyBuyLimit;
    private int tier;
    private boolean eddRequired;

    public String getIdentityId() {
        return identityId;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getDailyBuyLimit() {
        return dailyBuyLimit;
    }

    public void setDailyBuyLimit(int dailyBuyLimit) {
        this.dailyBuyLimit = dailyBuyLimit;
    }

    public void setTier(int tier) { this.tier = tier; }

    public int getTier() {
        return tier;
    }

    public boolean isEddRequired() {
        return eddRequired;
    }

    public void setEddRequired(boolean eddRequired) {
        this.eddRequired = eddRequired;
    }

    public boolean hasSSN() {
        return this.hasFieldInDatabase("SSN");
    }

    public boolean hasName() {
        return this.hasFieldInDatabase("Name");
    }

    public boolean hasOccupation() {
        return this.hasFieldInDatabase("Occupation");
    }

    public boolean hasLicense() {
        return this.hasFieldInDatabase("DL");
    }

    public Identity(String identityId) {
        MultiLogger.log(MultiLoggerLevel.INFO,"Populating identity: "+identityId);
        this.identityId = identityId;
        // Runs during construction, so building an Identity blocks on the server and fails if the
        // reply lacks any of the four fields.
        this.getIdentityTierAndLimits();
    }

    private boolean hasFieldInDatabase(String field) {
        ServerConnection temp = new ServerConnection();
        CheckIdentityRequest req = new CheckIdentityRequest(this.identityId,field);
        JsonObject res = temp.submitV9Request(req.compileRequest(),req.getEndpointString());
        // Only a JSON true counts; a missing key, false, or a string "true" all give false.
        return (res.containsKey("exists") && res.get("exists").equals(JsonValue.TRUE));
    }

    private void getIdentityTierAndLimits() {
        ServerConnection temp = new ServerConnection();
        GetAccountTierRequest req = new GetAccountTierRequest(this.identityId);
        JsonObject res = temp.submitV9Request(req.compileRequest(),req.getEndpointString());
        // The JSON-P getters throw when a key is missing or has the wrong type, so the reply must
        // contain all four fields.
        this.eddRequired = res.getBoolean("edd_required");
        this.tier = res.getInt("tier");
        this.phoneNumber = res.getString("phone_number");
        this.dailyBuyLimit = res.getInt("daily_limit_buy");
    }

}
