/*
 * Holds kiosk helper routines and the state of one customer session. Static helpers read the
 * bundled version resource, the network card's MAC address, and dispenser and acceptor settings
 * from ConfigManager. Other helpers turn arrays of key/value pairs into JSON for server requests
 * or for logs with secrets hidden, and appendJsonField converts each value for both collate
 * methods. The static currentSession stays null until startNewSession is called, and that
 * constructor asks a local service for the bill-size-choice and payout-rounding flags. Several
 * SessionData methods go through getCurrentSession rather than this, so they act on whichever
 * session is current.
 */
package utilities;

import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javafx.util.Pair;

import javax.annotation.Nullable;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import dordanor.TransactionLogic;

import main.Main;

import utilities.requests.GetBillSizeChoiceRequest;
import utilities.requests.GetPayoutRoundingRequest;
import utilities.requests.SupportPhoneNumberRequest;

/**
 * Helpers for file operations and some others
 */
public class FileHandler {

    /**
     * Replaced by each startNewSession call and read by every getCurrentSession caller, so every
     * caller shares one session at a time.
     */
    private static SessionData currentSession;
    /**
     * Returned until refreshSupportPhoneNumber gets a successful reply, and kept when a refresh
     * fails.
     */
    private static String supportPhone = "555-010-0100";

    /**
     * Contructor that doesn't do anything
     * @param fileName Name of the file
     * @param redemptionEnabled Whether or not redemption is enabled
     */
    public FileHandler(String fileName, boolean redemptionEnabled) {

    }

    /**
     * Returns the kiosk application version from the version.txt
     * @return The version as a string
     */
    public static String getAppVersion() {

        String versionText;
        // Only the read step below has a fallback, so a failure to locate the resource is not
        // turned into the placeholder.
        URL url = Resources.getResource("version.txt");
        try {
            // Trimming removes the trailing newline a text file usually ends with, so the returned
            // version carries no whitespace.
            versionText = Resources.toString(url, StandardCharsets.US_ASCII).trim();
        } catch(IOException e) {
            versionText = "X.X.X";
        }

        return versionText;

    }

    /**
     * Check if this is a genmega kiosk
     * @return If dispenser model found on genmega
     */
    public static boolean isDiddywareGenmega(){
        // Only the first configured dispenser decides the result, and the model must match the
        // string exactly, including case.
        List<ConfigManager.Dispenser> dispensers = ConfigManager.getDispensers();
        if(dispensers != null) {
            // An empty list gives false before get(0) is reached, so there is no index error.
            return !ConfigManager.getDispensers().isEmpty() && ConfigManager.getDispensers().get(0).getModel().equals("genmega_diddyware");
        }

        return false;
    }

    /**
     * Check if this is a genmega kiosk
     * @return If dispenser model found on genmega
     */
    public static boolean isSomeNonDiddywareGenmega(){
        // Works like isDiddywareGenmega but tests for a different model string, so at most one of
        // the two can be true for the same configuration.
        List<ConfigManager.Dispenser> dispensers = ConfigManager.getDispensers();
        if(dispensers != null) {
            return !dispensers.isEmpty() && dispensers.get(0).getModel().equals("genmega_devd");
        }

        return false;
    }

