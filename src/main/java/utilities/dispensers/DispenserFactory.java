package utilities.dispensers;

import java.util.List;

import utilities.ConfigManager;

public class DispenserFactory{
    /**
     * Get the appropriate dispenser interface based on the dispenser list in ConfigManager
     * (number of dispensers and the model of the first one).
     * @return DispenserInterface implementation
     */
    public static DispenserInterface getDispenser() throws Exception {
        List<ConfigManager.Dispenser> dispenserList = ConfigManager.getDispensers();
        // No dispenser configured: fall back to F53, as for an unknown model.
        if (dispenserList.isEmpty()) {
            return new F53Dispenser();
        }
        // Exactly two configured dispensers select the twin F53 driver whatever their model.
        // Otherwise the first dispenser's model decides.
        if (dispenserList.size() == 2) {
            return new TwinF53Dispenser();
        } else {
            if (dispenserList.get(0).getModel().equals("f53")) {
                return new F53Dispenser();
            } else if (dispenserList.get(0).getModel().equals("genmega_devd")) {
                return new GenmegaDispenser();
            } else if (dispenserList.get(0).getModel().equals("genmega_diddyware")) {
                return new DiddywareDispenser();
            } else if (dispenserList.get(0).getModel().equals("puloon_lcdm")) {
                // A puloon_lcdm with two cassettes gets the two-cassette driver; any other count
                // gets the four-cassette one.
                if (dispenserList.get(0).getN_casettes().equals(2)) {
                    return new Puloon2Dispenser();
                } else {
                    return new Puloon4Dispenser();
                }
            } 
        }
        // unknown model: fall back to F53
        return new F53Dispenser();
    }
}
