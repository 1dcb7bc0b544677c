/*
 * Static helpers with no instance state. They parse text into numbers and dates, using the
 * badstring sentinel or a caller default when parsing fails. They format GregorianCalendar values
 * in the default time zone into several text layouts. They escape text for script strings, HTML,
 * regular expressions, pipe-delimited records and quoted-printable mail bodies, and they pad, trim
 * and split strings. They also wrap java.io.File calls so that failures come back as booleans,
 * zero, null or a Ret built through an IOLogger. The only shared state is the public non-final
 * fields CRLF, LF and badstring. serverportsplit, parsedate, parseintldate and
 * convertdatabasehumandate compare results against badstring, so reassigning it changes how they
 * detect failures. No call order is required. Several helpers chain: escapepipe and stringtohash
 * build their patterns with regexify, and cleanrelativepath runs safetrim, cleanfilename,
 * removeleadingslash and addslash in that order.
 */
package io.utils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utils
 * 
 * General purpose helpers: parsing, dates, strings, paths and files.
 */

public class Utils 
{
	/**
	 * Not final. quotedprintable appends it for both hard line ends and soft breaks, so
	 * reassigning it changes that output everywhere.
	 */
	public static String CRLF = "\r\n";
	public static String LF = "\n";	

	public static final String DAT_ERRORSTRING = "errstr";

	public static final String TXT_CMD  = "cmd";
	public static final String TXT_DAT1 = "d1";

	public static final String JSP_ERROR = "error.jsp";
	public static final String JSP_NONE = "none";
	
	/**
	 * Sentinel returned by val, fval, lval, bdval, safeint and safelong on null or unparsable
	 * input. Callers detect failure by comparing against it, so text that really parses to this
	 * exact number looks like a failure. It is not final, and changing it moves what those checks
	 * accept.
	 */
	public static int badstring = -111111101;
	/**
	 * Uses Integer.parseInt, which rejects surrounding whitespace, decimals and values outside the
	 * int range. So "42" gives 42, while " 7", "12.5", "abc" and null all give badstring.
	 */
	public static int val( String in ) 
	{
		try 
		{
			if ( in == null  )
				return  badstring;

			return Integer.parseInt( in );
		} 
		catch (Exception e) 
		{
			return  badstring;
		} 
	}

	/**
	 * Same parsing as the one-argument form, but null or bad text returns the caller's default;
	 * createtimeofstring passes -1 here.
	 */
	public static int val( String in , int defaultval ) 
	{
		try 
		{
			if ( in == null  )
				return  defaultval;

			return Integer.parseInt( in );
		} 
		catch (Exception e) 
		{
			return  defaultval;
		} 
	}

	/**
	 * Float.parseFloat tolerates surrounding whitespace and accepts "NaN". Null or unparsable text
	 * returns badstring widened to a float.
	 */
	public static float fval( String in ) 
	{
		try 
		{
			if ( in == null  )
				return  badstring;

			return Float.parseFloat( in );
		} 
		catch (Exception e) 
		{
			return  badstring;
		} 
	}

	public static BigDecimal bdval( String in ) 
	{
		// Starts as badstring so that null input and a failed parse both fall through to the
		// sentinel value; "1e3" parses to 1E+3.
		BigDecimal ret = new BigDecimal( badstring );
		
		try 
		{
			if ( in == null  )
				return  ret;

			ret = new BigDecimal( in );
		} 
		catch (Exception e) 
		{
			// do nothing
		} 

		return ret;
	}

	
	/**
	 * Long version of val: null, whitespace, decimals or out-of-range text give badstring as a
	 * long.
	 */
	public static long lval( String in ) 
	{
		try 
		{
			if ( in == null  )
				return  badstring;

			return Long.parseLong( in );
		} 
		catch (Exception e) 
		{
			return  badstring;
		} 
	}
	
	/**
	 * Null or unparsable text yields the caller's default instead of badstring.
	 */
	public static long lval( String in , long defaultval ) 
	{
		try 
		{
			if ( in == null  )
				return  defaultval;

			return Long.parseLong( in );
		} 
		catch (Exception e) 
		{
			return  defaultval;
		} 
	}

	/**
	 * Unboxes, mapping null to badstring.
	 */
	public static long lval( Long in ) 
	{
		if ( in == null )
			return badstring;
		else
			return in;
	}

	/**
	 * Case-insensitive test of the first letter only, so "yes", "True" and "tx" are true. "1" must
	 * match exactly. Null, "0", "no" and " y" (leading space) are false.
	 */
	public static boolean boolify( String in )
	{
		if ( in == null )
			return false;

		if ( in.toUpperCase( Locale.US ).startsWith("Y"))
			return true;

		if ( in.toUpperCase( Locale.US ).startsWith("T"))
			return true;

		if ( in.equals("1"))
			return true;

		return false;
	}

	/**
	 * Null and false both map to "N", so a round trip through boolify gives false for null.
	 */
	public static String unboolify( Boolean b )
	{
		if ( b == null )
			return "N";

		if( b == false )
			return "N";
        
        return "Y";
        
	}



	/**
	 * Reads fixed positions of yyyy-MM-dd HH:mm:ss.f without checking the separators. The length
	 * check demands at least one fraction digit.
	 */
	public static Date mysqldatetime( String s )
	{
		if ( s == null )
			return null;
		
		if ( s.length() < 21 )
			return null;
		
		StringBuffer sb = new StringBuffer( s );

		int year = val( sb.substring( 0 , 4 ) );

		int month = val( sb.substring( 5 , 7 ) );

		int day = val( sb.substring( 8 , 10 ) );

		int hour = val( sb.substring( 11 , 13 ) );

		int minute = val( sb.substring( 14 , 16 ) );

		int second = val( sb.substring( 17 , 19 ) );

		// The fraction is read as a plain integer of milliseconds, so ".5" becomes 5 ms and ".500"
		// becomes 500 ms. A field that fails to parse becomes badstring, which the lenient
		// calendar rolls into a distant date instead of raising an error.
		int ms = val( sb.substring( 20 ) );

		// The calendar starts at the current instant, but every field including milliseconds is
		// overwritten below, so none of the current time survives.
		GregorianCalendar gc = new GregorianCalendar();

		gc.set(Calendar.YEAR, year );

		// Calendar months run from 0, so the text "07" becomes 6, which is JULY.
		gc.set( Calendar.MONTH, month -1);

		gc.set( Calendar.DAY_OF_MONTH, day );

		gc.set( Calendar.HOUR_OF_DAY, hour );

		gc.set( Calendar.MINUTE, minute );

		gc.set( Calendar.SECOND, second );

		gc.set( Calendar.MILLISECOND, ms );

		return gc.getTime();
	}



	/**
	 * Uses only the first ten characters, yyyy-MM-dd. Anything after them is ignored, and the
	 * result is local midnight.
	 */
	public static Date mysqldate( String s )
	{
		if ( s == null )
			return null;
		
		if ( s.length() < 10 )
			return null;
		
		StringBuffer sb = new StringBuffer( s );

		int year = val( sb.substring( 0 , 4 ) );

		int month = val( sb.substring( 5 , 7 ) );

		int day = val( sb.substring( 8 , 10 ) );

		GregorianCalendar gc = new GregorianCalendar();

		gc.set(Calendar.YEAR, year );

		gc.set( Calendar.MONTH, month -1);

		gc.set( Calendar.DAY_OF_MONTH, day );

		// Clearing the time fields is needed because the calendar was created at the current
		// instant.
		gc.set( Calendar.HOUR_OF_DAY, 0 );

		gc.set( Calendar.MINUTE, 0 );

		gc.set( Calendar.SECOND, 0 );

		gc.set( Calendar.MILLISECOND, 0 );

		return gc.getTime();
	}



	/**
	 * A null date means the current time. Output is a compact yyyyMMddHHmmss string of 14 digits
	 * for four-digit years, with no separators; only month through second are zero padded.
	 */
	public static String makemysqldatetime( Date when )
	{
		int year,month,day,hour,minute,second;

		GregorianCalendar gc = new GregorianCalendar();

		if ( when != null )
			gc.setTime( when );

		year = gc.get(Calendar.YEAR );

		month = gc.get(Calendar.MONTH ) + 1 ;

		day = gc.get(Calendar.DAY_OF_MONTH );

		hour = gc.get(Calendar.HOUR_OF_DAY );

		minute = gc.get(Calendar.MINUTE );

		second = gc.get(Calendar.SECOND );

		String results = year + zeropad( "" + month , 2 ) + zeropad( "" + day , 2 ) + zeropad( "" + hour , 2 ) + zeropad( "" + minute , 2 )  + zeropad( "" + second , 2 ) ;

		return results;
	}


	

	/**
	 * Keeps null as null, unlike safetrim, which turns null into "".
	 */
	public static String trimmer( String input )
	{
		if ( input == null )
			return null;
		else
			return input.trim();
	}



	/**
	 * Escapes text for a quoted script string. A backslash goes before a single quote, a double
	 * quote or a backslash. CR and LF become the two-character sequences \r and \n. A slash gets
	 * the three characters '+' inserted before it, so "a/b" becomes "a'+'/b". Null gives "".
	 */
	public static String jstickescape( String orig )
	{
		if ( orig == null )
			return "";

		StringBuffer sb = new StringBuffer( orig );

		int len = sb.length();

		// The length is reread after every change because the buffer grows while it is scanned.
		for ( int i = 0 ; i < len ; i++ )
		{
			if ( sb.charAt( i ) == '\'' )
			{
				sb.insert( i , '\\' );
				// After an insert, the character being escaped has shifted to i+1. This step moves
				// onto it, and the loop increment then steps past it, so it is not escaped a
				// second time.
				i++;
				len = sb.length();
			}

			else
				if ( sb.charAt( i ) == '\"' )
				{
					sb.insert( i , '\\' );
					i++;
					len = sb.length();
				}

			else
				if ( sb.charAt( i ) == '\\' )
				{
					sb.insert( i , '\\' );
					i++;
					len = sb.length();
				}

			else
				if ( sb.charAt( i ) == '\n' )
				{
					// The replacement leaves i on the backslash. The loop increment lands on the
					// 'n', which matches no case and is left alone.
					sb.replace( i, i + 1, "\\n" );
					len = sb.length();
				}
			else
				if ( sb.charAt( i ) == '\r' )
				{
					sb.replace( i, i + 1, "\\r" );
					len = sb.length();
				}

				else
					if ( sb.charAt( i ) == '/' )
					{
						sb.insert( i , "'+'" );
						// Skips the three inserted characters so i rests on the slash itself,
						// which the loop increment then passes.
						i += 3;
						len = sb.length();
					}

		}

		return ( sb.toString() );
	}

