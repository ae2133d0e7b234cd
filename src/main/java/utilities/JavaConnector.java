/*
 * Lets pages shown in a JavaFX WebView call into Java to move between controller screens, query
 * hardware configuration, drive a bill acceptor through escrow, dispense cash from cassettes, and
 * read or write local settings. Navigation goes either through parentController.setDestination or
 * by loading a local URL on the JavaFX thread. Acceptor calls depend on enableAcceptor having run:
 * it opens the device and installs a listener that records the escrowed bill's value in
 * escrowBillValue, which stackBill and spitOutBill later clear. Dispensing depends on
 * connectToDispenser, which creates the dispenser plus the admin and scan logic objects that
 * dispense uses to read inventory, write reductions and log an event. The remaining methods
 * forward to ConfigManager, APIClient, the FileHandler session or a properties file.
 */
package utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meiglobal.ebds.api.Acceptor;
import com.meiglobal.ebds.api.event.AcceptorEvent;
import com.meiglobal.ebds.api.event.AcceptorEventListener;
import com.meiglobal.ebds.api.event.ConnectedEvent;
import com.meiglobal.ebds.api.event.EscrowEvent;
import com.meiglobal.ebds.api.pub.AcceptorException;
import com.meiglobal.ebds.api.pub.State;

import dalvavel.Controller;
import dalvavel.WebViewTestController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;

import javax.json.JsonObject;

import dordanor.TRAdminLogic;
import dordanor.TRDispenserLogic;
import dordanor.TRQRScanLogic;

import netscape.javascript.JSObject;

import utilities.dispensers.DispenseResult;
import utilities.dispensers.DispenserFactory;
import utilities.dispensers.DispenserInterface;

/*
 * This file holds most of the advanced java functionality.
 * Allows for javaConnector functions on pages
 */

public class JavaConnector {
	// system to jump from a controller controled webpage to javafx back and forth

   //Holds a reference to the controller hosting this connector
   
   public  static JavaConnector jc = null;
   /**
    * Path of the page last loaded by goBack, gotoLanding or gotoPinEntry; those lambdas set it
    * through the static jc instance, not through this.
    */
   public  String nextUrl;
   /**
    * Target of every setDestination call, and goBack also reads its KioskNode page history;
    * navigation methods throw NullPointerException if it was never set.
    */
   public  Controller parentController;
   /**
    * Created by enableAcceptor and set back to null by closeAcceptor; acceptBill, stackBill and
    * spitOutBill check for null before touching it.
    */
   private Acceptor acceptor;
   /**
    * Value of the bill held in escrow, written by the enableAcceptor listener; 0 means none, and
    * it returns to 0 only after a successful stack or return.
    */
   int escrowBillValue = 0;
   /**
    * Set by connectToDispenser; while it is null, dispense returns 0 without doing anything.
    */
   private DispenserInterface dispenser;
   /**
    * Created in connectToDispenser on a localhost port 8000 connection; dispense reads and reduces
    * cassette inventory through it.
    */
   private TRAdminLogic trAdminLogic;
   /**
    * Created alongside trAdminLogic; dispense logs one withdrawal event through it per dispense.
    */
   private TRQRScanLogic scanLogic;
   /**
    * Shared by the recycler inventory, cashbox and card methods below.
    */
   private APIClient apiClient = new APIClient();
   
