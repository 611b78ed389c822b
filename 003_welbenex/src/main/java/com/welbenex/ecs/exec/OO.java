package com.welbenex.ecs.exec;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The methods of OO are intended to be used internally to the kernel. While
 * application programs may find the utility functions useful and brief, they
 * are not intended to be part of the public API of the runtime. Methods may be
 * added, modified or removed without particular notice.
 * 
 */
public class OO {
	private static final Class<Integer> Integer_class = Integer.class;
	private static final Class<Byte> Byte_class = Byte.class;
	private static final Class<Short> Short_class = Short.class;
	private static final Class<Long> Long_class = Long.class;
	private static final Class<Character> Character_class = Character.class;
	private static final Class<Float> Float_class = Float.class;
	private static final Class<Double> Double_class = Double.class;
	private static final Class<Boolean> Boolean_class = Boolean.class;

	/**
	 * Replaces elements in place, so the caller's array is changed: Variables become their Java
	 * parameter objects and Index values become Integers.
	 */
	private static Object[] convertCobolArgs(Object[] args) {
		if (args == null)
			return null;

		int length = args.length;
		for (int i = 0; i < length; i++) {
			if (args[i] instanceof Variable) {
				args[i] = ((Variable) args[i]).getObjectParameter();
			} else if (args[i] instanceof Index) {
				args[i] = new Integer(((Index) args[i]).toInt());
			}
		}

		return args;
	}

	/**
	 * Performs operations generally performed on Object Oriented system. This method
	 * is called for various Object Oriented like features. This method performs
	 * reflection to invoke Java methods.
	 * 
	 * @param target     Object upon which functions are called.
	 * @param MethodName Name of the method to invoke.
	 * @return the result as a String, or an empty String when the result is null.
	 * @throws Throwable Exception to be thrown.
	 */
	public static String invoke(Object target, String MethodName) throws Throwable {
		return invoke(target, MethodName, null);
	}

	/**
	 * Invokes a Java object-method.
	 * 
	 * Performs operations generally performed on Object Oriented system. This method
	 * is called for various Object Oriented like features. This method performs
	 * reflection to invoke Java methods.
	 * 
	 * @param target     Object upon which functions are called.
	 * @param MethodName Name of the method to invoke.
	 * @param args       Arguments of the methods.
	 * @return the result as a String, or an empty String when the result is null.
	 * @throws Throwable Exception to be thrown.
	 */
	public static String invoke(Object target, String MethodName, Object[] args) throws Throwable {
		Object result = invokeObject(target, MethodName, args);
		return result != null ? String.valueOf(result) : "";
	}

	/**
	 * Invokes a Java object-method.
	 * 
	 * Performs operations generally performed on Object Oriented system. This method
	 * is called for various Object Oriented like features. This method performs
	 * reflection to invoke Java methods.
	 * 
	 * @param target     Object upon which functions are called.
	 * @param MethodName Name of the method to invoke.
	 * @return the object returned by the invoked method.
	 * @throws Throwable Exception to be thrown.
	 */
	public static Object invokeObject(Object target, String MethodName) throws Throwable {
		return invokeObject(target, MethodName, null);
	}

