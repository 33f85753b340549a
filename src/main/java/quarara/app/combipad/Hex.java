/*
 * Converts bytes to uppercase hex text, optionally with a dash after every given number of bytes,
 * and parses hex text back into bytes.
 */
package quarara.app.combipad;

import java.io.ByteArrayOutputStream;

public class Hex {

	private static final char[] DIGITS={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

	public static String encodeHex(byte[] bytes) {
	
		return encodeHex(bytes,0); 
		
	}
	
	public static String encodeHex(byte[] bytes, int length)
	{
		int max = bytes.length;
		// one '-' between groups of length bytes
		char[] data = new char[(max<<1)+ ((length>0 && max>0)?(max-1)/length : 0)];
	
		for(int i=0, dataIndex =0;i<max;i++)
		{
			// The dataIndex>0 check keeps a dash from leading the output.
			if (length>0 && (i%length==0 && dataIndex>0))
			{
				data[dataIndex++]='-';
			}
			data[dataIndex++] = DIGITS[(bytes[i] & 0xF0) >>> 4];
			data[dataIndex++] = DIGITS[(bytes[i] & 0x0F)];
		}

		return new String(data);
	}
	
	
	public static byte[] decodeHex(String hex_string)
	{
		int len=hex_string.length();
		ByteArrayOutputStream baos=new ByteArrayOutputStream();

		for(int i=0;i<len;i+=2)
		{
			// Each pair of digits is parsed as base 16, so either case is accepted; an odd length
			// makes the last substring throw.
			baos.write(Integer.parseInt(hex_string.substring(i,i+2),16));
		}
		
		return baos.toByteArray();
	}
}