	/**
	 * Replaces the same six characters as jstickescape with % and two lowercase hex digits of the
	 * char code. For example ' becomes %27, " becomes %22, a backslash becomes %5c, LF becomes
	 * %0a, CR becomes %0d and / becomes %2f.
	 */
	public static String jstickescapehex( String orig )
	{
		char c;

		if ( orig == null )
			return "";

		StringBuffer sb = new StringBuffer( orig );

		int len = sb.length();

		for ( int i = 0 ; i < len ; i++ )
		{
			boolean needsfix;

			c = sb.charAt( i );

			needsfix = false;

			if ( c == '\'' )
			{
				needsfix = true;
			}

			else
				if ( c == '\"' )
				{
					needsfix = true;
				}

				else
					if ( c == '\\' )
					{
						needsfix = true;
					}

					else
						if ( c == '\n' )
						{
							needsfix = true;
						}
			else
				if ( c == '\r' )
				{
					needsfix = true;
				}

				else
					if ( c == '/' )
					{
						needsfix = true;
					}

			if ( needsfix )
			{
				// The character is removed and three are inserted in its place. Advancing i by 2
				// leaves it on the last hex digit, and the loop increment moves past it.
				sb.deleteCharAt( i );

				String hexval = String.format( "%02x" , (int) c );
				sb.insert( i, "%" + hexval );
				i += 2;
				len = sb.length();
			}
		}

		return ( sb.toString() );
	}

	/**
	 * Only single quotes change, each becoming &#39;. The StringBuffer constructor throws on null,
	 * so the argument must not be null.
	 */
	public static String htmltickescape( String orig )
	{
		int len = 0;
		StringBuffer sb = new StringBuffer( orig );

		len = sb.length();
		for ( int i = 0 ; i < len ; i++ )
		{
			if ( sb.charAt( i ) == '\'' )
			{
				// The loop then walks over the inserted entity, which holds no quote, and len is
				// refreshed for the longer buffer.
				sb.replace( i , i + 1 , "&#39;" );

				len = sb.length();
			}
		}

		return ( sb.toString() );
	}



	/**
	 * Null gives "". Each replaceAll takes a regex, which is why the ampersand and the backslash
	 * are written escaped.
	 */
	public static String htmlescape( String input )
	{
		if ( input == null )
			return "";

		// The ampersand must be replaced first. Otherwise the & of each entity added below would
		// be escaped again, turning < into &amp;lt;.
		input = input.replaceAll( "\\&" , "&amp;"  );

		input = input.replaceAll( "<"   , "&lt;"   );

		input = input.replaceAll( ">"   , "&gt;"   );

		input = input.replaceAll( "\""  , "&quot;" );

		input = input.replaceAll( "'"   , "&#039;" );
		
		// The Java literal holds two backslashes, which the regex reads as one literal backslash.
		input = input.replaceAll( "\\\\"   , "&#092;" );

		return input;
	}

	/**
	 * Reverses htmlescape and also turns &nbsp; into a plain space.
	 */
	public static String htmlunescape( String input )
	{
		// Unlike htmlescape, null is not handled here and replaceAll on it throws, so callers must
		// pass text.
		input = input.replaceAll( "\\&lt;"   , "<"   );

		input = input.replaceAll( "\\&gt;"   , ">"   );

		input = input.replaceAll( "\\&quot;" , "\"" );

		input = input.replaceAll( "\\&#039;" , "'" );
		
		// The replacement literal is two backslashes, which replaceAll reads as one literal
		// backslash.
		input = input.replaceAll( "\\&#092;" , "\\\\" );
		
		input = input.replaceAll( "\\&nbsp;" , " " );

		// The ampersand goes last, so an escaped entity such as &amp;lt; is decoded once.
		input = input.replaceAll( "\\&amp;"  , "&"  );
		
		return input;
	}

	
	/**
	 * Splits on a literal delimiter, not a regex. With maxcount -1 it is unlimited; otherwise it
	 * stops at maxcount pieces and the last piece holds the rest. For example "a,b,c" with "," and
	 * maxcount 2 gives ["a", "b,c"]. Since count starts at 1, a maxcount of 0 or 1 returns the
	 * whole string as one piece. A trailing delimiter keeps an empty last piece, so "a," gives
	 * ["a", ""], unlike String.split.
	 */
	public static String[] split( String in_rem , String delim, String retval, int maxcount )
	{
		int i = -1;
		String rem = in_rem;		
		
		ArrayList<String> aa = new ArrayList<String>();

		int count = 0;
		
		while (true)
		{
			i = rem.indexOf( delim );
			count++;
			
			// The count test runs after indexOf so that the final allowed piece swallows any
			// remaining delimiters.
			if ( maxcount != -1 )
				if ( count >= maxcount )
				i = -1;
			
			if ( i == -1 )
			{
				aa.add( rem );
				break;
			}
			else
			{
				String sub = rem.substring( 0, i );
				rem = rem.substring( i + delim.length() );
				aa.add( sub );
			}
		}

		String[] a = new String[ aa.size() ];

		for ( int j = 0; j < aa.size(); j++ )
		{
			a[ j ] = aa.get( j );
			
		}

		return ( a );
	}

	
	/**
	 * Keeps only characters found in acceptlist; for example "a-b c" with "abc" gives "abc". Null
	 * input gives "", but acceptlist itself must not be null.
	 */
	public static String stripallbutchars( String s, String acceptlist )
	{
		if ( s == null )
			return "";
		
		StringBuffer sb = new StringBuffer( s );

		int len = sb.length();
		
		int i = 0;

		while ( i < len )
		{
			if ( acceptlist.indexOf( sb.charAt( i ) ) == -1 )
			{				
				// i is not advanced after a deletion because the next character has shifted into
				// position i.
				sb.deleteCharAt( i );
				len = sb.length();
			}

			else
				i++;
		}

		return ( sb.toString() );
	}


	/**
	 * Pads to at least two digits with the sign kept in front: 7 gives "07", -7 gives "-07" and
	 * 123 gives "123".
	 */
	public static String zfill( int val )
	{
		boolean neg = false;

		if ( val < 0 )
		{
			neg = true;		
			val = - val;
		}
		
		if ( val < 10 )
			return ( (neg ? "-" : "") + "0" + val );
		else
			return ( (neg ? "-" : "") + val  );
	}

	/**
	 * Accepts -128 to 255. A negative byte value is shifted up by 256, so -1 becomes 255 and gives
	 * "FF". The high digit is num/16 and the low digit is the remainder, both uppercase.
	 */
	public static String bytetohex(int num) 
	{
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

		if ( num < 0 )
			num += 256;

		int high = num / 16;

		return String.valueOf( hexDigits[ high ] ) + String.valueOf( hexDigits[ num - high * 16 ] );
	}

	/**
	 * Turns pairs of hex digits in either case into bytes, so "0aFF" gives {10, -1}. The input
	 * must have even length, or charAt(i+1) runs past the end.
	 */
	public static byte[] hextobyte(String s) 
	{
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}



	/**
	 * Lines break before width characters. Once a line passes width-4 characters a soft break "="
	 * CRLF is added, so width 76 breaks after 73 characters. Existing CRLF pairs pass through and
	 * restart the count. Text is encoded as its UTF-8 bytes.
	 */
	public static String quotedprintable( String in , int width )
	{
		int count;

		char c;

		// Converts the text to UTF-8 bytes and reads them back as ISO-8859-1, so each char holds
		// one byte value from 0 to 255 and fits bytetohex. For example é becomes two chars that
		// encode as =C3=A9.
		StringBuffer sb = new StringBuffer( new String( in.getBytes( StandardCharsets.UTF_8 ) , StandardCharsets.ISO_8859_1 ) );

		StringBuffer net = new StringBuffer( );

		int len = sb.length();

		boolean softflush = false;

		count = 0;

		for ( int i = 0; i < len; i++ )
		{
			c = sb.charAt( i );

			softflush = false;

			// special case for deal with real end of line
			if ( c == '\r' )
			{
				// A CR not followed by LF does not take this path; being below 32, it is encoded
				// below as =0D.
				if ( ( i + 1 ) < len )
				{
					if ( sb.charAt( i + 1 ) == '\n' )
					{
						net.append( CRLF );
						count = 0;
						i++;
						continue;
					}
				}
			}

			if ( c == ' ' )
			{
				if ( count > ( width - 4 ) ) // -4 leaves room for the = and the hex
				{
					// new line between spaces so insert special character to escape it
					softflush = true;
				}
				else
				{
					if ( ( i + 1 ) < len )
					{
						if ( sb.charAt( i + 1 ) == '\r' )
						{
							// a trailing space before the line end must be encoded
							softflush = true;
						}
					}
				}
			}

			// Control characters (tab included), '=' and every byte of 127 or more are always
			// written as = plus two hex digits.
			if ( ( c < 32 ) || ( c == '=' ) || ( c >= 127 ) )
			{
				softflush = true;
			}

			if ( softflush )
			{
				String hex = Utils.bytetohex( (int)c );

				if ( hex != null )
				{
					net.append( '=' );
					net.append( hex );
					// An encoded byte counts as three characters of line width.
					count += 3;
				}
			}
			else
			{
				net.append( c );
				count++;
			}

			if ( count > ( width - 4 ) ) // -4 leaves room for the = and the hex
			{
				// soft line break
				net.append( '=' );
				net.append( CRLF );
				count = 0;
			}
		}

		return net.toString();
	}




