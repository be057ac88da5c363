/*
 * Tracks liquidity pools by address and keeps their value and yield figures current. Each Token
 * registers itself in the shared synchronized map Tokens. The zero address stands for ETH; for any
 * other address the symbol and decimals are read through DEXread. Ready starts a thread that,
 * every ten seconds, first recomputes the static OCAprice from the stable-coin pool and then calls
 * loadAPY and loadTVL on a snapshot of every registered token, so each TVL uses that round's
 * price. getAPY reads the pool's balances and points at two blocks and annualises how much each
 * side grew per million points.
 */
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.web3j.abi.datatypes.Type;
import org.web3j.protocol.core.methods.response.EthBlockNumber;

public class Token {
    public String 
    Address, 
    Symbol,
    Website = null,
    Discord = null,
    Twitter = null,
    Image = null;

    public int
    Decimals;

    public long Trades = 0;

    public BigInteger 
    StartingBlock;

    public BigDecimal 
    TVL, 
    APY, 
    TokenBalance,
    OCAbalance,
    Points;

    /**
     * Synchronized because the refresh thread iterates it while constructors elsewhere add
     * entries; keys are the addresses exactly as passed to the constructor.
     */
    public static Map<String, Token> Tokens = Collections.synchronizedMap(new HashMap<>()); 

    /**
     * Seconds per block; getAPY uses it to turn a week into blocks (604800 / 2 = 302400) and
     * elapsed blocks into seconds.
     */
    public static int
    blockTime = 2;

    /**
     * Stays BD.ONE until the first refresh round sets it from the stable-coin pool.
     */
    public static BigDecimal
    OCAprice = BD.ONE;


    /**
     * The zero address is named ETH with 18 decimals without a contract read; registration comes
     * last, after symbol and decimals are set, and replaces any token already under that address.
     */
    Token(String address, BigInteger startingBlock){
        Address = address;
        StartingBlock = startingBlock;
        if(address.equalsIgnoreCase("0x0000000000000000000000000000000000000000")){
            Symbol = "ETH";
            Decimals = 18;
        }else{
            Symbol = DEXread.symbol(address);
            Decimals = DEXread.decimals(address).intValue();
        }
        Tokens.put(address,this);
    }


