/*
 * Reads and writes one JSON configuration file with a hardware section and a software section,
 * which Gson maps onto the nested Config, Hardware and Software classes. Every public call goes
 * through io, which first creates the file from freshly built defaults if it is absent, and turns
 * I/O and JSON errors into the unchecked ConfigException. Getters parse the whole file on each
 * call through readCfg, which also rewrites the file when reserializing the parsed result gives
 * different text, so keys missing from the file are filled in. Setters do a read-modify-write
 * under one fair in-process read/write lock. Defaults come from environment variables, marker
 * files, a local HTTP request and shell probes of the display, and they are evaluated whenever the
 * schema classes are constructed. Static helpers also convert between serial device paths and COM
 * names.
 */
package utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Single entry‑point for reading/writing kiosk configuration.
 * Thread‑safe (in‑process lock), auto‑generates defaults on first use.
 */
public final class ConfigManager {

    // region Public “I want it right now” API (JSON blob)
    public static String getConfigJson() {
        // Returns the file text exactly as stored, with no lock and without readCfg's key upgrade,
        // so text written verbatim by setConfigJson comes back in the caller's own formatting.
        return io(() -> Files.readString(CONFIG_PATH, UTF));
    }

    public static JsonObject getConfigJsonObject() {
        // An empty file parses to null here rather than throwing, while malformed text raises
        // JsonSyntaxException, which io reports as ConfigException.
        return io(() -> GSON.fromJson(getConfigJson(), JsonObject.class));
    }

    public static void setConfigJson(String j) {
        io(() -> {
            // Only checks that the text parses into Config. Unknown keys are ignored and the text
            // is written verbatim. Empty or "null" text is refused, as readCfg could not read it.
            validate(j);               // sanity‑check schema
            // The write lock is held only while the file is replaced; validation runs before that,
            // outside any lock.
            write(j);
        });
    }

    public static void setConfigJsonObject(JsonElement t) {
        io(() -> {
            // The tree is serialized and reparsed into Config, so text Gson cannot bind is refused
            // before anything is written, for example an array where the hardware object is
            // expected.
            validate(t);
            // Unlike setConfigJson, the stored text is Gson's pretty-printed form of the tree, not
            // the caller's formatting.
            write(GSON.toJson(t));
        });
    }
    // endregion

    // region Hardware getters / setters
    public static List<Dispenser> getDispensers()          { return io(() -> wrap(readCfg().hardware.dispensers)); }
    /**
     * Each read parses a fresh Config, so in-place edits could never reach the file, and the
     * unmodifiable view rejects them. The setter maps null or an empty list to null, which is
     * written as an explicit null key, so setDispensers(List.of()) makes getDispensers() return
     * null.
     */
    public static void       setDispensers(List<Dispenser> l) { io(() -> update(c -> c.hardware.dispensers = emptyToNull(l))); }

    public static Acceptor getAcceptor()                   { return io(() -> readCfg().hardware.acceptor); }
    /**
     * Passing null stores an explicit null under the acceptor key, and later reads then return
     * null rather than the MACHINE_TYPE default, because the stored null replaces the field's
     * initial value.
     */
    public static void      setAcceptor(Acceptor a)        { io(() -> update(c -> c.hardware.acceptor = a)); }

    public static ScannerDevice getScanner()               { return io(() -> readCfg().hardware.scanner); }
    public static void          setScanner(ScannerDevice s){ io(() -> update(c -> c.hardware.scanner = s)); }

    public static Printer getPrinter()                     { return io(() -> readCfg().hardware.printer); }
    public static void    setPrinter(Printer p)            { io(() -> update(c -> c.hardware.printer = p)); }

    public static Recycler getRecycler()                   { return io(() -> readCfg().hardware.recycler); }
    public static void     setRecycler(Recycler r)         { io(() -> update(c -> c.hardware.recycler = r)); }

    public static Map<String, Camera> getCameras()         { return io(() -> readCfg().hardware.cameras); }
    /**
     * getCameras returns the parsed map itself, so editing it changes nothing on disk and changes
     * have to go through setCameras. No default is built, so the map is null until it is set.
     */
    public static void               setCameras(Map<String, Camera> m) { io(() -> update(c -> c.hardware.cameras = m)); }
    // endregion

    // region Software flags
    public static Software getSoftware(){
        // Each call reads and parses the whole file, and readCfg may rewrite it, so every flag
        // accessor below costs one full file read.
        MultiLogger.log(MultiLoggerLevel.DEBUG, "IN getSoftware() !!!");
        return io(() -> readCfg().software);
    }
    /**
     * requireNonNull throws NullPointerException before any file access, so a null Software never
     * replaces the section.
     */
    public static void      setSoftware(Software s){ Objects.requireNonNull(s); io(() -> update(c -> c.software = s)); }