	/**
	 * Demonstration only. It prints prettydisknumber for 1, 1025, 2097152 and 1073741824000 as
	 * "1bytes", "1K", "2M" and "1,000G". It then nests pipe-escaped records four levels deep and
	 * peels them apart again with split and unescapepipe, ending with b back at "key1|value1|".
	 */
	public static void main( String[] args )
	{
		System.out.println( Utils.prettydisknumber( 1L ) );
		System.out.println( Utils.prettydisknumber( 1025L ) );
		System.out.println( Utils.prettydisknumber( 2097152L ) );
		System.out.println( Utils.prettydisknumber( 1073741824000L ) );

		String a, b ,c , d ,  e ;

		a = "key1|value1|";

		b= escapepipe( a );

		c = "key2|" + b;

		a = escapepipe( c );

		b = "key3|" + a;

		c = escapepipe( b );

		d = "key4|" + c;

		e = escapepipe( d );

		a = "key5|" + e;

		// The escaped inner record holds no raw bar, so field 1 after splitting on "|" is the
		// whole nested payload.
		c = a.split( java.util.regex.Pattern.quote( "|" ) )[1];

		b = unescapepipe( c );
		
		c = b.split( java.util.regex.Pattern.quote( "|" ) )[1];

		b = unescapepipe( c );
		
		c = b.split( java.util.regex.Pattern.quote( "|" ) )[1];

		b = unescapepipe( c );

		c = b.split( java.util.regex.Pattern.quote( "|" ) )[1];

		b = unescapepipe( c );


		String a1 = "X0abcdefgX hijklmnX   opqrstuX     vwxX4yzX5";

		// unlike String.split, regexsplit also keeps the delimiters
		ArrayList<String[]> output = Utils.regexsplit( a1 , "X\\s+" , 9 );

		// Here the pattern matches "X ", "X   " and "X     " but not "X4" or "X5". The elements
		// are "X0abcdefg", "hijklmn", "opqrstu" and "vwxX4yzX5", and the three delimiters are the
		// matched texts.
		String[] elements = output.get( 0 );

		String[] delims = output.get( 1 );

		for ( int i = 0 ; i < elements.length; i++ )
			System.out.println( "["+elements[i]+"]" );

		for ( int i = 0 ; i < delims.length; i++ )
			System.out.println( "["+delims[i]+"]" );
	}
	
	
	/**
	 * On success, ret is cleared and then holds the local host name, and the method returns null.
	 * On failure it returns an error message, leaving ret empty. A null list returns a message
	 * without any lookup.
	 */
	public static String getdomain( ArrayList<String> ret ) 
	{
		if ( ret == null )
			return "Sanity failure, resp is null." ;
		
		ret.clear();
		
		try 
		{
			ret.add( InetAddress.getLocalHost().getHostName() );
		} 
		catch (Exception e) 
		{
			return "Unable to get localhost hostname: " + e.getMessage();
		}
		
		return null ;
	}

	
	/**
	 * Formats as M/d/yyyy h:mmam|pm in the default zone, padding only the minutes. Hour 14 gives
	 * "2:05pm", hour 0 gives "12:30am" and hour 12 gives "12:00pm". The date must not be null,
	 * since setTime needs a value.
	 */
	static public String getdisplayabledate( Date gmt_timedate ) 
	{
		GregorianCalendar gc = new GregorianCalendar();

		gc.setTime( gmt_timedate );
		
		String date,hours,decoration;
		
		date = "" + ( 1 + gc.get(Calendar.MONTH ) ) + "/" + gc.get(Calendar.DAY_OF_MONTH ) + "/" + gc.get(Calendar.YEAR );
		
		decoration = "am";
		int hours_12 = gc.get(Calendar.HOUR_OF_DAY );

		// Noon keeps 12 but switches to pm. Later hours subtract 12, and midnight becomes 12 with
		// am kept.
		if ( hours_12 == 12 )
			decoration = "pm";
		
		
		else
			if ( hours_12 > 12 )
			{
				hours_12 -= 12;
				decoration = "pm";
			}
		else
			if ( hours_12 == 0 )
			{
				hours_12 = 12;
			}
		
		hours =  hours_12 + ":" + zfill( gc.get(Calendar.MINUTE ) )  + decoration ;

		
		return date + " " + hours ;
	}

	/**
	 * Formats as yyyy/M/d without padding; a null date means today.
	 */
	public static String getdisplayableworlddate( Date gmt_timedate )
	{
		GregorianCalendar gc = new GregorianCalendar();

		if ( gmt_timedate != null )
			gc.setTime( gmt_timedate );
		
		return ""+gc.get(Calendar.YEAR)+"/"+(1+gc.get(Calendar.MONTH))+"/"+gc.get(Calendar.DAY_OF_MONTH);
	}

	
	/**
	 * Takes year, month and day from the date and only hour and minute from the time, so seconds
	 * and milliseconds become zero. Both values are read in the default zone.
	 */
	public static Date addtimeanddate( java.sql.Date date , Time time )
	{		
		GregorianCalendar d = new GregorianCalendar( );
		GregorianCalendar t = new GregorianCalendar( );
		
		d.setTime( date );
		
		t.setTime( time );

		return new GregorianCalendar( d.get( Calendar.YEAR ) , d.get( Calendar.MONTH ) , d.get( Calendar.DAY_OF_MONTH ) , t.get( Calendar.HOUR_OF_DAY ) , t.get( Calendar.MINUTE ) ).getTime();
	}
	
	
	/**
	 * Mutable holder for a host and port; toString joins them as server:port.
	 */
	static public class serverport
	{
		public String server;
		public int    port;

		@Override
		public String toString() 
		{
			return server + ":" + port ;
		}
		
		
	}

	/**
	 * Splits at the first colon. "host:8080" gives host and 8080; "host", "host:" and "host:abc"
	 * all keep defaultport. The hostname must not be null.
	 */
	public static serverport serverportsplit(String hostname, int defaultport) 
	{
		int port = defaultport;
		String hostname_part = hostname;
		
		int colon = hostname.indexOf( ":" );
		
		if ( colon != -1 )
		{
			port = Utils.val( hostname.substring( colon + 1 ) );
			
			// val signals unparsable text with badstring, which is mapped back to the default
			// here.
			if ( port == Utils.badstring )
				port = defaultport;

			hostname_part = hostname.substring( 0 , colon );
		}

		serverport sp = new serverport();
		
		sp.server = hostname_part;
		sp.port = port;
		
		return sp;
	}
	
	/**
	 * True only when the local host name is exactly "io", compared case-sensitively. A failed
	 * lookup returns false.
	 */
	public static boolean devdebugmode() 
	{
		try 
		{
			if ( InetAddress.getLocalHost().getHostName().compareTo( "io" ) != 0 )
				return false ;
			else
				return true;
		} 
		catch (UnknownHostException e) 
		{
			return false;
		}
	}
	
	/**
	 * The date must not be null. Formatting is delegated to the calendar overload.
	 */
	public static String getsybasedate(Date when)
	{
		GregorianCalendar gc = new GregorianCalendar();
	
		gc.setTime( when );
		
		return getsybasedate( gc );
	}
	
	/**
	 * Formats as yyyy/M/d H:mm with 24-hour time, padding only the minutes, so hour 9 and minute 5
	 * end in "9:05".
	 */
	public static String getsybasedate( GregorianCalendar gc )
	{
		int hours,minute,year,month,day;
		
		hours = gc.get(Calendar.HOUR_OF_DAY );
		
		minute = gc.get(Calendar.MINUTE );

		
		year = gc.get(Calendar.YEAR );
		
		month = 1 + gc.get(Calendar.MONTH );

		day = gc.get(Calendar.DAY_OF_MONTH );
		
		
		return ( year + "/" + month + "/" + day + " " + hours + ":" + zfill( minute ) );
	}


	public static String getsqldate(Date when)
	{
		GregorianCalendar gc = new GregorianCalendar();
	
		gc.setTime( when );
		
		return getsqldate( gc );
	}
	

	/**
	 * Same fields as getsybasedate but ordered M/d/yyyy H:mm.
	 */
	public static String getsqldate( GregorianCalendar gc )
	{
		int hours,minute,year,month,day;
		
		hours = gc.get(Calendar.HOUR_OF_DAY );
		
		minute = gc.get(Calendar.MINUTE );

		
		year = gc.get(Calendar.YEAR );
		
		month = 1 + gc.get(Calendar.MONTH );

		day = gc.get(Calendar.DAY_OF_MONTH );
		
		
		return ( month + "/" + day + "/" + year + " " + hours + ":" + zfill( minute ) );
	}


	
	public static String gethumanreadabledate(Date when)
	{
		GregorianCalendar gc = new GregorianCalendar();
	
		gc.setTime( when );
		
		return gethumanreadabledate( gc );
	}

	/**
	 * Joins the date and time parts with one space, giving M/d/yyyy h:mm:ssam|pm.
	 */
	public static String gethumanreadabledate( GregorianCalendar gc )
	{
		return gethumanreadabledateonly( gc ) + " " + gethumanreadabletimeonly( gc );
	}


	public static String gethumanreadabledateonly(GregorianCalendar gc )
	{
		int year = gc.get(Calendar.YEAR );
		
		int month = 1 + gc.get(Calendar.MONTH );

		int day = gc.get(Calendar.DAY_OF_MONTH );		
		
		return ( month + "/" + day + "/" + year  );
	}

	public static String gethumanreadabletimeonly( GregorianCalendar gc)
	{
		int hours,minute,second,ampm;

		// Calendar.HOUR runs from 0 to 11, so noon and midnight both read 0 and are shown as 12;
		// AM_PM tells them apart.
		hours = gc.get(Calendar.HOUR );

		if ( hours == 0 )
			hours = 12;
		
		minute = gc.get(Calendar.MINUTE );

		second = gc.get(Calendar.SECOND );
		
		ampm = gc.get(Calendar.AM_PM );
		
		return ( hours + ":" + zfill( minute ) + ":" + zfill( second ) + ( ampm == 0 ? "am" : "pm" ) );
	}



	/**
	 * Uses the same fixed offsets as mysqldatetime but skips the length check. Text too short for
	 * a substring throws, which is caught and returns default_fail. A field that is present but
	 * not numeric does not fail here: val gives badstring, which makedate accepts leniently.
	 */
	public static Date convertdatabasehumandateandtime( String in , Date default_fail )
	{
		if ( in == null )
			return default_fail;
		
		// expects yyyy-MM-dd HH:mm:ss.fraction
		
		int year,month,day,hour,minute,second,ms;

		StringBuffer sb = new StringBuffer( in );
		
		try
		{
			year = val(   sb.substring(  0 ,  4 ) );
			month = val(  sb.substring(  5 ,  7 ) );
			day = val(    sb.substring(  8 , 10 ) );
	
			hour = val(   sb.substring( 11 , 13 ) );
			minute = val( sb.substring( 14 , 16 ) );
			second = val( sb.substring( 17 , 19 ) );
			
			ms = val(     sb.substring( 20 ) );

			return makedate( year , month , day , hour , minute , second , ms );
		}
		catch (Exception e) 
		{
			return default_fail;
		}
	}

	/**
	 * The month is 1-based. The lenient calendar normalises overflow, so month 13 of one year
	 * becomes January of the next. Every field is set, so no part of the current time survives.
	 */
	public static Date makedate( int year, int month, int day, int hour, int minute, int second, int ms )
	{
		GregorianCalendar gc = new GregorianCalendar();
		
		gc.set( Calendar.YEAR , year );
		
		gc.set( Calendar.MONTH , month - 1 );
		
		gc.set( Calendar.DAY_OF_MONTH , day );
		
		gc.set( Calendar.HOUR_OF_DAY , hour );
		
		gc.set( Calendar.MINUTE , minute );
		
		gc.set( Calendar.SECOND , second );
		
		gc.set( Calendar.MILLISECOND , ms );
		
		
		return gc.getTime();
	}

