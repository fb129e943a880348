/*
 * Gives each geographic time-zone id a compact int hash and answers offset questions by that hash.
 * The static initializer keeps only zone ids whose prefix before '/' is one of nine continents. It
 * builds a JSON table of id and hash pairs and stores each zone's rules under its hash. It also
 * computes the system default zone's hash, which timeZoneHash and timeZoneId report only when that
 * zone is geographic.
 */
package com.gartetec.common;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneRules;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class TimeZone {
    
    public static int TIMEZONE_IS_NOT_GEOGRAPHIC = -10;
    
    /**
     * Returned for a hash with no stored rules; Integer.MIN_VALUE cannot be a real offset in
     * seconds.
     */
    public static int TIMEZONEHASH_IS_NOT_SUPPORTED = Integer.MIN_VALUE;
    
    private TimeZone() {
    }

    static final String TIMEZONE_ID = ZoneId.systemDefault().getId();

    static final String[] CONTINENTS = { "Africa", "America", "Antarctica", "Asia", "Atlantic", "Australia", "Europe",
            "Indian", "Pacific" };

	static final Set<String> CONTINENTSET = Set.of(CONTINENTS);

	static final HashMap<String, Integer> CONTINENT_INDEX = new HashMap<>();

	static final int HASH_BITS = 26;

	/**
	 * 2^26 - 1 keeps the low 26 bits of a name hash and leaves the bits above for the continent
	 * index.
	 */
	final static int MASK_LOWER_BITS = ((int) Math.pow(2, HASH_BITS)) - 1;

	final static int SHIFT_LEFT_BITS = HASH_BITS;

    static final String TIMEZONE_TABLE;
    
    private final static HashMap<Integer, ZoneRules> HASH_RULES;
    
    static final Set<String> GEO_SET;
    
    static final int TIMEZONE_HASH; 
    
	static {
        for (int i = 0; i < CONTINENTS.length; i++) {
            CONTINENT_INDEX.put(CONTINENTS[i], i);
        }
        final JsonNodeFactory jnf = new JsonNodeFactory(false);
        final Set<String> rawSet = ZoneId.getAvailableZoneIds();

        // Only ids like "Europe/Berlin" pass; "UTC" or "Etc/GMT+1" are dropped because they lack a
        // prefix in CONTINENTSET.
        GEO_SET = rawSet.stream()
                .filter(TimeZone::isGeoZone)
                .collect(Collectors.toSet());

        final List<String> sortedGeoList = GEO_SET.stream().sorted().collect(Collectors.toList());

        final Set<Integer> indexes = sortedGeoList
                .stream()
                .map(TimeZone::hash)
                .collect(Collectors.toSet());
        
        HASH_RULES = new HashMap<Integer, ZoneRules>();
        
        final ArrayNode array = new ArrayNode(jnf);
        
        // Iterates GEO_SET itself, so the table's order follows the set, not the sorted list.
        for (String zoneId : GEO_SET) {
            final ObjectNode o = new ObjectNode(jnf);
            o.put("timeZoneId", zoneId);
            final int hash = hash(zoneId);
            o.put("timeZoneHash", hash);
            array.add(o);
            HASH_RULES.put(hash, ZoneId.of(zoneId).getRules());
        }
        TIMEZONE_TABLE = array.toString();
        // 0 when the default zone is not geographic; the accessors below treat any value under 1
        // as that case.
        TIMEZONE_HASH = (GEO_SET.contains(TIMEZONE_ID)) ? hash(TIMEZONE_ID) : 0;
    }

    /**
     * indicate the timeZonId is geographical
     */
    static boolean isGeoZone(String zoneId) {
        final String continent = extractContinent(zoneId);
        if (continent == null) {
            return false;
        }

        return CONTINENTSET.contains(continent);
    }

    static byte getContinentIndex(String continent) {
        final Integer index = CONTINENT_INDEX.get(continent);
        if (index == null) {
            return -1;
        }
        return index.byteValue();
    }

    /**
     * Returns the part before the first '/', or null when there is no '/' or it comes first.
     */
    static String extractContinent(String zoneId) {
        final int index = zoneId.indexOf('/');
        if (index < 1) {
            return null;
        }
        return zoneId.substring(0, index);
    }

    static String extractRest(String zoneId) {
        final int index = zoneId.indexOf('/');
        if (index < 1) {
            return null;
        }
        return zoneId.substring(index + 1);
    }

    /**
     * Puts the continent index in bits 26 and up, and the low 26 bits of the rest's
     * String.hashCode below it. For example, "Europe/Berlin" gives 6 << 26 = 402653184 ORed with
     * the masked hash of "Berlin". The id must contain '/' after its first character, or rest is
     * null and hashCode throws. An unknown continent gives -1 and a negative result.
     */
    public static int hash(String zoneId) {
        final String continent = extractContinent(zoneId);
        final byte continentIndex = getContinentIndex(continent);
        final String rest = extractRest(zoneId);

        final int hash32 = rest.hashCode();

        final int maskedHash = hash32 & MASK_LOWER_BITS;
        final int hash = (continentIndex << SHIFT_LEFT_BITS) | maskedHash;

        return hash;
    }
    
    public static int timeZoneHash() {
        if (TIMEZONE_HASH < 1) {
            return TIMEZONE_IS_NOT_GEOGRAPHIC;
        }
        return TIMEZONE_HASH;
    }

    public static String timeZoneId() {
        if (TIMEZONE_HASH < 1) {
            return null;
        }
        return TIMEZONE_ID;
    }

    public static String timeZoneTable() {
        return TIMEZONE_TABLE;
    }
    
    /**
     * 
     * @return seconds offset
     */
    public static int timezoneOffsetInSeconds(int timeZoneHash, int years, 
    		int month, int days, int hours, int minutes, int seconds) {
    	final LocalDateTime localDateTime = LocalDateTime.of(LocalDate.of(years, month, days), 
    			LocalTime.of(hours, minutes, seconds));
    	final ZoneRules zoneRules = HASH_RULES.get(timeZoneHash);
    	if (zoneRules == null) {
    		return TIMEZONEHASH_IS_NOT_SUPPORTED;
    	}
    	// For a local time in a gap or overlap this gives a single offset;
    	// validTimeZoneOffsetsInSeconds lists all candidates.
    	ZoneOffset zoneOffset = zoneRules.getOffset(localDateTime);
    	return zoneOffset.getTotalSeconds();
    }
    
    
    public static int[] validTimeZoneOffsetsInSeconds(int timeZoneHash, int years, 
    		int month, int days, int hours, int minutes, int seconds) {
    	final LocalDateTime localDateTime = LocalDateTime.of(LocalDate.of(years, month, days), 
    			LocalTime.of(hours, minutes, seconds));
    	final ZoneRules zoneRules = HASH_RULES.get(timeZoneHash);
    	if (zoneRules == null) {
    		return new int [] {TIMEZONEHASH_IS_NOT_SUPPORTED};
    	}
    	// Empty when the local time falls in a gap, two entries in an overlap, otherwise one.
    	final List<ZoneOffset> zoneOffsets = zoneRules.getValidOffsets(localDateTime);
    	final int [] offsets = new int[zoneOffsets.size()];
    	int index = 0;
    	for (ZoneOffset zo : zoneOffsets) {
    		offsets[index++] = zo.getTotalSeconds();
    	}
    	return offsets;
    }
    
}
