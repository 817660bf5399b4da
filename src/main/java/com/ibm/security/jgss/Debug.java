package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * This class implements a debug trace facility.
 * Note: Debugging flags will be intitialized based on debugProperty.
 * 
 * @see #debugProperty
 * @see #encodedStrings
 */
public class Debug
{
    /**
     * The option all.  All trace messages will be displayed by the toString method.
     * 
     * @see #toString
     */
    public static final int OPTS_ALL = 1;
    
    /**
     * This option states that there are no trace messages to display.
     *
     */
    public static final int OPTS_OFF = 2;
    
    /**
     * This option states that this trace message is an Application function.
     *
     */
    public static final int OPTS_CAT_APPLICATION = 3;
    
    /**
     * This option states that this trace message is a Context function.
     *
     */
    public static final int OPTS_CAT_CONTEXT = 4;
    
    /**
     * This option states that this trace message is a Credential function.
     *
     */
    public static final int OPTS_CAT_CREDENTIAL = 5;
    
    /**
     * This option states that this trace message is a Marshalling function.
     *
     */
    public static final int OPTS_CAT_MARSHAL = 6;
    
    /**
     * This option states that this trace message is a MIC function.
     *
     */
    public static final int OPTS_CAT_MIC = 7;
    
    /**
     * This option states that this trace message is an internal function.
     *
     */
    public static final int OPTS_CAT_PROVIDER = 8;
    
    /**
     * This option states that this trace message is a Wrap function.
     *
     */
    public static final int OPTS_CAT_WRAP = 9;
    
    /**
     * This option states that this trace message is an Unmarshalling function.
     *
     */
    public static final int OPTS_CAT_UNMARSHAL = 10;
    
    /**
     * This option states that this trace message is a QOP function.
     *
     */
    public static final int OPTS_CAT_QOP = 11;
    
    private final int bitSize = 12;    
    
    /**
     * A bit-vector to record options that will be turned on
     * to enable debugging.
     */
    private BitSet options = new BitSet(bitSize);
    
    /**
     * Default output stream; messages are written to System.out directly.
     */
    private PrintStream printStream = System.out;
    
    /**
     * The "hex dump" encoder for dumping out binary input.
     */
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();


