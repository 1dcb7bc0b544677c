/*
 * Encodes single values of six supported types as text prefixed by a one-character type code, and
 * decodes them back. tobytes produces the bytes Packet writes after "name=". getnextfield steps a
 * cursor through an array of delimiter-split fields, and unstring turns one field back into a
 * typed object; getnextfielddata chains these two. All methods are static, and the only state kept
 * between calls is the cursor list the caller holds.
 */
package io.utils;

import java.util.ArrayList;
import java.util.Date;

/**
* General data. Simple types: boolean, int, long, date, string, byte array.
*
* Serialize as string with leading type char. (No spaces before type char.)
* Get result as repeated sequence of TYPE_<somedatatype>[value expressed as string here]
* Avoid equals = in field names.
**/
public class ZenSerializer {

    //field delimiter used to parse data over the wire
    public static final String delim = "|";

    //type codes written before each serialized value
    public static final char TYPE_BOOLEAN = 'B';
    /**
     * Each code is the first character of an encoded value, and unstring dispatches on it.
     */
    public static final char TYPE_INT4 = 'I';
    public static final char TYPE_LONG8 = 'L';
    public static final char TYPE_DATE = 'D';
    public static final char TYPE_STRING = 'S';
    public static final char TYPE_BYTEARRAY = 'A';

    public ZenSerializer()
    {
    }

    /**
     * Returns null for null and for any unlisted type; otherwise it returns the type code followed
     * by the value as text, e.g. true gives "Bt" and Integer 42 gives "I42".
     */
    public static byte[] tobytes(Object o)
    {
        if (o == null) return null;
        String cat = "";
        if (o instanceof Boolean)
        {
            cat += TYPE_BOOLEAN;
            boolean b = (Boolean)o;
            cat += b ? "t" : "f";
            return cat.getBytes();
        }
        if (o instanceof Integer)
        {
            cat += TYPE_INT4;
            int i = (Integer)o;
            cat += i;
            return cat.getBytes();
        }
        if (o instanceof Long)
        {
            cat += TYPE_LONG8;
            Long l = (Long)o;
            cat += l;
            return cat.getBytes();
        }
        if (o instanceof Date)
        {
            cat += TYPE_DATE;
            Date d = (Date)o;
            // Stored as milliseconds since the epoch, which unstring reads back with
            // Long.parseLong.
            cat += d.getTime();
            return cat.getBytes();
        }
        if (o instanceof String)
        {
            cat += TYPE_STRING;
            String s = (String)o;
            // Escaped with Utils.escapepipe here and reversed by Utils.unescapepipe in unstring,
            // because the encoded text is later split on delim.
            s = Utils.escapepipe(s);
            cat += s;
            return cat.getBytes();
        }
        if (o instanceof byte[])
        {
            cat += TYPE_BYTEARRAY;
            byte[] data = (byte[])o;
            // Written as the hex string from Utils.bytestohexstring and read back with
            // Utils.hextobyte.
            cat += Utils.bytestohexstring(data);
            return cat.getBytes();
        }
        //unsupported
        return null;
    }

    //0 index into arraylist is the current incoming start index
    //if -1, then end of data. else, set next start.
    //oblist[0] is the fieldvalue
    public static Ret getnextfield(String[] incomingarr, ArrayList<Integer> incomingstartindex, ArrayList<String> oblist)
    {
        // The cursor lives in incomingstartindex[0]: an empty list means start at 0, and -1 means
        // exhausted. Example with ["ping","n=I5"]: successive calls yield "ping" and then "n=I5",
        // advancing the cursor to 1 and 2. The third call finds 2 past the end, stores -1 and
        // leaves oblist empty, as does every later call. This method never returns a non-null Ret.
        int currincomingstart = 0;
        if (incomingstartindex.size() == 0)
        {
            incomingstartindex.add(0); // will set next start
        } else currincomingstart = incomingstartindex.get(0);

        if (currincomingstart == -1)
        {
            oblist.clear();
            return null; //either no data or last reached
        }
        // An empty oblist, not an error, is how callers learn that the fields have run out.
        if (currincomingstart >= incomingarr.length)
        {
            //no more data
            incomingstartindex.set(0, -1);
            oblist.clear();
            return null;
        }
        String mystr = incomingarr[currincomingstart];
        currincomingstart++;

        //remember where the next field starts
        incomingstartindex.set(0, currincomingstart);

        oblist.clear();
        oblist.add(mystr);

        return null; //no error
    }

