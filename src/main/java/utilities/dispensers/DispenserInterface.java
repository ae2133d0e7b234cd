/*
 * Defines the operations every dispenser offers: a single-cassette dispense, a multi-cassette
 * dispense taking a per-cassette bill count array, and the limits callers can query.
 */
package utilities.dispensers;

import com.valvoria.envoy.api.iface.APICommandException;

import java.io.IOException;
import java.util.List;

public interface DispenserInterface{

    public DispenseResult dispense(int cassette, int quantity) throws IOException, APICommandException;

    public List<DispenseResult> optimizedDispense(int[] bills) throws IOException;

    public int getMaxBillsPerDispense();

    public int getNumberOfCassettes();

}
