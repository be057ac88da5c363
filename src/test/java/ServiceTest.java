import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The service as Main starts it, against the stand-in node serving stubs/chain.json on RPC_URL;
 * the expected figures are worked out by hand from that file.
 */
class ServiceTest {
    /**
     * ETH is keyed by the zero address, and the service's maps use it as any other token.
     */
    static String ETH = "0x0000000000000000000000000000000000000000";
    static String WBTC = "0x4c47e4d37870b9302dcd58d008a00e8d186d8270";
    static String USDC = "0x7d48972ec661ece49e829623a2df6cc3fd47483b";
    static String DAI = "0x5555555555555555555555555555555555555555";
    static String C = "0x3333333333333333333333333333333333333333";
    static HttpServer node;

    @BeforeAll
    static void start() throws Exception {
        // The service starts before its node is up; the sync reads the head again until it answers.
        Main.main(new String[0]);
        spark.Spark.awaitInitialization();
        // The pause makes the first head reads fail, so the retry path of the sync is exercised.
        Thread.sleep(2000);
        // The node takes the port from RPC_URL so the service reaches it; the server is kept so a
        // test can stop it.
        node = Node.start("stubs/chain.json", URI.create(System.getenv("RPC_URL")).getPort());
        awaitReady(60000, "the sync and the first refresh did not end");
    }