    /**
     * gets the mac address of the network interface bound to the local host address
     * @return String containing the mac address
     */
    public static String getMacAddress() {
        try {
            // A null interface or hardware address leads to a NullPointerException, which the
            // catch below turns into an empty string.
            NetworkInterface network = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
            byte[] mac = network.getHardwareAddress();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                // The formatter turns each byte into two hex digits, adding 256 to negative bytes,
                // and puts a dash after every byte but the last; bytes 0x00, 0x1A, 0xFF give
                // "00-1A-FF".
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }
            return sb.toString();
        }
        catch(SocketException | UnknownHostException | NullPointerException e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error getting MAC address", e);
            // Callers get an empty string, not null, when no address can be read.
            return "";
        }
    }


    /**
     * Generates a file with given name at given location
     * @param filePath File path and name
     */
    public static void generateFile(String filePath) throws IOException {
        // The parent directory must already exist, or createNewFile throws IOException, which is
        // passed on to the caller.
        File file = new File(filePath);

        if(!file.exists()) {
            // The boolean result is ignored; an existing file is left unchanged.
            file.createNewFile();
        }
    }

    /**
     * Generates a folder with given name at given location
     * @param folderPath Folder path and name
     */
    public static void generateFolder(String folderPath) {
        File file = new File(folderPath);

        if(!file.exists()) {
            // mkdir creates only the last path element and its result is ignored, so a missing
            // parent leaves the folder uncreated without any error.
            file.mkdir();
        }
    }

    /**
     * Like collateFields, but redacts secrets and prunes base64 data for logging
     * @param fields A string pair with a string key and ? value
     * @return The compiled json object
     */
    public static JsonObject collateFieldsLogStripSecrets(Pair<String,?>[] fields) {

        // Builds a new object from the pairs in array order; when two pairs share a key, the later
        // value replaces the earlier one in the builder.
        JsonObjectBuilder objectBuilder = Json.createObjectBuilder();

        for (Pair<String, ?> entry : fields) {

            // A null value is logged as "ERROR":"null", so the original key is lost and several
            // null entries collapse into one ERROR key.
            if (entry.getValue() == null) {

                Pair<String, Object> temp = new Pair<>("ERROR", "null");
                objectBuilder = appendJsonField(objectBuilder, temp);

            } else {
                // Key matching is exact and case-sensitive, so "Secret" or "SECRET" is logged
                // unchanged.
                if (entry.getKey().equals("secret")) {

                    Pair<String, Object> temp = new Pair<>("secret", "[REDACTED]");
                    objectBuilder = appendJsonField(objectBuilder, temp);

                } else if (entry.getKey().equals("tr_secret")) {
                    Pair<String, Object> temp = new Pair<>("tr_secret", "[REDACTED]");
                    objectBuilder = appendJsonField(objectBuilder, temp);
                } else if (entry.getKey().equals("base64")) {
                    Pair<String, Object> temp = new Pair<>("base64", "[PRUNED BECAUSE ITS REALLY LONG]");
                    objectBuilder = appendJsonField(objectBuilder, temp);
                } else {
                    // Values of types appendJsonField does not recognise are dropped without
                    // notice.
                    objectBuilder = appendJsonField(objectBuilder, entry);
                }
            }
        }
        return objectBuilder.build();
    }

    /**
     * Builds a json object for a request to server
     * @param fields A string pair with a string key and ? value
     * @return The compiled json object
     */
    public static JsonObject collateFields(Pair<String,?>[] fields) {

        JsonObjectBuilder objectBuilder = Json.createObjectBuilder();

        for ( Pair<String,?> entry : fields ) {
            // For a null "Code Type" the key is written as JSON null, and the next check also adds
            // an "ERROR":"null" entry for the same pair.
            if ( entry.getValue() == null && "Code Type".equals(entry.getKey()) ) {
                objectBuilder.addNull("Code Type");
            }
            if ( entry.getValue() == null ) {

                Pair<String, Object> temp = new Pair<>("ERROR", "null");
                objectBuilder = appendJsonField(objectBuilder, temp);
            } else {
                objectBuilder = appendJsonField(objectBuilder, entry);
            }
        }
        return objectBuilder.build();
    }

    /**
     * Copies every entry of base into a new builder and then adds content under k, so the result
     * has base's keys plus k, and a k already in base takes the new array.
     */
    public static JsonObject insertNestedJson( String k, JsonArray content, JsonObject base ) {

        JsonObjectBuilder objectBuilder = Json.createObjectBuilder();

        for ( String key : base.keySet() ) {
            objectBuilder.add(key, base.get(key));
        }

        objectBuilder.add(k, content);

        return objectBuilder.build();

    }

    /**
     * Chooses the JSON type by comparing the runtime class name, so subclasses and types not
     * listed here add nothing. The caller must rule out a null value first, because getClass would
     * throw.
     */
    private static JsonObjectBuilder appendJsonField( JsonObjectBuilder ob, Pair<String,?> entry ) {

        String entryKey = entry.getKey();
        String entryValueType = entry.getValue().getClass().getName();

        if (entryValueType.equals("java.lang.String")) {
            ob.add(entryKey, (String) entry.getValue());
        } else if (entryValueType.equals("java.lang.Integer")) {
            ob.add(entryKey, (Integer) entry.getValue());
        } else if (entryValueType.equals("java.lang.Double")) {
            ob.add(entryKey, (Double) entry.getValue());
        } else if (entryValueType.equals("java.lang.Boolean")) {
            ob.add(entryKey, (Boolean) entry.getValue());
        } else if (entryValueType.equals("java.lang.Long")) {
            ob.add(entryKey, (Long) entry.getValue());
        } else if (entryValueType.equals("java.util.List") || entryValueType.equals("java.util.ArrayList")) {
            List<Object> list = (List<Object>) entry.getValue();
            JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
            // List items of other types, nulls among them, are left out of the array without
            // notice.
            for (Object item : list) {
                if (item instanceof String) {
                    arrayBuilder.add((String) item);
                } else if (item instanceof Integer) {
                    arrayBuilder.add((Integer) item);
                } else if (item instanceof Double) {
                    arrayBuilder.add((Double) item);
                } else if (item instanceof Boolean) {
                    arrayBuilder.add((Boolean) item);
                } else if (item instanceof Long) {
                    arrayBuilder.add((Long) item);
                } else if (item instanceof JsonObject) {
                    arrayBuilder.add((JsonObject) item);
                }
            }
            ob.add(entryKey, arrayBuilder);
        } else if (entryValueType.equals("org.glassfish.json.JsonObjectBuilderImpl$JsonObjectImpl")) {
            ob.add(entryKey, (JsonObject) entry.getValue());
        }
        return ob;
    }


    /**
     * Builds a json object for a request to server
     * @param qrReturn QR data made of key=value parts separated by '?'
     * @return The compiled json object based on the QR data
     */
    public static JsonObject parseCustomFormat(String qrReturn){
        // The '?' is escaped because split takes a regular expression; empty parts at the end are
        // dropped by split.
        String[] codeParts = qrReturn.split("\\?");
        Vector<Pair<String,String>> codeFields = new Vector<>(2,1);

        Pair<String,String> codeField;

        for(String codePart : codeParts){
            String[] codeFieldStrings = codePart.split("=");
            // A part without text after '=' gets an empty value. "a=b=c" keeps only "b" as the
            // value.
            codeField = new Pair<>(codeFieldStrings[0], codeFieldStrings.length > 1 ? codeFieldStrings[1] : "");
            codeFields.add(codeField);
        }

        // Every value is a String here, so appendJsonField writes each field as a JSON string;
        // "a=1?b=2" becomes {"a":"1","b":"2"}.
        Pair<String,Object>[] codeFieldsArr = new Pair[codeFields.size()];

        codeFields.toArray(codeFieldsArr);

        return collateFields(codeFieldsArr);

    }

    /**
     * Strips quotes from strings
     * @param inputString input string
     * @return inputString minus the end quotes
     */
    public static String stripQuotes(String inputString) {
        // Removes the first and last character whatever they are, so "\"abc\"" gives "abc" and
        // "abc" gives "b"; input shorter than two characters throws
        // StringIndexOutOfBoundsException.
        return inputString.substring(1,inputString.length()-1);
    }

    /**
     * Gets the support phone number
     * @return The phone number
     */
    public static String getSupportPhoneNumber(){
        return supportPhone;
    }

    /**
     * Checks if kiosk has a portrait mode screen
     * @return If screen is portrait
     */
    public static boolean kioskHasPortraitScreen() {
        // Only an exact 1280x1024 start size counts as landscape; every other size, wide ones
        // included, is reported as portrait.
        if(Main.INITIAL_WIDTH==1280 && Main.INITIAL_HEIGHT==1024) {
            return false;
        }
        return true;
    }

    /**
     * Gets the support phone number from server
     */
    public static void refreshSupportPhoneNumber() {

        ServerConnection temp = new ServerConnection();
        SupportPhoneNumberRequest req = new SupportPhoneNumberRequest();
        // Uses the default ServerConnection constructor and the V9 submit path, unlike the session
        // flag requests, which go to localhost port 8000.
        JsonObject getSupportNumberRes = temp.submitV9Request(req.compileRequest(),req.getEndpointString());

        // The number is changed only when "success" is present and true, so a null reply, a
        // missing key or false keeps the previous value.
        if (getSupportNumberRes != null && getSupportNumberRes.containsKey("success") && getSupportNumberRes.getBoolean("success")) {
                supportPhone = getSupportNumberRes.getString("phone");
        }
    }

    public static void startNewSession(){
        // Replaces any earlier session, so data held in the old SessionData is no longer reachable
        // through getCurrentSession.
        currentSession = new SessionData();
    }

    public static SessionData getCurrentSession() {
        // Returns null until startNewSession has run at least once.
        return currentSession;
    }

    /**
     * Gets the bill acceptor serial port, falling back to /dev/ttyS0 when not configured
     * @return The serial port path
     */
    public static String getAcceptorSerialPort() {
        // Both a missing acceptor and a missing port are logged and give the same default path, so
        // callers always receive a non-null string.
        ConfigManager.Acceptor acceptor = ConfigManager.getAcceptor();
        if (acceptor == null) {
            MultiLogger.log(MultiLoggerLevel.EXCEPTION, "Acceptor is null; will guess /dev/ttyS0");
            return "/dev/ttyS0";
        }
        if (acceptor.getPort() == null) {
            MultiLogger.log(MultiLoggerLevel.EXCEPTION, "Acceptor serial port is null; will guess /dev/ttyS0");
            return "/dev/ttyS0";
        }
        return acceptor.getPort();
    }

    /**
     * Holds one customer's data for a single session: identity, redemption codes, chosen crypto
     * and wallet, and flags fetched when the session is created.
     */
    public static class SessionData {

        public Map<String,Object> compressedTransaction;
        private String crypto;
        private String transactionMode;
        public boolean cryptoMode;
        public boolean payoutRounding;
        private String machineId;
        private Identity identityObj;
        private String phoneNumber;
        private String ssn;
        private String walletAddress;
        private String identity;
        private String txid;
        private String[] parsedAddress;
        private List<String> redemptionCodes;
        private List<String> redemptionCodeTypes;
        private List<Integer> redemptionAmounts;
        private JsonObject ticketValidationResponse;
        /**
         * Boxed Boolean flags begin as false rather than null, so unboxing them before they are
         * set does not throw.
         */
        public Boolean billSizeChoiceEnabled = false;
        private ValidationResult validationResult;
        public Boolean smallBillsPreference = false;
        public Boolean hundosExist = false;
        public Boolean fiftiesExist = false;
        public String apiKey;
        private String licenseData;
        public String licenseAccumulator;

        public TransactionSize transactionSize;
        public boolean invalidCodeDetected = false;
        private String photoID = "";
        private String dispenserErrorCode = "";

        /**
         * Starts at this level for every new session until setAdminAccessLevel changes it.
         */
        private String adminAccessLevel = "nerfed";


        /**
         * These defaults hold until setIdentityObj copies the tier and daily buy limit from an
         * Identity.
         */
        public int identityTier = 1;
        public int identityLimit = 2999;

        public double discountPercent = 0.00;

        /**
         * The anonymous HashMap subclass starts with three keys at 0.0, so getPriceCache works for
         * them before any price is stored.
         */
        private HashMap<String,Double> cachedPrices = new HashMap<>(){{
            put("BTC",0.0);
            put("LTC",0.0);
            put("DOGE",0.0);

        }};

        public List<JsonObject> accountingReports;

        public TransactionLogic.Transaction savedTransaction;

        public SessionData() {

            MultiLogger.log(MultiLoggerLevel.DEBUG, "GOT TO HERE %% A");

            // Left null when the environment variable is not set.
            this.machineId = System.getenv("ATM_MACHINE_ID");

            MultiLogger.log(MultiLoggerLevel.DEBUG, "GOT TO HERE %% B");

            // Hiding the crypto button forces cryptoMode to false whatever the crypto setting is.
            if ( ConfigManager.isHideCryptoButton() ) {
                MultiLogger.log(MultiLoggerLevel.DEBUG, "GOT TO HERE %% C");
                this.cryptoMode = false;
            } else {
                MultiLogger.log(MultiLoggerLevel.DEBUG, "GOT TO HERE %% D");
                this.cryptoMode = ConfigManager.isCryptoEnabled();
            }

            MultiLogger.log(MultiLoggerLevel.DEBUG, "GOT TO HERE %% E");



            // Both requests run while the object is being built and block until they finish. A
            // failed request returns an empty object, which leaves the flag false.
            JsonObject bsc = requestGetBillSizeChoice();
            // Status is read as a string and compared ignoring case, so "TRUE" and "true" both
            // turn the flag on.
            this.billSizeChoiceEnabled = bsc.containsKey("Status") && bsc.getString("Status").equalsIgnoreCase("true");
            JsonObject pr = requestGetPayoutRounding();
            this.payoutRounding = pr.containsKey("Status") && pr.getString("Status").equalsIgnoreCase("true");
            this.licenseData = null;
            this.savedTransaction = null;

            // The lists are created here, so the redemption getters never return null on a
            // constructed session.
            this.redemptionCodes = new ArrayList<>();
            this.redemptionCodeTypes = new ArrayList<>();
            this.redemptionAmounts = new ArrayList<>();

        }

        public JsonObject requestGetBillSizeChoice() {
            // Starts as the shared empty object so that a caught failure still returns a non-null
            // value.
            JsonObject serverResponse = JsonValue.EMPTY_JSON_OBJECT;

            ServerConnection serverConnection = new ServerConnection("localhost", 8000);
            GetBillSizeChoiceRequest bscReq = new GetBillSizeChoiceRequest();

            try {
                serverResponse = serverConnection.submitRequest(bscReq.compileRequest(), bscReq.getEndpointString());
            }
            catch (Exception ex)
            {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on requestGetBillSizeChoice() in FileHandler", ex);
            }
            return serverResponse;
        }

        public JsonObject requestGetPayoutRounding() {
            JsonObject serverResponse = JsonValue.EMPTY_JSON_OBJECT;

            ServerConnection temp = new ServerConnection("localhost",8000);
            GetPayoutRoundingRequest prReq = new GetPayoutRoundingRequest();

            try{
                serverResponse = temp.submitRequest(prReq.compileRequest(),prReq.getEndpointString());
            }
            catch (Exception ex)
            {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on requestGetPayoutRounding() in FileHandler", ex);
            }

            return serverResponse;
        }

        public Map<String,Object> compressData() {
            Map<String,Object> compressedData = null;

            try{
                // Map.ofEntries rejects null values, so if any of the five values is null, or
                // there is no identity object, the exception is caught and the method returns
                // null.
                compressedData = Map.ofEntries(
                        Map.entry("transaction", FileHandler.getCurrentSession().compressedTransaction ),
                        Map.entry("wallet_address", walletAddress ),
                        Map.entry("crypto", crypto),
                        Map.entry("transaction_mode", transactionMode),
                        Map.entry("phone_umber", FileHandler.getCurrentSession().getIdentityObj().getPhoneNumber())
                );
            }catch ( Exception e ) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION,"DATA OFFLOAD : Unable to compress data : ",e);
            }
            return compressedData;
        }

        public String getMachineId() { return machineId; }

        public Identity getIdentityObj() {
            return identityObj;
        }

        public void setIdentityObj(Identity i) {
            this.identityObj = i;
            // Writes the limits to the session in currentSession, not to this object; a null
            // argument throws here after identityObj has already been set.
            FileHandler.getCurrentSession().identityLimit = i.getDailyBuyLimit();
            FileHandler.getCurrentSession().identityTier = i.getTier();
        }

        public String getPhoneNumber(){ return this.phoneNumber; }

        public boolean safeToUpdate() { // true only when no phone number is set and no redemption codes were added
            String phoneNum = this.getPhoneNumber();
            // Redemption code types and amounts are not checked, only the codes.
            Boolean noTickets = this.getRedemptionCodes().isEmpty();
            if ( phoneNum == null && noTickets ) {
                return true;
            } else {
                return false;
            }
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public void setSSN(String ssn) { this.ssn = ssn; }

        public String getWalletAddress() {
            return walletAddress;
        }

        public void setWalletAddress(String walletAddress) {
            this.walletAddress = walletAddress;
        }

        public String getCrypto() {
            return crypto;
        }

        public void setCrypto(String crypto) {
            this.crypto = crypto;
        }

        public String getTransactionMode() {
            return transactionMode;
        }

        public void setTransactionMode(String transactionMode) {
            this.transactionMode = transactionMode;
        }

        public Map<String, Object> getCompressedTransaction() {
            return compressedTransaction;
        }

        public void setCompressedTransaction(Map<String,Object> compressedTransaction) {
            this.compressedTransaction = compressedTransaction;
        }

        public List<String> getRedemptionCodes() { return this.redemptionCodes; }

        public List<String> getRedemptionCodeTypes() { return this.redemptionCodeTypes; }

        public void addRedemptionCode(String redemptionCode) {
            // Every double quote is removed before the duplicate check, so "\"AB12\"" and "AB12"
            // are stored once.
            redemptionCode = redemptionCode.replace("\"", "");
            if (!this.redemptionCodes.contains(redemptionCode)) {
                this.redemptionCodes.add(redemptionCode);
            }
        }

        public void addRedemptionCodeType(@Nullable String redemptionCodeType) {
            // Types and amounts are added without a duplicate check, so these lists can grow
            // longer than the code list when a code repeats.
            this.redemptionCodeTypes.add(redemptionCodeType);
        }

        public List<Integer> getRedemptionAmounts() { return this.redemptionAmounts; }

        public void addRedemptionAmount(int i) {
            this.redemptionAmounts.add(i);
        }

        public String getIdentity() {
            return identity;
        }

        public void setIdentity(String identity) {
            this.identity = identity;
        }

        public String getTxid() {
            return txid;
        }

        public void setTxid(String txid) {
            this.txid = txid;
        }

        public String[] getParsedAddress() {
            return parsedAddress;
        }

        public void setParsedAddress(String[] parsedAddress) {
            this.parsedAddress = parsedAddress;
        }

        public void setPriceCache(String k,Double v) {
            cachedPrices.put(k,v);
        }

        public double getPriceCache(String k) {
            // Unboxing the map value throws NullPointerException for a key that was never put.
            return cachedPrices.get(k);
        }

        public String getMainPage(){
            // Decided by the configuration alone; a session whose cryptoMode is false because the
            // button is hidden still gets "Landing" when crypto is enabled.
            if(ConfigManager.isCryptoEnabled())
                return "Landing";
            else
                return "TRLanding";
        }

        public void setLicenseData(String licenseData){
            this.licenseData = licenseData;
        }

        public String getLicenseData(){
            return this.licenseData;
        }


        public List<JsonObject> getAccountingReports() {
            return this.accountingReports;
        }
        public void setAccountingReports(List<JsonObject> reports) {
            this.accountingReports = reports;
        }

        public void setValidationResult(ValidationResult v){ this.validationResult=v; }

        public ValidationResult getValidationResult() { return this.validationResult; }

        public String getPhotoID() { return this.photoID; }
        public void setPhotoID( String id ) { this.photoID = id; }

        public String getAPIKey() { return this.apiKey; }
        public void setAPIKey( String key ) { this.apiKey = key; }

        public void setDispenserErrorCode(String c){
            this.dispenserErrorCode = c;
        }

        public String getDispenserErrorCode(){
            return this.dispenserErrorCode;
        }

        public String getAdminAccessLevel() {
            return adminAccessLevel;
        }

        public void setAdminAccessLevel(String s){
            adminAccessLevel = s;
        }

    }

}
