/*
 * Serves pool statistics over HTTP from state kept in memory and filled by replaying the DEX
 * contract's event logs. main sets the port and CORS headers, then starts two threads: one runs
 * Ready and one runs Token.Ready. It then registers the GET routes. Ready reads logs in windows of
 * BlocksPerRead blocks from StartingBlock and sends each log, by its first topic, to User.add/sub,
 * a Token's trade count, or a new Token. Once the head is near, it switches to an open-ended
 * filter, then runs TokenData.load and Token.Ready. getStats also refreshes the static TVL that
 * /tvl returns.
 */
import static spark.Spark.*;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.EthFilter;
import org.web3j.protocol.core.methods.response.EthBlock;
import org.web3j.protocol.http.HttpService;

public class Main {
    /**
     * The RPC endpoint comes from the RPC_URL environment variable, with a built-in endpoint as
     * the fallback.
     */
    public static Web3j web3j = Web3j.build(new HttpService(System.getenv().getOrDefault("RPC_URL", "https://rinkeby.infura.io/v3/YOUR_INFURA_PROJECT_ID")));

    /**
     * Sender of every eth_call made by DEXread.
     */
    public static String address = "0x70Aa91268c52BA0e3B5840617bdDB95Ce624BF73";
    /**
     * Source of all logs read by Ready and target of DEXread.liquidity.
     */
    public static String DEXcontract = "0xF874911639e7e75E29FB400937987A8953061C7E";
    /**
     * Marks the OCA side of a swap; the trade is counted for the other side's token.
     */
    public static String OCAcontract = "0xACE9e1ADae48E9BAefaD1eF011C6442D47c82Be5";
    public static String SCcontract = "0x7D48972Ec661ece49e829623a2Df6cC3fD47483B";

    /**
     * First block still to be read. Ready advances it by BlocksPerRead after each fixed window.
     */
    public static BigInteger StartingBlock = BigInteger.valueOf(10995782);
    public static BigInteger BlocksPerRead = BigInteger.valueOf(10000);

    /**
     * Zero until getStats has run once.
     */
    public static BigDecimal TVL = BD.ZERO;

    static int getHerokuAssignedPort() {
        ProcessBuilder processBuilder = new ProcessBuilder();
        if (processBuilder.environment().get("PORT") != null) {
            // Integer.parseInt throws NumberFormatException if PORT is not a number, stopping main
            // before any route is set.
            return Integer.parseInt(processBuilder.environment().get("PORT"));
        }
        return 4567; //return default port if heroku-port isn't set (i.e. on localhost)
    }

