/*
 * Wraps one JSON value (null, boolean, number, string, object or array) with a kind tag, so
 * callers can read it through lenient conversions with defaults instead of casts. The constructor
 * picks the kind. Keyed and indexed getters go through get or getAt, which wrap the child in a new
 * wrapper; the as* methods then convert it and fall back to a default when the value is missing,
 * JSON null or unconvertible. Container operations check the kind first and throw on a mismatch.
 * Static helpers build wrappers from text, key/value pairs or Java arrays, and the Externalizable
 * methods store the kind and the value's text.
 */
package jp.minodex.java.util.wrapper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Child wrappers from get or getAt keep the same JSONObject or JSONArray reference as the parent,
 * so put, putAt and add through a child also change the parent's tree.
 */
public class JSONWrapper implements Iterable<JSONWrapper>, Externalizable {

	private static final long serialVersionUID = 1L;

	public static enum JSONWrapperType { NULL, BOOL, NUMBER, STRING, OBJECT, ARRAY }

	/**
	 * Every accessor depends on this tag; it stays null after the no-arg constructor until
	 * readExternal sets it, and accessors fail until then.
	 */
	public JSONWrapperType type;
	/**
	 * Holds a Boolean, Number, String, JSONObject or JSONArray that matches type, or null for
	 * NULL; the accessors' casts rely on this pairing.
	 */
	private Object obj;

	/**
	 * Externalizable needs this constructor to create the instance before readExternal fills it.
	 */
	public JSONWrapper() {
		super();
	}

	public JSONWrapper(Object obj) {
		super();
		// Java null and org.json's NULL sentinel both become the NULL kind, so a missing value and
		// a JSON null look the same afterwards.
		if(obj == null || JSONObject.NULL.equals(obj)) {
			this.type = JSONWrapperType.NULL;
			this.obj = null;
		} else if(obj instanceof JSONArray) {
			this.type = JSONWrapperType.ARRAY;
			this.obj = obj;
		} else if(obj instanceof Boolean) {
			this.type = JSONWrapperType.BOOL;
			this.obj = obj;
		} else if(obj instanceof Number) {
			this.type = JSONWrapperType.NUMBER;
			this.obj = obj;
		} else if(obj instanceof String) {
			this.type = JSONWrapperType.STRING;
			this.obj = obj;
		} else if(obj instanceof JSONObject) {
			this.type = JSONWrapperType.OBJECT;
			this.obj = obj;
		} else {
			// Any other class, such as a Map or an Integer[], is rejected with its class name as
			// the message.
			throw new IllegalArgumentException(obj.getClass().toString());
		}
	}

