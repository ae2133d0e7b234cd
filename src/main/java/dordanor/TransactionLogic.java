/*
 * Runs one buy session at a bill acceptor. The constructor fetches a transaction config from the
 * server and builds a Transaction from it. It then uses a two-thread scheduled pool to open the
 * acceptor once and, every two seconds, to re-enable acceptance. Each escrowed bill is stacked and
 * credited, or returned: the running total, bill count, fee and crypto quote are updated and
 * exported to the session, and the listener is notified. Later, requestWithdraw and
 * requestDataOffload send the session's data; the err flag set by a failed withdraw is carried
 * into the offload request.
 */
package dordanor;

import com.meiglobal.ebds.api.Acceptor;
import com.meiglobal.ebds.api.event.AcceptorEvent;
import com.meiglobal.ebds.api.event.AcceptorEventListener;
import com.meiglobal.ebds.api.event.ConnectedEvent;
import com.meiglobal.ebds.api.event.DisconnectedEvent;
import com.meiglobal.ebds.api.event.DownloadFinishEvent;
import com.meiglobal.ebds.api.event.DownloadProgressEvent;
import com.meiglobal.ebds.api.event.DownloadRestartEvent;
import com.meiglobal.ebds.api.event.DownloadStartEvent;
import com.meiglobal.ebds.api.event.EscrowEvent;
import com.meiglobal.ebds.api.event.PUPEscrowEvent;
import com.meiglobal.ebds.api.event.StackedEvent;
import com.meiglobal.ebds.api.pub.AcceptorException;
import com.meiglobal.ebds.api.pub.Bill;
import com.meiglobal.ebds.api.pub.PowerUp;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.json.JsonObject;

import utilities.FileHandler;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.requests.DataOffloadRequest;
import utilities.requests.PriceOracleRequest;
import utilities.requests.TXCFGRequest;
import utilities.requests.WithdrawRequest;

public class TransactionLogic {

    /**
     * Optional; handleEscrow checks for null before calling it, so leaving it unset only skips
     * notifications.
     */
    public void setTransactionUpdateListener(TransactionUpdateListener listener) {
        this.updateListener = listener;
    }

    /**
     * Carries no data, so the receiver reads the new state through getCurrentTransaction. It is
     * called from handleEscrow, which runs inside the acceptor event listener.
     */
    public interface TransactionUpdateListener {
        void onTransactionUpdated();
    }

    /**
     * Becomes true only in requestWithdraw, on a null or unsuccessful response, and is never
     * reset; requestDataOffload sends it to the server.
     */
    private boolean err; 
    /**
     * Null when the config request failed; handleEscrow then returns every bill.
     */
    private Transaction currentTransaction; 
    private ServerConnection serverConnection;
    /**
     * Stays null until initAcceptor creates it; shutdownAcceptor checks for null before using it.
     */
    private Acceptor runningAcceptor = null;
    /**
     * Read once in the constructor; if that read fails it stays null and is passed as-is to open.
     */
    private String acceptorPort;
    /**
     * Runs initAcceptor and monitorAcceptor; exposed through getAcceptorFeed.
     */
    private ScheduledExecutorService acceptorFeed;
    /**
     * Applied through setDisconnectTimeout only after open succeeds.
     */
    private int acceptorTimeout = 8000;

    // ======= GUI UPDATE STUFF HERE

    private TransactionUpdateListener updateListener;

    // =======