   /**
    * Leaves every device field null, so hardware must be opened with enableAcceptor or
    * connectToDispenser before the related calls do anything.
    */
   public JavaConnector() {}
    
   
   /**
    * Pops entries from the end of the kiosk node's page history until one other than WebViewTest
    * is found, and sets it as the destination; an empty history falls back to TRLanding. Example:
    * history [TRLanding, Menu, WebViewTest] pops WebViewTest, discards it, then pops Menu, leaving
    * [TRLanding] and going to Menu.
    */
   public void goBack() {
	   MultiLogger.log(MultiLoggerLevel.INFO, "JavaConnector: Entered goBack()");
       // If online game only mode, go back to online-game instead of TRLanding
       if (parentController instanceof WebViewTestController && ConfigManager.isOnlineGameOnly()) {
           WebViewTestController controller = (WebViewTestController) parentController;
           // WebEngine work has to run on the JavaFX application thread, so it is queued and
           // goBack returns before the new page loads.
           Platform.runLater(() -> {
               WebViewTestController.setRiverApp();
               jc.nextUrl = "/online-game";
               controller.mywebview.getEngine().load("http://localhost:3001/online-game");
           });
           return;
       }

       KioskNode kioskNode = this.parentController.getKioskNode();
	   Vector<String> previousPages= kioskNode.getPreviousPages();
	   MultiLogger.log(MultiLoggerLevel.INFO, "My name is Sam 1 ");
	   String destination = null;
	   // Repeats only while the popped entry was WebViewTest; reaching an empty history ends the
	   // loop with TRLanding.
	   do {
		   MultiLogger.log(MultiLoggerLevel.INFO, "My name is Sam 2 ");
		   if (previousPages.size()>0) {
			   destination = previousPages.get(previousPages.size()-1);
			   // The last entry is the one removed, since the same page can appear earlier too.
			   kioskNode.getPreviousPages().remove(previousPages.size()-1);
				if(destination.equals("WebViewTest")) {
					destination = null;
				} 
		   } else {
			   destination = "TRLanding";
		   }
	   }  while(destination == null);
	   this.parentController.setDestination(destination);
	   MultiLogger.log(MultiLoggerLevel.INFO, "My name is Sam 3");
   }
   