    /**
     * This read can write to the file, because Software.isCrypto_enabled stores false when crypto
     * is on but no ATM secret is set.
     */
    public static boolean isCryptoEnabled()        { return getSoftware().isCrypto_enabled(); }
    public static boolean isStripClubOnesEnabled() { return getSoftware().isStrip_club_ones_enabled(); }
    public static boolean isStrongDebrand() { return getSoftware().isStrongDebrand(); }
    public static boolean isHideCryptoButton() { 
        MultiLogger.log(MultiLoggerLevel.DEBUG, "GOT TO HERE #### A");
        Software sw = getSoftware();
        MultiLogger.log(MultiLoggerLevel.DEBUG, "GOT TO HERE #### B");
        MultiLogger.log(MultiLoggerLevel.DEBUG, sw.toString());
        return sw.isHideCryptoButton(); 
    }
    public static boolean isFlippedScannerImage()   { return getSoftware().isFlippedScannerImage(); }
    public static String  getAtmSecret()           { return getSoftware().getAtmSecret(); }
    public static boolean isFirstBoot()            { return getSoftware().isFirstBoot(); }
    public static String  getScreenMatrix()        { return getSoftware().getScreenMatrix(); }
    public static String  getScreenRotation()      { return getSoftware().getScreenRotation(); }
    public static String  getScreenResolution()    { return getSoftware().getScreenResolution(); }
    public static boolean isAdminTiersOn()         { return getSoftware().isAdminTiersEnabled(); }
    public static List<String> getFullAdminCodes() { return getSoftware().getFullAdminCodes(); }
    public static boolean isTestDispenserAllowed() { return getSoftware().isTestDispenserAllowed(); }
    public static boolean isOnlineGameOnly()       { return getSoftware().isOnlineGameOnly(); }
    public static boolean isCameraEnabled()        { return getSoftware().isCameraEnabled(); }
    public static boolean isGeorgiaMode()          { return getSoftware().isGeorgiaMode(); }

    // Setters (delegate mostly)
    public static void setCryptoEnabled(boolean v)        { mutateSoftware(s -> s.setCrypto_enabled(v)); }
    /**
     * Each setter is a separate locked read-modify-write of the whole file, so two setter calls in
     * a row are not applied as one step and another writer can run between them.
     */
    public static void setStripClubOnesEnabled(boolean v) { mutateSoftware(s -> s.setStrip_club_ones_enabled(v)); }
    public static void setStrongDebrand(boolean v) { mutateSoftware(s -> s.setStrongDebrand(v)); }
    public static void setHideCryptoButton(boolean v) { mutateSoftware(s -> s.setHideCryptoButton(v)); }
    public static void setFlippedScannerImage(boolean v)  { mutateSoftware(s -> s.setFlippedScannerImage(v)); }
    /**
     * Storing a null or blank secret while crypto is on makes the next isCryptoEnabled call switch
     * crypto off in the file.
     */
    public static void setAtmSecret(String s)             { mutateSoftware(sw -> sw.setAtmSecret(s)); }
    public static void setFirstBoot(boolean v)            { mutateSoftware(s -> s.setFirstBoot(v)); }
    public static void setScreenMatrix(String s)          { mutateSoftware(sw -> sw.setScreenMatrix(s)); }
    public static void setScreenRotation(String s)        { mutateSoftware(sw -> sw.setScreenRotation(s)); }
    public static void setScreenResolution(String s)      { mutateSoftware(sw -> sw.setScreenResolution(s)); }
    public static void setAdminTiersEnabled(boolean v)    { mutateSoftware(sw -> sw.setAdminTiersEnabled(v)); }
    public static void setFullAdminCodes(List<String> l)  { mutateSoftware(sw -> sw.setFullAdminCodes(l)); }
    public static void setTestDispenserAllowed(boolean a) { mutateSoftware(sw -> sw.setTestDispenserAllowed(a)); }
    public static void setOnlineGameOnly(boolean v)       { mutateSoftware(sw -> sw.setOnlineGameOnly(v)); }
    public static void setCameraEnabled(boolean e)        { mutateSoftware(sw -> sw.setCameraEnabled(e)); }
    public static void setGeorgiaMode(boolean v)          { mutateSoftware(sw -> sw.setGeorgiaMode(v)); }
    // endregion

    // region Plumbing / internals
    private ConfigManager() {}
    /**
     * serializeNulls makes every unset field appear as an explicit null key, so a file this class
     * writes lists the full schema, and readCfg's text comparison finds no difference for keys
     * that are null on both sides.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().setPrettyPrinting().create();
    private static final Charset UTF = StandardCharsets.UTF_8;
    private static final Path CONFIG_PATH = Paths.get("/home/kioskuser/kioskConf.json");
    /**
     * Fair mode grants the lock roughly in arrival order, so a waiting writer is not held off by a
     * steady stream of readers. The lock covers only threads in this process.
     */
    private static final ReadWriteLock LOCK = new ReentrantReadWriteLock(true);

    // ---------- Schema ----------
    public static class Hardware {
        // Keys that consumers will look up inside DISPENSER_DEFAULTS
        private static final Map<String, List<Dispenser>> DISPENSER_DEFAULTS = new HashMap<>();

