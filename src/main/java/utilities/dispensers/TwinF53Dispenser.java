/*
 * Drives two F53 bill dispensers, reached over Java RMI through an Envoy system, as one
 * six-cassette unit. Cassettes 1-3 belong to device A, and 4-6 belong to device B as its positions
 * 1-3. Construction looks up the Envoy system and finds or registers the two devices, then
 * connectDevices binds, maps and resets them. dispense and calibrateCassette use the dispenserA
 * and dispenserB fields set there. Each dispense attempt is logged in detail and reported to a
 * status endpoint on a background thread, and error codes are appended to the current session held
 * by FileHandler.
 */
package utilities.dispensers;

import com.valvoria.envoy.api.currency.CurrencyCode;
import com.valvoria.envoy.api.enumtypes.DeviceType;
import com.valvoria.envoy.api.enumtypes.F53Error;
import com.valvoria.envoy.api.iface.APICommandException;
import com.valvoria.envoy.api.iface.F53SensorLevel;
import com.valvoria.envoy.api.iface.FujitsuBillDiagnosisRsp;
import com.valvoria.envoy.api.iface.FujitsuBillParams;
import com.valvoria.envoy.api.iface.FujitsuCommonRsp;
import com.valvoria.envoy.api.iface.FujitsuDefaultMediaMappings;
import com.valvoria.envoy.api.iface.FujitsuDispByPosRsp;
import com.valvoria.envoy.api.iface.FujitsuDispenseByPositionPrm;
import com.valvoria.envoy.api.iface.IEnvoySystem;
import com.valvoria.envoy.api.iface.IF53Device;
import com.valvoria.envoy.api.information.DeviceInformation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import main.Main;

import utilities.FileHandler;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.requests.DispenserStatusRequest;

public class TwinF53Dispenser implements DispenserInterface {
    /**
     * Remote Envoy system looked up in the constructor and used to find, register and locate the
     * devices.
     */
    private IEnvoySystem iEnvoySystem;
    /**
     * Device for cassettes 1-3. It stays null if construction fails before connectDevices assigns
     * it.
     */
    private IF53Device dispenserA;
    /**
     * Device for cassettes 4-6, which the device itself addresses as positions 1-3.
     */
    private IF53Device dispenserB;

    @Override
    public List<DispenseResult> optimizedDispense(int[] bills) throws IOException {
        // Logs at SEVERE and returns null; only single-cassette dispense is handled here.
        MultiLogger.log(MultiLoggerLevel.SEVERE, "optimizedDispense was called for TwinF53Dispenser, this should NEVER EVER happen");
        return null;
    }