    /**
     * contains debug strings that have been encoded
     */
    private static String[] encodedStrings = new String[] {
        Debug.decodeString(Debug.decodeChars("")), 
        Debug.decodeString(Debug.decodeChars("")), 
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")), 
        Debug.decodeString(Debug.decodeChars("")), 
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars(""))
    };    
    
    
    /**
     * message prefixes, indexed by option category
     */
    private static final String[] categoryPrefixes = new String[] {
        Debug.decodeString(Debug.decodeChars("")), 
        Debug.decodeString(Debug.decodeChars("")), 
        Debug.decodeString(Debug.decodeChars("")), 
        Debug.decodeString(Debug.decodeChars("")), 
        Debug.decodeString(Debug.decodeChars("")), 
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")),
        Debug.decodeString(Debug.decodeChars("")), 
        Debug.decodeString(Debug.decodeChars(""))        
    };


    /**
     * The value of the debug property, or null if it is unset or
     * could not be read.
     */
    private static String debugProperty = null;
        
    // Static block to initialize debugProperty.
    static {
        try {
            debugProperty = (String)AccessController.doPrivileged(new GetDebugPropertyAction());
        } catch (Exception e) {
            // If reading the property fails, print a message and
            // continue with application.
            System.err.println(Debug.decodeString(Debug.decodeChars("")) + e.toString());
            debugProperty = null;
        }
    }


    /**
     * the help message that is printed if the help option is given.
     */
    private static String helpMessage = Debug.decodeString(Debug.decodeChars(""));

    
    /**
     * Creates a new Debug object to print debugging messages.
     * The parameters are parsed from debugProperty, if present.
     * 
     * 
     */
    public Debug()
    {
        try
        {
        	parseOptions();
        }
        catch (Exception e)
        {
            System.out.println(encodedStrings[2] + e.toString());
            options = new BitSet(bitSize); // This will set to off
        }
    }


    /**
     * Creates a new Debug object to print debugging messages.
     *
     * @param options option settings.   
     * 
     * 
     */
    public Debug(BitSet options)
    {
        try 
        {
        	if (options != null)
        		this.options = options;
        	else
        		parseOptions();
        }
        catch (Exception e)
        {
            System.out.println(encodedStrings[2] + e.toString());
            options = new BitSet(bitSize);
        }
    }
    
    /**
     * Print a string followed by a new line if debugging is enabled.
     *
     * @param level is the level of detail required for the debugging
     * output to be printed. It can be either OPTS_CAT_APPLICATION, OPTS_CAT_CONTEXT, OPTS_CAT_CREDENTIAL, OPTS_CAT_MARSHAL, 
     * OPTS_CAT_MIC, OPTS_CAT_PROVIDER, OPTS_CAT_WRAP, OPTS_CAT_UNMARSHAL or OPTS_CAT_QOP; or
     * OPTS_ALL, or OPTS_OFF.
     * @param buffer is the string to output.
     */
    public void out(int level, String buffer)
    {
    	if ((level == OPTS_ALL) || (level == OPTS_OFF))  // these can't be used as args
    		return;
    	
        try
        {
            if (on(level)) 
            {
                System.out.println(categoryPrefixes[level] + buffer);
                System.out.flush();
            }
        }
        catch (Exception e)
        {
            System.out.println(encodedStrings[36] + e.toString());
            options = new BitSet(bitSize);
        }        
    }


    /**
     * Print a hex dump of a byte array to System.out if debugging is enabled.
     *
     * @param level is the level of detail required for the debugging
     * output to be printed. It can be either OPTS_CAT_APPLICATION, OPTS_CAT_CONTEXT, OPTS_CAT_CREDENTIAL, OPTS_CAT_MARSHAL, 
     * OPTS_CAT_MIC, OPTS_CAT_PROVIDER, OPTS_CAT_WRAP, OPTS_CAT_UNMARSHAL or OPTS_CAT_QOP; or
     * OPTS_ALL, or OPTS_OFF.
     * @param buf is the byte array to convert and print out.
     */
    public void out(int level, byte[] buf)
    {
    	if ((level == OPTS_ALL) || (level == OPTS_OFF))  // these can't be used as args
    		return;
    	
        try
        {
            if (!on(level))
                return;

            //dumps out the hex byte array
            if (buf != null)
            {
                String encodedString = hexEncoder.encodeBuffer(buf);
                System.out.println(categoryPrefixes[level] + encodedString);
                System.out.flush();
            }
            else
            {
                System.out.println(categoryPrefixes[level] + encodedStrings[1]);
                System.out.flush();
            }
        }
        catch (Exception e)
        {
            System.out.println(encodedStrings[0] + e.toString());
            options = new BitSet(bitSize);
        }
    }


    void logBytes(int category, byte[] data, String string) 
    {
    	out(category, data);
    	
    }


    /**
     * Check to see if any of the debugging options are on.  
     *
     * @return true if any of the debugging options are on; otherwise, false.
     */
    public boolean on()
    {
        return options.get(OPTS_ALL) ||
        	options.get(OPTS_CAT_APPLICATION) ||
            options.get(OPTS_CAT_CONTEXT) ||
            options.get(OPTS_CAT_CREDENTIAL) ||
            options.get(OPTS_CAT_MARSHAL) ||
            options.get(OPTS_CAT_MIC) ||
            options.get(OPTS_CAT_PROVIDER) ||
            options.get(OPTS_CAT_WRAP) ||
            options.get(OPTS_CAT_UNMARSHAL) ||
            options.get(OPTS_CAT_QOP);
    }


    /**
     * Check to see if the specified debugging option is on, or if OPTS_ALL is on.
     *
     * @param level is the debugging option to check for.  
     *              It can be one of the OPT_CAT or OPTS_XXX values.
     * 
     * @return true if the debugging option is on; otherwise, false.
     */
    public boolean on(int level)
    {
        return (options.get(level) || options.get(OPTS_ALL));
    }


	/**
     * turn on a particular option; OPTS_OFF turns all options off.
     *
     * @param level is the debugging option to set.  
     */
    public void set(int level)
    {
    	if (level == OPTS_OFF)
    		options = new BitSet(bitSize);
    	else
    	{
    		options.set(level);
    	}
    }

    /**
     * Unsets the specified option.
     *
     * @param level is the debugging option to unset.  
     */
    public void unset(int level)
    {
    	
    	if(level == OPTS_OFF)
    		return;
    	
    	if ( level == OPTS_ALL)   // opts all turns everything off
    	{
    		options = new BitSet(bitSize);
    	}
    	else
    	{
    		options.clear(level);
    	}
    }
    
    /**
     * Return a string representing the Debug object's current state.
     * 
     * @return a string representing the debugging state.
     */
    public String toString()
    {
        String s = getClass().getName() + "";

        if (options.get(OPTS_ALL))
        {
            PropertyResource res = PropertyResource.getGeneralInstance();
            s += res.getString(encodedStrings[35]) + "";
            return s;
           	
        }
        
        else if (!on())
        {
        	            
            PropertyResource res = PropertyResource.getGeneralInstance();
            s += res.getString(encodedStrings[30]) + "";
            return s;
        }
        
        if (options.get(OPTS_CAT_APPLICATION))
        {
            s += encodedStrings[16];
        }       
        if (options.get(OPTS_CAT_CONTEXT))
        {
            s += encodedStrings[26];
        }
        if (options.get(OPTS_CAT_CREDENTIAL))
        {
            s += encodedStrings[28];
        }
        if (options.get(OPTS_CAT_MARSHAL))
        {
            s += encodedStrings[31];
        }
        if (options.get(OPTS_CAT_MIC))
        {
            s += encodedStrings[32];
        }
        if (options.get(OPTS_CAT_PROVIDER))
        {
            s += encodedStrings[34];
        }
        if (options.get(OPTS_CAT_WRAP))
        {
            s += encodedStrings[27];
        }
        if (options.get(OPTS_CAT_UNMARSHAL))
        {
            s += encodedStrings[29];
        }
       
        if (options.get(OPTS_CAT_QOP))
        {
            s += encodedStrings[33];
        }        

        	
        
        s += "";
        return s;
    }


    /**
     * Parse the debugging options from the debugProperty
     */
    private void parseOptions()
    {
        if (debugProperty == null)
        {
        	// Without a property, only application messages are turned on.
        	options.set(OPTS_CAT_APPLICATION);
        	return; 
        }
        
        String tokenStr = null;

        StringTokenizer tokenizer = new StringTokenizer(debugProperty, encodedStrings[18]);

        while (tokenizer.hasMoreTokens())
        {
            tokenStr = tokenizer.nextToken();

            if (tokenStr.equalsIgnoreCase(encodedStrings[24]))
            {
                options = new BitSet(bitSize); // set all options to off
                break;
            }
            
            if (tokenStr.equalsIgnoreCase(encodedStrings[13]))
            {
                options.set(OPTS_ALL); // set on all options
                break;
            }
         
            if (tokenStr.equalsIgnoreCase(encodedStrings[17])|| tokenStr.equalsIgnoreCase(encodedStrings[16]))
            {
               options.set(OPTS_CAT_APPLICATION); 
            }
           
            else if (tokenStr.equalsIgnoreCase(encodedStrings[6]) || tokenStr.equalsIgnoreCase(encodedStrings[12]))
            {
               options.set(OPTS_CAT_CONTEXT);
               
            }
           
            else if (tokenStr.equalsIgnoreCase(encodedStrings[3]))
            {
            	options.set(OPTS_CAT_WRAP);
            	
            }
            
            else if (tokenStr.equalsIgnoreCase(encodedStrings[22]))
            {
            	options.set(OPTS_CAT_MIC);
            	
            }
            
            else if (tokenStr.equalsIgnoreCase(encodedStrings[10])|| tokenStr.equalsIgnoreCase(encodedStrings[20]))
            {
                options.set(OPTS_CAT_MARSHAL);
            	
            }
            
            else if (tokenStr.equalsIgnoreCase(encodedStrings[8]))
            {
            	options.set(OPTS_CAT_UNMARSHAL);
            	
            }
            
            else if (tokenStr.equalsIgnoreCase(encodedStrings[4]))
            {
            	options.set(OPTS_CAT_UNMARSHAL);
           	
            }
            
            else if (tokenStr.equalsIgnoreCase(encodedStrings[19]) || tokenStr.equalsIgnoreCase(encodedStrings[25]) ||
            		tokenStr.equalsIgnoreCase(encodedStrings[14]) || tokenStr.equalsIgnoreCase(encodedStrings[9]))
            {
                options.set(OPTS_CAT_PROVIDER);
            	
            }
            
          
            else if (tokenStr.equalsIgnoreCase(encodedStrings[23])||tokenStr.equalsIgnoreCase(encodedStrings[7])||
                tokenStr.equalsIgnoreCase(encodedStrings[21]) || tokenStr.equalsIgnoreCase(encodedStrings[15]))
            {
            	options.set(OPTS_CAT_CREDENTIAL);
            	
            }
    
            else if (tokenStr.equalsIgnoreCase(encodedStrings[5]))
            {
                options.set(OPTS_CAT_QOP);
            	
            }           
            
            else if (tokenStr.equalsIgnoreCase(encodedStrings[11]))
            {
            	 System.out.println(helpMessage);
                 System.out.flush();
                 System.exit(1);                 
            }
            
        }  
        
        if (options.size() == 0)
        {
        	options.set(OPTS_CAT_APPLICATION); 
        }   	
    }

    /**
     * First step of decoding debug strings: a single-character string
     * has its character XORed with a fixed key.
     */
    private static char[] decodeChars(String string)
    {
        int xor = 121;
        char tmpArray[] = string.toCharArray();

        if (tmpArray.length == 0)
        {
            return tmpArray; // an emptied argument: nothing to decode
        }

        if (tmpArray.length < 2)
        {
            tmpArray[0] = (char)(tmpArray[0] ^ xor);
        }

        return tmpArray;
    }

    /**
     * Used for decoding debug strings: every character is XORed with a key
     * chosen by its position.
     */
    private static String decodeString(char[] array)
    {
        int i = 0;
        if (array.length == 0)
        {
            return new String(array); // an emptied argument: nothing to decode
        }
        do
        {
             switch (i % 5)
             {
                  case 0:
                  {
                       array[i] = (char)(array[i] ^ 88);
                       break;
                  }
                  case 1:
                  {
                       array[i] = (char)(array[i] ^ 86);
                       break;
                  }
                  case 2:
                  {
                       array[i] = (char)(array[i] ^ 70);
                       break;
                  }
                  case 3:
                  {
                       array[i] = (char)(array[i] ^ 51);
                       break;
                  }
                  default:
                  {
                       array[i] = (char)(array[i] ^ 121);
                  }
             }
             i++;
        } while (i < array.length);
        
        return new String(array).intern();
    }


}