    /**
     * Any exception from the configuration lookup is logged and reported as no recycler.
     */
    public boolean hasRecycler() {
        MultiLogger.log(MultiLoggerLevel.INFO, "JavaConnector: Entered hasRecycler()");
        try {
            ConfigManager.Recycler r = ConfigManager.getRecycler();
            return r != null;
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "hasRecycler() check failed", e);
            return false;
        }
    }

    /**
     * Serialises the recycler's model and per-denomination maximums with Gson; with no recycler
     * configured the result is the empty object {}.
     */
    public String getRecyclerInfoJson() {
        MultiLogger.log(MultiLoggerLevel.INFO, "JavaConnector: Entered getRecyclerInfoJson()");

        Map<String, Object> info = new HashMap<>();
        ConfigManager.Recycler r = ConfigManager.getRecycler();
        if (r != null) {
            info.put("model", r.getModel());
            info.put("max_bills_per_denom", r.getMax_bills_per_denom());
        }

        String jsonInfo = new Gson().toJson(info);
        MultiLogger.log(MultiLoggerLevel.INFO, "JavaConnector: Returning recycler: " + jsonInfo);
        return jsonInfo;
    }

    /**
     * True only for a non-null, non-empty dispenser list; a lookup exception counts as false.
     */
    public boolean hasDispenser() {
        MultiLogger.log(MultiLoggerLevel.INFO, "JavaConnector: Entered hasDispenser()");
        try {
            List<ConfigManager.Dispenser> dispensers = ConfigManager.getDispensers();
            return dispensers != null && !dispensers.isEmpty();
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "hasDispenser() check failed", e);
            return false;
        }
    }

    /**
     * A null acceptor configuration, or any exception while reading it, gives false.
     */
    public boolean hasAcceptor() {
        MultiLogger.log(MultiLoggerLevel.INFO, "JavaConnector: Entered hasAcceptor()");
        try {
            return ConfigManager.getAcceptor() != null;
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "hasAcceptor() check failed", e);
            return false;
        }
    }

    public void gotoTRAdmin() {
        MultiLogger.log(MultiLoggerLevel.INFO, "JavaConnector: Entered gotoTRAdmin()");
        this.parentController.setDestination("TRAdmin");
    }

   /**
    * Picks the landing screen from the first condition that holds, checked in this order:
    * install-finishing flag, soft brick, online-game-only, crypto enabled, otherwise TRLanding.
    * Example: a soft-bricked kiosk with crypto enabled goes to DRMRequired, not Landing.
    */
   public void gotoLanding() {
        MultiLogger.log(MultiLoggerLevel.INFO, "JavaConnector: Entered gotoLanding()");
        if (InstallFinishingFlag.doesInstallFinishingExist()) {
            this.parentController.setDestination("InstallFinishing");
        } else if (SoftBrickUtil.isSoftBrick()) {
            this.parentController.setDestination("DRMRequired");
        } else if (ConfigManager.isOnlineGameOnly()) {
            // Online game only mode: go directly to online-game page
            if (parentController instanceof WebViewTestController) {
                WebViewTestController controller = (WebViewTestController) parentController;
                Platform.runLater(() -> {
                    WebViewTestController.setRiverApp();
                    jc.nextUrl = "/online-game";
                    controller.mywebview.getEngine().load("http://localhost:3001/online-game");
                });
            }
        } else if (ConfigManager.isCryptoEnabled()) {
            this.parentController.setDestination("Landing");
        } else {
            this.parentController.setDestination("TRLanding");
        }
    }

    /**
     * Switches the WebView to the PIN app and loads the PIN page from port 80, unlike the
     * online-game pages served on port 3001; other controllers only get a warning logged.
     */
    public void gotoPinEntry() {
        MultiLogger.log(MultiLoggerLevel.INFO, "JavaConnector: Entered gotoPinEntry()");

        if (parentController instanceof WebViewTestController) {
            WebViewTestController controller = (WebViewTestController) parentController;
            Platform.runLater(() -> {
                WebViewTestController.setPinApp();
                jc.nextUrl = "/tr/enter-pin";
                controller.mywebview.getEngine().load("http://localhost:80/tr/enter-pin");
            });
        } else {
            MultiLogger.log(MultiLoggerLevel.WARNING, "JavaConnector Parent Controller error!!");
        }
    }
   
   public void setUrl(String url) {
	   MultiLogger.log(MultiLoggerLevel.INFO, "JavaConnector: Entered setUrl()");
   }  
   
   /**
    * Parses the JSON text, posts it to url through ServerConnection and hands the response back to
    * the page as JSON text.
    */
   public String sendPost(String url, String json) {
	   MultiLogger.log(MultiLoggerLevel.INFO, "JavaConnector: Entered sendPost()");
	   JsonObject obj = ServerConnection.stringToJson(json);
	   JsonObject result = ServerConnection.sendPost(obj,url);
	   return result.toString();
   }
   
   /**
    * Returns the GET response object serialised back to JSON text.
    */
   public String sendGet(String url) {
	   MultiLogger.log(MultiLoggerLevel.INFO, "JavaConnector: Entered sendGet()");
	   JsonObject result = ServerConnection.sendGet(url);
	   return result.toString();
   }
   
   

   //
   // Acceptor Stuff
   /****************************************************************************************/ 
   public boolean enableAcceptor() {
	   MultiLogger.log(MultiLoggerLevel.INFO,"JavaConnector: entered enableAcceptor");

	   // Each call replaces the field with a new Acceptor; closing any earlier instance is left to
	   // closeAcceptor.
	   this.acceptor = new Acceptor();

       // Long-lived listener: on escrow it stores the bill value, on connection it turns
       // acceptance on, and any other event is only logged at debug level. Acceptance is therefore
       // enabled by the connection event, not right after open.
       AcceptorEventListener listener = new AcceptorEventListener() {
          @Override
          public void acceptorEventOccurred(AcceptorEvent acceptorEvent) {
        	  if (acceptorEvent instanceof EscrowEvent) {
      			try {
    				// The cast truncates the bill value to int; if the read fails, escrowBillValue
    				// keeps its previous value.
    				escrowBillValue = (int)acceptor.getBill().getValue();
    			} catch (AcceptorException e) {
    	              MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Java Connector: Error getting bill from acceptor", e);
    			}
        	  } else if (acceptorEvent instanceof ConnectedEvent) {
        		  try {
					acceptor.setEnableAcceptance(true);
				} catch (AcceptorException e) {
		            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error enabling acceptor", e);
				}
        	  } else {
        		  MultiLogger.log(MultiLoggerLevel.DEBUG, "Acceptor event: " + acceptorEvent);
        	  }

          }
       };

       try {
           // Registered before open so the connection event that enables acceptance can reach it.
           // With no acceptor configured, getAcceptor() is null, the resulting exception is caught
           // below and false is returned.
           this.acceptor.addAcceptorEventListener(listener);
           this.acceptor.open(ConfigManager.getAcceptor().getPort());
           return true;
       } catch (Exception e) {
           MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "JavaConnector: Error opening acceptor", e);
       }
       return false;
   }
   
   // Blocking function, tries to accept a bill
   // Returns the value of the bill on success
   // returns -1 on timeout/failure
   public int acceptBill() {
       // Adds a one-shot listener that completes a future with the first escrowed bill's value and
       // removes itself, enables acceptance, then blocks for up to 60 seconds. The enableAcceptor
       // listener also sees the same escrow event, so escrowBillValue is set for a later stackBill
       // or spitOutBill.
       MultiLogger.log(MultiLoggerLevel.DEBUG,"JavaConnector: entered acceptBill()");
	   // Returns -1 before enableAcceptor has run or after closeAcceptor.
	   if (this.acceptor == null) {
		   return -1;
	   }
	   
       try {
           // Listener that completes the future with the value of the first escrowed bill
	       CompletableFuture<Integer> resultFuture = new CompletableFuture<>();
           AcceptorEventListener listener = new AcceptorEventListener() {
              @Override
              public void acceptorEventOccurred(AcceptorEvent acceptorEvent) {
                  if (acceptorEvent instanceof EscrowEvent) {
                      try {
                          int val = (int) acceptor.getBill().getValue();
                          resultFuture.complete(val);
                          acceptor.removeAcceptorEventListener(this);
                      } catch (AcceptorException e) {
                          resultFuture.completeExceptionally(e);
                      }
                  }
              }
           };

           // Set the acceptor to accept
           this.acceptor.addAcceptorEventListener(listener);
           this.acceptor.setEnableAcceptance(true);
           try {
              // get blocks the calling thread, so a page call can hang for up to 60 seconds.
              return resultFuture.get(60, TimeUnit.SECONDS);
           } catch(InterruptedException | ExecutionException | TimeoutException e) {
               // On timeout, interruption or a failed bill read, the listener is removed and
               // acceptance turned off, so a bill inserted afterwards is not taken with no caller
               // waiting.
               this.acceptor.removeAcceptorEventListener(listener);
               this.acceptor.setEnableAcceptance(false);
               return -1;
           }
           
       } catch(Exception e) {
           // Failures while adding the listener or enabling acceptance also end in -1.
           return -1;
       }
   }
   
   
   // Returns true if bill a bill is in escrow, so one of stack/return is needed
   public boolean billInEscrow() {
	   // Depends on the enableAcceptor listener having recorded the bill; it does not ask the
	   // device.
	   return escrowBillValue > 0;
   }
   
   // returns the value of the bill currently in escrow
   // must check billInEscrow first
   public int getBillValue() {
	   // Returns 0 when nothing is in escrow.
	   return escrowBillValue;
   }
   
   // Tries to stack the bill currently in escrow
   // checks if the bill is actually in escrow
   // returns false if no bill is in escrow
   public boolean stackBill() {
       MultiLogger.log(MultiLoggerLevel.INFO,"JavaConnector: entered stackBill()");
	   // Checks the device's reported state rather than escrowBillValue, so stacking happens only
	   // when the hardware says it is in Escrow.
	   if (this.acceptor != null && 
		       this.acceptor.getDeviceState() == State.Escrow) {
		   MultiLogger.log(MultiLoggerLevel.DEBUG,"JavaConnector Acceptor in Escrow, attempting Stack");
		   try {
			   this.acceptor.escrowStack();
			   MultiLogger.log(MultiLoggerLevel.DEBUG,"Stack Complete!");
			   // Cleared only after escrowStack returns normally; if it throws, the value stays
			   // and false is returned.
			   escrowBillValue = 0;
			   return true;
		   } catch (Exception e) {
               MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error Stacking Bill", e);
		   }
		}
	   return false;
   }
   
   // Tries to return the bill currently in escrow
   // checks if the bill is actually in escrow
   // returns false if no bill is in escrow
   public boolean spitOutBill() {
	   MultiLogger.log(MultiLoggerLevel.DEBUG,"JavaConnector: entered spitOutBill()");
	   if (this.acceptor != null && 
		       this.acceptor.getDeviceState() == State.Escrow) {
		   try {
			   MultiLogger.log(MultiLoggerLevel.INFO, "JavaConnector Returning Bill");
			   // As with stacking, escrowBillValue is cleared only when escrowReturn does not
			   // throw.
			   this.acceptor.escrowReturn();
			   escrowBillValue = 0;
			   return true;
		   } catch (Exception e) {
			   MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error Returning Bill", e);
		   }
	   }
	   return false;
   }
   
   
   // Dispose of the acceptor object
   public void closeAcceptor() {
	   // Calling this again after closing just reassigns null; escrowBillValue is left as it was.
	   if (this.acceptor != null) {
		   MultiLogger.log(MultiLoggerLevel.INFO, "JavaConnector Closing Acceptor");
		    this.acceptor.close();
	   }
	   this.acceptor = null;
   }
   
   // Dispenser Functionality
   /************************************************************************************/
   
    // opens all compatible components
    // returns false on failure
    public boolean connectToDispenser() {
        // Creates the dispenser from the factory and two logic objects that share a localhost port
        // 8000 server connection; dispense needs all three. Any exception gives false, and fields
        // assigned before the failure keep their new values.
        MultiLogger.log(MultiLoggerLevel.DEBUG,"JavaConnector: entered connectToDispenser()");
        try {
	        this.dispenser = DispenserFactory.getDispenser();
	        this.trAdminLogic = new TRAdminLogic(new ServerConnection("localhost", 8000));
	        this.scanLogic = new TRQRScanLogic(new ServerConnection("localhost", 8000));
	        return true;
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error connecting to dispenser", e);
        	return false;
        }
    }

    // Blocking function 
    // Calculates and dispenses `value` into the dispensing tray
    // returns the amount actually dispensed
    // returns 0 if nothing can be dispensed or on failure
    public int dispense(int value) {
        // Reads cassette inventory, lets allocateBillsToDispense split value into per-cassette
        // bill counts, and returns 0 without touching hardware unless the full value can be paid.
        // Cassettes are then dispensed one after another, the inventory reduced and a withdrawal
        // event logged.
        MultiLogger.log(MultiLoggerLevel.DEBUG,"JavaConnector: entered dispense()");
        if (this.dispenser != null) {
			TRAdminLogic.Inventory inv;
	        try {
				inv = this.trAdminLogic.getDispenserInventory();
		        TRDispenserLogic.Allocation allocation = TRDispenserLogic.allocateBillsToDispense(inv, value);
                MultiLogger.log(MultiLoggerLevel.DEBUG,"Inventory " +inv);
                MultiLogger.log(MultiLoggerLevel.DEBUG,"allocation is good " + allocation.fullValueIsDispensable());
		        if (!allocation.fullValueIsDispensable()) {
		            return 0;
		        }
		        
		        // Start dispensing 
		        try {
			        int[] billsToDispense = allocation.getBills();
	                List<DispenseResult> results = new ArrayList<>(billsToDispense.length);
	                for (int i = 0; i < billsToDispense.length; i++) {
	                    
	                    // Dispensing none is a no-op
	                    if (billsToDispense[i] == 0) {
	                        // A NO_OP placeholder keeps results aligned with cassette positions,
	                        // which the inventory loop below relies on.
	                        results.add(new DispenseResult(0,0, DispenseResult.Status.NO_OP));
	                        continue;
	                    }
	                    
	                    // Dispense the actual bills from that cassette as quickly as possible in 
	                    // each different pass.
	                    // TODO: push this Exception handling down a level?
	                    try {
	                        // Allocation indices are 0-based while cassette numbers start at 1.
	                        results.add(this.dispenser.dispense(i + 1, billsToDispense[i]));
	                        // Using try / catch here to ensure that inventory gets updated 
	                        // for any dispenses that went through.
	                    } catch(IOException e) {
	    	                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error Dispensing: ", e);
	                        // An error on one cassette records an ERROR result and moves on, so
	                        // later cassettes are still tried.
	                        results.add(new DispenseResult(0,0, DispenseResult.Status.ERROR));
	                    }
	                }
	                
	                // Update the database with dispensed bills
	                boolean succ = true;
	                int valDispensed = 0;
	                int i = 0;
	                // One row per cassette: its denomination, the negative number of bills that
	                // left it, and 0 in the third column; rejected bills left the cassette too, so
	                // they count in the reduction.
	                int[][] inventory_reduction = new int[results.size()][3];
	                for (DispenseResult res : results) {
		                MultiLogger.log(MultiLoggerLevel.DEBUG,"Dispense Result: " + res.toString());
	                	// Becomes false at the first ERROR result and stays false.
	                	succ = succ && !res.getStatus().equals(DispenseResult.Status.ERROR);
	                	inventory_reduction[i][0] = inv.getDenomOfCassette(i+1);
	                	inventory_reduction[i][1] = -(res.getBillsDispensed() + res.getBillsRejected());
	                	inventory_reduction[i][2] = 0;
	                	// Only dispensed bills, not rejected ones, count toward the returned
	                	// amount. Example: cassette 1 holding $20 bills that dispensed 3 and
	                	// rejected 1 gives row [20, -4, 0] and adds 60.
	                	valDispensed += inv.getDenomOfCassette(i+1) * res.getBillsDispensed();
		                i++;
	                }
	                MultiLogger.log(MultiLoggerLevel.DEBUG,"Dispensed " + valDispensed);
	                MultiLogger.log(MultiLoggerLevel.DEBUG,"INVENTORY REDUCTION: " + Arrays.deepToString(inventory_reduction));
	                // Written even when some cassettes failed, so partial dispenses still reach
	                // the inventory.
	                this.trAdminLogic.setDispenserInventory(inventory_reduction);
	                // The event records what was paid; a failed or short dispense is logged as ERROR.
	                this.scanLogic.logEvent("River Pay Withdrawal", "$"+valDispensed, succ ? "WITHDRAWN" : "ERROR",
	                        succ ? "Success" : "Dispensed $" + valDispensed + " of $" + value, "online game");
	                // Can be less than value when a cassette errored or paid short.
	                return valDispensed;
		        } catch (Exception e) {
	                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error dispensing", e);
		        	return 0;
		        }
	        } catch (Exception e) {
	            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error getting dispense stuff", e);
	        	return 0;
	        }
	    }
        return 0;
    }
    
    /**
     * Reads username, password and valid flag from the shop properties file and returns them as a
     * JSON object; a missing file yields empty strings and valid false.
     */
    public String getRiverLogin() {
        Map<String, Object> credentials = new HashMap<>();

        // Read from properties file
        Properties properties = new Properties();
        File propertiesFile = new File("/home/kioskuser/river/shop.properties");

        if (propertiesFile.exists()) {
            try (FileInputStream fis = new FileInputStream(propertiesFile)) {
                properties.load(fis);

                String username = properties.getProperty("river.username", "");
                String password = properties.getProperty("river.password", "");
                // Any text other than true, ignoring case, parses as false.
                boolean isValid = Boolean.parseBoolean(properties.getProperty("river.valid", "false"));

                credentials.put("username", username);
                credentials.put("password", password);
                credentials.put("valid", isValid);
            } catch (IOException e) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error reading River login properties", e);
            }
        } else {
            credentials.put("username", "");
            credentials.put("password", "");
            credentials.put("valid", false);
        }

        // Values are JSON-escaped so quotes or backslashes cannot break the result
        Gson gson = new Gson();
        // Built by hand, with only the two strings passed through Gson; valid goes in as its text
        // form.
        String jsonResult = "{ " +
                "\"username\": " + gson.toJson(String.valueOf(credentials.get("username"))) + ", " +
                "\"password\": " + gson.toJson(String.valueOf(credentials.get("password"))) + ", " +
                "\"valid\": " + credentials.get("valid") + " " +
                "}";

        // The password is left out of the log line.
        MultiLogger.log(MultiLoggerLevel.INFO, "Returning River Shop Login for user: "
                + credentials.get("username") + ", valid: " + credentials.get("valid"));
        return jsonResult;
    }

    /**
     * Creates the directory if needed, loads existing properties so other keys survive, overwrites
     * the three login keys and stores the file. Returns false only when the directory cannot be
     * made or the write fails; a failed read still goes on and writes just the login keys.
     */
    public boolean setRiverLogin(String user, String pass, boolean valid) {
        MultiLogger.log(MultiLoggerLevel.DEBUG, "JavaConnector: entered setRiverLogin()");

        // Prepare the properties
        Properties properties = new Properties();
        File propertiesFile = new File("/home/kioskuser/river/shop.properties");
        File propertiesDir = propertiesFile.getParentFile();

        // Ensure the directory exists
        if (!propertiesDir.exists()) {
            if (!propertiesDir.mkdirs()) {
                MultiLogger.log(MultiLoggerLevel.EXCEPTION, "Failed to create directory: " + propertiesDir.getAbsolutePath());
                return false;
            }
        }

        // Read existing properties if they exist (to preserve other values)
        if (propertiesFile.exists()) {
            try (FileInputStream fis = new FileInputStream(propertiesFile)) {
                properties.load(fis);
            } catch (IOException e) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error reading existing properties", e);
            }
        }

        // Update the River login credentials
        properties.setProperty("river.username", user);
        properties.setProperty("river.password", pass);
        properties.setProperty("river.valid", String.valueOf(valid));

        // Write the properties back to file
        try (FileOutputStream fos = new FileOutputStream(propertiesFile)) {
            // store rewrites the whole file, headed by this comment line.
            properties.store(fos, "River Shop Login Information");
            MultiLogger.log(MultiLoggerLevel.INFO, "River login credentials saved successfully");
            return true;
        } catch (IOException e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error saving River login properties", e);
            return false;
        }
    }
    
    public String getMachineId() {
    	// Taken from the current FileHandler session.
    	return FileHandler.getCurrentSession().getMachineId();
    }
    
    /**
     * Returns a random UUID at once while capture and upload run on a new thread tagged with that
     * id, so the page holds the id before the upload finishes.
     */
    public String takeAndUploadPhoto() {
        String photoId = UUID.randomUUID().toString();
        WebcamUtil webcam = new WebcamUtil();
        new Thread(() -> webcam.takeAndUploadPhoto(false, photoId)).start();
        return photoId;
    }
    public boolean isOnlineGameOnly() {
        MultiLogger.log(MultiLoggerLevel.INFO, "Java Connector: entered isOnlineGameOnly()");
        return ConfigManager.isOnlineGameOnly();
    }

    /**
     * Persists through ConfigManager; gotoLanding and goBack read the flag on their next call.
     */
    public void setOnlineGameOnly(boolean b) {
        MultiLogger.log(MultiLoggerLevel.INFO, "Java Connector: setting online_game_only = "+b);
        ConfigManager.setOnlineGameOnly(b);
    }

    public boolean isGeorgiaMode() {
        MultiLogger.log(MultiLoggerLevel.INFO, "Java Connector: entered isGeorgiaMode()");
        return ConfigManager.isGeorgiaMode();
    }

    /**
     * Stores the flag through ConfigManager, the same source isGeorgiaMode reads.
     */
    public void setGeorgiaMode(boolean b) {
        MultiLogger.log(MultiLoggerLevel.INFO, "Java Connector: setting setGeorgiaMode = "+b);
        ConfigManager.setGeorgiaMode(b);
    }

    
    // ***************** cassette functionality
    public List<Integer> getRecyclerMaxBills() {
        // Throws NullPointerException when no recycler is configured, since getRecycler() is then
        // null.
        return ConfigManager.getRecycler().getMax_bills_per_denom();
    }

    /**
     * Reads a JavaScript array through its length and indexed slots, keeping only numeric entries
     * truncated to int. Exactly six numbers are required; for example [10, 20, "x", 30] yields
     * three and is rejected with a warning.
     */
    public void setRecyclerMaxBills(JSObject input) {
        List<Integer> maxes = new ArrayList<>();
        Object lenObj = input.getMember("length");
        int len = ((Number) lenObj).intValue();
        for (int i = 0; i < len; i++) {
            Object v = input.getSlot(i);
            if (v instanceof Number)
                maxes.add(((Number) v).intValue());
        }
        if (maxes.size() != 6) {
            MultiLogger.log(MultiLoggerLevel.WARNING, "Java Connector: max bills array length invalid! returning..");
            return;
        }
        // Fetches the current recycler config, replaces only the maximums and saves it back.
        ConfigManager.Recycler r = ConfigManager.getRecycler();
        r.setMax_bills_per_denom(maxes);
        ConfigManager.setRecycler(r);
    }

    /**
     * Expects a JSON array of six objects with Denomination and Quantity keys, flattens them into
     * twelve ints and reports them. Example: a first entry {Denomination: 5, Quantity: 40} fills
     * p[0]=5 and p[1]=40. A missing key throws inside the loop and ends in false.
     */
    public boolean javaSetRecyclerInventory(String input) {
        try {
            // Parse JSON -> List of 6 maps
            Type listType = new TypeToken<List<Map<String, Number>>>() {}.getType();
            List<Map<String, Number>> inv = new Gson().fromJson(input, listType);
            if (inv == null || inv.size() != 6) {
                MultiLogger.log(MultiLoggerLevel.WARNING, "Bad inventory list length");
                return false;
            }

            Integer[] p = new Integer[12]; // d0,q0,d1,q1,...,d5,q5
            for (int i = 0; i < 6; i++) {
                p[i * 2]     = inv.get(i).get("Denomination").intValue();
                p[i * 2 + 1] = inv.get(i).get("Quantity").intValue();
            }
            return apiClient.reportRecyclerInventory(
                p[0],p[1],p[2],p[3],p[4],p[5],p[6],p[7],p[8],p[9],p[10],p[11]
            );
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Inventory JSON parse failed", e);
            return false;
        }
    }


    /**
     * A failed request, or any exception from it, gives false.
     */
    public boolean resetCashbox() {
        try {
            return apiClient.resetCashboxRequest();
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Could not reset CashBox", e);
        }
        return false;
    }


    /**
     * Both values are truncated toward zero before sending, so 12.9 becomes 12.
     */
    public boolean addToCashbox(double bill_count, double fiat_total) {
        try {
            return apiClient.addToCashbox((int) bill_count, (int) fiat_total);
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Could not add to CashBox", e);
        }
        return false;
    }

    /**
     * Returns 0 when printer config is missing or the lookup throws.
     */
    public int getPrinterSize() {
        try {
            ConfigManager.Printer p = ConfigManager.getPrinter();
            return p.getPaperWidthMM();
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Could not get printer size", e);
        }
        return 0;
    }


    // *** Incomm Card stuff
    public String activateCard(String amount, String code, String currency_code) {
        // On any exception returns a fixed {"success": false} JSON string, so the page always gets
        // JSON text back.
        try {
            JsonObject ret = apiClient.activateIncommCardRequest(amount, code, currency_code);
            return ret.toString();
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Could not activate card", e);
        }
        return "{\"success\": false}";
    }

    /**
     * Same fallback as activateCard: failures return {"success": false}.
     */
    public String cancelCard(String transaction_id, String currency_code) {
        try {
            JsonObject ret = apiClient.cancelIncommCardTransactionRequest(transaction_id, currency_code);
            return ret.toString();
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Could not cancel card", e);
        }
        return "{\"success\": false}";
    }
    
    /**
     * Pairs session codes with amounts by index into a map and returns it as JSON; a repeated code
     * keeps its last amount, and an amounts list shorter than the codes throws, giving {}.
     */
    public String getCurrentValidCodes() {
    	try {
            List<String> redemptionCodes = FileHandler.getCurrentSession().getRedemptionCodes();
            List<Integer> redemptionAmounts = FileHandler.getCurrentSession().getRedemptionAmounts();
            
            // Create a HashMap to store code-amount pairs
            Map<String, Integer> codeToAmountMap = new HashMap<>();
            
            // Populate the map
            for (int j = 0; j < redemptionCodes.size(); j++) {
                codeToAmountMap.put(redemptionCodes.get(j), redemptionAmounts.get(j));
            }
            
            // Convert the map to JSON
            return new Gson().toJson(codeToAmountMap);
		} catch (Exception e) {
			MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Could not get card dispenser fiat", e);
		}
    	return "{}";
    }
}