    @Override
    public DispenseResult dispense(int cassette, int quantity) throws RemoteException, APICommandException {
        // Keeps the six-cassette number for logging and the status report, because cassette is
        // rewritten below to the position on the device.
        int cassetteOriginal = cassette;
        boolean pickError = false;
        MultiLogger.log(MultiLoggerLevel.DEBUG, "FUJITSU starting dispense of " + quantity + " bills from cassette " + cassette);

        IF53Device disp = dispenserA;
        // Cassette 5 becomes position 2 on device B. Any number outside 4-6, including
        // out-of-range values, goes to device A unchanged.
        if (cassette >= 4 && cassette <= 6) {
            cassette = cassette - 3;
            disp = dispenserB;
        }
        // The map holds one position-to-count entry, so each attempt touches a single cassette.
        FujitsuDispByPosRsp res = disp.dispenseByPosition(new FujitsuDispenseByPositionPrm(Map.ofEntries(Map.entry(cassette, quantity))));
        MultiLogger.log(MultiLoggerLevel.DEBUG, "FUJITSU dispense complete: DISP: " + res.getDispensedByPosition(cassette) + " REJECT: " + res.getRejectedByPosition(cassette));
        logFujitsuResponse(cassetteOriginal, quantity, res);

        String errorCode = F53Error.fromInt(res.getFujCommonRsp().getErrorCode()).toString();
        // Any code not starting with "0000:" is appended on a new line to the session's dispenser
        // error text, which keeps earlier codes from the same session.
        if(!errorCode.startsWith("0000:")) {
            FileHandler.getCurrentSession().setDispenserErrorCode(FileHandler.getCurrentSession().getDispenserErrorCode() + "\n" + errorCode);
        }
        // On E100 the device gets a mechanical reset before any retry below, with the bill
        // parameters used at connect time.
        if(errorCode.startsWith("E100:")) {
            MultiLogger.log(MultiLoggerLevel.INFO, "FUJITSU returned E100. Issuing mechanical reset before retry.");
            disp.mechanicalReset(new FujitsuBillParams(new byte[]{(byte) 0x9A, (byte) 0x9A, (byte) 0x9A}, new byte[]{13, 13, 13}, false));
        }

        // The pick-error flag starts from the first attempt's code, as classified by
        // F53Dispenser.isPickError.
        pickError = F53Dispenser.isPickError(F53Error.fromInt(res.getFujCommonRsp().getErrorCode()));
        // Status is decided only by the dispensed count, so a nonzero error code with the full
        // count still yields SUCCESS.
        DispenseResult.Status status = DispenseResult.Status.SUCCESS;
        // There is at most one retry, and it asks only for the shortfall: if 10 were asked and 7
        // came out, the retry requests 3.
        if (quantity != res.getDispensedByPosition(cassette)) {
            int remainingBillsToDispense = quantity - res.getDispensedByPosition(cassette);
            MultiLogger.log(MultiLoggerLevel.DEBUG, "FUJITSU Retrying!");
            FujitsuDispByPosRsp retryResult = disp.dispenseByPosition(new FujitsuDispenseByPositionPrm(Map.ofEntries(Map.entry(cassette, remainingBillsToDispense))));
            MultiLogger.log(MultiLoggerLevel.DEBUG, "FUJITSU retry dispense complete: DISP: " + retryResult.getDispensedByPosition(cassette) + " REJECT: " + retryResult.getRejectedByPosition(cassette));
            logFujitsuResponse(cassetteOriginal, remainingBillsToDispense, retryResult);
            // The retry response is folded into res, and the final check and the returned result
            // both use the combined counts.
            res.combinePositionRsp(retryResult);
            MultiLogger.log(MultiLoggerLevel.DEBUG, "FUJITSU after combination: DISP: " + res.getDispensedByPosition(cassette) + " REJECT: " + res.getRejectedByPosition(cassette));
            if (quantity != res.getDispensedByPosition(cassette)) {
                status = DispenseResult.Status.ERROR;
            }
            // The pick error survives only if both attempts reported one, so a retry that ends
            // with a different code clears it.
            pickError = pickError && F53Dispenser.isPickError(F53Error.fromInt(retryResult.getFujCommonRsp().getErrorCode()));
        }
        return new DispenseResult(res.getDispensedByPosition(cassette), res.getRejectedByPosition(cassette), status, pickError);
    }

