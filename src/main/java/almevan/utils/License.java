/*
 * Checks a license key signed with RSA. The public key comes from the decimal modulus and exponent
 * given to the constructor. The first 16 characters of the key are verified against the
 * SHA1withRSA signature written in hex after them. The signed text then gives an expiration field
 * and a serial. validate returns a map holding the serial under SERIAL, or null when the signature
 * fails or the key has expired.
 */
package almevan.utils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Calendar;
import java.util.HashMap;

public class License
{
  BigInteger modulus = null;
  BigInteger pub_e = null;

  public License(String modulus, String pub_e)
  {
    // Both strings are parsed as base-10 integers, so a non-numeric value throws from the
    // constructor.
    this.modulus = new BigInteger( modulus );
    this.pub_e = new BigInteger( pub_e );
  }

  public HashMap validate(String key) throws Exception
  {
    HashMap client = null;
    // 1st 16 bytes are the key data, followed by the signature data
    String data_s = key.substring(0, 16);
    // getBytes uses the platform default charset, so the verified bytes are those 16 characters in
    // that encoding.
    byte[] data = data_s.getBytes();
    String sig_s = key.substring(16);
    byte[] sig = Utils.hex_to_bytes(sig_s);

    // 1st, get the public key
    RSAPublicKeySpec pub_spec = new RSAPublicKeySpec( modulus, pub_e );
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    PublicKey pub_key = keyFactory.generatePublic( pub_spec );

    // 2nd, verify the signature against the data
    Signature rsa = Signature.getInstance("SHA1withRSA");
    rsa.initVerify(pub_key);
    rsa.update(data);
    boolean verify = rsa.verify(sig);
    if( !verify ) return null;

    // Characters 0-5 hold the expiration as a day count and characters 6-11 hold the serial;
    // characters 12-15 are signed but not read.
    String exp = data_s.substring(0,6);
    String ser = data_s.substring(6,12);
    if( exp.charAt(0) == '9' ) // there is no expiration
    {
      client = new HashMap();
      client.put("SERIAL", ser);
      return client;
    }

    // For example, exp "008000" parses to 8000 days after 1 January 2000; a non-digit here makes
    // parseInt throw out of validate.
    long days = Integer.parseInt(exp);
    if( validate_expiration(days) )
    {
      client = new HashMap();
      client.put("SERIAL", ser);
      return client;
    }

    return null; // key has expired
  }

  private boolean validate_expiration(long days)
  {
   try
   {
    Calendar cal = Calendar.getInstance();
    cal.set(2000, 0, 1);
    // Both the 1 January 2000 instant and the current time become whole days, so now counts the
    // days since then. With now = 7996 and days = 8000, elapsed is 8001 and the key is rejected,
    // so a key stops working five days before its stored day.
    long day = 1000 * 60 * 60 * 24;
    long y2k = cal.getTime().getTime()/day;
    long now = System.currentTimeMillis()/day - y2k;

    long elapsed = now + 5; // 5 days of margin
    if(elapsed > days) return false;
    return true;
   }
   catch(Exception e) {}

   return false;
  }

  public static void main(String[] args)
  {
    try
    {
      String modulus = "10720762858582180418198985956963676648339706994128863897286168648848353724172671040388446087494568023072892964389090521065053622002559033645489667536326459";
      String pub_e = "65537";
      String key = "";
      License lic = new License(modulus, pub_e);
      System.out.println("Key Validity: "+lic.validate(key));
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
}