        // Dispenser presets driven entirely by MACHINE_TYPE
        static {
            // Runs once, when Hardware is first loaded; each instance later looks up the map again
            // with the current MACHINE_TYPE value as the key. For example, "8" maps to two
            // dispensers of the same model on two ports, while "10" stores null, so the hardware
            // section starts with no dispensers.
            String machineType = System.getenv("MACHINE_TYPE");
            if (machineType != null && !machineType.isBlank()) {
                switch (machineType) {
                case "1": DISPENSER_DEFAULTS.put(machineType, List.of(new Dispenser("genmega_devd", "/dev/ttyS3", 3))); break;
                case "2": DISPENSER_DEFAULTS.put(machineType, List.of(new Dispenser("genmega_devd", "/dev/ttyS3", 3))); break;
                case "3": DISPENSER_DEFAULTS.put(machineType, List.of(new Dispenser("genmega_devd", "/dev/ttyS3", 3))); break;
                case "4": DISPENSER_DEFAULTS.put(machineType, List.of(new Dispenser("genmega_devd", "/dev/ttyS3", 2))); break;
                case "5": DISPENSER_DEFAULTS.put(machineType, List.of(new Dispenser("puloon_lcdm", "/dev/ttyS0", 2))); break;
                case "6": DISPENSER_DEFAULTS.put(machineType, List.of(new Dispenser("puloon_lcdm", "/dev/ttyS0", 4))); break;
                case "7": DISPENSER_DEFAULTS.put(machineType, List.of(new Dispenser("f53",         "/dev/ttyS1", 3))); break;
                case "8": DISPENSER_DEFAULTS.put(machineType, List.of(new Dispenser("f53", "/dev/ttyS1", 3), new Dispenser("f53", "/dev/ttyS2", 3))); break;
                case "9": DISPENSER_DEFAULTS.put(machineType, List.of(new Dispenser("genmega_diddyware",         "/dev/ttyS3", 3))); break;
                case "10": DISPENSER_DEFAULTS.put(machineType, null); break;               
                // Any value that is not listed, such as "11", gets the same single-dispenser
                // preset that the else branch stores.
                default: DISPENSER_DEFAULTS.put(machineType, List.of(new Dispenser("f53", "/dev/ttyS5", 3))); break;
                }  
            } else {
                // No or a blank MACHINE_TYPE: store the same preset as the default case under that
                // key (null when unset), which is the key the lookup below uses
                DISPENSER_DEFAULTS.put(machineType, List.of(new Dispenser("f53", "/dev/ttyS5", 3)));
            }
        }


        // Pre‑populated from MACHINE_TYPE defaults; may be changed via setters
        private List<Dispenser> dispensers  = DISPENSER_DEFAULTS.get(System.getenv("MACHINE_TYPE"));
        /**
         * These initializers run on every Hardware construction, including each one Gson makes
         * while parsing the file. Keys present in the JSON then replace these values, so the
         * defaults decide only the keys that are missing from the file.
         */
        private Acceptor       acceptor     = defaultAcceptor();
        private ScannerDevice  scanner      = defaultScanner();
        private Printer        printer      = defaultPrinter();
        /**
         * Recycler and cameras have no default and start as null.
         */
        private Recycler       recycler;
        private Map<String, Camera> cameras;

        private static Acceptor defaultAcceptor() {
            String mt = System.getenv("MACHINE_TYPE");
            // An unset or blank value gets the same acceptor as an unrecognized value, while "10"
            // gives null, which is written as an explicit null key.
            if (mt == null || mt.isBlank()) {
                // Environment variable is not set or is empty at all.
                return new Acceptor("mei_sc", "/dev/ttyS0");
            }
            
            // If we reach here, the variable is set to *something*.
            // Now we check the specific value.
            switch (mt) {
            case "1": case "2": case "3": case "4": case "9":
                return new Acceptor("mei_sc", "/dev/ttyS4");
            case "5": case "6": case "7": case "8":
                return new Acceptor("mei_sc", "/dev/ttyS3");
            case "10":
                return null;
            default:
                return new Acceptor("mei_sc", "/dev/ttyS0");
            }
        }

        private static ScannerDevice defaultScanner() {
            String mt = System.getenv("MACHINE_TYPE");

            if (mt == null || mt.isBlank()) {
                // Unset, blank, "4" to "8" and unknown values all give a USB scanner with a null
                // port, so its getPortSuffix is null too.
                return new ScannerDevice("usb", null);
            }
            
            // Now we check the specific value of the set variable.
            switch (mt) {
            case "1": case "2": 
                return new ScannerDevice("genmega_devd", "/dev/ttyS6"); // Legacy COM7
            case "3":
                return new ScannerDevice("genmega_devd", "/dev/ttyS0");
            case "4": case "5": case "6": case "7": case "8":
                return new ScannerDevice("usb", null);
            case "9":
                return new ScannerDevice("genmega_jna", "/dev/ttyS0");
            default:
                return new ScannerDevice("usb", null);
            }
        }
        /**
         * Shared by all Hardware instances; calls made after it is set return this same Printer
         * object without probing again.
         */
        private static volatile Printer cachedPrinter;

