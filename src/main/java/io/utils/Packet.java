/*
 * Carries one message as a function name, a map of named typed values and an optional binary blob,
 * and converts it to and from bytes. serialize_data writes a four-byte blob length, the blob, the
 * function name, then one "|name=value" chunk per map entry, with each value encoded by
 * ZenSerializer.tobytes. unserialize_data reads indata in that same layout: it walks the
 * pipe-split text with ZenSerializer.getnextfield and rebuilds each value into datapile with
 * unstring. A Packet built from received bytes needs unserialize_data called before its typed
 * getters or expectfunction helpers see any data.
 */
package io.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
* IO Packet: a function name with named data values and an optional binary blob.
**/
public class Packet
{
    /**
     * Upper bound on the blob length unserialize_data accepts, checked only after the length is
     * known to fit inside indata.
     */
    public static final int MAX_MEMORY_ALLOCATION = 1560576;
    /**
     * Datapile key whose string value expectfunction and expectfunctionorerror append to their
     * error messages.
     */
    public static final String ERRORMSG = "em";

    //named values sent with the packet
    //must be of a type ZenSerializer supports
    public HashMap<String, Object> datapile = new HashMap<String, Object>();

    public String function;
    public byte[] blob;

    protected IOLogger log;
    /**
     * Raw received bytes; unserialize_data sets this to null once the text after the blob has been
     * extracted.
     */
    public byte[] indata = null;
    /**
     * Last type-mismatch message from a typed getter; a later successful read does not clear it.
     */
    public String datapilereaderror;

    public Packet(IOLogger log)
    {
        this.log = log;
        blob = null;
    }

    public Packet(IOLogger log, byte[] indata)
    {
        this.log = log;
        this.indata = indata;
        blob = null;
    }

    //names containing '=' cannot be parsed back and are silently ignored
    public void add(String nm, Object val)
    {
        // unserialize_data splits each chunk at its first '=', so a name holding '=' would come
        // back with the wrong key and value, while values may contain '=' freely.
        if (nm.contains("="))
        {
            return;
        }
        datapile.put(nm, val);
    }

    //first 4 bytes: int for length of blob or 0
    //next n bytes: function name string
    //next chunks: |fieldname=<Type><stringvalue>
    public byte[] serialize_data()
    {
        // Any Throwable turns the whole result into an empty array, including a null function or a
        // value type tobytes returns null for. Example: function "ping", no blob and datapile
        // {n=5} give the four length bytes for 0 followed by "ping|n=I5".
        byte[] retval = null;


        try {
            ByteArrayOutputStream ms = new ByteArrayOutputStream();
            if (blob != null)
            {
                ms.write(Utils.inttobyte(blob.length));
                ms.write(blob);
            } else ms.write(Utils.inttobyte(0));
            ms.write(function.getBytes());

            //now cycle through data pile
            for (String str : datapile.keySet())
            {
                // Entries come out in HashMap iteration order, so field order on the wire is
                // unspecified; unserialize_data does not depend on it.
                Object o = datapile.get(str);
                // A null value is logged and skipped, so its key is simply absent after decoding.
                if (o == null)
                {
                    log.error("Invalid value in packet, not serializing: " + str);
                    continue;
                }
                ms.write("|".getBytes());
                ms.write(str.getBytes());
                ms.write("=".getBytes());
                ms.write(ZenSerializer.tobytes(o));
            }
            retval = ms.toByteArray();
        } catch(Throwable t)
        {
            retval = new byte[0];
        }
        return retval;
    }

    public Ret unserialize_data()
    {
        // tmpholder holds getnextfield's cursor between calls, and tmpdata receives each field,
        // becoming empty once the fields run out.
        ArrayList<Integer> tmpholder = new ArrayList();
        ArrayList<String> tmpdata = new ArrayList();
        String incominginfo = null;
        String[] incomingarr = null;

        int bloblen = Utils.bytetoint(Arrays.copyOfRange(indata, 0, 4));
        // Accepts only lengths from 0 to indata.length - 4. Example: with 10 input bytes and a
        // length of 4, bytes 4 to 7 become the blob and bytes 8 to 9 are decoded as text.
        if (bloblen < 0 || bloblen > indata.length - 4) return Ret.r(log, "Invalid incoming packet, blob len out of range: " + bloblen);
        if (bloblen > 0)
        {
            if (bloblen > MAX_MEMORY_ALLOCATION) return Ret.r(log, "Invalid incoming packet, blob len > max allowed: " + MAX_MEMORY_ALLOCATION);
            blob = Arrays.copyOfRange(indata, 4, 4 + bloblen);
        }
        try {
            incominginfo = new String(Arrays.copyOfRange(indata, 4 + bloblen, indata.length));
        }
        catch(Throwable e)
        {
            log.error("Exception in unserialize_data. Cause: " + Utils.getcause(e)
                    + " Error: " + e.getMessage()
                    + " Stacktrace: " + Utils.getstacktrace(e));
            log.debug("Here's the packet: ");
            Utils.dumpbytes(log, indata);
            
            return Ret.r(log, "Invalid incoming packet, couldn't parse it.");
        }
        indata = null;
        // String.split drops trailing empty strings, so a trailing delimiter adds no empty field.
        incomingarr = incominginfo.split(Utils.regexify(ZenSerializer.delim));
        Ret ret = ZenSerializer.getnextfield(incomingarr, tmpholder, tmpdata);
        if (ret != null) return ret;
        // The first field, the text before the first delimiter, is the function name.
        if (tmpdata.size() == 0) return Ret.r(log, "Invalid data stream, missing function.");
        function = tmpdata.get(0);

        // Cleared only here, so a failure before this point leaves earlier datapile contents in
        // place.
        datapile.clear();

        ret = ZenSerializer.getnextfield(incomingarr, tmpholder, tmpdata);
        if (ret != null) return ret;

        // Each pass decodes the current field and then fetches the next one; getnextfield empties
        // tmpdata at the end of the input, which ends the loop.
        while(tmpdata.size() > 0)
        {
            String str = tmpdata.get(0);

            ArrayList<Object> tmpobjcontainer = new ArrayList();
            int eqputs = str.indexOf("=");
            if (eqputs == -1) return Ret.r(log, "Invalid data string, missing key");
            String varname = str.substring(0, eqputs);
            String valuestr = str.substring(eqputs + 1);
            // A null type hint lets the type code inside the value decide the decoded type.
            ret = ZenSerializer.unstring(log, valuestr, tmpobjcontainer, null);
            if (ret != null) return ret;
            // A repeated name overwrites the earlier value.
            datapile.put(varname, tmpobjcontainer.get(0));

            ret = ZenSerializer.getnextfield(incomingarr, tmpholder, tmpdata);
            if (ret != null) return ret;
        }

        indata = null;

        return null;
    }