    public static void main(String[] args) {

        port(getHerokuAssignedPort());

        // Runs after every route, so every response can be read from any origin.
        after((request, response) -> {
            response.header("Access-Control-Allow-Origin", "*");
            response.header("Access-Control-Allow-Methods", "GET");
        });

        Thread t = new Thread(){
            public void run() {
                // An exception stops the sync for good: it is printed and the thread ends without
                // retrying.
                try{
                    Ready();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
        // start the event filter thread
        t.start();

        Thread t2 = new Thread(){
            public void run() {
                try{
                    // Runs Token.Ready alongside the log sync. Ready calls Token.Ready again once
                    // its first replay is done.
                    Token.Ready();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
        t2.start();

        get("/stats", (req, res) -> {
            try{
                System.out.println("ok");
                return getStats();
            }catch(Exception e){
                e.printStackTrace();
                return "There was an error, check the server for the error msg";
            }
        });

        get("/portfolio/", (req, res) -> {
            try{
                // A missing user parameter throws here and the route answers "Error". Lowercasing
                // matches the keys built from log topics.
                String address = req.queryParams("user").toLowerCase();
                return getPortfolio(address);
            }catch(Exception e){
                e.printStackTrace();
                return "Error";
            }
        });

        get("/tvl", (req, res) -> {
            // Stays zero until /stats has been requested, because only getStats writes TVL.
            return TVL; // last value computed by getStats
        });

        get("/image/", (req, res) -> {
            // The address is lowercased and trimmed to match Token.Tokens keys. This route has no
            // try block, so a missing token parameter throws out of the handler.
            String address = req.queryParams("token").toLowerCase().trim();
            System.out.println("The address: '"+address+"'");
            return getTokenImage(address);
        });
    }

    /**
     * Loops until the head is in reach. Each pass reads the head block and compares it with
     * StartingBlock + BlocksPerRead. For example, with start 10995782 and window 10000, a head of
     * 11000000 is below 11005782, so the live branch runs. A head of exactly 11005782 gives
     * compareTo 0, so one more fixed window 10995782–11005781 is read first.
     */
    public static void Ready() throws InterruptedException {
        while(true){
            EthBlock.Block latest = null;
            try {
                latest = web3j.ethGetBlockByNumber(DefaultBlockParameterName.LATEST, true).send().getBlock();
            } catch (IOException e) {
                e.printStackTrace();
                // The node could not be reached: read the head again in a second.
                Thread.sleep(1000);
                continue;
            }
            BigInteger latestBlock = latest.getNumber();
            EthFilter filter;
            // compareTo returns 1 only when the window's end lies past the head.
            if(StartingBlock.add(BlocksPerRead).compareTo(latestBlock) == 1){
                System.out.println("Reading");
                System.out.println();
                // Open-ended filter: from StartingBlock on, with no upper bound, only logs emitted
                // by DEXcontract.
                filter = new EthFilter(DefaultBlockParameter.valueOf(StartingBlock), DefaultBlockParameterName.LATEST, DEXcontract);

                web3j.ethLogFlowable(filter).subscribe(log -> {
                    System.out.println("Event received");
                    // Topic 0 identifies the event; the trailing comments name the kind each
                    // constant is handled as.
                    if(log.getTopics().get(0).equalsIgnoreCase("0xcd3829a3813dc3cdd188fd3d01dcf3268c16be2fdd2dd21d0665418816e46062")){// swap
                        System.out.println("Swap event captured");
                        // A topic is "0x" plus 64 hex digits. An address fills the last 20 bytes,
                        // so characters 26–66 (2 for "0x" + 24 of zero padding) are its 40 hex
                        // digits.
                        String from = "0x"+log.getTopics().get(2).substring(26, 66);
                        String to = "0x"+log.getTopics().get(3).substring(26, 66);
                        // One side of a swap is the OCA contract, and the trade count goes to the
                        // other side's token. A token with no pool here is passed over.
                        Token token = Token.Tokens.get(from.equalsIgnoreCase(OCAcontract) ? to : from);
                        if(token != null)
                            token.Trades++;
                    } else if(log.getTopics().get(0).equalsIgnoreCase("0xd1398bee19313d6bf672ccb116e51f4a1a947e91c757907f51fbb5b5e56c698f")){// transfer
                        System.out.println("Transfer event captured");
                        String from = "0x" + log.getTopics().get(1).substring(26, 66);
                        String to = "0x" + log.getTopics().get(2).substring(26, 66);
                        // Data is "0x" then 64-digit words. 26–66 is the address in the first
                        // word, and 66–130 is the second word read as an unsigned hex number.
                        String tokenAddress = "0x" + log.getData().substring(26, 66);
                        BigInteger value = new BigInteger(log.getData().substring(66, 130), 16);

                        // A transfer moves points: taken from the sender first, then given to the
                        // receiver.
                        User.sub(from, tokenAddress, value);
                        User.add(to, tokenAddress, value);
                    } else if(log.getTopics().get(0).equalsIgnoreCase("0x9981da2583b514f3a4dfcecf1d7b984a0d27c74837920d6728dbc6a3ea9b1ffe")){// WithdrawLiquidity
                        System.out.println("WithdrawLiquidity event captured");
                        String sender = "0x" + log.getTopics().get(1).substring(26, 66);
                        String tokenAddress = "0x" + log.getTopics().get(2).substring(26, 66);
                        // The amount is the first data word, characters 2–66.
                        BigInteger value = new BigInteger(log.getData().substring(2, 66), 16);

                        User.sub(sender, tokenAddress, value);
                    } else if(log.getTopics().get(0).equalsIgnoreCase("0x668256213e6a9a0247adc238fcbf44cc6b98921642fca93479c5dc3873660837")){// Addliquidity
                        System.out.println("AddLiquidity event captured");
                        String sender = "0x" + log.getTopics().get(1).substring(26, 66);
                        String tokenAddress = "0x" + log.getTopics().get(2).substring(26, 66);

                        BigInteger value = new BigInteger(log.getData().substring(2, 66), 16);

                        User.add(sender, tokenAddress, value);
                    } else if(log.getTopics().get(0).equalsIgnoreCase("0x5d48cdad5f07a6fabb930ffe2a8791807787ff15f3e3ec6af2558505dcba807b")){// SetLiquidity
                        System.out.println("SetLiquidity event captured");
                        String sender = "0x" + log.getTopics().get(1).substring(26, 66);
                        String tokenAddress = "0x" + log.getTopics().get(2).substring(26, 66);

                        // Unlike Add and Withdraw, SetLiquidity takes its amount from the second
                        // data word.
                        BigInteger value = new BigInteger(log.getData().substring(66, 130), 16);

                        User.add(sender, tokenAddress, value);

                        // Builds a Token for the pool's token with the block in which the pool was
                        // set.
                        new Token(tokenAddress, log.getBlockNumber());
                    }
                }, error -> {
                    System.out.println("Error: "+error);
                    error.printStackTrace();
                });
                // subscribe handles the logs up to the head before it returns; newer ones arrive
                // from the filter's polling, after this line and after TokenData.load.
                System.out.println("Sync finished");
                // Runs after the replay up to the head, so token details are loaded for the tokens
                // already seen.
                TokenData.load();// load token details
                Token.Ready();
                // Leaves the loop for good; later logs are handled only by the live subscription.
                break;
            }
            // A fixed window of BlocksPerRead blocks, ending one block before the next window's
            // start.
            filter = new EthFilter(DefaultBlockParameter.valueOf(StartingBlock), DefaultBlockParameter.valueOf(StartingBlock.add(BlocksPerRead).subtract(BI.ONE)), DEXcontract);
            System.out.println("Syncing");
            System.out.println();
            // Same dispatch as the live branch. A change to one handler needs the same change in
            // the other, or replayed and live logs would be counted differently.
            web3j.ethLogFlowable(filter).subscribe(log -> {
                System.out.println("Event received");
                if(log.getTopics().get(0).equalsIgnoreCase("0xcd3829a3813dc3cdd188fd3d01dcf3268c16be2fdd2dd21d0665418816e46062")){// swap
                    System.out.println("Swap event captured");
                    String from = "0x"+log.getTopics().get(2).substring(26, 66);
                    String to = "0x"+log.getTopics().get(3).substring(26, 66);
                    Token token = Token.Tokens.get(from.equalsIgnoreCase(OCAcontract) ? to : from);
                    if(token != null)
                        token.Trades++;
                } else if(log.getTopics().get(0).equalsIgnoreCase("0xd1398bee19313d6bf672ccb116e51f4a1a947e91c757907f51fbb5b5e56c698f")){// transfer
                    System.out.println("Transfer event captured");
                    String from = "0x" + log.getTopics().get(1).substring(26, 66);
                    String to = "0x" + log.getTopics().get(2).substring(26, 66);
                    String tokenAddress = "0x" + log.getData().substring(26, 66);
                    BigInteger value = new BigInteger(log.getData().substring(66, 130), 16);

                    User.sub(from, tokenAddress, value);
                    User.add(to, tokenAddress, value);
                } else if(log.getTopics().get(0).equalsIgnoreCase("0x9981da2583b514f3a4dfcecf1d7b984a0d27c74837920d6728dbc6a3ea9b1ffe")){// WithdrawLiquidity
                    System.out.println("WithdrawLiquidity event captured");
                    String sender = "0x" + log.getTopics().get(1).substring(26, 66);
                    String tokenAddress = "0x" + log.getTopics().get(2).substring(26, 66);
                    BigInteger value = new BigInteger(log.getData().substring(2, 66), 16);

                    User.sub(sender, tokenAddress, value);
                } else if(log.getTopics().get(0).equalsIgnoreCase("0x668256213e6a9a0247adc238fcbf44cc6b98921642fca93479c5dc3873660837")){// Addliquidity
                    System.out.println("AddLiquidity event captured");
                    String sender = "0x" + log.getTopics().get(1).substring(26, 66);
                    String tokenAddress = "0x" + log.getTopics().get(2).substring(26, 66);

                    BigInteger value = new BigInteger(log.getData().substring(2, 66), 16);

                    User.add(sender, tokenAddress, value);
                } else if(log.getTopics().get(0).equalsIgnoreCase("0x5d48cdad5f07a6fabb930ffe2a8791807787ff15f3e3ec6af2558505dcba807b")){// SetLiquidity
                    System.out.println("SetLiquidity event captured");
                    String sender = "0x" + log.getTopics().get(1).substring(26, 66);
                    String tokenAddress = "0x" + log.getTopics().get(2).substring(26, 66);

                    BigInteger value = new BigInteger(log.getData().substring(66, 130), 16);

                    System.out.println(sender);
                    User.add(sender, tokenAddress, value);

                    new Token(tokenAddress, log.getBlockNumber());
                }
            }, error -> {
                System.out.println("Error: "+error);
                error.printStackTrace();
            });
            // subscribe has handled the window's logs before it returns, so the windows are read
            // in order.
            StartingBlock = StartingBlock.add(BlocksPerRead);
        }
    }

    /**
     * Builds one JSON object per entry in Token.Tokens, naming each as "OCA-" plus its symbol. It
     * sums every non-null token TVL and stores that sum in the static TVL served by /tvl.
     */
    public static JSONArray getStats(){
        JSONArray output = new JSONArray();
        // loop through all token objects and add their info
        BigDecimal tvl = BD.ZERO;
        for(String tkn: Token.Tokens.keySet()){
            Token token = Token.Tokens.get(tkn);
            JSONObject object = new JSONObject();
            object.put("name","OCA-"+token.Symbol);
            object.put("image",token.Image);
            object.put("APY",token.APY);
            object.put("TVL",token.TVL);
            object.put("trades",token.Trades);
            object.put("address",token.Address);
            object.put("website", token.Website);
            object.put("discord", token.Discord);
            object.put("twitter", token.Twitter);
            output.add(object);

            // A null TVL is left out of the sum instead of making add throw.
            if(token.TVL != null)
                tvl = tvl.add(token.TVL);
        }
        TVL = tvl;
        return output;
    }

    /**
     * Returns one entry per pool the user holds points in, or an empty array for an address that
     * has none. The user's points over the pool's total points give their share of each pool
     * balance.
     */
    public static JSONArray getPortfolio(String user){
        JSONArray output = new JSONArray();
        // loop through the user's tokens and add their info

        User u = User.Users.get(user);
        if(u == null)
            return output;
        for(String tkn: u.Points.keySet()) {
            Token token = Token.Tokens.get(tkn);
            JSONObject object = new JSONObject();
            object.put("name", "OCA-" + token.Symbol);
            object.put("image", token.Image);
            object.put("APY", token.APY);
            object.put("Points", u.Points.get(token.Address));
            // Example: 50 of 200 points and an OCA balance of 4×10^18 give 50 × 4×10^18 / 200 =
            // 10^18, then 1 after dividing by 10^18. DECIMAL128 keeps 34 significant digits, so a
            // division that doesn't end, like 1/3, is rounded instead of throwing
            // ArithmeticException.
            object.put("OCA_balance", u.Points.get(token.Address).multiply(token.OCAbalance).divide(token.Points, MathContext.DECIMAL128).divide(BD.TEN.pow(18), MathContext.DECIMAL128));
            // The token side is scaled by its own decimals, while the OCA side above always uses
            // 18.
            object.put("Token_balance", u.Points.get(token.Address).multiply(token.TokenBalance).divide(token.Points, MathContext.DECIMAL128).divide(BD.TEN.pow(token.Decimals), MathContext.DECIMAL128));
            // The same example, 50 of 200 points, gives a pool share of 25 (percent).
            object.put("pool_share", u.Points.get(token.Address).multiply(BD.HUNDRED).divide(token.Points, MathContext.DECIMAL128));
            object.put("token_decimals", token.Decimals);
            object.put("address", token.Address);
            object.put("website", token.Website);
            object.put("discord", token.Discord);
            object.put("twitter", token.Twitter);
            output.add(object);
        }
        return output;
    }

    /**
     * Reports success true with the image only when the token is known and has one. Any other case
     * gives success false, and an exception gives null.
     */
    public static JSONObject getTokenImage(String tkn) {
        try {
            JSONObject object = new JSONObject();
            Token t = Token.Tokens.get(tkn);
            if(t != null && t.Image != null){
                object.put("success", true);
                object.put("image", t.Image);
            } else
                object.put("success", false);
            return object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
