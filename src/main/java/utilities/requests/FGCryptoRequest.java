/*
 * Holds one outgoing request: an endpoint plus an ordered list of key/value pairs. The constructor
 * always adds machine_id first, then a secret when a FileHandler session exists, then status
 * fields only for the ping endpoint. Subclasses and callers append more pairs through addField.
 * compileRequest turns the list into a javax.json object through FileHandler.collateFields,
 * keeping insertion order.
 */
package utilities.requests;

import com.google.gson.JsonObject;

import java.io.StringReader;
import java.util.Vector;

import javafx.util.Pair;

import javax.json.Json;

import utilities.ConfigManager;
import utilities.Diddyware;
import utilities.FileHandler;
import utilities.KernelVersionReporter;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.PasswordUtil;
import utilities.SoftBrickUtil;
import utilities.TMS;
import utilities.TeleportUtil;
import utilities.X11VNCChecker;

/**
 * A request to an endpoint. It is constructed with the endpoint
 * and then has fields added to it, which are collated into a
 * JSON object by compileRequest().
 */
public class FGCryptoRequest {

    // The endpoint, relative (no leading "/").
    private final StringBuilder endpoint;

    // The request content, expressed as a "paired vector."
    public final Vector< Pair< String, ? >> content;

    public FGCryptoRequest( String endpoint ) {
        // If ATM_MACHINE_ID is unset, this is null, and machine_id is still added with a null
        // value.
        String machineID = System.getenv("ATM_MACHINE_ID");
        this.endpoint = new StringBuilder( endpoint );
        content = new Vector<>( 1, 1 );

        addField(new Pair<>("machine_id",machineID));

        if (FileHandler.getCurrentSession() != null) {
            // A key already cached on the session is used. Otherwise the secret is read from
            // PasswordUtil and stored on the session, so later requests reuse it.
            if (FileHandler.getCurrentSession().apiKey != null) {
                addField((new Pair<>("secret", FileHandler.getCurrentSession().apiKey)));
            } else {
                String secret = PasswordUtil.getATMSecret();
                if (secret != null) {
                    FileHandler.getCurrentSession().setAPIKey(secret);
                    addField(new Pair<>("secret", secret));
                } else {
                    // With no secret, construction still finishes and the request simply has no
                    // secret field.
                    MultiLogger.log(MultiLoggerLevel.EXCEPTION, "Secret is null but we have somehow made it into crypto mode...");
                }
            }
        }

        // Ping requests additionally carry the machine's status and configuration.
        if (endpoint.equals("v9/other/ping")) {

            // The check uses the constructor parameter, not the field, and needs an exact match
            // with v9/other/ping before these fields are added.
            addField(new Pair<>("tr_secret",PasswordUtil.getTRKey()));
            addField(new Pair<>("version",FileHandler.getAppVersion()));
            addField(new Pair<>("crypto_mode",ConfigManager.isCryptoEnabled()));
            addField(new Pair<>("mac_addy",FileHandler.getMacAddress()));
            addField(new Pair<>("kernel_version",KernelVersionReporter.getKernelVersion()));
            addField(new Pair<>("vnc_supported",X11VNCChecker.isX11vncInstalled()));
            addField(new Pair<>("teleport_capable", TeleportUtil.isTeleportInstalled()));

            JsonObject gsonKioskConfig = ConfigManager.getConfigJsonObject();
            // The Gson config is parsed again from its JSON text into a javax.json object, the
            // same JSON type that compileRequest returns.
            javax.json.JsonObject kioskConfig = Json.createReader(new StringReader(gsonKioskConfig.toString())).readObject();
            addField(new Pair<>("kiosk_config",  kioskConfig ));

            String pin = TMS.getInstance().getPIN();
            String stickUUID = PasswordUtil.getStickUUID();
            Boolean isSoftBricked = SoftBrickUtil.isSoftBrick();
            String vDiddy = Diddyware.getInstance().getDiddywareVersion();

            // diddyware_version, encryption_stick_uuid and pin are left out when null;
            // soft_bricked is always added.
            if (vDiddy != null) {
                addField(new Pair<>("diddyware_version", vDiddy));
            }
            addField(new Pair<>("soft_bricked", isSoftBricked));
            if (stickUUID != null) {
                addField(new Pair<>("encryption_stick_uuid", stickUUID));
            }
            // If getting the TMS version fails, the failure is only logged and the ping is built
            // without tms_version.
            try {
                String tmsVersion = TMS.getInstance().getVersion();
                addField(new Pair<>("tms_version",tmsVersion));

            } catch (Exception e) {
                MultiLogger.logException(MultiLoggerLevel.WARNING, "Failed to get version from TMS", e);
            }
            if (pin != null) {
                addField(new Pair<>("pin", pin));
            } else {
                MultiLogger.log(MultiLoggerLevel.WARNING, "Pin request returned null PIN");
            }
        }

    }

    /**
     * Appends without looking for an existing key, so adding a key twice keeps both pairs in
     * content.
     */
    public <T>void addField( Pair<String, T> field ) {
        content.add( field );
    }

    public javax.json.JsonObject compileRequest() {
        Pair<String,Object>[] arrayOfPairs = content.toArray(new Pair[0]);
        javax.json.JsonObject cReq = FileHandler.collateFields(arrayOfPairs);
        // A second copy with secrets stripped is built only for the debug log; the returned cReq
        // still contains them.
        javax.json.JsonObject logSafeCReq = FileHandler.collateFieldsLogStripSecrets(arrayOfPairs);
        // A request that contains a Base64 key is not logged at all.
        if (!cReq.containsKey("Base64")) {
            MultiLogger.log(MultiLoggerLevel.DEBUG, "Compiled Request: " + logSafeCReq);
        }
        return cReq;
    }
    /**
     *
     * @return A String containing the endpoint to send to.
     */
    public String getEndpointString() {
        return this.endpoint.toString();
    }

}
