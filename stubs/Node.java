/*
 * Stand-in for the Ethereum JSON-RPC node that the service reaches through RPC_URL. It is not a
 * node and runs no contract: it serves one chain described in a JSON file (by default
 * stubs/chain.json), with the head block, each token's symbol and decimals, each DEX pool's
 * liquidity by block, and the DEX contract's events as logs, and answers only the methods that the
 * service calls. The file is read again when it changes, so appending an event and raising head
 * brings a new block in.
 * Start by hand: mvn -q test-compile exec:java@node -Dexec.args="CHAIN_FILE PORT"
 */
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.TypeEncoder;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.utils.Numeric;

import com.sun.net.httpserver.HttpServer;

public class Node {
    /**
     * Topic 0 of each DEX event, as Main.Ready matches them.
     */
    static Map<String, String> EVENTS = Map.of(
            "Swap", "0xcd3829a3813dc3cdd188fd3d01dcf3268c16be2fdd2dd21d0665418816e46062",
            "Transfer", "0xd1398bee19313d6bf672ccb116e51f4a1a947e91c757907f51fbb5b5e56c698f",
            "WithdrawLiquidity", "0x9981da2583b514f3a4dfcecf1d7b984a0d27c74837920d6728dbc6a3ea9b1ffe",
            "AddLiquidity", "0x668256213e6a9a0247adc238fcbf44cc6b98921642fca93479c5dc3873660837",
            "SetLiquidity", "0x5d48cdad5f07a6fabb930ffe2a8791807787ff15f3e3ec6af2558505dcba807b");

    /**
     * An installed log filter: its eth_newFilter parameters and the indexes of the events it has
     * handed on.
     */
    record Filter(JSONObject params, Set<Integer> handed) {}

