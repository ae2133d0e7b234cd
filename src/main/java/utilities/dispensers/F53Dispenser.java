/*
 * Drives a Fujitsu F53 bill dispenser through the ENVOY service over Java RMI. The constructor
 * looks up the ENVOY system and finds or registers the F53 device path. It then connects, sets the
 * USD media mappings and issues a mechanical reset using per-cassette bill length and thickness
 * read from a properties file. dispense sends one dispense-by-position command, retries any
 * shortfall once, records error codes in the current session and reports pick errors. Each attempt
 * is logged and posted to the server as a status request on a background thread, and the
 * calibration methods read back each cassette's measured bill length and thickness.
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
import com.valvoria.envoy.api.iface.IFujitsuDevice;
import com.valvoria.envoy.api.information.DeviceInformation;

import java.io.FileReader;
import java.io.IOException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.IntStream;

import main.Main;

import utilities.FileHandler;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.requests.DispenserStatusRequest;

/**
 * FUJITSU EJECTABLE BILL DISPENSER DEVICE
 */
public class F53Dispenser implements DispenserInterface {

	/**
	 * Remote ENVOY system handle assigned first in the constructor; findDevicePath and
	 * registerDevice both query it, so it must be set before either runs.
	 */
	private IEnvoySystem ieSys;
	private String devicePath;
	/**
	 * Remote device stub assigned in connectDevice; every dispense, diagnosis and reset goes
	 * through it, so it is usable only once the constructor has completed.
	 */
	private IFujitsuDevice device;

	/**
	 * Parallel dispense operation, not used for Fujitsu.
	 */
	@Override
	public List<DispenseResult> optimizedDispense(int[] bills) throws IOException {
		// Not supported for this device: it logs at SEVERE and returns null, so callers must
		// dispense per cassette through dispense instead.
		MultiLogger.log(MultiLoggerLevel.SEVERE,"optimizedDispense was called for F53, this should NEVER EVER happen");
		return null;
	}

	/**
	 * Dispenses from one cassette with at most one retry. Example: with quantity 20, the first
	 * attempt dispenses 17, so 3 more are requested. If the merged count then reaches 20 the
	 * status is SUCCESS, otherwise ERROR with the actual dispensed and rejected counts. Only the
	 * first attempt's error code is added to the session and can trigger a mechanical reset.
	 */
	@Override
	public DispenseResult dispense(int cassette, int quantity) throws RemoteException, APICommandException {
		boolean pickError = false;
		MultiLogger.log(MultiLoggerLevel.DEBUG,"FUJITSU starting dispense of " + quantity + " bills from cassette " + cassette);
		// Dispense bills
		FujitsuDispByPosRsp res = device.dispenseByPosition(
				new FujitsuDispenseByPositionPrm(
						Map.ofEntries(
								Map.entry(cassette,quantity
										)
								)
						)
				);

		MultiLogger.log(MultiLoggerLevel.DEBUG,"FUJITSU dispense complete: DISP: " + res.getDispensedByPosition(cassette) + " REJECT: "  + res.getRejectedByPosition(cassette));
		logFujitsuResponse(cassette,quantity,res);
		// The code is compared by its string form; any code not starting with "0000:" is appended
		// on a new line to the session's dispenser error text, so errors from several dispenses
		// accumulate there.
		String errorCode = F53Error.fromInt(res.getFujCommonRsp().getErrorCode()).toString();
		if (!errorCode.startsWith("0000:")) {
			FileHandler.getCurrentSession().setDispenserErrorCode(FileHandler.getCurrentSession().getDispenserErrorCode() + "\n"+errorCode);
		}
		if (errorCode.startsWith("E100:")) {
			MultiLogger.log(MultiLoggerLevel.INFO,"FUJITSU returned E100. Issuing mechanical reset before retry.");
			// The reset happens before the retry below and reuses the bill parameters from the
			// properties file, as at connect time.
			mechanicalReset();
		}
		// Set only when the first attempt's code is one of the six in isPickError; the retry can
		// clear it but never set it.
		pickError = isPickError(F53Error.fromInt(res.getFujCommonRsp().getErrorCode()));
		DispenseResult.Status status = DispenseResult.Status.SUCCESS;

		// Retry the remaining bills once (if needed).
		if (quantity != res.getDispensedByPosition(cassette)) {
			// Only the shortfall is requested again, so the two attempts together never ask for
			// more than quantity.
			int remainingBillsToDispense = quantity - res.getDispensedByPosition(cassette);

			MultiLogger.log(MultiLoggerLevel.DEBUG,"FUJITSU Retrying!");

			FujitsuDispByPosRsp retryResult = device.dispenseByPosition(
					new FujitsuDispenseByPositionPrm(
							Map.ofEntries(
									Map.entry(cassette,remainingBillsToDispense
											)
									)
							)
					);

			MultiLogger.log(MultiLoggerLevel.DEBUG,"FUJITSU retry dispense complete: DISP: " + retryResult.getDispensedByPosition(cassette) + " REJECT: "  + retryResult.getRejectedByPosition(cassette));
			// The status report for the retry carries the remaining count as its requested
			// quantity, so the server receives each attempt as a separate report.
			logFujitsuResponse(cassette,remainingBillsToDispense,retryResult);
			// The checks below read res after the retry response is merged into it, so quantity is
			// compared against the combined dispensed count.
			res.combinePositionRsp(retryResult);
			// Stays true only when both the first attempt and the retry ended with a pick error
			// code.
			pickError = pickError && isPickError(F53Error.fromInt(retryResult.getFujCommonRsp().getErrorCode()));
			MultiLogger.log(MultiLoggerLevel.DEBUG,"FUJITSU after combination: DISP: " + res.getDispensedByPosition(cassette) + " REJECT: "  + res.getRejectedByPosition(cassette));
			// If there is still an issue after the retry, report an error status with the quantities.
			if (quantity != res.getDispensedByPosition(cassette)) {
				status = DispenseResult.Status.ERROR;
			}
		}
		return new DispenseResult(res.getDispensedByPosition(cassette), res.getRejectedByPosition(cassette), status,pickError);
	}
	
