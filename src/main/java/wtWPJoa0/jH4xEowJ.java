package wtWPJoa0;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The platform call that the SDK's code reaches through this wrapper: Method.invoke.
 */
public class jH4xEowJ
{
	public static Object O7pY7q3Sp(Method method, Object receiver, Object[] args) throws IllegalAccessException, InvocationTargetException
	{
		return method.invoke(receiver, args);
	}
}
