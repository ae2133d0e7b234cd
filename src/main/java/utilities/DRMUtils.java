/*
 * Implements a challenge and response check. getDRMRandomNumber hands out a 12-digit random number
 * and stores it in a fixed file, so the same challenge survives restarts until it is answered.
 * validateDRMKey recomputes an HMAC-SHA256 of the stored number, keyed with the secret from
 * PasswordUtil, reduces it modulo 10^12 and compares the result with the supplied key. On a match
 * it deletes the file, so the next challenge is new. The file is the only shared state, and
 * validation returns false whenever the file is absent.
 */
package utilities;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class DRMUtils 
{
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private static final String CACHED_NUMBER_FILE_PATH = "/home/kioskuser/.cached_drm_secret";
            

    private DRMUtils() 
    { 
        //Not called
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
    
    /**
     * Without the cached file there is nothing to check against, so this returns false. A mismatch
     * also returns false but keeps the file, so the same challenge can be answered again.
     */
    public static boolean validateDRMKey(String drmKey)
    {
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Validating DRM key");
        
        if (!doesCachedNumberFileExist())
        {
            return false;
        }
        
        try 
        {
            // The file bytes are hashed exactly as stored, so extra characters such as a trailing
            // newline would change the expected key.
            String cachedNumber = new String(Files.readAllBytes(Paths.get(CACHED_NUMBER_FILE_PATH)), StandardCharsets.UTF_8);

            String secret = PasswordUtil.getDRMSecret();

            String hashedCachedNumber = hashNumberWithSecretMax12Digits(cachedNumber,secret);

            MultiLogger.log(MultiLoggerLevel.DEBUG, "Hashed cached number computed");
            
            if (!drmKey.equals(hashedCachedNumber))
            {
                return false;
            }

            // Deleting the file only after a match makes a correct key usable once. A failed
            // delete is an IOException, so the method then returns false.
            deleteCachedNumberFile();
        } 
        catch(IOException e)
        {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception on validateDRMKey()", e);
            
            return false;
        }
        
        return true;
    }
    
    public static String getDRMRandomNumber()
    {
        // While a challenge file exists, its contents are returned unchanged, so repeated calls
        // give the same number.
        if (doesCachedNumberFileExist())
        {
            try
            {
                String cachedNumber = new String(Files.readAllBytes(Paths.get(CACHED_NUMBER_FILE_PATH)), StandardCharsets.UTF_8);
                return cachedNumber;
            }
            catch(IOException e) 
            {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "IOException getting cached number from file on getDRMRandomNumber()", e);
                // On a read failure a new number is returned but not written, and the existing
                // file is left as it is.
                return generate12DigitRandomNumber();
            }
        }
        
        String newRandomNumber = generate12DigitRandomNumber();

        try
        {
            createCachedNumberFile(newRandomNumber);
            return newRandomNumber;
        }
        catch (IOException e) 
        {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "IOException creating cached number file in getDRMRandomNumber()", e);
            // On a write failure the number is still returned, but with no file present
            // validateDRMKey will return false.
            return newRandomNumber;
        }
    }

    private static String generate12DigitRandomNumber() 
    {
        // Generate a random 64-bit integer
        long randomLong = Math.abs(SECURE_RANDOM.nextLong()) % 1_000_000_000_000L; // Limit to 12 digits
        // The modulo keeps the value between 0 and 999,999,999,999, and the %012d format left-pads
        // it with zeros. For example, 42 becomes "000000000042".
        return String.format("%012d", randomLong); // Ensure exactly 12 digits
    }

    private static boolean doesCachedNumberFileExist() 
    {
        Path path = Paths.get(CACHED_NUMBER_FILE_PATH);
        return Files.exists(path);
    }


    private static void createCachedNumberFile(String content) throws IOException 
    {
        Path path = Paths.get(CACHED_NUMBER_FILE_PATH);
        Files.write(path, content.getBytes(StandardCharsets.UTF_8));
    }

    private static void deleteCachedNumberFile() throws IOException 
    {
        Path path = Paths.get(CACHED_NUMBER_FILE_PATH);
        if (Files.exists(path)) 
        {
            Files.delete(path);
        }
    }

    private static String hashNumberWithSecretMax12Digits(String randomNumber, String secret) 
    {
        try 
        {
            // Use HMAC-SHA256 for cryptographic hashing
            SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(keySpec);

            // Compute the HMAC
            byte[] hmacBytes = mac.doFinal(randomNumber.getBytes(StandardCharsets.UTF_8));

            // Convert the hash to a BigInteger for numeric manipulation
            BigInteger bigInt = new BigInteger(1, hmacBytes);

            // Truncate to a 12-digit number (modulo 10^12)
            BigInteger modValue = bigInt.mod(BigInteger.valueOf(1_000_000_000_000L));

            // The result is not zero-padded, so it can be shorter than 12 digits. For example, a
            // remainder of 42 yields "42", and the supplied key must match that exact text.
            return modValue.toString();
        } 
        catch(NoSuchAlgorithmException | InvalidKeyException e) 
        {
            // The algorithm and key exceptions are checked, so they are rethrown unchecked.
            // validateDRMKey catches only IOException and does not handle them.
            throw new RuntimeException("Error computing HMAC", e);
        }
    }
}