	/**
	 * Get the bill length and thickness diagnosis results from all cassettes
	 * 
	 * @return [[length1,length2,length3],[thickness1,thickness2,thickness3]]
	 * @throws RemoteException 
	 */
	public int[][] calibrateDispenser() throws RemoteException {
		// Cassettes are addressed 1 to 3 on the device but stored at indices 0 to 2. In the
		// result, row 0 holds the lengths and row 1 the thicknesses.
		int[] lengths = {0,0,0};
		int[] thicknesses = {0,0,0};
		for (int i = 0; i < 3; i++) {
			FujitsuBillDiagnosisRsp res = device.billDiagnosis(i+1);
			MultiLogger.log(MultiLoggerLevel.INFO,"Calibration Result: " + res.getCommonRsp().getErrorCode());
			// The device reports bytes, and the unsigned conversion keeps values above 127
			// positive, so byte 0x9A reads as 154, not -102.
			lengths[i] = Byte.toUnsignedInt(res.getLength());
			thicknesses[i] = Byte.toUnsignedInt(res.getThickness());
		}
		return new int[][] {lengths,thicknesses};
	}
	
	/**
	 * Get the bill length and thickness diagnosis result from a single cassette
	 * 
	 * @param cassette
	 * @throws RemoteException
	 */
	public FujitsuBillDiagnosisRsp calibrateCassette(int cassette) throws RemoteException {
			FujitsuBillDiagnosisRsp res = device.billDiagnosis(cassette);
			// Unlike calibrateDispenser, the error code is logged as a decoded F53Error, and the
			// whole response is returned for the caller to read.
			MultiLogger.log(MultiLoggerLevel.INFO,"Calibration Result: " + F53Error.fromInt(res.getCommonRsp().getErrorCode()));
		return res;
	}
	/**
	 * Logs one dispense response in detail and posts a DispenserStatusRequest built from its
	 * sensor levels, flags, bill parameters and the counts for this cassette. quantity is the
	 * count requested in that one attempt.
	 */
	private static void logFujitsuResponse(int cassette, int quantity, FujitsuDispByPosRsp res) {
		FujitsuCommonRsp commonResponse = res.getFujCommonRsp();
		byte[] lens = commonResponse.getBillParams().getLengths();
		// Bytes are masked to 0 to 255 so lengths print as unsigned values; thicknesses are
		// printed as stored.
		final int[] unsignedLengths = IntStream.range(0, lens.length).map(i -> lens[i] & 0xff).toArray();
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
		// Cast to F53SensorLevel to read the individual sensor levels placed in the report.
		F53SensorLevel sensors = (F53SensorLevel) res.getSensors();
		// The report is labelled with the session's redemption codes joined by commas, or "Test
		// Dispense" when there are none.
		DispenserStatusRequest statReq = new DispenserStatusRequest(
				FileHandler.getCurrentSession().getRedemptionCodes().isEmpty() ?
						"Test Dispense" :
						String.join(", ", FileHandler.getCurrentSession().getRedemptionCodes()),
				sensors.getSensorLevelBCS(),
				sensors.getSensorLevelREJS(),
				sensors.getSensorLevelFDLS1(),
				sensors.getSensorLevelFDLS2(),
				sensors.getSensorLevelFDLS3(),
				sensors.getSensorLevelFDLS4(),
				sensors.getSensorLevelFDLS5(),
				sensors.getSensorLevelFDLS6(),
				sensors.getSensorLevelDFSS(),
				sensors.getSensorLevelBPS(),
				sensors.getSensorLevelBRS1(),
				sensors.getSensorLevelBRS2(),
				sensors.getSensorLevelBRS3(),
				sensors.getSensorLevelEJSR(),
				sensors.getSensorLevelEJSF(),
				commonResponse.getVersion(),
				commonResponse.billEjectedByInitCommand(),
				commonResponse.billRejectedByInitCommand(),
				commonResponse.billRetrievedByInitCommand(),
				Arrays.toString(unsignedLengths),
				Arrays.toString(commonResponse.getBillParams().getThicknesses()),
				F53Error.fromInt(commonResponse.getErrorCode()).toString(),
				commonResponse.isBCSSensorAvailable(),
				commonResponse.isBillDrawFromWrongCassette(),
				commonResponse.isBillLengthLong(),
				commonResponse.isBillLengthShort(),
				commonResponse.isBillThicknessError(),
				commonResponse.isBillToBillSpaceShort(),
				commonResponse.isCallParamError(),
				commonResponse.isCassetteNotReady(),
				commonResponse.isCountNotComplete(),
				commonResponse.isDeviceNotReady(),
				commonResponse.isDFCSChangedGreatly(),
				commonResponse.isExpectedMediaNotPresent(),
				commonResponse.isHardwareTrouble(),
				commonResponse.isInconsistencyDetected(),
				commonResponse.isMainHardwareTrouble(),
				commonResponse.isMediaAtBillCheckSensor(),
				commonResponse.isMediaAtPathSensor(),
				commonResponse.isMediaAtRearExitToBeRemoved(),
				commonResponse.isMediaAtRejectPathSensor(),
				commonResponse.isMediaPositionAbnormal(),
				commonResponse.isNumCountedBillsUnmatched(),
				commonResponse.isPaperJam(),
				commonResponse.isRejectBoxAvailable(),
				commonResponse.isRejectBoxOptionNotSet(),
				commonResponse.isRejectBoxOverflow(),
				commonResponse.isSensorAlarm(),
				commonResponse.isSensorLevelDown(),
				commonResponse.isShutterTrouble(),
				quantity,
				res.getDispensedByPosition(cassette),
				res.getRejectedByPosition(cassette),
				cassette,
				1,
				3);
		// Sent from a new thread with its own ServerConnection, so dispense goes on without
		// waiting for the server, and an exception in that thread does not reach the caller.
		new Thread(() -> {
			ServerConnection temp = new ServerConnection();
			temp.submitV9Request(statReq.compileRequest(), statReq.getEndpointString());
		}).start();
	}
	/**
	 * Get the maximum number of bills that can be dispensed in a single dispense.
	 *
	 * @return the maximum bills per dispense
	 */
	@Override
	public int getMaxBillsPerDispense() {
		// Per-dispense cap reported to callers; dispense itself does not check quantity against
		// it.
		return 20;
	}
	
