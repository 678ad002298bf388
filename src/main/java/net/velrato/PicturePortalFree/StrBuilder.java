/*
 * Builds the public key string passed to IabHelper by Lister and LiveEditor, concatenating the
 * fixed pieces in a fixed sequence.
 */
package net.velrato.PicturePortalFree;

public class StrBuilder
{
    /**
     * Assembles the in-app billing public key from its shuffled parts.
     */
    public static String get() {
        String[] strs = new String[] {
				"4F+lkYGHSIuBCRJ05MSTNj",
				"HplANFiJH9nsanj/xmgVpdO3xSRmZOf+zwY8mPaV0",
				"ySj/1Ed6pI1mHqipTRodRNxGyLGgjpOmo0xtf5h8op/AlanEED6mM0",
				"GRvBq9eQolXl/0OqIczYT14UPESjHSFbTwIDAQAB",
				"JgK7ot1JIQAPdQtQ2Ni+BSWpPwth3r/4pqjPSU0hU4K1nnj+ibb8UeZjlDG",
				"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmPUG0n/aDxwSu43",
				"7w+leo0lnDgYDKfKdp0+rRrOI1XLNedwWCx+RVF",
				"Y4vUhg59urjNgLkK1HIymWbQVVCozcRsgN/Y7RbN9t5rPZU",
				"OvQ07uQoKi7VvOnMHzCPo1ZqxWPECuO"};

		// order[i] is the index of the piece placed at position i, so the result starts with
		// strs[5] and ends with strs[3]; changing either array changes the key.
		int[] order = new int[] { 5, 6, 2, 8, 7, 4, 1, 0, 3 };
		
		String public_key = "";
		for (int i = 0; i < order.length; i++) {
			public_key += strs[order[i]];
		}
        return public_key;
    }
}