    //--- getters
    public Boolean getboolean(String nm)
    {
        // Returns null both for a missing key and for a value of another type, but only the type
        // mismatch logs and sets datapilereaderror; the other typed getters below work the same
        // way.
        Object o = datapile.get(nm);
        if (o == null)
        {
            return null;
        }
        if (!(o instanceof Boolean))
        {
            Class c = o.getClass();
            datapilereaderror = "Bad data in datapile, expected Boolean got " + c.getName();
            log.error(datapilereaderror);
            return null;
        }
        return (Boolean)o;
    }

    public String getstring(String nm)
    {
        Object o = datapile.get(nm);
        if (o == null)
        {
            return null;
        }
        if (!(o instanceof String))
        {
            Class c = o.getClass();
            datapilereaderror = "Bad data in datapile, expected String got " + c.getName();
            log.error(datapilereaderror);
            return null;
        }
        return (String)o;
    }

    /**
     * Turns both a missing key and a non-string value into "".
     */
    public String getstringn(String nm)
    {
        String ret = getstring(nm);
        if (ret == null) return "";
        return ret;
    }


    public byte[] getbytearray(String nm)
    {
        Object o = datapile.get(nm);
        if (o == null)
        {
            return null;
        }
        if (!(o instanceof byte[]))
        {
            Class c = o.getClass();
            datapilereaderror = "Bad data in datapile, expected byte[] got " + c.getName();
            log.error(datapilereaderror);
            return null;
        }
        return (byte[])o;
    }

    public Date getdate(String nm)
    {
        Object o = datapile.get(nm);
        if (o == null)
        {
            return null;
        }
        if (!(o instanceof Date))
        {
            Class c = o.getClass();
            datapilereaderror = "Bad data in datapile, expected Date got " + c.getName();
            log.error(datapilereaderror);
            return null;
        }
        return (Date)o;
    }

    public Integer getint4(String nm)
    {
        Object o = datapile.get(nm);
        if (o == null)
        {
            return null;
        }
        if (!(o instanceof Integer))
        {
            Class c = o.getClass();
            datapilereaderror = "Bad data in datapile, expected Integer got " + c.getName();
            log.error(datapilereaderror);
            return null;
        }
        return (Integer)o;
    }

    public Long getlong8(String nm)
    {
        Object o = datapile.get(nm);
        if (o == null)
        {
            return null;
        }
        if (!(o instanceof Long))
        {
            Class c = o.getClass();
            datapilereaderror = "Bad data in datapile, expected Long got " + c.getName();
            log.error(datapilereaderror);
            return null;
        }
        return (Long)o;
    }

    /**
     * Returns null when function matches; otherwise it returns a Ret whose message includes any
     * ERRORMSG text the peer sent.
     */
    public Ret expectfunction(String expected)
    {
        if (Utils.safetrim(function).length() == 0)
        {
            return Ret.r(log, "Expected " + expected + " got nothing in function");
        }
        if (function.equals(expected)) return null;

        String errstr = getstringn(ERRORMSG);
        if (errstr.length() > 0) errstr = ". Error: " + errstr;
        return Ret.r(log, "Expected " + expected + " got " + function + errstr);
    }

    /**
     * Unlike expectfunction, this separates the anticipated error reply errorexpected, whose
     * ERRORMSG text is reported, from any other unexpected function.
     */
    public Ret expectfunctionorerror(String expected, String errorexpected)
    {
        if (Utils.safetrim(function).length() == 0)
        {
            return Ret.r(log, "Expected " + expected + " got nothing in function");
        }
        if (function.equals(expected)) return null;
        if (function.equals(errorexpected))
        {
            String errstr = getstringn(ERRORMSG);
            return Ret.r(log, "Got expected error response " + errorexpected + ". Error msg: " + errstr);
        }
        return Ret.r(log, "Expected response " + expected + " or " + errorexpected + " got: " + function);
    }

    //---
    public String toString()
    {
        return display(this);
    }

    /**
     * Builds a one-line summary such as "Function: ping. No blob, n=5". Null values print as
     * "[null]", and keys appear in HashMap order.
     */
    public static String display(Packet p)
    {
        String fnc = p.function;
        String blobtxt = "";
        if (p.blob == null) blobtxt = "No blob";
                else blobtxt = "Blob is " + p.blob.length + " bytes";

        String piletxt = "";
        for (String key : p.datapile.keySet())
        {
            Object o = p.datapile.get(key);
            if (o == null) o = "[null]";
            piletxt += ", " + key + "=" + o.toString();
        }

        return "Function: " + fnc + ". " + blobtxt + piletxt;
    }
}
