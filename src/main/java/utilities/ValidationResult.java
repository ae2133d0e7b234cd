package utilities;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Data holder for the result of a code validation.
 * Provides the validation status, an associated value, an optional code type,
 * and the list of validated codes (batchedCodes).
 */
public class ValidationResult {

    int value;
    Status status;
    @Nullable String codeType;
    List<String> batchedCodes = new ArrayList<>();

    /**
     * batchedCodes stays the empty list created with the field.
     */
    public ValidationResult(Status status, int value, @Nullable String codeType) {
        this.value = value;
        this.status = status;
        this.codeType = codeType;
    }

    /**
     * Stores the given list itself, so later changes to it show here.
     */
    public ValidationResult(Status status, int value, List<String> codes, @Nullable String codeType) {
        this.value = value;
        this.status = status;
        this.batchedCodes = codes;
        this.codeType = codeType;
    }

    public enum Status{
        VALID,
        INVALID,
        PARTIAL,
        ALREADY_REDEEMED,
        NOT_PAIRED,
        BAD_FORMAT,
        LOW_INVENTORY
    }

    /**
     * @return the code type, or null
     */
    @Nullable
    public String getCodeType(){
        return codeType;
    }

    public int getValue(){
        return value;
    }

    public Status getStatus(){
        return status;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getBatchedCodes(){ return batchedCodes; }
}