    private Runnable monitorAcceptor = () -> {
        // Printed on every tick, so the console shows the device state every two seconds.
        System.out.println(this.runningAcceptor.getDeviceState().toString());
        // Turns acceptance back on whenever the device is connected but not accepting. A failure
        // is logged and the next tick tries again.
        if (!this.runningAcceptor.getEnableAcceptance() && this.runningAcceptor.getConnected()) {
            try {
                this.runningAcceptor.setEnableAcceptance(true);
            } catch (AcceptorException e) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Acceptor Exception",e);
            }
        }
    };

    /**
     * Reuses an existing Acceptor if there is one, then closes it, attaches the event listener and
     * opens the port.
     */
    private Runnable initAcceptor = () -> {
        try {
            if (this.runningAcceptor == null) {
                this.runningAcceptor = new Acceptor();
            }

            this.runningAcceptor.close();

            this.runningAcceptor.addAcceptorEventListener(new AcceptorEventListener() {
                @Override
                public void acceptorEventOccurred(AcceptorEvent acceptorEvent) {
                    try {
                        // Events without a description are dropped before the type checks, so even
                        // an escrow event is ignored in that case.
                        if (acceptorEvent.getDescription() == null) {
                            return;
                        }
                        if (acceptorEvent instanceof EscrowEvent) {
                            // Decides synchronously, inside the listener, whether the bill is
                            // stacked or returned.
                            handleEscrow();
                        } else if (acceptorEvent instanceof StackedEvent) {
                            System.out.println("STACKED");
                            // Re-enabling after a stack lets the next bill in without waiting for
                            // the monitor tick.
                            runningAcceptor.setEnableAcceptance(true);
                        } else if (acceptorEvent instanceof DownloadStartEvent) {
                            System.out.println("DSE");
                        } else if (acceptorEvent instanceof DownloadProgressEvent) {
                            System.out.println("DPE");
                        } else if (acceptorEvent instanceof DownloadFinishEvent) {
                            System.out.println("DFE");
                        } else if (acceptorEvent instanceof DownloadRestartEvent) {
                            System.out.println("DRE");
                        } else if (acceptorEvent instanceof PUPEscrowEvent) {
                            System.out.println("PUPEscrowEvent");
                        } else if (acceptorEvent instanceof ConnectedEvent) {
                            MultiLogger.log(MultiLoggerLevel.INFO, "Acceptor Connecting...");
                            try {
                                // Has its own catch, so a failed enable here is printed and the
                                // listener returns normally.
                                runningAcceptor.setEnableAcceptance(true);
                            } catch (Exception ex) {ex.printStackTrace();}
                        } else if (acceptorEvent instanceof DisconnectedEvent) {
                            System.out.println("Acceptor Disconnecting...");
                        }
                    } catch (Exception ex) {ex.printStackTrace();}
                }
            });

            // The debug log goes to the process working directory.
            this.runningAcceptor.setDebugLogPath(".");
            // Picks the second PowerUp constant by position, so reordering that enum changes the
            // mode used.
            this.runningAcceptor.open(this.acceptorPort, PowerUp.values()[1]);
            this.runningAcceptor.setDisconnectTimeout(acceptorTimeout);

        } catch (Exception ex1) {
            // Any failure here is only logged; monitorAcceptor keeps being scheduled regardless.
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "ERROR in acceptor init", ex1);
        }
        // Printed even when initialisation failed.
        System.out.println("DEBUG: Acceptor Init Complete");
    };
    
    /**
     * Makes a blocking server request before scheduling the acceptor. FileHandler's current
     * session must already exist, since building the Transaction reads its crypto and identity.
     */
    public TransactionLogic(ServerConnection serverConnection, int portMode) {
        this.serverConnection = serverConnection;
        this.err = false;

        //request tx cfg
        JsonObject serverResponse = this.requestTransactionConfig();
        // Without a config the logic still starts the acceptor, but no bill can be credited.
        if (serverResponse != null) {
            MultiLogger.log(MultiLoggerLevel.DEBUG, "Building new Transaction...");
            this.currentTransaction = new Transaction(serverResponse);
        } else {
            MultiLogger.log(MultiLoggerLevel.SEVERE, "No Transaction Config");
            this.currentTransaction = null;
        }
        // Init Acceptor
        try {
            // On failure acceptorPort stays null and the acceptor is opened with it anyway.
            this.acceptorPort = FileHandler.getAcceptorSerialPort();
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error getting acc. serial port", ex);
        }
        
        this.acceptorFeed = Executors.newScheduledThreadPool(2);
        // Runs initAcceptor immediately.
        this.acceptorFeed.schedule(initAcceptor, 0, TimeUnit.SECONDS);
        // Starts the monitor one second after start-up and repeats it every two seconds. The pool
        // has two threads, so init and monitor can overlap. By the usual rule of
        // scheduleAtFixedRate, an exception that escapes monitorAcceptor cancels all later runs.
        this.acceptorFeed.scheduleAtFixedRate(monitorAcceptor, 1, 2, TimeUnit.SECONDS);
    }

    /**
     * Makes a fresh price request on every call and divides fiat by the price for the session's
     * crypto. BTC, LTC and XMR get 8 decimals and DOGE gets 5. For example, 93 fiat at a BTC price
     * of 46500 gives "0.00200000". Any other symbol, or no response, yields null.
     */
    private String toCrypto(double fiat) {
        String crypto = FileHandler.getCurrentSession().getCrypto();
        JsonObject serverResponse = null;

        PriceOracleRequest request = new PriceOracleRequest();
        try {
            serverResponse = this.serverConnection.submitV9Request(request.compileRequest(), request.getEndpointString());
        } 
        
        catch(Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on toCrypto()", ex);
        }

        if (serverResponse != null ) {

            if (crypto.equals("BTC")) {
                return String.format("%.8f", (fiat / serverResponse.getJsonObject("prices").getJsonNumber("BTC").doubleValue()));
            }
        
            else if(crypto.equals("LTC")) {
                return String.format("%.8f", (fiat / serverResponse.getJsonObject("prices").getJsonNumber("LTC").doubleValue()));
            }
        
            else if(crypto.equals("DOGE")) {
                return String.format("%.5f", (fiat / serverResponse.getJsonObject("prices").getJsonNumber("DOGE").doubleValue()));
            }

            else if(crypto.equals("XMR")) {
                return String.format("%.8f", (fiat / serverResponse.getJsonObject("prices").getJsonNumber("XMR").doubleValue()));
            }
                
            // Reached for a symbol not listed above, even when prices were returned.
            return null;
        }
        
        return null;
    }
    
    /**
     * Keeps the bill only if its value is positive, a transaction exists and the new total stays
     * under maxFiat; otherwise the bill goes back.
     */
    private void handleEscrow() {
        // The -1 sentinel fails the positive-value check when getBill throws, so an unreadable
        // bill is returned.
        double billValue = -1;
        
        try {
            Bill currentBill = this.runningAcceptor.getBill();
            billValue = currentBill.getValue();
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception on handleEscrow()", ex);
        }
        
        // The limit check is strict: a bill that would bring the total exactly to maxFiat is
        // returned. Example: total 180, limit 200, a 20 bill is returned, a 10 bill is kept.
        // Without a transaction config there is nothing to credit, so the bill is returned.
        int currentTotal = this.currentTransaction == null ? 0 : this.currentTransaction.getTotalAmountInserted();

        //check if bill is of acceptable type and check daily limit

        if (billValue > 0 && this.currentTransaction != null && (billValue + currentTotal) < this.currentTransaction.getMaxFiat()) {
            MultiLogger.log(MultiLoggerLevel.INFO, "$" + billValue + " Bill Inserted");
            // The bill is stacked first, so a bill that cannot be stacked is never credited.
            try {
                this.runningAcceptor.escrowStack();
            } catch (Exception ex) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception escrowStacking on handleEscrow()", ex);
                return;
            }
            // Counters change only after escrowStack succeeds.
            this.currentTransaction.setBillsInserted(this.currentTransaction.getBillsInserted() + 1);
            this.currentTransaction.setTotalAmountInserted((int) billValue + currentTotal);

            // The cast drops any fraction of the bill value before it is added to the running
            // total.
            int totalFiat = (int) billValue + currentTotal;
            double totalFee = this.currentTransaction.getMinimumFee();
            // The operator fee is applied as a plain multiplier of the total. For example, minimum
            // 2.0, operator 0.05 and total 100 give a fee of 7.0, so 93 is quoted in crypto.
            totalFee += (this.currentTransaction.getOperatorFeePercent() * totalFiat);

            this.currentTransaction.setTotalFee(totalFee);
            // Makes a network call on every credited bill. A failed or unsupported quote stores
            // null here, and that null then makes exportTransaction throw inside Map.ofEntries.
            String cryptoQuote = this.toCrypto(totalFiat - totalFee);
            this.currentTransaction.setCryptoPurchased(cryptoQuote);
            
            MultiLogger.log(MultiLoggerLevel.INFO, "HERE IT IS NOW: Crypto Estimate: " + cryptoQuote);
            // Refreshes the session's compressed transaction, which requestDataOffload later
            // reads.
            this.currentTransaction.exportTransaction(true);
            
            if (updateListener != null) {
                updateListener.onTransactionUpdated();
            }
        }

        else {
            try {
                // Covers an unreadable bill, the limit being reached, and no transaction config.
                this.runningAcceptor.escrowReturn();
            } catch (Exception ex) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception escrowReturning on handleEscrow()", ex);
            }
        }
    }

    /**
     * Sends the credited fiat and the crypto quote with the session's identity, crypto and txid.
     * With no transaction config, currentTransaction is null and this throws before any request is
     * sent.
     */
    public JsonObject requestWithdraw() {
        JsonObject serverResponse = null;

        String[] walletParts = parseWalletAddress(FileHandler.getCurrentSession().getWalletAddress());
        // Joins parts 1 to 3 only, so the prefix and suffix are left out. For example,
        // "bitcoin:1AbcdXYZ9?amount=1" yields "1AbcdXYZ9".
        String simpleAddress = walletParts[1] + walletParts[2] + walletParts[3];

        WithdrawRequest wReq = new WithdrawRequest(FileHandler.getCurrentSession().getIdentityObj().getIdentityId(), simpleAddress, this.currentTransaction.getCryptoPurchased(), this.currentTransaction.getTotalAmountInserted(), 
                                                    FileHandler.getCurrentSession().getCrypto(), FileHandler.getCurrentSession().getTxid());
        
        try {
            serverResponse = this.serverConnection.submitV9Request(wReq.compileRequest(), wReq.getEndpointString());
        } 
        
        catch(Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "FAILED TO HIT WITHDRAW ENDPOINT", ex);
        }

        // A response without a "success" key makes getBoolean throw, and that exception is not
        // caught here.
        if (serverResponse == null || !serverResponse.getBoolean("success")) {
            this.err = true;
            MultiLogger.log(MultiLoggerLevel.SEVERE, "WITHDRAW ENDPOINT RESPONDED FAILURE");
        }
    
        return serverResponse;
    }

    /**
     * Always asks for the "Buying" config; any exception gives null.
     */
    public JsonObject requestTransactionConfig() {
        JsonObject serverResponse = null;

        TXCFGRequest txcfgReq = new TXCFGRequest("Buying");
        try {
            serverResponse = this.serverConnection.submitV9Request(txcfgReq.compileRequest(), txcfgReq.getEndpointString());
        } 
        
        catch(Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on requestTransactionConfig()", ex);
        }
        
        return serverResponse; 
    }

    /**
     * Slot 0 is the text before ":", slot 4 the text after "?", and slots 1 to 3 the first four
     * characters, the middle and the last four characters. Slots 0 and 4 stay null when their
     * markers are absent.
     */
    public static String[] parseWalletAddress(String walletAddress) {
        MultiLogger.log(MultiLoggerLevel.INFO, "Parsing Wallet: " + walletAddress);
        String[] walletParts = new String[5]; // 0 == prefix, 1 == first 4, 2 == middle, 3 == last 4, 4 == suffix
        String[] subcomponents = new String[2];
        
        if (walletAddress.contains(":")) {
            // Only the element after the first colon is kept. If nothing follows the colon, split
            // returns one element and reading index 1 throws out of this method.
            subcomponents = walletAddress.split(":");
            walletParts[0] = subcomponents[0];
            walletAddress = subcomponents[1];
        }
        else {
            MultiLogger.log(MultiLoggerLevel.INFO, "No Wallet Prefix Found");
        }

        if (walletAddress.contains("?")) {
            // A trailing "?" with nothing after it also leaves one element, so reading index 1
            // throws.
            subcomponents = walletAddress.split("\\?");
            walletAddress = subcomponents[0];
            walletParts[4] = subcomponents[1];
        }
        else {
            MultiLogger.log(MultiLoggerLevel.INFO, "No Wallet Suffix Found");
        }
        
        int walletAddressLength = walletAddress.length();
        // Addresses shorter than 8 characters make a substring call throw, so parts 1 to 3 become
        // empty. Exactly 8 characters gives an empty middle.
        try {
            walletParts[1] = walletAddress.substring(0, 4);
            walletParts[2] = walletAddress.substring(4, walletAddressLength - 4);
            walletParts[3] = walletAddress.substring((walletAddressLength - 4), walletAddressLength);
            MultiLogger.log(MultiLoggerLevel.INFO, "Simplified Wallet: " + (walletParts[1] + walletParts[2] + walletParts[3]));
        }
        
        catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unable to Divide Address", ex);
            walletParts[1] = "";
            walletParts[2] = "";
            walletParts[3] = "";
        }
        
        return walletParts;
    }

    /**
     * Uses mode as an index into the port list. An out-of-range index, or any other failure,
     * returns null after logging.
     */
    public String retrievePorts(int mode) {
        String[] ports = Acceptor.listPorts();
        try {
            MultiLogger.log(MultiLoggerLevel.INFO, "\n========== PORTS ==========\nPorts on Mode " + mode  + ": ");
            for (String port : ports) {
                MultiLogger.log(MultiLoggerLevel.INFO,port + " ");
            }

            return ports[mode];
        } 
        
        catch(Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on retrievePorts() in TransactionLogic", ex);
            return null;
        }
    }
    
    /**
     * A bill held in escrow is returned before closing, so it is not left in the device. The state
     * is matched by its name, ignoring case.
     */
    public void shutdownAcceptor() {
        if (this.runningAcceptor != null) {
            if (this.runningAcceptor.getDeviceState().toString().equalsIgnoreCase("ESCROW")) {
                MultiLogger.log(MultiLoggerLevel.INFO, "WARNING: Device in invalid Escrow state. Attempting to return bill...");
                try {
                    this.runningAcceptor.escrowReturn();
                }
                
                catch (AcceptorException e) {
                    MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "AcceptorException on shutdownAcceptor()",e);
                }
            }
            this.runningAcceptor.close();
        }
    }
    
    // Data Offload
    public JsonObject requestDataOffload(boolean can){
        // Builds the offload from the session's compressed transaction, which is filled by
        // exportTransaction. It sends err together with the caller's can flag. Any failure,
        // including a missing map entry or an unparsable crypto_purchased, gives null.
        JsonObject serverResponse = null;
        try {

            Map<String, Object> data = FileHandler.getCurrentSession().compressData();
            Map<String, Object> transactionData = FileHandler.getCurrentSession().compressedTransaction;
            String[] addressParts = FileHandler.getCurrentSession().getParsedAddress();
            // Uses the session's stored parsed address, not a fresh parseWalletAddress call.
            String addressSimple = addressParts[1] + addressParts[2] + addressParts[3];
            
            DataOffloadRequest doReq = new DataOffloadRequest(FileHandler.getCurrentSession().getIdentityObj().getIdentityId() , FileHandler.getCurrentSession().getTxid(), transactionData.get("bills_inserted").toString(),
                                                addressSimple, FileHandler.getCurrentSession().getCrypto(), Double.parseDouble(transactionData.get("crypto_purchased").toString()), (Double) transactionData.get("fee_minimum"), (Double) transactionData.get("fee_operator"),
                                                (Double)transactionData.get("fee_total"), data.get("transaction_mode").toString(), this.err, can);

            serverResponse = this.serverConnection.submitV9Request(doReq.compileRequest(), doReq.getEndpointString());
            
        } 
        
        catch(Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "\n\nFAILED TO HIT DATA OFFLOAD ENDPOINT ", ex);
        }

        return serverResponse;
    }

    /**
     * An inner class, so each Transaction belongs to a TransactionLogic instance. It holds the
     * running totals of one buy session.
     */
    public class Transaction {
        private int totalAmountInserted;
        private int maxFiat;
        private int billsInserted;
        private double minimumFee;
        private double totalFee;
        private double networkFee;
        private double operatorFeePercent;
        /**
         * Stays " " until the first credited bill sets a quote.
         */
        private String cryptoPurchased = " ";

        private JsonObject transactionConfig;

        public Transaction(JsonObject transactionConfig) {
            this.totalAmountInserted = 0;
            // The config is keyed first by "transaction_configuration" and then by the session's
            // crypto symbol; a missing key makes the constructor throw.
            this.transactionConfig = transactionConfig.getJsonObject("transaction_configuration").getJsonObject(FileHandler.getCurrentSession().getCrypto());
            this.minimumFee = this.transactionConfig.getJsonNumber("Minimum Fee").doubleValue();
            this.totalFee = this.minimumFee;
            this.networkFee = 0;
            this.operatorFeePercent = this.transactionConfig.getJsonNumber("Operator Fee").doubleValue();
            // The limit comes from the identity's daily buy limit, not from the server config.
            this.maxFiat = FileHandler.getCurrentSession().getIdentityObj().getDailyBuyLimit();
            this.billsInserted = 0;
        }

        public void exportTransaction(boolean logTransaction) {
                try { 
                    // Map.ofEntries rejects null values, so a null cryptoPurchased makes this
                    // throw. The session then keeps its previous map.
                    FileHandler.getCurrentSession().setCompressedTransaction(Map.ofEntries(
                        Map.entry("fee_minimum", this.minimumFee),
                        Map.entry("fee_total", this.totalFee ),
                        Map.entry("fee_network", this.networkFee),
                        Map.entry("fee_operator", this.totalFee - networkFee - minimumFee),
                        Map.entry("crypto_purchased", cryptoPurchased),
                        Map.entry("fiat_entered", this.totalAmountInserted),
                        Map.entry("bills_inserted", this.billsInserted)));

                    // Read back from the session so the log shows what was actually stored.
                    Map<String, Object> theMap = FileHandler.getCurrentSession().getCompressedTransaction();

                    if (logTransaction) {
                        MultiLogger.log(MultiLoggerLevel.INFO, "\n\n========== TRANSACTION DATA ==========\n");
                        for (Object key : theMap.keySet()) {
                            MultiLogger.log(MultiLoggerLevel.INFO, key + " : " + theMap.get(key));
                        }
                    }
                } catch (Exception ex) {
                    MultiLogger.logException(MultiLoggerLevel.SEVERE, "FAILED TO EXPORT TRANSACTION - ", ex);
                } 
            }

        public double getMinimumFee() {
            return minimumFee;
        }

        public int getTotalAmountInserted() {
            return totalAmountInserted;
        }

        public void setTotalAmountInserted(int totalAmountInserted) {
            this.totalAmountInserted = totalAmountInserted;
        }

        public int getMaxFiat() {
            return maxFiat;
        }

        /**
         * handleEscrow reads this limit on every bill, so a change applies from the next bill on.
         */
        public void setMaxFiat(int maxFiat) {
            this.maxFiat = maxFiat;
        }

        /**
         * Affects only the exported fee_network and fee_operator values; handleEscrow's totalFee
         * does not include it.
         */
        public void setNetworkFee(double networkFee){
            this.networkFee = networkFee; 
        }

        public double getNetworkFee() {
            return networkFee;
        }

        public double getTotalFee() {
            return totalFee;
        }

        /**
         * Overwritten by handleEscrow on every credited bill.
         */
        public void setTotalFee(double totalFee) {
            this.totalFee = totalFee;
        }

        public double getOperatorFeePercent() {
            return operatorFeePercent;
        }

        public void setOperatorFeePercent(double operatorFeePercent) {
            this.operatorFeePercent = operatorFeePercent;
        }

        public String getCryptoPurchased(){
            return cryptoPurchased;
        }

        public void setCryptoPurchased(String cryptoPurchased) {
            this.cryptoPurchased = cryptoPurchased;
        }

        public int getBillsInserted() {
            return billsInserted;
        }

        public void setBillsInserted(int billsInserted) {
            this.billsInserted = billsInserted;
        }
    }

    public Transaction getCurrentTransaction() {
        return this.currentTransaction;
    }

    /**
     * Replaces the transaction used by the next escrow; null makes later bills be returned.
     */
    public void setCurrentTransaction(Transaction currentTransaction) {
        this.currentTransaction = currentTransaction;
    }
    
    /**
     * Gives callers the pool that runs initAcceptor and monitorAcceptor.
     */
    public ScheduledExecutorService getAcceptorFeed() {
        return this.acceptorFeed;
    }
    
    /**
     * Reflects only withdraw failures, not config, quote or offload failures.
     */
    public boolean isErr() {
        return this.err;
    }
}
