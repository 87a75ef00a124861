package com.zenvonia.p2pComm.tools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Object的属性比较和复制
 */
final public class ObjectFieldUtils {

	/**
	 * 对象比较
	 * 
	 * @param obj1
	 *            比较对象
	 * @param obj2
	 *            比较对象
	 * @return boolean, true表示两个对象相等, 其它则表示不等
	 */
	static public boolean fieldsEqual(Object obj1, Object obj2) {
		// Pairs fields by declaration index, so both classes must declare the same fields in the
		// same order. Only int, Integer, String and byte[] fields are compared. One null argument with the
		// other non-null throws. A field whose read or compare throws counts as equal.
		boolean equal = true;
		if (obj1 == null && obj2 == null) {
			equal = true;
		} else {
			Class clazz1 = obj1.getClass();
			Class clazz2 = obj2.getClass();
			Field[] field1 = clazz1.getDeclaredFields();
			Field[] field2 = clazz2.getDeclaredFields();
			String typeName;
			Object value1, value2;
			for (int i = 0; i < field1.length; i++) {
				field1[i].setAccessible(true);
				field2[i].setAccessible(true);
				try {
					value1 = field1[i].get(obj1);
					value2 = field2[i].get(obj2);
					typeName = field1[i].getType().toString();
					// The listed field names are left out of the comparison.
					if (field1[i].getName() != "TimeV" && field1[i].getName() != "Tag"
							&& field1[i].getName() != "IR_DetCurr" && field1[i].getName() != "IRLED_Opened"
							&& field1[i].getName() != "IRCUT_Opened" && field1[i].getName() != "IR_DetHigh"
							&& field1[i].getName() != "SDCardFree" && field1[i].getName() != "nRecStatus"
							&& field1[i].getName() != "AlarmPTZCall" && field1[i].getName() != "AlarmSupport" ) {
						if ((typeName.endsWith("int") || typeName.endsWith("Integer")) && !value2.equals(value1)) {
							return false;
						} else if (typeName.endsWith("String") && !value2.toString().equals(value1.toString())) {
							return false;
						} else if (value1 instanceof byte[] && !Arrays.equals((byte[]) value1, (byte[]) value2)) {
							return false;
						}
					}
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		}

		return equal;
	}

	/**
	 * 对象相同属性拷贝
	 * 
	 * @param src
	 *            : object源对象
	 * @param dest
	 *            : object目的对象
	 * @return boolean
	 *         true:复制成功, false: 复制失败
	 */
	static public boolean copyFields(Object src, Object dest) {
		// Copies by declaration index, so dest must declare matching fields in the same order.
		// Static fields are skipped and byte arrays copied, not shared. The first failing set stops
		// the copy and returns false, but fields already written stay changed.
		boolean copyOK = false;
		if (src != null && dest != null) {
			copyOK = true;
			Class clazz1 = src.getClass();
			Class clazz2 = dest.getClass();
			Field[] field1 = clazz1.getDeclaredFields();
			Field[] field2 = clazz2.getDeclaredFields();
			Object value1;
			for (int i = 0; i < field1.length; i++) {
				if (Modifier.isStatic(field1[i].getModifiers())) continue;
				field1[i].setAccessible(true);
				field2[i].setAccessible(true);
				try {
					value1 = field1[i].get(src);
					if (value1 instanceof byte[]) value1 = ((byte[]) value1).clone();
					field2[i].set(dest, value1);
				} catch (Exception exp) {
					copyOK = false;
					exp.printStackTrace();
					break;
				}
			}
		}
		return copyOK;
	}
}