    static void awaitReady(long millis, String failure) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 200 ms; once the deadline has passed, assertTrue fails with the given
        // message.
        while (!ready()) {
            assertTrue(System.currentTimeMillis() < end, failure);
            Thread.sleep(200);
        }
    }

    static boolean ready() {
        // Holding the map's monitor keeps writers that lock the same map from changing it
        // mid-check.
        synchronized (Token.Tokens) {
            // Exactly three images: ETH, WBTC and USDC get one, DAI none.
            return Token.Tokens.size() == 4 && Token.Tokens.values().stream().allMatch(t -> t.APY != null && t.TVL != null)
                    && Token.Tokens.values().stream().filter(t -> t.Image != null).count() == 3;
        }
    }

    static HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + System.getenv("PORT") + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static String token(String address) {
        Token t = Token.Tokens.get(address);
        return t.Symbol + " " + t.Decimals + " " + t.Trades;
    }

    @Test
    void syncFollowsTheDexLogs() {
        // A swap of a token with no pool, in a catch-up window and in the open one, is passed over
        // and the logs after it are still read.
        assertEquals(Map.of(ETH, new BigDecimal(70), USDC, new BigDecimal(1000), DAI, new BigDecimal(10)), User.Users.get("0x1111111111111111111111111111111111111111").Points);
        // 7 added at 11005782, the first block of the second window, and 7 withdrawn: none left.
        assertEquals(Map.of(), User.Users.get("0x2222222222222222222222222222222222222222").Points);
        assertEquals(Map.of(ETH, new BigDecimal(30), WBTC, new BigDecimal(75)), User.Users.get(C).Points);
        // One swap from OCA to ETH and one from USDC to OCA.
        assertEquals("ETH 18 1", token(ETH));
        assertEquals("WBTC 8 0", token(WBTC));
        assertEquals("USDC 18 1", token(USDC));
        assertEquals("DAI 18 0", token(DAI));
    }

    @Test
    void tokenDataLinksTheKnownTokens() {
        assertEquals("https://ethereum.org/en/ https://s2.coinmarketcap.com/static/img/coins/64x64/1027.png", Token.Tokens.get(ETH).Website + " " + Token.Tokens.get(ETH).Image);
        assertEquals("https://bitcoin.org/en/ https://s2.coinmarketcap.com/static/img/coins/64x64/1.png", Token.Tokens.get(WBTC).Website + " " + Token.Tokens.get(WBTC).Image);
        assertEquals("https://www.centre.io/usdc https://s2.coinmarketcap.com/static/img/coins/64x64/3408.png", Token.Tokens.get(USDC).Website + " " + Token.Tokens.get(USDC).Image);
    }

    static String figures(String address) {
        Token t = Token.Tokens.get(address);
        // stripTrailingZeros makes the check independent of the scale the service computes with.
        return t.APY.stripTrailingZeros().toPlainString() + " " + t.TVL.stripTrailingZeros().toPlainString();
    }

    /**
     * At 2 per OCA with both sides of equal worth, TVL is 4 times the OCA in a pool: 22000 OCA
     * gives 88000.
     */
    @Test
    void refreshReadsPriceApyAndTvlFromThePools() throws Exception {
        // 1960 USDC for 980 OCA in the stable-coin pool.
        assertEquals(0, new BigDecimal(2).compareTo(Token.OCAprice));
        // Older than a week: both sides grew 10% a point in the week, (10 + 10) * 52.143.
        assertEquals("1042.86 88000", figures(ETH));
        // Both sides fell 2% a point: -4 * 52.143, its sign flipped.
        assertEquals("208.572 3920", figures(USDC));
        // 100000 blocks old: both sides grew 2% a point, 4 * (31536000 / 200000 seconds, truncated).
        assertEquals("628 183600", figures(WBTC));
        // Made in the head block: no growth yet.
        assertEquals("0 4000", figures(DAI));

        // The node is away for a round, then back: the refresh goes on.
        node.stop(0);
        Thread.sleep(11000);
        node = Node.start("stubs/chain.json", URI.create(System.getenv("RPC_URL")).getPort());
        // Cleared TVLs let awaitReady pass only after a refresh that ran with the node back.
        Token.Tokens.values().forEach(t -> t.TVL = null);
        awaitReady(15000, "the refresh stopped");
    }

    @Test
    void statsListTheTokensAndTvlIsTheirSum() throws Exception {
        Map<String, String> stats = new HashMap<>();
        for (Object o : (JSONArray) new JSONParser().parse(get("/stats").body())) {
            JSONObject t = (JSONObject) o;
            stats.put((String) t.get("name"), t.get("APY") + " " + t.get("TVL") + " " + t.get("trades"));
        }
        assertEquals(Map.of("OCA-ETH", "1042.86 88000 1", "OCA-USDC", "208.572 3920 1", "OCA-WBTC", "628.0 183600 0", "OCA-DAI", "0 4000 0"), stats);
        // The sum of the four pools: 88000 + 3920 + 183600 + 4000 = 279520.
        assertEquals("279520", get("/tvl").body());
    }

    @Test
    void portfolioGivesTheUsersShares() throws Exception {
        Map<String, String> portfolio = new HashMap<>();
        for (Object o : (JSONArray) new JSONParser().parse(get("/portfolio/?user=" + C).body())) {
            JSONObject t = (JSONObject) o;
            portfolio.put((String) t.get("name"), t.get("Points") + " " + t.get("OCA_balance") + " " + t.get("Token_balance") + " " + t.get("pool_share"));
        }
        // C holds 30% of the ETH pool, 30% of 22000 OCA being 6600, and all of the WBTC pool's
        // 45900 OCA.
        assertEquals(Map.of("OCA-ETH", "30 6600 3.3 30", "OCA-WBTC", "75 45900 1.53 100"), portfolio);
        // A user with no points gets an empty list, and a request without a user gets the text
        // Error.
        assertEquals("[]", get("/portfolio/?user=0x4444444444444444444444444444444444444444").body());
        assertEquals("Error", get("/portfolio/").body());
    }

    @Test
    void imageAnswersWithTheCorsHeaders() throws Exception {
        // The address is sent upper-cased to show the lookup ignores case.
        HttpResponse<String> known = get("/image/?token=" + WBTC.toUpperCase());
        JSONObject image = (JSONObject) new JSONParser().parse(known.body());
        assertEquals("true https://s2.coinmarketcap.com/static/img/coins/64x64/1.png", image.get("success") + " " + image.get("image"));
        assertEquals("* GET", known.headers().firstValue("Access-Control-Allow-Origin").get() + " " + known.headers().firstValue("Access-Control-Allow-Methods").get());
        // An unknown token gives only the failure flag, with no image field.
        assertEquals("{\"success\":false}", get("/image/?token=0x4444444444444444444444444444444444444444").body());
    }
}