    /**
     * Decodes one encoded value into oblist[0] and returns null on success, or a Ret from Ret.r on
     * failure. A non-null typehint must match the type the code names: a String hint with "I5"
     * fails, while a null hint accepts any supported code.
     */
    public static Ret unstring(IOLogger log, String value, ArrayList<Object> oblist, Object typehint)
    {
        // Rejects a value for which Utils.safetrim yields an empty string, before charAt(0) is
        // reached.
        if (Utils.safetrim(value).length() < 1)
        {
            return Ret.r(log, "Bad protocol, no data incoming, no data to unserialize.");
        }
        
        char typechar = value.charAt(0);
        String realval = value.substring(1);
        Object retval = null;
        if (typechar == TYPE_BOOLEAN)
        {
            if (typehint != null && typehint instanceof Boolean == false) return Ret.r(log, "Invalid data stream. Got boolean, expected " + displaytype(typehint));
            // Only the exact text "t" gives true; any other text, "f" included, gives false.
            retval = realval.equals("t");
        } else if (typechar == TYPE_INT4)
        {
            if (typehint != null && typehint instanceof Integer == false) return Ret.r(log, "Invalid data stream. Got int, expected " + displaytype(typehint));
            try {
                retval = Integer.parseInt(realval);
            } catch(Throwable t)
            {
                return Ret.r(log, "Invalid data stream. int not numeric: " + realval);
            }
        } else if (typechar == TYPE_LONG8)
        {
            if (typehint != null && typehint instanceof Long == false) return Ret.r(log, "Invalid data stream. Got long, expected " + displaytype(typehint));
            try {
                retval = Long.parseLong(realval);
            } catch(Throwable t)
            {
                return Ret.r(log, "Invalid data stream. long not numeric: " + realval);
            }
        } else if (typechar == TYPE_DATE)
        {
            if (typehint != null && typehint instanceof Date == false) return Ret.r(log, "Invalid data stream. Got date, expected " + displaytype(typehint));
            try {
                // For example, "D0" decodes to the Date at millisecond 0 of the epoch.
                long date = Long.parseLong(realval);
                retval = new Date();
                ((Date)retval).setTime(date);
            } catch(Throwable t)
            {
                return Ret.r(log, "Invalid data stream. date not numeric: " + realval);
            }
        } else if (typechar == TYPE_STRING)
        {
            if (typehint != null && typehint instanceof String == false) return Ret.r(log, "Invalid data stream. Got string, expected " + displaytype(typehint));
            retval = Utils.unescapepipe(realval);
        } else if (typechar == TYPE_BYTEARRAY)
        {
            if (typehint != null && typehint instanceof byte[] == false) return Ret.r(log, "Invalid data stream. Got bytearray, expected " + displaytype(typehint));
            retval = Utils.hextobyte(realval);
        } else return Ret.r(log, "Invalid data stream. Unsupported type. typecode: " + typechar);

        // Cleared only on success, so an error leaves oblist's previous contents untouched.
        oblist.clear();
        oblist.add(retval);

        return null;
    }

    /**
     * Names a hint's type for error messages, and returns null for any other type.
     */
    protected static String displaytype(Object o)
    {
        if (o instanceof Boolean) return "boolean";
        if (o instanceof Integer) return "int";
        if (o instanceof Long) return "long";
        if (o instanceof Date) return "date";
        if (o instanceof String) return "string";
        if (o instanceof byte[]) return "bytearray";
        return null;
    }

    /**
     * Reads and decodes the next field in one step; unlike getnextfield, running out of fields is
     * reported as an error here.
     */
    public static Ret getnextfielddata(IOLogger log, String[] incomingarr, ArrayList<Integer> incomingstartindex, ArrayList<Object> oblist, Object typehint)
    {
        ArrayList<String> sbuf = new ArrayList<String>();
        Ret rfield = getnextfield(incomingarr, incomingstartindex, sbuf);
        if (rfield != null) return rfield;
        if (sbuf.size() == 0) return Ret.r(log, "Invalid data stream, expected more data.");
        Ret runstring = unstring(log, sbuf.get(0), oblist, typehint);
        if (runstring != null) return runstring;
        return null;
    }
}
