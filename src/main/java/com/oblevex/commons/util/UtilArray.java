package com.oblevex.commons.util;

import java.util.Arrays;

public class UtilArray {

	/**
	 * The result has the runtime component type of the first array.
	 */
	public static <T>  T[] concat(T[] first, T[] second) {
	  T[] result = Arrays.copyOf(first, first.length + second.length);
	  System.arraycopy(second, 0, result, first.length, second.length);
	  return result;
	}

	public static <T>  T[] concat(T first, T[] rest) {
	  // first is placed before the elements of rest.
	  T[] result = Arrays.copyOf(rest, rest.length + 1);
	  System.arraycopy(rest, 0, result, 1, rest.length);
	  result[0] = first;
	  return result;
	}

	public static <T>  T[] concat(T[] a, T b) {
		T[] c = Arrays.copyOf(a, a.length + 1);
		c[c.length - 1] = b;
		
		return c;
	}
	
	public enum ShiftDirection { LEFT, RIGHT };

	/**
	 * Circular shift of array elements.
	 * 
	 * @param arr
	 * @param sd ShiftDirection, LEFT OR RIGHT
	 * @return Array circular-shifted in place, or null if array is empty
	 */
	public static <T>  T[] shiftCircular(T[] arr, ShiftDirection sd) {
		// Shifts the array in place, e.g. RIGHT turns {a,b,c} into {c,a,b}. An empty array gives
		// null.
		if (arr.length == 0)
			return null;
		
		if (arr.length == 1)
			return arr;
		
		if (sd == ShiftDirection.LEFT)
			return shiftLeftCircular(arr);
		
		return shiftRightCircular(arr);
	}
	
	private static <T>  T[] shiftLeftCircular(T[] arr) {
		T first = arr[0];

		System.arraycopy(arr, 1, arr, 0, arr.length-1);
		arr[arr.length - 1] = first;

		return arr;
	}

	private static <T>  T[] shiftRightCircular(T[] arr) {
		T last = arr[arr.length - 1];

		System.arraycopy(arr, 0, arr, 1, arr.length - 1);
		arr[0] = last;

		return arr;
	}

}