        private static Printer defaultPrinter() {
            if (cachedPrinter != null) return cachedPrinter; // already memoized

            // The hardware test runs only while DiddyServiceManager reports true, and any
            // exception it throws is logged and does not stop the default from being built.
            if (DiddyServiceManager.isDiddywareRunning()) {
                try {
                    Diddyware.getInstance().hardwareTest("printer", "USB");   
                } catch (Exception e) {
                    MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Diddyware /hardware_detect for 'printer' on 'USB' failed", e);
                }
            }

            // Build the printer config
            cachedPrinter = new Printer(80);
            return cachedPrinter;
        }
    }
    private static String chopDev(String p) {
        // Example: "/dev/ttyS3" gives "S3" and "/dev/ttyACM0" gives "ACM0"; a path without the
        // prefix, such as "/dev/video0", comes back unchanged, and null stays null.
        if (p == null) return null;
    
        final String prefix = "/dev/tty";
        return p.startsWith(prefix) ? p.substring(prefix.length()) : p;
    }
    public static class Dispenser {
        /**
         * Gson maps fields by name, so these field names are the JSON keys. Renaming one leaves
         * the old key in existing files unread, and readCfg then rewrites the file without it.
         */
        private String model, port;
        private Integer n_casettes;
        public Dispenser(){}
        public Dispenser(String m,String p,Integer n){model=m;port=p;n_casettes=n;}
        public String  getModel(){return model;}
        public void setModel(String m){model=m;}
        public String  getPort(){return port;}
        public void setPort(String p){port=p;}
        public Integer getN_casettes(){return n_casettes;}
        public void setN_casettes(Integer n){n_casettes=n;}
        /**
         * A computed value, not a field, so it never appears in the JSON, since Gson serializes
         * fields only.
         */
        public String getPortSuffix() { return chopDev(port); }
    }

    public static class Acceptor {
        private String model, port;
        public Acceptor(){}
        public Acceptor(String m,String p){model=m;port=p;}
        public String getModel(){return model;}
        public void   setModel(String m){model=m;}
        public String getPort(){return port;}
        public void   setPort(String p){port=p;}
        public String getPortSuffix() { return chopDev(port); }
    }

    public static class ScannerDevice {
        private String model, port;
        public ScannerDevice(){}
        public ScannerDevice(String m,String p){model=m;port=p;}
        public String getModel(){return model;}
        public void   setModel(String m){model=m;}
        public String getPort(){return port;}
        public void   setPort(String p){port=p;}
        public String getPortSuffix() { return chopDev(port); }
    }

    public static class Printer {
    private Integer paperWidthMM;
    public Printer(){}
    public Printer(int w){paperWidthMM=w;}
    /**
     * Requires a width to be set: the no-argument constructor or a null paperWidthMM key leaves
     * the Integer null, and unboxing null throws NullPointerException.
     */
    public int getPaperWidthMM(){return paperWidthMM;}
    public void setPaperWidthMM(int w){paperWidthMM=w;}
    }

    public static class Recycler {
        /**
         * Six entries, copied into each new Recycler so that edits never reach the shared
         * constant.
         */
        private static final List<Integer> DEFAULT_MAX_BILLS_PER_DENOM = List.of(5, 5, 5, 5, 5, 55);

        private String model, port;
        /**
         * Gson uses the no-argument constructor, so a file without this key keeps a fresh copy of
         * the defaults. An explicit null key leaves the field null, and the getter then
         * substitutes the defaults.
         */
        private List<Integer> max_bills_per_denom = new ArrayList<>(DEFAULT_MAX_BILLS_PER_DENOM);

        public Recycler(){}
        public Recycler(String m,String p){this(m, p, DEFAULT_MAX_BILLS_PER_DENOM);}
        public Recycler(String m,String p, List<Integer> maxBillsPerDenom){model=m;port=p;setMax_bills_per_denom(maxBillsPerDenom);}

        public String  getModel(){return model;}
        public void setModel(String m){model=m;}
        public String  getPort(){return port;}
        public void setPort(String p){port=p;}
        public List<Integer> getMax_bills_per_denom(){
            // Returns a read-only view, so limits change only through the setter, which copies its
            // argument.
            return Collections.unmodifiableList(max_bills_per_denom == null ? DEFAULT_MAX_BILLS_PER_DENOM : max_bills_per_denom);
        }

        public void setMax_bills_per_denom(List<Integer> list){
            // Null and empty both reset the limits, so setMax_bills_per_denom(List.of()) leaves
            // the six default entries rather than none.
            if (list == null || list.isEmpty()) {
                max_bills_per_denom = new ArrayList<>(DEFAULT_MAX_BILLS_PER_DENOM);
            } else {
                max_bills_per_denom = new ArrayList<>(list);
            }
        }
        public String getPortSuffix() { return chopDev(port); }
    }

    public static class Camera {
        private String model, port, path;
        public Camera(){}
        public Camera(String m,String p,String pa){model=m;port=p;path=pa;}
        public String getModel(){return model;}
        public void   setModel(String m){model=m;}
        public String getPort(){return port;}
        public void   setPort(String p){port=p;}
        public String getPath(){return path;}
        public void   setPath(String p){path=p;}
        public String getPortSuffix() { return chopDev(port); }
    }

    public static class Software {

        /**
         * These static defaults are computed once, when Software is first loaded: an HTTP request
         * that may take up to 10 s, detectScreen run twice, an xrandr query and a read of the
         * legacy secret file. The first config access can therefore be slow, and later changes to
         * these sources take effect only after a restart.
         */
        private static final boolean DEFAULT_CRYPTO_ENABLED = fetchStealthDefault();