    /**
     * Logs one attempt's response and sends a status report. cassette is the six-cassette number,
     * and quantity is the count asked for in this attempt.
     */
    private static void logFujitsuResponse(int cassette, int quantity, FujitsuDispByPosRsp res) {
        FujitsuCommonRsp commonResponse = res.getFujCommonRsp();
        byte[] lens = commonResponse.getBillParams().getLengths();
        // Bill lengths arrive as signed bytes and are masked to 0-255, so a byte of -1 logs as
        // 255.
        int[] unsignedLengths = IntStream.range(0, lens.length).map(i -> lens[i] & 0xff).toArray();
        MultiLogger.log(MultiLoggerLevel.INFO, "*****         *****         *****");
        MultiLogger.log(MultiLoggerLevel.INFO, "***** FUJITSU Dispense Details: *****");
        MultiLogger.log(MultiLoggerLevel.INFO, "Bill lengths:                   " + Arrays.toString(unsignedLengths));
        MultiLogger.log(MultiLoggerLevel.INFO, "Bill thicknesses:               " + Arrays.toString(commonResponse.getBillParams().getThicknesses()));
        MultiLogger.log(MultiLoggerLevel.INFO, "Error Code:                     " + F53Error.fromInt(commonResponse.getErrorCode()));
        MultiLogger.log(MultiLoggerLevel.INFO, "Version:                        " + commonResponse.getVersion());
        MultiLogger.log(MultiLoggerLevel.INFO, "Bill drawn from wrong cassette? " + commonResponse.isBillDrawFromWrongCassette());
        MultiLogger.log(MultiLoggerLevel.INFO, "Bill length long?               " + commonResponse.isBillLengthLong());
        MultiLogger.log(MultiLoggerLevel.INFO, "Bill length short?              " + commonResponse.isBillLengthShort());
        MultiLogger.log(MultiLoggerLevel.INFO, "Bill thickness error?           " + commonResponse.isBillThicknessError());
        MultiLogger.log(MultiLoggerLevel.INFO, "Bill to bill space short?       " + commonResponse.isBillToBillSpaceShort());
        MultiLogger.log(MultiLoggerLevel.INFO, "Call parameter error?           " + commonResponse.isCallParamError());
        MultiLogger.log(MultiLoggerLevel.INFO, "Cassette not ready?             " + commonResponse.isCassetteNotReady());
        MultiLogger.log(MultiLoggerLevel.INFO, "Count not complete?             " + commonResponse.isCountNotComplete());
        MultiLogger.log(MultiLoggerLevel.INFO, "Device not ready?               " + commonResponse.isDeviceNotReady());
        MultiLogger.log(MultiLoggerLevel.INFO, "Expected media not present?     " + commonResponse.isExpectedMediaNotPresent());
        MultiLogger.log(MultiLoggerLevel.INFO, "Hardware trouble?               " + commonResponse.isHardwareTrouble());
        MultiLogger.log(MultiLoggerLevel.INFO, "Inconsistency detected?         " + commonResponse.isInconsistencyDetected());
        MultiLogger.log(MultiLoggerLevel.INFO, "Main hardware trouble?          " + commonResponse.isMainHardwareTrouble());
        MultiLogger.log(MultiLoggerLevel.INFO, "Media position abnormal?        " + commonResponse.isMediaPositionAbnormal());
        MultiLogger.log(MultiLoggerLevel.INFO, "Number of counted bills unmatched? " + commonResponse.isNumCountedBillsUnmatched());
        MultiLogger.log(MultiLoggerLevel.INFO, "FUJITSU Paper jam?                      " + commonResponse.isPaperJam());
        MultiLogger.log(MultiLoggerLevel.INFO, "***** END Dispense Details: *****");
        MultiLogger.log(MultiLoggerLevel.INFO, "*****         *****         *****");
        // Assumes the response's sensor object is an F53SensorLevel; any other type throws
        // ClassCastException here.
        F53SensorLevel sensors = (F53SensorLevel) res.getSensors();
        // The report names the session's redemption codes joined with commas, or "Test Dispense"
        // when there are none. Counts are read at the device position recomputed from the
        // six-cassette number, so cassette 5 gives (5-1) % 3 + 1 = 2.
        DispenserStatusRequest statReq = new DispenserStatusRequest( (FileHandler.getCurrentSession().getRedemptionCodes().isEmpty() ? "Test Dispense" : String.join(", ", FileHandler.getCurrentSession().getRedemptionCodes())), sensors.getSensorLevelBCS(), sensors.getSensorLevelREJS(), sensors.getSensorLevelFDLS1(), sensors.getSensorLevelFDLS2(), sensors.getSensorLevelFDLS3(), sensors.getSensorLevelFDLS4(), sensors.getSensorLevelFDLS5(), sensors.getSensorLevelFDLS6(), sensors.getSensorLevelDFSS(), sensors.getSensorLevelBPS(), sensors.getSensorLevelBRS1(), sensors.getSensorLevelBRS2(), sensors.getSensorLevelBRS3(), sensors.getSensorLevelEJSR(), sensors.getSensorLevelEJSF(), commonResponse.getVersion(), commonResponse.billEjectedByInitCommand(), commonResponse.billRejectedByInitCommand(), commonResponse.billRetrievedByInitCommand(), Arrays.toString(unsignedLengths), Arrays.toString(commonResponse.getBillParams().getThicknesses()), F53Error.fromInt(commonResponse.getErrorCode()).toString(), commonResponse.isBCSSensorAvailable(), commonResponse.isBillDrawFromWrongCassette(), commonResponse.isBillLengthLong(), commonResponse.isBillLengthShort(), commonResponse.isBillThicknessError(), commonResponse.isBillToBillSpaceShort(), commonResponse.isCallParamError(), commonResponse.isCassetteNotReady(), commonResponse.isCountNotComplete(), commonResponse.isDeviceNotReady(), commonResponse.isDFCSChangedGreatly(), commonResponse.isExpectedMediaNotPresent(), commonResponse.isHardwareTrouble(), commonResponse.isInconsistencyDetected(), commonResponse.isMainHardwareTrouble(), commonResponse.isMediaAtBillCheckSensor(), commonResponse.isMediaAtPathSensor(), commonResponse.isMediaAtRearExitToBeRemoved(), commonResponse.isMediaAtRejectPathSensor(), commonResponse.isMediaPositionAbnormal(), commonResponse.isNumCountedBillsUnmatched(), commonResponse.isPaperJam(), commonResponse.isRejectBoxAvailable(), commonResponse.isRejectBoxOptionNotSet(), commonResponse.isRejectBoxOverflow(), commonResponse.isSensorAlarm(), commonResponse.isSensorLevelDown(), commonResponse.isShutterTrouble(), quantity, res.getDispensedByPosition((cassette-1) % 3 + 1), res.getRejectedByPosition((cassette-1) % 3 + 1), cassette, 2, 3);
        // The report is submitted on a new thread so the dispense does not wait on the network,
        // and the outcome of the submission is not checked.
        new Thread(() -> {
            ServerConnection temp = new ServerConnection();
            temp.submitV9Request(statReq.compileRequest(), statReq.getEndpointString());
        }).start();
    }