	/**
	 * Expects "Mon d yyyy" separated by single spaces, with a three-letter English month
	 * abbreviation in any case. Two spaces in a row produce an empty part whose val is badstring,
	 * so the default is returned. A missing part throws and is caught with the same result.
	 */
	public static Date convertdatabasehumandate(String in, Date default_fail)
	{
		try
		{
			int year,month,day;
			
			String[] parts = in.split( " " );
			
			String mon_str = parts[ 0 ].trim();
			
			if ( mon_str.compareToIgnoreCase( "jan" ) == 0 )
				month = Calendar.JANUARY;

			else
				if ( mon_str.compareToIgnoreCase( "feb" ) == 0 )
					month = Calendar.FEBRUARY;

			else
				if ( mon_str.compareToIgnoreCase( "mar" ) == 0 )
					month = Calendar.MARCH;

			else
				if ( mon_str.compareToIgnoreCase( "apr" ) == 0 )
					month = Calendar.APRIL;

			else
				if ( mon_str.compareToIgnoreCase( "may" ) == 0 )
					month = Calendar.MAY;

			else
				if ( mon_str.compareToIgnoreCase( "jun" ) == 0 )
					month = Calendar.JUNE;

			else
				if ( mon_str.compareToIgnoreCase( "jul" ) == 0 )
					month = Calendar.JULY;

			else
				if ( mon_str.compareToIgnoreCase( "aug" ) == 0 )
					month = Calendar.AUGUST;

			else
				if ( mon_str.compareToIgnoreCase( "sep" ) == 0 )
					month = Calendar.SEPTEMBER;

			else
				if ( mon_str.compareToIgnoreCase( "oct" ) == 0 )
					month = Calendar.OCTOBER;

			else
				if ( mon_str.compareToIgnoreCase( "nov" ) == 0 )
					month = Calendar.NOVEMBER;

			else
				if ( mon_str.compareToIgnoreCase( "dec" ) == 0 )
					month = Calendar.DECEMBER;

			else
				return default_fail;


			// Only an unparsable day or year is rejected; values out of range are passed on, and
			// the lenient calendar rolls them over.
			day = val( parts[ 1 ].trim() );

			if ( day == badstring )
				return default_fail;


			year = val( parts[ 2 ].trim() );
			
			if ( year == badstring )
				return default_fail;

			// makedate takes a 1-based month
			return makedate( year , month + 1 , day , 0 , 0 , 0 , 0 );
		}
		catch ( Exception e )
		{
			return default_fail;
		}
	}

	/**
	 * Subtracts whole minutes from the current time, so a negative argument yields a future time.
	 */
	public static Date getminutesago( int howlongago )
	{
		Date now = new Date();

		GregorianCalendar gc = new GregorianCalendar();
		
		gc.setTime( now);
		
		gc.add( Calendar.MINUTE , -howlongago );


		return gc.getTime();
	}

	

	/**
	 * Parses yyyy/M/d and ignores any parts after the third. Only year, month and day are set, so
	 * the hour, minute, second and millisecond of the current moment are kept.
	 */
	public static Date parseintldate( String dateyymmdd )
	{
		if ( dateyymmdd == null )
			return null;
		
		String[] parts = dateyymmdd.split( "/" );
		
		if ( parts.length < 3 )
			return null;
		
		int year,month,day;
		
		year = val( parts[ 0 ] );

		month = val( parts[ 1 ] );

		day = val( parts[ 2 ] );

		if ( ( year == badstring ) || ( month == badstring ) || ( day == badstring ) )
			return null;
		
		GregorianCalendar gc = new GregorianCalendar();
		
		gc.set( Calendar.MONTH , month - 1 );
		
		gc.set( Calendar.DAY_OF_MONTH , day );
		
		gc.set( Calendar.YEAR , year );
		
		

		return gc.getTime();
	}



	/**
	 * Parses M/d/yyyy, keeping the current time of day as parseintldate does. Unlike
	 * parseintldate, null throws, and fewer than three parts throws an index error instead of
	 * returning null.
	 */
	public static Date parsedate( String datemmddyy )
	{
		String[] parts = datemmddyy.split( "/" );
		
		int year,month,day;
		
		month = val( parts[ 0 ] );

		day = val( parts[ 1 ] );

		year = val( parts[ 2 ] );

		if ( ( year == badstring ) || ( month == badstring ) || ( day == badstring ) )
			return null;
		
		GregorianCalendar gc = new GregorianCalendar();
		
		gc.set( Calendar.MONTH , month - 1 );
		
		gc.set( Calendar.DAY_OF_MONTH , day );
		
		gc.set( Calendar.YEAR , year );
		
		

		return gc.getTime();
	}

	/**
	 * Neither argument is escaped; base goes inside a single-quoted href attribute.
	 */
	public static String makehttplink( String base , String link )
	{
		return "<a href='" + base + "'>" + link + "</a>";
	}



	/**
	 * Walks the markup tag by tag after splitting on '<'. An anchor keeps its text except when its
	 * quoted href starts with http and contains one of three fixed host fragments; then the URL is
	 * replaced with a script alert. Every other tag is copied unchanged.
	 */
	public static String disablelinks(String in)
	{
		String[] tags = in.split( "<" );

		// we don't care about anything before the <'s
		StringBuffer sb = new StringBuffer( tags[ 0 ] );

		for ( int i = 1; i < tags.length; i++ )
		{
			// The split removed each '<', so it is restored here before the tag is appended.
			String orig_tag = "<" + tags[ i ]; 
			
			String tag_lower = tags[ i ].trim();
			
			// The finally block runs on every path, including each continue, so skipped tags are
			// still appended unchanged.
			try
			{
				// Only a lowercase or uppercase a followed by a space counts as an anchor, so
				// "<abbr" and "<a\thref" are left alone.
				if ( tag_lower.startsWith( "a " ) || tag_lower.startsWith( "A " ) )
				{
					// <A HREF="http://www.somewhere1.example" onClick="alert('This link is not active.')">Link 1</A>
					String[] xx = tags[ i ].split( "href" , 2 );

					// When no lowercase href is present, this falls back to uppercase; mixed case
					// such as Href leaves the tag as it was.
					if ( xx.length == 1 )
						xx = tags[ i ].split( "HREF" );

					// didn't have an href
					if ( xx.length == 1 )
						continue;

					String sep = "'";

					// Finds the first single and double quote after href. A missing quote takes a
					// huge position so that the quote which really appears wins the comparison.
					// When both are missing the positions are equal and the tag is skipped.
					int minapos = xx[ 1 ].indexOf( '\'' );
					
					if ( minapos == -1 )
						minapos = 10000000;

					int minqpos = xx[ 1 ].indexOf( '\"' );
					
					if ( minqpos == -1 )
						minqpos = 10000000;

					
					// if there aren't any quotes on the link (weird)
					if ( minapos == minqpos )
						continue;
					
					
					if ( minqpos < minapos )
						sep = "\"";
					
					
					// A limit of 3 yields the text before the opening quote, the URL and
					// everything after the closing quote. Fewer pieces mean there was no closing
					// quote.
					String[] yy = xx[ 1 ].split( sep , 3 );
					
					if ( yy.length != 3 )
						continue;
					
					
					String link = yy[ 1 ]; 

					
					if ( link.toLowerCase( Locale.US ).startsWith( "http" ) )
					{
						// got a live one
						boolean ourhit = false;	
						
						if ( link.toLowerCase( Locale.US ).indexOf( "firstsite.example" ) != -1 ) 
							ourhit = true;
							
						if ( link.toLowerCase( Locale.US ).indexOf( "secondsite.example" ) != -1 ) 
							ourhit = true;
						
						if ( link.toLowerCase( Locale.US ).indexOf( "thirdsite.example" ) != -1 ) 
							ourhit = true;
						
						
						if ( ourhit == false )
							continue;
						
						
						
						String js = "javascript:alert('This link is not active.')"; 

						// an href surrounded with single quotes needs double quotes in the javascript
						if ( sep.compareTo( "'" ) == 0 )
							js = "javascript:alert(\"This link is not active.\")"; 
						
						// Rebuilds the tag with a lowercase href whatever the source case. yy[0]
						// keeps the original "=" and spacing, and yy[2] keeps the rest of the tag,
						// including the link text.
						orig_tag = "<" + xx[ 0 ] + "href" + yy[ 0 ] + sep + js + sep + yy[ 2 ];
						
					}

				}
			}

			finally
			{					
				sb.append( orig_tag );				
			}
		}

		return sb.toString();
	}	

	
	/**
	 * Puts a backslash before each listed regex metacharacter so the text can be matched
	 * literally. For example "a.b(c)" becomes "a\.b\(c\)". escapepipe, stringtohash and
	 * cleanfilename build their patterns with it.
	 */
	public static String regexify( String s )
	{
		// escape the regex metacharacters
		
		StringBuffer sb = new StringBuffer();
		
		char c;
		
		int len = s.length();
		
		for ( int i = 0 ; i < len ; i++ )
		{
			c = s.charAt( i );
			
			// A listed character only gets a backslash appended; the character itself is added
			// after the switch for every input character.
			switch( c )
			{
                    case ')':
                            sb.append( "\\" );
                            break;
					case '(':
							sb.append( "\\" );
							break;

                    case '\\':
                            sb.append( "\\" );
                            break;

                    case '{':
                            sb.append( "\\" );
                            break;

                    case '}':
                            sb.append( "\\" );
                            break;

                    case '[':
                            sb.append( "\\" );
                            break;

                    case '^':
                            sb.append( "\\" );
                            break;

                    case '-':
                            sb.append( "\\" );
                            break;

                    case '$':
                            sb.append( "\\" );
                            break;

                    case '|':
                            sb.append( "\\" );
                            break;

                    case ']':
                            sb.append( "\\" );
                            break;

                    case '?':
                            sb.append( "\\" );
                            break;

                    case '*':
                            sb.append( "\\" );
                            break;

                    case '+':
                            sb.append( "\\" );
                            break;

                    case '.':
                            sb.append( "\\" );
                            break;
			}
			
			sb.append( c );
		}
		

		return sb.toString();
	}

	

	/**
	 * Prepares text for the replacement argument of replaceAll, so "$1" is inserted literally
	 * instead of referring to group 1.
	 */
	public static String regexreplaceify( String s )
	{
		// escape the characters special in a regex replacement: $ and \
		
		StringBuffer sb = new StringBuffer();
		
		char c;
		
		int len = s.length();
		
		for ( int i = 0 ; i < len ; i++ )
		{
			c = s.charAt(i );
			
			switch( c )
			{
                    case '$':
                            sb.append( "\\" ); 
                            break;

                    case '\\' :
                        sb.append( "\\" ); 
                        break;
			}
			
			sb.append( c );
		}
		

		return sb.toString();
	}


