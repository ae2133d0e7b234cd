/*
 * Builds a dispenser status report for v9/tr/report_dispenser_status from one long list of
 * readings. The constructor adds each value as one field, in parameter order, under a snake_case
 * key, and it checks, converts or combines nothing. Sensor levels and counts are ints, fault
 * conditions are booleans, and firmware version, error code and bill length and thickness data are
 * strings. The machine ID is not a parameter: it is read from the current FileHandler session, so
 * a session must exist when the report is built.
 */
package utilities.requests;

import javafx.util.Pair;

import utilities.FileHandler;

public class DispenserStatusRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/tr/report_dispenser_status";

    /**
     * Many neighbouring parameters share a type, so the compiler cannot catch two swapped
     * arguments, and callers must keep the declared order exactly, for example pickSensor2Lvl
     * before pickSensor3Lvl.
     */
    public DispenserStatusRequest(String ticket, int billCheckSensorLvl, int rejectPathSensorLvl, int pickSensor1Lvl,
                                  int pickSensor2Lvl, int pickSensor3Lvl, int pickSensor4Lvl, int pickSensor5Lvl,
                                  int pickSensor6Lvl, int dfssSensorLvl, int bpsSensorLvl, int brs1SensorLvl,
                                  int brs2SensorLvl, int brs3SensorLvl, int ejsrSensorLvl, int ejsfSensorLvl,
                                  String fwVersion, boolean billEjectedByInit, boolean billRejectedByInit,
                                  boolean billRetrievedByInit, String billLengthStrArray, String billThicknessStrArray,
                                  String errorCode, boolean bcsSensorAvail, boolean billDrawnFromWrongCas,
                                  boolean billLengthLong, boolean billLengthShort, boolean billThicknessErr,
                                  boolean billToBillSpaceShort, boolean callParamErr, boolean cassetteNotReady,
                                  boolean countNotComplete, boolean deviceNotReady, boolean dfcsChangedGreatly,
                                  boolean expectedMediaNotPresent, boolean hardwareTrouble, boolean inconsistencyDetected,
                                  boolean mainHardwareTrouble, boolean mediaAtBillCheckSensor,
                                  boolean mediaAtPathSensor, boolean mediaAtRearExitToRemove,
                                  boolean mediaAtRejectPathSensor, boolean mediaPositionAbnormal,
                                  boolean numCountedBillsUnmatched, boolean paperJam, boolean rejectBoxAvailable,
                                  boolean rejectBoxOptionNotSet, boolean rejectBoxOverflow, boolean sensorAlarmActivated,
                                  boolean sensorLevelDown, boolean shutterTrouble, int numBillsRequested,
                                  int numBillsDispensed, int numBillsRejected, int cassetteNumber,
                                  int numDispensersInMachine, int numCassettesPerDispenser) {
        super(ENDPOINT);
        // getMachineId is called on the session with no null check, so building this report when
        // there is no current session throws NullPointerException.
        addField(new Pair<>("machine_id", FileHandler.getCurrentSession().getMachineId()));
        // The ticket is sent as associated_ticket exactly as the caller passes it.
        addField(new Pair<>("associated_ticket", ticket));
        // This line and the fourteen after it send the sensor levels as plain ints, exactly as
        // read; their scale is whatever the caller supplies.
        addField(new Pair<>("bill_check_sensor_lvl", billCheckSensorLvl));
        addField(new Pair<>("reject_path_sensor_lvl", rejectPathSensorLvl));
        addField(new Pair<>("pick_sensor_1_lvl", pickSensor1Lvl));
        addField(new Pair<>("pick_sensor_2_lvl", pickSensor2Lvl));
        addField(new Pair<>("pick_sensor_3_lvl", pickSensor3Lvl));
        addField(new Pair<>("pick_sensor_4_lvl", pickSensor4Lvl));
        addField(new Pair<>("pick_sensor_5_lvl", pickSensor5Lvl));
        addField(new Pair<>("pick_sensor_6_lvl", pickSensor6Lvl));
        addField(new Pair<>("dfss_sensor_lvl", dfssSensorLvl));
        addField(new Pair<>("bps_sensor_lvl", bpsSensorLvl));
        addField(new Pair<>("brs1_sensor_lvl", brs1SensorLvl));
        addField(new Pair<>("brs2_sensor_lvl", brs2SensorLvl));
        addField(new Pair<>("brs3_sensor_lvl", brs3SensorLvl));
        addField(new Pair<>("ejsr_sensor_lvl", ejsrSensorLvl));
        addField(new Pair<>("ejsf_sensor_lvl", ejsfSensorLvl));
        addField(new Pair<>("fw_version", fwVersion));
        // The three _by_init flags are sent as separate booleans, not as one combined status.
        addField(new Pair<>("bill_ejected_by_init", billEjectedByInit));
        addField(new Pair<>("bill_rejected_by_init", billRejectedByInit));
        addField(new Pair<>("bill_retrieved_by_init", billRetrievedByInit));
        // Bill length and thickness data each arrive as one string and are sent unsplit and
        // unparsed, so their format is whatever the caller produced.
        addField(new Pair<>("bill_length_str_array", billLengthStrArray));
        addField(new Pair<>("bill_thickness_str_array", billThicknessStrArray));
        // errorCode is sent as given; an empty or null code is not replaced.
        addField(new Pair<>("error_code", errorCode));
        // From here through shutter_trouble, each fault condition is its own boolean key, sent
        // whether true or false, so every report carries the full set.
        addField(new Pair<>("bcs_sensor_avail", bcsSensorAvail));
        addField(new Pair<>("bill_drawn_from_wrong_cas", billDrawnFromWrongCas));
        addField(new Pair<>("bill_length_long", billLengthLong));
        addField(new Pair<>("bill_length_short", billLengthShort));
        addField(new Pair<>("bill_thickness_err", billThicknessErr));
        addField(new Pair<>("bill_to_bill_space_short", billToBillSpaceShort));
        addField(new Pair<>("call_param_err", callParamErr));
        addField(new Pair<>("cassette_not_ready", cassetteNotReady));
        addField(new Pair<>("count_not_complete", countNotComplete));
        addField(new Pair<>("device_not_ready", deviceNotReady));
        addField(new Pair<>("dfcs_changed_greatly", dfcsChangedGreatly));
        addField(new Pair<>("expected_media_not_present", expectedMediaNotPresent));
        addField(new Pair<>("hardware_trouble", hardwareTrouble));
        addField(new Pair<>("inconsistency_detected", inconsistencyDetected));
        addField(new Pair<>("main_hardware_trouble", mainHardwareTrouble));
        addField(new Pair<>("media_at_bill_check_sensor", mediaAtBillCheckSensor));
        addField(new Pair<>("media_at_path_sensor", mediaAtPathSensor));
        addField(new Pair<>("media_at_rear_exit_to_remove", mediaAtRearExitToRemove));
        addField(new Pair<>("media_at_reject_path_sensor", mediaAtRejectPathSensor));
        addField(new Pair<>("media_position_abnormal", mediaPositionAbnormal));
        // The key drops the num prefix used in the parameter name, and the value is the boolean
        // flag, not a count.
        addField(new Pair<>("counted_bills_unmatched", numCountedBillsUnmatched));
        addField(new Pair<>("paper_jam", paperJam));
        addField(new Pair<>("reject_box_available", rejectBoxAvailable));
        addField(new Pair<>("reject_box_option_not_set", rejectBoxOptionNotSet));
        addField(new Pair<>("reject_box_overflow", rejectBoxOverflow));
        addField(new Pair<>("sensor_alarm_activated", sensorAlarmActivated));
        addField(new Pair<>("sensor_level_down", sensorLevelDown));
        addField(new Pair<>("shutter_trouble", shutterTrouble));
        // The requested, dispensed and rejected counts are sent separately and not checked against
        // each other, so dispensed plus rejected need not equal requested.
        addField(new Pair<>("n_bills_requested", numBillsRequested));
        addField(new Pair<>("n_bills_dispensed", numBillsDispensed));
        addField(new Pair<>("n_bills_rejected", numBillsRejected));
        // The cassette number and the dispenser and cassette counts that follow describe which
        // cassette was used and the machine layout; none is range-checked.
        addField(new Pair<>("cassette_number", cassetteNumber));
        addField(new Pair<>("number_of_dispensers_in_machine", numDispensersInMachine));
        addField(new Pair<>("number_of_cassettes_per_dispenser", numCassettesPerDispenser));
    }
}