    @Override
    public int getMaxBillsPerDispense() {
        return 20;
    }

    @Override
    public int getNumberOfCassettes() {
        return 6;
    }

    /**
     * Constructor. Runs through the EnvoySystem to create device objects; errors are logged, not thrown
     */
    public TwinF53Dispenser() {
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Creating Twin F53 Dispenser Object");
        try {
            // Main.ENVOY_INSTALL is the RMI name passed to the lookup; if the lookup fails, all
            // device setup below is skipped.
            iEnvoySystem = (IEnvoySystem) Naming.lookup(Main.ENVOY_INSTALL);
            // Use already registered devices, registering them if fewer than two are found
            List<String> paths = findDevicePaths();
            // Registration is tried only when fewer than two F53 devices are already registered,
            // and the first two paths found become A and B.
            if (paths.size() < 2) {
                paths = registerDevices();
            }
            // If there are still fewer than two paths after registration, get(1) throws, and the
            // catch below handles it.
            connectDevices(paths.get(0), paths.get(1));
        } catch (Exception e) {
            // Failures are only logged, so the object is still built, and any device field not yet
            // assigned stays null.
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Error initializing dispenser", e);
        }
    }

    /**
     * Constructor for exploratory dispense
     * @throws Exception
     */
    public TwinF53Dispenser(boolean exploratory) throws Exception {
        // Use already registered devices, registering them if fewer than two are found
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Creating Twin F53 Dispenser Object");
        // Runs the same setup as the no-argument constructor, but any failure propagates to the
        // caller.
        iEnvoySystem = (IEnvoySystem) Naming.lookup(Main.ENVOY_INSTALL);
        List<String> paths = findDevicePaths();
        if (paths.size() < 2) {
            paths = registerDevices();
        }
        connectDevices(paths.get(0), paths.get(1));
    }

