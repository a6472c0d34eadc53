package com.mivorio.dev385961.app388877;

final class ObjectUtils
{
	/** True when both are null or a equals b. */
	static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
