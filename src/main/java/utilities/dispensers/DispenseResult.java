/*
 * Holds one dispense outcome: bills dispensed, bills rejected, a status, and a pick-error flag
 * that only the four-argument constructor sets. None of the fields change after construction, and
 * combine merges two outcomes into a new one by summing their counts.
 */
package utilities.dispensers;

public class DispenseResult{

	private int billsDispensed;

	private int billsRejected;

	private Status status;

	public enum Status{
		/**
		 * NO_OP is what combine yields when neither input is SUCCESS or ERROR.
		 */
		SUCCESS, ERROR, NO_OP;
	}

	/**
	 * Stays false when the three-argument constructor is used.
	 */
	private boolean pickError = false;

	public DispenseResult(int billsDispensed, int billsRejected, Status status){
		this.billsDispensed = billsDispensed;
		this.billsRejected = billsRejected;
		this.status = status;
	}

	public DispenseResult(int billsDispensed, int billsRejected, Status status, boolean pickError) {
		this.billsDispensed = billsDispensed;
		this.billsRejected = billsRejected;
		this.status = status;
		this.pickError = pickError;
	}

	public int getBillsDispensed(){
		return billsDispensed;
	}

	public int getBillsRejected(){
		return billsRejected;
	}

    public Status getStatus(){
        return status;
    }

	public boolean isPickError() {
		return pickError;
	}

	@Override
    public String toString(){
        return "Dispensed: " + billsDispensed + " Rejected: " + billsRejected + " Status: " + status;
    }

    /**
     * Status precedence is ERROR over SUCCESS over NO_OP; e.g. SUCCESS(3,0) combined with
     * ERROR(1,1) gives ERROR(4,1). The merged result always has pickError false, and a null other
     * throws NullPointerException.
     */
    public DispenseResult combine(DispenseResult other){
        Status resultingStatus = Status.NO_OP;
        if(getStatus() == Status.ERROR || other.getStatus() == Status.ERROR) resultingStatus = Status.ERROR;
        else if (getStatus() == Status.SUCCESS || other.getStatus() == Status.SUCCESS) resultingStatus = Status.SUCCESS;
        return new DispenseResult(getBillsDispensed() + other.getBillsDispensed(), getBillsRejected() + other.getBillsRejected(), resultingStatus);
    }
}
