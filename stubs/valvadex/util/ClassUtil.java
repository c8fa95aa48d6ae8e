package valvadex.util;

// Stand-in for the agent (the host): a class's static constants of one type.
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ClassUtil {

	public static IntKeyMap<String> getConstantValueMap(Class<?> c, Class<?> type) {
		IntKeyMap<String> map = new IntKeyMap<>();
		getConstantKeyMap(c, type).forEach((name, value) -> map.put(value, name));
		return map;
	}

	public static StringIntMap getConstantKeyMap(Class<?> c, Class<?> type) {
		StringIntMap map = new StringIntMap();
		for (Field f : c.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == type) {
				try {
					map.put(f.getName(), ((Number) f.get(null)).intValue());
				} catch (IllegalAccessException e) {
				}
			}
		}
		return map;
	}
}