        private static final String DEFAULT_SCREEN_MATRIX = fetchScreenMatrixDefault();
        private static final String DEFAULT_SCREEN_ROTATION = fetchScreenRotationDefault();
        private static final String DEFAULT_SCREEN_RESOLUTION = fetchScreenResolutionDefault();
        private static final String DEFAULT_ATM_SECRET = getAtmSecretFromLegacyAtmSecFile();
        private boolean crypto_enabled           = DEFAULT_CRYPTO_ENABLED;
        private boolean strip_club_ones_enabled  = false;
        private boolean online_game_only = false;
        private boolean georgia_mode = false;

        /**
         * Boolean.parseBoolean returns true only for "true" in any letter case, so an unset
         * DEBRAND, "1" or "yes" all give false. The same holds for PERMA_TR and TR_DEMO, and
         * either one being true hides the crypto button.
         */
        private boolean strong_debrand = Boolean.parseBoolean(System.getenv("DEBRAND"));
        private boolean hide_crypto_button = (Boolean.parseBoolean(System.getenv("PERMA_TR")) || Boolean.parseBoolean(System.getenv("TR_DEMO")));
        /**
         * Only a MACHINE_TYPE of exactly "3" starts with a flipped image; "03" or " 3" does not.
         */
        private boolean flip_scanner_image= "3".equals(System.getenv("MACHINE_TYPE"));
        /**
         * Evaluated on every Software construction, including each one Gson creates while parsing
         * the file and inside validate(). When the key is present, the stored JSON value replaces
         * this result, so readCfg sets it again when a marker was found (newInstallSeen).
         */
        private boolean is_first_boot = doesNewInstallExist();
        private boolean admin_tiers_enabled = false;
        private boolean test_dispenser_allowed = true;
        private boolean camera_enabled = true;
        private String atm_secret = DEFAULT_ATM_SECRET;
        private String screen_matrix = DEFAULT_SCREEN_MATRIX;
        private String screen_rotation = DEFAULT_SCREEN_ROTATION; 
        private String screen_resolution = DEFAULT_SCREEN_RESOLUTION;
        /**
         * List.of() cannot be modified, but after a write and re-read Gson supplies an ArrayList,
         * so whether the list from getFullAdminCodes can be edited depends on where the Software
         * came from.
         */
        private List<String> full_admin_codes = List.of();

        public boolean isCrypto_enabled()        { 
            final String atmSecret = getAtmSecret();
            // With crypto on and a null or blank secret, this logs and calls the outer
            // ConfigManager.setCryptoEnabled, since Software has no method of that name. That call
            // is a full locked read-modify-write that stores false and can throw ConfigException.
            // The method then returns false, while this object's own crypto_enabled stays true.
            if (crypto_enabled && (atmSecret == null || atmSecret.isBlank())) {
                MultiLogger.log(MultiLoggerLevel.WARNING, "ATM Secret is null or blank, but crypto_enabled is set to true. " +
                    "Disabling crypto mode as a failsafe to prevent a broken kiosk state.");
                setCryptoEnabled(false);
                return false; 
            }
            return crypto_enabled; 

        }
        public void    setCrypto_enabled(boolean v) { crypto_enabled = v; }

        public boolean isStrip_club_ones_enabled() { return strip_club_ones_enabled; }
        public void    setStrip_club_ones_enabled(boolean v) { strip_club_ones_enabled = v; }

        public boolean isStrongDebrand() { return strong_debrand; }
        public void    setStrongDebrand(boolean v) { strong_debrand = v; }

        /**
         * Logs on every call, so each isHideCryptoButton check adds several debug lines.
         */
        public boolean isHideCryptoButton() { 
            MultiLogger.log(MultiLoggerLevel.DEBUG, "IN isHideCryptoButton() !!!");
            return hide_crypto_button; 
        }
        public void  setHideCryptoButton(boolean v) { hide_crypto_button = v; }

        public boolean isFlippedScannerImage()  { return flip_scanner_image; }
        public void    setFlippedScannerImage(boolean v) { flip_scanner_image = v; }

        public String  getAtmSecret()            { return atm_secret; }
        public void    setAtmSecret(String s)    { atm_secret = s; }

        public boolean isFirstBoot()             { return is_first_boot; }
        public void    setFirstBoot(boolean v)   { is_first_boot = v; }

        public String  getScreenMatrix()         { return screen_matrix; }
        public void    setScreenMatrix(String s) { screen_matrix = s; }

        public String  getScreenRotation()         { return screen_rotation; }
        public void    setScreenRotation(String s) { screen_rotation = s; }

        public String  getScreenResolution()         { return screen_resolution; }
        public void    setScreenResolution(String s) { screen_resolution = s; }

        public boolean isAdminTiersEnabled() { return admin_tiers_enabled; }
        public void    setAdminTiersEnabled(boolean v) { admin_tiers_enabled = v; }

        public List<String> getFullAdminCodes() { return full_admin_codes; }
        public void         setFullAdminCodes(List<String> l) { full_admin_codes = l; }

        public boolean isTestDispenserAllowed() { return test_dispenser_allowed; }
        public void    setTestDispenserAllowed(boolean a) { test_dispenser_allowed = a; }

