/*
 * Shared BigDecimal constants, so arithmetic elsewhere can reuse fixed values instead of building
 * them each time. Small integers run from zero to ten, with negative counterparts down to minus
 * ten, plus a few larger scales and time spans.
 */
import java.math.BigDecimal;

public class BD {
    public static BigDecimal ZERO = BigDecimal.valueOf(0);
    public static BigDecimal ONE = BigDecimal.valueOf(1);
    public static BigDecimal TWO = BigDecimal.valueOf(2);
    public static BigDecimal THREE = BigDecimal.valueOf(3);
    public static BigDecimal FOUR = BigDecimal.valueOf(4);
    public static BigDecimal FIVE = BigDecimal.valueOf(5);
    public static BigDecimal SIX = BigDecimal.valueOf(6);
    public static BigDecimal SEVEN = BigDecimal.valueOf(7);
    public static BigDecimal EIGHT = BigDecimal.valueOf(8);
    public static BigDecimal NINE = BigDecimal.valueOf(9);
    public static BigDecimal TEN = BigDecimal.valueOf(10);

    public static BigDecimal TWENTY_SEVEN = BigDecimal.valueOf(27);
    public static BigDecimal TWENTY_EIGHT = BigDecimal.valueOf(28);

    public static BigDecimal HUNDRED = BigDecimal.valueOf(100);
    public static BigDecimal TEN_THOUSAND = BigDecimal.valueOf(10000);
    public static BigDecimal THIRTY_THOUSAND = BigDecimal.valueOf(30000);

    /**
     * Ten to the eighteenth power, the unit scale of an amount with 18 decimals.
     */
    public static BigDecimal ETH = new BigDecimal("1000000000000000000");
    public static BigDecimal GWEI = new BigDecimal("10");
    /**
     * One million.
     */
    public static BigDecimal MIL = new BigDecimal("1000000");

    /**
     * 604800 seconds is 7 × 86400, one week. 31536000 is 365 × 86400, a year with no leap day.
     */
    public static BigDecimal WEEK = BigDecimal.valueOf(604800);
    public static BigDecimal YEAR = BigDecimal.valueOf(31536000);

    /**
     * Negatives of ONE through TEN.
     */
    public static BigDecimal N_ONE = BigDecimal.valueOf(-1);
    public static BigDecimal N_TWO = BigDecimal.valueOf(-2);
    public static BigDecimal N_THREE = BigDecimal.valueOf(-3);
    public static BigDecimal N_FOUR = BigDecimal.valueOf(-4);
    public static BigDecimal N_FIVE = BigDecimal.valueOf(-5);
    public static BigDecimal N_SIX = BigDecimal.valueOf(-6);
    public static BigDecimal N_SEVEN = BigDecimal.valueOf(-7);
    public static BigDecimal N_EIGHT = BigDecimal.valueOf(-8);
    public static BigDecimal N_NINE = BigDecimal.valueOf(-9);
    public static BigDecimal N_TEN = BigDecimal.valueOf(-10);
}
