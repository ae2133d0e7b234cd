package utilities.scanners;

/**
 * A barcode scanner. getScannedCode gives the last code read until clearCache forgets it; close
 * and startScan may follow each other any number of times.
 */
public interface ScannerInterface {

    void startScan();

    /**
     * Null until a code is read, and again after clearCache.
     */
    String getScannedCode();

    void clearCache();

    void close();
}