	public static String ValidateEmail(String new_addr)
	{
		new_addr = new_addr.trim();

		if ( new_addr.indexOf( ' ' ) != -1 )
			return "Spaces not allowed in email address.";

		if ( new_addr.indexOf( '\t' ) != -1 )
			return "Whitespace not allowed in email address.";




		// String.split drops trailing empty pieces, so "a@" yields one part and is reported as
		// having no domain.
		String[] start = new_addr.split( "@" );

		if ( start.length == 1 )
			return "No @domain in email address.";

		if ( start.length > 2 )
			return "Multiple addresses not allowed in one entry.";

		String basename = start[ 0 ].trim();
		String domain = start[ 1 ].trim();

		if ( basename.length() == 0 )
			return "No username in email address."; 

		if ( domain.length() == 0 )
			return "No domain in email address.";


		if ( basename.substring( 0 , 1 ).compareTo( "." ) == 0 )
			return "Email name can not start with a period."; 

		if ( basename.substring( basename.length() -1 ).compareTo( "." ) == 0 )
			return "Email name can not end with a period."; 



		if ( domain.indexOf( "." ) == -1 )
			return "Domain must include at least one period.";

		if ( domain.indexOf( ".." ) != -1 )
			return "Domain can't have two adjacent periods.";

		return null;
	}


	// works like java split w/o losing the separators... by populating a 2nd list of regex matches


	public static ArrayList<String[]> regexsplit( String in, String regex) 
	{
		return regexsplit( in , regex , 0 );
	}

	/**
	 * Returns two arrays: the text between matches (one more than the number of matches) and the
	 * matched delimiters. A maxcount of 0 is unlimited. Otherwise at most maxcount elements are
	 * produced, so maxcount 1 returns the whole input with no delimiters.
	 */
	public static ArrayList<String[]> regexsplit( String in, String regex , int maxcount ) 
	{
	    Matcher m = Pattern.compile( regex ).matcher( in );
		    
	    // Lists used for populating 
	    ArrayList<String> e = new ArrayList<String>();
	    ArrayList<String> s = new ArrayList<String>();

	    int count = 0;
	    

	    int start = 0;
		
		StringBuffer remains = new StringBuffer();
		
		while( m.find() )
		{
			// The check runs before counting a match. With maxcount 3, the third find stops the
			// loop after two matches, leaving three elements.
			if ( ( count >= ( maxcount - 1 ) ) && ( maxcount != 0 ) )
				break;
			
			count++;
			
			e.add( in.substring( start , m.start() ) );

			s.add( in.substring( m.start(), m.end() ) );

			start = m.end();
		}
			
		// Everything after the last consumed match, including any matches skipped by maxcount,
		// becomes the final element.
		remains.append( in.substring( start ) );

		
		
		String[] a1 = new String[ s.size() + 1 ];

		String[] d = new String[ s.size() ];

		
		int i = 0;
	    
	    for (; i < s.size(); i++ ) 
	    {
	    	a1[ i ] = e.get( i );
	    	
	    	d[ i ] = s.get( i );
	    }
	    
	    a1[ i ] = remains.toString();
	    
	    
	    ArrayList<String[]> al = new ArrayList<String[]>();

	    al.add( a1 );
	    
	    al.add( d );
	    
	    return al;
		}


	/**
	 * Keeps characters from 32 to 127 and from 160 upward. It removes control characters,
	 * including tab, CR and LF, as well as 128 to 159; letters such as é (233) are kept. Null
	 * gives "".
	 */
	public static String stripnonascii( String s )
	{
		
		if ( s == null )
			return "";
		
		StringBuffer sb = new StringBuffer( s );

		int len = sb.length();

		char c;
		
		int i = 0;

		while ( i < len )
		{			
			c = sb.charAt( i );
			
			if ( ( c >= 32 ) && ( ( c <= 127 ) || ( c >= 160 ) ) )
			{
				i++;
			}
			else
			{				
				sb.deleteCharAt( i );
				len = sb.length();
			}

		}

		return ( sb.toString() );
	}

	/**
	 * Left-pads with zeros, so "7" with minimum 3 gives "007", and longer input is returned
	 * unchanged. The zero literal holds 45 digits, so the shortfall must not exceed that.
	 */
	public static String zeropad( String s_intended_to_be_a_number , int minimum )
	{
		int len = minimum - s_intended_to_be_a_number.length();

		if ( len < 1 )
			return s_intended_to_be_a_number;

		String pad = "000000000000000000000000000000000000000000000";

		pad = pad.substring( 0 , len ); 
		pad = pad + s_intended_to_be_a_number;

		return pad;
	}

	
	
	
	/**
	 * Removes duplicates in place by passing the entries through HashMap keys. The list comes back
	 * in the map's iteration order, not in its original order.
	 */
	public static void uniqueify( ArrayList<String> a )
	{
		HashMap<String , Object> h = new HashMap<String , Object>();
		
		int len = a.size();
		
		for ( int i = 0 ; i < len ; i++ )
			h.put( a.get( i ) , null );

		a.clear();

		Iterator<String> it = h.keySet().iterator();

		while( it.hasNext() )
			a.add( it.next() );
	}
	
	

	/**
	 * Appends the message of every chained getNextException, each after " --> ", to the detail
	 * text. It then returns the Ret built with code 1 and a fixed message for the user.
	 */
	static public Ret sqlexception(IOLogger logger, SQLException sqle, String msg) 
	{
		msg += ": " + sqle.getMessage();
		
		SQLException tail = sqle.getNextException();

		while ( tail != null )
		{
			msg += " --> " + tail.getMessage();
			tail = tail.getNextException();
		}
		
		return Ret.r( logger, 1 , "Unable to complete request", "Unable to execute update: " + msg );
	}

	
	/**
	 * Renders as "[k1->v1, k2->v2]" in the map's iteration order, with null values shown as empty
	 * text; a null map gives "".
	 */
	public static String dumphash( HashMap<String, Object> h ) 
	{
		if ( h == null )
			return "";
		
		String keys = "";
		
		boolean first = true;
		
		for ( String key : h.keySet() )
		{
			String stringkey = key.toString();
			
			String stringval = "";
			
			Object val = h.get( stringkey );

			if ( val != null )
				stringval = val.toString();
			
			if ( first == true )
				first = false;
			else
				keys = keys + ", ";
			
			keys = keys + stringkey + "->" + stringval;
		}
		
		return "[" + keys + "]";
	}



	/**
	 * Adds calendar days in the default zone, so the local time of day is kept even across a
	 * daylight-saving change.
	 */
	public static Date adddays(Date date, int days)
	{
		GregorianCalendar gc = new GregorianCalendar();
		
		gc.setTime( date );
		
		gc.add( Calendar.DAY_OF_MONTH , days );
		
		return gc.getTime();
	}



	/**
	 * Truncates to max characters, with null giving "".
	 */
	public static String maxout(String x, int max)
	{
		if ( x == null )
			return "";
		
		if ( x.length() <= max )
			return x;
		else
		{
			return x.substring( 0, max );
		}
	}


	/**
	 * Returns xx spaces, and at least one. xx must not exceed the length of the literal.
	 */
	public static String spacepad1(int xx)
	{
		if ( xx < 1 )
			xx =1;
		
		return "                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                              ".substring( 0 , xx );
	}



	/**
	 * Right-pads with spaces to width, leaving longer input unchanged without truncation. Null is
	 * padded as if it were empty, but still gets at least one space even when width is 0.
	 */
	public static String spacepad(String in, int width)
	{
		if ( in == null )
			return spacepad1( width );
		
		int count = width - in.length();
		
		if ( count > 0 )
			return ( in + spacepad1( count ) );
		else
			return in;
	}

	
	/**
	 * Same as spacepad1 but with dots, and bounded by the length of the dot literal.
	 */
	public static String dotpad1(int xx)
	{
		if ( xx < 1 )
			xx =1;
		
		return "..............................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................".substring( 0 , xx );
	}



	public static String dotpad(String in, int width)
	{
		if ( in == null )
			return dotpad1( width );
		
		int count = width - in.length();
		
		if ( count > 0 )
			return ( in + dotpad1( count ) );
		else
			return in;
	}



	/**
	 * When text exceeds max, the result is exactly max characters: "abcdefgh" with max 6 gives
	 * "abc...". Text shorter than four characters is returned whole even when it is over max.
	 */
	public static String ellipseize(String text, int max)
	{
		if ( text == null )
			return "";

		if ( text.length() <= max )
			return text;

		if ( text.length() < 4 )
			return text;
		
		// -3 is because we add "..."
		return maxout( text , max - 3 ) + "...";
	}

	/**
	 * Null gives "", unlike trimmer, which keeps null.
	 */
	public static String safetrim( String x )
	{
		if ( x == null )
			return "";
		else
			return x.trim();
	}

	/**
	 * Unlike ellipseize, the dots are added after max characters, so the result can reach max+3.
	 */
	public static String strmaxdisplay(String s, int max)
	{
		if ( s == null )
			return "";
		
		if ( s.length() > max )
			return s.substring( 0 , max ) + "...";
		else
			return s;
	}

	
	public static String strmax(String s, int max)
	{
		if ( s == null )
			return "";
		
		if ( s.length() > max )
			return s.substring( 0 , max );
		else
			return s;
	}


	/**
	 * "UTF8" is an accepted alias for UTF-8. If the encoding lookup throws, an empty array is
	 * returned.
	 */
	public static byte[] stringtostream(String s)
	{
		byte[] ret = new byte[0];
		
		try 
		{
			ret = s.getBytes( "UTF8" );
		} 
		catch (UnsupportedEncodingException e) 
		{
			// do nothing
		}

		return ret ;
	}

	
	public static String streamtostring(byte[] s, int len)
	{
		String ret = "";
		
		try 
		{
			// Decodes only the first len bytes; len must lie within the array.
			ret = new String( s , 0 , len , "UTF8" );
		} 
		catch (UnsupportedEncodingException e) 
		{
			// do nothing
		}
	
		return ret ;
	}






	/**
	 * The date must not be null. The text has the same layout as createdatabasehumandateandtime.
	 */
	public static String getmysqldate(Date when)
	{
		GregorianCalendar gc = new GregorianCalendar();
	
		gc.setTime( when );
		
		return createdatabasehumandateandtime( gc );
	}

	public static String getmysqldate(GregorianCalendar gc )
	{
		return createdatabasehumandateandtime( gc );
	}

	
	
	/**
	 * Writes yyyy-MM-dd HH:mm:ss.ms, with milliseconds padded only to two digits: 5 ms gives ".05"
	 * and 123 ms gives ".123". mysqldatetime reads the fraction back as a plain integer, so both
	 * round-trip to the same millisecond. A null calendar gives null.
	 */
	public static String createdatabasehumandateandtime(GregorianCalendar gc)
	{
		if ( gc == null )
			return null;
		
		StringBuffer sb = new StringBuffer();

		sb.append( gc.get(Calendar.YEAR ) );

		sb.append( "-" );
		
		sb.append( zfill( gc.get(Calendar.MONTH ) + 1 ) );

		sb.append( "-" );

		sb.append( zfill( gc.get(Calendar.DAY_OF_MONTH ) ) );
		

		sb.append( " " );

		
		
		sb.append( zfill( gc.get(Calendar.HOUR_OF_DAY) ) );

		sb.append( ":" );
		
		sb.append( zfill( gc.get(Calendar.MINUTE ) ) );

		sb.append( ":" );

		sb.append( zfill( gc.get(Calendar.SECOND ) ) );
		
		sb.append( "." );
		
		sb.append( zfill( gc.get(Calendar.MILLISECOND ) ) );
		
		return sb.toString();
	}





	
	