    public static void Ready(){
        Thread t = new Thread() {
            @Override
            public void run() {
                while(true){
                    try {
                        loadOCAprice();
                        // toArray holds the map's lock, so a pool that the sync adds meanwhile
                        // cannot break the loop.
                        Set<String> tokens = Set.of(Tokens.keySet().toArray(new String[0]));
                        for(String tkn : tokens){
                            Token token = Tokens.get(tkn);
                            token.loadAPY();
                            token.loadTVL();
                        }
                    } catch (UncheckedIOException e) {
                        // The node could not be reached: the next round reads again.
                        e.printStackTrace();
                    }
                    try {
                        // Ten-second pause between rounds; an interrupt is only printed, so the
                        // loop keeps running.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        t.start();
    }

    /**
     * Stores the magnitude of getAPY, so a shrinking pool shows the same positive figure as a
     * growing one, e.g. -3.5 becomes 3.5.
     */
    public void loadAPY(){
        BigDecimal apy = getAPY();
        if(apy.compareTo(BD.ZERO) == -1){
            apy = apy.multiply(BD.N_ONE);
        }
        System.out.println("final apy: " + apy);
        this.APY = apy;
    }

    public void loadTVL(){
        List<Type> data = DEXread.liquidity(this.Address);
        BigDecimal ocaBalance = new BigDecimal( (BigInteger) data.get(1).getValue() );
        // Index 1 is the OCA side of the pool; it is counted twice, priced at OCAprice and divided
        // by BD.ETH, with the result rounded to seven significant digits.
        BigDecimal tvl = ocaBalance.multiply(BD.TWO).multiply(OCAprice).divide( BD.ETH, MathContext.DECIMAL32 );
        this.TVL = tvl;
    }

    public static void loadOCAprice(){
        List<Type> dataOfStableCoin = DEXread.liquidity(Main.SCcontract);
        BigDecimal tokenBalance = new BigDecimal( (BigInteger) dataOfStableCoin.get(0).getValue() );
        BigDecimal ocaBalance = new BigDecimal( (BigInteger) dataOfStableCoin.get(1).getValue() );

        // Token side over OCA side gives the raw token amount per raw OCA unit; an OCA balance of
        // zero makes divide throw.
        OCAprice = tokenBalance.divide(ocaBalance, MathContext.DECIMAL32);
    }

    public BigDecimal getAPY(){
        BigInteger week = BigInteger.valueOf( (60 * 60 * 24 * 7) / blockTime );
        BigDecimal weeksInAYear = new BigDecimal("52.143");
        try {
            BigInteger startingBlock = this.StartingBlock;
            BigInteger currentBlockNumber = Main.web3j.ethBlockNumber().send().getBlockNumber();
            BigInteger blockNumberOneWeekAgo = currentBlockNumber.subtract(week);

            System.out.println("\n" + this.Address);

            List<Type> dataNew = DEXread.liquidity(this.Address, currentBlockNumber);
            BigDecimal tokenBalanceNew = new BigDecimal( (BigInteger) dataNew.get(0).getValue() );
            BigDecimal cfcBalanceNew = new BigDecimal( (BigInteger) dataNew.get(1).getValue() );
            BigDecimal pointNew = new BigDecimal( (BigInteger) dataNew.get(2).getValue() );
            // Balances at indices 0 and 1 are scaled by the points at index 2, so a deposit that
            // adds points in proportion leaves these per-million figures unchanged and only growth
            // per point counts.
            BigDecimal OCAperMillionNew = cfcBalanceNew.multiply(BD.MIL).divide(pointNew, MathContext.DECIMAL64);
            BigDecimal TKNperMillionNew = tokenBalanceNew.multiply(BD.MIL).divide(pointNew, MathContext.DECIMAL64);
            
            this.OCAbalance = new BigDecimal( cfcBalanceNew.toBigInteger() );
            this.TokenBalance = new BigDecimal( tokenBalanceNew.toBigInteger() );
            this.Points = new BigDecimal( pointNew.toBigInteger() ); 


            // Takes the one-week path when the block a week back is at or after the starting
            // block, that is, when the pool existed for the whole week.
            if(blockNumberOneWeekAgo.compareTo(startingBlock) != -1){
                List<Type> dataOld = DEXread.liquidity(this.Address, blockNumberOneWeekAgo);
                BigDecimal tokenBalanceOld = new BigDecimal( (BigInteger) dataOld.get(0).getValue() );
                BigDecimal cfcBalanceOld = new BigDecimal( (BigInteger) dataOld.get(1).getValue() );
                BigDecimal pointOld = new BigDecimal( (BigInteger) dataOld.get(2).getValue() );
                BigDecimal OCAperMillionOld = cfcBalanceOld.multiply(BD.MIL).divide(pointOld, MathContext.DECIMAL64);
                BigDecimal TKNperMillionOld = tokenBalanceOld.multiply(BD.MIL).divide(pointOld, MathContext.DECIMAL64);
                
                // Percent growth per side over the week; e.g. OCA per million going from 100 to
                // 101 and token per million from 200 to 202 each give 1, summing to 2, which times
                // 52.143 weeks gives 104.286.
                BigDecimal OCAapy = (OCAperMillionNew.subtract(OCAperMillionOld)).divide(OCAperMillionOld, MathContext.DECIMAL64).multiply(BD.HUNDRED,MathContext.DECIMAL64);
                BigDecimal TKNapy = (TKNperMillionNew.subtract(TKNperMillionOld)).divide(TKNperMillionOld, MathContext.DECIMAL64).multiply(BD.HUNDRED,MathContext.DECIMAL64);

                BigDecimal finalAPY = OCAapy.add(TKNapy);
                
                return finalAPY.multiply(weeksInAYear).round(MathContext.DECIMAL32);

            }else{
                // pool younger than a week: annualise the growth since the starting block, which
                // is none in the block that made the pool
                if(currentBlockNumber.equals(startingBlock))
                    return BD.ZERO;
                // Compares against the block after the starting block instead of a week back.
                List<Type> dataOld = DEXread.liquidity(this.Address,startingBlock.add(BI.ONE));
                BigDecimal tokenBalanceOld = new BigDecimal( (BigInteger) dataOld.get(0).getValue() );
                BigDecimal cfcBalanceOld = new BigDecimal( (BigInteger) dataOld.get(1).getValue() );
                BigDecimal pointOld = new BigDecimal( (BigInteger) dataOld.get(2).getValue() );
                BigDecimal OCAperMillionOld = cfcBalanceOld.multiply(BD.MIL).divide(pointOld, MathContext.DECIMAL64);
                BigDecimal TKNperMillionOld = tokenBalanceOld.multiply(BD.MIL).divide(pointOld, MathContext.DECIMAL64);
                
                BigDecimal OCAapy = (OCAperMillionNew.subtract(OCAperMillionOld)).divide(OCAperMillionOld, MathContext.DECIMAL64).multiply(BD.HUNDRED, MathContext.DECIMAL64);
                BigDecimal TKNapy = (TKNperMillionNew.subtract(TKNperMillionOld)).divide(TKNperMillionOld, MathContext.DECIMAL64).multiply(BD.HUNDRED, MathContext.DECIMAL64);
                BigDecimal finalAPY = OCAapy.add(TKNapy);

                // Integer division truncates the annualising factor. Elapsed blocks times
                // blockTime gives the seconds since the starting block.
                BigInteger epochsInYear = BI.YEAR.divide( (currentBlockNumber.subtract(startingBlock)).multiply(BigInteger.valueOf(blockTime)) );
                // E.g. 1000 blocks since the start at blockTime 2 make 2000 seconds, so the summed
                // percent is multiplied by BI.YEAR / 2000 with the remainder dropped.
                return finalAPY.multiply(new BigDecimal(epochsInYear)).round(MathContext.DECIMAL32);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed block number read reports an APY of zero rather than failing the refresh loop.
            return BD.ZERO;
        }
    }
}