        public boolean isOnlineGameOnly() { return online_game_only; }
        public void setOnlineGameOnly(boolean v) { online_game_only = v; }

        public boolean isCameraEnabled() { return camera_enabled; }
        public void    setCameraEnabled(boolean e) { camera_enabled = e; }

        public boolean isGeorgiaMode() { return georgia_mode; }
        public void    setGeorgiaMode(boolean v) { georgia_mode = v; }

        private static boolean fetchStealthDefault() {
            // A new client is built for each call, and the 10 s call timeout limits the whole
            // request, including reading the response.
            OkHttpClient client = new OkHttpClient.Builder()
                    .callTimeout(10, TimeUnit.SECONDS)
                    .build();

            Request req = new Request.Builder()
                    .url("http://localhost:8000/api/tr/get_stealthmode")
                    .get()
                    .build();

            try (Response resp = client.newCall(req).execute()) {
                if (resp.isSuccessful() && resp.body() != null) {
                    // A body that is not a JSON object, or that has no Status member, throws
                    // inside the try and lands in the catch, which gives false. Only a Status
                    // whose string form equals "true", ignoring case, gives true.
                    JsonObject o = JsonParser.parseString(resp.body().string()).getAsJsonObject();
                    return "true".equalsIgnoreCase(o.get("Status").getAsString());
                }
            } catch (Exception ignored) { /* fall through –default below */ }
            // If offline or non-2xx → treat as “stealth OFF”.
            return false;
        }
        private static String getAtmSecretFromLegacyAtmSecFile() {
            // Read once, when the class loads, into DEFAULT_ATM_SECRET, which applies only when
            // the atm_secret key is absent from the JSON. An explicit null key stays null.
            Path filePath = Paths.get("/home/kioskuser/.atm_sec");
            
            try {
                // 1. First, check if the file actually exists. No point continuing if it doesn't.
                if (!Files.exists(filePath)) {
                    return null; // Not an error, just means it's not a legacy setup.
                }
        
                // 2. Read the file and trim whitespace.
                String content = Files.readString(filePath).trim();
                
                // 3. If the file was empty, return null, otherwise return the secret.
                return content.isEmpty() ? null : content;
        
            } catch (IOException e) {
                // Unreadable file: treat as no secret.
                return null;
            }
        }

        /**
         * Set when a new-install marker is found; the next readCfg stores the first
         * boot and clears it.
         */
        private static volatile boolean newInstallSeen = false;

        public static boolean doesNewInstallExist() {
            try {
                boolean exists = Files.exists(Paths.get("/home/kioskuser/.new_install"));
                
                if (exists) {
                    // The flag is set before the delete is attempted, so the event reaches readCfg
                    // even when deletion fails.
                    newInstallSeen = true;
                    // Delete the file after checking for it
                    try {
                        // Each call that finds the marker deletes it, so among the Software
                        // objects built afterwards only this one gets true. If the delete fails,
                        // the marker remains and the next construction reports a new install
                        // again.
                        Files.delete(Paths.get("/home/kioskuser/.new_install"));
                        MultiLogger.log(MultiLoggerLevel.INFO, "Deleted .new_install file after first boot");
                    } catch (IOException e) {
                        MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Failed to delete .new_install file", e);
                    }
                }
                
                // Returns true whenever the marker was present, whether or not it was deleted;
                // exceptions from the existence check are logged and treated as no marker.
                return exists;
            } catch (Exception e) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error checking for new install", e);
                return false;
            }
        }
        
        /**
         * Each of these calls detectScreen on its own, so the probe commands run twice when the
         * class loads.
         */
        private static String fetchScreenMatrixDefault()   { return detectScreen()[0]; }
        private static String fetchScreenRotationDefault() { return detectScreen()[1]; }
    
        /** Probes the box and returns [matrix, rotation]. */
        private static String[] detectScreen() {
    
            try {
                // Both commands run before any check, and any exception, including an interrupted
                // wait, skips straight to the null result.
                String xinput   = run("xinput --list");
                String lsusb    = run("lsusb");
    
                /* ── ILITEK-TOUCH panel ─────────────────────────────────────── */
                if (xinput.contains("ILITEK       ILITEK-TOUCH"))
                    return new String[]{ "0 1 0 -1 0 1 0 0 1",  "right" };
    
                /* ── ILITEK-TP panel: orientation depends on the USB device ── */
                if (xinput.contains("ILITEK ILITEK-TP")) {
                    // The orientation of this panel depends on which USB devices are listed, not
                    // on the touch device name alone.
                    boolean oldChina = lsusb.contains("SuperLead 7130P") ||
                                       lsusb.contains("YOKO HID GUM");
                    return oldChina
                        ?  new String[]{ "0 1 0 -1 0 1 0 0 1",  "right" }
                        :  new String[]{ "0 -1 1 1 0 0 0 0 1",  "left"  };
                }
    
                /* ── Silicon Works / eGalax panels ─────────────────────────── */
                if (xinput.contains("Silicon Works Multi-touch SW4101C") ||
                    xinput.contains("eGalax Inc. eGalaxTouch EXC3105-4964-08.00.00.00"))
                    return new String[]{ "0 -1 1 1 0 0 0 0 1", "left" };
            } catch (Exception ignored) { /* fall through */ }
    
            // With no match, both keys are written as explicit nulls because of serializeNulls.
            return new String[]{ null, null };                       // leave both keys unset
        }
    