	/**
	 * Writes yyyyMMddHHmmssSSS, which is 17 digits for four-digit years, with milliseconds padded
	 * to three. createtimeofstring reads this layout back.
	 */
	public static String createstringoftime(GregorianCalendar gc)
	{
		if ( gc == null )
			return null;
		
		StringBuffer sb = new StringBuffer();

		sb.append( gc.get(Calendar.YEAR ) );

		sb.append( zfill( gc.get(Calendar.MONTH ) + 1 ) );
		
		sb.append( zfill( gc.get(Calendar.DAY_OF_MONTH ) ) );
		
		sb.append( zfill( gc.get(Calendar.HOUR_OF_DAY) ) );

		sb.append( zfill( gc.get(Calendar.MINUTE ) ) );

		sb.append( zfill( gc.get(Calendar.SECOND ) ) );
		
		sb.append( zeropad( "" + gc.get(Calendar.MILLISECOND ) , 3 ) );
		
		return sb.toString();
	}

	
	/**
	 * Reads the fields at fixed offsets, taking milliseconds from offset 14 to the end. Any field
	 * that does not parse becomes -1 and makes the result null. Exactly 14 characters leaves the
	 * milliseconds empty, which also gives null; shorter input throws on substring.
	 */
	public static GregorianCalendar createtimeofstring(String in)
	{
		StringBuffer sb_date = new StringBuffer( in );
		
		int year = val( sb_date.substring( 0 , 4 ) , -1 );
		
		int month = val( sb_date.substring( 4 , 6 ) , -1 );
		
		int day = val( sb_date.substring( 6 , 8 ) , -1 );
		
		int hour = val( sb_date.substring( 8 , 10 ) , -1 );

		int minute = val( sb_date.substring( 10 , 12 ) , -1 );
		
		int second = val( sb_date.substring( 12 , 14 ) , -1 );

		int ms = val( sb_date.substring( 14 ) , -1 );
		
		if ( ( year != -1 ) && ( month != -1 ) && ( day != -1 ) && ( hour != -1 ) && ( minute != -1 ) && ( second != -1 ) && ( ms != -1 ) )
		{		
			GregorianCalendar gc = new GregorianCalendar();
			
			gc.set( Calendar.YEAR , year );
			
			gc.set( Calendar.MONTH , month - 1 );
			
			gc.set( Calendar.DAY_OF_MONTH , day );
			
			gc.set( Calendar.HOUR_OF_DAY , hour );
			
			gc.set( Calendar.MINUTE , minute );
			
			gc.set( Calendar.SECOND , second );
			
			gc.set( Calendar.MILLISECOND , ms );
			
			return gc;
		}
		else
			// invalid string of time to parse
			return null;
		
	}



	/**
	 * Anything that is not a Boolean, including null, gives false.
	 */
	public static boolean safeboolean(Object b)
	{
		if ( b == null )
			return false;

		if ( b instanceof Boolean == false )
			return false;

		return (Boolean) b ;
	}
	
	
	/**
	 * Only a real Integer is unboxed; null, a Long or a String gives badstring.
	 */
	public static int safeint(Object x)
	{
		if ( x == null )
			return badstring;

		if ( x instanceof Integer == false )
			return badstring;

		return (Integer) x ;
	}

	/**
	 * Only a real Long is unboxed, so an Integer argument gives badstring.
	 */
	public static long safelong(Object x)
	{
		if ( x == null )
			return badstring;

		if ( x instanceof Long == false )
			return badstring;

		return (Long) x ;
	}
	
	public static Date safedate(Date now)
	{
		// guarantee a date that can't be null
		if ( now == null )
			return new java.util.Date();

		return now;
	}



	/**
	 * Appends c until the length is a multiple of n. For "abcde" with n 4, padlen is 4-1 = 3,
	 * giving "abcdexxx". A length that is already a multiple, including 0, is returned unchanged.
	 * n must be positive.
	 */
	public static String padtomultiple(String s, char c, int n )
	{
		int padlen = n - ( s.length() % n );
		
		if ( padlen == n )
		{
			// we are exactly the right size
			return s;
		}

			StringBuffer sb = new StringBuffer( n + ( 10 ) );
			
			while ( padlen-- > 0 )
				sb.append( c );
			
			s += sb.toString();
			
			return s;
		
	}
	
	/**
	 * Always allocates length/multiple + 1 chunks. So 5 bytes with multiple 8 grow to 8, and 8
	 * bytes grow to 16 with a whole chunk of padbyte.
	 */
	public static byte[] padtomultiplebytes( byte[] x, byte padbyte , int multiple )
	{
		int chunks = ( x.length / multiple ) + 1;

		byte[] retval = new byte[ chunks * multiple ];

		for ( int i = 0 ; i < retval.length ; i++ )
		{
			if ( i < x.length )
				retval[ i ] = x[ i ];
			else
				retval[ i ] = padbyte;
		}
		
		return retval;
	}



	/**
	 * True when the working directory text starts with C:\ exactly, letter case included; a
	 * missing property trims to "" and gives false.
	 */
	public static boolean notio()
	{
		if ( Utils.safetrim(System.getProperty( "user.dir" )).startsWith( "C:\\" ) )
			return true;
		else
			return false;
	}


	/**
	 * 1234 gives "$12.34", 5 gives "$0.05" and -1234 gives "-$12.34".
	 */
	public static String getmoneyfrompennies(int pennies)
	{
		// Java division truncates toward zero, so -1234 gives -12 and -34, and abs removes both
		// signs. The sign is then added once from pennies, which makes -5 give "-$0.05" even
		// though dollars is 0.
		int dollars = Math.abs( pennies / 100 ) ;
		int cents = Math.abs( pennies % 100 ) ;

		return ( pennies < 0 ? "-" : "" ) + "$" + dollars + "." + zfill( cents ) ;
	}


	/**
	 * Keeps only ASCII letters and digits and puts a dash after the third and sixth kept
	 * characters, so "(123) 456 7890" gives "123-456-7890". Exactly three characters end in a
	 * trailing dash.
	 */
	public static String prettyphonenumber(String phone_raw)
	{
		int count = 0;
		
		String in = "";
		
		for ( int i = 0 ; i < phone_raw.length() ; i++ )
		{
			char c = phone_raw.charAt( i );

			if  ( ( ( c >= 'A' ) && ( c <= 'Z' ) ) || ( ( c >= 'a' ) && ( c <= 'z' ) ) || ( ( c >= '0' ) && ( c <= '9' ) ) )
			{
				in = in + c;

				count++;
				if ( ( count == 3 ) || ( count == 6 ) )
					in = in + '-';
			}
		}

		
		return in;
	}

	
	public static String prettylargenumber(long number)
	{
		// US grouping with commas, so 1234567 becomes "1,234,567".
		String formatted = NumberFormat.getNumberInstance( Locale.US ).format( number );
		
		return formatted;
	}


	/**
	 * digitGroups is the whole number of powers of 1024 at or below bytes. So 1536 gives 1 and
	 * prints "1.5K", and 2097152 gives 2 and prints "2M". The number and unit are not separated by
	 * a space, and zero or negative values give "0".
	 */
	public static String prettydisknumber(long bytes) 
	{
	    if(bytes <= 0) return "0";
	    final String[] units = new String[] { "bytes" , "K" , "M" , "G" , "T" };
	    int digitGroups = (int) (Math.log10( bytes ) / Math.log10( 1024 ));
	    return new DecimalFormat( "#,##0.##" ).format(bytes / Math.pow( 1024,digitGroups ) ) + units[digitGroups];
	}




