package com.mivorio.dev385961.app388877;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service it is bound to; the reference does not keep the service alive. */
public class ServiceBinder<T> extends Binder
{
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
