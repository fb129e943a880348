package com.gartetec.iq.client;

import com.gartetec.iq.client.mp.Mp;
import com.gartetec.iq.client.mp.MpFormatException;
import com.gartetec.iq.client.mp.PpcWriter;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.TimeZone;

public final class FastJson {

	public static final String ISO_8601_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"; 
	public static final SimpleDateFormat ISO_8601_FORMAT = new SimpleDateFormat(FastJson.ISO_8601_FORMAT_STRING);
	static {
		// The pattern writes 'Z' as literal text, so the formatter must run in UTC for the output
		// to be a true UTC timestamp.
		ISO_8601_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	public static final LocalDate TIMESTAMPZONED_REFERENCE_DATE  = LocalDate.of(1901,1,1);  

	/**
	 * The capacity is 2097152 bytes, so one encoded object must fit in 2 MiB. Every transform in
	 * this class shares this buffer: each one clears it, encodes one object and copies bytes 0 to
	 * position out before the next object starts.
	 */
	final static byte[] binaryByteArray = new byte[2097152];	//2 Mb buffer
	final static ByteBuffer binaryBuffer = ByteBuffer.wrap(binaryByteArray);
	static {
		binaryBuffer.order(ByteOrder.BIG_ENDIAN);
	}
	
	/**
	 * Implementations read one value from the parser and append its binary form at the buffer's
	 * position.
	 */
	public static interface MpWriter {	// JSON binary to IQ MP
		
		public void write(JsonParser jp, ByteBuffer outputArray) throws IOException;
	}
	
	/**
	 * Implementations read from objectBinary and append JSON text to jsonBinary.
	 */
	public static interface JsonWriter {	// IQ MP to JSON
		
		public void write(ByteBuffer objectBinary, ByteBuffer jsonBinary) throws IOException;
	}
	
	final static ObjectMapper om = new ObjectMapper();	// Jackson 	
	
	public final static short UNIQINTEGER_CLASS_INDEX = 1;
	public final static short CHARACTER_CLASS_INDEX = 2;
	public final static short FLOAT_CLASS_INDEX = 3;
	public final static short DOUBLE_CLASS_INDEX = 4;
	public final static short SYMBOL_CLASS_INDEX = 5;
	public final static short ANSICODESTRING_CLASS_INDEX = 6;
	public final static short TIMESTAMPUTC_CLASS_INDEX = 7;
	public final static short TIMESTAMPLOCAL_CLASS_INDEX = 8;
	public final static short BITMAP_CLASS_INDEX = 9;
	public final static short ENHMETAFILE_CLASS_INDEX = 10;
	public final static short FRACTION_CLASS_INDEX = 11;
	public final static short INTERVAL_CLASS_INDEX = 12;
	public final static short POINT_CLASS_INDEX = 13;
	public final static short RECTANGLE_CLASS_INDEX = 14;
	public final static short ASSOCIATION_CLASS_INDEX = 15;
	public final static short BYTEARRAY_CLASS_INDEX = 16;
	public final static short ARRAY_CLASS_INDEX = 17;
	public final static short ORDEREDCOLLECTION_CLASS_INDEX = 18;
	public final static short SET_CLASS_INDEX = 19;
	public final static short BAG_CLASS_INDEX = 20;
	public final static short SORTEDCOLLECTION_CLASS_INDEX = 21;
	public final static short PAIR_CLASS_INDEX = 22;
	public final static short DICTIONARY_CLASS_INDEX = 23;
	public final static short IDENTITYDICTIONARY_CLASS_INDEX = 24;
	public final static short NOASSOCDICTIONARY_CLASS_INDEX = 25;
	public final static short IDENTITYASSOCDICTIONARY_CLASS_INDEX = 26;
	public final static short LARGENEGATIVEINTEGER_CLASS_INDEX = 27;
	public final static short LARGEPOSITIVEINTEGER_CLASS_INDEX = 28;
	public final static short FMEANAMEEXT_CLASS_INDEX = 29;
	public final static short TIMESTAMPZONED_CLASS_INDEX = 30;
	public final static short SYMBOLKEYDICT_CLASS_INDEX = 31;
	public final static short UNIQINTKEYDICT_CLASS_INDEX = 32;
	
    public final static short DELETE_OBJECT_CLASS_INDEX = 63;	
	public static final Charset CHARSET = Charset.forName("UTF-8");
	
	public static final String CLASS_FIELD_STRING = "@";
	/**
	 * The quotes are part of the bytes so the name can be copied straight into JSON output. With
	 * the separator added below, the field start is "@": in 4 bytes.
	 */
	public static final byte[] CLASS_FIELD_NAME = "\"@\"".getBytes(CHARSET) ;
	public static final String PATH_FIELD_STRING = "@p";
	public static final byte[] PATH_FIELD_NAME = "\"@p\"".getBytes(CHARSET) ;
	public static final String MOD_FIELD_STRING = "@m";
	public static final byte[] MOD_FIELD_NAME = "\"@m\"".getBytes(CHARSET) ;
    public static final String VALUES_FIELD_STRING = "@w";
    public static final byte[] VALUES_FIELD_NAME = "\"@w\"".getBytes(CHARSET) ;
	public static final String VALUE_FIELD_STRING = "@v";
    public static final byte[] VALUE_FIELD_NAME = "\"@v\"".getBytes(CHARSET) ;
    
	public static final byte FIELD_VALUE_SEPARATOR = (byte) ':';
	
    public static final byte[] CLASS_FIELD_NAME_AND_SEPARATOR = concat(CLASS_FIELD_NAME,new byte[] { FIELD_VALUE_SEPARATOR }) ; 
    public static final byte[] PATH_FIELD_NAME_AND_SEPARATOR = concat(PATH_FIELD_NAME,new byte[] { FIELD_VALUE_SEPARATOR }) ; 
    public static final byte[] MOD_FIELD_NAME_AND_SEPARATOR = concat(MOD_FIELD_NAME,new byte[] { FIELD_VALUE_SEPARATOR }) ; 

	public static final byte[] VALUE_FIELD_NAME_AND_SEPARATOR = concat(VALUE_FIELD_NAME,new byte[] { FIELD_VALUE_SEPARATOR }) ; 	
    public static final byte[] VALUES_FIELD_NAME_AND_SEPARATOR = concat(VALUES_FIELD_NAME,new byte[] { FIELD_VALUE_SEPARATOR }) ;

	public static final byte START_OBJECT = (byte) '{';
	public static final byte END_OBJECT = (byte) '}';
	public static final byte START_ARRAY = (byte) '[';
	public static final byte END_ARRAY = (byte) ']';
	public static final byte START_STRING = (byte) '\"';
	public static final byte END_STRING = (byte) '\"';
    
	public static final String CLASS_INFO_FIELD = "@self";
	
	public static final byte[] FALSE = "false".getBytes(CHARSET);
	public static final byte[] TRUE = "true".getBytes(CHARSET);
	public static final byte[] NULL = "null".getBytes(CHARSET);
	
	public static final byte ARRAY_ELEMENT_SEPARATOR = (byte) ',';
	/**
	 * This is the same byte as ARRAY_ELEMENT_SEPARATOR, so both names produce the same output.
	 */
	public static final byte OBJECT_ELEMENT_SEPARATOR = (byte) ',';
	
	public static final String TIMESTAMPZONED_DATE_JSON_NAME = "date";
	public static final String TIMESTAMPZONED_TIME_JSON_NAME = "time";
	public static final String TIMESTAMPZONED_TIMEZONEHASH_JSON_NAME = "timeZoneHash";
	
	/**
	 * The result is "date": in 7 bytes, with the name quoted and followed by ':'.
	 */
	public static final byte[] TIMESTAMPZONED_DATE_FIELD_START = concat(new byte[] {'\"'},TIMESTAMPZONED_DATE_JSON_NAME.getBytes(StandardCharsets.UTF_8),new byte[] {'\"'},new byte[] { FIELD_VALUE_SEPARATOR });
	public static final byte[] TIMESTAMPZONED_TIME_FIELD_START = concat(new byte[] {'\"'},TIMESTAMPZONED_TIME_JSON_NAME.getBytes(StandardCharsets.UTF_8),new byte[] {'\"'},new byte[] { FIELD_VALUE_SEPARATOR });
	public static final byte[] TIMESTAMPZONED_TIMEZONEHASH_FIELD_START = concat(new byte[] {'\"'},TIMESTAMPZONED_TIMEZONEHASH_JSON_NAME.getBytes(StandardCharsets.UTF_8),new byte[] {'\"'},new byte[] { FIELD_VALUE_SEPARATOR });
	public static final byte[] TIMESTAMPZONED_JSONOBJECTSTART = concat(new byte[] { START_OBJECT },PPC.TIMESTAMPZONED.classTerm,new byte[] { OBJECT_ELEMENT_SEPARATOR },VALUE_FIELD_NAME_AND_SEPARATOR,new byte[] { START_OBJECT });
	
	public enum PPC {
		

		UNIQINTEGER("UniqInteger",UNIQINTEGER_CLASS_INDEX,(byte) -7,PpcWriter.uniqintegerMpWriter),
		CHARACTER("Character",CHARACTER_CLASS_INDEX,(byte) -4,PpcWriter.characterMpWriter),
		FLOAT("Float",FLOAT_CLASS_INDEX,(byte) -54,PpcWriter.floatMpWriter),
		DOUBLE("Double",DOUBLE_CLASS_INDEX,(byte) -53,PpcWriter.doubleMpWriter),
		LARGEPOSITIVEINTEGER("LargePositiveInteger",LARGEPOSITIVEINTEGER_CLASS_INDEX,(byte) -14,PpcWriter.largeIntegerMpWriter),
		LARGENEGATIVEINTEGER("LargeNegativeInteger",LARGENEGATIVEINTEGER_CLASS_INDEX,(byte) -14,PpcWriter.largeIntegerMpWriter),
		SYMBOL("Symbol",SYMBOL_CLASS_INDEX,(byte) -3,PpcWriter.symbolMpWriter),
		ANSICODESTRING("UnicodeString",ANSICODESTRING_CLASS_INDEX,(byte) -6,PpcWriter.ansicodestringMpWriter),
		TIMESTAMPUTC("TimeStampUTC",TIMESTAMPUTC_CLASS_INDEX,(byte) -1,PpcWriter.timestamputcMpWriter),
		TIMESTAMPLOCAL("TimeStampLocal",TIMESTAMPLOCAL_CLASS_INDEX,(byte) -2,PpcWriter.timestamplocalMpWriter),
		BITMAP("Bitmap",BITMAP_CLASS_INDEX,(byte) -11,PpcWriter.bitmapMpWriter),
		ENHMETAFILE("EnhMetafile",ENHMETAFILE_CLASS_INDEX,(byte) -12,PpcWriter.enhmetafileMpWriter),
		FRACTION("Fraction",FRACTION_CLASS_INDEX,(byte) -5,PpcWriter.fractionMpWriter),
		INTERVAL("Interval",INTERVAL_CLASS_INDEX,(byte) -13,PpcWriter.intervalMpWriter),
		POINT("Point",POINT_CLASS_INDEX,(byte) -9,PpcWriter.pointMpWriter),
		RECTANGLE("Rectangle",RECTANGLE_CLASS_INDEX,(byte) -10,PpcWriter.rectangleMpWriter),
		ASSOCIATION("Association",ASSOCIATION_CLASS_INDEX,(byte) -8,PpcWriter.associationMpWriter),
		BYTEARRAY("ByteArray",BYTEARRAY_CLASS_INDEX,(byte) -17,PpcWriter.bytearrayMpWriter),
		ARRAY("Array",ARRAY_CLASS_INDEX,(byte) 0,PpcWriter.arrayMpWriter),
		ORDEREDCOLLECTION("OrderedCollection",ORDEREDCOLLECTION_CLASS_INDEX,(byte) 1,PpcWriter.orderedcollectionMpWriter),
		SET("Set",SET_CLASS_INDEX,(byte) 2,PpcWriter.setMpWriter),
		BAG("Bag",BAG_CLASS_INDEX,(byte) 3,PpcWriter.bagMpWriter),
		SORTEDCOLLECTION("SortedCollection",SORTEDCOLLECTION_CLASS_INDEX,(byte) 4,PpcWriter.sortedcollectionMpWriter),
		PAIR("Pair",PAIR_CLASS_INDEX,(byte) 5,PpcWriter.pairMpWriter),
		DICTIONARAY("Dictionary",DICTIONARY_CLASS_INDEX,(byte) 16,PpcWriter.dictionaryMpWriter),
		INDENTITYDICTIONARY("IdentityDictionary",IDENTITYDICTIONARY_CLASS_INDEX,(byte) 17,PpcWriter.identitydictionaryMpWriter),
		NOASSOCDICTIONARY("NoAssocDictionary",NOASSOCDICTIONARY_CLASS_INDEX,(byte) 18,PpcWriter.noassocdictionaryMpWriter),
		IDENTITYASSOCDICTIONARY("IdentityAssocDictionary",IDENTITYASSOCDICTIONARY_CLASS_INDEX,(byte) 19,PpcWriter.identityassocdictionaryMpWriter),
		FMEANAMEXT("FmeaNameExt",FMEANAMEEXT_CLASS_INDEX,(byte) -63,PpcWriter.fmeaNameExtMpWriter),
		/**
		 * TIMESTAMPZONED shares code -63 with FMEANAMEXT, and the two large integer classes share
		 * -14. Because of this, fromCodetoPPC cannot return any of these four; they are resolved
		 * only through their class index.
		 */
		TIMESTAMPZONED("TimeStampZoned",TIMESTAMPZONED_CLASS_INDEX,(byte) -63,PpcWriter.timeStampZonedMpWriter),
		SYMBOLKEYDICTIONARY("SymbolKeyDictionary",SYMBOLKEYDICT_CLASS_INDEX,(byte) 32,PpcWriter.symbolkeydictionaryMpWriter),
		UNIQINTKEYDICTIONARY("UniqIntegerKeyDictionary",UNIQINTKEYDICT_CLASS_INDEX,(byte) 33,PpcWriter.uniqintkeydictionaryMpWriter)
		;
		public final String className;
		public final short classIndex;
		public final byte code;
		public final MpWriter writer;
		public final byte[] classTerm;

		public final byte[] classBase64Index;
		private PPC(String className,short index,byte code, MpWriter writer) {
			this.className = className;
			classIndex = index;
			this.code = code;
			this.writer = writer;
			// classTerm is the JSON fragment "@":"<encoded index>", ready to copy into output. It
			// is built once per constant.
			this.classTerm = concat(CLASS_FIELD_NAME_AND_SEPARATOR,new byte[] { START_STRING } ,classIndexEncoding(index),new byte[] { END_STRING } );
			this.classBase64Index = Encode.ClassIndexEncoder.encode(index);
		}

		/**
		 * Only primitive class codes are mapped here. Array and map codes have their own lookups,
		 * and any other code throws MpFormatException.
		 */
		public static PPC fromCodetoPPC(byte code) {
			
			switch(code) { 
			
			case -7: return UNIQINTEGER;
			case -4: return CHARACTER;
			case -54: return FLOAT;
			case -53: return DOUBLE;
			case -3: return SYMBOL;
			case -6: return ANSICODESTRING;
			case -1: return TIMESTAMPUTC;
			case -2: return TIMESTAMPLOCAL;
			case -11: return BITMAP;
			case -12: return ENHMETAFILE;
			case -5: return FRACTION;
			case -13: return INTERVAL;
			case -9: return POINT;
			case -10: return RECTANGLE;
			case -8: return ASSOCIATION;
			case -17: return BYTEARRAY;

			default: throw new MpFormatException("Illegal code Primitive Persistent Class code " + Mp.hex(code));
				
			}
			
		}
		public static PPC fromArrayCodeToPPC(byte code) {
			
			switch(code) { 
			
			case 0: return ARRAY;
			case 1: return ORDEREDCOLLECTION;
			case 2: return SET;
			case 3: return BAG;
			case 4: return SORTEDCOLLECTION;
			case 5: return PAIR;

			default: throw new MpFormatException("Illegal ARRAY code: " + Mp.hex(code));
				
			}
			
		}

		public static PPC fromMapCodeToPPC(byte code) {
			
			switch(code) { 
			
			case 16: return DICTIONARAY;
			case 17: return INDENTITYDICTIONARY;
			case 18: return NOASSOCDICTIONARY;
			case 19: return IDENTITYASSOCDICTIONARY;
			case 32: return SYMBOLKEYDICTIONARY;
			case 33: return UNIQINTKEYDICTIONARY;

			default: throw new MpFormatException("Illegal MAP code: " + Mp.hex(code));
				
			}
			
		}		
		
		/**
		 * Every constant maps from its class index, including those with shared codes. Index 63
		 * (DELETE_OBJECT_CLASS_INDEX) has no PPC and throws.
		 */
		public static PPC fromIndextoPPC(short index) {
			
			switch(index) { 
			
			case UNIQINTEGER_CLASS_INDEX: return UNIQINTEGER;
			case CHARACTER_CLASS_INDEX: return CHARACTER;
			case FLOAT_CLASS_INDEX: return FLOAT;
			case DOUBLE_CLASS_INDEX: return DOUBLE;
			case SYMBOL_CLASS_INDEX: return SYMBOL;
			case ANSICODESTRING_CLASS_INDEX: return ANSICODESTRING;
			case TIMESTAMPUTC_CLASS_INDEX: return TIMESTAMPUTC;
			case TIMESTAMPLOCAL_CLASS_INDEX: return TIMESTAMPLOCAL;
			case BITMAP_CLASS_INDEX: return BITMAP;
			case ENHMETAFILE_CLASS_INDEX: return ENHMETAFILE;
			case FRACTION_CLASS_INDEX: return FRACTION;
			case INTERVAL_CLASS_INDEX: return INTERVAL;
			case POINT_CLASS_INDEX: return POINT;
			case RECTANGLE_CLASS_INDEX: return RECTANGLE;
			case ASSOCIATION_CLASS_INDEX: return ASSOCIATION;
			case BYTEARRAY_CLASS_INDEX: return BYTEARRAY;
			case ARRAY_CLASS_INDEX: return ARRAY;
			case ORDEREDCOLLECTION_CLASS_INDEX: return ORDEREDCOLLECTION;
			case SET_CLASS_INDEX: return SET;
			case BAG_CLASS_INDEX: return BAG;
			case SORTEDCOLLECTION_CLASS_INDEX: return SORTEDCOLLECTION;
			case PAIR_CLASS_INDEX: return PAIR;
			case DICTIONARY_CLASS_INDEX: return DICTIONARAY;
			case IDENTITYDICTIONARY_CLASS_INDEX: return INDENTITYDICTIONARY;
			case NOASSOCDICTIONARY_CLASS_INDEX: return NOASSOCDICTIONARY;
			case IDENTITYASSOCDICTIONARY_CLASS_INDEX: return IDENTITYASSOCDICTIONARY;
            case LARGENEGATIVEINTEGER_CLASS_INDEX: return LARGENEGATIVEINTEGER;
            case LARGEPOSITIVEINTEGER_CLASS_INDEX: return LARGEPOSITIVEINTEGER;
            case FMEANAMEEXT_CLASS_INDEX: return FMEANAMEXT;
            case TIMESTAMPZONED_CLASS_INDEX: return TIMESTAMPZONED;
            case SYMBOLKEYDICT_CLASS_INDEX: return SYMBOLKEYDICTIONARY;
            case UNIQINTKEYDICT_CLASS_INDEX: return UNIQINTKEYDICTIONARY;
			default: throw new MpFormatException("Illegal class index for  Primitive Persistent Class " + index);
				
			}
			
		}
		
	}

	/**
	 * The parts are joined in argument order. With no arguments the result is an empty array, and
	 * a null part throws NullPointerException.
	 */
	public static byte[] concat(byte[]... arrays) {
		
		// Determine the length of the result array
	    
		int totalLength = 0;
		int nArrays = arrays.length;
	    for (int i = 0; i < nArrays; i++) {
	        // If the summed lengths go past Integer.MAX_VALUE, the total becomes negative and the
	        // allocation below throws.
	        totalLength += arrays[i].length;
	    }
	    // create the result array
	    
	    byte[] result = new byte[totalLength];
	    
	    // copy the source arrays into the result array
	    int currentIndex = 0;

	    for (int i = 0; i < nArrays; i++) {
	        System.arraycopy(arrays[i], 0, result, currentIndex, arrays[i].length);
	        currentIndex += arrays[i].length;
	    }
	    
	    return result;
	    
	}

	public static byte[] classIndexEncoding(short index) {
		
		return Encode.ClassIndexEncoder.encode(index);
		
	}
	
	/**
	 * Bytes are read through a duplicate, so the caller's position and limit are left unchanged. A
	 * buffer at position 0 gives "".
	 */
	public static String showBuffer(ByteBuffer data) {
		
		int len = data.position();
		if(len < 1) return "";
		byte[] osb = new byte[len];
		ByteBuffer shower = data.duplicate();
		shower.get(0, osb);
		// This decodes with the platform default charset.
		return new String(osb);
	}
	
	
	/**
	 * changeObjects holds the complete objects in input order; rest holds the bytes after the last
	 * LF, waiting for the next input.
	 */
	record Decomposition(LinkedList<byte[]> changeObjects,byte[] rest) {};
	
	/**
	 * Extract Change Objects from the input buffer, starting from the rest. It is assumed that the input buffer contains only Change Objects.
	 *  
	 * <a href="https://datatracker.ietf.org/doc/html/rfc7464">Rfc 7464 A JavaScript Object Notation (JSON) Text Sequence</a>	
	 * The Change Objects are converted to their binary encoding.
	 * 
	 * @param inputArray An array with Change Objects json separated by line feeds
	 * @param length the number of valid bytes in inputArray
	 * @param rest the incomplete object left over from the previous input
	 * @return the extracted objects and the new rest
	 */
	public static Decomposition extractChangeObjects(byte[] inputArray, int length, byte[] rest) throws IOException {
		
		// This returns the objects in binary form.
		return extractChangeObjects(inputArray,length, rest,true);
		
	}
	
	/**
	 * Extract Change Objects from the input buffer, starting from the rest. It is assumed that the input buffer contains only Change Objects.
	 *  
	 * <a href="https://datatracker.ietf.org/doc/html/rfc7464">Rfc 7464 A JavaScript Object Notation (JSON) Text Sequence</a>	
	 * The Change Objects are kept as json.
	 * 
	 * @param inputArray An array with Change Objects json separated by line feeds
	 * @param length the number of valid bytes in inputArray
	 * @param rest the incomplete object left over from the previous input
	 * @return the extracted objects and the new rest
	 */
	public static Decomposition extractJsonChangeSet(byte[] inputArray, int length, byte[] rest) throws IOException {
		
		// This returns the objects as their JSON bytes, unchanged apart from a CR dropped before
		// each LF.
		return extractChangeObjects(inputArray,length, rest,false);
		
	}
	
	/**
	 * When doTransform is set, each object is encoded through Mp.writeChangeObjectMp into
	 * binaryBuffer; otherwise its JSON bytes are returned. An empty rest skips straight to the
	 * main loop.
	 */
	public static Decomposition extractChangeObjects(byte[] inputArray, int length, byte[] rest, boolean doTransform) throws IOException {
		
		
		int boundary0 = 0; //Start of the JSON in the input array
		int boundary1 = 0; //End of the JSON in the input array (exclusive)
		int i = 0;
		final int inputLen = length;
		final int lastIndex = inputLen - 1;
		final LinkedList<byte[]> binaryJsons = new LinkedList<>();
		
		// Make a copy of the rest
        byte[] aJson = null;
		// This works on a copy of the caller's rest, so the returned rest never shares the
		// caller's array.
		byte[] myRest = new byte[rest.length];
		System.arraycopy(rest,0,myRest,0,myRest.length);		
		rest = myRest;
		

		//First check whether part of this object resides in the rest
		
		if(rest.length > 0) {
			
			while(i < length) {
				
	        	if(inputArray[i] == RestClient.LF) { //breaking on 0A

		        	boundary1 = i;
		        	if(i > 0) { // a preceding CR is not part of the JSON
		        		if(inputArray[i-1] == RestClient.CR) {
		        			boundary1 = i-1;
		        		}
		        	} 
		        	//Here first field: extract and concatenate to rest
	        		
	        		int aJsonLen = rest.length + boundary1 - boundary0 + 0 ;
	        		aJson = new byte[aJsonLen];
	        		System.arraycopy(rest, 0, aJson, 0,rest.length);
	        		System.arraycopy(inputArray, boundary0, aJson,rest.length,aJsonLen-rest.length);
	        		
		        	if(doTransform) {
		        		binaryBuffer.clear();
		                JsonParser jp = FastJson.om.createParser(aJson,0,aJsonLen);	
		                Mp.writeChangeObjectMp(binaryBuffer, jp);
		                
	                	int preLen = binaryBuffer.position();
	                	
	            		byte[] binaryJson = new byte[preLen];
	            		// The bytes are copied from 0 to position before the shared buffer is used
	            		// again.
	            		binaryBuffer.position(0);
	            		binaryBuffer.get(binaryJson);
	    				binaryJsons.add(binaryJson);
		        	} else {
	    				binaryJsons.add(aJson);
		        	}
	    			aJson = null;


	                boundary0 = i + 1;   
	    			// The rest is now used up, so what follows is cut only from the input,
	    			// starting at boundary0.
	    			rest = new byte[0];	// List output, set rest empty 
	    			i++;
	                break;
	        	}
	        	
        	// If no LF is found, the whole input is added to the rest and nothing is emitted, and
        	// a final CR is dropped. Example: with a 4 byte rest and a 5 byte input ending in CR,
        	// aJsonLen = 4 + 4 = 8.
        	if(i == lastIndex) {
        		// No line feed in the input: append it to the rest, without a trailing CR
        		int aJsonLen;
        		if(inputArray[i] == RestClient.CR)
        			aJsonLen = rest.length + i;
        		else
        			aJsonLen = rest.length + i + 1;

        		aJson = new byte[aJsonLen];
        		System.arraycopy(rest, 0, aJson, 0,rest.length);
        		System.arraycopy(inputArray, boundary0, aJson,rest.length,aJsonLen -rest.length);
        		rest = aJson;
                return new Decomposition(binaryJsons,rest);
        	}
            i++;	        
	        	
			} //first JSON object loop
	                
		}
		
		// Each later LF ends one object spanning boundary0 up to the LF, minus a trailing CR.
		// Objects are returned in input order.
		while(i < length) {
		
			
            if(inputArray[i] == RestClient.LF) {
            	
            	boundary1 = i;
            	if(i > 0 && inputArray[i-1] == RestClient.CR) {
            		boundary1 = i-1;
            	}
            	aJson = Arrays.copyOfRange(inputArray, boundary0, boundary1);
            	if(doTransform) {
                	binaryBuffer.clear();
                    JsonParser jp = FastJson.om.createParser(aJson);	
                    Mp.writeChangeObjectMp(binaryBuffer, jp);
                    int postLen = binaryBuffer.position();
                	
            		byte[] binaryJson = new byte[postLen];
            		binaryBuffer.position(0);
            		binaryBuffer.get(binaryJson);
    				binaryJsons.add(binaryJson);
            	} else {
    				binaryJsons.add(aJson);
            	}
            	aJson = null;
            	boundary0 = i + 1;
            }
            i++;	        
        
		}

		// Not a complete object at the end: keep it as the new rest, without a trailing CR
		if(inputArray[i-1] != RestClient.LF) rest = Arrays.copyOfRange(inputArray, boundary0, inputArray[i-1] == RestClient.CR ? inputLen - 1 : inputLen);
		
		return new Decomposition(binaryJsons,rest);
		
	}

    static LinkedList<byte[]> extractBinaryObjects(byte[] inputArray, int length, byte[][] rest) throws IOException {
		
		return extractObjects(inputArray,length, rest,true);
		
	}
	
    static LinkedList<byte[]> extractJsonObjects(byte[] inputArray, int length, byte[][] rest) throws IOException {
		
		return extractObjects(inputArray,length, rest,false);
		
	}
	
	/**
	 * This has the same splitting rules as extractChangeObjects, but objects are encoded with
	 * Mp.writeMp. The rest passes through the one element holder: it is read from myRest[0] on
	 * entry and written back on every return. The old rest array itself is not modified.
	 */
	static LinkedList<byte[]> extractObjects(byte[] inputArray, int length, byte[][] myRest,boolean doTransform) throws IOException {
	
	/*
	 * Extract objects from the input buffer, starting from the rest.
	 * 
	 * Json objects are separated by the 0x0A character as per RfC 7464 A JavaScript Object Notation (JSON) Text Sequence;
	 * a CR before the separator is dropped.
	 * 
	 * <a href="https://datatracker.ietf.org/doc/html/rfc7464">Rfc 7464 A JavaScript Object Notation (JSON) Text Sequence</a>	
	 * 
	 * inputArray: an array with objects encoded in Json format
	 * length: the number of valid bytes in inputArray
	 * myRest: holder of the rest from the previous input; receives the new rest
	 * returns the extracted objects, binary encoded when doTransform is set
	 */
	
		
		byte[] rest = myRest[0];	// Extract the rest
		
		int boundary0 = 0; //Start of the object in the input array
		int boundary1 = 0; //End of the object in the input array (exclusive)
		int i = 0;
		final int inputLen = length;
		final int lastIndex = inputLen - 1;
		final LinkedList<byte[]> binaryJsons = new LinkedList<>();
		
        byte[] aJson = null;
		

		//First check whether part of this object resides in the rest
		
		if(rest.length > 0) {
			
			while(i < length) {
				
	        	if(inputArray[i] == RestClient.LF) { //breaking on LF (0x0A) as per rfc7464

		        	boundary1 = i;
		        	if(i > 0) { // a preceding CR is not part of the JSON
		        		if(inputArray[i-1] == RestClient.CR) {
		        			boundary1 = i-1;
		        		}
		        	} 
		        	//Here first field: extract and concatenate to rest
	        		
	        		int aJsonLen = rest.length + boundary1 - boundary0 + 0 ;
	        		aJson = new byte[aJsonLen];
	        		System.arraycopy(rest, 0, aJson, 0,rest.length);
	        		System.arraycopy(inputArray, boundary0, aJson,rest.length,aJsonLen-rest.length);
	        		
	        		if(doTransform) {
	        			binaryBuffer.clear();
	        			JsonParser jp = om.createParser(aJson,0,aJsonLen);	
	        			Mp.writeMp(binaryBuffer, jp);
	        			int preLen = binaryBuffer.position();

	        			byte[] binaryJson = new byte[preLen];
	        			binaryBuffer.position(0);
	        			binaryBuffer.get(binaryJson);
	        			binaryJsons.add(binaryJson);
	        		} else {
	        			binaryJsons.add(aJson);
	        		}
	    			aJson = null;


	                boundary0 = i + 1;   
	    			rest = new byte[0];	// List output, set rest empty 
	    			i++;
	                break;
	        	}
	        	
        	if(i == lastIndex) {
        		// No line feed in the input: append it to the rest, without a trailing CR
        		int aJsonLen;
        		if(inputArray[i] == RestClient.CR)
        			aJsonLen = rest.length + i;
        		else
        			aJsonLen = rest.length + i + 1;

        		aJson = new byte[aJsonLen];
        		System.arraycopy(rest, 0, aJson, 0,rest.length);
        		System.arraycopy(inputArray, boundary0, aJson,rest.length,aJsonLen -rest.length);
        		// The grown rest goes back to the caller through the holder, so it is not lost on
        		// this early return.
        		myRest[0] = aJson;
                return binaryJsons;
        	}
            i++;	        
	        	
			} //first JSON object loop
	                
		}
		
		while(i < length) {
		
			
            if(inputArray[i] == RestClient.LF) {
            	
            	boundary1 = i;
            	if(i > 0 && inputArray[i-1] == RestClient.CR) {
            		boundary1 = i-1;
            	}
            	aJson = Arrays.copyOfRange(inputArray, boundary0, boundary1);
            	if(doTransform) {
                	binaryBuffer.clear();
                    JsonParser jp = om.createParser(aJson);	
                    Mp.writeMp(binaryBuffer, jp);
                    int postLen = binaryBuffer.position();
                	
            		byte[] binaryJson = new byte[postLen];
            		binaryBuffer.position(0);
            		binaryBuffer.get(binaryJson);
    				binaryJsons.add(binaryJson);
            	} else {
    				binaryJsons.add(aJson);
            	}
            	aJson = null;
            	boundary0 = i + 1;
            }
            i++;	        
        
		}

		// Not a complete object at the end: keep it as the new rest, without a trailing CR
		if(inputArray[i-1] != RestClient.LF) rest = Arrays.copyOfRange(inputArray, boundary0, inputArray[i-1] == RestClient.CR ? inputLen - 1 : inputLen);
		myRest[0] = rest;
		
		return binaryJsons;
	}
	
}
