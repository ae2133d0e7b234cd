/*
 * Stand-in for the Envoy device service: an RMI registry on localhost:1099 holding an
 * IEnvoySystem under the name given first, with one or two simulated Fujitsu F53 dispensers of
 * three cassettes each. Not the real service; it lets the kiosk's F53 code run.
 *
 * Usage: EnvoyServer <name> [devices=1] [bills per cassette=100]
 */
package stubs;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.valvoria.envoy.api.currency.CurrencyCode;
import com.valvoria.envoy.api.enumtypes.DeviceType;
import com.valvoria.envoy.api.enumtypes.F53Error;
import com.valvoria.envoy.api.iface.F53SensorLevel;
import com.valvoria.envoy.api.iface.FujitsuBillDiagnosisRsp;
import com.valvoria.envoy.api.iface.FujitsuBillParams;
import com.valvoria.envoy.api.iface.FujitsuCommonRsp;
import com.valvoria.envoy.api.iface.FujitsuDispByPosRsp;
import com.valvoria.envoy.api.iface.FujitsuDispenseByPositionPrm;
import com.valvoria.envoy.api.iface.IEnvoySystem;
import com.valvoria.envoy.api.iface.IF53Device;
import com.valvoria.envoy.api.information.DeviceInformation;

public class EnvoyServer extends UnicastRemoteObject implements IEnvoySystem {

    private static final byte LENGTH = (byte) 0x9A;
    private static final byte THICKNESS = 13;

    private final Registry registry;
    private final Map<DeviceInformation, SimulatedF53> known = new LinkedHashMap<>();
    private final Map<String, DeviceInformation> registered = new LinkedHashMap<>();

    EnvoyServer(Registry registry, int devices, int billsPerCassette) throws RemoteException {
        this.registry = registry;
        for (int i = 1; i <= devices; i++) {
            known.put(new DeviceInformation(DeviceType.FUJITSU_F53, "/dev/ttyS" + i), new SimulatedF53(i, billsPerCassette));
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        Registry registry = LocateRegistry.createRegistry(1099);
        EnvoyServer envoy = new EnvoyServer(registry, args.length > 1 ? Integer.parseInt(args[1]) : 1,
                args.length > 2 ? Integer.parseInt(args[2]) : 100);
        registry.rebind(args[0], envoy);
        System.out.println("Envoy stand-in bound as " + args[0] + " with " + envoy.known.size() + " F53");
    }

    @Override
    public synchronized String[] getRegisteredDeviceNames() {
        return registered.keySet().toArray(new String[0]);
    }

    @Override
    public synchronized DeviceInformation getRegisteredDeviceInformation(String name) {
        return registered.get(name);
    }

    @Override
    public synchronized String getDevicePath(String name) {
        return registered.containsKey(name) ? "//127.0.0.1:1099/" + name : null;
    }

    @Override
    public synchronized DeviceInformation[] getAllKnownDeviceInformation() {
        return known.keySet().toArray(new DeviceInformation[0]);
    }

    @Override
    public synchronized boolean register(String name, DeviceInformation device) throws RemoteException {
        SimulatedF53 f53 = known.entrySet().stream().filter(e -> e.getKey().toString().equals(device.toString()))
                .map(Map.Entry::getValue).findFirst().orElse(null);
        if (f53 == null) {
            return false;
        }
        registered.put(name, device);
        registry.rebind(name, f53);
        return true;
    }

    /**
     * A dispenser of three cassettes that gives bills while a cassette has them; an empty
     * cassette answers with its pick error (E1100, E2100, E3100).
     */
    static class SimulatedF53 extends UnicastRemoteObject implements IF53Device {

        private final int number;
        private final int[] stock = new int[3];
        private FujitsuBillParams params = new FujitsuBillParams(new byte[]{LENGTH, LENGTH, LENGTH},
                new byte[]{THICKNESS, THICKNESS, THICKNESS}, false);

        SimulatedF53(int number, int billsPerCassette) throws RemoteException {
            this.number = number;
            Arrays.fill(stock, billsPerCassette);
        }

        @Override
        public synchronized FujitsuDispByPosRsp dispenseByPosition(FujitsuDispenseByPositionPrm prm) {
            Map<Integer, Integer> dispensed = new HashMap<>();
            int error = F53Error.E0000.getCode();
            for (Map.Entry<Integer, Integer> e : prm.getCounts().entrySet()) {
                int position = e.getKey();
                int given = Math.min(e.getValue(), stock[position - 1]);
                stock[position - 1] -= given;
                dispensed.put(position, given);
                if (given < e.getValue()) {
                    error = emptyError(position);
                }
            }
            System.out.println("F53 " + number + " dispensed " + dispensed + ", cassettes now " + Arrays.toString(stock));
            int[] levels = new int[15];
            Arrays.fill(levels, 50);
            return new FujitsuDispByPosRsp(dispensed, Map.of(), new FujitsuCommonRsp(error, params), new F53SensorLevel(levels));
        }

        @Override
        public synchronized FujitsuBillDiagnosisRsp billDiagnosis(int position) {
            boolean empty = stock[position - 1] == 0;
            return new FujitsuBillDiagnosisRsp(empty ? 0 : params.getLengths()[position - 1],
                    empty ? 0 : params.getThicknesses()[position - 1],
                    new FujitsuCommonRsp(empty ? emptyError(position) : F53Error.E0000.getCode(), params));
        }

        @Override
        public void setMediaMappings(HashMap<Integer, CurrencyCode> mappings) {
        }

        @Override
        public synchronized FujitsuCommonRsp mechanicalReset(FujitsuBillParams params) {
            this.params = params;
            return new FujitsuCommonRsp(F53Error.E0000.getCode(), params);
        }

        private static int emptyError(int position) {
            return new F53Error[]{F53Error.E1100, F53Error.E2100, F53Error.E3100}[position - 1].getCode();
        }
    }
}