	@Override
	public int getNumberOfCassettes() {
		// Matches the three cassettes that calibrateDispenser and getBillParams loop over.
		return 3;
	}

	/**
	 * Initialize the Dispenser Object, including connecting remotely to the
	 * ENVOY service
	 *
	 */
	public F53Dispenser() throws Exception {
		
		// Any failure is logged and rethrown, so construction fails instead of yielding a partly
		// connected object.
		try {
			ieSys = (IEnvoySystem)Naming.lookup(Main.ENVOY_INSTALL);
			// An already registered F53 is reused; registration is attempted only when none is
			// found.
			devicePath = findDevicePath();
			if (devicePath == null) {
				devicePath = registerDevice();
			}
			MultiLogger.log(MultiLoggerLevel.DEBUG,"ENVOY device path: " + devicePath);
			connectDevice();
		} catch (Exception e) {
			MultiLogger.logException(MultiLoggerLevel.WARNING,"Error in F53Dispenser Constructor ", e);
			throw e;
		}
	}

	// Methods for connecting to the ENVOY APIs
	private String findDevicePath() {
		// Returns the path of the first registered device whose type is FUJITSU_F53. It returns
		// null if there is none or if the remote query fails, since RemoteException is logged and
		// swallowed.
		String dp = null;
		try {
			for (String s : ieSys.getRegisteredDeviceNames()) {
				MultiLogger.log(MultiLoggerLevel.DEBUG,"ENVOY device name: " + s);
				DeviceInformation deviceInfo = ieSys.getRegisteredDeviceInformation(s);
				if ((deviceInfo.getDeviceType() == DeviceType.FUJITSU_F53)) {
					dp = ieSys.getDevicePath(s);
					MultiLogger.log(MultiLoggerLevel.INFO,"FUJITSU device path: " + dp);
					break;
				}
			}

		} catch (RemoteException e) {
			MultiLogger.logException(MultiLoggerLevel.WARNING,"Dispenser unable to remotely connect", e);
		}
		return dp;
	}

