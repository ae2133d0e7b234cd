/*
 * Stand-in for the Envoy device service: an RMI registry on localhost:1099 holding an
 * IEnvoySystem under the name given first, with one or two simulated Fujitsu F53 dispensers of
 * three cassettes each. Not the real service; it lets the kiosk's F53 code run.
 *
 * Usage: EnvoyServer <name> [devices=1] [bills per cassette=100, or one count a cassette:
 * "100,100,3"] [reject every Nth bill picked=0, never]. A second server in the same JVM binds
 * into the first one's registry.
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
    private final String name;
    private final Map<DeviceInformation, SimulatedF53> known = new LinkedHashMap<>();
    private final Map<String, DeviceInformation> registered = new LinkedHashMap<>();

    EnvoyServer(Registry registry, String name, int devices, String bills, int rejectEvery) throws RemoteException {
        this.registry = registry;
        this.name = name;
        for (int i = 1; i <= devices; i++) {
            known.put(new DeviceInformation(DeviceType.FUJITSU_F53, "/dev/ttyS" + i),
                    new SimulatedF53(name + " F53 " + i, bills, rejectEvery));
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        Registry registry;
        try {
            registry = LocateRegistry.createRegistry(1099);
        } catch (java.rmi.server.ExportException e) {
            registry = LocateRegistry.getRegistry(1099);
        }
        EnvoyServer envoy = new EnvoyServer(registry, args[0], args.length > 1 ? Integer.parseInt(args[1]) : 1,
                args.length > 2 ? args[2] : "100", args.length > 3 ? Integer.parseInt(args[3]) : 0);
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
        return registered.containsKey(name) ? "//127.0.0.1:1099/" + registryName(name) : null;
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
        registry.rebind(registryName(name), f53);
        return true;
    }

    /**
     * Devices of several Envoys in one registry get the Envoy's name in front of theirs.
     */
    private String registryName(String device) {
        return name + "." + device;
    }

    /**
     * A dispenser of three cassettes that gives bills while a cassette has them, sending every
     * Nth bill it picks to the reject box when asked to; a cassette that runs out answers with
     * its pick error (E1100, E2100, E3100).
     */
    static class SimulatedF53 extends UnicastRemoteObject implements IF53Device {

        private final String name;
        private final int[] stock = new int[3];
        private final int rejectEvery;
        private int picked;
        private FujitsuBillParams params = new FujitsuBillParams(new byte[]{LENGTH, LENGTH, LENGTH},
                new byte[]{THICKNESS, THICKNESS, THICKNESS}, false);

        SimulatedF53(String name, String bills, int rejectEvery) throws RemoteException {
            this.name = name;
            this.rejectEvery = rejectEvery;
            String[] counts = bills.split(",");
            for (int i = 0; i < stock.length; i++) {
                stock[i] = Integer.parseInt(counts[Math.min(i, counts.length - 1)]);
            }
        }

        @Override
        public synchronized FujitsuDispByPosRsp dispenseByPosition(FujitsuDispenseByPositionPrm prm) {
            Map<Integer, Integer> dispensed = new HashMap<>();
            Map<Integer, Integer> rejected = new HashMap<>();
            int error = F53Error.E0000.getCode();
            for (Map.Entry<Integer, Integer> e : prm.getCounts().entrySet()) {
                int position = e.getKey();
                int given = 0;
                int lost = 0;
                while (given < e.getValue() && stock[position - 1] > 0) {
                    stock[position - 1]--;
                    if (rejectEvery > 0 && ++picked % rejectEvery == 0) {
                        lost++;
                    } else {
                        given++;
                    }
                }
                dispensed.put(position, given);
                rejected.put(position, lost);
                if (given < e.getValue()) {
                    error = emptyError(position);
                }
            }
            System.out.println(name + " dispensed " + dispensed + ", rejected " + rejected + ", cassettes now " + Arrays.toString(stock));
            int[] levels = new int[15];
            Arrays.fill(levels, 50);
            return new FujitsuDispByPosRsp(dispensed, rejected, new FujitsuCommonRsp(error, params), new F53SensorLevel(levels));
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
