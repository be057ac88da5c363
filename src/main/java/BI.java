import java.math.BigInteger;

public class BI {
    /**
     * Same value as BigInteger.ONE, so equals and compareTo agree with it.
     */
    public static BigInteger ONE = BigInteger.valueOf(1);

    /**
     * Seconds in a 365-day year: 365 * 86400 = 31536000, as BD.YEAR.
     */
    public static BigInteger YEAR = BigInteger.valueOf(31536000);
}
