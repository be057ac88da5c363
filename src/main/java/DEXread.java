/*
 * Reads values from contracts with read-only eth_calls through the client shared with Main. Each
 * method ABI-encodes a function with no side effects and sends it from Main.address. It then
 * decodes the reply against the function's declared outputs. symbol and decimals query a token
 * contract directly. Both liquidity overloads ask Main.DEXcontract about a token, either at a
 * given block or at the latest one. A failed request to the node is rethrown unchecked, so callers
 * need no IOException handling.
 */
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthCall;

public class DEXread {
    /**
     * Takes Main.web3j when this class is initialised, so it is the same client and endpoint that
     * Main uses.
     */
    public static Web3j web3j = Main.web3j;

    /**
     * Calls symbol() on the token contract at the latest block and returns the single decoded
     * string as plain text.
     */
    public static String symbol(String address) {
        Function function = new Function("symbol",
                Arrays.asList(),
                Arrays.asList(new TypeReference<Utf8String>() {}));
        String encodedFunction = FunctionEncoder.encode(function);

        // A failed call to the node is thrown on as an UncheckedIOException.
        EthCall ethCall = null;
        try {
            ethCall = web3j.ethCall(
                    Transaction.createEthCallTransaction(Main.address, address, encodedFunction),
                    DefaultBlockParameterName.LATEST).send();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Decodes the reply a first time only to print it; the return line decodes it again.
        System.out.println("Here: "+ FunctionReturnDecoder.decode(ethCall.getValue(), function.getOutputParameters()).toString());
        // get(0) is the only output declared, the Utf8String.
        return FunctionReturnDecoder.decode(ethCall.getValue(), function.getOutputParameters()).get(0).toString();
    }

    /**
     * Calls decimals() on the token at the latest block. The output is declared as uint256; a
     * smaller uint is still padded to one 32-byte ABI word, so it decodes the same way.
     */
    public static BigDecimal decimals(String address) {
        Function function = new Function("decimals",
                Arrays.asList(),
                Arrays.asList(new TypeReference<Uint256>() {}));
        String encodedFunction = FunctionEncoder.encode(function);

        EthCall ethCall = null;
        try {
            ethCall = web3j.ethCall(
                    Transaction.createEthCallTransaction(Main.address, address, encodedFunction),
                    DefaultBlockParameterName.LATEST).send();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A Uint256 value is a BigInteger, so the result is a BigDecimal with scale 0, e.g. 18.
        return new BigDecimal(((BigInteger) FunctionReturnDecoder.decode(ethCall.getValue(), function.getOutputParameters()).get(0).getValue()));
    }

    /**
     * Asks the DEX contract for the liquidity of token tkn as the chain stood at the given block.
     * It returns three Uint256 values in their declared order, and the caller picks them out by
     * index.
     */
    public static List<Type> liquidity(String tkn, BigInteger block) {
        Function function = new Function("liquidity",
                Arrays.asList(new Address(tkn)),
                Arrays.asList(new TypeReference<Uint256>() {}, new TypeReference<Uint256>() {}, new TypeReference<Uint256>() {}));
        String encodedFunction = FunctionEncoder.encode(function);

        EthCall ethCall = null;
        try {
            ethCall = web3j.ethCall(
                    Transaction.createEthCallTransaction(Main.address, Main.DEXcontract, encodedFunction),
                    DefaultBlockParameter.valueOf(block)).send();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return FunctionReturnDecoder.decode(ethCall.getValue(), function.getOutputParameters());
    }

    /**
     * Same call as the block-pinned overload, but against the latest block.
     */
    public static List<Type> liquidity(String tkn) {
        Function f = new Function("liquidity",
                Arrays.asList(new Address(tkn)),
                Arrays.asList(new TypeReference<Uint256>() {}, new TypeReference<Uint256>() {}, new TypeReference<Uint256>() {})); // function output

        String data = FunctionEncoder.encode(f);

        EthCall ethCall = null;
        try {
            ethCall = web3j.ethCall(
                    Transaction.createEthCallTransaction(Main.address, Main.DEXcontract, data),
                    DefaultBlockParameterName.LATEST).send();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return FunctionReturnDecoder.decode(ethCall.getValue(), f.getOutputParameters());
    }
}
