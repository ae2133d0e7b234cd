package utilities;

/**
 * Severity of a MultiLogger entry, from the most to the least severe.
 */
public enum MultiLoggerLevel {
    /**
     * Declared in order of severity, so the ordinal runs from SEVERE at 0 to DEBUG at 5.
     */
    SEVERE, EXCEPTION, WARNING, INFO, CONFIG, DEBUG
}