	/**
	 * Each step subtracts the larger units already taken. Hours do not wrap at 24, so 90061001 ms
	 * gives "25:01:01.001".
	 */
	public static String prettyelapsedtime( long elapsedtime ) 
	{
		long hours   = TimeUnit.MILLISECONDS.toHours(        elapsedtime );
		
		long minutes = TimeUnit.MILLISECONDS.toMinutes(      elapsedtime - TimeUnit.HOURS.toMillis( hours ) );
		
		long seconds = TimeUnit.MILLISECONDS.toSeconds(      elapsedtime - TimeUnit.HOURS.toMillis( hours ) - TimeUnit.MINUTES.toMillis( minutes ) );
		
		long millis  = TimeUnit.MILLISECONDS.toMillis(       elapsedtime - TimeUnit.HOURS.toMillis( hours ) - TimeUnit.MINUTES.toMillis( minutes ) - TimeUnit.SECONDS.toMillis( seconds ) );

		return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis );		
	}


	
	
	/**
	 * Writes key=value followed by the separator for every entry, the last included, in the map's
	 * iteration order. A null value is written as the text "null".
	 */
	public static String hashtostring(HashMap<String, String> hash, String field_separator ) 
	{
		String ret = "";
		
		if ( hash == null )
			return ret;
		
		Iterator<String> iter = hash.keySet().iterator();
		
		while ( iter.hasNext() )
		{
			String key = iter.next();
			String val = hash.get( key );

			ret = ret + key + "=" + val + field_separator;
		}
		
		return ret;
	}


	public static HashMap<String,String> stringtohash(String x, String field_separator ) 
	{
		HashMap<String,String> map = new HashMap<String,String>();

		if ( x == null )
			return map;

		// The separator is taken literally. No pieces gives an empty map.
		String[] parts = x.split( regexify( field_separator ) );
		
		if ( parts.length < 1 )
			return map;
		
		// Each piece is split at its first '=', so values may contain '='. Pieces without '=' are
		// skipped, and a repeated key keeps its last value.
		for ( int index = 0; index < parts.length; )
		{
			String part = parts[ index++ ];
			
			int equals = part.indexOf( "=" );
			
			if ( equals == -1 )
				continue;
			
			String key = part.substring( 0 , equals );
			String value = part.substring( equals + 1 );

			map.put( key , value );
		}
		
		return map ;
	}

	/**
	 * Form-style encoding of UTF-8 bytes, so a space becomes '+'.
	 */
	public static String urlencode(String s)
	{
		try 
		{
			return URLEncoder.encode( s, "utf8" );
		} 
		catch (UnsupportedEncodingException e) 
		{
			return s;
		}
	}



	/**
	 * Builds "Ddd, d Mon yyyy HH:mm:ss +hh00" in the default zone, with the day of month not
	 * padded. The names are fixed English abbreviations whatever the default locale.
	 */
	public static String rfc822date(Date x) 
	{
		GregorianCalendar gc = new GregorianCalendar();
		
		gc.setTime( x );

		String y = "";
		
		int num;
		
		
		num = gc.get(Calendar.DAY_OF_WEEK );
		
		if ( num == Calendar.SUNDAY )
			y += "Sun, ";
		
		else
			if ( num == Calendar.MONDAY )
				y += "Mon, ";
			
		else
			if ( num == Calendar.TUESDAY )
				y += "Tue, ";
			
		else
			if ( num == Calendar.WEDNESDAY )
				y += "Wed, ";
			
		else
			if ( num == Calendar.THURSDAY )
				y += "Thu, ";
			
		else
			if ( num == Calendar.FRIDAY )
				y += "Fri, ";
			
		else
			if ( num == Calendar.SATURDAY )
				y += "Sat, ";
		
		y += gc.get(Calendar.DAY_OF_MONTH ) + " ";

		
		
		
		num = gc.get(Calendar.MONTH );

		if ( num == Calendar.JANUARY )
			y += "Jan ";
		else
		if ( num == Calendar.FEBRUARY )
			y += "Feb ";
		else
		if ( num == Calendar.MARCH )
			y += "Mar ";
		else
		if ( num == Calendar.APRIL )
			y += "Apr ";
		else
		if ( num == Calendar.MAY )
			y += "May ";
		else
		if ( num == Calendar.JUNE )
			y += "Jun ";
		else
		if ( num == Calendar.JULY )
			y += "Jul ";

		else
		if ( num == Calendar.AUGUST )
			y += "Aug ";
		else
		if ( num == Calendar.SEPTEMBER )
			y += "Sep ";
		else
		if ( num == Calendar.OCTOBER )
			y += "Oct ";
		else
		if ( num == Calendar.NOVEMBER )
			y += "Nov ";
		else
		if ( num == Calendar.DECEMBER )
			y += "Dec ";

			
		
		y += gc.get(Calendar.YEAR ) + " ";

		y += zfill( gc.get(Calendar.HOUR_OF_DAY ) ) + ":";

		y += zfill( gc.get(Calendar.MINUTE ) ) + ":";

		y += zfill( gc.get(Calendar.SECOND ) ) + " ";

		// Whole hours of zone plus daylight offset, so -5 hours gives "-0500" and 1 hour "+0100". Minutes of the
		// offset are dropped by the integer division.
		num = ( gc.get(Calendar.ZONE_OFFSET ) / ( 1000 * 60 * 60 * 1 ) ) + ( gc.get(Calendar.DST_OFFSET ) / ( 1000 * 60 * 60 * 1 ) );

		y += ( num < 0 ? "" : "+" ) + zfill( num ) + "00";	
		
		return y;
	}


	  /**
	   * Tries the standard local host lookup first. If that throws, it returns the first
	   * non-loopback address whose reverse lookup gives a real name. If neither succeeds, it falls
	   * back to lamehostname.
	   */
	  public static String getlocalhostname() 
	  {
		  try 
		  {
		      return InetAddress.getLocalHost().getHostName();
		  } 
		  catch (Throwable uhe)
		  {
		      // fall back to scanning the network interfaces
		  }

		  try 
		  {
		      String hostname = null;
		      
		      Enumeration<NetworkInterface>nienum = NetworkInterface.getNetworkInterfaces();
		      
		      for( ; nienum.hasMoreElements() ; )
		      {
		          NetworkInterface ni = nienum.nextElement();
		          
		          if ( ni.isLoopback() )
		              continue;

		          for( Enumeration<InetAddress>rover = ni.getInetAddresses(); rover.hasMoreElements(); )
		          {
		              InetAddress ia = rover.nextElement();
		              // A canonical name equal to the numeric address means the reverse lookup
		              // found no name, so that address is skipped.
		              if( ia.getCanonicalHostName().equalsIgnoreCase( ia.getHostAddress() ) )
		                  continue;

		              hostname = ia.getCanonicalHostName();

		              // Cuts at the first ".local", so "box.local" gives "box".
		              int local = hostname.indexOf ( ".local" );

		              if ( local != -1 )
		            	  hostname = hostname.substring( 0 , local );
		              
		              return hostname;
		              
		          }
		      }
		  } 
		  catch (Exception uhe2) {}

		  
		  return lamehostname();
	  }


	    /**
	     * On Windows, returns the COMPUTERNAME environment value, which is null if unset.
	     * Otherwise returns HOSTNAME when set, else "unknownhost".
	     */
	    public static String lamehostname() 
	    {
		    if ( System.getProperty("os.name").startsWith( "Windows" ) )
		        return System.getenv( "COMPUTERNAME" );

		    String x = System.getenv( "HOSTNAME" );

		    if ( x != null )
		        return x;

		    return "unknownhost";
	    } 	 


	  	/**
	  	 * Trims, then appends slashstyle unless the path already ends in either slash kind, so
	  	 * "a/b" becomes "a/b/" and "a\" stays as it is. An empty path becomes "." plus the slash.
	  	 */
	  	public static String addslash(String path, String slashstyle)
		{
			String mixslasher = "\\";
			
			if ( slashstyle.equals( "\\" ))
				mixslasher = "/";
			
			path = path.trim();

			if ( path.length() == 0 )
				return "." + slashstyle;
			
			if ( path.substring(path.length()-1).equals( slashstyle ) ||  path.substring(path.length()-1).equals( mixslasher ) )	
				return path;
			else
				return path + slashstyle;

		}

	  	
		public static String addslash(String path)
		{
			return addslash( path, "/" );
		}

		

		/**
		 * Removes only one trailing slashstyle, so "a//" becomes "a/"; a trailing slash of the
		 * other kind stays.
		 */
		public static String removeslash(String path, String slashstyle)
		{
			path = path.trim();

			if ( path.length() == 0 )
				return path;
			
			
			if ( path.substring(path.length()-1).equals( slashstyle ) )
				return path.substring(0,path.length()-1);
			else
				return path;

		}

		
		public static String removeslash(String path)
		{
			return removeslash( path, "/" );
		}

		

		/**
		 * Trims and prepends slashstyle when it is not already first; an empty path stays "", with
		 * no slash added.
		 */
		public static String preslash(String path, String slashstyle)
		{
			path = path.trim();

			if ( path.length() == 0 )
				return "";

			if ( path.substring(0,1).equals( slashstyle ) )	
				return path;
			else
				return slashstyle + path;

		}


		
		
		public static String preslash(String path)
		{
			return preslash( path, "/" );
		}

		
		/**
		 * The order matters: backslashes are doubled before bars become \-, otherwise the
		 * backslash of each \- would be doubled too. So "a|b\c" becomes "a\-b\\c". Null gives "".
		 */
		public static String escapepipe( String in ) 
		{
			if ( in == null )
				return "";

			String ret;
			
			// all backslashes become double backslashes
			ret = in.replaceAll( regexify( "\\" ), regexreplaceify( "\\\\"  )  );
			
			// all bars become backslash dashes
			ret = ret.replaceAll( regexify( "|" ), regexreplaceify( "\\-"  )  );
			
			return ret;
		}

		

		/**
		 * Reads left to right, with \\ giving a backslash and \- giving a bar; "a\-b\\c" becomes
		 * "a|b\c". Any other escape, or a trailing lone backslash, returns null. Null input
		 * throws.
		 */
		public static String unescapepipe(String in) 
		{
			StringBuilder sb = new StringBuilder();
			int count = 0;
			
			while ( count < in.length() )
			{
				char c = in.charAt( count++ );
				
				if ( c == '\\' )
				{
					if ( count >= in.length() )
						// bad escaping
						return null;
					
					c = in.charAt( count++ );
					
					if ( c == '\\' )
						c = '\\';
					
					else
						if ( c== '-' )
							c = '|';
					else
						return null;
				}
				
				sb.append( c );
			}
			
			return sb.toString();
		}




		public static byte[] inttobyte(int i) {
			// Big-endian, so 1 becomes {0, 0, 0, 1}.
			return ByteBuffer.allocate( 4 ).putInt( i ).array();
		}


		public static int bytetoint(byte[] b) {
			// Reads the first four bytes big-endian; fewer than four throws.
			return ByteBuffer.wrap( b ).getInt();
		}


		public static String getstacktrace(Throwable t) 
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			return sw.toString();		
		}

		
		/**
		 * Recurses to the innermost cause first, so class names come out innermost to outermost,
		 * each after a space. For example a RuntimeException caused by an IOException gives "
		 * java.io.IOException java.lang.RuntimeException".
		 */
		public static String getcause(Throwable t )
		{
			if ( t != null )
				return getcause( t.getCause() ) + " " + t.getClass().getName() ;
			else
				return "" ;
		}

		
		/**
		 * Joins with single spaces, and an empty array gives "".
		 */
		public static String unsplit(String[] them)
		{
			String ret = "";

			for ( int i = 0 ; i < them.length ; i++ )
			{
				if ( i > 0 )
					ret += " " ;

				ret += them[ i ];
			}
			return ret;

		}


		/**
		 * This wrapper and the ones below catch any Throwable, such as a SecurityException, and
		 * return false, 0 or null instead.
		 */
		public static boolean exists(File f) 
		{
			try
			{
				return f.exists();
			}
			catch(Throwable e)
			{
				return false;
			}
		}



		/**
		 * Null means success. File.mkdirs also returns false when the folder already exists, so
		 * that case comes back as an error Ret.
		 */
		public static Ret mkdirs(IOLogger logger, File f)
		{
			try
			{
				if ( f.mkdirs() )
					return null;
				else
					return Ret.r( logger, "Unable to create folder " + f.getAbsolutePath() );
			}
			catch(Throwable e)
			{
				return Ret.r( logger, "Unable to create folder " + f.getAbsolutePath() + " Error: " + e.getMessage() );
			}
		}


		/**
		 * Null means success. An existing file makes createNewFile return false, which is reported
		 * as an error Ret.
		 */
		public static Ret createNewFile(IOLogger logger, File f)
		{
			try
			{
				if ( f.createNewFile() )
					return null;
				else
					return Ret.r( logger, "Unable to create new file " + f.getAbsolutePath() );
			}
			catch(Throwable e)
			{
				return Ret.r( logger, "Unable to create new file " + f.getAbsolutePath() + " Error: " + e.getMessage() );
			}
		}


		public static boolean isDirectory(File f) 
		{
			try
			{
				return f.isDirectory();
			}
			catch(Throwable e)
			{
				return false;
			}
		}

		public static boolean isFile(File f) 
		{
			try
			{
				return f.isFile();
			}
			catch(Throwable e)
			{
				return false;
			}
		}


		public static boolean delete(File f) 
		{
			try
			{
				return f.delete();
			}
			catch(Throwable e)
			{
				return false;
			}
		}


		/**
		 * Renames the first file to the path of the second.
		 */
		public static boolean renameTo(File dest, File target) 
		{
			try
			{
				return dest.renameTo( target );
			}
			catch(Throwable e)
			{
				return false;
			}
		}

		public static boolean setlastmodified(File f, long ms_since_1970) 
		{
			try
			{
				return f.setLastModified( ms_since_1970 );
			}
			catch(Throwable e)
			{
				return false;
			}
		}


		public static long length(File f ) 
		{
			try
			{
				return f.length();
			}
			catch(Throwable e)
			{
				return 0;
			}
		}

		
		
		/**
		 * File.lastModified returns 0 for a missing file, so that gives a calendar at the epoch,
		 * not null.
		 */
		public static GregorianCalendar lastmodified(File f) 
		{
			try
			{
				long ms = f.lastModified();

				GregorianCalendar gc = new GregorianCalendar();

				gc.setTimeInMillis( ms );
				
				return gc;
			}
			catch(Throwable e)
			{
				return null;
			}
		}


		public static GregorianCalendar gregorianfromlong(long ms) 
		{
			try
			{
				GregorianCalendar gc = new GregorianCalendar();

				gc.setTimeInMillis( ms );
				
				return gc;
			}
			catch(Throwable e)
			{
				return null;
			}
		}


		/**
		 * Fills ret with the name and modification time of each regular file, skipping subfolders,
		 * and returns null on success. A path that is not a readable folder makes listFiles return
		 * null. The loop then throws after ret was cleared, and the error is returned as a Ret.
		 */
		public static Ret listFiles(IOLogger logger, File f, HashMap<String,Date> ret) 
		{
			try
			{
				File[] files = f.listFiles();
				
				ret.clear();
				
				for ( File file : files )
				{
					if ( file.isFile() )
						ret.put( file.getName() , new java.util.Date( file.lastModified() ) );
				}
				
				return null;
			}
			catch(Throwable e)
			{
				return Ret.r( logger, "Unable to read list of files from folder: " + f.getAbsolutePath() + " Error: " + e.getMessage() );
			}
		}


		/**
		 * Turns backslashes into slashes and removes parent-folder segments in several passes. For
		 * example "a\..\b" gives "a/b", "../x" gives "x" and "a/.." gives "a". Null gives "".
		 */
		public static String cleanfilename(String bad)
		{
			String good;

			if ( bad == null )
					return "";
			
			good = bad;

			// regexify of a single backslash gives a pattern that matches one literal backslash.
			good = good.replaceAll( regexify( "\\" ), regexreplaceify( "/" ) );

			
			
			good = good.replaceAll( regexify( "/../" ), regexreplaceify( "/" ) );
			
			// every leading parent segment goes, so ../../../a and ../.. stay inside the base
			good = good.replaceAll( "^(" + regexify( "../" ) + ")*" + regexify( ".." ) + "(/|$)", regexreplaceify( "" ) );
			
			good = good.replaceAll( "^" + regexify( "/../" ), regexreplaceify( "" ) );
			
			good = good.replaceAll( regexify( "../" ) + "$", regexreplaceify( "/" ) );
			
			good = good.replaceAll( regexify( "/.." ) + "$", regexreplaceify( "" ) );
			
			good = good.replaceAll( regexify( "/../" ), regexreplaceify( "/" ) );
			
			
			return good;
		}


		public static String removeleadingslash( String in )
		{
			if ( in.length() == 0 )
				return in;

			if ( in.charAt( 0 ) == '/' )
				return in.substring( 1 ) ;
			else
				return in;

		}

		/**
		 * Trims, cleans the path, removes one leading slash and ensures a trailing slash. So "
		 * /a/b " gives "a/b/", while "" and "/" both give "./".
		 */
		public static String cleanrelativepath( String in )
		{
			in = safetrim( in );
			
			in = cleanfilename( in );
			
			if ( in.equals( "/" ) )
				in = "";
			
			in = removeleadingslash( in );				
			
			in = addslash( in );
			
			return in;
		}


		/**
		 * An existing file has its modification time set to now; otherwise an empty file is
		 * created. Null means success.
		 */
		public static Ret touch(IOLogger logger, File f) 
		{
			if ( exists( f ) )
			{
				if ( setlastmodified( f , ( new GregorianCalendar() ).getTimeInMillis() ) == false )
					return Ret.r( logger, "Unable to touch time on file: " + f.getAbsolutePath() );
				else
					return null;
			}
			else
				return createNewFile( logger, f );
		}

		
		// split up slash delimited keys 
		// ex: a/b/c
		// hash{a} = { b } -> { "c" , "c" data }
		
		public static void unflattentohash(HashMap<String, Object> hash , String key , String data )
		{
			// Splits at the first slash and recurses, creating nested maps, so key a/b/c with data
			// x gives hash{a:{b:{c:x}}}. If an intermediate key already holds a non-map value, the
			// data is dropped. A final key overwrites whatever it held.
			int slash = key.indexOf( '/' );
			
			if ( slash == -1 )
				hash.put( key , data );
			
			else
			{
				String left = key.substring( 0, slash );
				String right = key.substring( slash + 1 );

				HashMap<String, Object> sub = null;
				
				Object s = hash.get( left );

				if ( s == null )
				{
					sub = new HashMap<String, Object>();
					hash.put( left , sub );
				}
				else
					if ( s instanceof HashMap<?, ?> == false )
						return;
					else
						sub = (HashMap<String, Object>) s;

				unflattentohash( sub , right , data );
			}
		}




		/**
		 * Joins nested keys with "/". A leaf always gets prefix + "/" + key, so with an empty
		 * prefix {a:{b:1}, x:2} gives "a/b"=1 and "/x"=2.
		 */
		public static void flattenhashtoproperties(String prefix, Properties p, HashMap<String, Object> h) 
		{
			for ( String key : h.keySet() )
			{
				Object o = h.get( key );
				
				if ( o instanceof HashMap )
				{						
					HashMap<String, Object> hash = (HashMap<String, Object>) o ;

					if ( prefix.length() == 0 )
						flattenhashtoproperties( key , p , hash );
					else
						flattenhashtoproperties( prefix + "/" + key , p , hash );
						
				}
				else
				{											
					p.put( prefix + "/" + key , o );
				}
			}
		}




		/**
		 * Writes one key=value line per leaf, using the same key layout as
		 * flattenhashtoproperties. A null value is written as "null", and newLine uses the
		 * platform line separator.
		 */
		public static void flattenhashtofile(String prefix, BufferedWriter w, HashMap<String, Object> h) throws IOException 
		{
			if ( h == null )
				return;
			
			for ( String key : h.keySet() )
			{
				Object o = h.get( key );
				
				if ( o instanceof HashMap )
				{						
					HashMap<String, Object> hash = (HashMap<String, Object>) o ;

					if ( prefix.length() == 0 )
						flattenhashtofile( key , w , hash );
					else
						flattenhashtofile( prefix + "/" + key , w , hash );
						
				}
				else
				{											
					w.write( prefix + "/" + key + "=" + o );
					w.newLine();
				}
			}
		}




		/**
		 * Closes quietly, ignoring null and any error.
		 */
		public static void closestream(InputStream in) 
		{
			if ( in != null )
				try 
			{			
					in.close();
			} 
			catch ( Throwable e) 
			{
				// do nothing
			}
		}

		
		public static void closewriter(Writer f) 
		{
			if ( f != null )
				try 
			{			
				f.close();
			} 
			catch ( Throwable e) 
			{
				// do nothing
			}
		}



		/**
		 * Reads to the end of the stream in 1024-byte chunks into memory. result is replaced by
		 * one buffer wrapping all the bytes, and is touched only on success. The stream is left
		 * open.
		 */
		public static Ret readentirefile(IOLogger logger, InputStream in, ArrayList<ByteBuffer> result) 
		{
			try
			{
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();

				int nRead;
				byte[] data = new byte[1024];

				while ((nRead = in.read( data , 0 , data.length )) != -1 ) 
				{
				  buffer.write(data, 0, nRead);
				}

				result.clear();
				result.add( ByteBuffer.wrap( buffer.toByteArray() ) );
				
				return null;
			}
			catch( Throwable xe )
			{
				return Ret.r( logger, "error reading entire file from stream: " + xe.getMessage() );
			}
		}


		public static Ret readentirefile(IOLogger logger, File f, ArrayList<ByteBuffer> result )
		{
			// The array is sized from the length at call time. readFully reads exactly that many
			// bytes: later growth is ignored, and a shorter file throws and is reported as a Ret.
			// A missing file fails when it is opened.
			byte[] bytes = new byte[(int) f.length()];					

			ByteBuffer buffer = ByteBuffer.wrap( bytes );										

			RandomAccessFile randomAccessFile = null;
			
			try
			{
				randomAccessFile = new RandomAccessFile( f , "r" );

				randomAccessFile.readFully( bytes );
	
				result.clear();

				// The buffer wraps the same array that readFully filled, with position 0, so it
				// needs no flip.
				result.add( buffer );
				
				return null;
			}
			catch ( Throwable xe )
			{
				return Ret.r( logger, "Caught exception while reading queue file for delivery: " + xe.getMessage() + " cause: " + Utils.getcause( xe ) + " Stacktrace: " + Utils.getstacktrace( xe ) );
			}
			finally 
			{
				// just to be sure
				if ( randomAccessFile != null )
					try 
				{
						randomAccessFile.close();
				} 
				catch ( Throwable e) 
				{
					// do nothing
				}
			}

			
		}




		/**
		 * An interrupt ends the sleep early and is swallowed. Thread.sleep clears the interrupt
		 * status when it throws, so the status stays cleared afterwards.
		 */
		public static void sleep(long msec)
		{
			try 
			{				
				Thread.sleep( msec );
			}
			catch (InterruptedException e)
			{
			}

		}




		/**
		 * Logs at most the first 4096 bytes as signed decimals on one debug line, each
		 * right-aligned to width 4 and followed by a space, so byte 0xFF prints as "  -1 ".
		 */
		public static void dumpbytes( IOLogger logger, byte[] bytes )
		{
			
			int len = bytes.length  ;
			
			if ( len > 4096 )
				len = 4096 ;
			
			String line = "" ;
			
			for ( int x = 0 ; x < len ; x++ )
				line = line + String.format("%4d ", bytes[ x ] ) ;
				
			logger.debug( line );
		}


		private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

		/**
		 * Masking with 0xFF turns the signed byte into 0 to 255, so -1 becomes 255 and prints
		 * "FF". {10, -1} gives "0AFF", which hextobyte reads back.
		 */
		public static String bytestohexstring( byte[] bytes )
		{
			char[] hexChars = new char[ bytes.length * 2 ];

			for ( int i = 0 ; i < bytes.length ; i++ )
			{
				int v = bytes[ i ] & 0xFF;

				hexChars[ i * 2 ] = HEX_ARRAY[ v >>> 4 ];
				hexChars[ i * 2 + 1 ] = HEX_ARRAY[ v & 0x0F ];
			}

			return new String( hexChars );
		}

	}