	/**
	 * Throws IllegalAccessError for any non-array kind rather than returning 0.
	 */
	public int length() {
		assertType(JSONWrapperType.ARRAY);
		return ((JSONArray)obj).length();
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// ************* accessor
	// ////////////////////////////////////////////////////////////////////////////////

	// ...............................................................................
	// as primitive

	public final boolean asBool() {
		// NULL, OBJECT, ARRAY and strings other than "true"/"false" all end up as false.
		Boolean val = asBool(null);
		return val == null ? false : val;
	}

	public final Boolean asBool(Boolean defVal) {
		switch(type) {
		case BOOL:
			return (Boolean)obj;
		case NUMBER:
			// The value is truncated before the test, so 0.5 reads as false and -2 as true.
			return ((Number)obj).intValue() == 0 ? false : true;
		case STRING:
			// Only these two words match, in any case; "yes" or "1" return defVal.
			return "true".equalsIgnoreCase((String)obj) ? Boolean.TRUE : "false".equalsIgnoreCase((String)obj) ? Boolean.FALSE : defVal;
		default:
			return defVal;
		}
	}

	public final int asInt() {
		// The primitive forms use null as the default and map it to 0, so a stored 0 and an
		// unconvertible value give the same result.
		Integer r = asInt(null);
		return r == null ? 0 : r.intValue();
	}

	public final Integer asInt(Integer defVal) {
		switch(type) {
		case BOOL:
			return ((Boolean)obj).booleanValue() ? 1 : 0;
		case NUMBER:
			// Fractions truncate toward zero: 3.9 gives 3 and -3.9 gives -3.
			return ((Number)obj).intValue();
		case STRING:
			try {
				// Accepts only integer text such as "-7"; "3.9" or " 42" throws
				// NumberFormatException and yields defVal.
				return Integer.valueOf((String)obj);
			} catch(Exception e) {
				return defVal;
			}
		default:
			return defVal;
		}
	}

	public final long asLong() {
		Long r = asLong(null);
		return r == null ? 0 : r.longValue();
	}

	public final Long asLong(Long defVal) {
		switch(type) {
		case BOOL:
			return ((Boolean)obj).booleanValue() ? 1L : 0L;
		case NUMBER:
			return ((Number)obj).longValue();
		case STRING:
			try {
				return Long.valueOf((String)obj);
			} catch(Exception e) {
				return defVal;
			}
		default:
			return defVal;
		}
	}

	public final float asFloat() {
		Float r = asFloat(null);
		return r == null ? 0 : r.floatValue();
	}

	public final Float asFloat(Float defVal) {
		switch(type) {
		case BOOL:
			return ((Boolean)obj).booleanValue() ? 1F : 0F;
		case NUMBER:
			return ((Number)obj).floatValue();
		case STRING:
			try {
				return Float.valueOf((String)obj);
			} catch(Exception e) {
				return defVal;
			}
		default:
			return defVal;
		}
	}

	public final double asDouble() {
		Double r = asDouble(null);
		return r == null ? 0 : r.doubleValue();
	}

	public final Double asDouble(Double defVal) {
		switch(type) {
		case BOOL:
			return ((Boolean)obj).booleanValue() ? 1.0 : 0.0;
		case NUMBER:
			return ((Number)obj).doubleValue();
		case STRING:
			try {
				return Double.valueOf((String)obj);
			} catch(Exception e) {
				return defVal;
			}
		default:
			return defVal;
		}
	}

	public final String asStr() {
		return asStr(null);
	}

	/**
	 * Only scalars give text: Boolean true gives "true" and Double 2.0 gives "2.0". OBJECT and
	 * ARRAY give defVal, not their JSON text.
	 */
	public final String asStr(String defVal) {
		switch(type) {
		case BOOL:
		case NUMBER:
		case STRING:
			return obj.toString();
		default:
			return defVal;
		}
	}

	// ...............................................................................
	// as JSON

	public final JSONObject asObject() {
		assertType(JSONWrapperType.OBJECT);
		return (JSONObject)obj;
	}

	public final JSONArray asArray() {
		assertType(JSONWrapperType.ARRAY);
		return (JSONArray)obj;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// ************* accessor - JSONObject
	// ////////////////////////////////////////////////////////////////////////////////

	public final String getStr(String param) {
		return getStr(param, null);
	}

	public final String getStr(String param, String defVal) {
		// A missing key and a JSON null both arrive here as null from get, and both yield defVal.
		JSONWrapper w = get(param, null);
		return w != null ? w.asStr(defVal) : defVal;
	}

	public final boolean getBool(String param) {
		return getBool(param, false);
	}

	public final Boolean getBool(String param, Boolean defVal) {
		JSONWrapper w = get(param, null);
		return w != null ? w.asBool(defVal) : defVal;
	}

	public final int getInt(String param) {
		return getInt(param, 0);
	}

	public final Integer getInt(String param, Integer defVal) {
		JSONWrapper w = get(param, null);
		return w != null ? w.asInt(defVal) : defVal;
	}

	public final long getLong(String param) {
		return getLong(param, 0L);
	}

	public final Long getLong(String param, Long defVal) {
		JSONWrapper w = get(param, null);
		return w != null ? w.asLong(defVal) : defVal;
	}

	public final float getFloat(String param) {
		return getFloat(param, 0F);
	}

	public final Float getFloat(String param, Float defVal) {
		JSONWrapper w = get(param, null);
		return w != null ? w.asFloat(defVal) : defVal;
	}

	public final double getDouble(String param) {
		return getDouble(param, 0.0);
	}

	public final Double getDouble(String param, Double defVal) {
		JSONWrapper w = get(param, null);
		return w != null ? w.asDouble(defVal) : defVal;
	}

	public final JSONWrapper getObject(String param) {
		return getObject(param, null);
	}

	public final JSONWrapper getObject(String param, JSONObject defVal) {
		JSONWrapper w = get(param, null);
		// A key that holds a non-object is treated like a missing key; defVal is wrapped when it
		// is given, otherwise the result is null.
		return w != null && w.type == JSONWrapperType.OBJECT ? w : defVal != null ? new JSONWrapper(defVal) : null;
	}

	public final JSONWrapper getArray(String param) {
		return getArray(param, null);
	}

	public final JSONWrapper getArray(String param, JSONArray defVal) {
		JSONWrapper w = get(param, null);
		return w != null && w.type == JSONWrapperType.ARRAY ? w : defVal != null ? new JSONWrapper(defVal) : null;
	}

	/**
	 * Every keyed getter goes through here. It never returns a NULL-kind wrapper.
	 */
	public final JSONWrapper get(String param, JSONWrapper defVal) {
		assertType(JSONWrapperType.OBJECT);
		// isNull is true both for an absent key and for an explicit JSON null.
		if(((JSONObject)obj).isNull(param)) return defVal;
		Object val = ((JSONObject)obj).opt(param);
		return val != null ? new JSONWrapper(val) : defVal;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// ************* accessor - JSONArray
	// ////////////////////////////////////////////////////////////////////////////////

	public final String getStrAt(int idx) {
		return getStrAt(idx, null);
	}

	public final String getStrAt(int idx, String defVal) {
		JSONWrapper w = getAt(idx, null);
		return w != null ? w.asStr(defVal) : defVal;
	}

	public final boolean getBoolAt(int idx) {
		return getBoolAt(idx, false);
	}

	public final Boolean getBoolAt(int idx, Boolean defVal) {
		JSONWrapper w = getAt(idx, null);
		return w != null ? w.asBool(defVal) : defVal;
	}

	public final int getIntAt(int idx) {
		return getIntAt(idx, 0);
	}

	public final Integer getIntAt(int idx, Integer defVal) {
		JSONWrapper w = getAt(idx, null);
		return w != null ? w.asInt(defVal) : defVal;
	}

	public final long getLongAt(int idx) {
		return getLongAt(idx, 0L);
	}

	public final Long getLongAt(int idx, Long defVal) {
		JSONWrapper w = getAt(idx, null);
		return w != null ? w.asLong(defVal) : defVal;
	}

	public final float getFloatAt(int idx) {
		return getFloatAt(idx, 0F);
	}

	public final Float getFloatAt(int idx, Float defVal) {
		JSONWrapper w = getAt(idx, null);
		return w != null ? w.asFloat(defVal) : defVal;
	}

	public final double getDoubleAt(int idx) {
		return getDoubleAt(idx, 0.0);
	}

	public final Double getDoubleAt(int idx, Double defVal) {
		JSONWrapper w = getAt(idx, null);
		return w != null ? w.asDouble(defVal) : defVal;
	}

	public final JSONWrapper getObjectAt(int idx) {
		return getObjectAt(idx, null);
	}

	public final JSONWrapper getObjectAt(int idx, JSONObject defVal) {
		JSONWrapper w = getAt(idx, null);
		return w != null && w.type == JSONWrapperType.OBJECT ? w : defVal != null ? new JSONWrapper(defVal) : null;
	}

	public final JSONWrapper getArrayAt(int idx) {
		return getArrayAt(idx, null);
	}

	public final JSONWrapper getArrayAt(int idx, JSONArray defVal) {
		JSONWrapper w = getAt(idx, null);
		return w != null && w.type == JSONWrapperType.ARRAY ? w : defVal != null ? new JSONWrapper(defVal) : null;
	}

	public final JSONWrapper getAt(int idx, JSONWrapper defVal) {
		assertType(JSONWrapperType.ARRAY);
		// An index outside 0..length-1 also counts as null here, so it returns defVal instead of
		// throwing.
		if(((JSONArray)obj).isNull(idx)) return defVal;
		Object val = ((JSONArray)obj).opt(idx);
		return val != null ? new JSONWrapper(val) : defVal;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// ************* mutator
	// ////////////////////////////////////////////////////////////////////////////////

	// ...............................................................................
	// JSONObject

	public final void put(String param, Object value) {
		// Only replaces the value of a key that already exists; for an absent key the call does
		// nothing and raises no error.
		assertType(JSONWrapperType.OBJECT);
		if(((JSONObject)obj).has(param)) {
			try {
				((JSONObject)obj).putOpt(param, value);
			} catch(Exception e) {
				throw new IllegalArgumentException(value + "");
			}
		}
	}

	// ...............................................................................
	// JSONArray

	public final void putAt(int idx, Object value) {
		assertType(JSONWrapperType.ARRAY);
		// A negative index counts from the end: on a 3-element array, -1 gives n = 2, the last
		// element. An index below -length stays negative, and the error it causes is rethrown
		// below.
		int n = idx >= 0 ? idx : ((JSONArray)obj).length() + idx;
		try {
			((JSONArray)obj).put(n, value);
		} catch(Exception e) {
			throw new IllegalArgumentException("index " + n + ", value " + value);
		}
	}

	public final void add(Object value) {
		assertType(JSONWrapperType.ARRAY);
		try {
			((JSONArray)obj).put(value);
		} catch(Exception e) {
			throw new IllegalArgumentException(value + "");
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// ************* helper
	// ////////////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("unchecked")
	public final <T> T[] toArray(Class<T> clazz, T[] results) {
		// Only String, Integer, Long, Float, Double, Boolean, JSONObject and JSONArray are
		// converted; for any other clazz the array comes back without its elements set.
		assertType(JSONWrapperType.ARRAY);
		int len = ((JSONArray)obj).length();
		// results is reused when it is large enough. With length 5 and 3 elements, slots 0 to 2
		// are overwritten and slots 3 and 4 keep their old contents.
		T[] ret = results == null || results.length < len ? (T[])Array.newInstance(clazz, len) : results;

		if(clazz == String.class) {
			// len counts down and serves as the index. A missing or unconvertible element becomes
			// null for String and 0 or false for the other types.
			while(--len >= 0) {
				Array.set(ret, len, getStrAt(len));
			}
		} else if(clazz == Integer.class) {
			while(--len >= 0) {
				Array.set(ret, len, getIntAt(len, 0));
			}
		} else if(clazz == Long.class) {
			while(--len >= 0) {
				Array.set(ret, len, getLongAt(len, 0L));
			}
		} else if(clazz == Float.class) {
			while(--len >= 0) {
				Array.set(ret, len, getFloatAt(len, 0F));
			}
		} else if(clazz == Double.class) {
			while(--len >= 0) {
				Array.set(ret, len, getDoubleAt(len, 0D));
			}
		} else if(clazz == Boolean.class) {
			while(--len >= 0) {
				Array.set(ret, len, getBoolAt(len, false));
			}
		} else if(clazz == JSONObject.class) {
			while(--len >= 0) {
				// Elements that are not objects, JSON null included, become null.
				Array.set(ret, len, getObjectAt(len) != null ? getObjectAt(len).asObject() : null);
			}
		} else if(clazz == JSONArray.class) {
			while(--len >= 0) {
				Array.set(ret, len, getArrayAt(len) != null ? getArrayAt(len).asArray() : null);
			}
		}

		return ret;
	}

	// ...............................................................................
	// generator

	public final Iterable<String> keys() {
		assertType(JSONWrapperType.OBJECT);
		return new Iterable<String>() {
			@Override
			public Iterator<String> iterator() {
				return new Iterator<String>() {
					// The key names are captured when iterator() is called. The empty check is
					// needed because names() returns null for an empty object, and the NULL
					// wrapper it would produce throws on iterator().
					Iterator<JSONWrapper> names = new JSONWrapper(((JSONObject)obj).length() == 0 ? new JSONArray() : ((JSONObject)obj).names()).iterator();
					@Override
					public boolean hasNext() {
						return names.hasNext();
					}
					@Override
					public String next() {
						return names.next().asStr();
					}
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	@Override
	public final Iterator<JSONWrapper> iterator() {
		assertType(JSONWrapperType.ARRAY);
		return new Iterator<JSONWrapper>() {
			int i = 0;
			@Override
			public boolean hasNext() {
				// length() is read again on each call, so elements added during iteration are also
				// visited.
				return i < length();
			}
			@Override
			public JSONWrapper next() {
				// A JSON-null element comes back as null, not as a NULL-kind wrapper, so loop
				// bodies must check for null.
				return getAt(i++, null);
			}
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public final String toString() {
		return "type=" + type + ",obj=" + obj;
	}

	/**
	 * Throws IllegalAccessError, which is an Error, so catch (Exception) around a caller does not
	 * catch a kind mismatch.
	 */
	private final boolean assertType(JSONWrapperType type) {
		if(this.type != type) {
			throw new IllegalAccessError("Type '" + this.type + "', expect '" + type + "'");
		}
		return true;
	}

	public final static JSONWrapper parse(String str) {
		// Only a leading '[' after trimming selects array parsing. Any other text, a bare number
		// included, goes to JSONObject parsing and fails there.
		if(str.trim().startsWith("[")) {
			try {
				return new JSONWrapper(new JSONArray(str));
			} catch(Exception e) {
				throw new IllegalArgumentException("JSONArray: " + str);
			}
		} else {
			try {
				return new JSONWrapper(new JSONObject(str));
			} catch(Exception e) {
				throw new IllegalArgumentException("JSONObject: " + str);
			}
		}
	}

	/**
	 * params alternate keys and values: {"id", 7} gives {"id":7}. A key that is not a String
	 * raises ClassCastException, and a null value leaves its key out.
	 */
	public final static JSONWrapper createObject(Object[] params) {
		JSONObject json = new JSONObject();
		int i = 0, iz = params.length;
		while(i < iz) {
			String key = (String)params[i++];
			try {
				json.putOpt(key, params[i++]);
			} catch(Exception e) {
				// With an odd count, 3 params for example, reading the missing value at index 3
				// fails inside the try, and the error reports index 3.
				throw new IllegalArgumentException("unexpected type at index " + (i - 1));
			}
		}
		return new JSONWrapper(json);
	}

	public final static JSONWrapper createArray(int[] array) {
		JSONArray json = new JSONArray();
		for(int a : array) {
			json.put(a);
		}
		return new JSONWrapper(json);
	}

	public final static <T> JSONWrapper createArray(T[] array) {
		JSONArray json = new JSONArray();
		for(T a : array) {
			json.put(a);
		}
		return new JSONWrapper(json);
	}

	/**
	 * Unwraps each element back to its raw value, the reverse of asList; a null wrapper adds null.
	 */
	public final static JSONArray asJSONArray(Iterable<JSONWrapper> itr) {
		JSONArray json = new JSONArray();
		for(JSONWrapper w : itr) {
			json.put(w != null ? w.obj : null);
		}
		return json;
	}

	public final static List<JSONWrapper> asList(JSONArray json) {
		List<JSONWrapper> list = new ArrayList<JSONWrapper>();
		int i = 0, n = json.length();
		while(i < n) {
			// Unlike iterator(), JSON-null elements become NULL-kind wrappers, so no list entry is
			// null.
			list.add(new JSONWrapper(json.opt(i++)));
		}
		return list;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// ************* Externalizable
	// ////////////////////////////////////////////////////////////////////////////////

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads the kind name first and then the value text, the same order writeExternal writes
		// them.
		this.type = JSONWrapperType.valueOf(in.readUTF());
		String str = in.readUTF();

		switch(type) {
		case ARRAY:
			try {
				obj = new JSONArray(str);
			} catch(Exception e) {
				// malformed JSON leaves obj unchanged
			}
			break;
		case BOOL:
			obj = Boolean.valueOf(str);
			break;
		case NUMBER:
			// Every number comes back as a Double: 5 returns as 5.0, and 9007199254740993 loses
			// precision.
			obj = Double.valueOf(str);
			break;
		case NULL:
			obj = null;
			break;
		case OBJECT:
			try {
				obj = new JSONObject(str);
			} catch(Exception e) {
				// malformed JSON leaves obj unchanged
			}
			break;
		case STRING:
			obj = str;
			break;
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(type.toString());
		// The NULL kind writes an empty string. writeUTF limits the encoded text to 65535 bytes,
		// so larger values fail with UTFDataFormatException.
		out.writeUTF(obj == null ? "" : obj.toString());
	}
}