    static File file;
    static long modified;
    static JSONObject chain;
    /**
     * Filters here never expire, unlike a real node, which drops one left unpolled for some
     * minutes.
     */
    static Map<BigInteger, Filter> filters = new HashMap<>();
    static long lastFilter;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : "stubs/chain.json", args.length > 1 ? Integer.parseInt(args[1]) : 8545);
    }

    public static HttpServer start(String chainFile, int port) throws IOException {
        file = new File(chainFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            JSONObject reply = new JSONObject();
            reply.put("jsonrpc", "2.0");
            try {
                JSONObject request = (JSONObject) new JSONParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply.put("id", request.get("id"));
                reply.put("result", answer((String) request.get("method"), (JSONArray) request.get("params")));
            } catch (Exception e) {
                JSONObject error = new JSONObject();
                // -32000 only for a lost filter, which web3j then installs again.
                error.put("code", e instanceof UnsupportedOperationException ? -32601 : e instanceof NoSuchElementException ? -32000 : -32603);
                error.put("message", String.valueOf(e.getMessage()));
                reply.put("error", error);
            }
            byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Stand-in node on http://localhost:" + port + " serving " + chainFile);
        return server;
    }

    static Object answer(String method, JSONArray params) throws Exception {
        if (file.lastModified() != modified) {
            long time = file.lastModified();
            try (FileReader reader = new FileReader(file)) {
                chain = (JSONObject) new JSONParser().parse(reader);
            }
            modified = time;
        }
        long head = number(chain.get("head"));
        switch (method) {
            case "eth_blockNumber":
                return Numeric.encodeQuantity(BigInteger.valueOf(head));
            case "eth_getBlockByNumber":
                JSONObject block = new JSONObject();
                block.put("number", Numeric.encodeQuantity(BigInteger.valueOf(block(params.get(0), head))));
                // A real node's block also carries its hash, timestamp and more; this one gives
                // only the number and no transactions.
                block.put("transactions", new JSONArray());
                return block;
            case "eth_call":
                return call((JSONObject) params.get(0), block(params.get(1), head));
            case "eth_newFilter":
                BigInteger id = BigInteger.valueOf(++lastFilter);
                filters.put(id, new Filter((JSONObject) params.get(0), new HashSet<>()));
                return Numeric.encodeQuantity(id);
            case "eth_getFilterLogs":
                return logs(filter(params), head, false);
            case "eth_getFilterChanges":
                return logs(filter(params), head, true);
            case "eth_uninstallFilter":
                return filters.remove(Numeric.toBigInt((String) params.get(0))) != null;
            default:
                throw new UnsupportedOperationException("the method " + method + " does not exist");
        }
    }

    /**
     * symbol() and decimals() of a token of the file, and liquidity(address) of the DEX contract:
     * the pool's last row at or before the block, zeros before its first.
     */
    static String call(JSONObject tx, long block) {
        String to = ((String) tx.get("to")).toLowerCase();
        String data = (String) tx.get("data");
        String selector = data.substring(0, 10);
        JSONObject token = (JSONObject) ((JSONObject) chain.get("tokens")).get(to);
        if (selector.equals("0xb8c876b1") && to.equalsIgnoreCase(Main.DEXcontract)) {
            Type[] state = {Uint256.DEFAULT, Uint256.DEFAULT, Uint256.DEFAULT};
            JSONArray rows = (JSONArray) ((JSONObject) chain.get("pools")).getOrDefault("0x" + data.substring(34, 74), new JSONArray());
            for (Object r : rows) {
                JSONArray row = (JSONArray) r;
                if (number(row.get(0)) <= block)
                    for (int i = 0; i < 3; i++)
                        state[i] = new Uint256(new BigInteger(row.get(i + 1).toString()));
            }
            return "0x" + FunctionEncoder.encodeConstructor(Arrays.asList(state));
        } else if (token != null && selector.equals("0x95d89b41")) {
            return "0x" + FunctionEncoder.encodeConstructor(List.of(new Utf8String((String) token.get("symbol"))));
        } else if (token != null && selector.equals("0x313ce567")) {
            return "0x" + FunctionEncoder.encodeConstructor(List.of(new Uint256(number(token.get("decimals")))));
        }
        throw new IllegalStateException("execution reverted");
    }

    static Filter filter(JSONArray params) {
        Filter filter = filters.get(Numeric.toBigInt((String) params.get(0)));
        if (filter == null)
            throw new NoSuchElementException("filter not found");
        return filter;
    }

    /**
     * The logs of the events in the filter's blocks, up to the head. eth_getFilterLogs gives them
     * all; eth_getFilterChanges only those that the filter has not handed on yet.
     */
    static JSONArray logs(Filter filter, long head, boolean changes) {
        long from = block(filter.params().get("fromBlock"), head);
        long to = Math.min(block(filter.params().get("toBlock"), head), head);
        Object address = filter.params().get("address");
        JSONArray events = (JSONArray) chain.get("events");
        JSONArray logs = new JSONArray();
        for (int i = 0; i < events.size(); i++) {
            JSONObject event = (JSONObject) events.get(i);
            long number = number(event.get("block"));
            // Filter topics are ignored and the address only has to contain the DEX contract,
            // unlike a real node, which matches both exactly.
            boolean matches = number >= from && number <= to
                    && (address == null || address.toString().toLowerCase().contains(Main.DEXcontract.toLowerCase()));
            if (matches && (filter.handed().add(i) || !changes))
                logs.add(log(event));
        }
        return logs;
    }

    /**
     * The DEX contract's log of an event: addresses as 32-byte topics after the event's hash, the
     * token address and amounts as 32-byte data words.
     */
    static JSONObject log(JSONObject event) {
        String name = (String) event.get("event");
        JSONArray topics = new JSONArray();
        topics.add(EVENTS.get(name));
        List<String> keys = name.equals("Swap") ? List.of("sender", "from", "to")
                : name.equals("Transfer") ? List.of("from", "to") : List.of("sender", "token");
        for (String key : keys)
            topics.add("0x" + TypeEncoder.encode(new Address((String) event.get(key))));
        String data = name.equals("Swap") ? "" : TypeEncoder.encode(new Uint256(new BigInteger(event.get("amount").toString())));
        if (name.equals("Transfer"))
            data = TypeEncoder.encode(new Address((String) event.get("token"))) + data;
        if (name.equals("SetLiquidity"))
            data = TypeEncoder.encode(Uint256.DEFAULT) + data;
        JSONObject log = new JSONObject();
        log.put("address", Main.DEXcontract);
        log.put("blockNumber", Numeric.encodeQuantity(BigInteger.valueOf(number(event.get("block")))));
        log.put("data", "0x" + data);
        log.put("topics", topics);
        return log;
    }

    static long block(Object param, long head) {
        // Only "latest" or a hex number is taken here; a real node also accepts tags such as
        // "earliest" and "pending".
        return param == null || param.equals("latest") ? head : Numeric.decodeQuantity((String) param).longValue();
    }

    static long number(Object value) {
        return ((Number) value).longValue();
    }
}