	/**
	 * Invokes a Java object-method.
	 * 
	 * Performs operations generally performed on Object Oriented system. This method
	 * is called for various Object Oriented like features. This method performs
	 * reflection to invoke Java methods.
	 * 
	 * @param target     Object upon which functions are called.
	 * @param MethodName Name of the method to invoke.
	 * @param args       Arguments of the methods.
	 * @return the object returned by the invoked method.
	 * @throws Throwable Exception to be thrown.
	 */
	public static Object invokeObject(Object target, String MethodName, Object[] args) throws Throwable {
		if (MethodName == null) {
			throw new NoSuchMethodException("Cannot invoke NULL method.");
		}

		MethodName = MethodName.trim();
		// A null target throws NullPointerException here; a Class target is treated as a static
		// call further down.
		Class<?> c = target.getClass();
		Object[] cobolArgs = args == null ? null : args.clone();
		Class<?>[] parameters;
		if (args == null) {
			args = new Object[0];
			parameters = new Class[0];
		} else {
			parameters = new Class[args.length];
			args = convertCobolArgs(args);

			// A null element in args throws NullPointerException here, because each argument's
			// runtime class is needed to match a method.
			for (int i = 0; i < args.length; i++) {
				Class<?> temp = args[i].getClass();
				try {
					// Boxed wrapper classes are mapped to their primitive types, so an Integer
					// argument first matches m(int) exactly.
					if (temp == Integer_class) {
						temp = int.class;
					} else if (temp == Byte_class) {
						temp = byte.class;
					} else if (temp == Short_class) {
						temp = short.class;
					} else if (temp == Long_class) {
						temp = long.class;
					} else if (temp == Character_class) {
						temp = char.class;
					} else if (temp == Float_class) {
						temp = float.class;
					} else if (temp == Double_class) {
						temp = double.class;
					} else if (temp == Boolean_class) {
						temp = boolean.class;
					}
				} catch (Throwable t) {
				}
				parameters[i] = temp;
			}
		}

		Method method = null;
		if (target instanceof Class) {
			c = (Class<?>) target;
			// A null target makes Method.invoke work only for static methods.
			target = null;
		}
		Class<?> cold = c;

		boolean notfound;
		// Searches for an exact signature, walking up the superclass chain; c ends as null when no
		// class declares a match.
		do {
			notfound = false;
			try {
				method = c.getDeclaredMethod(MethodName, parameters);
			} catch (Throwable t) {
				c = c.getSuperclass();
				if (c != null) {
					notfound = true;
				}
			}
		} while (notfound);

		StringBuffer failedParamErrors = null;
		if (c == null) {
			// no exact match: search by name and argument count, converting arguments
			c = cold;
			Object[] originalArgs = args.clone();

			boolean okay;
			do {
				okay = false;
				Method[] m = c.getDeclaredMethods();
				for (int i = 0; i < m.length; i++) {
					if (!m[i].getName().equals(MethodName)) {
						continue;
					}
					Class<?>[] p = m[i].getParameterTypes();
					if (p.length != args.length) {
						continue;
					}
					okay = true;
					for (int j = 0; j < args.length; j++) {
						// The first method with the same name and argument count that can take or
						// convert every argument is used; the order of getDeclaredMethods is
						// unspecified, so overloads may resolve differently from run to run.
						if (!p[j].isAssignableFrom(parameters[j])) {
							boolean nowOkay = false;
							if (parameters[j].isPrimitive()) {
								Class<?> temp = parameters[j];
								if (temp == int.class) {
									temp = Integer_class;
								} else if (temp == byte.class) {
									temp = Byte_class;
								} else if (temp == short.class) {
									temp = Short_class;
								} else if (temp == long.class) {
									temp = Long_class;
								} else if (temp == char.class) {
									temp = Character_class;
								} else if (temp == float.class) {
									temp = Float_class;
								} else if (temp == double.class) {
									temp = Double_class;
								} else if (temp == boolean.class) {
									temp = Boolean_class;
								}
								if (p[j].isAssignableFrom(temp)) {
									nowOkay = true;
								}
							}

							if (!nowOkay) {
								Class<?> paramClass = p[j];
								if (paramClass == char[].class) {
									String result = String.valueOf(args[j]);

									char[] charParam = new char[result.length()];
									result.getChars(0, result.length(), charParam, 0);
									// Arguments are converted in place while still checking the
									// candidate; a later mismatch restores the original arguments
									// before the next candidate.
									args[j] = charParam;
								} else if (paramClass == byte[].class) {
									args[j] = String.valueOf(args[j]).getBytes();
								} else if (paramClass == StringBuffer.class) {
									args[j] = new StringBuffer(String.valueOf(args[j]).trim());
								} else if (paramClass == Integer.class || paramClass == int.class) {
									if (parameters[j] != int.class) {
										// A non-numeric string makes the number constructor throw
										// NumberFormatException, which leaves invoke at once
										// instead of trying other candidates.
										args[j] = new Integer(String.valueOf(args[j]).trim());
									}
								} else if (paramClass == Byte.class || paramClass == byte.class) {
									if (parameters[j] != byte.class) {
										args[j] = new Byte(String.valueOf(args[j]).trim());
									}
								} else if (paramClass == Short.class || paramClass == short.class) {
									if (parameters[j] != short.class) {
										args[j] = new Short(String.valueOf(args[j]).trim());
									}
								} else if (paramClass == Long.class || paramClass == long.class) {
									if (parameters[j] != long.class) {
										args[j] = new Long(String.valueOf(args[j]).trim());
									}
								} else if (paramClass == Character.class || paramClass == char.class) {
									if (parameters[j] != char.class) {
										// An empty string throws StringIndexOutOfBoundsException
										// here.
										args[j] = new Character(String.valueOf(args[j]).charAt(0));
									}
								} else if (paramClass == Float.class || paramClass == float.class) {
									if (parameters[j] != float.class) {
										args[j] = new Float(String.valueOf(args[j]).trim());
									}
								} else if (paramClass == Double.class || paramClass == double.class) {
									if (parameters[j] != double.class) {
										args[j] = new Double(String.valueOf(args[j]).trim());
									}
								} else if (paramClass == Boolean.class || paramClass == boolean.class) {
									if (parameters[j] != boolean.class) {
										String result = String.valueOf(args[j]).trim();
										boolean value = true;
										// Only a first character of '0', 'n' or 'N' gives false;
										// an empty string or any other text gives true.
										if (result.length() > 0) {
											switch (result.charAt(0)) {
											case '0':
											case 'n':
											case 'N':
												value = false;
											}
										}
										args[j] = new Boolean(value);
									}
								} else if (paramClass == BigInteger.class) {
									args[j] = new BigInteger(String.valueOf(args[j]).trim());
								} else if (paramClass == BigDecimal.class) {
									args[j] = new BigDecimal(String.valueOf(args[j]).trim());
								} else if (paramClass == Date.class) {
									// Date conversions cast the argument as passed to Variable,
									// since convertCobolArgs has already replaced Variables in args;
									// other argument types throw ClassCastException.
									Date d = ((Variable) cobolArgs[j]).getDate();
									args[j] = d;
								} else if (paramClass == java.sql.Date.class) {
									Date d = ((Variable) cobolArgs[j]).getDate();
									args[j] = new java.sql.Date(d.getTime());
								} else if (paramClass == Calendar.class) {
									Date d = ((Variable) cobolArgs[j]).getDate();
									GregorianCalendar cal = new GregorianCalendar();
									cal.setTime(d);
									args[j] = cal;
								} else if (paramClass == GregorianCalendar.class) {
									Date d = ((Variable) cobolArgs[j]).getDate();
									GregorianCalendar cal = new GregorianCalendar();
									cal.setTime(d);
									args[j] = cal;
								} else if (paramClass == Reader.class || paramClass == StringReader.class) {
									args[j] = new StringReader(String.valueOf(args[j]));
								} else if (paramClass == InputStream.class || paramClass == ByteArrayInputStream.class) {
									args[j] = new ByteArrayInputStream(String.valueOf(args[j]).getBytes());
								} else if (paramClass == URL.class) {
									args[j] = new URL(String.valueOf(args[j]).trim());
								} else if (paramClass == String.class) {
									args[j] = String.valueOf(args[j]);
								} else {
									if (failedParamErrors == null) {
										failedParamErrors = new StringBuffer("parameter ").append(j + 1)
												.append(" has invalid conversion from " + p[j].getName() + " to "
														+ parameters[j].getName());
									} else {
										failedParamErrors.append(", parameter ").append(j + 1)
												.append(" has invalid conversion from " + p[j].getName() + " to "
														+ parameters[j].getName());
									}
									// Gives up on this overload and records the reason; the
									// message is only used if no class in the chain matches.
									System.arraycopy(originalArgs, 0, args, 0, args.length);
									okay = false;
									break;
								}
							}
						}
					}
					if (okay) {
						method = m[i];
						break;
					}
				}
				if (!okay) {
					c = c.getSuperclass();
				}
			} while (c != null && !okay);
			if (c == null && !okay) {
				if (failedParamErrors != null) {
					throw new Exception(
							"Could not find method for invoke in class or superclass (" + failedParamErrors.toString()
									+ ").");
				} else {
					throw new Exception("Could not find method for invoke in class or superclass.");
				}
			}
		}

		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException ite) {
			// Pass on the original exception.
			Throwable IllegalException = ite.getTargetException();
			if (IllegalException != null) {
				throw IllegalException;
			}
			throw ite;
		}
	}

}
