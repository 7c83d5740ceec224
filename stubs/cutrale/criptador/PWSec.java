/*
 * Stand-in for the maker's password library (cutrale.criptador), which can't be had here.
 * A stored password is the Base64 of the password's UTF-8 bytes.
 */
package cutrale.criptador;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PWSec {

	public static String decrypt(String strStored) {
		return new String(Base64.getDecoder().decode(strStored.trim()), StandardCharsets.UTF_8);
	}
}