	/**
	 * Registers the first known F53 that ENVOY accepts under the fixed name "FUJITSU_F53" and
	 * returns that name's path. It returns null if none is accepted or a RemoteException occurs.
	 */
	private String registerDevice() {
		String dp = null;
		try {
			for (DeviceInformation deviceInfo : ieSys.getAllKnownDeviceInformation()) {
				MultiLogger.log(MultiLoggerLevel.DEBUG,"ENVOY device info: " + (deviceInfo.getDeviceType()));
				// register is called only for F53 entries; if it returns false, the loop moves on
				// to the next known device.
				if ((deviceInfo.getDeviceType() == DeviceType.FUJITSU_F53) && (ieSys.register("FUJITSU_F53", deviceInfo))) {
					dp = ieSys.getDevicePath("FUJITSU_F53");
					MultiLogger.log(MultiLoggerLevel.INFO,"FUJITSU device path: " + dp);
					break;
				}
			}

		} catch (RemoteException e) {
			MultiLogger.logException(MultiLoggerLevel.WARNING,"Dispenser unable to remotely connect", e);
		}
		return dp;
	}

	private void connectDevice() throws Exception {
		try {
			// Debug aid that lists the names bound in the local RMI registry on port 1099 before
			// the device lookup.
			MultiLogger.log(MultiLoggerLevel.DEBUG,"Remote Objects: " + Arrays.toString(LocateRegistry.getRegistry("localhost", 1099).list()));
			device = (IFujitsuDevice) Naming.lookup(devicePath);
			MultiLogger.log(MultiLoggerLevel.DEBUG,"FUJITSU Setting device media mappings");
			// The library's default F53 mapping for USD is set before the mechanical reset.
			device.setMediaMappings(FujitsuDefaultMediaMappings.getMapping(DeviceType.FUJITSU_F53,CurrencyCode.USD));
			MultiLogger.log(MultiLoggerLevel.DEBUG,"FUJITSU Issuing Mechanical Reset");
			// params[0] holds the three cassette lengths and params[1] the three thicknesses.
			byte[][] params = getBillParams();
			device.mechanicalReset(new FujitsuBillParams(params[0],params[1],false));
		} catch (Exception e) {
			MultiLogger.logException(MultiLoggerLevel.WARNING,"Dispenser Connect Error", e);
			throw e;
		}
	}

	/**
	 * Reads bill_length_N and bill_thickness_N for cassettes 1 to 3, defaulting a missing key to
	 * 154 or 13. Values are narrowed to a byte, so 154 is stored as 0x9A and a value such as 300
	 * wraps to 44.
	 */
	private byte[][] getBillParams() {
		byte[] lengths = new byte[3];
		byte[] thicknesses = new byte[3];

		Properties props = new Properties();
		try {
			// Any failure in this block, such as a missing file or a non-numeric value, discards
			// all three cassettes' values and returns the defaults. The reader is closed either way.
			try (FileReader fr = new FileReader("/opt/freedomgateway/F53.properties")) {
				props.load(fr);
			}
			// Loop through cassettes and set lengths and thicknesses
			for (int i = 1; i <= 3; i++) {
				int length = Integer.parseInt(props.getProperty("bill_length_" + i, "154"));
				int thickness = Integer.parseInt(props.getProperty("bill_thickness_" + i, "13"));
				lengths[i - 1] = (byte) length;
				thicknesses[i - 1] = (byte) thickness;
			}
		}
		catch (Exception e) {
			MultiLogger.log(MultiLoggerLevel.WARNING, "Error loading bill parameters. Returning Defaults!");
			// These fallbacks equal the per-key defaults above, since 0x9A is 154.
			return new byte[][] {{(byte)0x9A,(byte)0x9A,(byte)0x9A},{13,13,13}};
		}
		return new byte[][] {lengths,thicknesses};
	}
	
	private void mechanicalReset() throws RemoteException, APICommandException {
		// The properties file is read again on each reset, so edits to it apply at the next reset
		// without reconnecting.
		byte[][] params = getBillParams();
		device.mechanicalReset(new FujitsuBillParams(params[0],params[1],false));
	}
	
	/**
	 * True only for these six codes; any other code, including null, gives false.
	 */
	public static boolean isPickError(F53Error err) {
		return  (err ==  F53Error.E1100 ||
				err == F53Error.E1800 || 
				err == F53Error.E2100 ||
				err == F53Error.E2800 ||
				err == F53Error.E3100 ||
				err == F53Error.E3800);
	}

}
