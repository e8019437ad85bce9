package com.fenremex.sitinurhaliza;

import android.os.Binder;

/**
 * Returned by a service's onBind; hands the service itself to a client bound in the same process.
 */
public class ServiceBinder<T> extends Binder
{
        private final T service;

        public ServiceBinder(T service)
        {
                this.service = service;
        }

        public T getService()
        {
                return service;
        }
}