    /**
     * Find F53 devices that are already registered
     * @return List<String> device paths
     * @throws RemoteException
     */
    private List<String> findDevicePaths() throws RemoteException {
        // The list follows the order of getRegisteredDeviceNames, and that order decides which
        // device becomes A.
        ArrayList<String> res = new ArrayList<>();
        for (String deviceName : iEnvoySystem.getRegisteredDeviceNames()) {
            if (iEnvoySystem.getRegisteredDeviceInformation(deviceName).getDeviceType() == DeviceType.FUJITSU_F53) {
                res.add(iEnvoySystem.getDevicePath(deviceName));
            }
        }
        return res;
    }

    /**
     * Register all known F53 devices
     * @return List<String> device paths
     * @throws RemoteException
     */
    private List<String> registerDevices() throws RemoteException {
        ArrayList<String> res = new ArrayList<>();
        for (DeviceInformation di : iEnvoySystem.getAllKnownDeviceInformation()) {
            if (di.getDeviceType() == DeviceType.FUJITSU_F53) {
                // The first F53 found is registered as FUJITSU_F53_A and every later one as
                // FUJITSU_F53_B.
                String name = (res.size() > 0 ? "FUJITSU_F53_B" : "FUJITSU_F53_A");
                iEnvoySystem.register(name, di);
                // The path is looked up by the name just registered, so the list follows the order
                // of known devices.
                res.add(iEnvoySystem.getDevicePath(name));
            }
        }
        return res;
    }

    /**
     * Connect devices to their respective variables for dispensing, and set mappings and run a mechanical reset
     * @param pathA
     * @param pathB
     */
    private void connectDevices(String pathA, String pathB) throws NotBoundException, MalformedURLException, RemoteException {
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Device Path A: " + pathA);
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Device Path B: " + pathB);
        // Both lookups happen before any device is configured, so a bad path fails before either
        // device is reset.
        dispenserA = (IF53Device) Naming.lookup(pathA);
        dispenserB = (IF53Device) Naming.lookup(pathB);
        // Each device gets the default USD media mapping before its mechanical reset.
        dispenserA.setMediaMappings(FujitsuDefaultMediaMappings.getMapping(DeviceType.FUJITSU_F53, CurrencyCode.USD));
        dispenserB.setMediaMappings(FujitsuDefaultMediaMappings.getMapping(DeviceType.FUJITSU_F53, CurrencyCode.USD));
        // Device A is reset before B, so an exception from A's reset leaves B unreset.
        dispenserA.mechanicalReset(new FujitsuBillParams(new byte[]{(byte) 0x9A, (byte) 0x9A, (byte) 0x9A}, new byte[]{13, 13, 13}, false));
        dispenserB.mechanicalReset(new FujitsuBillParams(new byte[]{(byte) 0x9A, (byte) 0x9A, (byte) 0x9A}, new byte[]{13, 13, 13}, false));
    }

    /**
     * Calibrate a cassette using the fujitsu billDiagnosis method
     * @param c: cassette to calibrate, 1-6
     * @return FujitsuBillDiagnosisRsp object or null if incorrect cassette number passed
     * @throws RemoteException
     */
    public FujitsuBillDiagnosisRsp calibrateCassette(int c) throws RemoteException {
        FujitsuBillDiagnosisRsp res = null;
        // Cassettes 1-3 go to device A unchanged and 4-6 go to device B as 1-3. Any other number
        // returns null without contacting a device or logging.
        if (c >= 1 && c <= 3) {
            res = dispenserA.billDiagnosis(c);
        } else if (c >= 4 && c <= 6) {
            res = dispenserB.billDiagnosis(c - 3);
        }
        if (res != null) {
            // Only the decoded error code of the diagnosis is logged; the full response goes back
            // to the caller.
            MultiLogger.log(MultiLoggerLevel.INFO, "Calibration Result: " + F53Error.fromInt(res.getCommonRsp().getErrorCode()));
        }
        return res;
    }

}
