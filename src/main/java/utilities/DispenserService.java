/*
 * Dispenses bills from the first configured cash dispenser, whose model is chosen once in the
 * constructor. An F53 is reached through an RMI envoy system, which is looked up, registered and
 * reset on every dispense call. A two-cassette Puloon is reached through a local HTTP service on
 * port 8081, and a four-cassette Puloon through one on 8084. dispense sends one request per
 * cassette position, records how many bills each position reports, and returns SUCCESS only when
 * these counts equal the request exactly; otherwise it returns ERROR.
 */
package utilities;

import com.valvoria.envoy.api.currency.CurrencyCode;
import com.valvoria.envoy.api.enumtypes.DeviceType;
import com.valvoria.envoy.api.iface.FujitsuBillParams;
import com.valvoria.envoy.api.iface.FujitsuDefaultMediaMappings;
import com.valvoria.envoy.api.iface.FujitsuDispByPosRsp;
import com.valvoria.envoy.api.iface.FujitsuDispenseByPositionPrm;
import com.valvoria.envoy.api.iface.IEnvoySystem;
import com.valvoria.envoy.api.iface.IFujitsuDevice;
import com.valvoria.envoy.api.information.DeviceInformation;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import javax.json.JsonObject;

import main.Main;

import utilities.requests.GopherDispenseRequest;
import utilities.requests.PuloonDispenseRequest;

public class DispenserService {

    /**
     * Holds "F53", "Puloon" or "Puloon4", or stays null when the config has no dispenser list.
     */
    private String dispenserType;
    private String dispenserPortSuffix;

    /**
     * The F53 connection state is filled in by initF53Dispenser. device stays null until a connect
     * succeeds, and a later failed lookup leaves the earlier stub in place.
     */
    private IEnvoySystem ieSys;
    private String devicePath;
    private IFujitsuDevice device;


    /**
     * dispense itself only ever returns SUCCESS or ERROR.
     */
    public enum DispenseStatus {
        SUCCESS,
        PARTIAL,
        ERROR,
        INVALID_REQUEST
    }

    public DispenserService() {
        List<ConfigManager.Dispenser> dispensers = ConfigManager.getDispensers();
        // A null list leaves every field null, and dispense then returns ERROR. An empty list
        // would throw at get(0).
        if (dispensers == null) {
            MultiLogger.log(MultiLoggerLevel.SEVERE, "DispenserService: No dispensers found in config");
            return;
        }

        // Only the first configured dispenser is used
        ConfigManager.Dispenser dispenser = dispensers.get(0);
        // A puloon_lcdm with a cassette count other than 2 or 4, like any unknown model, falls
        // back to F53.
        if (dispenser.getModel().equalsIgnoreCase("f53")) {
            this.dispenserType = "F53";
            this.dispenserPortSuffix = dispenser.getPortSuffix();
        } else if (dispenser.getModel().equalsIgnoreCase("puloon_lcdm") && dispenser.getN_casettes() == 2) {
            this.dispenserType = "Puloon";
            this.dispenserPortSuffix = dispenser.getPortSuffix();
        } else if (dispenser.getModel().equalsIgnoreCase("puloon_lcdm") && dispenser.getN_casettes() == 4) {
            this.dispenserType = "Puloon4";
            this.dispenserPortSuffix = dispenser.getPortSuffix();
        } else {
            this.dispenserType = "F53";
            this.dispenserPortSuffix = dispenser.getPortSuffix();
        }
    }

    /**
     *
     * @param billsToDispense - dispense amount for each cassette position, in position order
     */
    public Pair<DispenseStatus, int[]> dispense(int[] billsToDispense) {
        MultiLogger.log(MultiLoggerLevel.INFO, "Starting dispense routine for bills: " + Arrays.toString(billsToDispense));
        // Starts at all zeros, and a position is credited only after its response has been read.
        int[] actualBillsDispensed = new int[billsToDispense.length];
        DispenseStatus status = DispenseStatus.ERROR;
        // With no dispenser list the type is null, no branch runs and the result is ERROR.
        if ("F53".equalsIgnoreCase(dispenserType)) {
            // Reconnects and mechanically resets the F53 on every call, not only the first.
            initF53Dispenser();
            // No device could be reached, so nothing is dispensed.
            if (device == null) {
                return new Pair<>(DispenseStatus.ERROR, actualBillsDispensed);
            }
            // positions 1 to 3
            for(int i = 1; i<=3; i++) {
                FujitsuDispByPosRsp res = null;
                try {
                    // Each request carries a single-entry map from position to count, for example
                    // {2=5}.
                    res = device.dispenseByPosition(
                            new FujitsuDispenseByPositionPrm(
                                    Map.ofEntries(
                                            Map.entry(i, billsToDispense[i-1]))));
                } catch (RemoteException e) {
                    // A remote failure part way through returns ERROR along with the counts from
                    // the positions already done.
                    return new Pair<>(DispenseStatus.ERROR, actualBillsDispensed);
                }
                int actualDispensed = res.getDispensedByPosition(i);
                res.getRejectedByPosition(i);
                actualBillsDispensed[i-1] = actualDispensed;
            }
        } else if ("Puloon".equalsIgnoreCase(dispenserType)){
            // cassettes 1 and 2
            for(int i = 1; i<=2; i++) {
                // Only a Status containing "Success" credits the full requested count; any other
                // reply leaves that cassette at 0.
                JsonObject res = gopherDispense(billsToDispense[i-1], i);
                if(res.getString("Status").contains("Success")){
                    actualBillsDispensed[i-1] = billsToDispense[i-1];
                }
            }
        } else if ("Puloon4".equalsIgnoreCase(dispenserType)) {
            // cassettes 1 to 4
            for (int i = 1; i <= 4; i++) {
                JsonObject res = puloonDispense(billsToDispense[i-1], i);
                // The dispensed count is read from a per-cassette key, for example "exit3" for
                // cassette 3.
                actualBillsDispensed[i-1] = res.getInt("exit" + i);
            }
        }
        // If all bills requested to dispense were successfully dispensed, we set status to SUCCESS
        if (Arrays.equals(billsToDispense, actualBillsDispensed)) {
            status = DispenseStatus.SUCCESS;
        }
        return new Pair<>(status, actualBillsDispensed);
    }

