/*
 * Keeps point balances per user and token in the static map Users. add creates the user or the
 * token entry on first use and otherwise sums. sub subtracts and drops the entry once it reaches
 * exactly zero, so a later add starts from the amount alone.
 */
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

public class User {
    public HashMap<String, BigDecimal> Points = new HashMap<String, BigDecimal>();
    
    public static HashMap<String, User> Users = new HashMap<>();

    public User(String address,String token,BigDecimal points){
        Points.put(token, points);
        Users.put(address,this);
    }

  /**
   * Needs an existing user with an entry for the token; a result below zero is stored as is.
   */
  public static void sub(String userAddress, String token, BigInteger amount) {
    User user = Users.get(userAddress);
    BigDecimal balance = (user.Points.get(token)).subtract(new BigDecimal(amount));

    if (balance.signum() == 0) {
      user.Points.remove(token);
    } else {
      user.Points.put(token, balance);
    }
  }
  
  public static void add(String userAddress, String token, BigInteger amount) {
    User user = Users.get(userAddress); 
    if (user == null) {
      new User(userAddress,token,new BigDecimal(amount));
      return;
    } 

    if (user.Points.get(token) == null) {
      user.Points.put(token, new BigDecimal(amount));
      return;
    }

    BigDecimal balance = (user.Points.get(token)).add(new BigDecimal(amount));
    user.Points.put(token, balance);
  }
}