        private static String run(String cmd) throws IOException, InterruptedException {
            // stderr is merged into the captured text, so error output can also match the
            // substring checks; the exit status is never read.
            Process p = new ProcessBuilder("bash", "-c", cmd)
                            .redirectErrorStream(true).start();
            p.waitFor(5, TimeUnit.SECONDS);
            return new String(p.getInputStream().readAllBytes(), UTF);
        }
        private static String fetchScreenResolutionDefault() {
            // WxH of the panel, normalised to portrait
            try {
                // Ask X via xrandr
                String xr = run(
                    "DISPLAY=${DISPLAY:-:0} xrandr --current 2>/dev/null");
       
                // Top‑line?  "HDMI-1 connected primary 1920x1080+0+0 …"
                Matcher m = Pattern.compile("(?m)^\\S+\\s+\\bconnected\\b(?:\\s+primary)?\\s+(\\d+)x(\\d+)\\+\\d+\\+\\d+")
                                .matcher(xr);
       
                if (!m.find()) {
                    // Fallback: "current 7680 x 2160" style
                    m = Pattern.compile("current\\s+(\\d+)\\s*x\\s*(\\d+)").matcher(xr);
                    // If neither pattern matches, the exception jumps to the catch, which returns
                    // the default portrait size.
                    if (!m.find()) throw new IllegalStateException("mode not found");
                }
       
                // Example: "HDMI-1 connected primary 1920x1080+0+0" matches the first pattern and
                // becomes "1080x1920"; "current 2560 x 1440" from the fallback becomes
                // "1440x2560"; 1280x1024 stays as it is, and a portrait mode such as 1080x1920 is
                // kept.
                int w = Integer.parseInt(m.group(1));
                int h = Integer.parseInt(m.group(2));
                if (w == 1920 && h == 1080) {           // reported landscape – store as portrait
                    w = 1080; h = 1920;
                } else if (!(w == 1280 && h == 1024) && w > h) { // 1280x1024 is kept as is
                    /* other landscape mode -> portrait‑ify */
                    int t = w; w = h; h = t;
                    
                }
       
                return w + "x" + h;
            } catch (Exception ignore) {
                // Sensible fallback so UI code never explodes
                return "1080x1920";
            }
        }
    }
    // endregion

    // region Internal helpers
    // ────────── IO wrappers ──────────
    private static <T> T io(IoSupplier<T> sup) {
        // ensureFile runs before every access, so a file deleted while the program runs is
        // recreated with defaults on the next call. A ConfigException thrown by readCfg is
        // unchecked and passes through unwrapped; only IOException and JsonSyntaxException are
        // converted here.
        try {
            ensureFile();
            return sup.get();
        } catch (IOException | JsonSyntaxException e) {
            MultiLogger.log(MultiLoggerLevel.WARNING, "ERROR on config file input/output!!!!");
            throw new ConfigException("Config I/O failure", e);
        }
    }
    /**
     * Adapts a void action to the supplier form by returning null, so both forms share the same
     * file check and error handling.
     */
    private static void io(IoRunnable r){ io(() -> {r.run(); return null;}); }

    // ensure file exists
    private static void ensureFile() throws IOException {
        // Building new Config() here runs every default probe and may consume the new-install
        // marker, which then makes the first readCfg set is_first_boot. CREATE_NEW makes the write
        // fail instead of overwriting if the file appears between the check and the write, and io
        // reports that as ConfigException.
        if (Files.notExists(CONFIG_PATH)) {
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH, GSON.toJson(new Config()), UTF, StandardOpenOption.CREATE_NEW);
        }
    }

    // private low‑level
    private static Config readCfg() throws IOException {
        readLock();
        String original;
        Config cfg;
        try {
            // Parsing constructs Config, Hardware and Software, so each read evaluates the
            // per-instance defaults again, including the environment lookups and the marker check,
            // before the JSON values replace them. An empty or whitespace-only file parses to null
            // and leads to the exception below.
            original = Files.readString(CONFIG_PATH, UTF);
            cfg      = GSON.fromJson(original, Config.class);
            if (cfg == null) throw new ConfigException("Config JSON is empty or malformed");
        } finally {
            // The read lock is released before any write, because a ReentrantReadWriteLock read
            // lock cannot be upgraded, and taking the write lock while holding it would block this
            // thread forever. Inside update the thread already holds the write lock, so both
            // readLock and write's writeLock succeed reentrantly.
            readUnlock();
        }
        // A marker consumed while a Software was built wins over the stored value, and the
        // rewrite below keeps it.
        if (Software.newInstallSeen) {
            Software.newInstallSeen = false;
            cfg.software.is_first_boot = true;
        }
        
        // If file is outdated, add missing keys
        String upgraded = GSON.toJson(cfg);
        // Whole texts are compared, so a hand-edited or compact file, or one missing a key such as
        // georgia_mode, is rewritten in Gson's pretty form with every key. Unknown keys are
        // dropped by that rewrite. Example: a file holding only a hardware object gains a software
        // section filled with defaults.
        if (!original.equals(upgraded)) {
            write(upgraded);
        }
        // Nothing caches the Config, so each caller gets its own copy, and changes to it reach the
        // file only through update.
        return cfg;
    }
    private static void   write(String json) throws IOException {
        writeLock();
        // CREATE together with TRUNCATE_EXISTING replaces the entire content of the file, or
        // creates it if it is missing.
        try   { Files.writeString(CONFIG_PATH, json, UTF, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING); }
        finally { writeUnlock(); }
    }
    private static void   update(Mut m) throws IOException {      // read‑modify‑write
        // Holding the write lock across read, change and write keeps another thread's update or
        // write from landing in between.
        writeLock();
        try {
            Config cfg = readCfg();
            // If the change throws, write is never reached and the file keeps its previous
            // content.
            m.accept(cfg);
            write(GSON.toJson(cfg));
        } finally { writeUnlock(); }
    }
    private static void mutateSoftware(Consumer<Software> op) {
        io(() -> update(c -> {
            // A file holding "software": null gives null here, so a new Software with full
            // defaults is created, which gives the setter an object to change.
            if (c.software == null) c.software = new Software();
            op.accept(c.software);
        }));
    }

    // JSON‑schema check (super light: just Gson parse)
    private static void validate(String j) {
        // Empty text, whitespace-only text and "null" all parse to null and are refused. Parsing
        // also constructs Hardware and Software, so validation runs their per-instance defaults
        // again.
        if (GSON.fromJson(j, Config.class) == null) throw new JsonSyntaxException("Config JSON is empty");
    }
    /**
     * A JsonNull tree serializes to "null", which the String overload refuses.
     */
    private static void validate(JsonElement tree) { validate(GSON.toJson(tree)); }

    // lock helpers
    private static void readLock()  { LOCK.readLock().lock(); }
    /**
     * Each unlock must match a lock taken by the same thread; otherwise ReentrantReadWriteLock
     * throws IllegalMonitorStateException.
     */
    private static void readUnlock(){ LOCK.readLock().unlock(); }
    private static void writeLock() { LOCK.writeLock().lock(); }
    private static void writeUnlock(){ LOCK.writeLock().unlock(); }

    // misc
    private static <T> List<T> emptyToNull(List<T> l){ return (l==null || l.isEmpty()) ? null : new ArrayList<>(l); }
    /**
     * emptyToNull copies into a new ArrayList, while wrap returns a read-only view of the given
     * list without copying it.
     */
    private static <T> List<T> wrap(List<T> l){ return l==null ? null : Collections.unmodifiableList(l);}

    // functional interfaces
    @FunctionalInterface private interface IoSupplier<T>{ T get() throws IOException; }
    /**
     * IoSupplier and IoRunnable let lambdas throw IOException, which the java.util.function types
     * do not declare; io then converts that exception.
     */
    @FunctionalInterface private interface IoRunnable { void run() throws IOException; }
    /**
     * Receives a Config just read from the file and runs while update holds the write lock.
     */
    @FunctionalInterface private interface Mut        { void accept(Config c); }
    // endregion

    public static class Config { private Hardware hardware = new Hardware(); private Software software = new Software(); }

    /**
     * Unchecked, so the public API declares no exceptions, and callers that need to react must
     * catch it explicitly.
     */
    public static class ConfigException extends RuntimeException {
        public ConfigException(String msg, Throwable cause) { super(msg, cause); }
        public ConfigException(String msg) { super(msg); }
    }

    public static String ttyToCOM(String tty) {
        // Trimming first lets " /dev/ttyS1 " map to "COM2".
        if (tty == null) return null;
        String t = tty.trim();

        // /dev/ttyACM0 and any ACM# -> USB
        if (t.equalsIgnoreCase("USB") || t.contains("ACM")) {
            // This check comes before the digit rule, so "/dev/ttyACM0" gives "USB" rather than
            // "COM1", and "usb" in any case also gives "USB".
            return "USB";
        }

        // extract trailing digits from /dev/ttySN  (N → 0-based)
        Matcher m = Pattern.compile("(\\d+)$").matcher(t);
        // A name with no trailing digits, such as "/dev/ttyS", throws IllegalArgumentException.
        if (!m.find()) throw new IllegalArgumentException("Unexpected TTY format: " + tty);
        // COM numbers count from one while ttyS numbers count from zero, so "/dev/ttyS3" gives
        // "COM4" and "/dev/ttyS9" gives "COM10".
        int idx = Integer.parseInt(m.group(1)) + 1;
        return "COM" + idx;
    }

    public static String comToTTY(String com) {
        // Reverses ttyToCOM: "COM4" gives "/dev/ttyS3" and "COM10" gives "/dev/ttyS9". Null input
        // returns null.
        if(com == null) return null;

        // Matches only the upper-case text "USB", so "usb" goes on to the digit rule.
        if (com.contains("USB")) {
            // Every USB name maps to this single device path.
            return "/dev/ttyACM0";
        }

        // all trailing digits, so COM10 and up map correctly
        return "/dev/ttyS" + (Integer.parseInt(com.replaceAll("^.*?(\\d+)$", "$1")) - 1);
    }
}