    public JsonObject gopherDispense(int quantity, int cassette) {
        // Opens a new connection on each call instead of reusing one.
        ServerConnection temp = new ServerConnection("localhost", 8081);
        GopherDispenseRequest gopherDispenseRequest = new GopherDispenseRequest(quantity, cassette);
        JsonObject res = temp.submitRequest(gopherDispenseRequest.compileRequest(), gopherDispenseRequest.getEndpointString());
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Gopher Dispenser Result: " + res.toString());
        return res;
    }

    private JsonObject puloonDispense(int quantity, int cassette) {
        ServerConnection temp = new ServerConnection("localhost", 8084);
        PuloonDispenseRequest puloonDispenseRequest = new PuloonDispenseRequest(quantity, cassette, this.dispenserPortSuffix);
        // The cassette, amount and port are sent in the query string as well. For example,
        // cassette 2, amount 5 and suffix "USB0" add "?cassette=2&amount=5&port=/dev/ttyUSB0".
        JsonObject res =  temp.submitRequestRaw(puloonDispenseRequest.compileRequest(), puloonDispenseRequest.getEndpointString()+String.format("?cassette=%d&amount=%d&port=/dev/tty%s",cassette,quantity, dispenserPortSuffix));
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Puloon Dispenser Result: " + res.toString());
        return res;
    }

    private void initF53Dispenser() {
        try {
            // The lookup, registration and connection exceptions are only logged, so device keeps
            // whatever value it had before.
            ieSys = (IEnvoySystem) Naming.lookup(Main.ENVOY_INSTALL);

            // An already registered F53 is reused; registration is attempted only when none is
            // found.
            devicePath = findDevicePath();
            if (devicePath == null)
                devicePath = registerDevice();

            connectDevice();

        } catch (NotBoundException e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Dispenser unable to be bound", e );
        } catch (MalformedURLException e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Dispenser URL not found", e );
        } catch (RemoteException e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Dispenser unable to remotely connect", e );
        }
    }

    private String findDevicePath(){
        String dp = null;
        try{
            // The first registered name of type FUJITSU_F53 wins. A RemoteException returns null,
            // which sends the caller on to registration.
            for (String s : ieSys.getRegisteredDeviceNames()) {
                DeviceInformation deviceInfo = ieSys.getRegisteredDeviceInformation(s);
                if (deviceInfo.getDeviceType() == DeviceType.FUJITSU_F53) {
                    dp = ieSys.getDevicePath(s);
                    break;
                }
            }
        }  catch (RemoteException e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Dispenser unable to remotely connect", e );
        }
        return dp;
    }

    private void connectDevice() {
        try {
            device = (IFujitsuDevice) Naming.lookup(devicePath);
            // The default USD mapping is applied before the mechanical reset.
            device.setMediaMappings(FujitsuDefaultMediaMappings.getMapping(DeviceType.FUJITSU_F53, CurrencyCode.USD));
            device.mechanicalReset(new FujitsuBillParams(new byte[]{(byte) 0x9A, (byte) 0x9A, (byte) 0x9A}, new byte[]{(byte) 0x0D, (byte) 0x0D, (byte) 0x0D}, false));
        } catch (NotBoundException e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Dispenser unable to be bound", e );
        } catch (MalformedURLException e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Dispenser URL not found", e );
        } catch (RemoteException e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Dispenser unable to remotely connect", e );
        }
    }

    private String registerDevice() {
        String dp = null;
        try {
            // Register the first known F53 device that accepts registration
            for (DeviceInformation deviceInfo : ieSys.getAllKnownDeviceInformation()) {
                if (deviceInfo.getDeviceType() == DeviceType.FUJITSU_F53) {
                    // Registers under the fixed name "FUJITSU_F53". If register returns false, the
                    // next known F53 is tried.
                    if(ieSys.register("FUJITSU_F53", deviceInfo)){
                        dp = ieSys.getDevicePath("FUJITSU_F53");
                        break;
                    }
                }
            }
        }  catch (RemoteException e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Dispenser unable to remotely connect", e );
        }
        return dp;
    }
}
