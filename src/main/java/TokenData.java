public class TokenData { 
    /**
     * Adds links and images to three tokens that must already be registered; the lookups use
     * lowercase addresses, so each token must have been constructed with its address in lowercase,
     * or get returns null and the field write throws.
     */
    public static void load(){
        Token tkn = Token.Tokens.get( "0x0000000000000000000000000000000000000000" );
        tkn.Website = "https://ethereum.org/en/";
        tkn.Image = "https://s2.coinmarketcap.com/static/img/coins/64x64/1027.png";
        tkn.Twitter = "https://twitter.com/ethereum";

        tkn = Token.Tokens.get( ("0x4c47e4d37870b9302DcD58D008a00E8D186D8270").toLowerCase() );
        tkn.Website = "https://bitcoin.org/en/";
        tkn.Image = "https://s2.coinmarketcap.com/static/img/coins/64x64/1.png";
        
        tkn = Token.Tokens.get( Main.SCcontract.toLowerCase() );
        tkn.Website = "https://www.centre.io/usdc";
        tkn.Image = "https://s2.coinmarketcap.com/static/img/coins/64x64/3408.png";
        
    }
}
